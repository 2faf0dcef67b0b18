/*
 * Drives the dialog for adding a station by typing its URL. validate trims the text and accepts it
 * only when it is non-empty, matches the WEB_URL pattern and is not already a favorite. onResult
 * then appends it, while a backspace on empty text abandons the edit and returns home.
 */
package com.oblenex.streamradio.AgmEdition;

import android.text.TextUtils;
import android.util.Patterns;

import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.Credentials;
import unnamed.DigitPair;
import unnamed.TextEditorDialog;

final class AddByUrlListener implements TextEditorDialog.TextEditorListener {
   final MainActivity activity;

   AddByUrlListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onEmptyBackspace() {
      // In this listener, pending work is cancelled only on this exit path, before the edit state
      // is reset and the user is sent home.
      activity.cancelPending();
      activity.resetEditState();
      activity.navigator.cancel();
      AppUtils.goHome(activity.appContext);
   }

   @Override
   public final void onResult(boolean confirmed, String text) {
      String url;
      if (!TextUtils.isEmpty(text)) {
         url = text.trim();
      } else {
         url = null;
      }

      activity.resetEditState();
      activity.navigator.cancel();
      // Confirm adds a station with a null name and the trimmed text, or null, as its URL.
      // Only cancel restores playback here.
      if (confirmed) {
         activity.getFavorites().appendStation(new Credentials(null, url));
      } else {
         activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
         activity.restorePlayback(activity.wasPlaying);
      }

   }

   @Override
   public final boolean validate(String text) {
      if (!TextUtils.isEmpty(text)) {
         text = text.trim();
      } else {
         text = null;
      }

      if (TextUtils.isEmpty(text)) {
         activity.showMessageRes(R.string.dialog_add_manually_hint);
         return false;
      } else if (!Patterns.WEB_URL.matcher(text).matches()) {
         activity.showMessageRes(R.string.dialog_add_manually_incorrect);
         return false;
      } else if (activity.getFavorites().containsUrl(text)) {
         DigitPair position = activity.getFavorites().findPosition(text);
         // The stored slot is spoken one-based. Tens 0 and units 9 are spoken as 1 and 0, since (9
         // + 1) % 10 wraps the last digit to zero.
         activity.speak(activity.getString(R.string.dialog_favorite_exists, position.tens + 1, (position.units + 1) % 10));
         return false;
      } else {
         return true;
      }
   }
}
