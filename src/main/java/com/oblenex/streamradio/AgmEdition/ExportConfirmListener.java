/*
 * Answers the export confirmation dialog. The favoritesMode flag fixed at construction chooses
 * between exporting the favorites and exporting the full playlist. Cancel reports and restores
 * playback, and closing abandons the edit and goes home.
 */
package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.PermissionDialog;

final class ExportConfirmListener implements PermissionDialog.DialogActionListener {
   final MainActivity activity;
   final boolean favoritesMode;

   ExportConfirmListener(MainActivity activity, boolean favoritesMode) {
      this.activity = activity;
      this.favoritesMode = favoritesMode;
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
      if (confirmed) {
         // In favorites mode the favorites are exported. Otherwise the whole station list is
         // exported, only in the develop mode.
         if (favoritesMode) {
            activity.getFavorites().exportFavorites();
         } else if (activity.getStationStore().developMode) {
            activity.getStationStore().exportPlaylist();
         }

      } else {
         activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
         activity.restorePlayback(activity.wasPlaying);
      }
   }
}
