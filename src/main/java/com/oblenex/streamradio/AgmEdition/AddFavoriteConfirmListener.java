/*
 * Answers a confirmation dialog for adding the credentials captured at construction to the
 * favorites. Confirm appends them, cancel reports the cancel and restores the earlier playback
 * state, and closing the dialog abandons the edit and returns home.
 */
package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.Credentials;
import unnamed.PermissionDialog;

final class AddFavoriteConfirmListener implements PermissionDialog.DialogActionListener {
   final MainActivity activity;
   final Credentials credentials;

   AddFavoriteConfirmListener(MainActivity activity, Credentials credentials) {
      this.activity = activity;
      this.credentials = credentials;
   }

   @Override
   public final void onCancelled() {
      // Closing the dialog, unlike either answer, also cancels pending work before resetting the
      // edit state.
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
         // Confirm hands the credentials to appendStation without restoring playback. Only cancel
         // restores it.
         activity.getFavorites().appendStation(credentials);
      } else {
         activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
         activity.restorePlayback(activity.wasPlaying);
      }

   }
}
