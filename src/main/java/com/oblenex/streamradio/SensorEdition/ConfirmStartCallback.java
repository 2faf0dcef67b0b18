package com.oblenex.streamradio.SensorEdition;

import android.view.View;

import com.oblenex.streamradio.R;

import unnamed.FavoriteDialog;

/**
 * Confirming clears the favorites. Cancelling resumes playback.
 */
final class ConfirmStartCallback implements FavoriteDialog.ConfirmListener {

    final MainActivity activity;

    ConfirmStartCallback(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onConfirm(boolean confirmed) {
        activity.dialogShowing = false;

        if (confirmed) {
            // Favorites are marked unavailable and the controls, the station name and the
            // long-press handlers are shut off before the list is cleared.
            activity.favoritesAvailable = false;
            activity.labelLayout.requestFocus();
            activity.disableAllButtons();
            activity.updatePlayButton(false);
            activity.animateLoading();
            activity.stationNameView.setVisibility(View.INVISIBLE);
            activity.unregisterForContextMenu(activity.stationNameView);
            activity.stationNameView.setLongClickable(false);
            activity.pageInfoLayout.setOnLongClickListener(null);
            activity.pageInfoLayout.setLongClickable(false);
            activity.startService();
            activity.getFavorites().clearStations();
        }
        else {
            // Only the cancel path resumes playback here.
            activity.showMessageResource(true, R.string.dialog_result_cancel);
            activity.selectCurrentStation(activity.playbackWasRunning);
        }
    }
}
