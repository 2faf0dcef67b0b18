package com.oblenex.streamradio.SensorEdition;

import com.oblenex.streamradio.R;

import unnamed.FavoriteDialog;

final class ConfirmPlaybackCallback implements FavoriteDialog.ConfirmListener {

    final MainActivity activity;
    final boolean confirmed;

    ConfirmPlaybackCallback(MainActivity activity, boolean confirmed) {
        this.activity = activity;
        this.confirmed = confirmed;
    }


    @Override
    public final void onConfirm(boolean updated) {
        activity.dialogShowing = false;

        if (updated) {

            // Confirmed mode exports favorites. Otherwise the playlist is exported only in
            // developMode, and nothing happens outside it.
            if (confirmed) {
                activity.getFavorites().exportFavorites();
            }
            else {

                if (activity.getPlaylist().developMode) {
                    activity.getPlaylist().exportPlaylist();
                }
            }
        }
        else {
            // Only the cancel path resumes playback here.
            activity.showMessageResource(true, R.string.dialog_result_cancel);
            activity.selectCurrentStation(activity.playbackWasRunning);
        }
    }
}
