package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import java.io.File;

import unnamed.AppUtils;
import unnamed.PeriodicHandler;
import unnamed.PermissionDialog;
import unnamed.ScrollSoundPlayer;

/**
 * Handles the answer to the permission dialog for loading a favorites file. When allowed, it loads
 * the file and plays a tick of rising pitch while loading runs.
 */
final class PermissionResultListener implements PermissionDialog.DialogActionListener {
    
    private final MainActivity activity;
    private final File selectedFile;
    
    PermissionResultListener(MainActivity activity, File file) {
        this.activity = activity;
        this.selectedFile = file;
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
            // The timer of an earlier load stops, so its runnable cannot stop this one.
            if (activity.repeatTimer != null && activity.repeatTimer.running) activity.repeatTimer.stop();
            // Raises the level by 10 on every tick while the file is loading
            activity.repeatTimer = new PeriodicHandler(new Runnable() {
                // Raised before use, so the first tick passes 60, then 70, 80 and so on, with no
                // upper bound here. Each approval builds a new runnable, which restarts at 50.
                private int level = 50;
    
                @Override
                public void run() {
                    level += 10;
            
                    if (activity.getFavorites().loading) {
                        ((CustomApplication) activity.getApplication())
                                .playEffect(ScrollSoundPlayer.percentToPitch(level));
                    } else {
                        if (activity.repeatTimer.running) {
                            activity.repeatTimer.stop();
                        }
                    }
                }
            });
            
            // The timer is started before the load, and it stops itself on the first tick after
            // loading is no longer set.
            activity.repeatTimer.start(1000, 500);
            activity.getFavorites().loadPlaylist(selectedFile,
                    activity.getFavorites().loadState != 0);
        } else {
            activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
            
            activity.restorePlayback(activity.wasPlaying);
        }
    }
}
