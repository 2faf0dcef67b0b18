package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.PermissionDialog;

/**
 * Confirm/cancel handler that passes the answer to finishEditing and then refreshes the list.
 */
final class SortConfirmListener implements PermissionDialog.DialogActionListener {
   final MainActivity activity;

   SortConfirmListener(MainActivity activity) {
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
      activity.resetEditState();
      activity.navigator.cancel();
      // Fallback text for the cancel branch. It becomes the cancel text only when
      // finishEditing(false) returns true.
      int messageId = R.string.dialog_result_unsuccess;
      if (confirmed) {
         if (activity.getFavorites().finishEditing(true)) {
            activity.showMessage(activity.getString(R.string.dialog_sort_favorites_success), false);
            activity.showSound(R.raw.favorites_in_success);
         } else {
            activity.showMessage(activity.getString(R.string.dialog_result_unsuccess), true);
         }

         // Pending work is cancelled after the result message, whatever finishEditing(true)
         // returned.
         activity.cancelPending();
      } else {
         if (activity.getFavorites().finishEditing(false)) {
            messageId = R.string.dialog_result_cancel;
         }

         activity.showMessage(activity.getString(messageId), true);
         activity.restorePlayback(activity.wasPlaying);
      }

      // The list is refreshed on both branches.
      activity.refreshList();
   }
}
