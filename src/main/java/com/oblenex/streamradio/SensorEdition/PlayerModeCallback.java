package com.oblenex.streamradio.SensorEdition;

import android.os.Bundle;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.PlayerService;
import com.oblenex.streamradio.R;

import unnamed.ChoiceDialog;

final class PlayerModeCallback implements ChoiceDialog.ChoiceListener {

    final MainActivity activity;

    PlayerModeCallback(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onItemChosen(ChoiceDialog.Item item, boolean success) {
        activity.clearInputPadEvents();

        if (success && (item != null)) {

            // Item ids are 1-based and stored as id - 1, so id 1 stores 0. The service is told
            // about the change only when the value differs.
            if (((CustomApplication)activity.getApplication()).sleepTimer != item.id - 1) {
                ((CustomApplication)activity.getApplication()).setSleepTimer(item.id - 1);

                // Id 1 or lower turns the timer off. Other ids send the PlayerBinder action, but
                // only while playing.
                if ((activity.mediaController != null) && (item.id <= 1)) {
                    activity.mediaController.getTransportControls().sendCustomAction(PlayerService.ACTION_TIMER_OFF, new Bundle());
                }
                else if ((activity.mediaController != null) && activity.mediaCallback.playing) {
                    activity.mediaController.getTransportControls().sendCustomAction(PlayerService.PlayerBinder, new Bundle());
                }
                activity.showInfoToastMessage(item.title);
            }
            else {

                // Choosing the current value again resends the PlayerBinder action only while a
                // timer is running.
                if ((activity.mediaController != null) && activity.mediaCallback.timerRunning) {
                    activity.mediaController.getTransportControls().sendCustomAction(PlayerService.PlayerBinder, new Bundle());
                }
            }
        }
        else {
            activity.showResourceToastMessage(true, R.string.dialog_result_cancel);
        }
        // This runs on every outcome, so playback returns to its earlier state.
        activity.continuePlaybackState(activity.playbackWasRunning);
    }
}
