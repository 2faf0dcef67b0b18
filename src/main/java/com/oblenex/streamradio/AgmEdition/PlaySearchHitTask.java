/*
 * Runnable that plays the station at the captured search hit's position, reading the activity's
 * autoPlay flag when it runs, not when it is built.
 */
package com.oblenex.streamradio.AgmEdition;

import unnamed.StationPlaylistManager;

final class PlaySearchHitTask implements Runnable {
   final MainActivity activity;
   final StationPlaylistManager.SearchHit hit;

   PlaySearchHitTask(MainActivity activity, StationPlaylistManager.SearchHit hit) {
      this.activity = activity;
      this.hit = hit;
   }

   @Override
   public final void run() {
      activity.playSearchHit(hit.getPosition(), activity.autoPlay);
   }
}
