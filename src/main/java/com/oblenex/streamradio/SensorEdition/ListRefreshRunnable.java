package com.oblenex.streamradio.SensorEdition;

import unnamed.StationPlaylistManager;

final class ListRefreshRunnable implements Runnable {

    final MainActivity activity;
    final StationPlaylistManager.SearchHit hit;

    ListRefreshRunnable(MainActivity activity, StationPlaylistManager.SearchHit hit) {
        this.activity = activity;
        this.hit = hit;
    }


    @Override
    public final void run() {
        // networkAvailable is read when this runs, not when the runnable is created.
        activity.selectStationWithExtras(hit.getPosition(), activity.networkAvailable, true, true);
    }
}
