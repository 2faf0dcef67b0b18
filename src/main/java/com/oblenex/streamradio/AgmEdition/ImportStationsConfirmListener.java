package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import unnamed.AppUtils;
import unnamed.Credentials;
import unnamed.PeriodicHandler;
import unnamed.PermissionDialog;
import unnamed.ScrollSoundPlayer;

/**
 * Confirm/cancel handler that imports into the favorites the credentials captured when the
 * dialog was built.
 */
final class ImportStationsConfirmListener implements PermissionDialog.DialogActionListener {
   final MainActivity activity;
   final Credentials[] credentials;

   ImportStationsConfirmListener(MainActivity activity, Credentials[] credentials) {
      this.activity = activity;
      this.credentials = credentials;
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
         // Raises the effect pitch on every tick while the favorites are busy
         activity.repeatTimer = new PeriodicHandler(new Runnable() {
            // Starts at 50 and gains 10 per tick, so ticks use 60, 70, 80 and so on. Nothing caps
            // the value.
            private int progress = 50;

            @Override
            public void run() {
               this.progress += 10;
               if (activity.getFavorites().loading) {
                  ((CustomApplication)activity.getApplication()).playEffect(ScrollSoundPlayer.percentToPitch(this.progress));
               } else {
                  // Once favorites are no longer busy, the tick stops the current repeatTimer.
                  if (activity.repeatTimer.running) {
                     activity.repeatTimer.stop();
                  }

               }
            }
         });
         activity.repeatTimer.start(1000L, 500L);
         // The favorites are replaced only when they are not in a good state (load state nonzero).
         activity.getFavorites().importStations(credentials, activity.getFavorites().loadState != 0);
      } else {
         activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
         activity.restorePlayback(activity.wasPlaying);
      }

   }
}
