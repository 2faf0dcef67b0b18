/*
 * Confirm removes the favorite at the position the activity reports at answer time, not one
 * captured when the dialog was built. Cancel reports and restores playback, and closing abandons
 * the edit and returns home.
 */
package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.PermissionDialog;

/**
 * Confirms removing the station at the current position from the favorites.
 */
final class RemoveFavoriteConfirmListener implements PermissionDialog.DialogActionListener {
   final MainActivity activity;

   RemoveFavoriteConfirmListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancelled() {
      // Only the closing path cancels pending work in this listener.
      activity.cancelPending();
      activity.resetEditState();
      activity.navigator.cancel();
      AppUtils.goHome(activity.appContext);
   }

   @Override
   public final void onResult(boolean confirmed) {
      activity.resetEditState();
      activity.navigator.cancel();
      if (confirmed) {
         activity.getFavorites().removeStationAt(activity.getCurrentPosition());
      } else {
         activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
         activity.restorePlayback(activity.wasPlaying);
      }

   }
}
