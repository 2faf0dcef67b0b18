/*
 * Applies the choice from the autostart-mode dialog to the application's autostart setting,
 * keeping the stored hour and minute, and toasts the resulting mode and time. Ids 1 and 2 are
 * saved as chosen. A cancel or null item re-saves the current mode as enabled: a stored 2 or -2
 * becomes 2, and any other value becomes 1. Every path ends by reselecting the current station
 * with the earlier playback state.
 */
package com.oblenex.streamradio.SensorEdition;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import unnamed.ChoiceDialog;

final class AutostartChoiceCallback implements ChoiceDialog.ChoiceListener {

    final MainActivity activity;

    AutostartChoiceCallback(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onItemChosen(ChoiceDialog.Item item, boolean success) {
        activity.dialogShowing = false;

        if (success && (item != null)) {

            // Ids other than 1 and 2 change nothing and show no toast.
            switch (item.id) {
                case 1:
                    ((CustomApplication)activity.getApplication()).setAutostart(1, ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
                    // The toast nests format strings: the dialog title, then the mode name with
                    // hours and minutes filled into the time pattern.
                    activity.showMessage(true, activity.getString(R.string.list_item_value, activity.getString(R.string.dialog_autostart_title), activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_1), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes)));
                    break;
                case 2:
                    ((CustomApplication)activity.getApplication()).setAutostart(2, ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
                    activity.showMessage(true, activity.getString(R.string.list_item_value, activity.getString(R.string.dialog_autostart_title), activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_2), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes)));
                    break;
            }
        }
        else {

            // Math.abs lets a negative stored mode match its positive form, so -2 is saved as 2.
            // Example: a stored -1 or 0 takes the else branch and is saved as 1.
            if (Math.abs(((CustomApplication)activity.getApplication()).getAutostartMode()) == 2) {
                ((CustomApplication)activity.getApplication()).setAutostart(2, ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
                activity.showMessage(true, activity.getString(R.string.list_item_value, activity.getString(R.string.dialog_autostart_title), activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_2), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes)));
            }
            else {
                ((CustomApplication)activity.getApplication()).setAutostart(1, ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
                activity.showMessage(true, activity.getString(R.string.list_item_value, activity.getString(R.string.dialog_autostart_title), activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_1), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes)));
            }
        }

        // Runs after both the choice and the cancel branch.
        activity.selectCurrentStation(activity.playbackWasRunning);
    }
}
