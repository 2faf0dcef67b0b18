package com.oblenex.streamradio.AgmEdition;

import android.os.Handler;

import unnamed.AppUtils;
import unnamed.LauncherDetector;
import unnamed.ListMenuDialog;

/**
 * Dispatches the main list menu. Item indices start at 1, and any other index, including 0, goes
 * back to the previous screen and restores playback.
 */
final class ListMenuCallback implements ListMenuDialog.Callback {
    
    private final MainActivity activity;
    
    ListMenuCallback(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onBack() {
        activity.cancelPending();
        activity.resetEditState();
        activity.navigator.cancel();
        AppUtils.goHome(activity.appContext);
    }
    
    @Override
    public void onItemSelected(String itemName, int itemIndex, boolean confirmed) {
        activity.resetEditState();
        activity.navigator.cancel();
        
        if (confirmed) {
            switch (itemIndex) {
                case 1: {
                    // Posted 50 ms later rather than opened directly, so the next menu opens after
                    // this callback has returned. The Handler uses the calling thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.showListMenu(0);
                        }
                    }, 50);
                    break;
                }
                case 2: {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.showListMenu(1);
                        }
                    }, 50);
                    break;
                }
                case 3: {
                    activity.showShareDialog();
                    break;
                }
                case 4: {
                    // Item 4 depends on the mode. In favorite mode it renames the station.
                    // Otherwise it asks to switch the alternative host, and only on the Slepsung
                    // launcher; elsewhere it does nothing.
                    if (activity.isFavoriteMode()) {
                        activity.showRenameDialog(false);
                    } else {
                        if (LauncherDetector.isSlepsungLauncher(activity.appContext)) {
                            activity.showAltHostDialog();
                        }
                    }
                    break;
                }
                case 5: {
                    // Outside favorite mode, importing favorites is offered only while no
                    // favorites exist yet.
                    if (activity.isFavoriteMode() || !activity.hasFavorites) {
                        activity.showImportFileList();
                    }
                    break;
                }
                case 6: {
                    if (activity.isFavoriteMode()) {
                        activity.showAddManuallyDialog();
                    }
                    break;
                }
                case 7: {
                    if (activity.isFavoriteMode()) {
                        activity.showExportDialog(true);
                    }
                    break;
                }
                case 8: {
                    if (activity.isFavoriteMode()) {
                        activity.showClearFavoritesDialog();
                    }
                    break;
                }
                case 9: {
                    // Item 9 applies only in the develop mode. Item 7 calls the same
                    // method with true.
                    if (activity.isFavoriteMode() && activity.getStationStore().developMode) {
                        activity.showExportDialog(false);
                    }
                    break;
                }
                // Items 3 to 9 leave playback as it is. Only this branch and the unconfirmed
                // branch call restorePlayback.
                default: {
                    // Go to previous screen
                    activity.showPreviousMenu(false);
                    activity.restorePlayback(activity.wasPlaying);
                }
            }
        } else {
            // Go to previous screen
            activity.showPreviousMenu(true);
            activity.restorePlayback(activity.wasPlaying);
        }
    }
}
