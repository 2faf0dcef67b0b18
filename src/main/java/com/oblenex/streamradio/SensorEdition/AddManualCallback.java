/*
 * Handles the text dialog for adding a station by address. validate rejects empty, non-URL or
 * already-saved input with a toast. onSubmit appends an accepted address to the favorites, or on
 * cancel restores the current station. Both methods trim the input the same way.
 */
package com.oblenex.streamradio.SensorEdition;

import android.text.TextUtils;
import android.util.Patterns;

import com.oblenex.streamradio.R;

import unnamed.Credentials;
import unnamed.DigitPair;
import unnamed.TextInputDialog;

final class AddManualCallback implements TextInputDialog.EditorListener {

    /**
     * Activity whose views, favorites and flags both methods read and change.
     */
    final MainActivity activity;

    AddManualCallback(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onSubmit(String input, int result) {
        // Empty input gives a null address and other input is trimmed.
        String address = (!TextUtils.isEmpty(input) ? input.trim() : null);
        activity.dialogShowing = false;

        // A result of 0 or more counts as a submit. Long-press and the context menu are switched
        // off before the append. A positive result names the station with the no-name placeholder,
        // while 0 passes a null name.
        if (result >= 0) {
            activity.unregisterForContextMenu(activity.stationNameView);
            activity.stationNameView.setLongClickable(false);
            activity.pageInfoLayout.setOnLongClickListener(null);
            activity.pageInfoLayout.setLongClickable(false);
            activity.getFavorites().appendStation(new Credentials((result > 0 ? activity.getString(R.string.msg_station_noname) : null), address));
        }
        else {
            // A negative result shows the cancel toast and reselects the station, resuming
            // playback only if it ran before the dialog.
            activity.showMessageResource(true, R.string.dialog_result_cancel);
            activity.selectCurrentStation(activity.playbackWasRunning);
        }
    }

    @Override
    public final boolean validate(String input) {
        String address = (!TextUtils.isEmpty(input) ? input.trim() : null);

        // Also catches whitespace-only input, which trimming reduces to an empty string.
        if (TextUtils.isEmpty(address)) {
            activity.showMessageResource(true, R.string.dialog_add_manually_hint);
            return false;
        }

        // The whole trimmed address must match Android's WEB_URL pattern.
        if (!Patterns.WEB_URL.matcher(address).matches()) {
            activity.showMessageResource(true, R.string.dialog_add_manually_incorrect);
            return false;
        }

        // A URL already in favorites is rejected and the toast names its slot, using the tens + 1
        // and (units + 1) % 10 numbering. findPosition must find it whenever containsUrl is true.
        if (activity.getFavorites().containsUrl(address)) {
            DigitPair station = activity.getFavorites().findPosition(address);
            // Example: tens 0 and units 9 are shown as slot 1 and 0.
            activity.showMessage(true, activity.getString(R.string.dialog_favorite_exists, station.tens + 1, (station.units + 1) % 10));
            return false;
        }
        return true;
    }
}
