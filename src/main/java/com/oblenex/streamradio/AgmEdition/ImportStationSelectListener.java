/*
 * Turns the positions picked in the import selection list into an array of credentials and hands
 * it to the activity's import dialog. Confirm builds that array, cancel reports and restores
 * playback, and closing the list abandons the edit and returns home.
 */
package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.Credentials;
import unnamed.ListSelectionDialog;

final class ImportStationSelectListener implements ListSelectionDialog.SelectionListener {
   final MainActivity activity;
   final Credentials[] credentials;

   ImportStationSelectListener(MainActivity activity, Credentials[] credentials) {
      this.activity = activity;
      this.credentials = credentials;
   }

   @Override
   public final void onClosed() {
      activity.cancelPending();
      activity.resetEditState();
      activity.navigator.cancel();
      AppUtils.goHome(activity.appContext);
   }

   @Override
   public final void onResult(int[] positions, boolean confirmed) {
      activity.resetEditState();
      activity.navigator.cancel();
      if (confirmed) {
         Credentials[] selected;
         Credentials item;
         // Null positions give an empty selection, which is still passed to showImportStationsDialog.
         if (positions != null) {
            selected = new Credentials[positions.length];
         } else {
            selected = new Credentials[0];
         }

         for(int i = 0; i < selected.length; ++i) {
            // Each position is checked against the array length. An out-of-range position leaves a
            // null at that slot instead of throwing, so the selection keeps the same length and
            // order as positions. For example, positions {2, 9} over three credentials give
            // {credentials[2], null}.
            if (positions[i] >= 0 && positions[i] < credentials.length) {
               item = credentials[positions[i]];
            } else {
               item = null;
            }

            selected[i] = item;
         }

         // Only on failure is showPreviousMenu(false) called and pending work cancelled.
         if (!activity.showImportStationsDialog(selected)) {
            activity.showPreviousMenu(false);
            activity.cancelPending();
         }
      } else {
         activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
         activity.restorePlayback(activity.wasPlaying);
      }

   }
}
