/*
 * Closes the position-list dialog. Both outcomes clear the edit state and cancel the navigator
 * first. Confirm then returns to the previous menu, while back drops pending work and goes home.
 */
package com.oblenex.streamradio.AgmEdition;

import unnamed.AppUtils;
import unnamed.ListPositionDialog;

/**
 * Dismiss handler for the position list.
 */
final class StationInfoDismissListener implements ListPositionDialog.DismissListener {
   final MainActivity activity;

   StationInfoDismissListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onConfirm() {
      activity.resetEditState();
      activity.navigator.cancel();
      // On confirm, showPreviousMenu(true) runs first and restorePlayback(wasPlaying) runs last.
      activity.showPreviousMenu(true);
      activity.restorePlayback(activity.wasPlaying);
   }

   @Override
   public final void onBack() {
      // Back never restores playback.
      activity.cancelPending();
      activity.resetEditState();
      activity.navigator.cancel();
      AppUtils.goHome(activity.appContext);
   }
}
