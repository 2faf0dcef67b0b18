/*
 * Each result first clears edit state and navigation, then either stores a mode through
 * CustomApplication.setAutostart and speaks it, or shows the current station again;
 * restorePlayback ends every path. A cancelled menu stores the mode already in effect again, with
 * the hours and minutes it already had. onBack instead drops the pending resume and goes home
 * without touching the mode.
 */
package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.ListMenuDialog;

/**
 * Autostart mode menu. Confirmed id 1 selects mode 1 and id 2 selects mode 2. Any other confirmed
 * id calls showPreviousMenu(false) and leaves the mode unchanged.
 */
final class AutostartModeMenuCallback implements ListMenuDialog.Callback {
   final MainActivity activity;

   AutostartModeMenuCallback(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onBack() {
      // wasPlaying is cleared first, so nothing later resumes playback after going home.
      activity.cancelPending();
      activity.resetEditState();
      activity.navigator.cancel();
      AppUtils.goHome(activity.appContext);
   }

   @Override
   public final void onItemSelected(String title, int id, boolean confirmed) {
      // Cleared before any branch: showPreviousMenu goes through showStation, which does nothing
      // while the dialog flag is still set.
      activity.resetEditState();
      activity.navigator.cancel();
      Object[] args;
      if (confirmed) {
         if (id != 1) {
            if (id != 2) {
               // The station is shown without being announced, and restorePlayback below still
               // runs.
               activity.showPreviousMenu(false);
            } else {
               ((CustomApplication)activity.getApplication()).setAutostart(2, ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
               args = new Object[2];
               args[0] = activity.getString(R.string.dialog_autostart_title);
               // The announcement puts the title and mode name, with the stored hours and minutes,
               // into one list_item_value line.
               args[1] = activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_2), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
               // The false flag makes showMessage speak the text instead of showing a toast.
               activity.showMessage(activity.getString(R.string.list_item_value, args), false);
            }
         } else {
            ((CustomApplication)activity.getApplication()).setAutostart(1, ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
            // Switching mode keeps the stored hours and minutes. Only the mode number changes.
            args = new Object[2];
            args[0] = activity.getString(R.string.dialog_autostart_title);
            args[1] = activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_1), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
            activity.showMessage(activity.getString(R.string.list_item_value, args), false);
         }
      } else if (Math.abs(((CustomApplication)activity.getApplication()).getAutostartMode()) == 2) {
         ((CustomApplication)activity.getApplication()).setAutostart(2, ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
         args = new Object[2];
         args[0] = activity.getString(R.string.dialog_autostart_title);
         args[1] = activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_2), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
         activity.showMessage(activity.getString(R.string.list_item_value, args), false);
      } else {
         ((CustomApplication)activity.getApplication()).setAutostart(1, ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
         // Same announcement as a confirmed id 1, naming mode 1 with the stored time.
         args = new Object[2];
         args[0] = activity.getString(R.string.dialog_autostart_title);
         args[1] = activity.getString(R.string.menu_autostart_item_2, activity.getString(R.string.dialog_autostart_mode_1), ((CustomApplication)activity.getApplication()).autostartHours, ((CustomApplication)activity.getApplication()).autostartMinutes);
         activity.showMessage(activity.getString(R.string.list_item_value, args), false);
      }

      // Playback is restored on every path, after any announcement.
      activity.restorePlayback(activity.wasPlaying);
   }
}
