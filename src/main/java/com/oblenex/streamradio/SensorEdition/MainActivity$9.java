package com.oblenex.streamradio.SensorEdition;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import unnamed.AutostartTimeDialog;

/**
 * Listener for the autostart time dialog; the sign of resultCode picks one of three outcomes.
 */
final class MainActivity$9 implements AutostartTimeDialog.Listener {
    final MainActivity activity;

    MainActivity$9(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * A positive resultCode saves the time, shows it and calls access$6700; zero saves without a
     * message, then calls access$3900; a negative one saves nothing and shows the cancel text.
     */
    @Override
    public final void onAutostartChoice(int hour, int minute, int resultCode) {
        // Runs first for every result, including a cancel.
        MainActivity.access$2800(this.activity);
        if (resultCode > 0) {
            // Math.abs lets a stored -2 count as mode 2, which is saved back as 2; any other mode,
            // including 0, is saved as mode 1.
            if (Math.abs(((CustomApplication) this.activity.getApplication()).getAutostartMode()) == 2) {
                ((CustomApplication) this.activity.getApplication()).setAutostart(2, hour, minute);
                MainActivity mainActivity = this.activity;
                // The message reads autostartHours and autostartMinutes after setAutostart, so it
                // shows the values as stored.
                MainActivity.access$4900(mainActivity, mainActivity.getString(R.string.list_item_value, new Object[]{mainActivity.getString(R.string.dialog_autostart_title), this.activity.getString(R.string.menu_autostart_item_2, new Object[]{this.activity.getString(R.string.dialog_autostart_mode_2), Integer.valueOf(((CustomApplication) this.activity.getApplication()).autostartHours), Integer.valueOf(((CustomApplication) this.activity.getApplication()).autostartMinutes)})}));
                MainActivity.access$6700(this.activity, this.activity.playbackWasRunning);
            } else {
                ((CustomApplication) this.activity.getApplication()).setAutostart(1, hour, minute);
                MainActivity mainActivity2 = this.activity;
                MainActivity.access$4900(mainActivity2, mainActivity2.getString(R.string.list_item_value, new Object[]{mainActivity2.getString(R.string.dialog_autostart_title), this.activity.getString(R.string.menu_autostart_item_2, new Object[]{this.activity.getString(R.string.dialog_autostart_mode_1), Integer.valueOf(((CustomApplication) this.activity.getApplication()).autostartHours), Integer.valueOf(((CustomApplication) this.activity.getApplication()).autostartMinutes)})}));
                MainActivity mainActivity3 = this.activity;
                MainActivity.access$6700(mainActivity3, mainActivity3.playbackWasRunning);
            }
        } else if (resultCode == 0) {
            if (Math.abs(((CustomApplication) this.activity.getApplication()).getAutostartMode()) == 2) {
                ((CustomApplication) this.activity.getApplication()).setAutostart(2, hour, minute);
            } else {
                ((CustomApplication) this.activity.getApplication()).setAutostart(1, hour, minute);
            }
            MainActivity.access$3900(this.activity);
        } else {
            // A cancel leaves the saved autostart setting unchanged.
            MainActivity mainActivity5 = this.activity;
            MainActivity.access$4900(mainActivity5, mainActivity5.getString(R.string.dialog_result_cancel));
            MainActivity mainActivity6 = this.activity;
            MainActivity.access$6700(mainActivity6, mainActivity6.playbackWasRunning);
        }
    }
}
