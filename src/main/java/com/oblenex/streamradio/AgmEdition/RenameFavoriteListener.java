/*
 * Handles the name editor shown when a station is inserted at a given position. validate accepts
 * any text with non-whitespace content. onResult trims the name, or substitutes the no-name string
 * for empty text, and on confirm inserts it at the captured position with the isFavorite flag.
 */
package com.oblenex.streamradio.AgmEdition;

import android.text.TextUtils;

import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.Credentials;
import unnamed.DigitPair;
import unnamed.TextEditorDialog;

final class RenameFavoriteListener implements TextEditorDialog.TextEditorListener {
   final MainActivity activity;
   final DigitPair position;
   final boolean isFavorite;
   final Credentials credentials;

   RenameFavoriteListener(MainActivity activity, DigitPair position, boolean isFavorite, Credentials credentials) {
      this.activity = activity;
      this.position = position;
      this.isFavorite = isFavorite;
      this.credentials = credentials;
   }

   @Override
   public final void onEmptyBackspace() {
      activity.cancelPending();
      activity.resetEditState();
      activity.navigator.cancel();
      AppUtils.goHome(activity.appContext);
   }

   @Override
   public final void onResult(boolean confirmed, String name) {
      if (!TextUtils.isEmpty(name)) {
         name = name.trim();
      } else {
         name = activity.getString(R.string.msg_station_noname);
      }

      activity.resetEditState();
      activity.navigator.cancel();
      if (confirmed) {
         activity.getFavorites().insertStation(position, name, isFavorite);
      } else if (isFavorite) {
         activity.showMessage(activity.getString(R.string.dialog_add_favorite_success, credentials.name, position.tens + 1, (position.units + 1) % 10), false);
         activity.showSound(R.raw.favorites_in_success);
      } else {
         activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
      }

      // Playback is restored for every answer, confirm included.
      activity.restorePlayback(activity.wasPlaying);
   }

   @Override
   public final boolean validate(String text) {
      if (!TextUtils.isEmpty(text)) {
         text = text.trim();
      }

      if (TextUtils.isEmpty(text)) {
         activity.showMessageRes(R.string.dialog_rename_hint);
         return false;
      } else {
         return true;
      }
   }
}
