package com.oblenex.streamradio.AgmEdition;

import unnamed.PlaylistManager2;

/**
 * Deferred task that plays a search hit, reading autoPlay when it runs rather than when it was
 * created.
 */
final class MainActivity$29 implements Runnable {
   final MainActivity activity;
   final PlaylistManager2.SearchHit hit;

   MainActivity$29(MainActivity activity, PlaylistManager2.SearchHit hit) {
      this.activity = activity;
      this.hit = hit;
   }

   @Override
   public final void run() {
      activity.playSearchHit(hit.getPosition(), activity.autoPlay);
   }
}
