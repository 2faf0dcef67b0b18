package com.oblenex.streamradio.AgmEdition;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.MainBroadcastReceiver;
import com.oblenex.streamradio.PlayerService;
import com.oblenex.streamradio.R;
import com.oblenex.streamradio.TwoLineListItem;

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
import unnamed.BaseActivity;
import unnamed.Credentials;
import unnamed.DigitPair;
import unnamed.KeyNavigator;
import unnamed.KeyboardBroadcasts;
import unnamed.ListMenuDialog;
import unnamed.ListPositionDialog;
import unnamed.ListSelectionDialog;
import unnamed.PeriodicHandler;
import unnamed.PermissionDialog;
import unnamed.Playlist;
import unnamed.PlaylistDialog;
import unnamed.PlaylistManager;
import unnamed.StationPlaylistManager;
import unnamed.ScrollSoundPlayer;
import unnamed.TextEditorDialog;
import unnamed.TimePickerDialog;
import unnamed.ToastUtil;

/**
 * Main screen of the keypad edition. One row shows the station under the cursor of the active
 * list (favorites or all stations). The cursor value is page * 10 + slot, so up and down step
 * through the stations and left and right through the pages of ten; digits 1 to 9 and 0 are the
 * slots 0 to 9 of the current page. Moving while playing plays the new station. The dialogs are
 * the keypad dialogs of package unnamed; their listeners are the named *Listener / *Callback
 * classes of this package.
 */
public class MainActivity extends BaseActivity implements KeyNavigator.KeyEventListener {

    // Request code matched again when the search screen posts its SelectRequest.
    private final static int REQUEST_SEARCH = 111;

    private LinearLayout rootLayout; // The layout containing the station item.
    private TwoLineListItem currentItemView; // The station item view.

    Context appContext;

    private PlayerService.PlayerBinder playerBinder; // The player service binder.
    private ServiceConnection serviceConnection; // The service connection.
    private boolean serviceBound = false; // Checks if the current service is bound.
    MediaControllerCompat mediaController; // A playback controller for the service.
    final MediaCallback mediaCallback = new MediaCallback();

    private BroadcastReceiver receiver = null; // Local play/stop broadcasts.

    // Keyboard navigation instance.
    KeyNavigator navigator = KeyNavigator.forKeys(new int[]{
            KeyEvent.KEYCODE_BACK, // Back
            KeyEvent.KEYCODE_CALL, // Call
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, // Digits
            KeyEvent.KEYCODE_STAR, // *
            KeyEvent.KEYCODE_POUND, // #
            KeyEvent.KEYCODE_DPAD_UP, // Up-arrow
            KeyEvent.KEYCODE_DPAD_DOWN, // Down-arrow
            KeyEvent.KEYCODE_DPAD_LEFT, // Left-arrow
            KeyEvent.KEYCODE_DPAD_RIGHT, // Right-arrow
            KeyEvent.KEYCODE_DPAD_CENTER, // Center
            KeyEvent.KEYCODE_MENU, // Context menu (MENU)
            KeyEvent.KEYCODE_F1 // F1
    });

    /**
     * Repeats the waiting message while a list loads. The dialog listeners replace it with their
     * own progress timers.
     */
    PeriodicHandler repeatTimer;

    // Dialogs, one instance each, reused.
    private final PermissionDialog confirmDialog = PermissionDialog.create();
    private final ListMenuDialog listMenuDialog = ListMenuDialog.create();
    private final TimePickerDialog timeDialog = TimePickerDialog.create();
    private final ListPositionDialog infoDialog = ListPositionDialog.create();
    private final TextEditorDialog editorDialog = TextEditorDialog.newInstance();
    private final PlaylistDialog fileDialog = PlaylistDialog.create();
    private final ListSelectionDialog stationPicker = ListSelectionDialog.create();

    // Favorites callback.
    private PlaylistManager.PlaylistListener favoritesListener = null;

    /**
     * One flag guards every dialog: each opener returns while it is set, showStation does nothing
     * while it is set, and every dialog listener clears it first (resetEditState).
     */
    private boolean dialogOpen = false;
    /**
     * Playback was running when the dialog chain opened, so the listener that ends the chain
     * resumes it (restorePlayback). Any explicit play or stop clears it.
     */
    boolean wasPlaying = false;
    boolean hasFavorites = false; // The favorites list holds a station.
    private boolean hasStations = false; // The station list holds a station.
    boolean autoPlay = false; // Playing is allowed: the network was up when a list loaded.
    /**
     * Position (page * 10 + slot) of the station selected for playing, or -1.
     */
    int playingPosition = -1;
    private boolean showPageMessage = false; // The next announcement adds the lists' status.
    private boolean requestPending = false; // A list switch waits for the service.
    private boolean pausedOnPress = false; // A held arrow paused playback.
    private int sortIndex = -1; // Favorite marked for moving while reordering, or -1.

    private CustomApplication getApp() {
        return (CustomApplication) getApplication();
    }

    PlaylistManager getFavorites() {
        return getApp().getFavoritesStore();
    }

    // The station list store.
    StationPlaylistManager getStationStore() {
        return getApp().getStationStore();
    }

    boolean isFavoriteMode() {
        return getApp().favoritesOn;
    }

    boolean isPlaylistMode() {
        return getApp().isStationMode();
    }

    DigitPair getCurrentPosition() {
        return getApp().getCurrentStation();
    }

    private int getPageCount() {
        return getApp().getPageCount();
    }

    // Only the active list counts.
    private boolean isLoading() {
        return isFavoriteMode() ? getFavorites().loading : getStationStore().loading;
    }

    private boolean isListAvailable() {
        return isFavoriteMode() ? hasFavorites : hasStations;
    }

    // Drops the pending resume.
    void cancelPending() {
        wasPlaying = false;
    }

    // Lets the next dialog open.
    void resetEditState() {
        dialogOpen = false;
    }

    // Shows the current station again with no playback change, announcing it when asked.
    void showPreviousMenu(boolean announce) {
        showStation(getCurrentPosition(), announce, announce);
    }

    // Selects the current station again, and plays it only when autoplay is set.
    void restorePlayback(boolean autoplay) {
        playStation(getCurrentPosition(), autoplay, false);
    }

    /**
     * Empty text shows nothing. toast shows a centered toast; otherwise the text is spoken.
     */
    void showMessage(String text, boolean toast) {
        if (TextUtils.isEmpty(text)) return;
        if (toast) {
            ToastUtil.showCenteredToast(appContext, text);
        } else {
            speak(text);
        }
    }

    void showMessageRes(int resId) {
        showMessage(getString(resId), true);
    }

    // Speaks through the accessibility helper first, then through the keyboard broadcast.
    void speak(String text) {
        if (text == null) return;
        if (!AccessibilityHelper.announce(appContext, text)) {
            KeyboardBroadcasts.announceText(appContext, text);
        }
    }

    void showSound(int rawId) {
        getApp().playSound(rawId);
    }

    /**
     * Puts the screen in the loading state: no list is available and the row tells to wait.
     */
    void showBlockingWaitMsg(int resId) {
        hasFavorites = false;
        hasStations = false;
        autoPlay = false;
        showPageMessage = false;
        currentItemView.getTitleView().setText(R.string.msg_playlist_waiting);
        currentItemView.getSummaryView().setText(R.string.msg_playlist_loading);
        currentItemView.setContentDescription(getString(resId));
        updateItemColors(false, false, false);
        speak(getString(resId));
    }

    // Loads both lists while the waiting message repeats.
    private void startLoading() {
        showBlockingWaitMsg(R.string.msg_playlist_loading_description);
        getFavorites().loadFavorites();
        getStationStore().fetchPlaylist(getApp().isAltHostEnabled());
        repeatTimer.start(3000, 5000);
    }

    // Returns the color referenced with the specified resource ID.
    @TargetApi(Build.VERSION_CODES.M)
    private int resolveColor(int resourceId, int defaultColor) {
        if (appContext == null || resourceId < 0) return defaultColor;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // noinspection deprecation
            return appContext.getResources().getColor(resourceId);
        }
        return appContext.getResources().getColor(resourceId, appContext.getTheme());
    }

    // Disabled text for an empty slot, the checked color for the station selected for playing.
    private void updateItemColors(boolean selectable, boolean playable, boolean enabled) {
        int color = !selectable ? R.color.text_disabled_color : !playable ? R.color.text_color
                : enabled ? R.color.checked_color : R.color.checked_disabled_color;
        int fallback = selectable && playable ? Color.CYAN : Color.WHITE;
        currentItemView.getTitleView().setTextColor(resolveColor(color, fallback));
        currentItemView.getSummaryView().setTextColor(resolveColor(color, fallback));
    }

    /**
     * Shows the station at position in the row and, when asked, speaks it (with its list and page
     * when withPage is set). Returns true only when the position holds a station. Does nothing
     * while a dialog is open.
     */
    boolean showStation(DigitPair position, boolean announce, boolean withPage) {
        if (dialogOpen || position == null || currentItemView == null) return false;
        String status = null;
        if (announce && showPageMessage) {
            // The lists' status is added once, after loading or a list switch.
            String favoritesStatus = getFavorites().getStatusMessage();
            String playlistStatus = isPlaylistMode() ? getStationStore().getErrorMessage() : null;
            if (!TextUtils.isEmpty(favoritesStatus) && !TextUtils.isEmpty(playlistStatus)) {
                status = getString(R.string.msg_pattern_two_sentences, favoritesStatus, playlistStatus);
            } else if (!TextUtils.isEmpty(favoritesStatus)) {
                status = favoritesStatus;
            } else if (!TextUtils.isEmpty(playlistStatus)) {
                status = playlistStatus;
            } else if (isFavoriteMode() && !autoPlay) {
                status = getString(R.string.msg_playlist_loading_no_internet_connection);
            }
            showPageMessage = false;
        }
        Playlist page = getApp().getPage(position.tens);
        Credentials station = page != null ? page.getStation(position.units) : null;
        String name = station != null ? station.name : getString(R.string.msg_empty);
        String pageName = page != null ? page.name : getString(R.string.msg_page_title, position.tens + 1);
        String pageLine = getString(R.string.msg_page_name, pageName, position.tens + 1, getPageCount());
        currentItemView.getTitleView().setText(name);
        currentItemView.getSummaryView().setText(pageLine);
        currentItemView.setContentDescription(getString(R.string.msg_pattern_two_items, name, pageLine));
        updateItemColors(station != null, position.getValue() == playingPosition, mediaCallback.playing);
        if (announce) {
            String text = !withPage ? name : getString(isFavoriteMode() ? R.string.msg_favoritelist_station_title
                    : R.string.msg_playlist_station_title, getString(R.string.msg_pattern_two_items, pageName, name));
            speak(TextUtils.isEmpty(status) ? text : getString(R.string.msg_pattern_two_sentences, status, text));
        }
        return station != null;
    }

    /**
     * Sets the cursor range to the pages of the active list and puts the cursor on the current
     * station.
     */
    private void resetRange() {
        int count = getPageCount() * 10;
        navigator.setRange(count > 0 ? 0 : -1, count - 1, count > 0, false, stationListener);
        navigator.setStepListener(pageListener);
        navigator.setPosition(getCurrentPosition().getValue(), false, true);
    }

    // Pauses the playback if it is in progress; true when it was running.
    private boolean pausePlayback() {
        if (mediaController == null || !mediaCallback.playing) return false;
        mediaController.getTransportControls().pause();
        return true;
    }

    /**
     * Shows the station and selects it in the player, which starts it when autoplay is set and the
     * network was up. An empty slot is only shown. Ends a pending resume.
     */
    boolean playStation(DigitPair position, boolean autoplay, boolean announce) {
        wasPlaying = false;
        if (dialogOpen || mediaController == null || !showStation(position, announce, announce)) return false;
        Bundle extras = new Bundle();
        extras.putBoolean("autoplay", autoPlay && autoplay);
        mediaController.getTransportControls().playFromMediaId(String.valueOf(position.getValue()), extras);
        navigator.setPosition(position.getValue(), false, true);
        return true;
    }

    private boolean playCurrent(boolean autoplay) {
        return playStation(getCurrentPosition(), autoplay, true);
    }

    // Plays a search hit, announcing it with its list and page.
    boolean playSearchHit(DigitPair position, boolean autoplay) {
        return playStation(position, autoplay, true);
    }

    // Plays the station under the cursor, or stops the one playing.
    private void togglePlayback() {
        if (dialogOpen || mediaController == null) return;
        int sound = R.raw.disabled;
        if (mediaCallback.playing) {
            wasPlaying = false;
            mediaController.getTransportControls().stop();
            sound = R.raw.stop;
        } else if (autoPlay && isListAvailable() && playStation(new DigitPair(navigator.position), true, false)) {
            sound = R.raw.play;
        }
        showSound(sound);
    }

    // A step of the cursor: shows and speaks the station and plays it when playback was running.
    private void onCursorMoved(int position, int sound, float fraction, int edge, boolean withPage, boolean repeating) {
        if (isLoading() || !isListAvailable()) {
            showSound(R.raw.disabled);
            speak(getString(isLoading() ? R.string.msg_playlist_waiting : R.string.msg_empty));
            return;
        }
        DigitPair pair = new DigitPair(position);
        boolean resume = mediaCallback.playing || pausedOnPress;
        boolean station = showStation(pair, false, false);
        if (position == playingPosition) {
            showSound(R.raw.current);
        } else if (sound != 0) {
            showSound(sound);
        } else {
            getApp().playEffect(ScrollSoundPlayer.percentToPitch(fraction));
        }
        String text = currentItemView.getTitleView().getText().toString();
        if (withPage) text = currentItemView.getContentDescription().toString();
        speak(edge != 0 ? getString(R.string.msg_extreme_position, getString(edge), text) : text);
        // While a key is held only the row changes; the station is selected when it is let go.
        if (station && !repeating) {
            pausedOnPress = false;
            playStation(pair, resume, false);
        }
    }

    // A held arrow is let go: the station under the cursor is selected, unless an end of the list
    // already did it.
    private void onRepeatEnded(int position) {
        if (!isLoading() && (pausedOnPress || getCurrentPosition().getValue() != position)) {
            playStation(new DigitPair(position), pausedOnPress, false);
        }
        pausedOnPress = false;
    }

    /**
     * Listener for single-station steps (up and down).
     */
    private final KeyNavigator.PositionListener stationListener = new KeyNavigator.PositionListener() {
        @Override
        public void onMinReached(int oldPosition, int newPosition, int oldStep, int newStep) {
            onCursorMoved(newPosition, R.raw.scroll_home, 0f, R.string.msg_list_home, oldStep != newStep, false);
        }

        @Override
        public void onPositionChanged(int oldPosition, int newPosition, int oldStep, int newStep, float fraction, boolean repeating) {
            onCursorMoved(newPosition, 0, fraction, 0, oldStep != newStep, repeating);
        }

        @Override
        public void onRepeatFinished(int position, int step, boolean forward) {
            onRepeatEnded(position);
        }

        @Override
        public void onMaxReached(int oldPosition, int newPosition, int oldStep, int newStep) {
            onCursorMoved(newPosition, R.raw.scroll_end, 0f, R.string.msg_list_end, oldStep != newStep, false);
        }

        @Override
        public void onWrapSlotReached() {
        }

        @Override
        public void onRepeatStarted() {
            pausedOnPress = pausePlayback();
        }
    };

    /**
     * Listener for page steps (left and right). Steps that setPosition makes are already handled
     * by the station listener.
     */
    private final KeyNavigator.StepListener pageListener = new KeyNavigator.StepListener() {
        @Override
        public void onStepChanged(int oldStep, int newStep, int position, boolean fromPosition, boolean repeating) {
            if (fromPosition) return;
            onCursorMoved(position, newStep < oldStep ? R.raw.page_prev : R.raw.page_next, 0f, 0, true, repeating);
        }

        @Override
        public void onRepeatStarted() {
            pausedOnPress = pausePlayback();
        }

        @Override
        public void onMinStepReached(int step, int position, boolean fromPosition) {
            if (fromPosition) return;
            onCursorMoved(position, R.raw.scroll_home, 0f, R.string.msg_list_home, true, false);
        }

        @Override
        public void onMaxStepReached(int step, int position, boolean fromPosition) {
            if (fromPosition) return;
            onCursorMoved(position, R.raw.scroll_end, 0f, R.string.msg_list_end, true, false);
        }

        @Override
        public void onRepeatFinished(int step, int position, boolean forward) {
            onRepeatEnded(position);
        }
    };

    /**
     * Asks the player to switch to the station list (toList) or to the other list. The switch
     * ends when the session extras report it.
     */
    private void switchList(boolean toList) {
        if (requestPending || dialogOpen || mediaController == null) return;
        Bundle extras = new Bundle();
        if (toList) extras.putBoolean("is_favoritelist_mode", false);
        requestPending = true;
        showPageMessage = !getStationStore().loading;
        mediaController.getTransportControls().sendCustomAction(PlayerService.SWITCH_LIST_ACTION, extras);
    }

    /**
     * An empty query, or the autostart marker, plays the current station. A hit found while
     * favorites are shown switches to the station list first and plays the hit 1000 ms later.
     */
    private boolean handleSearch(String query) {
        if (dialogOpen) return false;
        if (!getStationStore().loading && !(TextUtils.isEmpty(query) || "xx123yy456zz".equals(query))) {
            StationPlaylistManager.SearchHit hit = getStationStore().findPage(query);
            if (hit != null) {
                if (isFavoriteMode()) {
                    switchList(true);
                    new Handler().postDelayed(new PlaySearchHitTask(this, hit), 1000);
                } else {
                    playSearchHit(hit.getPosition(), true);
                }
            } else {
                playCurrent(false);
                speak(getString(R.string.msg_search_result_empty, query));
            }
        } else {
            playCurrent(autoPlay);
        }
        return true;
    }

    // Reports an error of playing the current station.
    private void reportPlaybackError(String errorText) {
        Credentials station = getApp().getCurrentItem();
        if (station == null) return;
        getApp().getErrorReporter().reportError(station.name, station.url, mediaCallback.streamFormat,
                !TextUtils.isEmpty(mediaCallback.userAgent) ? mediaCallback.userAgent : PlayerService.getUserAgent(appContext),
                errorText, getApp().isAltHostEnabled());
    }

    // Bookkeeping after a dialog's show(): pauses playback (remembering it) and plays the sound.
    private boolean onDialogShown(boolean shown, int sound) {
        dialogOpen = shown;
        if (shown) {
            wasPlaying = pausePlayback() || wasPlaying;
            setTitle(null);
            if (sound != 0) showSound(sound);
        }
        return shown;
    }

    // The main menu (MENU).
    private void showMainMenu() {
        if (dialogOpen) return;
        String[] items = getResources().getStringArray(isFavoriteMode() ? R.array.menu_favoritelist_items
                : R.array.menu_alllist_items);
        // The last favorites item exports all stations, which only the develop mode offers.
        if (isFavoriteMode() && !getStationStore().developMode) items = Arrays.copyOf(items, items.length - 1);
        onDialogShown(listMenuDialog.show(this, null, items, -1), 0);
        listMenuDialog.listener = new ListMenuCallback(this);
    }

    // Mode 0: the sleep timer list. Mode 1: the autostart menu (on/off, time).
    void showListMenu(int mode) {
        if (dialogOpen) return;
        CustomApplication app = getApp();
        String[] items;
        String title;
        int checked;
        if (mode == 0) {
            items = getResources().getStringArray(R.array.menu_sleep_timer_items);
            title = getString(R.string.dialog_sleep_timer_title);
            checked = app.sleepTimer;
        } else {
            int autostartMode = app.getAutostartMode();
            items = Arrays.copyOf(getResources().getStringArray(R.array.menu_autostart_items), 2);
            if (Math.abs(autostartMode) == 1 || Math.abs(autostartMode) == 2) {
                items[0] = getString(R.string.menu_autostart_item_2, getString(Math.abs(autostartMode) == 2
                        ? R.string.dialog_autostart_mode_2 : R.string.dialog_autostart_mode_1),
                        app.autostartHours, app.autostartMinutes);
            }
            title = getString(R.string.dialog_autostart_title);
            checked = autostartMode > 0 ? 0 : -1;
        }
        onDialogShown(listMenuDialog.show(this, title, items, checked), 0);
        listMenuDialog.listener = new AutostartMenuCallback(this, mode);
    }

    // The autostart mode menu: once or every day.
    void showAutostartModeMenu() {
        if (dialogOpen) return;
        String[] items = {getString(R.string.dialog_autostart_mode_1), getString(R.string.dialog_autostart_mode_2)};
        onDialogShown(listMenuDialog.show(this, getString(R.string.dialog_autostart_mode_title), items,
                Math.abs(getApp().getAutostartMode()) == 2 ? 1 : 0), 0);
        listMenuDialog.listener = new AutostartModeMenuCallback(this);
    }

    void showAutostartTimerDialog() {
        if (dialogOpen) return;
        onDialogShown(timeDialog.show(this, getString(R.string.dialog_autostart_time_title),
                getApp().autostartHours, getApp().autostartMinutes), 0);
        timeDialog.listener = new AutostartTimeListener(this);
    }

    // Share the current station.
    void showShareDialog() {
        if (dialogOpen) return;
        DigitPair position = getCurrentPosition();
        Credentials station = getApp().getCurrentItem();
        if (station == null) {
            showSound(R.raw.unsuccess);
            return;
        }
        onDialogShown(confirmDialog.show(this, getString(R.string.dialog_share_title),
                getString(R.string.dialog_share_message, station.name)), R.raw.favorites_out_open);
        confirmDialog.listener = new ShareStationConfirmListener(this, position);
    }

    /**
     * Rename the selected favorite. added is set when the station was just added with no name,
     * which is then announced as added on cancel.
     */
    void showRenameDialog(boolean added) {
        if (dialogOpen) return;
        DigitPair position = new DigitPair(getFavorites().getSelection());
        Credentials station = getFavorites().getStation(position);
        if (station == null) {
            showSound(R.raw.unsuccess);
            return;
        }
        onDialogShown(editorDialog.show(this, getString(R.string.dialog_rename_title),
                TextUtils.isEmpty(station.name) ? getString(R.string.msg_station_noname) : station.name,
                getString(R.string.dialog_rename_hint), InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                100), R.raw.keyboard_active);
        editorDialog.listener = new RenameFavoriteListener(this, position, added, station);
    }

    // The alternative host switch (Slepsung launcher only).
    void showAltHostDialog() {
        if (dialogOpen) return;
        String title = getResources().getStringArray(R.array.menu_alllist_items)[3];
        onDialogShown(confirmDialog.show(this, title, getString(R.string.list_item_value, title,
                getString(getApp().altHostEnabled ? R.string.msg_disabled : R.string.msg_enabled))), 0);
        confirmDialog.listener = new AltHostPermissionListener(this);
    }

    // The list of playlist files to import from Backups/StreamRadio.
    void showImportFileList() {
        if (dialogOpen || fileDialog.showing) return;
        File directory = new File(AppUtils.getExternalFile("Backups"), "StreamRadio");
        if (!directory.exists() || !directory.isDirectory()) {
            directory.mkdirs();
        }
        ArrayList<File> files = PlaylistManager.findPlaylistFiles(directory);
        Collections.sort(files, new AppUtils.FileOrderComparator());
        fileDialog.context = this;
        fileDialog.files = files;
        fileDialog.baseDirectory = directory.getAbsolutePath();
        fileDialog.title = getString(R.string.dialog_import_file_list_title);
        fileDialog.listener = new PlaylistSelectListener(this, directory);
        fileDialog.show(getSupportFragmentManager(), fileDialog.getClass().getName());
        // The flag is cleared again when the dialog closes.
        fileDialog.showing = true;
        onDialogShown(true, 0);
    }

    // Add a station to the favorites by its URL.
    void showAddManuallyDialog() {
        if (dialogOpen) return;
        onDialogShown(editorDialog.show(this, getString(R.string.dialog_add_manually_title), null,
                getString(R.string.dialog_add_manually_hint), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                0), R.raw.keyboard_active);
        editorDialog.listener = new AddByUrlListener(this);
    }

    // Export the favorites (favoritesOnly) or the whole station list.
    void showExportDialog(boolean favoritesOnly) {
        if (dialogOpen) return;
        onDialogShown(confirmDialog.show(this, getString(R.string.dialog_export_favorites_title),
                getString(favoritesOnly ? R.string.dialog_export_favorites_message : R.string.dialog_export_all_message)),
                R.raw.favorites_out_open);
        confirmDialog.listener = new ExportConfirmListener(this, favoritesOnly);
    }

    // Clear all favorites.
    void showClearFavoritesDialog() {
        if (dialogOpen) return;
        onDialogShown(confirmDialog.show(this, getString(R.string.dialog_favorites_clear_title),
                getString(R.string.dialog_favorites_clear_message)), R.raw.favorites_out_open);
        confirmDialog.listener = new ClearFavoritesConfirmListener(this);
    }

    /**
     * Asks to import the whole file; the message names it relative to baseDirPath. Returns
     * whether the question opened.
     */
    boolean showImportFavoritesDialog(File file, String baseDirPath) {
        if (dialogOpen || file == null || !file.isFile()) return false;
        String name = file.getAbsolutePath();
        if (baseDirPath != null && name.startsWith(baseDirPath + File.separator)) {
            name = name.substring(baseDirPath.length() + 1);
        }
        confirmDialog.listener = new PermissionResultListener(this, file);
        return onDialogShown(confirmDialog.show(this, getString(R.string.dialog_import_favorites_title),
                getString(R.string.dialog_import_file_favorites_message, name)), R.raw.favorites_in_open);
    }

    /**
     * Asks to import the stations picked in the list. Returns whether the question opened.
     */
    boolean showImportStationsDialog(Credentials[] selected) {
        if (dialogOpen || selected == null || selected.length == 0) return false;
        confirmDialog.listener = new ImportStationsConfirmListener(this, selected);
        return onDialogShown(confirmDialog.show(this, getString(R.string.dialog_import_favorites_title),
                getResources().getQuantityString(R.plurals.dialog_import_stations_favorites_message,
                        selected.length, selected.length)), R.raw.favorites_in_open);
    }

    // The stations read from a file, to pick some for import.
    private void showImportStationList(Credentials[] stations) {
        if (dialogOpen || stationPicker.dialogShown) return;
        stationPicker.context = this;
        stationPicker.itemCount = stations.length;
        stationPicker.multiSelect = true;
        stationPicker.markedItems = new boolean[stations.length];
        stationPicker.title = getString(R.string.dialog_import_station_list_title);
        stationPicker.provider = new ImportStationItemProvider(this, stations.length, stations);
        stationPicker.listener = new ImportStationSelectListener(this, stations);
        stationPicker.show(getSupportFragmentManager(), stationPicker.getClass().getName());
        stationPicker.dialogShown = true;
        onDialogShown(true, 0);
    }

    /**
     * Long digit: only the current station can be added to (station list) or removed from
     * (favorites) the favorites, after a question. A station already in the favorites is
     * announced with its page and key.
     */
    private void toggleFavorite(int page, int slot) {
        if (dialogOpen) return;
        Playlist playlist = getApp().getPage(page);
        final Credentials station = playlist != null ? playlist.getStation(slot) : null;
        if (station == null) {
            showSound(R.raw.disabled);
            return;
        }
        if (getCurrentPosition().tens != page || getCurrentPosition().units != slot) {
            showMessageRes(R.string.msg_station_unselected);
        } else if (isPlaylistMode() && !getFavorites().containsUrl(station.url)) {
            onDialogShown(confirmDialog.show(this, getString(R.string.dialog_add_favorite_title),
                    getString(R.string.dialog_add_favorite_message, station.name)), R.raw.favorites_in_open);
            confirmDialog.listener = new AddFavoriteConfirmListener(this, station);
        } else if (isFavoriteMode()) {
            onDialogShown(confirmDialog.show(this, getString(R.string.dialog_remove_favorite_title),
                    getString(R.string.dialog_remove_favorite_message, station.name)), R.raw.favorites_out_open);
            confirmDialog.listener = new RemoveFavoriteConfirmListener(this);
        } else {
            DigitPair position = getFavorites().findPosition(station.url);
            speak(getString(R.string.dialog_favorite_exists, position.tens + 1, (position.units + 1) % 10));
        }
    }

    // Back while reordering: keep the new order or go back to the old one.
    private void showSortConfirm() {
        if (dialogOpen) return;
        onDialogShown(confirmDialog.show(this, getString(R.string.dialog_sort_favorites_title),
                getString(R.string.dialog_sort_favorites_message)), R.raw.sort_open);
        confirmDialog.listener = new SortConfirmListener(this);
    }

    // Leaves the reorder mode.
    void refreshList() {
        sortIndex = -1;
        resetRange();
        showStation(getCurrentPosition(), false, false);
    }

    /**
     * Center while reordering: marks the station under the cursor, unmarks it, or moves the
     * marked one to the cursor.
     */
    private void markForSort(int position) {
        Credentials station = getFavorites().getStation(new DigitPair(position));
        if (station == null) {
            showSound(R.raw.disabled);
        } else if (sortIndex < 0 || sortIndex == position) {
            sortIndex = sortIndex < 0 ? position : -1;
            speak(getString(sortIndex < 0 ? R.string.favoritelist_sorting_unmarked
                    : R.string.favoritelist_sorting_marked, station.name));
        } else {
            int target = getFavorites().moveStation(sortIndex, position);
            if (target < 0) {
                showSound(R.raw.disabled);
                return;
            }
            sortIndex = -1;
            getApp().selectStation(new DigitPair(target));
            resetRange();
            showSound(R.raw.sort_complete);
            showStation(getCurrentPosition(), true, false);
        }
    }

    // The current station: name, stream title and address.
    private void showInfoList() {
        if (dialogOpen) return;
        Credentials station = getApp().getCurrentItem();
        if (station == null) {
            showSound(R.raw.unsuccess);
            return;
        }
        String[] rows = TextUtils.isEmpty(mediaCallback.title) ? new String[]{station.name, station.url}
                : new String[]{station.name, mediaCallback.title, station.url};
        onDialogShown(infoDialog.show(this, station.name, rows), 0);
        infoDialog.dismissListener = new StationInfoDismissListener(this);
    }

    // Opens the search screen over the station list.
    private void showSearch() {
        if (dialogOpen || getStationStore().loading || getStationStore().stationCount <= 0 || getFavorites().editing) {
            showSound(R.raw.disabled);
            return;
        }
        Intent intent = new Intent(this, SearchActivity.class);
        intent.setAction(SearchActivity.ACTION_SELECT_STATION);
        intent.putExtra("current_playlist_station_id", getStationStore().getPosition().getValue());
        intent.putExtra("request_code", REQUEST_SEARCH);
        wasPlaying = mediaCallback.playing || wasPlaying;
        setTitle(null);
        startActivity(intent);
    }

    // The result of the search screen.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectRequest(SearchActivity.SelectRequest request) {
        if (request == null || request.requestCode != REQUEST_SEARCH) return;
        // The search screen drops the favorites listener when it closes.
        getFavorites().listener = favoritesListener;
        hasFavorites = getFavorites().stationCount > 0;
        int page = Math.max(0, Math.min(request.stationId / 10, getStationStore().pages.size() - 1));
        int slot = Math.max(0, Math.min(request.stationId % 10, 9));
        getStationStore().setPosition(new DigitPair(page, slot));
        setTitle(R.string.app_name);
        if (request.selected && isFavoriteMode()) {
            // The station list shows the chosen station once the switch ends.
            wasPlaying = false;
            switchList(true);
            return;
        }
        resetRange();
        showStation(getCurrentPosition(), true, true);
        if (request.selected) {
            wasPlaying = false;
        } else {
            restorePlayback(request.autoplay || wasPlaying);
        }
    }

    @Override
    public void onKeyEvent(int action, int keyCode, boolean longPress) {
        if (action != KeyEvent.ACTION_UP) return;
        if (isLoading()) {
            // While the active list loads every key only tells to wait.
            speak(getString(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_CALL
                    ? R.string.msg_playlist_loading_description : R.string.msg_playlist_waiting));
            showSound(R.raw.disabled);
            return;
        }
        boolean sorting = isFavoriteMode() && getFavorites().editing;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Keys 1 to 9 are slots 0 to 8, key 0 is slot 9.
            int slot = (keyCode - KeyEvent.KEYCODE_0 + 9) % 10;
            int page = Math.max(navigator.position, 0) / 10;
            if (sorting || !isListAvailable()) {
                showSound(R.raw.disabled);
            } else if (longPress) {
                toggleFavorite(page, slot);
            } else if (playStation(new DigitPair(page, slot), true, false)) {
                showSound(R.raw.play);
                speak(currentItemView.getTitleView().getText().toString());
            } else {
                showSound(R.raw.disabled);
            }
            return;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (sorting) {
                    showSortConfirm();
                } else if (longPress) {
                    // Long Back in the favorites starts reordering them.
                    if (isFavoriteMode() && hasFavorites && getFavorites().beginEditing()) {
                        wasPlaying = pausePlayback() || wasPlaying;
                        sortIndex = -1;
                        showSound(R.raw.sort_open);
                        speak(getString(R.string.msg_favoritelist_sorting_start));
                    } else {
                        showSound(R.raw.disabled);
                    }
                } else if (getFavorites().loading || getStationStore().loading) {
                    speak(getString(R.string.msg_playlist_loading_description));
                } else {
                    finish();
                }
                break;
            case KeyEvent.KEYCODE_CALL:
                if (!isListAvailable()) {
                    showSound(R.raw.disabled);
                } else if (longPress) {
                    showInfoList();
                } else {
                    // The stream title, else the station name.
                    Credentials station = getApp().getCurrentItem();
                    speak(!TextUtils.isEmpty(mediaCallback.title) ? mediaCallback.title
                            : station != null ? station.name : getString(R.string.msg_empty));
                }
                break;
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_POUND:
                if (sorting || !isListAvailable() || mediaController == null) {
                    showSound(R.raw.disabled);
                } else if (longPress) {
                    // The first or the last station.
                    navigator.setPosition(keyCode == KeyEvent.KEYCODE_STAR ? 0 : navigator.maxValue, true, true);
                } else {
                    mediaController.getTransportControls().sendCustomAction(keyCode == KeyEvent.KEYCODE_STAR
                            ? PlayerService.ACTION_PREVIOUS : PlayerService.ACTION_NEXT, new Bundle());
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (sorting) {
                    if (!longPress) markForSort(navigator.position);
                } else if (!longPress) {
                    togglePlayback();
                } else if (isPlaylistMode() && !hasFavorites) {
                    speak(getString(R.string.msg_favoritelist_loading_list_empty));
                } else if ((isFavoriteMode() && getStationStore().loading) || (isPlaylistMode() && getFavorites().loading)) {
                    speak(getString(R.string.msg_playlist_loading_description));
                } else {
                    switchList(false);
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (sorting) {
                    showSound(R.raw.disabled);
                } else if (longPress) {
                    showSearch();
                } else {
                    showMainMenu();
                }
                break;
            case KeyEvent.KEYCODE_F1:
                if (!longPress) AppUtils.goHome(appContext);
                break;
            default:
                // The arrows come here only while no list is shown.
                showSound(R.raw.disabled);
                speak(getString(R.string.msg_empty));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners read this captured intent; the activity's own intent is replaced, so the
        // start request is handled once.
        final Intent intent = getIntent();
        setIntent(new Intent());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The autostart alarm plays over the lock screen.
        if (intent != null && MainBroadcastReceiver.PLAY_ACTION.equals(intent.getAction())
                && "xx123yy456zz".equals(intent.getStringExtra("STATION_NAME"))) {
            AlarmScheduler.enableOnLockScreen(this);
        }
        setContentView(R.layout.search_agm_uniwa);
        appContext = getApplicationContext();
        rootLayout = findViewById(R.id.llSearchRoot);
        currentItemView = (TwoLineListItem) LayoutInflater.from(this).inflate(
                R.layout.list_item_2_agm_uniwa, rootLayout, false);
        currentItemView.setFocusable(true);
        currentItemView.setFocusableInTouchMode(true);
        // Children are made non-focusable so the whole row takes focus as one item.
        for (int i = 0; i < currentItemView.getChildCount(); i++) {
            View childView = currentItemView.getChildAt(i);
            childView.setFocusable(false);
            childView.setFocusableInTouchMode(false);
        }
        rootLayout.addView(currentItemView);
        navigator.setKeyListener(this);
        // Create a service connection listener.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                playerBinder = (PlayerService.PlayerBinder) iBinder;
                // Any failure leaves the controller null, which every controller call checks.
                try {
                    mediaController = new MediaControllerCompat(appContext, playerBinder.getSessionToken());
                    mediaController.registerCallback(mediaCallback);
                    mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
                    mediaCallback.onMetadataChanged(mediaController.getMetadata());
                    mediaCallback.onExtrasChanged(mediaController.getExtras());
                    serviceBound = true;
                } catch (Exception e) {
                    mediaController = null;
                    serviceBound = false;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                playerBinder = null;
                serviceBound = false;
                if (mediaController != null) {
                    mediaController.unregisterCallback(mediaCallback);
                    mediaController = null;
                }
            }
        };
        // Repeats the waiting message while the active list loads, and stops itself after.
        repeatTimer = new PeriodicHandler(new Runnable() {
            @Override
            public void run() {
                if (isLoading()) {
                    speak(getString(R.string.msg_playlist_waiting));
                } else if (repeatTimer.running) {
                    repeatTimer.stop();
                }
            }
        });
        favoritesListener = new PlaylistManager.PlaylistListener() {
            @Override
            public void onRefresh() {
                onListLoaded(intent, true);
            }

            /**
             * Results of the favorites changes. 1: a station added (or named after adding), 3: a
             * station added with no name, which is then named; 4: removed, 5: a file read for
             * picking, 2/6/7: imported, cleared, renamed; 0: failed.
             */
            @Override
            public void onLoaded(int result, Credentials[] stations) {
                if (repeatTimer != null && repeatTimer.running) repeatTimer.stop();
                hasFavorites = getFavorites().stationCount > 0;
                boolean resume = false;
                if (result == 1 && stations != null && stations.length == 1) {
                    DigitPair position = getFavorites().findPosition(stations[0].url);
                    showMessage(getString(R.string.dialog_add_favorite_success, stations[0].name,
                            position.tens + 1, (position.units + 1) % 10), false);
                    showSound(R.raw.favorites_in_success);
                    resume = true;
                } else if (result == 3 && stations != null && stations.length == 1) {
                    DigitPair position = getFavorites().findPosition(stations[0].url);
                    if (!position.isUnset()) {
                        getFavorites().setSelection(position);
                        resetRange();
                        showRenameDialog(true);
                        return;
                    }
                    wasPlaying = false;
                } else if (result == 4) {
                    showMessage(getString(R.string.dialog_result_success), true);
                    showSound(R.raw.favorites_out_success);
                    resume = true;
                } else if (result == 5 && stations != null && stations.length > 0) {
                    showImportStationList(stations);
                    return;
                } else if (result != 0) {
                    showMessage(getString(R.string.dialog_result_success), true);
                    showSound(R.raw.favorites_in_success);
                    resume = result == 7;
                    if (!resume) wasPlaying = false;
                } else {
                    showMessage(getString(R.string.dialog_result_unsuccess), true);
                    showSound(R.raw.unsuccess);
                    wasPlaying = false;
                }
                // With no favorites left the station list is shown.
                if (isFavoriteMode() && !hasFavorites) {
                    wasPlaying = false;
                    switchList(true);
                    return;
                }
                resetRange();
                if (resume) {
                    restorePlayback(wasPlaying);
                } else {
                    showStation(getCurrentPosition(), false, false);
                }
            }

            @Override
            public void onSaved(boolean success) {
                onExported(success);
            }
        };
        getFavorites().listener = favoritesListener;
        getStationStore().listener = new StationPlaylistManager.PlaylistListener() {
            @Override
            public void onPlaylistUpdated() {
                onListLoaded(intent, false);
            }

            @Override
            public void onPlaylistLoaded(boolean fileChanged) {
                onExported(fileChanged);
            }
        };
        // Listen for the local play and stop requests.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (context == null || intent == null) return;
                String action = intent.getAction();
                if (MainBroadcastReceiver.PLAY_ACTION.equals(action)) {
                    if (intent.hasExtra("STATION_NAME")) {
                        handleSearch(intent.getStringExtra("STATION_NAME"));
                    } else {
                        playCurrent(true);
                    }
                } else if (MainBroadcastReceiver.STOP_ACTION.equals(action)) {
                    if (getStationStore().loading || getFavorites().loading) {
                        speak(getString(R.string.msg_playlist_loading_description));
                    } else {
                        finish();
                    }
                } else if (MainBroadcastReceiver.PLAY_STOP_ACTION.equals(action)) {
                    togglePlayback();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainBroadcastReceiver.PLAY_ACTION);
        filter.addAction(MainBroadcastReceiver.PLAY_STOP_ACTION);
        filter.addAction(MainBroadcastReceiver.STOP_ACTION);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);
        EventBus.getDefault().register(this);
        // Loading starts after the first layout pass, unless the active list is loading already.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                currentItemView.requestFocus();
                if (!isLoading()) startLoading();
            }
        });
        setTitle(null);
    }

    /**
     * One of the lists (favorites or not) has loaded. The first one to finish starts and binds the
     * player. The active one is shown, or carries out the start request.
     */
    private void onListLoaded(final Intent intent, boolean favorites) {
        boolean otherLoading = favorites ? getStationStore().loading : getFavorites().loading;
        if (!otherLoading && repeatTimer != null && repeatTimer.running) repeatTimer.stop();
        if (!autoPlay) autoPlay = getStationStore().isNetworkAvailable();
        hasFavorites = getFavorites().stationCount > 0;
        hasStations = getStationStore().stationCount > 0;
        if (otherLoading) {
            if (!AppUtils.isServiceRunning(appContext)) {
                PlayerService.start(appContext);
            }
            appContext.bindService(new Intent(appContext, PlayerService.class), serviceConnection, Context.BIND_IMPORTANT);
        }
        if (favorites != isFavoriteMode()) return;
        final boolean play = intent != null && MainBroadcastReceiver.PLAY_ACTION.equals(intent.getAction())
                && intent.hasExtra("STATION_NAME");
        // Posted, so the player is bound when the station is selected.
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFavoriteMode() && !hasFavorites) {
                    switchList(true);
                    return;
                }
                showPageMessage = true;
                resetRange();
                if (play) {
                    handleSearch(isFavoriteMode() ? null : intent.getStringExtra("STATION_NAME"));
                } else if (mediaCallback.connecting) {
                    mediaCallback.connecting = false;
                    playCurrent(true);
                } else {
                    showStation(getCurrentPosition(), true, true);
                }
            }
        }, 500);
    }

    // The result of an export.
    private void onExported(boolean success) {
        if (success) {
            showMessage(getString(R.string.dialog_result_success), true);
            showSound(R.raw.success);
            restorePlayback(wasPlaying);
        } else {
            showMessage(getString(R.string.dialog_result_unsuccess), true);
            showSound(R.raw.unsuccess);
            wasPlaying = false;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        getFavorites().listener = null;
        getStationStore().listener = null;
        if (repeatTimer != null && repeatTimer.running) repeatTimer.stop();
        repeatTimer = null;
        playerBinder = null;
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
        }
        mediaController = null;
        // Unbinds only after a successful connection.
        if (serviceBound) {
            appContext.unbindService(serviceConnection);
        }
        serviceBound = false;
        if (AppUtils.isServiceRunning(appContext)) {
            PlayerService.stop(appContext);
        }
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The navigator sees every key first.
        return navigator != null && navigator.onKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return navigator != null && navigator.onKey(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return navigator != null && navigator.onKey(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        KeyboardBroadcasts.broadcastTalkbackSwipes(appContext);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The favorites listener may have been dropped by the search screen.
        getFavorites().listener = favoritesListener;
        KeyboardBroadcasts.broadcastKeyboardNavigation(appContext);
        KeyboardBroadcasts.setSpecialKeys(appContext, true, true, true, false);
    }

    // A callback for receiving media events.
    final class MediaCallback extends MediaControllerCompat.Callback {
        String title = null;
        String streamFormat = null;
        String userAgent = null;
        boolean playing = false;
        boolean timerRunning = false; // The sleep timer counts down.
        boolean connecting = false;

        @Override
        public void onExtrasChanged(Bundle extras) {
            super.onExtrasChanged(extras);
            if (extras == null) return;
            // Only one key is read per bundle.
            if (extras.containsKey("is_show_message_when_list_mode_changes")) {
                // The list switch has ended.
                requestPending = false;
                hasFavorites = getFavorites().stationCount > 0;
                resetRange();
                showStation(getCurrentPosition(), extras.getBoolean("is_show_message_when_list_mode_changes"), true);
            } else if (extras.containsKey("sleep_timer_remaining_sec")) {
                timerRunning = extras.getInt("sleep_timer_remaining_sec") >= 0;
            } else if (extras.containsKey("stream_format")) {
                streamFormat = extras.getString("stream_format");
            } else if (extras.containsKey("user_agent")) {
                userAgent = extras.getString("user_agent");
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            if (metadata != null) {
                title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            if (state == null) return;
            playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
            // The playing station is shown checked.
            if (playing) playingPosition = getCurrentPosition().getValue();
            if (state.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS
                    || state.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT) {
                // The player moved to another station (* and #): the cursor follows.
                navigator.setPosition(getCurrentPosition().getValue(), false, true);
            } else if (state.getState() == PlaybackStateCompat.STATE_CONNECTING) {
                // A start request from outside: the current station is played once loaded.
                connecting = true;
            }
            if (!isLoading() && navigator.position >= 0) {
                showStation(new DigitPair(navigator.position), false, false);
            }
            if (state.getState() == PlaybackStateCompat.STATE_ERROR) {
                CharSequence errorMessage = state.getErrorMessage();
                reportPlaybackError(errorMessage != null ? errorMessage.toString() : "TYPE_UNKNOWN");
            }
        }
    }
}
