/*
 * Confirms an export. In favorites-only mode it writes the favorites. Otherwise it writes the
 * playlist when developMode is set. A decline shows the cancel toast and reselects the current
 * station.
 */
package com.oblenex.streamradio.SensorEdition;

import com.oblenex.streamradio.R;

import unnamed.FavoriteDialog;

final class ConfirmPlaybackCallback implements FavoriteDialog.ConfirmListener {

    final MainActivity activity;
    /**
     * Set once at construction; picks the favorites over the playlist as the export source.
     */
    final boolean favoritesOnly;

    ConfirmPlaybackCallback(MainActivity activity, boolean favoritesOnly) {
        this.activity = activity;
        this.favoritesOnly = favoritesOnly;
    }


    @Override
    public final void onConfirm(boolean confirmed) {
        activity.dialogShowing = false;

        if (confirmed) {

            // Favorites-only mode exports favorites. Otherwise the playlist is exported only in
            // developMode, and nothing happens outside it.
            if (favoritesOnly) {
                activity.getFavorites().exportFavorites();
            }
            else {

                if (activity.getPlaylist().developMode) {
                    activity.getPlaylist().exportPlaylist();
                }
            }
        }
        else {
            activity.showMessageResource(true, R.string.dialog_result_cancel);
            activity.selectCurrentStation(activity.playbackWasRunning);
        }
    }
}
