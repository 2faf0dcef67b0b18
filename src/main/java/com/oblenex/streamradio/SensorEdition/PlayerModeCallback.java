/*
 * Applies a sleep-timer choice. The item id minus one is stored as the application's sleepTimer,
 * and the player service is told through custom media actions to switch its timer on or off. Every
 * path ends by reselecting the current station.
 */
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
        activity.dialogShowing = false;

        // A null item is handled like a cancel.
        if (success && (item != null)) {

            // Example: item id 3 stores 2. If sleepTimer is already 2, the else branch runs
            // instead.
            if (((CustomApplication)activity.getApplication()).sleepTimer != item.id - 1) {
                ((CustomApplication)activity.getApplication()).setSleepTimer(item.id - 1);

                // Id 1 or lower turns the timer off. Other ids send the timer-on action, but
                // only while playing or paused by the dialog.
                if ((activity.mediaController != null) && (item.id <= 1)) {
                    activity.mediaController.getTransportControls().sendCustomAction(PlayerService.ACTION_SLEEP_TIMER_OFF, new Bundle());
                }
                else if ((activity.mediaController != null) && (activity.mediaCallback.playing || activity.playbackWasRunning)) {
                    activity.mediaController.getTransportControls().sendCustomAction(PlayerService.ACTION_SLEEP_TIMER_ON, new Bundle());
                }
                // The toast echoes the chosen item's title.
                activity.showMessage(true, item.title);
            }
            else {

                // Choosing the current value again resends the timer-on action only while a
                // timer is running.
                if ((activity.mediaController != null) && activity.mediaCallback.sleepTimerRemaining >= 0) {
                    activity.mediaController.getTransportControls().sendCustomAction(PlayerService.ACTION_SLEEP_TIMER_ON, new Bundle());
                }
            }
        }
        else {
            activity.showMessageResource(true, R.string.dialog_result_cancel);
        }
        // Runs after every branch, including a cancel.
        activity.selectCurrentStation(activity.playbackWasRunning);
    }
}
