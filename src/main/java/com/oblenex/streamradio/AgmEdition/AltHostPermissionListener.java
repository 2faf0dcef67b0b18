/*
 * Reacts to the answer of a permission dialog that switches the alternative host. Cancelling
 * clears pending work and edit state and goes home, and a denial shows the cancel message and
 * restores playback. When allowed, the host flag is toggled and saved, the selection is reset to
 * station (0, 0), and favorites and the playlist are reloaded from the chosen host. A repeating
 * timer speaks a waiting message until loading ends.
 */
package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.DigitPair;
import unnamed.LauncherDetector;
import unnamed.PeriodicHandler;
import unnamed.PermissionDialog;

final class AltHostPermissionListener implements PermissionDialog.DialogActionListener {
    
    private final MainActivity activity;
    
    AltHostPermissionListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onCancelled() {
        activity.cancelPending();
        activity.resetEditState();
        activity.navigator.cancel();
        AppUtils.goHome(activity.appContext);
    }
    
    @Override
    public void onResult(boolean allowed) {
        activity.resetEditState();
        activity.navigator.cancel();
        
        if (allowed) {
            activity.cancelPending();
            CustomApplication app = (CustomApplication) activity.getApplication();
            
            if (LauncherDetector.isSlepsungLauncher(app.context)) {
                // Toggles rather than sets, so each allowed answer flips the host; the new value
                // is saved below under alt_host_on.
                app.altHostEnabled = !app.altHostEnabled;
                
                if (LauncherDetector.isSlepsungLauncher(app.context) && app.prefs != null) {
                    app.prefs.edit().putBoolean("alt_host_on", app.altHostEnabled).apply();
                }
            } else {
                // Where isSlepsungLauncher is false the flag is forced off, so fetchPlaylist below
                // always gets false there.
                app.altHostEnabled = false;
            }
            
            activity.playingPosition = -1;
            
            ((CustomApplication) activity.getApplication())
                    .selectStation(new DigitPair(0, 0));
            
            // Keeps showing the waiting message until the playlist has loaded
            activity.repeatTimer = new PeriodicHandler(new Runnable() {
                @Override
                public void run() {
                    // Only the list of the current mode is checked; in a mode that is neither
                    // favorite nor playlist the timer stops on its first run.
                    if ((activity.isFavoriteMode() && activity.getFavorites().loading)
                            || (activity.isPlaylistMode() &&
                            activity.getStationStore().loading)) {
                        activity.speak(
                                activity.getString(R.string.msg_playlist_waiting));
                    } else {
                        // The runnable stops the timer through activity.repeatTimer, so that field
                        // must still hold this timer when it runs.
                        if (activity.repeatTimer.running) {
                            activity.repeatTimer.stop();
                        }
                    }
                }
            });
            
            activity.showBlockingWaitMsg(R.string.msg_playlist_loading_description);
            activity.getFavorites().loadFavorites();
            // isAltHostEnabled is read after the toggle above, so the playlist comes from the host
            // just chosen.
            activity.getStationStore().fetchPlaylist(((CustomApplication) activity
                    .getApplication()).isAltHostEnabled());
            activity.repeatTimer.start(3000, 5000);
        } else {
            activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
            
            activity.restorePlayback(activity.wasPlaying);
        }
    }
}
