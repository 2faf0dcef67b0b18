package com.oblenex.streamradio.SensorEdition;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.arch.lifecycle.Lifecycle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.MainBroadcastReceiver;
import com.oblenex.streamradio.PlayerService;
import com.oblenex.streamradio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AccessibilityHelper;
import unnamed.AlarmScheduler;
import unnamed.AppUtils;
import unnamed.AutostartTimeDialog;
import unnamed.BaseActivity;
import unnamed.ChoiceDialog;
import unnamed.Credentials;
import unnamed.DigitPair;
import unnamed.FavoriteDialog;
import unnamed.ImportStationDialog;
import unnamed.ListDialog;
import unnamed.PeriodicHandler;
import unnamed.PermissionRationaleDialog;
import unnamed.PermissionRequester;
import unnamed.Playlist;
import unnamed.PlaylistManager;
import unnamed.StationPlaylistManager;
import unnamed.ShareChecker;
import unnamed.StationErrorReporter;
import unnamed.StationMenuDialog;
import unnamed.SwipeLayout;
import unnamed.TextInputDialog;
import unnamed.ToastUtil;

public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, SwipeLayout.OnSwipeListener {
    /**
     * Created by the permission callback after both loads are requested. Its task announces the
     * waiting message while the active list loads and stops itself once loading ends, and the
     * store listeners also stop it when both loads are finished. It is null before permissions are
     * granted and after onDestroy.
     */
    PeriodicHandler repeatTimer;
    /**
     * Root view that reports swipes to onSwipe. onResume sets its swipe length threshold to a
     * third of its width, and layoutButtons reads its measured width and height.
     */
    private SwipeLayout rootLayout;
    /**
     * Label block that animateLoading and the permission callback give the loading description and
     * the focus; postRefresh later moves focus on to Play/Stop.
     */
    LinearLayout labelLayout;
    /**
     * Page name and number area. A click opens the station search, and its long click, enabled
     * only in favorite mode with a non-empty favorites store, starts or ends favorite sorting.
     */
    LinearLayout pageInfoLayout;
    private RelativeLayout buttonLayout;
    /**
     * Play/stop toggle. Its look is set by updatePlayButton from the reported playback state, not
     * directly by taps.
     */
    ImageButton playStopButton;
    private ImageButton trackInfoButton;
    private ImageButton listModeButton;
    private ImageButton pagePrevButton;
    private ImageButton pageNextButton;
    private Button station1Button;
    private Button station2Button;
    private Button station3Button;
    private Button station4Button;
    private Button station5Button;
    private Button station6Button;
    private Button station7Button;
    private Button station8Button;
    private Button station9Button;
    private Button station0Button;
    private TextView pageNameView;
    private TextView pageNumberView;
    /**
     * Station name label. A click toggles volume mode, and once a list has loaded a long click
     * opens the ChoiceDialog-based context menu.
     */
    TextView stationNameView;
    /**
     * Application context stored in onCreate, used for toasts, announcements, service start and
     * bind, and the local broadcast registration.
     */
    private Context appContext;

    // Service
    private ServiceConnection serviceConnection;
    /**
     * Binder received in onServiceConnected. Only its session token is read, and it is cleared on
     * disconnect and in onDestroy.
     */
    private PlayerService.PlayerBinder playerBinder;
    /**
     * Controller for the player service's media session. It is null until the service connects and
     * after a disconnect, a failed setup or onDestroy, so every transport command checks it first.
     */
    MediaControllerCompat mediaController;

    /**
     * Page currently drawn on the station buttons. After paging it can differ from the page of the
     * playing station; when the index has no page it is a placeholder Playlist.
     */
    private Playlist currentPage = null;
    /**
     * Index of the page drawn on the buttons, -1 until a station or page is first shown.
     * showPrevPage and showNextPage pull it back into 0..pageCount-1 before stepping.
     */
    private int currentPageIndex = -1;
    /**
     * True once bindService succeeded, also before the connection and after a failed controller
     * setup. onDestroy unbinds only when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Holds the service state mirrored from the controller. It is registered on each new
     * controller and fed the current state when the connection is made.
     */
    MediaCallback mediaCallback = new MediaCallback();
    /**
     * Receiver for the three player actions, registered with LocalBroadcastManager in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mainReceiver = null;

    /**
     * Dialogs are created once and reused for every request. Each show method assigns a fresh
     * listener after showing, and the single listDialog is shared by the context, sleep timer,
     * autostart and autostart mode menus.
     */
    FavoriteDialog favoritesDialog = FavoriteDialog.create();
    ChoiceDialog listDialog = ChoiceDialog.create();
    AutostartTimeDialog autostartTimeDialog = AutostartTimeDialog.create();
    private ListDialog importFileDialog = ListDialog.create();
    private ImportStationDialog importStationDialog = ImportStationDialog.create();
    private StationMenuDialog stationMenuDialog = StationMenuDialog.create();
    private TextInputDialog textInputDialog = TextInputDialog.create();
    /**
     * Lock shared by all dialogs. Each show method stores whether its dialog appeared, the inline
     * listeners reset it first thing, and station, page, sort, volume and play commands sent
     * through sendPlayStation do nothing while it is set.
     */
    boolean dialogShowing = false;

    /**
     * Kept as fields so onStationSelected can reattach the favorites listener and onDestroy can
     * detach both listeners from the application-owned stores.
     */
    private PlaylistManager.PlaylistListener favoritesListener = null;
    private StationPlaylistManager.PlaylistListener playlistListener = null;

    /**
     * True when the favorites store holds at least one station. It is recomputed by the favorites
     * listener and onStationSelected, cleared by the permission callback, and decides whether
     * favorites can be shown, switched to or played.
     */
    boolean favoritesAvailable = false;
    /**
     * Same as favoritesAvailable for the all-stations store. It is set in onPlaylistUpdated and
     * cleared by the permission callback.
     */
    private boolean playlistAvailable = false;
    /**
     * Once true, it is not read from the playlist again until the permission callback resets it.
     * Autoplay extras and togglePlayback both require it.
     */
    boolean networkAvailable = false;
    /**
     * Set when a dialog paused playback and combined by OR, so a chain of dialogs keeps an earlier
     * pause. Closing callbacks pass it to selectCurrentStation to resume, and sendPlayStation and
     * togglePlayback clear it.
     */
    boolean playbackWasRunning = false;
    /**
     * One-shot request for showStation to include the store status messages; showStation clears it
     * after building the status.
     */
    private boolean showPageMessage = false;
    /**
     * True from sending SWITCH_LIST_ACTION until onExtrasChanged receives the list-switch key, so
     * a second switch cannot start in between.
     */
    private boolean listSwitching = false;
    private PermissionRequester permissionRequester = null;
    /**
     * Main-thread handler used only for the press-and-hold page repeat, so releasing a page button
     * can cancel the pending repeat with removeCallbacks.
     */
    private Handler handler = new Handler();
    /**
     * Repeat task of the page button currently held, replaced on each press.
     */
    private Runnable repeatRunnable = null;
    /**
     * Flat index (page × 10 + slot) of the favorite marked for moving, or -1 when none is marked.
     * For example, the fifth button on the third page is 2 × 10 + 4 = 24.
     */
    private int sortStationIndex = -1;
    /**
     * Time in milliseconds of the last swipe that reached the end of onSwipe, or -1 before the
     * first one.
     */
    private long lastSwipeTime = -1L;
    /**
     * When set, the page buttons and swipe directions 1 and 3 change the volume instead of the
     * page, and updateStationButtons keeps both page buttons enabled.
     */
    private boolean volumeMode = false;
    /**
     * Set by a first back press in develop mode and cleared by a runnable 2.5 s later; a second
     * press while it is set finishes the activity.
     */
    private boolean backPressed = false;
    private final int dialogRequestCode = 100;

    /**
     * Opens the sleep timer list with the application's sleepTimer index preselected and hands the
     * choice to PlayerModeCallback. Nothing opens while another dialog is showing.
     */
    private void showSleepTimerMenu() {
        // Is any dialog being displayed
        if (listDialog == null || dialogShowing) {
            return;
        }
        // Build the sleep timer menu
        ChoiceDialog.Builder builder = new ChoiceDialog.Builder(
                getResources().getStringArray(R.array.menu_sleep_timer_items), true);
        // Select the current sleep timer
        int index = ((CustomApplication) getApplication()).sleepTimer;
        // Index 0 is used whenever the stored value is 0, negative or past the item count. For
        // example, a stored 7 with five items selects item 0.
        if (index > 0 && index < builder.items.size()) {
            builder.selectItem(index);
        } else {
            builder.selectItem(0);
        }
        builder.build();
        // show reports whether the dialog actually appeared; playback is paused only in that case.
        dialogShowing = listDialog.show(this, builder, null);
        if (dialogShowing) {
            // The OR keeps a pause recorded by an earlier dialog in the same chain, so the final
            // callback can still resume.
            playbackWasRunning = pausePlayback() || playbackWasRunning;
        }
        // Set the selection listener
        listDialog.listener = new PlayerModeCallback(this);
    }

    /**
     * Builds the autostart menu. When the stored mode is 1 or 2 in absolute value, item 0's label
     * names that mode and the stored time; any other mode disables item 0. A confirmed item with
     * id 3 opens the mode menu, and everything else goes to AutostartToggleCallback.
     */
    private void showAutostartMenu() {
        // Is any dialog being displayed
        if (listDialog == null || dialogShowing) {
            return;
        }
        // Build the list dialog
        ChoiceDialog.Builder builder = new ChoiceDialog.Builder(
                getResources().getStringArray(R.array.menu_autostart_items));
        final int autostartMode = ((CustomApplication) getApplication()).getAutostartMode();
        // A negative mode keeps its label but is not preselected, because the selection check
        // below accepts only 1 and 2. For example, -2 shows the second mode's label with item 0
        // unselected.
        if (Math.abs(autostartMode) == 1) {
            builder.setItemLabel(getString(R.string.menu_autostart_item_2,
                    getString(R.string.dialog_autostart_mode_1),
                    ((CustomApplication) getApplication()).autostartHours,
                    ((CustomApplication) getApplication()).autostartMinutes));
        } else if (Math.abs(autostartMode) != 2) {
            builder.disableItem(0);
        } else {
            builder.setItemLabel(getString(R.string.menu_autostart_item_2,
                    getString(R.string.dialog_autostart_mode_2),
                    ((CustomApplication) getApplication()).autostartHours,
                    ((CustomApplication) getApplication()).autostartMinutes));
        }
        if (autostartMode == 1 || autostartMode == 2) {
            builder.selectItem(0);
        }
        builder.build();
        // Show the list dialog
        dialogShowing = listDialog.show(this, builder, getString(R.string.dialog_autostart_title));
        if (dialogShowing) {
            playbackWasRunning = pausePlayback() || playbackWasRunning;
        }
        // Set the selection listener: the toggle and the time go to the callback
        final AutostartToggleCallback callback = new AutostartToggleCallback(this);
        listDialog.listener = new ChoiceDialog.ChoiceListener() {
            @Override
            public void onItemChosen(ChoiceDialog.Item item, boolean confirmed) {
                if (confirmed && item != null) {
                    // The mode menu is posted 50 ms later, so this callback returns before it
                    // opens, because it reuses listDialog itself. Returning skips the resume,
                    // which the mode menu does when it closes.
                    if (item.id == 3) {
                        dialogShowing = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAutostartModeMenu();
                            }
                        }, 50L);
                        return;
                    }
                }
                callback.onItemChosen(item, confirmed);
            }
        };
    }

    /**
     * Asks for confirmation before sharing the current station through ShareConfirmCallback. It
     * returns true whenever the station is complete, even if the dialog did not appear; for a
     * missing or incomplete station it plays the unsuccess sound and returns false.
     */
    private boolean showShareDialog() {
        if (favoritesDialog != null && !dialogShowing) {
            // Get the selected station data
            final DigitPair position = getCurrentStation();
            Credentials station = ((CustomApplication) getApplication()).getItem(position);
            if (station != null && !station.isIncomplete()) {
                dialogShowing = favoritesDialog.show(this,
                        getString(R.string.dialog_share_title),
                        getString(R.string.dialog_share_message, station.name));
                if (dialogShowing) {
                    playbackWasRunning = pausePlayback() || playbackWasRunning;
                    playSound(R.raw.favorites_out_open);
                }
                // Set the selection listener; it shares from the active list
                favoritesDialog.listener = new ShareConfirmCallback(this, position);
                return true;
            }
            // Play error sound
            playSound(R.raw.unsuccess);
        }
        return false;
    }

    /**
     * Lists the playlist files in the StreamRadio folder under the external Backups directory,
     * creating the folder first when it is missing. Files are ordered by
     * AppUtils.FileOrderComparator, and the folder path is passed to the dialog with them.
     */
    private void showImportFileList() {
        if (importFileDialog == null || dialogShowing) {
            return;
        }
        // Browse the backup directory
        File directory = new File(AppUtils.getExternalFile("Backups"), "StreamRadio");
        if (!directory.exists() || !directory.isDirectory()) {
            directory.mkdirs();
        }
        ArrayList<File> files = PlaylistManager.findPlaylistFiles(directory);
        Collections.sort(files, new AppUtils.FileOrderComparator());
        dialogShowing = importFileDialog.show(this,
                getString(R.string.dialog_import_file_list_title),
                files.toArray(new File[files.size()]),
                directory.getAbsolutePath());
        if (dialogShowing) {
            playbackWasRunning = pausePlayback() || playbackWasRunning;
        }
        // Set the listener: OK imports the whole file, Next opens the station list
        importFileDialog.listener = new FileChooserCallback(this);
    }

    /**
     * Opens a text editor with a URI keyboard for a stream address; AddManualCallback handles the
     * entered text. It returns false only when another dialog is showing or the editor is missing.
     */
    private boolean showAddManuallyDialog() {
        if (textInputDialog != null && !dialogShowing) {
            // Request URL to append to the favorite list
            dialogShowing = textInputDialog.show(this,
                    getString(R.string.dialog_add_manually_title), null,
                    getString(R.string.dialog_add_manually_hint), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, 0, true);
            if (dialogShowing) {
                playbackWasRunning = pausePlayback() || playbackWasRunning;
                playSound(R.raw.keyboard_active);
            }
            // Listen to the editor results
            textInputDialog.listener = new AddManualCallback(this);
            return true;
        }
        return false;
    }

    /**
     * Confirmation before clearing the favorites; ConfirmStartCallback performs or cancels the
     * action.
     */
    private boolean showClearFavoritesDialog() {
        if (favoritesDialog != null && !dialogShowing) {
            // Ask whether the favorite list should be cleared
            dialogShowing = favoritesDialog.show(this,
                    getString(R.string.dialog_favorites_clear_title),
                    getString(R.string.dialog_favorites_clear_message));
            if (dialogShowing) {
                playbackWasRunning = pausePlayback() || playbackWasRunning;
                playSound(R.raw.favorites_out_open);
            }
            favoritesDialog.listener = new ConfirmStartCallback(this);
            return true;
        }
        return false;
    }

    /**
     * Opens the time picker prefilled with the stored autostart hours and minutes;
     * AutostartTimeCallback receives the result.
     */
    void showAutostartTimeDialog() {
        if (!dialogShowing && autostartTimeDialog != null) {
            dialogShowing = autostartTimeDialog.show(this,
                    getString(R.string.dialog_autostart_time_title),
                    ((CustomApplication) getApplication()).autostartHours,
                    ((CustomApplication) getApplication()).autostartMinutes);
            if (dialogShowing) {
                playbackWasRunning = pausePlayback() || playbackWasRunning;
            }
            autostartTimeDialog.listener = new AutostartTimeCallback(this);
        }
    }

    /**
     * Two-entry menu for the autostart mode. The second entry is preselected when the stored mode
     * is 2 or -2, and the first entry otherwise, including mode 0. It is reached from the
     * autostart menu through a 50 ms post so listDialog is free again.
     */
    void showAutostartModeMenu() {
        if (listDialog == null || dialogShowing) {
            return;
        }
        ChoiceDialog.Builder builder = new ChoiceDialog.Builder();
        final int autostartMode = ((CustomApplication) getApplication()).getAutostartMode();
        builder.addItem(getString(R.string.dialog_autostart_mode_1));
        builder.addItem(getString(R.string.dialog_autostart_mode_2));
        if (Math.abs(autostartMode) == 2) {
            builder.selectItem(1);
        } else {
            builder.selectItem(0);
        }
        builder.build();
        dialogShowing = listDialog.show(this, builder, getString(R.string.dialog_autostart_mode_title));
        if (dialogShowing) {
            playbackWasRunning = pausePlayback() || playbackWasRunning;
        }
        listDialog.listener = new AutostartChoiceCallback(this);
    }

    /**
     * Long-click action on a station slot. It acts only when the slot holds the station currently
     * selected in the application; otherwise it announces that the station is not selected. In
     * playlist mode, a station whose URL is not yet a favorite is offered for adding; outside
     * favorite mode, an existing favorite just reports its position; in favorite mode the station
     * is offered for removal. It returns true whenever a complete station exists at the slot.
     */
    private boolean toggleFavoriteAt(int pageIndex, int itemIndex) {
        // Is any dialog being displayed
        if (!dialogShowing && favoritesDialog != null) {
            // Get the selected station parameter
            Playlist page = getPage(pageIndex);
            // Indexes outside the page's stations, or a missing page, end with false and no
            // feedback.
            if (page != null && itemIndex >= 0 && itemIndex < page.stations.size()) {
                final Credentials station = page.getStation(itemIndex);
                if (station != null && !station.isIncomplete()) {
                    // Is the selected station being played
                    if (getCurrentStation().tens == pageIndex && getCurrentStation().units == itemIndex) {
                        FavoriteDialog.ConfirmListener listener;
                        // Duplicates are detected by URL, so the same stream under another name
                        // still counts as an existing favorite.
                        if (isPlaylistMode() && !getFavorites().containsUrl(station.url)) {
                            // Ask whether the selected station should be marked as favorite
                            dialogShowing = favoritesDialog.show(this,
                                    getString(R.string.dialog_add_favorite_title),
                                    getString(R.string.dialog_add_favorite_message, station.name));
                            if (dialogShowing) {
                                playbackWasRunning = pausePlayback() || playbackWasRunning;
                                playSound(R.raw.favorites_in_open);
                            }
                            listener = new FavoriteDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(boolean result) {
                                    // Adding and removing both disable the long clicks and the
                                    // context menu until the favorites listener's onLoaded
                                    // re-enables them after the store change.
                                    dialogShowing = false;
                                    if (result) {
                                        // Disable mark for edit
                                        unregisterForContextMenu(stationNameView);
                                        stationNameView.setLongClickable(false);
                                        pageInfoLayout.setOnLongClickListener(null);
                                        pageInfoLayout.setLongClickable(false);
                                        getFavorites().appendStation(station);
                                        return;
                                    }
                                    showMessageResource(true, R.string.dialog_result_cancel);
                                    // On cancel, the current station is re-sent and autoplays only
                                    // if a dialog in the chain paused it.
                                    selectCurrentStation(playbackWasRunning);
                                }
                            };
                        } else {
                            // Do not add an existing station
                            if (!isFavoriteMode()) {
                                DigitPair position = getFavorites().findPosition(station.url);
                                showMessage(true, getString(R.string.dialog_favorite_exists,
                                        position.tens + 1, (position.units + 1) % 10));
                                return true;
                            }
                            dialogShowing = favoritesDialog.show(this,
                                    getString(R.string.dialog_remove_favorite_title),
                                    getString(R.string.dialog_remove_favorite_message, station.name));
                            if (dialogShowing) {
                                playbackWasRunning = pausePlayback() || playbackWasRunning;
                                playSound(R.raw.favorites_out_open);
                            }
                            listener = new FavoriteDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(boolean result) {
                                    dialogShowing = false;
                                    if (result) {
                                        // Disable mark for edit
                                        unregisterForContextMenu(stationNameView);
                                        stationNameView.setLongClickable(false);
                                        pageInfoLayout.setOnLongClickListener(null);
                                        pageInfoLayout.setLongClickable(false);
                                        // Remove the station at selected position
                                        getFavorites().removeStationAt(getCurrentStation());
                                        return;
                                    }
                                    showMessageResource(true, R.string.dialog_result_cancel);
                                    selectCurrentStation(playbackWasRunning);
                                }
                            };
                        }
                        favoritesDialog.listener = listener;
                    } else {
                        showMessageResource(true, R.string.msg_station_unselected);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Confirms importing a whole favorites file. The message shows the given name, or the file
     * name when the name is empty; RepeatStartCallback receives the file. It returns false for a
     * null, missing or non-regular file.
     */
    boolean showImportFavoritesDialog(final File file, String name) {
        if (favoritesDialog != null && file != null && !dialogShowing && file.exists() && file.isFile()) {
            dialogShowing = favoritesDialog.show(this,
                    getString(R.string.dialog_import_favorites_title),
                    getString(R.string.dialog_import_file_favorites_message,
                            TextUtils.isEmpty(name) ? file.getName() : name));
            if (dialogShowing) {
                playbackWasRunning = pausePlayback() || playbackWasRunning;
                playSound(R.raw.favorites_in_open);
            }
            favoritesDialog.listener = new RepeatStartCallback(this, file);
            return true;
        }
        return false;
    }

    /**
     * Plays a station found by name in the all-stations list, for the start intent and for the
     * PLAY broadcast. It returns false only while a dialog is showing; every other path plays
     * something or reports an empty search.
     */
    private boolean searchStationAndPlay(String name, boolean moveToBack) {
        // Is any dialog being displayed
        if (dialogShowing) {
            return false;
        }
        // A name equal to the fixed string also checked in onCreate is treated like no name at all
        // and falls through to replaying the current station.
        if (!getPlaylist().loading && !TextUtils.isEmpty(name) && !"xx123yy456zz".equals(name)) {
            final StationPlaylistManager.SearchHit result = getPlaylist().findPage(name);
            if (result != null) {
                // In favorite mode the hit cannot be selected directly, so the list is switched
                // first and ListRefreshRunnable applies the hit 1 s later.
                if (isFavoriteMode()) {
                    // Switch to the all list first
                    switchToAllList(true);
                    new Handler().postDelayed(new ListRefreshRunnable(this, result), 1000L);
                } else {
                    selectStationWithExtras(result.getPosition(), networkAvailable, true, true);
                }
                if (moveToBack) {
                    // Only the start-intent path passes true, moving the task behind the previous
                    // one after starting playback.
                    moveTaskToBack(false);
                }
            } else {
                // With no match, the current station is re-sent without autoplay and the empty
                // search is announced.
                playCurrentStation(false);
                showMessage(false, getString(R.string.msg_search_result_empty, name == null ? "" : name));
            }
        } else {
            // While the playlist loads, or with an empty name, the current station is replayed
            // with autoplay whenever the network is available.
            playCurrentStation(networkAvailable);
        }
        return true;
    }

    /**
     * Lets the user pick stations from an imported set; SelectionCallback receives the array. A
     * null or empty array returns false without showing anything.
     */
    private boolean showImportStationList(Credentials[] stations) {
        if (importStationDialog != null && stations != null && !dialogShowing && stations.length != 0) {
            dialogShowing = importStationDialog.show(this,
                    getString(R.string.dialog_import_station_list_title), stations);
            if (dialogShowing) {
                playbackWasRunning = pausePlayback() || playbackWasRunning;
            }
            importStationDialog.listener = new SelectionCallback(this, stations);
            return true;
        }
        return false;
    }

    /**
     * The single path that issues playFromMediaId for a position. The media id is the decimal
     * string of the position's getValue(). The command is sent only if showStation finds a station
     * at that position, so empty slots send nothing. It always clears playbackWasRunning, which
     * also consumes any pending resume.
     */
    private boolean sendPlayStation(DigitPair position, Bundle extras, boolean message, boolean withPage) {
        playbackWasRunning = false;
        // Is any dialog being displayed
        if (!dialogShowing && mediaController != null) {
            if (!showStation(position, message, withPage)) {
                return false;
            }
            mediaController.getTransportControls().playFromMediaId(String.valueOf(position.getValue()), extras);
            return true;
        }
        return false;
    }

    /**
     * Redraws the page labels, station name and buttons for a position and optionally announces
     * it. It returns true only when the page exists and has a station at the slot, and then also
     * makes that page the shown one. The announcement is spoken when there is no status, and shown
     * as a centered toast combining status and title when there is one.
     */
    private boolean showStation(DigitPair position, boolean message, boolean withPage) {
        // Check the parameter or the dialog state
        if (!dialogShowing && position != null) {
            String status = null;
            // Is favorite or playlist available
            boolean available = isFavoriteMode() && favoritesAvailable || isPlaylistMode() && playlistAvailable;
            // Change the page info if supported
            if (showPageMessage) {
                // In playlist mode the favorites status and playlist error are combined into two
                // lines when both exist, otherwise whichever is present is used. In favorite mode
                // without a status and without network, the no-connection text is used instead.
                String favoritesStatus = getFavorites().getStatusMessage();
                if (isPlaylistMode()) {
                    String playlistStatus = getPlaylist().getErrorMessage();
                    if (!TextUtils.isEmpty(favoritesStatus) && !TextUtils.isEmpty(playlistStatus)) {
                        status = getString(R.string.msg_pattern_two_lines, favoritesStatus, playlistStatus);
                    } else if (!TextUtils.isEmpty(favoritesStatus)) {
                        status = favoritesStatus;
                    } else if (!TextUtils.isEmpty(playlistStatus)) {
                        status = playlistStatus;
                    }
                } else if (isFavoriteMode() && TextUtils.isEmpty(favoritesStatus) && !networkAvailable) {
                    status = getString(R.string.msg_playlist_loading_no_internet_connection);
                }
                showPageMessage = false;
            }
            // Enable player buttons
            setControlsEnabled(true);
            updateListModeButton(isFavoriteMode());
            // Check the playlist data
            Playlist page = getPage(position.tens);
            if (page != null) {
                Credentials station = page.getStation(position.units);
                if (station != null) {
                    // Display the station data
                    currentPage = page;
                    currentPageIndex = position.tens;
                    pageNameView.setText(currentPage.name);
                    pageNumberView.setText(getString(R.string.msg_page_number,
                            currentPageIndex + 1, getPageCount()));
                    pageInfoLayout.setContentDescription(getString(R.string.msg_page_name,
                            currentPage.name, currentPageIndex + 1, getPageCount()));
                    stationNameView.setText(station.name);
                    stationNameView.setVisibility(View.VISIBLE);
                    updateStationButtons();
                    String text;
                    if (message) {
                        String title;
                        // With a page and available list, the title is the list's pattern around
                        // page name and station name. Available without a page gives the bare
                        // station name. An empty list gives the list pattern around the station
                        // name.
                        if (withPage && available) {
                            title = getString(isFavoriteMode() ? R.string.msg_favoritelist_station_title
                                            : R.string.msg_playlist_station_title,
                                    getString(R.string.msg_pattern_two_items, page.name, station.name));
                        } else if (available) {
                            title = station.name;
                        } else {
                            title = getString(isFavoriteMode() ? R.string.msg_favoritelist_station_title
                                    : R.string.msg_playlist_station_title, station.name);
                        }
                        if (TextUtils.isEmpty(status)) {
                            showMessage(false, title);
                            return true;
                        }
                        text = getString(R.string.msg_pattern_two_sentences, status, title);
                    } else {
                        // Without an announcement request, only a pending status is shown, as a
                        // toast inside the list pattern.
                        if (TextUtils.isEmpty(status)) {
                            return true;
                        }
                        text = getString(isFavoriteMode() ? R.string.msg_favoritelist_station_title
                                : R.string.msg_playlist_station_title, status);
                    }
                    showMessage(true, text);
                    return true;
                }
            }
            // Empty-slot path. A missing page gets a placeholder named after the current station's
            // page number; if the page exists but the slot is empty, currentPage keeps its earlier
            // value. The station label shows the status or the empty text, and the method returns
            // false so callers send nothing.
            if (page == null) {
                currentPage = new Playlist(getString(R.string.msg_page_title, getCurrentStation().tens + 1));
            }
            pageNameView.setText(currentPage.name);
            pageNumberView.setText(getString(R.string.msg_page_number,
                    position.tens + 1, getPageCount()));
            pageInfoLayout.setContentDescription(getString(R.string.msg_page_name,
                    currentPage.name, position.tens + 1, getPageCount()));
            stationNameView.setText(TextUtils.isEmpty(status) ? getString(R.string.msg_empty) : status);
            stationNameView.setVisibility(View.VISIBLE);
            updateStationButtons();
            String text;
            if (message) {
                String title;
                if (withPage && available) {
                    title = getString(isFavoriteMode() ? R.string.msg_favoritelist_station_title
                                    : R.string.msg_playlist_station_title,
                            getString(R.string.msg_pattern_two_items, currentPage.name,
                                    getString(R.string.msg_empty)));
                } else if (available) {
                    title = getString(R.string.msg_empty);
                } else {
                    title = getString(isFavoriteMode() ? R.string.msg_favoritelist_station_title
                            : R.string.msg_playlist_station_title, getString(R.string.msg_empty));
                }
                if (TextUtils.isEmpty(status)) {
                    showMessage(false, title);
                    return false;
                }
                text = getString(R.string.msg_pattern_two_sentences, status, title);
            } else {
                if (TextUtils.isEmpty(status)) {
                    return false;
                }
                text = getString(isFavoriteMode() ? R.string.msg_favoritelist_station_title
                        : R.string.msg_playlist_station_title, status);
            }
            showMessage(true, text);
        }
        return false;
    }

    /**
     * Station button path: autoplay when the network is up, with an announcement but without the
     * page name.
     */
    private boolean selectStation(DigitPair position) {
        return selectStationWithExtras(position, true, true, false);
    }

    /**
     * The autoplay extra is true only when both the argument and networkAvailable are true, so no
     * request autoplays while offline.
     */
    boolean selectStationWithExtras(DigitPair position, boolean autoplay,
                                            boolean message, boolean withPage) {
        // Create parameter for sendPlayStation
        Bundle extras = new Bundle();
        extras.putBoolean("autoplay", networkAvailable && autoplay);
        return sendPlayStation(position, extras, message, withPage);
    }

    /**
     * Shows the previous page on the buttons without changing playback. The index is first
     * clamped: -1 becomes 0 when pages exist, and a value past the end becomes the last page. Then
     * it steps back unless already at 0. For example, with 5 pages an index of 7 becomes 4 and
     * then 3. It returns false only while a dialog is showing.
     */
    private boolean showPrevPage(boolean message) {
        // Is any dialog being displayed
        if (dialogShowing) {
            return false;
        }
        // Check the page index
        if (currentPageIndex < 0 && getPageCount() > 0) {
            currentPageIndex = 0;
        } else if (currentPageIndex >= getPageCount()) {
            currentPageIndex = getPageCount() - 1;
        }
        // Is it the first page
        if (currentPageIndex > 0) {
            currentPageIndex--;
        }
        Playlist page = getPage(currentPageIndex);
        // A missing page, as with no pages at all, is drawn as an empty placeholder so the labels
        // still update.
        currentPage = page == null ? new Playlist(getString(R.string.msg_page_title, 0)) : page;
        // Update the button state
        updateStationButtons();
        pageNameView.setText(currentPage.name);
        pageNumberView.setText(getString(R.string.msg_page_number,
                currentPageIndex + 1, getPageCount()));
        pageInfoLayout.setContentDescription(getString(R.string.msg_page_name,
                currentPage.name, currentPageIndex + 1, getPageCount()));
        // Play notification sound
        int currentTens = getCurrentStation() != null ? getCurrentStation().tens : -1;
        // The current sound marks arriving on the page that holds the current station.
        playSound(currentPageIndex == currentTens ? R.raw.current : R.raw.page_prev);
        if (!message) {
            return true;
        }
        String text;
        // At the first page the announcement carries the list-home prefix, and at the last page
        // the list-end prefix. With a single page the home prefix wins, because its check comes
        // first here.
        if (currentPageIndex <= 0) {
            text = getString(R.string.msg_extreme_position, getString(R.string.msg_list_home),
                    getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount()));
        } else if (currentPageIndex < getPageCount() - 1) {
            text = getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount());
        } else {
            text = getString(R.string.msg_extreme_position, getString(R.string.msg_list_end),
                    getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount()));
        }
        showMessage(false, text);
        return true;
    }

    /**
     * Any exception from resolving the resource, such as an unknown id, is turned into a false
     * result.
     */
    boolean showMessageResource(boolean toast, int resid) {
        try {
            return showMessage(toast, getString(resid));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A toast request shows a centered toast; otherwise the text is sent as an accessibility
     * announcement. Empty or null text shows nothing and returns false.
     */
    boolean showMessage(boolean toast, String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        if (toast) {
            return ToastUtil.showCenteredToast(appContext, message);
        }
        return AccessibilityHelper.announce(appContext, message);
    }

    /**
     * May return null for an index without a page, including -1, and callers check for that.
     */
    private Playlist getPage(int index) {
        return ((CustomApplication) getApplication()).getPage(index);
    }

    /**
     * Reports the current station's name and URL to the application's error reporter together with
     * the stream format and user agent last reported by the service. An empty user agent is
     * replaced by PlayerService's default. With no current station nothing is reported.
     */
    private void reportPlaybackError(String error) {
        Credentials station = getCurrentItem();
        if (station != null) {
            if (mediaCallback != null) {
                StationErrorReporter reporter = ((CustomApplication) getApplication()).getErrorReporter();
                String name = station.name;
                String url = station.url;
                String format = mediaCallback.streamFormat;
                MediaCallback callback = mediaCallback;
                reporter.reportError(name, url, format,
                        callback.userAgent != null && !callback.userAgent.isEmpty()
                                ? callback.userAgent : PlayerService.getUserAgent(appContext), error);
                return;
            }
            ((CustomApplication) getApplication()).getErrorReporter().reportError(station.name, station.url,
                    null, null, error);
        }
    }

    /**
     * Moves a favorite from one flat index to another and selects the station's new position in
     * the application. It returns true, with the sort-complete sound, whenever the store returns a
     * target of 0 or more; the selection is made only if the target maps to an existing page.
     */
    private boolean moveSortedStation(int from, int to) {
        if (!dialogShowing && getFavorites().stationCount != 0) {
            int target = getFavorites().moveStation(from, to);
            if (target >= 0) {
                // The target is split back into page and slot. For example, 23 gives page 2 and
                // slot 3.
                int pageIndex = target / 10;
                int itemIndex = target % 10;
                if (pageIndex >= 0 && pageIndex < getPageCount() && itemIndex >= 0 && itemIndex < 10) {
                    DigitPair position = new DigitPair(pageIndex, itemIndex);
                    ((CustomApplication) getApplication()).selectStation(position);
                }
                playSound(R.raw.sort_complete);
                return true;
            }
        }
        return false;
    }

    /**
     * Confirms adding a set of stations to the favorites. The message uses the plural resource
     * with the station count, for example 3 stations selects the plural form for 3.
     * CredentialsListCallback performs the import.
     */
    boolean showImportStationsDialog(final Credentials[] stations) {
        if (favoritesDialog != null && !dialogShowing && stations.length != 0) {
            int count = stations.length;
            dialogShowing = favoritesDialog.show(this,
                    getString(R.string.dialog_import_favorites_title),
                    getResources().getQuantityString(R.plurals.dialog_import_stations_favorites_message,
                            count, count));
            if (dialogShowing) {
                playbackWasRunning = pausePlayback() || playbackWasRunning;
                playSound(R.raw.favorites_in_open);
            }
            favoritesDialog.listener = new CredentialsListCallback(this, stations);
            return true;
        }
        return false;
    }

    /**
     * Shows the next page on the buttons without changing playback. It uses the same clamping as
     * showPrevPage, but checks the upper bound first, and steps forward unless already on the last
     * page. For example, with 5 pages an index of 4 stays 4 and is announced with the list-end
     * prefix.
     */
    private boolean showNextPage(boolean message) {
        // Is any dialog being displayed
        if (dialogShowing) {
            return false;
        }
        // Check the page index
        if (currentPageIndex >= getPageCount()) {
            currentPageIndex = getPageCount() - 1;
        } else if (currentPageIndex < 0 && getPageCount() > 0) {
            currentPageIndex = 0;
        }
        // Is it the last page
        if (currentPageIndex < getPageCount() - 1) {
            currentPageIndex++;
        }
        Playlist page = getPage(currentPageIndex);
        currentPage = page == null ? new Playlist(getString(R.string.msg_page_title, 0)) : page;
        // Update the button state
        updateStationButtons();
        pageNameView.setText(currentPage.name);
        pageNumberView.setText(getString(R.string.msg_page_number,
                currentPageIndex + 1, getPageCount()));
        pageInfoLayout.setContentDescription(getString(R.string.msg_page_name,
                currentPage.name, currentPageIndex + 1, getPageCount()));
        // Play notification sound
        int currentTens = getCurrentStation() != null ? getCurrentStation().tens : -1;
        playSound(currentPageIndex == currentTens ? R.raw.current : R.raw.page_next);
        if (!message) {
            return true;
        }
        String text;
        // With a single page, index 0 gets the list-end prefix here, while showPrevPage gives it
        // the list-home prefix.
        if (currentPageIndex >= getPageCount() - 1) {
            text = getString(R.string.msg_extreme_position, getString(R.string.msg_list_end),
                    getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount()));
        } else if (currentPageIndex > 0) {
            text = getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount());
        } else {
            text = getString(R.string.msg_extreme_position, getString(R.string.msg_list_home),
                    getString(R.string.msg_page_name, currentPage.name, currentPageIndex + 1, getPageCount()));
        }
        showMessage(false, text);
        return true;
    }

    void playSound(int resid) {
        ((CustomApplication) getApplication()).playSound(resid);
    }

    /**
     * Re-sends the current station without an announcement; dialog callbacks use it to resume or
     * merely re-show after closing.
     */
    boolean selectCurrentStation(boolean autoplay) {
        return selectStationWithExtras(getCurrentStation(), autoplay, false, false);
    }

    /**
     * Handles taps while favorites are being sorted. The first tap marks a flat index, a tap on
     * the marked index unmarks it, and a tap elsewhere moves the marked station there. For
     * example, with 12 marked, a tap on index 5 calls moveStation(12, 5). It returns false for an
     * index outside 0..stationCount-1, while a dialog is showing, or when the move fails.
     */
    private boolean markStationForSort(int sortIndex) {
        // Check the dialog state
        if (!dialogShowing && getFavorites().stationCount != 0 && sortIndex >= 0
                && sortIndex < getFavorites().stationCount) {
            if (sortStationIndex >= 0 && sortStationIndex < getFavorites().stationCount) {
                int markedIndex = sortStationIndex;
                // Unmark the station for sort
                if (markedIndex == sortIndex) {
                    sortStationIndex = -1;
                    showStation(getFavorites().getSelection(), false, false);
                    showMessage(false, getString(R.string.favoritelist_sorting_unmarked,
                            getCurrentStationName()));
                    return true;
                }
                // Rearrange stations
                if (moveSortedStation(markedIndex, sortIndex)) {
                    sortStationIndex = -1;
                    showStation(getCurrentStation(), true, false);
                    return true;
                }
                return false;
            }
            // Mark the station for sort
            DigitPair position = new DigitPair(sortIndex);
            getFavorites().setSelection(position);
            sortStationIndex = position.getValue();
            showStation(position, false, false);
            showMessage(false, getString(R.string.favoritelist_sorting_marked,
                    getCurrentStationName()));
            return true;
        }
        return false;
    }

    /**
     * Like selectCurrentStation, but the station is announced with its page name.
     */
    private boolean playCurrentStation(boolean autoplay) {
        return selectStationWithExtras(getCurrentStation(), autoplay, true, true);
    }

    /**
     * A negative id returns null. Before Android M the one-argument overload is used, because the
     * theme-aware overload only exists from M on.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private ColorStateList getColorState(int resid) {
        // Check the parameter
        if (resid < 0) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getResources().getColorStateList(resid);
        }
        return getResources().getColorStateList(resid, getTheme());
    }

    /**
     * Sends SWITCH_LIST_ACTION with is_favoritelist_mode set to false. The screen is redrawn
     * later, when onExtrasChanged receives the list-switch key and clears listSwitching. Long
     * clicks and the context menu stay off until then.
     */
    private void switchToAllList(boolean noiseless) {
        // Check whether to switch to the other station list
        if (!listSwitching && !dialogShowing && mediaController != null) {
            Bundle extras = new Bundle();
            listSwitching = true;
            // The status is requested only when the all-stations list has finished loading.
            showPageMessage = !getPlaylist().loading;
            // Clear the interface
            unregisterForContextMenu(stationNameView);
            stationNameView.setLongClickable(false);
            pageInfoLayout.setOnLongClickListener(null);
            pageInfoLayout.setLongClickable(false);
            // Launch the transition to new list
            extras.putBoolean("is_favoritelist_mode", false);
            extras.putBoolean("is_noiseless", noiseless);
            mediaController.getTransportControls().sendCustomAction(PlayerService.SWITCH_LIST_ACTION, extras);
        }
    }

    /**
     * A running stream shows the stop description, checked background and pause icon; otherwise
     * play.
     */
    final void updatePlayButton(boolean started) {
        if (started) {
            playStopButton.setContentDescription(getString(R.string.button_stop));
            playStopButton.setBackgroundResource(R.drawable.bg_checked_button);
            playStopButton.setImageResource(R.drawable.ic_media_pause);
        } else {
            playStopButton.setContentDescription(getString(R.string.button_play));
            playStopButton.setBackgroundResource(R.drawable.bg_button);
            playStopButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    /**
     * Opens the name editor for the selected favorite, prefilled with its name or the no-name
     * text. RenameCallback receives the position, the station and whether the station was just
     * added. A missing or incomplete station plays the unsuccess sound and returns false.
     */
    private boolean showRenameDialog(final boolean added) {
        if (textInputDialog != null && !dialogShowing) {
            // Get the selected station data
            final DigitPair position = getFavorites().getSelection();
            final Credentials station = getFavorites().getStation(position);
            if (station != null && !station.isIncomplete()) {
                // Request name to assign to the station from user
                dialogShowing = textInputDialog.show(this,
                        getString(R.string.dialog_rename_title),
                        TextUtils.isEmpty(station.name) ? getString(R.string.msg_station_noname) : station.name,
                        getString(R.string.dialog_rename_hint), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 100, false);
                if (dialogShowing) {
                    playbackWasRunning = pausePlayback() || playbackWasRunning;
                    playSound(R.raw.keyboard_active);
                }
                // Listen to the editor results; a station just added is announced as added
                textInputDialog.listener = new RenameCallback(this, position, added, station);
                return true;
            }
            playSound(R.raw.unsuccess);
        }
        return false;
    }

    /**
     * The all-stations store, held by the application object.
     */
    final StationPlaylistManager getPlaylist() {
        return ((CustomApplication) getApplication()).getStationStore();
    }

    /**
     * true is passed while favorites are shown, giving the checked look and a filled star.
     */
    final void updateListModeButton(boolean selected) {
        if (selected) {
            listModeButton.setContentDescription(getString(R.string.msg_playlist_title));
            listModeButton.setBackgroundResource(R.drawable.bg_checked_button);
            listModeButton.setImageResource(R.drawable.rate_star_big_on_holo_light);
        } else {
            listModeButton.setContentDescription(getString(R.string.msg_favoritelist_title));
            listModeButton.setBackgroundResource(R.drawable.bg_button);
            listModeButton.setImageResource(R.drawable.rate_star_big_off_holo_light);
        }
    }

    /**
     * The favorites store, held by the application object; its listener field is set to
     * favoritesListener in onCreate.
     */
    final PlaylistManager getFavorites() {
        return ((CustomApplication) getApplication()).getFavoritesStore();
    }

    /**
     * Covers only the three top controls; the station and page buttons are handled by
     * updateStationButtons.
     */
    private void setControlsEnabled(boolean enabled) {
        playStopButton.setEnabled(enabled);
        trackInfoButton.setEnabled(enabled);
        listModeButton.setEnabled(enabled);
    }

    /**
     * Confirms an export; favoritesOnly chooses the favorites-only or the full message and is
     * passed to ConfirmPlaybackCallback.
     */
    private boolean showExportDialog(final boolean favoritesOnly) {
        if (favoritesDialog != null && !dialogShowing) {
            dialogShowing = favoritesDialog.show(this,
                    getString(R.string.dialog_export_favorites_title),
                    getString(favoritesOnly ? R.string.dialog_export_favorites_message
                            : R.string.dialog_export_all_message));
            if (dialogShowing) {
                playbackWasRunning = pausePlayback() || playbackWasRunning;
                playSound(R.raw.favorites_out_open);
            }
            favoritesDialog.listener = new ConfirmPlaybackCallback(this, favoritesOnly);
            return true;
        }
        return false;
    }

    /**
     * Read from the application's favoritesOn flag. isPlaylistMode reads a separate method, and
     * callers test the two independently.
     */
    final boolean isFavoriteMode() {
        return ((CustomApplication) getApplication()).favoritesOn;
    }

    private boolean isPlaylistMode() {
        return ((CustomApplication) getApplication()).isStationMode();
    }

    private int getPageCount() {
        return ((CustomApplication) getApplication()).getPageCount();
    }

    /**
     * Current station position from the application object, used for highlighting, playing and
     * resuming.
     */
    private DigitPair getCurrentStation() {
        return ((CustomApplication) getApplication()).getCurrentStation();
    }

    private Credentials getCurrentItem() {
        return ((CustomApplication) getApplication()).getCurrentItem();
    }

    /**
     * Falls back to the empty text when there is no current station.
     */
    private String getCurrentStationName() {
        Credentials station = getCurrentItem();
        if (station == null) {
            return getString(R.string.msg_empty);
        }
        return station.name;
    }

    /**
     * Prefers the non-empty track title last reported by the service and otherwise uses the
     * station name.
     */
    private String getNowPlayingTitle() {
        // Prefer the track title reported by the player
        MediaCallback callback = mediaCallback;
        if (callback != null && callback.trackTitle != null && !mediaCallback.trackTitle.isEmpty()) {
            return mediaCallback.trackTitle;
        }
        return getCurrentStationName();
    }

    /**
     * After loading, focus moves from the label block to Play/Stop.
     */
    private void postRefresh() {
        // A new main-thread Handler runs FocusResetRunnable after 500 ms.
        new Handler().postDelayed(new FocusResetRunnable(this), 500L);
    }

    /**
     * Shows the loading labels and gives the label block the focus while a store change runs.
     * The list listener shows the station again when it ends.
     */
    final void animateLoading() {
        pageNameView.setText(R.string.msg_playlist_waiting);
        pageNumberView.setText(R.string.msg_playlist_loading);
        pageInfoLayout.setContentDescription(getString(R.string.msg_playlist_loading_description));
        labelLayout.setContentDescription(getString(R.string.msg_playlist_loading_description));
        labelLayout.setFocusable(true);
        labelLayout.setFocusableInTouchMode(true);
        labelLayout.requestFocus();
    }

    /**
     * Starts the player service when it is not running.
     */
    final void startService() {
        if (!AppUtils.isServiceRunning(appContext)) {
            PlayerService.start(appContext);
        }
    }

    /**
     * Only the active list's loading flag counts, so a background load of the other list does not
     * block input.
     */
    private boolean isLoading() {
        if (isFavoriteMode()) {
            return getFavorites().loading;
        }
        return getPlaylist().loading;
    }

    /**
     * Play/stop action. It clears playbackWasRunning so no later dialog callback resumes, plays
     * the current station with autoplay when stopped or stops it when playing, and gives each case
     * its own sound.
     */
    private void togglePlayback() {
        playbackWasRunning = false;
        if (mediaController == null) {
            return;
        }
        int sound;
        // Requires the network and a non-empty active list. For example, in favorite mode with no
        // favorites the check fails and only the disabled sound plays.
        if (networkAvailable && (playlistAvailable || !isPlaylistMode()) && (favoritesAvailable || !isFavoriteMode())) {
            if (!mediaCallback.playing) {
                Bundle extras = new Bundle();
                extras.putBoolean("autoplay", true);
                mediaController.getTransportControls().playFromMediaId(String.valueOf(getCurrentStation().getValue()), extras);
                sound = R.raw.play;
            } else {
                mediaController.getTransportControls().stop();
                sound = R.raw.stop;
            }
        } else {
            sound = R.raw.disabled;
        }
        playSound(sound);
    }

    /**
     * Pauses only a stream that MediaCallback reports as playing. The result tells dialog openers
     * whether to record a resume.
     */
    final boolean pausePlayback() {
        if (mediaController == null) {
            return false;
        }
        if (mediaCallback.playing) {
            mediaController.getTransportControls().pause();
            return true;
        }
        return false;
    }

    /**
     * Both volume actions are ignored while a dialog is showing and send the custom action with an
     * empty bundle.
     */
    private void volumeDown() {
        if (!dialogShowing) {
            MediaControllerCompat controller = mediaController;
            if (controller != null) {
                controller.getTransportControls().sendCustomAction(PlayerService.VOLUME_DOWN_ACTION, new Bundle());
            }
        }
    }

    private void volumeUp() {
        if (!dialogShowing) {
            MediaControllerCompat controller = mediaController;
            if (controller != null) {
                controller.getTransportControls().sendCustomAction(PlayerService.VOLUME_UP_ACTION, new Bundle());
            }
        }
    }

    /**
     * Switches to the other list by sending SWITCH_LIST_ACTION without the is_favoritelist_mode
     * extra that switchToAllList adds. The screen is redrawn when onExtrasChanged sees the
     * list-switch key.
     */
    private void toggleListMode() {
        // Check whether to switch to the other station list
        if (!listSwitching && !dialogShowing && mediaController != null) {
            Bundle extras = new Bundle();
            listSwitching = true;
            // The status is requested when the list being switched to has finished loading. For
            // example, leaving favorites checks the playlist's loading flag, and leaving the
            // playlist checks the favorites'.
            showPageMessage = isFavoriteMode() && !getPlaylist().loading
                    || !isFavoriteMode() && !getFavorites().loading;
            // Clear the interface
            unregisterForContextMenu(stationNameView);
            stationNameView.setLongClickable(false);
            pageInfoLayout.setOnLongClickListener(null);
            pageInfoLayout.setLongClickable(false);
            // Launch the transition to new list
            extras.putBoolean("is_noiseless", false);
            mediaController.getTransportControls().sendCustomAction(PlayerService.SWITCH_LIST_ACTION, extras);
        }
    }

    /**
     * Asks whether to keep the new favorite order. Confirming commits with finishEditing(true) and
     * does not resume playback. Cancelling reverts with finishEditing(false) and resumes if a
     * dialog paused it. Either way the marker is cleared and the controls come back.
     */
    private void showSortFavorites() {
        // Is any dialog being displayed
        if (dialogShowing) {
            return;
        }
        FavoriteDialog dialog = favoritesDialog;
        if (dialog == null) {
            return;
        }
        // Ask whether the new order should be kept
        dialogShowing = dialog.show(this,
                getString(R.string.dialog_sort_favorites_title),
                getString(R.string.dialog_sort_favorites_message));
        if (dialogShowing) {
            playbackWasRunning = pausePlayback() || playbackWasRunning;
            playSound(R.raw.sort_open);
        }
        favoritesDialog.listener = new FavoriteDialog.ConfirmListener() {
            @Override
            public void onConfirm(boolean result) {
                dialogShowing = false;
                int messageId = R.string.dialog_result_unsuccess;
                if (result) {
                    // Finish editing the current list
                    if (getFavorites().finishEditing(true)) {
                        showMessageResource(true, R.string.dialog_sort_favorites_success);
                        playSound(R.raw.favorites_in_success);
                    } else {
                        showMessageResource(true, R.string.dialog_result_unsuccess);
                    }
                    playbackWasRunning = false;
                } else {
                    // Cancel favorites editing
                    if (getFavorites().finishEditing(false)) {
                        // The cancel message is shown only when reverting succeeded; otherwise the
                        // unsuccess message stays.
                        messageId = R.string.dialog_result_cancel;
                    }
                    showMessageResource(true, messageId);
                    selectCurrentStation(playbackWasRunning);
                }
                sortStationIndex = -1;
                setControlsEnabled(true);
                updateStationButtons();
            }
        };
    }

    /**
     * Sizes the fifteen buttons as a grid of five rows of three from the measured root. It needs a
     * finished layout, so it runs from the global layout listener and from onConfigurationChanged.
     */
    private void layoutButtons() {
        // Read the size of application layout
        final int width = rootLayout.getMeasuredWidth();
        final int height = rootLayout.getMeasuredHeight();
        final int horizontal_padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        final int vertical_padding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        // Width is split into 16 units. Three 4-unit buttons, four half-unit inner gaps and two
        // 1-unit edges less the activity padding add up to 16 units. For example, a width of 1080
        // gives a unit of 68, a button width of 272 and a gap of 34.
        final int x_fill = Math.round(width / 16.0F);
        // The height below the button block's top is split into 27 units. Five 4-unit rows with
        // their margins add up to 6 + 5.5 + 5 + 5 + 5.5 = 27, the 2-unit space between the top
        // control row and the station grid included.
        final int y_fill = Math.round((height - buttonLayout.getTop()) / 27.0F);
        final int x_size = x_fill * 4;
        final int y_size = y_fill * 4;
        final int x_gap = x_fill / 2;
        final int y_gap = y_fill / 2;
        RelativeLayout.LayoutParams stopParams = (RelativeLayout.LayoutParams) playStopButton.getLayoutParams();
        stopParams.width = x_size;
        stopParams.height = y_size;
        // Outer margins subtract the activity padding, so padding plus margin equals one unit at
        // each edge.
        final int x_edge = x_fill - horizontal_padding;
        final int y_edge = y_fill - vertical_padding;
        stopParams.setMargins(x_edge, y_edge, x_gap, y_fill);
        playStopButton.setLayoutParams(stopParams);
        playStopButton.setPadding(x_gap, y_gap, x_gap, y_gap);
        RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) trackInfoButton.getLayoutParams();
        infoParams.width = x_size;
        infoParams.height = y_size;
        infoParams.setMargins(x_gap, y_edge, x_gap, y_fill);
        trackInfoButton.setLayoutParams(infoParams);
        trackInfoButton.setPadding(x_gap, y_gap, x_gap, y_gap);
        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) listModeButton.getLayoutParams();
        listParams.width = x_size;
        listParams.height = y_size;
        listParams.setMargins(x_gap, y_edge, x_edge, y_fill);
        listModeButton.setLayoutParams(listParams);
        listModeButton.setPadding(x_gap, y_gap, x_gap, y_gap);
        RelativeLayout.LayoutParams st1Params = (RelativeLayout.LayoutParams) station1Button.getLayoutParams();
        st1Params.width = x_size;
        st1Params.height = y_size;
        st1Params.setMargins(x_edge, y_fill, x_gap, y_gap);
        station1Button.setLayoutParams(st1Params);
        RelativeLayout.LayoutParams st2Params = (RelativeLayout.LayoutParams) station2Button.getLayoutParams();
        st2Params.width = x_size;
        st2Params.height = y_size;
        st2Params.setMargins(x_gap, y_fill, x_gap, y_gap);
        station2Button.setLayoutParams(st2Params);
        RelativeLayout.LayoutParams st3Params = (RelativeLayout.LayoutParams) station3Button.getLayoutParams();
        st3Params.width = x_size;
        st3Params.height = y_size;
        st3Params.setMargins(x_gap, y_fill, x_edge, y_gap);
        station3Button.setLayoutParams(st3Params);
        RelativeLayout.LayoutParams st4Params = (RelativeLayout.LayoutParams) station4Button.getLayoutParams();
        st4Params.width = x_size;
        st4Params.height = y_size;
        st4Params.setMargins(x_edge, y_gap, x_gap, y_gap);
        station4Button.setLayoutParams(st4Params);
        RelativeLayout.LayoutParams st5Params = (RelativeLayout.LayoutParams) station5Button.getLayoutParams();
        st5Params.width = x_size;
        st5Params.height = y_size;
        st5Params.setMargins(x_gap, y_gap, x_gap, y_gap);
        station5Button.setLayoutParams(st5Params);
        RelativeLayout.LayoutParams st6Params = (RelativeLayout.LayoutParams) station6Button.getLayoutParams();
        st6Params.width = x_size;
        st6Params.height = y_size;
        st6Params.setMargins(x_gap, y_gap, x_edge, y_gap);
        station6Button.setLayoutParams(st6Params);
        RelativeLayout.LayoutParams st7Params = (RelativeLayout.LayoutParams) station7Button.getLayoutParams();
        st7Params.width = x_size;
        st7Params.height = y_size;
        st7Params.setMargins(x_edge, y_gap, x_gap, y_gap);
        station7Button.setLayoutParams(st7Params);
        RelativeLayout.LayoutParams st8Params = (RelativeLayout.LayoutParams) station8Button.getLayoutParams();
        st8Params.width = x_size;
        st8Params.height = y_size;
        st8Params.setMargins(x_gap, y_gap, x_gap, y_gap);
        station8Button.setLayoutParams(st8Params);
        RelativeLayout.LayoutParams st9Params = (RelativeLayout.LayoutParams) station9Button.getLayoutParams();
        st9Params.width = x_size;
        st9Params.height = y_size;
        st9Params.setMargins(x_gap, y_gap, x_edge, y_gap);
        station9Button.setLayoutParams(st9Params);
        RelativeLayout.LayoutParams prevParams = (RelativeLayout.LayoutParams) pagePrevButton.getLayoutParams();
        prevParams.width = x_size;
        prevParams.height = y_size;
        prevParams.setMargins(x_edge, y_gap, x_gap, y_edge);
        pagePrevButton.setLayoutParams(prevParams);
        pagePrevButton.setPadding(x_gap, y_gap, x_gap, y_gap);
        RelativeLayout.LayoutParams st0Params = (RelativeLayout.LayoutParams) station0Button.getLayoutParams();
        st0Params.width = x_size;
        st0Params.height = y_size;
        st0Params.setMargins(x_gap, y_gap, x_gap, y_edge);
        station0Button.setLayoutParams(st0Params);
        RelativeLayout.LayoutParams nextParams = (RelativeLayout.LayoutParams) pageNextButton.getLayoutParams();
        nextParams.width = x_size;
        nextParams.height = y_size;
        nextParams.setMargins(x_gap, y_gap, x_edge, y_edge);
        pageNextButton.setLayoutParams(nextParams);
        pageNextButton.setPadding(x_gap, y_gap, x_gap, y_gap);
    }

    /**
     * Paints the ten station buttons for the shown page and updates the page buttons. Empty or
     * incomplete slots are disabled. A button is highlighted when it holds the current station
     * outside editing, or when its flat index equals the sort marker during editing. Nothing is
     * painted while a dialog is showing.
     */
    private void updateStationButtons() {
        // Check the dialog state
        if (dialogShowing) {
            return;
        }
        // Button order maps the labels 1..9 to slots 0..8 and the button labelled 0 to slot 9.
        Button[] buttons = new Button[10];
        buttons[0] = station1Button;
        buttons[1] = station2Button;
        buttons[2] = station3Button;
        buttons[3] = station4Button;
        buttons[4] = station5Button;
        buttons[5] = station6Button;
        buttons[6] = station7Button;
        buttons[7] = station8Button;
        buttons[8] = station9Button;
        buttons[9] = station0Button;
        // Check the playlist data
        Playlist page = getPage(currentPageIndex);
        if (page != null) {
            final boolean editing = isFavoriteMode() && getFavorites().editing;
            for (int index = 0; index < 10; index++) {
                Button button = buttons[index];
                Credentials station = page.getStation(index);
                int sortIndex = currentPageIndex * 10 + index;
                button.setContentDescription(editing && sortIndex == sortStationIndex
                        ? getString(R.string.favoritelist_sorting_marked,
                        station != null && !station.isIncomplete() ? station.name : getString(R.string.msg_empty))
                        : station != null && !station.isIncomplete() ? station.name : getString(R.string.msg_empty));
                button.setEnabled(station != null && !station.isIncomplete());
                button.setBackgroundResource(!editing && getCurrentStation().units == index
                        && getCurrentStation().tens == currentPageIndex || editing && sortIndex == sortStationIndex
                        ? R.drawable.bg_checked_button : R.drawable.bg_button);
                button.setTextColor(getColorState(!editing && getCurrentStation().units == index
                        && getCurrentStation().tens == currentPageIndex || editing && sortIndex == sortStationIndex
                        ? R.color.cl_checked_button : R.color.cl_button));
            }
        } else {
            for (int i = 0; i < 10; i++) {
                Button button = buttons[i];
                button.setContentDescription(getString(R.string.msg_empty));
                button.setEnabled(false);
                button.setBackgroundResource(R.drawable.bg_button);
                button.setTextColor(getColorState(R.color.cl_button));
            }
        }
        // In volume mode both page buttons stay enabled because they change the volume; otherwise
        // each needs a page in its direction.
        pagePrevButton.setEnabled(volumeMode || currentPageIndex > 0);
        pageNextButton.setEnabled(volumeMode || currentPageIndex < getPageCount() - 1);
    }

    /**
     * Startup state: every button stays disabled until a list has loaded and showStation and
     * updateStationButtons enable them.
     */
    final void disableAllButtons() {
        playStopButton.setEnabled(false);
        trackInfoButton.setEnabled(false);
        listModeButton.setEnabled(false);
        station1Button.setEnabled(false);
        station2Button.setEnabled(false);
        station3Button.setEnabled(false);
        station4Button.setEnabled(false);
        station5Button.setEnabled(false);
        station6Button.setEnabled(false);
        station7Button.setEnabled(false);
        station8Button.setEnabled(false);
        station9Button.setEnabled(false);
        station0Button.setEnabled(false);
        pagePrevButton.setEnabled(false);
        pageNextButton.setEnabled(false);
    }

    /**
     * Handles the four swipe directions reported by SwipeLayout: 0 switches lists, 1 goes to the
     * previous page or raises the volume, 2 plays or stops, and 3 goes to the next page or lowers
     * the volume. Swipes are ignored while loading, and a waiting sleep timer is cancelled instead
     * of acting.
     */
    @Override
    public final void onSwipe(int direction) {
        // Ignore swipes that follow each other too fast
        if (lastSwipeTime > 0L && System.currentTimeMillis() - lastSwipeTime < 500L) {
            return;
        }
        if (isLoading()) {
            showMessageResource(true, R.string.msg_playlist_loading_description);
            playSound(R.raw.disabled);
            return;
        }
        if (mediaController != null && mediaCallback.sleepTimerWaiting) {
            mediaController.getTransportControls().sendCustomAction(PlayerService.CANCEL_SLEEP_TIMER_ACTION, new Bundle());
            return;
        }
        if (direction == 0) {
            // Switching is refused while favorites are being sorted, just as the list button is.
            if (listModeButton.isEnabled() && (!isFavoriteMode() || getFavorites().loading || !getFavorites().editing)) {
                if (isFavoriteMode() && !getPlaylist().loading
                        || isPlaylistMode() && favoritesAvailable && !getFavorites().loading) {
                    toggleListMode();
                } else if (isPlaylistMode() && !favoritesAvailable) {
                    showMessageResource(true, R.string.msg_favoritelist_loading_list_empty);
                } else {
                    playSound(R.raw.disabled);
                }
            } else {
                playSound(R.raw.disabled);
            }
        } else if (direction == 1) {
            if (volumeMode) {
                pageNextButton.requestFocus();
                volumeUp();
            } else if (pagePrevButton.isEnabled()) {
                pagePrevButton.requestFocus();
                showPrevPage(true);
            } else {
                playSound(R.raw.disabled);
            }
        } else if (direction == 2) {
            if (playStopButton.isEnabled() && (isPlaylistMode() || isFavoriteMode() && !getFavorites().editing)) {
                // When neither store is loading but the active list is empty, the swipe reruns the
                // permission request, whose grant reloads both stores.
                if (!getFavorites().loading && !getPlaylist().loading
                        && (!favoritesAvailable && isFavoriteMode() || !playlistAvailable && isPlaylistMode())) {
                    permissionRequester.request();
                } else if (favoritesAvailable && isFavoriteMode() || playlistAvailable && isPlaylistMode()) {
                    togglePlayback();
                } else {
                    playSound(R.raw.disabled);
                }
            } else {
                playSound(R.raw.disabled);
            }
        } else if (direction == 3) {
            if (volumeMode) {
                pagePrevButton.requestFocus();
                volumeDown();
            } else if (pageNextButton.isEnabled()) {
                pageNextButton.requestFocus();
                showNextPage(true);
            } else {
                playSound(R.raw.disabled);
            }
        }
        lastSwipeTime = System.currentTimeMillis();
    }

    /**
     * Back is refused while loading, and cancels a waiting sleep timer. During favorite sorting it
     * opens the keep-or-discard question instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (isLoading()) {
            showMessage(true, getString(R.string.msg_playlist_waiting));
            playSound(R.raw.disabled);
            return;
        }
        if (mediaController != null && mediaCallback.sleepTimerWaiting) {
            mediaController.getTransportControls().sendCustomAction(PlayerService.CANCEL_SLEEP_TIMER_ACTION, new Bundle());
            return;
        }
        if (!getFavorites().editing) {
            // Ask for a second press before leaving
            if (getPlaylist().developMode && "mounted".equals(Environment.getExternalStorageState())) {
                if (!backPressed) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressed = false;
                        }
                    }, 2500L);
                    backPressed = true;
                    showMessageResource(true, R.string.msg_back_press);
                    return;
                }
                finish();
                return;
            }
            finish();
            return;
        }
        showSortFavorites();
    }

    /**
     * Click dispatcher for every clickable view. Cases that break fall through to playSound, which
     * plays the disabled sound unless the station-name case chose a sort sound. Loading and a
     * waiting sleep timer block all clicks, as in onSwipe.
     */
    @Override
    public void onClick(View view) {
        boolean loading = isLoading();
        int sound = R.raw.disabled;
        if (loading) {
            showMessageResource(true, R.string.msg_playlist_loading_description);
            playSound(R.raw.disabled);
            return;
        }
        if (mediaController != null && mediaCallback.sleepTimerWaiting) {
            mediaController.getTransportControls().sendCustomAction(PlayerService.CANCEL_SLEEP_TIMER_ACTION, new Bundle());
            return;
        }
        String timerInfo = null;
        switch (view.getId()) {
            case R.id.btnListMode:
                // During favorite sorting the list button is refused and only plays the disabled
                // sound.
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing) {
                    break;
                }
                if (isFavoriteMode() && !getPlaylist().loading
                        || isPlaylistMode() && favoritesAvailable && !getFavorites().loading) {
                    toggleListMode();
                    return;
                }
                if (isPlaylistMode() && !favoritesAvailable) {
                    showMessageResource(true, R.string.msg_favoritelist_loading_list_empty);
                    return;
                }
                break;
            case R.id.btnTrackInfo: {
                // Track info needs a loaded, non-empty active list and no favorite sorting;
                // otherwise the disabled sound plays.
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        || (!isFavoriteMode() || !favoritesAvailable || getFavorites().loading)
                        && (!isPlaylistMode() || !playlistAvailable || getPlaylist().loading)) {
                    break;
                }
                // Append the sleep timer state
                int sleepTimer = ((CustomApplication) getApplication()).sleepTimer;
                if (sleepTimer > 0) {
                    if (mediaController != null && mediaCallback.sleepTimerRemaining >= 0) {
                        // Remaining seconds become HH:MM:SS. For example, 3725 s gives 1 h, 2 min
                        // and 5 s, shown as 01:02:05.
                        int hour = mediaCallback.sleepTimerRemaining / 3600;
                        int minute = mediaCallback.sleepTimerRemaining % 3600 / 60;
                        int second = mediaCallback.sleepTimerRemaining % 60;
                        timerInfo = getString(R.string.list_item_value,
                                getString(R.string.dialog_sleep_timer_title),
                                String.format("%1$02d:%2$02d:%3$02d", hour, minute, second));
                    } else {
                        // Without a live countdown, the sleep timer's menu label at the stored
                        // index is shown instead.
                        String[] items = getResources().getStringArray(R.array.menu_sleep_timer_items);
                        timerInfo = getString(R.string.list_item_value,
                                getString(R.string.dialog_sleep_timer_title), items[sleepTimer]);
                    }
                }
                if (TextUtils.isEmpty(timerInfo)) {
                    showMessage(true, getNowPlayingTitle());
                    return;
                }
                showMessage(true, getString(R.string.msg_pattern_two_items, timerInfo, getNowPlayingTitle()));
                return;
            }
            case R.id.llPageInfo:
                // Opens the station search with the all-stations position and request code 111.
                // The answer comes back as a sticky SelectionEvent to onStationSelected, which
                // also restores the title cleared here.
                if (playlistAvailable && (isPlaylistMode() || !getFavorites().editing)) {
                    // Open the search screen
                    Intent intent = new Intent(appContext, SearchActivity.class);
                    intent.setAction(SearchActivity.ACTION_SELECT_STATION);
                    intent.putExtra("current_playlist_station_id", getPlaylist().getPosition().getValue());
                    intent.putExtra("request_code", 111);
                    playbackWasRunning = pausePlayback() || playbackWasRunning;
                    setTitle(null);
                    startActivity(intent);
                    return;
                }
                break;
            case R.id.tvStationName:
                // Tapping the station name toggles volume mode. It relabels and re-enables the
                // page buttons and plays the sort-open or sort-complete sound through the shared
                // playSound below.
                volumeMode = !volumeMode;
                pagePrevButton.setContentDescription(getString(volumeMode
                        ? R.string.msg_volume_down : R.string.msg_page_prev));
                pageNextButton.setContentDescription(getString(volumeMode
                        ? R.string.msg_volume_up : R.string.msg_page_next));
                pagePrevButton.setEnabled(volumeMode || currentPageIndex > 0);
                pageNextButton.setEnabled(volumeMode || currentPageIndex < getPageCount() - 1);
                showMessageResource(true, volumeMode ? R.string.msg_volume_mode_on : R.string.msg_volume_mode_off);
                sound = volumeMode ? R.raw.sort_open : R.raw.sort_complete;
                break;
            case R.id.btnPageNext:
                if (volumeMode) {
                    volumeUp();
                    return;
                }
                showNextPage(true);
                return;
            case R.id.btnPagePrev:
                if (volumeMode) {
                    volumeDown();
                    return;
                }
                showPrevPage(true);
                return;
            case R.id.btnPlayStop:
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        || (!isFavoriteMode() || !favoritesAvailable || getFavorites().loading)
                        && (!isPlaylistMode() || !playlistAvailable || getPlaylist().loading)) {
                    break;
                }
                togglePlayback();
                return;
            case R.id.btnStation0:
                // During sorting a station button marks flat index page × 10 + slot; otherwise it
                // plays the station. A false result falls through to the disabled sound. The
                // button labelled 0 is slot 9.
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        ? !markStationForSort(currentPageIndex * 10 + 9)
                        : !selectStation(new DigitPair(currentPageIndex, 9))) {
                    break;
                }
                return;
            case R.id.btnStation1:
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        ? !markStationForSort(currentPageIndex * 10 + 0)
                        : !selectStation(new DigitPair(currentPageIndex, 0))) {
                    break;
                }
                return;
            case R.id.btnStation2:
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        ? !markStationForSort(currentPageIndex * 10 + 1)
                        : !selectStation(new DigitPair(currentPageIndex, 1))) {
                    break;
                }
                return;
            case R.id.btnStation3:
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        ? !markStationForSort(currentPageIndex * 10 + 2)
                        : !selectStation(new DigitPair(currentPageIndex, 2))) {
                    break;
                }
                return;
            case R.id.btnStation4:
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        ? !markStationForSort(currentPageIndex * 10 + 3)
                        : !selectStation(new DigitPair(currentPageIndex, 3))) {
                    break;
                }
                return;
            case R.id.btnStation5:
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        ? !markStationForSort(currentPageIndex * 10 + 4)
                        : !selectStation(new DigitPair(currentPageIndex, 4))) {
                    break;
                }
                return;
            case R.id.btnStation6:
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        ? !markStationForSort(currentPageIndex * 10 + 5)
                        : !selectStation(new DigitPair(currentPageIndex, 5))) {
                    break;
                }
                return;
            case R.id.btnStation7:
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        ? !markStationForSort(currentPageIndex * 10 + 6)
                        : !selectStation(new DigitPair(currentPageIndex, 6))) {
                    break;
                }
                return;
            case R.id.btnStation8:
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        ? !markStationForSort(currentPageIndex * 10 + 7)
                        : !selectStation(new DigitPair(currentPageIndex, 7))) {
                    break;
                }
                return;
            case R.id.btnStation9:
                if (isFavoriteMode() && !getFavorites().loading && getFavorites().editing
                        ? !markStationForSort(currentPageIndex * 10 + 8)
                        : !selectStation(new DigitPair(currentPageIndex, 8))) {
                    break;
                }
                return;
            default:
                return;
        }
        // Play notification sound
        playSound(sound);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes button sizes for the new screen size.
        layoutButtons();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views, the service connection, both store listeners, the local broadcast
        // receiver, the page-button repeat and the permission request, whose grant starts the
        // store loads. The original start intent is kept in a final local for the listeners to
        // read.
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Handle the start intent only once
        setIntent(new Intent());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A PLAY start intent whose station name equals the fixed string enables showing over the
        // lock screen.
        if (intent != null && MainBroadcastReceiver.PLAY_ACTION.equals(intent.getAction())
                && "xx123yy456zz".equals(intent.getStringExtra("STATION_NAME"))) {
            AlarmScheduler.enableOnLockScreen(this);
        }
        getSupportActionBar().hide();
        // Set the navigation bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    ? getResources().getColor(R.color.background_color)
                    : getResources().getColor(R.color.background_color, getTheme()));
        }
        // Set the volume control stream to music while activity is opened
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main_sensor);
        appContext = getApplicationContext();
        // Assign ui elements to the properties
        rootLayout = findViewById(R.id.main_root);
        labelLayout = findViewById(R.id.llMainLabels);
        pageInfoLayout = findViewById(R.id.llPageInfo);
        pageNameView = findViewById(R.id.tvPageName);
        pageNumberView = findViewById(R.id.tvPageNumber);
        stationNameView = findViewById(R.id.tvStationName);
        buttonLayout = findViewById(R.id.rlMainButtons);
        playStopButton = findViewById(R.id.btnPlayStop);
        trackInfoButton = findViewById(R.id.btnTrackInfo);
        listModeButton = findViewById(R.id.btnListMode);
        pagePrevButton = findViewById(R.id.btnPagePrev);
        pageNextButton = findViewById(R.id.btnPageNext);
        station1Button = findViewById(R.id.btnStation1);
        station2Button = findViewById(R.id.btnStation2);
        station3Button = findViewById(R.id.btnStation3);
        station4Button = findViewById(R.id.btnStation4);
        station5Button = findViewById(R.id.btnStation5);
        station6Button = findViewById(R.id.btnStation6);
        station7Button = findViewById(R.id.btnStation7);
        station8Button = findViewById(R.id.btnStation8);
        station9Button = findViewById(R.id.btnStation9);
        station0Button = findViewById(R.id.btnStation0);
        // Attach the swipe, click and long click listeners
        rootLayout.setOnSwipeListener(this);
        pageInfoLayout.setOnClickListener(this);
        stationNameView.setOnClickListener(this);
        playStopButton.setOnClickListener(this);
        trackInfoButton.setOnClickListener(this);
        trackInfoButton.setOnLongClickListener(this);
        listModeButton.setOnClickListener(this);
        pagePrevButton.setOnClickListener(this);
        pageNextButton.setOnClickListener(this);
        station1Button.setOnClickListener(this);
        station1Button.setOnLongClickListener(this);
        station2Button.setOnClickListener(this);
        station2Button.setOnLongClickListener(this);
        station3Button.setOnClickListener(this);
        station3Button.setOnLongClickListener(this);
        station4Button.setOnClickListener(this);
        station4Button.setOnLongClickListener(this);
        station5Button.setOnClickListener(this);
        station5Button.setOnLongClickListener(this);
        station6Button.setOnClickListener(this);
        station6Button.setOnLongClickListener(this);
        station7Button.setOnClickListener(this);
        station7Button.setOnLongClickListener(this);
        station8Button.setOnClickListener(this);
        station8Button.setOnLongClickListener(this);
        station9Button.setOnClickListener(this);
        station9Button.setOnLongClickListener(this);
        station0Button.setOnClickListener(this);
        station0Button.setOnLongClickListener(this);
        // Initialize the user interface
        disableAllButtons();
        updatePlayButton(false);
        updateListModeButton(false);
        stationNameView.setVisibility(View.INVISIBLE);

        // Prepare the player service
        serviceConnection = new ServiceConnection() {

            // Builds the controller from the binder's session token and registers MediaCallback.
            // The current state, metadata and extras are then passed through the callback so the
            // screen matches a service that was already playing. If setup throws, the controller
            // stays null and commands are skipped.
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                playerBinder = (PlayerService.PlayerBinder) binder;
                try {
                    // Connect the player service
                    mediaController = new MediaControllerCompat(appContext, playerBinder.getSessionToken());
                    mediaController.registerCallback(mediaCallback);
                    // Apply the current media state
                    mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
                    mediaCallback.onMetadataChanged(mediaController.getMetadata());
                    mediaCallback.onExtrasChanged(mediaController.getExtras());
                    serviceBound = true;
                } catch (Exception ex) {
                    mediaController = null;
                }
            }

            // Drops the controller and its callback when the service goes away; onDestroy still
            // decides on unbinding from serviceBound.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                playerBinder = null;
                if (mediaController != null) {
                    mediaController.unregisterCallback(mediaCallback);
                    mediaController = null;
                }
            }
        };

        favoritesListener = new PlaylistManager.PlaylistListener() {

            @Override
            public void onRefresh() {
                // Stop the timer that updates user interface
                if (!getPlaylist().loading && repeatTimer != null && repeatTimer.running) {
                    repeatTimer.stop();
                }
                if (!networkAvailable) {
                    networkAvailable = getPlaylist().isNetworkAvailable();
                }
                favoritesAvailable = getFavorites().stationCount > 0;
                if (getPlaylist().loading) {
                    // Start and connect the player service
                    if (!AppUtils.isServiceRunning(appContext)) {
                        PlayerService.start(appContext);
                    }
                    // bindService's result is combined by OR, so an earlier successful bind stays
                    // recorded for onDestroy.
                    serviceBound = appContext.bindService(new Intent(appContext, PlayerService.class),
                            serviceConnection, Context.BIND_IMPORTANT) || serviceBound;
                }
                // Do not change the loaded list
                if (isPlaylistMode()) {
                    return;
                }
                if (favoritesAvailable) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After 500 ms, a PLAY start intent plays the current favorite.
                            // Otherwise a connection in progress re-sends the current station, and
                            // failing both the station is simply shown.
                            showPageMessage = true;
                            // Is a station requested by the start intent
                            if (intent != null && MainBroadcastReceiver.PLAY_ACTION.equals(intent.getAction())
                                    && intent.hasExtra("STATION_NAME")) {
                                playCurrentStation(true);
                                return;
                            }
                            if (mediaCallback.connecting) {
                                mediaCallback.connecting = false;
                                sendPlayStation(getCurrentStation(), null, true, true);
                                return;
                            }
                            showStation(getCurrentStation(), true, true);
                        }
                    }, 500L);
                    postRefresh();
                    // Long clicks are enabled only now that favorites exist.
                    registerForContextMenu(stationNameView);
                    stationNameView.setLongClickable(true);
                    pageInfoLayout.setOnLongClickListener(MainActivity.this);
                    pageInfoLayout.setLongClickable(true);
                    return;
                }
                // Display the all list
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchToAllList(false);
                    }
                }, 500L);
            }

            @Override
            public void onLoaded(int result, Credentials[] stations) {
                // Stop the timer that updates user interface
                if (repeatTimer != null && repeatTimer.running) {
                    repeatTimer.stop();
                }
                favoritesAvailable = getFavorites().stationCount > 0;
                boolean resume = false;
                if (result == 1 && stations != null && stations.length == 1) {
                    DigitPair position = getFavorites().findPosition(stations[0].url);
                    // The added station is selected only in favorite mode and only when the store
                    // found its URL.
                    if (isFavoriteMode() && !position.isUnset()) {
                        getFavorites().setSelection(position);
                        showStation(position, false, false);
                    }
                    showMessage(true, getString(R.string.dialog_add_favorite_success,
                            stations[0].name, position.tens + 1, (position.units + 1) % 10));
                    playSound(R.raw.favorites_in_success);
                    if ((isPlaylistMode() || favoritesAvailable) && playbackWasRunning) {
                        resume = true;
                    }
                    selectCurrentStation(resume);
                } else if (result == 3 && stations != null && stations.length == 1) {
                    DigitPair position = getFavorites().findPosition(stations[0].url);
                    if (!position.isUnset()) {
                        getFavorites().setSelection(position);
                        // Ask for the name of the added station
                        if (isFavoriteMode() && showStation(position, false, false)) {
                            showRenameDialog(true);
                        }
                    } else {
                        // A station that cannot be found again cancels any resume.
                        playbackWasRunning = false;
                    }
                } else if (result == 4) {
                    showMessageResource(true, R.string.dialog_result_success);
                    playSound(R.raw.favorites_out_success);
                    if (favoritesAvailable && playbackWasRunning) {
                        resume = true;
                    }
                    selectCurrentStation(resume);
                } else if (result == 5 && stations != null && stations.length > 0) {
                    showImportStationList(stations);
                } else if (result != 0) {
                    showMessageResource(true, R.string.dialog_result_success);
                    playSound(R.raw.favorites_in_success);
                    if (result == 7) {
                        if (favoritesAvailable && playbackWasRunning) {
                            resume = true;
                        }
                        selectCurrentStation(resume);
                    } else {
                        playbackWasRunning = false;
                    }
                } else {
                    showMessageResource(true, R.string.dialog_result_unsuccess);
                    playSound(R.raw.unsuccess);
                    playbackWasRunning = false;
                }
                showStation(getCurrentStation(), true, true);
                postRefresh();
                // Do we support editing
                if (isPlaylistMode() || favoritesAvailable) {
                    registerForContextMenu(stationNameView);
                    stationNameView.setLongClickable(true);
                }
                // Do we support rearrangement
                if (isFavoriteMode() && favoritesAvailable) {
                    pageInfoLayout.setOnLongClickListener(MainActivity.this);
                    pageInfoLayout.setLongClickable(true);
                }
            }

            @Override
            public void onSaved(boolean result) {
                if (result) {
                    showMessageResource(true, R.string.dialog_result_success);
                    playSound(R.raw.success);
                    selectCurrentStation(playbackWasRunning);
                    return;
                }
                showMessageResource(true, R.string.dialog_result_unsuccess);
                playSound(R.raw.unsuccess);
                playbackWasRunning = false;
            }
        };
        getFavorites().listener = favoritesListener;

        playlistListener = new StationPlaylistManager.PlaylistListener() {

            @Override
            public void onPlaylistUpdated() {
                // Stop the timer that updates user interface
                if (!getFavorites().loading && repeatTimer != null && repeatTimer.running) {
                    repeatTimer.stop();
                }
                if (!networkAvailable) {
                    networkAvailable = getPlaylist().isNetworkAvailable();
                }
                playlistAvailable = getPlaylist().stationCount > 0;
                if (getFavorites().loading) {
                    // Start and connect the player service
                    if (!AppUtils.isServiceRunning(appContext)) {
                        PlayerService.start(appContext);
                    }
                    serviceBound = appContext.bindService(new Intent(appContext, PlayerService.class),
                            serviceConnection, Context.BIND_IMPORTANT) || serviceBound;
                }
                // Do not change the loaded list
                if (isFavoriteMode()) {
                    return;
                }
                if (playlistAvailable) {
                    showPageMessage = true;
                    // Is a station requested by the start intent
                    if (intent != null && MainBroadcastReceiver.PLAY_ACTION.equals(intent.getAction())
                            && intent.hasExtra("STATION_NAME")) {
                        searchStationAndPlay(intent.getStringExtra("STATION_NAME"), true);
                    } else if (mediaCallback.connecting) {
                        mediaCallback.connecting = false;
                        sendPlayStation(getCurrentStation(), null, true, true);
                    } else {
                        showStation(getCurrentStation(), true, true);
                    }
                } else {
                    // Even an empty list redraws the current position so the loading status or
                    // error is shown.
                    showPageMessage = true;
                    showStation(getCurrentStation(), true, true);
                }
                postRefresh();
                registerForContextMenu(stationNameView);
                stationNameView.setLongClickable(true);
            }

            @Override
            public void onPlaylistLoaded(boolean result) {
                if (result) {
                    showMessageResource(true, R.string.dialog_result_success);
                    playSound(R.raw.success);
                    selectCurrentStation(playbackWasRunning);
                    return;
                }
                showMessageResource(true, R.string.dialog_result_unsuccess);
                playSound(R.raw.unsuccess);
                playbackWasRunning = false;
            }
        };
        getPlaylist().listener = playlistListener;

        // Listen for custom broadcast messages
        mainReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (context != null && intent != null) {
                    String action = intent.getAction();
                    if (MainBroadcastReceiver.PLAY_ACTION.equals(action)) {
                        searchStationAndPlay(intent.getStringExtra("STATION_NAME"), false);
                        return;
                    }
                    if (MainBroadcastReceiver.PLAY_STOP_ACTION.equals(action)) {
                        togglePlayback();
                        return;
                    }
                    if (MainBroadcastReceiver.STOP_ACTION.equals(action)) {
                        finish();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainBroadcastReceiver.PLAY_ACTION);
        filter.addAction(MainBroadcastReceiver.PLAY_STOP_ACTION);
        filter.addAction(MainBroadcastReceiver.STOP_ACTION);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(mainReceiver, filter);
        // Repeat the page change while the button is held
        pagePrevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!isLoading() && (mediaController == null || !mediaCallback.sleepTimerWaiting)) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (!volumeMode && currentPageIndex > 0) {
                            repeatRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (currentPageIndex > 1 && showPrevPage(false)) {
                                        handler.postDelayed(repeatRunnable, 100L);
                                    }
                                }
                            };
                            handler.postDelayed(repeatRunnable, 500L);
                            // Consuming the press keeps the view from generating its own click, so
                            // the release's performClick yields exactly one.
                            return true;
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        // In volume mode touches are left to normal click handling, which changes
                        // the volume.
                        if (volumeMode) {
                            return false;
                        }
                        handler.removeCallbacks(repeatRunnable);
                        return view.performClick();
                    }
                }
                return false;
            }
        });
        pageNextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (isLoading() || mediaController != null && mediaCallback.sleepTimerWaiting) {
                    return false;
                }
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    if (!volumeMode && currentPageIndex < getPageCount() - 1) {
                        repeatRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (currentPageIndex < getPageCount() - 2 && showNextPage(false)) {
                                    handler.postDelayed(repeatRunnable, 100L);
                                }
                            }
                        };
                        handler.postDelayed(repeatRunnable, 500L);
                        return true;
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (volumeMode) {
                        return false;
                    }
                    handler.removeCallbacks(repeatRunnable);
                    return view.performClick();
                }
                return false;
            }
        });
        // Create the permission requester
        permissionRequester = new PermissionRequester(this);
        permissionRequester.callback = new PermissionRequester.ResultListener() {
            @Override
            public void onResult(String[] granted) {
                // Clear the station and page information
                networkAvailable = false;
                showPageMessage = false;
                favoritesAvailable = false;
                playlistAvailable = false;
                pageNameView.setText(R.string.msg_playlist_waiting);
                pageNumberView.setText(R.string.msg_playlist_loading);
                pageInfoLayout.setContentDescription(getString(R.string.msg_playlist_loading_description));
                stationNameView.setText(R.string.msg_empty);
                labelLayout.setContentDescription(getString(R.string.msg_playlist_loading_description));
                stationNameView.setVisibility(View.INVISIBLE);
                unregisterForContextMenu(stationNameView);
                stationNameView.setLongClickable(false);
                pageInfoLayout.setOnLongClickListener(null);
                pageInfoLayout.setLongClickable(false);
                // Are all permissions granted
                if (granted != null && granted.length == permissionRequester.permissions.size()
                        && "mounted".equals(Environment.getExternalStorageState())) {
                    // While favorites are being sorted, a result leaves the stores unloaded.
                    if (getFavorites().editing) {
                        return;
                    }
                    // Create the timer to update user interface
                    repeatTimer = new PeriodicHandler(new Runnable() {
                        @Override
                        public void run() {
                            if (isLoading()) {
                                showMessageResource(false, R.string.msg_playlist_waiting);
                                return;
                            }
                            if (repeatTimer.running) {
                                repeatTimer.stop();
                            }
                        }
                    });
                    labelLayout.requestFocus();
                    // Load favorites and playlist
                    getFavorites().loadFavorites();
                    // The fetch is told whether the application's alternate host is enabled.
                    getPlaylist().fetchPlaylist(((CustomApplication) getApplication()).isAltHostEnabled());
                    repeatTimer.start(3000L, 5000L);
                    return;
                }
                showMessageResource(true, R.string.msg_invalid_permissions);
            }
        };
        // The grant check compares against this list's size, so all four permissions must be
        // granted.
        permissionRequester.permissions.clear();
        permissionRequester.addPermission("android.permission.PROCESS_OUTGOING_CALLS");
        permissionRequester.addPermission("android.permission.READ_PHONE_STATE");
        permissionRequester.addPermission("android.permission.READ_EXTERNAL_STORAGE");
        permissionRequester.addPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        PermissionRequester requester = permissionRequester;
        requester.inProgress = true;
        requester.autoRationale = true;
        requester.rationaleText = null;
        // inProgress and autoRationale are set before the request; autoRationale makes
        // onRequestPermissionsResult show the rationale dialog for denials.
        requester.request();
        // The subscription is sticky, so a SelectionEvent posted before registration is delivered
        // when registration happens.
        EventBus.getDefault().register(this);
        volumeMode = false;
        backPressed = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.getId() == R.id.tvStationName) {
            if (mediaController != null && mediaCallback.sleepTimerWaiting) {
                mediaController.getTransportControls().sendCustomAction(PlayerService.CANCEL_SLEEP_TIMER_ACTION, new Bundle());
                return;
            }
            ChoiceDialog.Builder builder = new ChoiceDialog.Builder(getResources()
                    .getStringArray(isFavoriteMode() ? R.array.menu_favoritelist_items : R.array.menu_alllist_items));
            // Item 2 is disabled when there is no station at the current position.
            if (getCurrentItem() == null) {
                builder.disableItem(2);
            }
            if (isPlaylistMode()) {
                // In playlist mode sharing needs a share target, and one item is disabled once
                // favorites exist.
                if (!ShareChecker.isAvailable(appContext)) {
                    builder.disableItem(3);
                }
                if (favoritesAvailable) {
                    builder.disableItem(4);
                }
            } else {
                // In favorite mode, item 3 needs a valid favorite selection, and item 8 is
                // available only in develop mode.
                if (getFavorites().getSelection().getValue() < 0
                        || getFavorites().getSelection().getValue() >= getFavorites().stationCount) {
                    builder.disableItem(3);
                }
                if (!getPlaylist().developMode) {
                    builder.disableItem(8);
                }
            }
            builder.build();
            dialogShowing = listDialog.show(this, builder, null);
            if (dialogShowing) {
                playbackWasRunning = pausePlayback() || playbackWasRunning;
            }
            listDialog.listener = new ChoiceDialog.ChoiceListener() {
                @Override
                public void onItemChosen(ChoiceDialog.Item item, boolean confirmed) {
                    dialogShowing = false;
                    if (confirmed && item != null) {
                        switch (item.id) {
                            case 1:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSleepTimerMenu();
                                    }
                                }, 50L);
                                return;
                            case 2:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showAutostartMenu();
                                    }
                                }, 50L);
                                return;
                            case 3:
                                showShareDialog();
                                return;
                            case 4:
                                if (isFavoriteMode()) {
                                    showRenameDialog(false);
                                    return;
                                }
                                break;
                            case 5:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The file list opens in favorite mode, or in playlist
                                        // mode only while favorites are empty.
                                        if (isFavoriteMode() || !favoritesAvailable) {
                                            showImportFileList();
                                        }
                                    }
                                }, 50L);
                                return;
                            case 6:
                                if (isFavoriteMode()) {
                                    showAddManuallyDialog();
                                    return;
                                }
                                break;
                            case 7:
                                if (isFavoriteMode()) {
                                    showExportDialog(true);
                                    return;
                                }
                                break;
                            case 8:
                                if (isFavoriteMode()) {
                                    showClearFavoritesDialog();
                                    return;
                                }
                                break;
                            case 9:
                                if (isFavoriteMode() && getPlaylist().developMode) {
                                    showExportDialog(false);
                                    return;
                                }
                                break;
                            default:
                                selectCurrentStation(playbackWasRunning);
                                return;
                        }
                    } else {
                        selectCurrentStation(playbackWasRunning);
                    }
                }
            };
            return;
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop the event subscription, detach the store listeners from the
        // application-owned stores, stop the timer, release the controller callback, unbind, and
        // stop the service if it is running.
        EventBus.getDefault().unregister(this);
        // Unbind the lists
        getFavorites().listener = null;
        favoritesListener = null;
        getPlaylist().listener = null;
        playlistListener = null;
        // Terminate the timer
        PeriodicHandler timer = repeatTimer;
        if (timer != null && timer.running) {
            repeatTimer.stop();
        }
        repeatTimer = null;
        // Disconnect the player service
        playerBinder = null;
        MediaControllerCompat controller = mediaController;
        if (controller != null) {
            controller.unregisterCallback(mediaCallback);
        }
        mediaController = null;
        // Unbinding a service that is not bound throws, so it happens only after a successful
        // bindService.
        if (serviceBound) {
            appContext.unbindService(serviceConnection);
        }
        serviceBound = false;
        // Stop the player service
        if (AppUtils.isServiceRunning(appContext)) {
            PlayerService.stop(appContext);
        }
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(mainReceiver);
        super.onDestroy();
    }

    /**
     * Long clicks do nothing while a sleep timer is waiting. Returning false then lets the view
     * handle the touch normally.
     */
    @Override
    public boolean onLongClick(View view) {
        if (mediaController != null && mediaCallback.sleepTimerWaiting) {
            return false;
        }
        switch (view.getId()) {
            case R.id.btnTrackInfo: {
                // Shows a station info list of name, track title when known, and URL, setting
                // StationMenuDialog's fields directly. DialogDismissCallback clears the dialog
                // state when it closes.
                if (!dialogShowing && stationMenuDialog != null && !getFavorites().editing) {
                    Credentials station = getCurrentItem();
                    if (station != null && !station.isIncomplete()) {
                        MediaCallback callback = mediaCallback;
                        String title = callback != null ? callback.trackTitle : null;
                        String[] items;
                        if (!TextUtils.isEmpty(title)) {
                            items = new String[]{station.name, title, station.url};
                        } else {
                            items = new String[]{station.name, station.url};
                        }
                        // Show the station menu
                        StationMenuDialog dialog = stationMenuDialog;
                        String name = getCurrentStationName();
                        boolean shown;
                        if (dialog.showing) {
                            shown = false;
                        } else {
                            dialog.activity = this;
                            dialog.title = name;
                            // The adapter gets a copy of the items array.
                            dialog.adapter = new ArrayAdapter<>(dialog.activity, R.layout.list_item_1_sensor,
                                    Arrays.copyOf(items, items.length));
                            dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
                            dialog.showing = true;
                            shown = true;
                        }
                        dialogShowing = shown;
                        if (dialogShowing) {
                            playbackWasRunning = pausePlayback() || playbackWasRunning;
                        }
                        stationMenuDialog.listener = new DialogDismissCallback(this);
                    } else {
                        playSound(R.raw.unsuccess);
                    }
                }
                return true;
            }
            case R.id.llPageInfo:
                // In favorite mode a long click starts sorting, or asks to keep the order when
                // sorting has already begun. Starting pauses playback, clears the marker and
                // disables the top controls so only station buttons mark and move.
                if (isFavoriteMode()) {
                    if (getFavorites().editing) {
                        showSortFavorites();
                    } else if (!dialogShowing && getFavorites().stationCount != 0 && getFavorites().beginEditing()) {
                        // Start rearranging the favorites
                        playbackWasRunning = pausePlayback() || playbackWasRunning;
                        sortStationIndex = -1;
                        playSound(R.raw.sort_open);
                        showMessageResource(true, R.string.msg_favoritelist_sorting_start);
                        setControlsEnabled(false);
                        updateStationButtons();
                    }
                } else {
                    playSound(R.raw.disabled);
                }
                return true;
            case R.id.btnStation0:
                // Station long clicks are ignored while favorites are being sorted, but they are
                // still consumed.
                if (isPlaylistMode() || !getFavorites().editing) {
                    toggleFavoriteAt(currentPageIndex, 9);
                }
                return true;
            case R.id.btnStation1:
                if (isPlaylistMode() || !getFavorites().editing) {
                    toggleFavoriteAt(currentPageIndex, 0);
                }
                return true;
            case R.id.btnStation2:
                if (isPlaylistMode() || !getFavorites().editing) {
                    toggleFavoriteAt(currentPageIndex, 1);
                }
                return true;
            case R.id.btnStation3:
                if (isPlaylistMode() || !getFavorites().editing) {
                    toggleFavoriteAt(currentPageIndex, 2);
                }
                return true;
            case R.id.btnStation4:
                if (isPlaylistMode() || !getFavorites().editing) {
                    toggleFavoriteAt(currentPageIndex, 3);
                }
                return true;
            case R.id.btnStation5:
                if (isPlaylistMode() || !getFavorites().editing) {
                    toggleFavoriteAt(currentPageIndex, 4);
                }
                return true;
            case R.id.btnStation6:
                if (isPlaylistMode() || !getFavorites().editing) {
                    toggleFavoriteAt(currentPageIndex, 5);
                }
                return true;
            case R.id.btnStation7:
                if (isPlaylistMode() || !getFavorites().editing) {
                    toggleFavoriteAt(currentPageIndex, 6);
                }
                return true;
            case R.id.btnStation8:
                if (isPlaylistMode() || !getFavorites().editing) {
                    toggleFavoriteAt(currentPageIndex, 7);
                }
                return true;
            case R.id.btnStation9:
                if (isPlaylistMode() || !getFavorites().editing) {
                    toggleFavoriteAt(currentPageIndex, 8);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final PermissionRequester requester = permissionRequester;
        if (requester != null && requestCode == 111 && permissions.length == grantResults.length) {
            boolean shown = false;
            requester.inProgress = false;
            requester.granted.clear();
            requester.denied.clear();
            requester.neverAskAgain.clear();
            // Sort the permissions by their state
            for (int index = 0; index < permissions.length; index++) {
                String permission = permissions[index];
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    requester.denied.add(permission);
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(requester.activity, permission)) {
                        requester.neverAskAgain.add(permission);
                    }
                } else {
                    requester.granted.add(permission);
                }
            }
            // Explain the denied permissions
            if (requester.autoRationale && !requester.denied.isEmpty()) {
                if (requester.activity != null && !requester.rationaleShown) {
                    requester.rationaleDialog.listener = new PermissionRequester.RationaleListener() {
                        @Override
                        public void onDisplayed() {
                            requester.rationaleShown = false;
                            if (requester.callback != null) {
                                requester.callback.onResult(
                                        requester.granted.toArray(new String[requester.granted.size()]));
                            }
                        }
                    };
                    if (requester.activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        PermissionRationaleDialog dialog = requester.rationaleDialog;
                        AppCompatActivity activity = requester.activity;
                        String[] denied = requester.denied.toArray(new String[requester.denied.size()]);
                        if (activity != null && !dialog.showing) {
                            dialog.activity = activity;
                            dialog.permissions = denied;
                            dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getName());
                            dialog.showing = true;
                            shown = true;
                        }
                        requester.rationaleShown = shown;
                    }
                }
                return;
            }
            // With nothing to explain, the callback receives the granted list at once.
            if (requester.callback != null) {
                PermissionRequester.ResultListener callback = requester.callback;
                String[] granted = requester.granted.toArray(new String[requester.granted.size()]);
                requester.denied.toArray(new String[requester.denied.size()]);
                requester.neverAskAgain.toArray(new String[requester.neverAskAgain.size()]);
                callback.onResult(granted);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lay out the buttons once the sizes are known
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    rootLayout.setLengthThreshold(rootLayout.getWidth() / 3);
                    layoutButtons();
                } finally {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onStationSelected(SearchActivity.SelectionEvent event) {
        if (event != null && event.requestCode == 111) {
            // Reregister on favorites
            getFavorites().listener = favoritesListener;
            favoritesAvailable = getFavorites().stationCount > 0;
            if (event.selected) {
                int stationId = event.stationId;
                int pageIndex = Math.max(0, Math.min(stationId / 10, getPlaylist().pages.size() - 1));
                int itemIndex = Math.max(0, Math.min(stationId % 10, 9));
                DigitPair position = new DigitPair(pageIndex, itemIndex);
                getPlaylist().setPosition(position);
                if (isFavoriteMode()) {
                    // In favorite mode the list is switched first, and the new position appears
                    // when onExtrasChanged redraws the screen.
                    switchToAllList(false);
                } else {
                    showStation(position, true, true);
                }
                setTitle(getString(R.string.app_name));
                playbackWasRunning = false;
            } else {
                int stationId = event.stationId;
                int pageIndex = Math.max(0, Math.min(stationId / 10, getPlaylist().pages.size() - 1));
                int itemIndex = Math.max(0, Math.min(stationId % 10, 9));
                DigitPair position = new DigitPair(pageIndex, itemIndex);
                getPlaylist().setPosition(position);
                showStation(getCurrentStation(), true, true);
                setTitle(getString(R.string.app_name));
                selectCurrentStation(playbackWasRunning);
            }
            // Removing the sticky event keeps it from being delivered again at the next
            // registration.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    /**
     * Copy of the service's session state read throughout the activity. Playback state drives the
     * play button and error reports, metadata supplies the track title, and extras carry the
     * list-switch result, the sleep timer, stream format and user agent.
     */
    final class MediaCallback extends MediaControllerCompat.Callback {
        String trackTitle = null;
        String streamFormat = null;
        String userAgent = null;
        /**
         * Remaining sleep time in seconds, -1 before any timer report.
         */
        int sleepTimerRemaining = -1;
        /**
         * While true, swipes, clicks, back and the context menu only cancel the timer.
         */
        boolean sleepTimerWaiting = false;
        boolean connecting = false;
        boolean playing = false;

        @Override
        public final void onExtrasChanged(Bundle extras) {
            // Each extras update is matched against the known keys in order, and the first match
            // returns, so only the first matching kind is applied from one bundle.
            super.onExtrasChanged(extras);
            if (extras != null) {
                // The list-switch answer from the service. The screen is redrawn for the new list,
                // long clicks are re-enabled where the list allows, and listSwitching is released.
                if (extras.containsKey("is_show_message_when_list_mode_changes")) {
                    // Update the user interface after the list switch
                    showStation(getCurrentStation(),
                            extras.getBoolean("is_show_message_when_list_mode_changes"), true);
                    if (isPlaylistMode() || favoritesAvailable) {
                        registerForContextMenu(stationNameView);
                        stationNameView.setLongClickable(true);
                    }
                    if (isFavoriteMode() && favoritesAvailable) {
                        pageInfoLayout.setOnLongClickListener(MainActivity.this);
                        pageInfoLayout.setLongClickable(true);
                    }
                    listSwitching = false;
                    return;
                }
                if (extras.containsKey("is_sleep_timer_waiting") && extras.containsKey("sleep_timer_remaining_sec")) {
                    final boolean waiting = extras.getBoolean("is_sleep_timer_waiting");
                    final int seconds = extras.getInt("sleep_timer_remaining_sec");
                    // A waiting timer at 0 pauses playback. The first positive count after none
                    // plays the start sound, and later counts while waiting tick. For example, -1
                    // then 600 plays the start sound, 599 ticks, and 0 pauses.
                    if (waiting && seconds == 0) {
                        mediaController.getTransportControls().pause();
                        playSound(R.raw.stop);
                    } else if (sleepTimerRemaining < 0 && seconds > 0) {
                        playSound(R.raw.timer_start);
                    } else if (waiting && seconds >= 0) {
                        playSound(R.raw.timer_tick);
                    }
                    sleepTimerWaiting = waiting;
                    sleepTimerRemaining = seconds;
                    return;
                }
                if (extras.containsKey("stream_format")) {
                    streamFormat = extras.getString("stream_format");
                    return;
                }
                if (extras.containsKey("user_agent")) {
                    userAgent = extras.getString("user_agent");
                }
            }
        }

        @Override
        public final void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            // Null metadata keeps the last title; the key is the platform's title metadata key.
            if (metadata != null) {
                trackTitle = metadata.getString("android.media.metadata.TITLE");
            }
        }

        @Override
        public final void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            if (state != null) {
                // Only STATE_PLAYING counts as playing; paused, buffering and connecting all show
                // the play icon.
                playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
                updatePlayButton(playing);
                // Report the playback error
                if (state.getState() == PlaybackStateCompat.STATE_ERROR) {
                    CharSequence message = state.getErrorMessage();
                    reportPlaybackError(message != null ? message.toString() : "TYPE_UNKNOWN");
                    return;
                }
                // Skip, rewind and fast-forward states redraw the current station without an
                // announcement, because the service has moved the position.
                if (state.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS || state.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT || state.getState() == PlaybackStateCompat.STATE_REWINDING || state.getState() == PlaybackStateCompat.STATE_FAST_FORWARDING) {
                    showStation(getCurrentStation(), false, false);
                } else if (state.getState() == PlaybackStateCompat.STATE_CONNECTING) {
                    // connecting is read by the list listeners, which send the current station
                    // again once a list has loaded, and clear it.
                    connecting = true;
                }
            }
        }
    }
}
