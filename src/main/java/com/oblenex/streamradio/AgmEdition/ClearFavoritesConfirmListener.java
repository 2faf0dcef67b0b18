/*
 * Answers the dialog asking to clear all favorites. Confirm empties the favorite list, cancel
 * reports it and restores playback, and closing the dialog abandons the edit and returns home.
 */
package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.PermissionDialog;

final class ClearFavoritesConfirmListener implements PermissionDialog.DialogActionListener {
   final MainActivity activity;

   ClearFavoritesConfirmListener(MainActivity activity) {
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
   public final void onResult(boolean confirmed) {
      // Both answers reset the edit state and cancel the navigator first, before any list or
      // playback change.
      activity.resetEditState();
      activity.navigator.cancel();
      if (confirmed) {
         // Pending work is cancelled before clearing. The cancel branch restores playback instead.
         activity.cancelPending();
         activity.getFavorites().clearStations();
      } else {
         activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
         activity.restorePlayback(activity.wasPlaying);
      }

   }
}
