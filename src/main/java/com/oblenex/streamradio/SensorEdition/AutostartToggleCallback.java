/*
 * Handles the autostart menu. Id 1 toggles autostart by negating the stored mode and keeps the
 * stored hour and minute. Id 2 opens the time dialog. Other ids, or a cancel, reselect the current
 * station with its earlier playback state.
 */
package com.oblenex.streamradio.SensorEdition;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import unnamed.ChoiceDialog;

final class AutostartToggleCallback implements ChoiceDialog.ChoiceListener {

    final MainActivity activity;

    AutostartToggleCallback(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onItemChosen(ChoiceDialog.Item item, boolean success) {
        activity.dialogShowing = false;

        if (success && (item != null)) {

            switch (item.id) {
                case 1:
                    int mode = ((CustomApplication)activity.getApplication()).getAutostartMode();

                    // Modes outside -2..2 or 0 mean no autostart time is configured yet
                    if ((mode < -2) || (mode > 2) || (mode == 0)) {
                        // This path leaves resuming playback to the time dialog.
                        activity.showAutostartTimeDialog();
                    }
                    else {
                        ((CustomApplication)activity.getApplication()).setAutostart((mode * -1), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
                        // The toast is chosen from the old mode. -2 reads as enabled with the
                        // mode-2 text, and -1 as enabled with the mode-1 text. A positive mode
                        // reads as disabled. Example: a stored 2 is saved as -2 and the toast says
                        // disabled.
                        activity.showMessage(true, (mode < 0 ? (mode == -2 ? activity.getString(R.string.list_item_value, activity.getString(R.string.msg_enabled), activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_2), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes)) : activity.getString(R.string.list_item_value, activity.getString(R.string.msg_enabled), activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_1), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes))) : activity.getString(R.string.msg_disabled)));
                        // Only the toggle path reselects here; both time-dialog paths skip it.
                        activity.selectCurrentStation(activity.playbackWasRunning);
                    }
                    break;
                case 2:
                    // Id 2 opens the time dialog whatever the stored mode is.
                    activity.showAutostartTimeDialog();
                    break;
                default:
                    activity.selectCurrentStation(activity.playbackWasRunning);
                    break;
            }
        }
        else {
            // A cancel or null item shows the cancel toast before reselecting.
            activity.showMessageResource(true, R.string.dialog_result_cancel);
            activity.selectCurrentStation(activity.playbackWasRunning);
        }
    }
}
