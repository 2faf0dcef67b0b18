/*
 * Handles the rename dialog for a station slot. validate rejects blank names. onSubmit saves the
 * trimmed name into the favorites at that slot, or on cancel reports the add or the cancel before
 * reselecting the current station.
 */
package com.oblenex.streamradio.SensorEdition;

import android.text.TextUtils;

import com.oblenex.streamradio.R;

import unnamed.Credentials;
import unnamed.DigitPair;
import unnamed.TextInputDialog;

/**
 * When added is set, cancelling the rename still reports the station as added.
 */
final class RenameCallback implements TextInputDialog.EditorListener {

    final MainActivity activity;
    /**
     * The slot whose tens and units give its shown position.
     */
    final DigitPair station;
    final boolean added;
    /**
     * Used only for its name in the added-on-cancel toast.
     */
    final Credentials credentials;

    RenameCallback(MainActivity activity, DigitPair station, boolean added, Credentials credentials) {
        this.activity = activity;
        this.station = station;
        this.added = added;
        this.credentials = credentials;
    }


    @Override
    public final void onSubmit(String input, int result) {
        // Blank input falls back to the no-name placeholder.
        String text = (!TextUtils.isEmpty(input) ? input.trim() : activity.getString(R.string.msg_station_noname));
        activity.dialogShowing = false;

        // Only a positive result saves; 0 and below take the cancel branch.
        if (result > 0) {
            activity.unregisterForContextMenu(activity.stationNameView);
            activity.stationNameView.setLongClickable(false);
            activity.pageInfoLayout.setOnLongClickListener(null);
            activity.pageInfoLayout.setLongClickable(false);
            activity.getFavorites().insertStation(station, text, added);
        }
        else {

            if (added) {
                // Slot numbering: tens 2 and units 4 are shown as 3 and 5.
                activity.showMessage(true, activity.getString(R.string.dialog_add_favorite_success, credentials.name, station.tens + 1, (station.units + 1) % 10));
                activity.playSound(R.raw.favorites_in_success);
            }
            else {
                activity.showMessageResource(true, R.string.dialog_result_cancel);
            }
            activity.selectCurrentStation(activity.playbackWasRunning);
        }
    }

    @Override
    public final boolean validate(String input) {
        // A null input stays null, and the isEmpty check below catches it.
        String text = (!TextUtils.isEmpty(input) ? input.trim() : input);

        if (TextUtils.isEmpty(text)) {
            activity.showMessageResource(true, R.string.dialog_rename_hint);
            return false;
        }
        return true;
    }
}
