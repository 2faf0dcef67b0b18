package com.oblenex.streamradio.SensorEdition;

import android.view.View;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import unnamed.Credentials;
import unnamed.FavoriteDialog;
import unnamed.PeriodicHandler;
import unnamed.ScrollSoundPlayer;

/**
 * After confirmation, imports the given stations into favorites while the screen is locked.
 * Cancelling resumes playback.
 */
final class CredentialsListCallback implements FavoriteDialog.ConfirmListener {

    final MainActivity activity;
    final Credentials[] credentials;

    CredentialsListCallback(MainActivity activity, Credentials[] credentials) {
        this.activity = activity;
        this.credentials = credentials;
    }


    @Override
    public final void onConfirm(boolean confirmed) {
        activity.dialogShowing = false;

        if (confirmed) {
            activity.repeatTimer = new PeriodicHandler(new Runnable() {

                private int progress;

                {
                    // Progress starts at 50 and grows by 10 before each use. The first tick plays
                    // percentToPitch(60), the fifth plays percentToPitch(100).
                    progress = 50;
                }


                // Ticks at a rising pitch while the favorites are busy, then stops itself
                @Override
                public final void run() {
                    progress += 10;

                    if (activity.getFavorites().loading) {
                        ((CustomApplication)activity.getApplication()).playEffect(ScrollSoundPlayer.percentToPitch(progress));
                    }
                    else {

                        // The running check keeps stop from being called on a timer that is
                        // already stopped.
                        if (activity.repeatTimer.running) {
                            activity.repeatTimer.stop();
                        }
                    }
                }
            });
            // The timer is assigned before it starts, because run() reads it back through
            // activity.repeatTimer to stop itself.
            activity.favoritesAvailable = false;
            activity.repeatTimer.start(1000L, 500L);
            activity.labelLayout.requestFocus();
            activity.disableAllButtons();
            activity.updatePlayButton(false);
            activity.animateLoading();
            activity.stationNameView.setVisibility(View.INVISIBLE);
            activity.unregisterForContextMenu(activity.stationNameView);
            activity.stationNameView.setLongClickable(false);
            activity.pageInfoLayout.setOnLongClickListener(null);
            activity.pageInfoLayout.setLongClickable(false);
            // The import comes last, after the controls are locked. A list that is not loaded,
            // missing, broken or empty (loadState not 0) is replaced; a good one is added to.
            activity.getFavorites().importStations(credentials, (activity.getFavorites().loadState != 0 ? true : false));
        }
        else {
            activity.showMessage(true, activity.getString(R.string.dialog_result_cancel));
            activity.selectCurrentStation(activity.playbackWasRunning);
        }
    }
}
