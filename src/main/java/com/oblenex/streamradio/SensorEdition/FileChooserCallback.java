package com.oblenex.streamradio.SensorEdition;

import com.oblenex.streamradio.R;

import java.io.File;

import unnamed.ListDialog;

final class FileChooserCallback implements ListDialog.FileSelectionListener {

    final MainActivity activity;

    FileChooserCallback(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onFileSelected(File selectedFile, String playlistName, int result) {
        activity.dialogShowing = false;

        // A positive result asks to import the whole file and 0 reads it for the station list. A
        // negative result or a null file counts as a cancel.
        if (result > 0 && (selectedFile != null)) {
            activity.showImportFavoritesDialog(selectedFile, playlistName);
        }
        else if (result == 0 && (selectedFile != null)) {
            activity.getFavorites().importPlaylist(selectedFile);
        }
        else {
            activity.showMessage(true, activity.getString(R.string.dialog_result_cancel));
            // Only the cancel path resumes playback here.
            activity.selectCurrentStation(activity.playbackWasRunning);
        }
    }
}
