/*
 * Handles the outcome of the playlist file dialog. A positive action opens the import favorites
 * dialog for the chosen file, zero imports the file straight into favorites, and a negative action
 * shows the cancel message and restores playback. Closing the dialog clears pending work and goes
 * home.
 */
package com.oblenex.streamradio.AgmEdition;

import com.oblenex.streamradio.R;

import java.io.File;

import unnamed.AppUtils;
import unnamed.PlaylistDialog;

final class PlaylistSelectListener implements PlaylistDialog.PlaylistDialogListener {
    
    private final MainActivity activity;
    /**
     * Only its absolute path is used, and only when the action is positive, so it must be non-null
     * then.
     */
    private final File originalFile;
    
    PlaylistSelectListener(MainActivity activity, File originalFile) {
        this.activity = activity;
        this.originalFile = originalFile;
    }
    
    @Override
    public void onClosed() {
        activity.cancelPending();
        activity.resetEditState();
        activity.navigator.cancel();
        AppUtils.goHome(activity.appContext);
    }
    
    @Override
    public void onFileSelected(File selectedFile, int selectedAction) {
        activity.resetEditState();
        activity.navigator.cancel();
        
        if (selectedAction > 0) {
            if (!activity.showImportFavoritesDialog(selectedFile,
                    originalFile.getAbsolutePath())) {
                // Only a failed import falls back here. On success the menu is left to
                // showImportFavoritesDialog.
                activity.showPreviousMenu(false);
                activity.cancelPending();
            }
        } else if (selectedAction == 0) {
            // A null file with action 0 returns to the previous menu instead of importing.
            if (selectedFile != null) {
                activity.getFavorites().importPlaylist(selectedFile);
            } else {
                activity.showPreviousMenu(false);
                activity.cancelPending();
            }
        } else {
            activity.showMessage(activity.getString(R.string.dialog_result_cancel), true);
            
            activity.restorePlayback(activity.wasPlaying);
        }
    }
}
