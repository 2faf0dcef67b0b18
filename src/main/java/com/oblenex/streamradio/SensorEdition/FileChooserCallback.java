package com.oblenex.streamradio.SensorEdition;

import com.oblenex.streamradio.R;

import java.io.File;

import unnamed.FileChooserDialog;

final class FileChooserCallback implements FileChooserDialog.OnFileChosenListener {

    final MainActivity activity;

    FileChooserCallback(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onFileChosen(File selectedFile, String playlistName, int result) {
        activity.clearInputPadEvents();

        // A positive result plays the file as a playlist and 0 opens it in favorites. A negative
        // result or a null file counts as a cancel.
        if (result > 0 && (selectedFile != null)) {
            activity.startPlaylist(selectedFile, playlistName);
        }
        else if (result == 0 && (selectedFile != null)) {
            activity.getFavorites().openFile(selectedFile);
        }
        else {
            activity.showInfoToastMessage(activity.getString(R.string.dialog_result_cancel));
            // Only the cancel path resumes playback here.
            activity.continuePlaybackState(activity.playbackWasRunning);
        }
    }
}
