package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.PermissionDialog;

/**
 * Confirm/cancel handler whose confirm action depends on favoritesMode, fixed at construction.
 */
final class MainActivity$14 implements PermissionDialog.DialogActionListener {
   final MainActivity activity;
   final boolean favoritesMode;

   MainActivity$14(MainActivity activity, boolean favoritesMode) {
      this.activity = activity;
      this.favoritesMode = favoritesMode;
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
      if (confirmed) {
         // In favorites mode the favorites are played. Otherwise settings are saved only when
         // enabled, and nothing happens when they are disabled.
         if (favoritesMode) {
            activity.getFavorites().playFavorites();
         } else if (activity.getSettings().enabled) {
            activity.getSettings().save();
         }

      } else {
         activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
         activity.restorePlayback(activity.wasPlaying);
      }
   }
}
