/*
 * Applies the time picked in the autostart time dialog to the application's autostart settings,
 * then steers the activity to its next step. The current mode is kept: any stored mode whose
 * absolute value is 2 stays mode 2, and every other value becomes mode 1. The dialogShowing flag
 * is cleared first. Station selection then resumes with the saved playbackWasRunning state, or
 * control passes to the mode menu.
 */
package com.oblenex.streamradio.SensorEdition;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import unnamed.AutostartTimeDialog;

final class AutostartTimeCallback implements AutostartTimeDialog.Listener {
    /**
     * Activity supplying the application, strings, flags and follow-up actions for every outcome.
     */
    final MainActivity activity;

    AutostartTimeCallback(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * A positive resultCode saves the time, shows it and resumes playback; zero saves without a
     * message, then opens the mode menu; a negative one saves nothing and shows the cancel text.
     */
    @Override
    public final void onAutostartChoice(int hour, int minute, int resultCode) {
        // Cleared before branching, so even a cancel marks the dialog as closed.
        this.activity.dialogShowing = false;
        if (resultCode > 0) {
            // For example, a stored mode of -2 gives abs 2, so mode 2 is saved; 0 or 3 falls
            // through to mode 1.
            if (Math.abs(((CustomApplication) this.activity.getApplication()).getAutostartMode()) == 2) {
                ((CustomApplication) this.activity.getApplication()).setAutostart(2, hour, minute);
                // Hours and minutes are read back from the application after setAutostart, so the
                // message shows the stored values rather than the raw arguments.
                this.activity.showMessage(true, this.activity.getString(R.string.list_item_value, this.activity.getString(R.string.dialog_autostart_title), this.activity.getString(R.string.menu_autostart_item_2, this.activity.getString(R.string.dialog_autostart_mode_2), ((CustomApplication) this.activity.getApplication()).autostartHours, ((CustomApplication) this.activity.getApplication()).autostartMinutes)));
                this.activity.selectCurrentStation(this.activity.playbackWasRunning);
            } else {
                ((CustomApplication) this.activity.getApplication()).setAutostart(1, hour, minute);
                this.activity.showMessage(true, this.activity.getString(R.string.list_item_value, this.activity.getString(R.string.dialog_autostart_title), this.activity.getString(R.string.menu_autostart_item_2, this.activity.getString(R.string.dialog_autostart_mode_1), ((CustomApplication) this.activity.getApplication()).autostartHours, ((CustomApplication) this.activity.getApplication()).autostartMinutes)));
                this.activity.selectCurrentStation(this.activity.playbackWasRunning);
            }
        } else if (resultCode == 0) {
            if (Math.abs(((CustomApplication) this.activity.getApplication()).getAutostartMode()) == 2) {
                ((CustomApplication) this.activity.getApplication()).setAutostart(2, hour, minute);
            } else {
                ((CustomApplication) this.activity.getApplication()).setAutostart(1, hour, minute);
            }
            // Unlike the other branches, selectCurrentStation is not called here.
            this.activity.showAutostartModeMenu();
        } else {
            this.activity.showMessage(true, this.activity.getString(R.string.dialog_result_cancel));
            // The stored autostart stays unchanged, but the station is still restored with the
            // earlier playback state.
            this.activity.selectCurrentStation(this.activity.playbackWasRunning);
        }
    }
}
