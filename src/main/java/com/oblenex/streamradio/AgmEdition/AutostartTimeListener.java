/*
 * Receives the time chosen in the autostart time picker and stores it through the application
 * object. A non-negative result saves the time, keeping mode 2 when the current mode's absolute
 * value is 2 and otherwise using mode 1. A negative result counts as cancel, and closing the
 * picker abandons the edit and returns home.
 */
package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.TimePickerDialog;

final class AutostartTimeListener implements TimePickerDialog.TimeListener {
   final MainActivity activity;

   AutostartTimeListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancelled() {
      activity.cancelPending();
      activity.resetEditState();
      activity.navigator.cancel();
      AppUtils.goHome(activity.appContext);
   }

   @Override
   public final void onTimeSet(int hour, int minute, int result) {
      activity.resetEditState();
      activity.navigator.cancel();
      if (result >= 0) {
         int mode = ((CustomApplication)activity.getApplication()).getAutostartMode();
         String autostart;
         Object[] args;
         // Result 0 saves quietly and opens the autostart mode menu. Other non-negative results
         // also announce the setting and restore playback.
         if (result == 0) {
            // The stored mode may be negative, and only its magnitude picks the mode that is kept.
            // So -2 and 2 both save mode 2, while 0, 1 or -1 save mode 1.
            if (Math.abs(mode) == 2) {
               ((CustomApplication)activity.getApplication()).setAutostart(2, hour, minute);
            } else {
               ((CustomApplication)activity.getApplication()).setAutostart(1, hour, minute);
            }

            activity.showAutostartModeMenu();
         } else {
            if (Math.abs(mode) == 2) {
               ((CustomApplication)activity.getApplication()).setAutostart(2, hour, minute);
               args = new Object[2];
               args[0] = activity.getString(R.string.dialog_autostart_title);
               // The announced hours and minutes are read from the application's autostartHours
               // and autostartMinutes fields after setAutostart, not from the hour and minute
               // arguments.
               args[1] = activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_2), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
               autostart = activity.getString(R.string.list_item_value, args);
            } else {
               ((CustomApplication)activity.getApplication()).setAutostart(1, hour, minute);
               args = new Object[2];
               args[0] = activity.getString(R.string.dialog_autostart_title);
               args[1] = activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_1), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
               autostart = activity.getString(R.string.list_item_value, args);
            }

            // The status text is shown with false, as the success messages in these listeners are,
            // while every cancel message passes true.
            activity.showMessage(autostart, false);
            activity.restorePlayback(activity.wasPlaying);
         }
      } else {
         activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
         activity.restorePlayback(activity.wasPlaying);
      }

   }
}
