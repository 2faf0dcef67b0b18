package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.PermissionDialog;

/**
 * Confirm/cancel handler that passes the answer to fetchPlaylist and then refreshes the list.
 */
final class MainActivity$4 implements PermissionDialog.DialogActionListener {
   final MainActivity activity;

   MainActivity$4(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancelled() {
      activity.cancelPending();
      activity.resetEditState();
      activity.navigator.clear();
      AppUtils.goHome(activity.appContext);
   }

   @Override
   public final void onResult(boolean confirmed) {
      activity.resetEditState();
      activity.navigator.clear();
      // Fallback text for the cancel branch. It becomes the cancel text only when
      // fetchPlaylist(false) returns true.
      int messageId = R.string.dialog_result_unsuccess;
      if (confirmed) {
         if (activity.getFavorites().fetchPlaylist(true)) {
            activity.showMessage(activity.getString(R.string.dialog_sort_favorites_success), false);
            activity.showSound(R.raw.favorites_in_success);
         } else {
            activity.showMessage(activity.getString(R.string.dialog_result_unsuccess), true);
         }

         // Pending work is cancelled after the result message, whatever fetchPlaylist(true)
         // returned.
         activity.cancelPending();
      } else {
         if (activity.getFavorites().fetchPlaylist(false)) {
            messageId = R.string.dialog_result_cancel;
         }

         activity.showMessage(activity.getString(messageId), true);
         activity.restorePlayback(activity.wasPlaying);
      }

      // The list is refreshed on both branches.
      activity.refreshList();
   }
}
