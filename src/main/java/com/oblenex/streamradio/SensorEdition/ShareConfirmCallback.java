/*
 * On confirm, writes the given station to a file, from the favorites in favorite mode or else from
 * the playlist. The file is passed to the application's share call, and a false return brings a
 * failure toast and sound. A decline shows the cancel toast and reselects the station.
 */
package com.oblenex.streamradio.SensorEdition;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

import java.io.File;

import unnamed.DigitPair;
import unnamed.FavoriteDialog;

final class ShareConfirmCallback implements FavoriteDialog.ConfirmListener {

    final MainActivity activity;
    final DigitPair station;

    ShareConfirmCallback(MainActivity activity, DigitPair station) {
        this.activity = activity;
        this.station = station;
    }


    @Override
    public final void onConfirm(boolean confirmed) {
        activity.dialogShowing = false;

        if (confirmed) {
            File file = (activity.isFavoriteMode() ? activity.getFavorites().exportStation(station) : activity.getPlaylist().exportStation(station));
            // Called after the export and before sharing, on every confirm.
            activity.startService();

            if (!((CustomApplication)activity.getApplication()).shareFile(file)) {
                activity.showMessageResource(true, R.string.dialog_result_unsuccess);
                activity.playSound(R.raw.unsuccess);
            }
        }
        else {
            activity.showMessageResource(true, R.string.dialog_result_cancel);
            activity.selectCurrentStation(activity.playbackWasRunning);
        }
    }
}
