/*
 * Answers the dialog for sharing the station at the captured position. Confirm exports that one
 * station from the favorites or from the full store, whichever mode the activity is in, and passes
 * the file to the application's share call. Cancel reports and restores playback, and closing
 * abandons the edit and goes home.
 */
package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import java.io.File;

import unnamed.AppUtils;
import unnamed.DigitPair;
import unnamed.PermissionDialog;

final class ShareStationConfirmListener implements PermissionDialog.DialogActionListener {
   final MainActivity activity;
   final DigitPair position;

   ShareStationConfirmListener(MainActivity activity, DigitPair position) {
      this.activity = activity;
      this.position = position;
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
         File file;
         if (activity.isFavoriteMode()) {
            file = activity.getFavorites().exportStation(position);
         } else {
            file = activity.getStationStore().exportStation(position);
         }

         // Pending work is cancelled after the export and before sharing. A share that returns
         // false shows the failure message and sound, while success shows nothing here.
         activity.cancelPending();
         if (!((CustomApplication)activity.getApplication()).shareFile(file)) {
            activity.showMessage(activity.getString(R.string.dialog_result_unsuccess), true);
            activity.showSound(R.raw.unsuccess);
         }

      } else {
         activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
         activity.restorePlayback(activity.wasPlaying);
      }

   }
}
