/*
 * Closing the station menu clears the dialog flag and reselects the current station, resuming
 * playback only if it was running before.
 */
package com.oblenex.streamradio.SensorEdition;

import unnamed.StationMenuDialog;

final class DialogDismissCallback implements StationMenuDialog.CloseListener {

    final MainActivity activity;

    DialogDismissCallback(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onClose() {
        activity.dialogShowing = false;
        activity.selectCurrentStation(activity.playbackWasRunning);
    }
}
