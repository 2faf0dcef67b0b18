/*
 * Maps the indexes picked in the import dialog back to the credentials array and passes that
 * subset to the import-stations dialog. A cancel or a null selection shows the cancel toast and
 * reselects the station.
 */
package com.oblenex.streamradio.SensorEdition;

import com.oblenex.streamradio.R;

import unnamed.Credentials;
import unnamed.ImportStationDialog;

final class SelectionCallback implements ImportStationDialog.SelectionListener {

    final MainActivity activity;
    final Credentials[] credentials;

    SelectionCallback(MainActivity activity, Credentials[] credentials) {
        this.activity = activity;
        this.credentials = credentials;
    }


    @Override
    public final void onSelected(int[] items, boolean confirmed) {
        activity.dialogShowing = false;

        if (confirmed && (items != null)) {
            Credentials[] selection = new Credentials[items.length];
            int index;

            // Output order follows items. An index outside 0 to length minus 1 becomes a null
            // entry instead of throwing. Example: items {2, 7} with 5 credentials gives
            // {credentials[2], null}.
            for (int i = 0; i < selection.length; i++) {
                index = items[i];
                selection[i] = ((index >= 0) && (index < credentials.length) ? credentials[index] : null);
            }
            activity.showImportStationsDialog(selection);
        }
        else {
            activity.showMessage(true, activity.getString(R.string.dialog_result_cancel));
            activity.selectCurrentStation(activity.playbackWasRunning);
        }
    }
}
