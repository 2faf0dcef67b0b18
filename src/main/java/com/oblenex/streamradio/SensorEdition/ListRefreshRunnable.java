package com.oblenex.streamradio.SensorEdition;

import unnamed.PlaylistManager2;

final class ListRefreshRunnable implements Runnable {

    final MainActivity activity;
    final PlaylistManager2.SearchHit hit;

    ListRefreshRunnable(MainActivity activity, PlaylistManager2.SearchHit hit) {
        this.activity = activity;
        this.hit = hit;
    }


    @Override
    public final void run() {
        // networkAvailable is read when this runs, not when the runnable is created.
        activity.selectStationWithExtras(hit.getPosition(), activity.networkAvailable, true, true);
    }
}
