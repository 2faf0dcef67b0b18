/*
 * Feeds the import selection list with one row per credentials entry, showing its name and URL.
 * The count is passed separately from the array, so getItemCount reports it even when it differs
 * from the array length.
 */
package com.oblenex.streamradio.AgmEdition;

import android.text.TextUtils;

import unnamed.Credentials;
import unnamed.ListSelectionDialog;

final class ImportStationItemProvider implements ListSelectionDialog.ItemProvider {
   final MainActivity activity;
   final int count;
   final Credentials[] credentials;

   ImportStationItemProvider(MainActivity activity, int count, Credentials[] credentials) {
      this.activity = activity;
      this.count = count;
      this.credentials = credentials;
   }

   @Override
   public final int getItemCount() {
      return count;
   }

   @Override
   public final ListSelectionDialog.ListItem getItem(int position) {
      ListSelectionDialog.ListItem result;
      // Positions outside the range, a zero count, null entries and entries with an empty url
      // all yield a null item.
      if (count != 0 && position >= 0 && position < count) {
         // Only the bounds against count are checked here, so the array must hold at least count
         // entries or this index throws.
         Credentials item = credentials[position];
         if (item != null && !TextUtils.isEmpty(item.url)) {
            result = new ListSelectionDialog.ListItem(item.name, item.url);
         } else {
            result = null;
         }
      } else {
         result = null;
      }

      return result;
   }
}
