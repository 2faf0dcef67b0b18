/*
 * Provides a keyboard-driven, spoken station search screen with two modes that share one root
 * layout: a seek field whose text narrows allStations into filteredStations, and a single list row
 * that the activity-level KeyNavigator moves through filteredStations by row and by page of ten
 * ids. Which of seekBar and currentItemView is non-null tells the mode, and createSeekField and
 * createItemView swap them. Each move pauses the player through a MediaControllerCompat bound to
 * PlayerService, binds and announces the row, plays a cue, and may restart playback on the new row
 * through playingStationId. onKeyEvent handles key releases from both navigators. Leaving posts a
 * SelectRequest on the EventBus half a second before finish.
 */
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
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.PlayerService;
import com.oblenex.streamradio.R;
import com.oblenex.streamradio.TwoLineListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import unnamed.AccessibilityHelper;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.Credentials;
import unnamed.DigitPair;
import unnamed.DisplayItem;
import unnamed.KeyNavigator;
import unnamed.KeyboardBroadcasts;
import unnamed.PermissionDialog;
import unnamed.Playlist;
import unnamed.PlaylistManager;
import unnamed.ScrollSoundPlayer;
import unnamed.StationSimple;
import unnamed.WordNavigator;

/**
 * Registers itself as the KeyEventListener of both the activity-level navigator and the seek
 * field's own navigator, so onKeyEvent checks which mode is active before it acts on a key.
 */
public class SearchActivity extends BaseActivity implements KeyNavigator.KeyEventListener {

    /**
     * Only an intent with this action fills allStations from the station store and reads the
     * initial station id and request code; any other intent starts with an empty station array.
     */
    public final static String ACTION_SELECT_STATION = CustomApplication.PACKAGE_NAME + ".action.SELECT_STATION";

    private LinearLayout rootLayout; // The layout containing the station item.
    private TwoLineListItem currentItemView; // The current station item view.

    /**
     * Non-null only in seek mode: createItemView sets it to null and createSeekField fills it, and
     * many key branches use this null check to tell the two modes apart.
     */
    EditText seekBar;

    private PlayerService.PlayerBinder playerBinder; // The player service binder.
    private ServiceConnection serviceConnection; // The service connection.
    /**
     * Set from the result of bindService in the posted setup and again on connection; onDestroy
     * unbinds only while it is true.
     */
    private boolean serviceBound = false; // Checks if the current service is bound.
    /**
     * Null until onServiceConnected succeeds, and null again after a disconnect or destroy;
     * pausePlayback and playCurrent return false while it is null.
     */
    MediaControllerCompat mediaController; // A playback controller for the service.
    /**
     * Created together with the activity, so its playing, title, format and user-agent fields can
     * be read before any connection; they keep their defaults until the controller seeds them.
     */
    private final PlaybackCallback mediaCallback = new PlaybackCallback();

    private final KeyInputReceiver keyReceiver = new KeyInputReceiver(); // A local keyboard receiver.
    /**
     * Kept across key presses; before each move the arrow handlers resync it with the field text
     * and the cursor.
     */
    private final WordNavigator textSeeker = new WordNavigator(); // A finder for words in the edit text.

    // Keyboard navigation instance.
    KeyNavigator navigator = KeyNavigator.forKeys(new int[]{
            KeyEvent.KEYCODE_BACK, // Back
            KeyEvent.KEYCODE_CALL, // Call
            KeyEvent.KEYCODE_0, // 0
            KeyEvent.KEYCODE_5, // 5
            KeyEvent.KEYCODE_8, // 8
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

    // Favorites callback.
    private PlaylistManager.PlaylistListener favoriteCallback = null;

    // Seek field related variables.
    StationSimple[] allStations = null; // All stations.
    /**
     * The list that the row navigator walks: navigator.position indexes into it, and it holds
     * either a copy of allStations or the subset kept by filterStations.
     */
    StationSimple[] filteredStations = null; // Filtered stations.
    /**
     * closeSearch sends this back unchanged, so leaving without a choice reports the station the
     * caller started with.
     */
    private int initialStationId = -1; // The station ID of the current playlist.
    /**
     * Copied into every SelectRequest so the receiver can match the reply to its request; it is -1
     * when the intent lacked the extra.
     */
    int requestCode = -1; // A request code for search.
    private PermissionDialog dialogManager = PermissionDialog.create(); // Manager of dialogs.
    /**
     * True while the favorite dialog is showing. It blocks a second dialog and makes playCurrent
     * refuse, and both dialog outcomes clear it.
     */
    boolean addingFavorite = false; // Checks if we are adding a favorite.
    /**
     * Holds a station id as returned by getStationId and bindStationView, or -1 when no station
     * is selected for playing. id / 10 is compared with page steps; for
     * example, id 47 lies on page 4.
     */
    int playingStationId = -1; // The last played station.
    /**
     * Kept so that a recreated seek field shows the earlier query; key 0 clears it after widening
     * the list back to all stations.
     */
    String searchText = null; // Entered text into edit text.
    /**
     * True only while filterStations runs; during that time the seek field's TextWatcher restores
     * the previous text instead of filtering again.
     */
    boolean suppressTextChange = false; // Indicates whether to suppress text change.
    /**
     * The favorite flow sets this to whether the dialog paused playback and later hands it to
     * playCurrent, so playback resumes only if it had been running.
     */
    boolean autoplay = false; // Indicates requested autoplay.

    /**
     * closeSearch and the menu selection set this just before finish; later close or menu requests
     * then return early, so only one SelectRequest is posted.
     */
    private boolean finishing = false; // Finishing process indicator.

    /**
     * Set to this activity in onCreate; announceResource and resolveColor check it for null before
     * they resolve strings or colors.
     */
    Context context;

    /**
     * Handles single-row moves. When the list is not empty, each move callback pauses playback,
     * rebinds the row, sets its description and plays a cue. The ends add the home or end text,
     * and playback restarts on the new row when this press paused it.
     */
    private final KeyNavigator.PositionListener listNavigationListener = new KeyNavigator.PositionListener() {
        // Whether the playback was paused when the key was pressed.
        private boolean pausedOnPress = false;

        @Override
        public final void onMinReached(int oldPosition, int pos, int oldStep, int newStep) {
            // An empty filtered list gets only a spoken notice; nothing is paused or bound.
            if (filteredStations == null || filteredStations.length <= 0) {
                announceResource(R.string.msg_search_select_empty);
                return;
            }
            // pausePlayback returns true only when it actually sent a pause, so paused records
            // whether something was playing before this move.
            boolean paused = pausePlayback();
            int id = bindStationView(pos);
            DisplayItem disp = describeStation(pos, false);
            // On the first row the description is wrapped in the extreme-position text with the
            // home label, so a screen reader hears both.
            currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                    context.getString(R.string.msg_list_home), disp.toString()));
            ((CustomApplication) getApplication()).playSound(
                    id == playingStationId ? R.raw.current : R.raw.scroll_home);
            announce(disp.toString());
            // pausedOnPress is set by onRepeatStarted, so a press that began during playback also
            // restarts playback on the new row.
            if (pausedOnPress || paused) {
                playingStationId = id;
                playCurrent(true);
            }
        }

        @Override
        public final void onPositionChanged(int oldPosition, int pos, int oldStep, int newStep, float percent, boolean repeating) {
            if (filteredStations == null || filteredStations.length <= 0) {
                announceResource(R.string.msg_search_select_empty);
                return;
            }
            boolean paused = pausePlayback();
            int id = bindStationView(pos);
            DisplayItem disp = describeStation(pos, false);
            currentItemView.setContentDescription(disp.toString());
            // The current cue marks the playing station's row; every other row gets a tone whose
            // pitch comes from percent through ScrollSoundPlayer.percentToPitch.
            if (id == playingStationId) {
                ((CustomApplication) getApplication()).playSound(R.raw.current);
            } else {
                ((CustomApplication) getApplication()).playEffect(ScrollSoundPlayer.percentToPitch(percent));
            }
            announce(disp.toString());
            // While the key repeats playback stays paused; only a single move restarts it.
            if (!repeating) {
                if (paused) {
                    playingStationId = id;
                    playCurrent(true);
                }
            }
        }

        @Override
        public final void onRepeatFinished(int position, int step, boolean forward) {
            if (filteredStations == null || filteredStations.length <= 0) {
                announceResource(R.string.msg_search_select_empty);
                return;
            }
            // Here the selected position arrives first, while the other callbacks get it second.
            int id = bindStationView(position);
            DisplayItem disp = describeStation(position, false);
            // The forward and backward branches differ only in the order of the max and min checks.
            // That order matters only when position is both the first and last row: the forward
            // branch then uses the end text, the backward one the home text. The "current" cue needs
            // both conditions: the row is the playing station and playback was not paused by this
            // press.
            if (forward) {
                if (navigator.isMaxValue(position)) {
                    currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                            context.getString(R.string.msg_list_end), disp.toString()));
                    ((CustomApplication) getApplication()).playSound(
                            !pausedOnPress && id == playingStationId ? R.raw.current : R.raw.scroll_end);
                } else if (navigator.isMinValue(position)) {
                    currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                            context.getString(R.string.msg_list_home), disp.toString()));
                    ((CustomApplication) getApplication()).playSound(
                            !pausedOnPress && id == playingStationId ? R.raw.current : R.raw.scroll_home);
                } else {
                    currentItemView.setContentDescription(disp.toString());
                }
            } else {
                if (navigator.isMinValue(position)) {
                    currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                            context.getString(R.string.msg_list_home), disp.toString()));
                    ((CustomApplication) getApplication()).playSound(
                            !pausedOnPress && id == playingStationId ? R.raw.current : R.raw.scroll_home);
                } else if (navigator.isMaxValue(position)) {
                    currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                            context.getString(R.string.msg_list_end), disp.toString()));
                    ((CustomApplication) getApplication()).playSound(
                            !pausedOnPress && id == playingStationId ? R.raw.current : R.raw.scroll_end);
                } else {
                    currentItemView.setContentDescription(disp.toString());
                }
            }
            // Rows at either end get their description set here but are not spoken; only middle
            // rows are announced.
            if (!navigator.isMinValue(position) && !navigator.isMaxValue(position)) {
                announce(disp.toString());
            }
            // At either end the press flag is dropped, so this callback restarts nothing there. On
            // a middle row, a press that paused playback restarts it on the row where the repeat
            // stopped.
            if (navigator.isMinValue(position) || navigator.isMaxValue(position)) {
                pausedOnPress = false;
            }
            if (pausedOnPress) {
                pausedOnPress = false;
                playingStationId = id;
                playCurrent(true);
            }
        }

        @Override
        public final void onMaxReached(int oldPosition, int pos, int oldStep, int newStep) {
            if (filteredStations == null || filteredStations.length <= 0) {
                announceResource(R.string.msg_search_select_empty);
                return;
            }
            boolean paused = pausePlayback();
            int id = bindStationView(pos);
            DisplayItem disp = describeStation(pos, false);
            currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                    context.getString(R.string.msg_list_end), disp.toString()));
            ((CustomApplication) getApplication()).playSound(
                    id == playingStationId ? R.raw.current : R.raw.scroll_end);
            announce(disp.toString());
            if (pausedOnPress || paused) {
                playingStationId = id;
                playCurrent(true);
            }
        }

        @Override
        public final void onRepeatStarted() {
            if (filteredStations == null || filteredStations.length <= 0) {
                announceResource(R.string.msg_search_select_empty);
                return;
            }
            // Records whether this press paused playback, for use by onMinReached and
            // onRepeatFinished.
            pausedOnPress = pausePlayback();
        }

        @Override
        public final void onWrapSlotReached() {
            // Clearing the list returns to the seek field. playingStationId is dropped so no row is
            // shown as playing.
            pausePlayback();
            playingStationId = -1;
            pausedOnPress = false;
            createSeekField();
        }
    };

    /**
     * Listener for page jumps. A page is compared with playingStationId / 10 rounded down, so station
     * id 47 counts as being on page 4 and no station (-1) on none.
     */
    private final KeyNavigator.StepListener pageNavigationListener = new KeyNavigator.StepListener() {
        // Whether the playback was paused when the key was pressed.
        private boolean pausedOnPress = false;

        @Override
        public final void onStepChanged(int oldStep, int newStep, int curPos, boolean fromPosition, boolean repeating) {
            // Page moves made by setPosition are ignored entirely, with no sound and no announcement.
            if (fromPosition) return;
            if (filteredStations == null || filteredStations.length <= 0) {
                announceResource(R.string.msg_search_select_empty);
                return;
            }
            // A page jump pauses and rebinds like a row move; curPos is the row passed along with
            // newStep.
            boolean paused = pausePlayback();
            int id = bindStationView(curPos);
            DisplayItem disp = describeStation(curPos, false);
            // The cue is "current" when the target page holds the playing station. Otherwise it is
            // page_prev when newStep < oldStep and page_next in all other cases.
            currentItemView.setContentDescription(disp.toString());
            ((CustomApplication) getApplication()).playSound(
                    newStep == Math.floorDiv(playingStationId, 10) ? R.raw.current :
                            newStep < oldStep ? R.raw.page_prev : R.raw.page_next);
            announce(disp.toString());
            // Playback restarts on the new page only when the key is not repeating.
            if (!repeating && paused) {
                playingStationId = id;
                playCurrent(true);
            }
        }

        @Override
        public final void onMinStepReached(int minStep, int stepPos, boolean fromPosition) {
            // Returns early on fromPosition, as onStepChanged does.
            if (fromPosition) return;
            if (filteredStations == null || filteredStations.length <= 0) {
                announceResource(R.string.msg_search_select_empty);
                return;
            }
            boolean paused = pausePlayback();
            int id = bindStationView(stepPos);
            DisplayItem disp = describeStation(stepPos, false);
            // The first page need not begin at the first row, so the home text is added only when
            // stepPos is also the minimum position. The cue compares the page with
            // Math.floorDiv(playingStationId, 10); for example, id 7 is on page 0.
            if (navigator.isMinValue(stepPos)) {
                currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                        context.getString(R.string.msg_list_home), disp.toString()));
            } else {
                currentItemView.setContentDescription(disp.toString());
            }
            ((CustomApplication) getApplication()).playSound(
                    minStep == Math.floorDiv(playingStationId, 10) ? R.raw.current : R.raw.scroll_home);
            announce(disp.toString());
            if (pausedOnPress || paused) {
                playingStationId = id;
                playCurrent(true);
            }
        }

        @Override
        public final void onMaxStepReached(int maxStep, int position, boolean fromPosition) {
            if (fromPosition) return;
            if (filteredStations == null || filteredStations.length <= 0) {
                announceResource(R.string.msg_search_select_empty);
                return;
            }
            boolean paused = pausePlayback();
            int id = bindStationView(position);
            DisplayItem disp = describeStation(position, false);
            // The end text is added only when position is also the last row; the current cue plays
            // when maxStep holds the playing station, for example id 53 with maxStep 5.
            if (navigator.isMaxValue(position)) {
                currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                        context.getString(R.string.msg_list_end), disp.toString()));
            } else {
                currentItemView.setContentDescription(disp.toString());
            }
            ((CustomApplication) getApplication()).playSound(
                    maxStep == Math.floorDiv(playingStationId, 10) ? R.raw.current : R.raw.scroll_end);
            announce(disp.toString());
            if (pausedOnPress || paused) {
                playingStationId = id;
                playCurrent(true);
            }
        }

        // Unlike the other step callbacks, this one has no fromPosition check. The forward and
        // backward branches test the max and min steps in opposite order.
        @Override
        public final void onRepeatFinished(int step, int position, boolean forward) {
            if (filteredStations == null || filteredStations.length <= 0) {
                announceResource(R.string.msg_search_select_empty);
                return;
            }
            int id = bindStationView(position);
            DisplayItem disp = describeStation(position, false);
            // Forward: the last page gets the end cue, a middle page page_next and the first page
            // the home cue. Current replaces each cue when the press did not pause playback and
            // step holds the playing station; for example, playingStationId 23 with step 2 and no
            // pause gives current.
            if (forward) {
                if (navigator.isMaxStep(step)) {
                    if (navigator.isMaxValue(position)) {
                        currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                                context.getString(R.string.msg_list_end), disp.toString()));
                    } else {
                        currentItemView.setContentDescription(disp.toString());
                    }
                    ((CustomApplication) getApplication()).playSound(
                            !pausedOnPress && step == Math.floorDiv(playingStationId, 10) ? R.raw.current : R.raw.scroll_end);
                } else if (!navigator.isMinStep(step)) {
                    currentItemView.setContentDescription(disp.toString());
                    ((CustomApplication) getApplication()).playSound(
                            pausedOnPress || step != Math.floorDiv(playingStationId, 10) ? R.raw.page_next : R.raw.current);
                } else {
                    if (navigator.isMinValue(position)) {
                        currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                                context.getString(R.string.msg_list_home), disp.toString()));
                    } else {
                        currentItemView.setContentDescription(disp.toString());
                    }
                    ((CustomApplication) getApplication()).playSound(
                            !pausedOnPress && step == Math.floorDiv(playingStationId, 10) ? R.raw.current : R.raw.scroll_home);
                }
            } else {
                // Backward mirrors the forward branch: it tests the first page before the last and
                // uses page_prev for middle pages.
                if (navigator.isMinStep(step)) {
                    if (navigator.isMinValue(position)) {
                        currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                                context.getString(R.string.msg_list_home), disp.toString()));
                    } else {
                        currentItemView.setContentDescription(disp.toString());
                    }
                    ((CustomApplication) getApplication()).playSound(
                            !pausedOnPress && step == Math.floorDiv(playingStationId, 10) ? R.raw.current : R.raw.scroll_home);
                } else if (navigator.isMaxStep(step)) {
                    if (navigator.isMaxValue(position)) {
                        currentItemView.setContentDescription(context.getString(R.string.msg_extreme_position,
                                context.getString(R.string.msg_list_end), disp.toString()));
                    } else {
                        currentItemView.setContentDescription(disp.toString());
                    }
                    ((CustomApplication) getApplication()).playSound(
                            !pausedOnPress && step == Math.floorDiv(playingStationId, 10) ? R.raw.current : R.raw.scroll_end);
                } else {
                    currentItemView.setContentDescription(disp.toString());
                    ((CustomApplication) getApplication()).playSound(
                            pausedOnPress || step != Math.floorDiv(playingStationId, 10) ? R.raw.page_prev : R.raw.current);
                }
            }
            // As in the row listener, only middle pages are spoken. A press that paused playback
            // restarts it on the landing row, but only away from the first and last page.
            if (!navigator.isMaxStep(step) && !navigator.isMinStep(step)) {
                announce(disp.toString());
            }
            if (navigator.isMaxStep(step) || navigator.isMinStep(step)) {
                pausedOnPress = false;
            }
            if (pausedOnPress) {
                pausedOnPress = false;
                playingStationId = id;
                playCurrent(true);
            }
        }

        @Override
        public final void onRepeatStarted() {
            if (filteredStations == null || filteredStations.length <= 0) {
                announceResource(R.string.msg_search_select_empty);
                return;
            }
            // Plays the same role as onRepeatStarted in the list listener: it remembers whether
            // this press paused playback.
            pausedOnPress = pausePlayback();
        }
    };

    // Returns the station ID by the station index.
    private int getStationId(int index) {
        // An empty array, an out-of-range index, or a null or incomplete entry all yield -1, so
        // callers treat any negative result as no playable station.
        if (filteredStations == null || filteredStations.length == 0 || index < 0 || index >= filteredStations.length)
            return -1;
        StationSimple station = filteredStations[index];
        return station != null && !station.isIncomplete() ? station.id : -1;
    }

    // Returns the color referenced with the specified resource ID.
    @TargetApi(Build.VERSION_CODES.M)
    private int resolveColor(int resourceId, int defaultColor) {
        // A negative id or a missing context falls back to defaultColor. Otherwise the theme-aware
        // getColor is used from API 23 on, and the older overload below that level.
        if (context == null || resourceId < 0) return defaultColor;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // noinspection deprecation
            return context.getResources().getColor(resourceId);
        }
        return context.getResources().getColor(resourceId, context.getTheme());
    }

    // Returns the station index by its ID in all stations, or in the filtered ones.
    private int findStationIndex(int id, boolean all) {
        // Negative ids, including the -1 that means no station, match nothing. The scan is linear
        // over allStations when all is true and over filteredStations otherwise; it skips null and
        // incomplete slots and returns the first id match.
        if (id < 0) return -1;
        if (all) {
            if (allStations == null || allStations.length == 0) return -1;
            for (int i = 0; i < allStations.length; i++) {
                StationSimple station = allStations[i];
                if (station != null && !station.isIncomplete() && station.id == id) {
                    return i;
                }
            }
        } else {
            if (filteredStations == null || filteredStations.length == 0) return -1;
            for (int i = 0; i < filteredStations.length; i++) {
                StationSimple station = filteredStations[i];
                if (station != null && !station.isIncomplete() && station.id == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Announces the specified text.
    private void announce(String text) {
        // Null text is dropped. AccessibilityHelper is tried first, and the text goes out through
        // the keyboard broadcast only when that helper reports false.
        if (text == null) return;
        if (!AccessibilityHelper.announce(context, text)) {
            KeyboardBroadcasts.announceText(context, text);
        }
    }

    // Delayed announces the specified text.
    private void announceDelayed(final String text, final boolean position) {
        // Runs 150 ms later on a Handler for the calling thread's looper. With position true the
        // text becomes the prefix of the extreme-position string around the row at
        // navigator.position. A null or empty text falls back to the screen title in both modes,
        // and the title is set back afterwards.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                announce(position ? (text == null || text.isEmpty() ? getString(R.string.title_search_activity) :
                        getString(R.string.msg_extreme_position, text, describeStation(navigator.position, false)))
                        : text == null || text.isEmpty() ? getString(R.string.title_search_activity) : text);
                setTitle(R.string.title_search_activity);
            }
        }, 150);
    }

    // Closes the search activity.
    private void closeSearch(final boolean autoplay) {
        announce("\0");
        if (finishing) { // Already finishing.
            return;
        }
        // A focused seek field that holds text does not close. F1 (autoplay true) empties it and
        // says so, while Back returns and leaves it as is. Only an empty or unfocused field
        // reaches the shutdown below.
        if (seekBar != null && seekBar.hasFocus() && seekBar.getText().length() > 0) {
            if (autoplay) {
                // First of all it is necessary to fully reset the seek field.
                seekBar.setText(null);
                announce(getString(R.string.msg_text_removed));
            }
            return;
        }
        // Playback is paused before leaving. The reply, with selected false and the initial
        // station id, is posted through EventBus 500 ms later, while the favorites listener is
        // detached and finish runs at once.
        pausePlayback();
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                SelectRequest request = new SelectRequest();
                request.stationId = initialStationId;
                request.autoplay = autoplay;
                request.requestCode = requestCode;
                request.selected = false;
                EventBus.getDefault().post(request);
            }
        }, 500);
        ((CustomApplication) getApplication()).getFavoritesStore().listener = null;
        favoriteCallback = null;
        finishing = true;
        finish();
    }

    // Updates colors for the list item.
    private boolean updateItemColors(boolean selectable, boolean playable, boolean enabled) {
        // Returns false when there is no row view, as in seek mode. Three states: a non-selectable
        // row uses the disabled color, a selectable row that is not the playing station uses the
        // normal text color, and the playing station uses the checked color, dimmed to its
        // disabled variant while enabled is false.
        if (currentItemView == null) return false;
        TextView title = currentItemView.getTitleView();
        TextView summary = currentItemView.getSummaryView();
        int checkedColor = enabled ? R.color.checked_color : R.color.checked_disabled_color;
        if (!selectable) {
            int disabledColor = R.color.text_disabled_color;
            title.setTextColor(resolveColor(disabledColor, Color.WHITE));
            summary.setTextColor(resolveColor(disabledColor, Color.WHITE));
        } else {
            if (!playable) {
                title.setTextColor(resolveColor(R.color.text_color, Color.WHITE));
                summary.setTextColor(resolveColor(R.color.text_color, Color.WHITE));
            } else {
                title.setTextColor(resolveColor(checkedColor, Color.CYAN));
                summary.setTextColor(resolveColor(checkedColor, Color.CYAN));
            }
        }
        return true;
    }

    // Populates the list item ready for interaction with the user.
    private int bindStationView(int index) {
        // Returns the bound station id. It returns -1 without binding for an out-of-range index or
        // a missing row view; an empty slot also returns -1, but it still shows the empty text in
        // the disabled colors.
        if (filteredStations == null || filteredStations.length == 0
                || index < 0 || index >= filteredStations.length) return -1;
        if (currentItemView == null) return -1;
        TextView title = currentItemView.getTitleView();
        TextView summary = currentItemView.getSummaryView();
        StationSimple station = filteredStations[index];
        DisplayItem disp = station == null || station.isIncomplete() ? new DisplayItem(
                getString(R.string.msg_empty), getString(R.string.msg_empty)
        ) : new DisplayItem(station.name, station.page);
        title.setText(disp.title);
        summary.setText(disp.summary);
        boolean selectable = station != null && !station.isIncomplete();
        // playable compares the station id with playingStationId.
        boolean playable = station != null && station.id == playingStationId;
        // enabled follows live playback, so the playing row shows the dimmed checked color while
        // paused.
        boolean enabled = mediaCallback != null && mediaCallback.playing;
        updateItemColors(selectable, playable, enabled);
        return station == null || station.isIncomplete() ? -1 : station.id;
    }

    // Returns the description of the list item ready for interaction with the user.
    private DisplayItem describeStation(int index, boolean all) {
        // With all true, index refers to allStations. When that station is also in
        // filteredStations, the title is wrapped in msg_search_select_current and the summary
        // gives its 1-based place; for example, filtered index 2 of 7 gives 3 and 7. A station
        // absent from the filter gets only its name and page.
        if (all) {
            if (allStations == null || allStations.length == 0) {
                return new DisplayItem(getString(R.string.msg_empty), getString(R.string.msg_empty));
            }
            if (index < 0 || index >= allStations.length)
                return new DisplayItem(getString(R.string.msg_empty), getString(R.string.msg_empty));
            StationSimple station = allStations[index];
            if (station == null || station.isIncomplete()) {
                return new DisplayItem(getString(R.string.msg_empty), getString(R.string.msg_empty));
            }
            int stationIndex = findStationIndex(station.id, false);
            if (stationIndex < 0) {
                return new DisplayItem(station.name, station.page);
            }
            return new DisplayItem(
                    getString(R.string.msg_search_select_current, station.name),
                    getString(R.string.msg_page_name, station.page, stationIndex + 1, filteredStations.length));
        }
        if (filteredStations == null || filteredStations.length == 0) {
            return new DisplayItem(getString(R.string.msg_empty), getString(R.string.msg_empty));
        }
        if (index < 0 || index >= filteredStations.length)
            return new DisplayItem(getString(R.string.msg_empty), getString(R.string.msg_empty));
        StationSimple station = filteredStations[index];
        return station == null || station.isIncomplete() ? new DisplayItem(
                getString(R.string.msg_empty), getString(R.string.msg_empty)
        ) : new DisplayItem(station.name, station.page);
    }

    // Pauses the playback if it is in progress.
    private boolean pausePlayback() {
        // Returns true only when it sent a pause, and callers use that to decide whether to
        // restart playback on the new row; without a controller, or while not playing, it returns
        // false.
        if (mediaController == null) return false;
        if (mediaCallback.playing) {
            mediaController.getTransportControls().pause();
            return true;
        }
        return false;
    }

    // Plays the current station if it is currently selected.
    boolean playCurrent(boolean autoplay) {
        // playingStationId is copied first. The this.autoplay field is cleared before the checks,
        // which is harmless to a caller passing the field: arguments are evaluated before the
        // call. The flag is never left set after any call.
        int id = playingStationId;
        this.autoplay = false;
        // The id is looked up in allStations, not filteredStations, so a station hidden by the
        // filter can still be resumed; -1 and unknown ids return false without playing.
        if (addingFavorite || mediaController == null || findStationIndex(id, true) < 0) {
            return false;
        }
        Bundle playingExtras = new Bundle();
        playingExtras.putBoolean("autoplay", autoplay);
        mediaController.getTransportControls().playFromMediaId(String.valueOf(id), playingExtras);
        return true;
    }

    // The helper method for announcing the string resource for this activity.
    final void announceResource(int resourceId) {
        // Zero or negative resource ids and a missing context are ignored without speaking.
        if (context != null && resourceId > 0) {
            announce(context.getString(resourceId));
        }
    }

    // Announces whether the selected item in selection mode, or the item that will be selected.
    private void announceEntry(int index, boolean all) {
        // Without a row view, as in seek mode, nothing is spoken. An index outside the chosen
        // array falls through to the empty message, so a long press on 5 with nothing playing
        // (index -1) says empty.
        if (currentItemView == null) return;
        if (all) {
            if (allStations != null && allStations.length > 0 && index >= 0 && index < allStations.length) {
                announce(describeStation(index, true).toString());
                return;
            }
        } else {
            if (filteredStations != null && filteredStations.length > 0 && index >= 0 && index < filteredStations.length) {
                announce(describeStation(index, false).toString());
                return;
            }
        }
        announceResource(R.string.msg_empty);
    }

    // Filters the station list according to the content of the search field.
    private void filterStations(String searchText) {
        // Filters only while navigator.position is negative and the seek field exists; otherwise
        // filteredStations stays as it is.
        if (allStations == null || navigator.position >= 0 || seekBar == null) return;
        // suppressTextChange stays true until the end, so any edit the TextWatcher sees in the
        // meantime is put back instead of starting another filter.
        suppressTextChange = true;
        // Filter the station list according to the content of the search field.
        if (searchText != null && searchText.length() > 0) {
            // The query must follow one or more space separators, and each name gets a leading
            // space, so the query matches the start of any word. Example: rock matches Classic
            // Rock FM through the space before Rock, but not Bedrock. The query is quoted, so
            // regex characters in it match literally, and case is ignored across Unicode.
            Pattern pattern = Pattern.compile("\\p{Zs}+" + Pattern.quote(
                    searchText.replace('\u0401', '\u0415').replace('\u0451', '\u0435')),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            ArrayList<StationSimple> stations = new ArrayList<>();
            for (StationSimple station : allStations) {
                if (station == null || station.isIncomplete() || station.name == null) {
                    continue;
                }
                // The same two character replacements are applied to the query and to the name, so
                // either spelling of those letters finds the other.
                String name = station.name.replace('\u0401', '\u0415').replace('\u0451', '\u0435');
                if (pattern.matcher(" " + name).find()) {
                    stations.add(station);
                }
            }
            filteredStations = stations.toArray(new StationSimple[stations.size()]);
        } else {
            // An empty query restores a full copy of the array, leaving allStations itself
            // untouched.
            filteredStations = Arrays.copyOf(allStations, allStations.length);
        }
        // Notify the user about the search results.
        announceDelayed(getString(R.string.msg_search_seek_result, filteredStations.length), false);
        suppressTextChange = false;
    }

    // Reports an error of playing the station in the favorite station list.
    private void reportPlaybackError(String errorText) {
        // The failing station is the player's current one. The cursor can be on another row or, in
        // the seek field, at -1.
        Credentials station = ((CustomApplication) getApplication()).getCurrentItem();
        // Nothing is reported when the application has no current item. The user agent from the
        // player's extras is preferred, with PlayerService.getUserAgent as the fallback when it is
        // null or empty.
        if (station != null) {
            if (mediaCallback != null) {
                ((CustomApplication) getApplication()).getErrorReporter().reportError(station.name, station.url,
                        mediaCallback.streamFormat, mediaCallback.userAgent != null && !mediaCallback.userAgent.isEmpty() ?
                                mediaCallback.userAgent : PlayerService.getUserAgent(context), errorText, ((CustomApplication) getApplication()).isAltHostEnabled());
            } else {
                ((CustomApplication) getApplication()).getErrorReporter().reportError(station.name, station.url,
                        null, null, errorText, ((CustomApplication) getApplication()).isAltHostEnabled());
            }
        }
    }

    // Creates and shows the current item for moving by the direction pad.
    private void createItemView() {
        // Does nothing without a root layout or when the row view already exists, so pressing down
        // again in list mode changes nothing.
        if (rootLayout == null) return;
        if (currentItemView == null) {
            if (rootLayout.getChildCount() > 0) {
                // The seek field layout is removed and the navigator reset before the row replaces
                // it.
                rootLayout.removeAllViews();
                rootLayout.refreshDrawableState();
                navigator.reset();
            }
            currentItemView = (TwoLineListItem) LayoutInflater.from(context).inflate(
                    R.layout.list_item_2_agm_uniwa, rootLayout, false);
            // Dropping seekBar switches the mode checks in onKeyEvent to list behavior.
            seekBar = null;
            currentItemView.setFocusable(true);
            currentItemView.setFocusableInTouchMode(true);
            // Only the row itself can take focus, so its focus listener, not a child's, drives the
            // list setup.
            for (int i = 0; i < currentItemView.getChildCount(); i++) {
                View childView = currentItemView.getChildAt(i);
                if (childView != null) {
                    childView.setFocusable(false);
                    childView.setFocusableInTouchMode(false);
                }
            }
            // From here on the activity-level navigator reports list-mode keys to onKeyEvent.
            navigator.setKeyListener(this);
            currentItemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    if (focused) {
                        ((CustomApplication) getApplication()).playSound(R.raw.search_close);
                        // Setup waits 100 ms after focus. The range spans 0 to count minus 1, so
                        // 23 stations give 0 to 22. An empty list gives -1 to -1, shows the empty
                        // texts in disabled colors and parks the navigator at -1.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int stationCount = filteredStations == null ? 0 : filteredStations.length;
                                navigator.setRange(stationCount > 0 ? 0 : -1, stationCount - 1,
                                        stationCount > 0, true, listNavigationListener);
                                navigator.setStepListener(pageNavigationListener);
                                // The first row is bound and spoken before setPosition(0, ...),
                                // and the current cue plays when that row is the playing station.
                                if (stationCount > 0) {
                                    int id = bindStationView(0);
                                    DisplayItem disp = describeStation(0, false);
                                    currentItemView.setContentDescription(disp.toString());
                                    if (id == playingStationId) {
                                        ((CustomApplication) getApplication()).playSound(R.raw.current);
                                    }
                                    announce(disp.toString());
                                    navigator.setPosition(0, false, true);
                                } else {
                                    TextView title = currentItemView.getTitleView();
                                    TextView summary = currentItemView.getSummaryView();
                                    DisplayItem disp = new DisplayItem(
                                            getString(R.string.msg_search_select_empty),
                                            getString(R.string.msg_search_seek_empty)
                                    );
                                    title.setText(disp.title);
                                    summary.setText(disp.summary);
                                    updateItemColors(false, false, false);
                                    currentItemView.setContentDescription(disp.toString());
                                    announce(disp.toString());
                                    navigator.setPosition(-1, false, true);
                                }
                                // List mode sends a different set of special-key flags than the
                                // seek field, which sends all false.
                                KeyboardBroadcasts.setSpecialKeys(context, true, false,
                                        true, false);
                            }
                        }, 100);
                    } else {
                        // Losing focus locks the keyboard sounds that the seek field unlocks.
                        KeyboardBroadcasts.lockSounds(context);
                    }
                }
            });
            // Focus is requested in a post, so the request runs after addView below has attached
            // the row.
            currentItemView.post(new Runnable() {
                @Override
                public void run() {
                    currentItemView.requestFocus();
                }
            });
            rootLayout.addView(currentItemView);
            rootLayout.refreshDrawableState();
        }
    }

    // Creates and shows the seek field for searching by characters.
    private void createSeekField() {
        // Returns at once when a seek field already exists, so repeated calls, such as from
        // onWrapSlotReached, add nothing.
        if (rootLayout == null || seekBar != null) return;
        if (rootLayout.getChildCount() > 0) {
            rootLayout.removeAllViews();
            rootLayout.refreshDrawableState();
            navigator.reset();
        }
        RelativeLayout seekLayout = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.search_seek_bar_agm_uniwa, rootLayout, false);
        seekBar = seekLayout.findViewById(R.id.etSeekBar);
        // Clearing currentItemView marks seek mode; bindStationView and updateItemColors then
        // return early.
        currentItemView = null;
        seekBar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Input is capped at 50 characters.
        InputFilter lengthFilter = new InputFilter.LengthFilter(50);
        seekBar.setFilters(new InputFilter[]{lengthFilter});
        // Restores the last query. This happens before the TextWatcher is added, so restoring does
        // not filter again.
        seekBar.setText(searchText);
        // The field gets its own navigator over a smaller key set: the digit, call, star and pound
        // keys of the activity-level navigator are left out of it.
        KeyNavigator keyNavigator = new KeyNavigator(seekBar, new int[]{
                KeyEvent.KEYCODE_BACK, // Back
                KeyEvent.KEYCODE_DPAD_UP, // DPad up
                KeyEvent.KEYCODE_DPAD_DOWN, // DPad down
                KeyEvent.KEYCODE_DPAD_LEFT, // DPad left
                KeyEvent.KEYCODE_DPAD_RIGHT, // DPad right
                KeyEvent.KEYCODE_DPAD_CENTER, // Center
                KeyEvent.KEYCODE_MENU, // MENU
                KeyEvent.KEYCODE_F1 // F1
        });
        keyNavigator.setKeyListener(this);
        // Cleared before the watcher is attached, so typing filters right away.
        suppressTextChange = false;
        seekBar.addTextChangedListener(new TextWatcher() {
            private String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While filterStations runs, any edit is reverted to the text captured in
                // beforeTextChanged and written back into the field.
                if (suppressTextChange) {
                    s.clear();
                    if (previousText != null) {
                        s.append(previousText);
                    }
                    seekBar.setText(s);
                } else {
                    // Every accepted edit stores the text and filters again.
                    searchText = s.toString();
                    filterStations(searchText);
                }
            }
        });
        seekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    ((CustomApplication) getApplication()).playSound(R.raw.search_open);
                    // After 100 ms the hint is spoken, the keyboard sounds are unlocked and all
                    // special keys are switched off.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            announceResource(R.string.search_seek_hint);
                            KeyboardBroadcasts.unlockSounds(context);
                            KeyboardBroadcasts.setSpecialKeys(context, false, false,
                                    false, false);
                        }
                    }, 100);
                } else {
                    KeyboardBroadcasts.unlockSounds(context);
                }
            }
        });
        // Posted so that focus, and a cursor at the end of any restored text, are set after the
        // layout is attached.
        seekLayout.post(new Runnable() {
            @Override
            public void run() {
                seekBar.requestFocus();
                seekBar.setSelection(seekBar.getText().length());
            }
        });
        rootLayout.addView(seekLayout);
        rootLayout.refreshDrawableState();
    }

    @Override
    public void onKeyEvent(int action, int keyCode, boolean longPress) {
        // Only ACTION_UP is handled; any other action returns at once.
        if (action != KeyEvent.ACTION_UP) {
            return;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (longPress) {
                    return;
                }
                // Back closes without autoplay; when the focused seek field holds text,
                // closeSearch returns without closing.
                closeSearch(false);
                break;
            }
            case KeyEvent.KEYCODE_CALL: {
                if (longPress) {
                    return;
                }
                // Disabled in seek mode and while no station is playing.
                if (seekBar != null || playingStationId < 0) {
                    ((CustomApplication) getApplication()).playSound(R.raw.disabled);
                    return;
                }
                String text;
                // Prefers the stream title from metadata. Otherwise it uses the name of the
                // station whose id is playingStationId.
                if (mediaCallback != null && mediaCallback.title != null && !mediaCallback.title.isEmpty()) {
                    text = mediaCallback.title;
                } else {
                    int id = playingStationId;
                    StationSimple currentStation = null;
                    if (id >= 0 && allStations != null && allStations.length != 0) {
                        for (int i = 0; i < allStations.length; i++) {
                            StationSimple station = allStations[i];
                            if (station != null && !station.isIncomplete() && station.id == id) {
                                currentStation = station;
                                break;
                            }
                        }
                    }
                    text = currentStation == null ? getString(R.string.msg_empty) : currentStation.name;
                }
                announce(text);
                break;
            }
            case KeyEvent.KEYCODE_0: {
                if (longPress) {
                    return;
                }
                // Key 0 acts only in list mode on a valid row. With no query it sends the
                // navigator to -1. With a query it swaps in a full copy of allStations and puts
                // the cursor on the same station; for example, filtered row 2 holding the station
                // at full index 40 lands on 40, or on 0 if the station is not found.
                int index = navigator.position;
                if (filteredStations == null || index < 0 || index >= filteredStations.length || currentItemView == null) {
                    break;
                }
                if (searchText == null || searchText.isEmpty()) {
                    navigator.setPosition(-1, true, true);
                    break;
                }
                StationSimple station = filteredStations[index];
                if (station != null && !station.isIncomplete()) {
                    filteredStations = allStations != null ? Arrays.copyOf(allStations, allStations.length) : new StationSimple[0];
                    int position = findStationIndex(station.id, true);
                    int stationCount = filteredStations.length;
                    if (position < 0 || position >= stationCount) position = 0;
                    navigator.setRange(stationCount > 0 ? 0 : -1, stationCount - 1,
                            stationCount > 0, true, listNavigationListener);
                    navigator.setStepListener(pageNavigationListener);
                    navigator.setPosition(position, false, true);
                    bindStationView(position);
                    announce(getString(R.string.msg_extreme_position, getString(R.string.search_select_hint), describeStation(position, false)));
                    // With searchText cleared, the next press of 0 takes the no-query branch.
                    searchText = null;
                }
                break;
            }
            case KeyEvent.KEYCODE_5: {
                if (longPress) {
                    // A long press describes the playing station from allStations, marked as
                    // current with its place when it is also in the filtered list; a short press
                    // describes the row under the cursor.
                    announceEntry(findStationIndex(playingStationId, true), true);
                } else {
                    announceEntry(navigator.position, false);
                }
                break;
            }
            case KeyEvent.KEYCODE_8: {
                if (longPress) {
                    return;
                }
                int index = navigator.position;
                if (currentItemView != null && filteredStations != null && index >= 0 && index < filteredStations.length) {
                    // Speaks the 1-based position and the total; for example, index 4 in 12 rows
                    // gives 5 and 12.
                    announce(getString(R.string.msg_search_select_position, index + 1, filteredStations.length));
                }
                break;
            }
            case KeyEvent.KEYCODE_STAR: {
                if (longPress) {
                    if (currentItemView != null && filteredStations != null) {
                        // A long press jumps to the first row. A short press asks the service for
                        // the previous station through a custom action, and only in list mode with
                        // a non-empty list and a controller.
                        navigator.setPosition(0, true, true);
                    }
                    break;
                }
                if (currentItemView != null && filteredStations != null && filteredStations.length != 0
                        && mediaController != null) {
                    mediaController.getTransportControls().sendCustomAction(PlayerService.ACTION_PREVIOUS, new Bundle());
                }
                break;
            }
            case KeyEvent.KEYCODE_POUND: {
                if (longPress) {
                    if (currentItemView != null && filteredStations != null) {
                        // A long press jumps to the last row, at length minus 1. A short press
                        // sends ACTION_NEXT under the same conditions as the star key.
                        navigator.setPosition(filteredStations.length - 1, true, true);
                    }
                    break;
                }
                if (currentItemView != null && filteredStations != null && filteredStations.length != 0
                        && mediaController != null) {
                    mediaController.getTransportControls().sendCustomAction(PlayerService.ACTION_NEXT, new Bundle());
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
                if (longPress) {
                    // The up key acts only in a focused seek field. A long press selects from the
                    // start to the cursor and speaks that part, and does nothing when the cursor
                    // is at 0. A short press speaks the filter's result count, or the empty hint
                    // when the field is empty.
                    if (seekBar != null && seekBar.hasFocus()) {
                        if (seekBar.getText().length() > 0) {
                            int pos = seekBar.getSelectionStart();
                            if (pos > 0) {
                                seekBar.setSelection(0, pos);
                                announce(getString(R.string.msg_extreme_position_reverse,
                                        getString(R.string.msg_field_selected),
                                        seekBar.getText().subSequence(0, pos).toString()));
                            }
                        } else {
                            announceResource(R.string.search_seek_hint);
                        }
                    }
                } else {
                    if (seekBar != null && seekBar.hasFocus()) {
                        if (seekBar.getText().length() > 0) {
                            announce(filteredStations != null
                                    ? getString(R.string.msg_search_seek_result, filteredStations.length)
                                    : getString(R.string.msg_search_select_empty));
                        } else {
                            announceResource(R.string.msg_search_seek_empty);
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // A long press selects from the cursor to the end in a focused seek field. A short
                // press calls createItemView in either mode, which has an effect only in seek
                // mode.
                if (longPress) {
                    if (seekBar != null && seekBar.hasFocus()) {
                        int length = seekBar.getText().length();
                        if (length > 0) {
                            int pos = seekBar.getSelectionEnd();
                            if (pos < length) {
                                seekBar.setSelection(pos, length);
                                announce(getString(R.string.msg_extreme_position_reverse,
                                        getString(R.string.msg_field_selected),
                                        seekBar.getText().subSequence(pos, length).toString()));
                            }
                        } else {
                            announceResource(R.string.search_seek_hint);
                        }
                    }
                } else {
                    createItemView();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (longPress) {
                    if (seekBar != null && seekBar.hasFocus()) {
                        if (seekBar.getText().length() > 0) {
                            // textSeeker is resynced with the field's text and selection start
                            // before each move, since typing can change both.
                            String text = seekBar.getText().toString();
                            int end = seekBar.getSelectionStart();
                            if (!text.equals(textSeeker.text)) {
                                textSeeker.setText(text);
                            }
                            if (end != textSeeker.position) {
                                textSeeker.moveTo(end);
                            }
                            // A long press moves to the first symbol unless it is already there,
                            // and in both cases speaks the home text with that symbol.
                            if (!textSeeker.isAtStart()) {
                                textSeeker.getFirstSymbol(context, true);
                                seekBar.setSelection(textSeeker.position);
                            }
                            announce(getString(R.string.msg_extreme_position_reverse,
                                    getString(R.string.msg_field_home),
                                    textSeeker.getFirstSymbol(context, false)));
                        } else {
                            announceResource(R.string.search_seek_hint);
                        }
                    }
                } else {
                    if (seekBar != null && seekBar.hasFocus()) {
                        if (seekBar.getText().length() > 0) {
                            String text = seekBar.getText().toString();
                            int end = seekBar.getSelectionStart();
                            if (!text.equals(textSeeker.text)) {
                                textSeeker.setText(text);
                            }
                            if (end != textSeeker.position) {
                                textSeeker.moveTo(end);
                            }
                            // Without a selection the cursor steps back one symbol, or at the
                            // start the home text is spoken. With a selection, the symbol at
                            // textSeeker's position is spoken and the selection collapses to that
                            // position.
                            if (!seekBar.hasSelection()) {
                                if (!textSeeker.isAtStart()) {
                                    textSeeker.previousSymbol(context);
                                    seekBar.setSelection(textSeeker.position);
                                } else {
                                    announce(getString(R.string.msg_extreme_position_reverse,
                                            getString(R.string.msg_field_home),
                                            textSeeker.getFirstSymbol(context, false)));
                                }
                            } else {
                                announce(textSeeker.getCurrentSymbol(context));
                                seekBar.setSelection(textSeeker.position);
                            }
                        } else {
                            announceResource(R.string.search_seek_hint);
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (longPress) {
                    if (seekBar != null && seekBar.hasFocus()) {
                        if (seekBar.getText().length() > 0) {
                            String text = seekBar.getText().toString();
                            int start = seekBar.getSelectionEnd();
                            if (!text.equals(textSeeker.text)) {
                                textSeeker.setText(text);
                            }
                            if (start != textSeeker.position) {
                                textSeeker.moveTo(start);
                            }
                            // A long press moves the cursor past the last symbol and speaks the
                            // end text with the last symbol.
                            if (!textSeeker.isAtEnd()) {
                                textSeeker.moveToEnd();
                                seekBar.setSelection(textSeeker.position);
                            }
                            announce(getString(R.string.msg_extreme_position_reverse,
                                    getString(R.string.msg_field_end), textSeeker.getLastSymbol(context)));
                        } else {
                            announceResource(R.string.search_seek_hint);
                        }
                    }
                } else {
                    if (seekBar != null && seekBar.hasFocus()) {
                        if (seekBar.getText().length() > 0) {
                            String text = seekBar.getText().toString();
                            int start = seekBar.getSelectionEnd();
                            if (!text.equals(textSeeker.text)) {
                                textSeeker.setText(text);
                            }
                            if (start != textSeeker.position) {
                                textSeeker.moveTo(start);
                            }
                            // isAtLast and isAtEnd differ: from the last symbol one press moves
                            // past it, and only a press that starts at the end speaks the end
                            // text.
                            if (!seekBar.hasSelection()) {
                                if (!textSeeker.isAtLast()) {
                                    textSeeker.nextSymbol(context);
                                } else {
                                    if (!textSeeker.isAtEnd()) {
                                        textSeeker.moveToEnd();
                                    } else {
                                        announce(getString(R.string.msg_extreme_position_reverse,
                                                getString(R.string.msg_field_end), textSeeker.getLastSymbol(context)));
                                    }
                                }
                                seekBar.setSelection(textSeeker.position);
                            } else {
                                announce(textSeeker.getCurrentSymbol(context));
                                seekBar.setSelection(textSeeker.position);
                            }
                        } else {
                            announceResource(R.string.search_seek_hint);
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (longPress) {
                    // In a focused seek field, a long press selects and speaks all the text. In
                    // list mode it starts adding the row's station to favorites once the guards
                    // below pass.
                    if (seekBar != null && seekBar.hasFocus()) {
                        if (seekBar.getText().length() > 0) {
                            seekBar.selectAll();
                            announce(getString(R.string.msg_extreme_position_reverse,
                                    getString(R.string.msg_field_selected),
                                    seekBar.getText().toString()));
                        } else {
                            announceResource(R.string.search_seek_hint);
                        }
                        break;
                    }
                    if (currentItemView == null) {
                        break;
                    }
                    int index = navigator.position;
                    if (addingFavorite || dialogManager == null ||
                            filteredStations == null || filteredStations.length == 0 || index < 0 || index >= filteredStations.length) {
                        break;
                    }
                    int id = getStationId(index);
                    if (id < 0) {
                        break;
                    }
                    // The station id encodes page and slot: id 47 is page 4, slot 7, looked up
                    // through getPage. Only the playing station can be added; any other row speaks
                    // the unselected message.
                    int tens = id / 10;
                    int units = id % 10;
                    Playlist page = ((CustomApplication) getApplication()).getPage(tens);
                    if (page == null || units < 0 || units >= page.stations.size()) {
                        break;
                    }
                    final Credentials station = page.getStation(units);
                    if (station == null || station.isIncomplete()) {
                        break;
                    }
                    if (playingStationId != id) {
                        announceResource(R.string.msg_station_unselected);
                        break;
                    }
                    // The store is looked up by station.url. An existing entry is spoken with
                    // its 1-based page and (units + 1) % 10, so slot 9 is spoken as 0.
                    if (((CustomApplication) getApplication()).getFavoritesStore().containsUrl(station.url)) {
                        DigitPair position = ((CustomApplication) getApplication()).getFavoritesStore().findPosition(station.url);
                        announce(getString(R.string.dialog_favorite_exists, position.tens + 1, (position.units + 1) % 10));
                        break;
                    }
                    // show returns whether the dialog opened. If it did, autoplay keeps whether
                    // this press paused playback, and the title stays blank until an
                    // announceDelayed call restores it.
                    addingFavorite = dialogManager.show(this,
                            getString(R.string.dialog_add_favorite_title),
                            getString(R.string.dialog_add_favorite_message, station.name));
                    if (addingFavorite) {
                        autoplay = pausePlayback();
                        setTitle(null);
                        ((CustomApplication) getApplication()).playSound(R.raw.favorites_in_open);
                    }
                    dialogManager.listener = new PermissionDialog.DialogActionListener() {
                        @Override
                        public void onResult(boolean result) {
                            addingFavorite = false;
                            navigator.cancel();
                            // Confirming appends the station without resuming playback here; the
                            // success and failure replies, each calling playCurrent(autoplay) or
                            // clearing it, sit in favoriteCallback.onLoaded. Declining speaks the
                            // cancel text and resumes only if the dialog paused playback.
                            if (result) {
                                ((CustomApplication) getApplication()).getFavoritesStore().appendStation(station);
                            } else {
                                announceDelayed(getString(R.string.dialog_result_cancel), true);
                                playCurrent(autoplay);
                            }
                        }

                        @Override
                        public void onCancelled() {
                            // Cancelling drops the resume flag, ends the dialog state and calls
                            // AppUtils.goHome.
                            autoplay = false;
                            addingFavorite = false;
                            navigator.cancel();
                            AppUtils.goHome(context);
                        }
                    };
                } else {
                    // A short center press in the seek field speaks its text; the code below then
                    // finds no row view and stops.
                    if (seekBar != null && seekBar.hasFocus()) {
                        if (seekBar.getText().length() > 0) {
                            announce(seekBar.getText().toString());
                        } else {
                            announceResource(R.string.msg_search_seek_empty);
                        }
                    }
                    int index = navigator.position;
                    autoplay = false;
                    if (currentItemView == null || filteredStations == null || filteredStations.length == 0 ||
                            index < 0 || index >= filteredStations.length || mediaController == null) {
                        break;
                    }
                    int id = getStationId(index);
                    if (id < 0) {
                        ((CustomApplication) getApplication()).playSound(R.raw.disabled);
                        break;
                    }
                    // Acts as a toggle: center on the playing row while it plays stops it, and any
                    // other case plays the row with autoplay true and the play cue.
                    // playingStationId is not set here; PlaybackCallback sets it from the cursor
                    // row once the state turns to playing.
                    if (mediaCallback.playing && id == playingStationId) {
                        mediaController.getTransportControls().stop();
                        ((CustomApplication) getApplication()).playSound(R.raw.stop);
                    } else {
                        Bundle selectedExtras = new Bundle();
                        selectedExtras.putBoolean("autoplay", true);
                        mediaController.getTransportControls().playFromMediaId(String.valueOf(id), selectedExtras);
                        ((CustomApplication) getApplication()).playSound(R.raw.play);
                    }
                }
                break;
            case KeyEvent.KEYCODE_MENU: {
                if (longPress) {
                    return;
                }
                announce("\0");
                if (finishing) {
                    return;
                }
                // In list mode on a complete row, menu picks that station: after a pause, a
                // SelectRequest with selected true and autoplay false is posted 500 ms later and
                // the activity finishes. A focused seek field or an empty row leads to the help
                // text, while an empty list or a missing row view returns without speaking.
                if (seekBar == null || !seekBar.hasFocus()) {
                    if (currentItemView == null) {
                        return;
                    }
                    if (filteredStations == null || filteredStations.length <= 0) {
                        return;
                    }
                    int index = navigator.position;
                    final StationSimple station = index >= 0 && index < filteredStations.length
                            ? filteredStations[index] : null;
                    if (station != null && !station.isIncomplete()) {
                        pausePlayback();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SelectRequest request = new SelectRequest();
                                request.stationId = station.id;
                                request.autoplay = false;
                                request.requestCode = requestCode;
                                request.selected = true;
                                EventBus.getDefault().post(request);
                            }
                        }, 500);
                        ((CustomApplication) getApplication()).getFavoritesStore().listener = null;
                        favoriteCallback = null;
                        finishing = true;
                        finish();
                        return;
                    }
                }
                announceResource(R.string.msg_search_seek_help);
                break;
            }
            case KeyEvent.KEYCODE_F1: {
                if (longPress) {
                    return;
                }
                // F1 closes with autoplay; in a focused seek field that holds text it only clears
                // the text.
                closeSearch(true);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays in portrait, and the hardware volume keys adjust the music stream.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.search_agm_uniwa);
        context = this;
        rootLayout = findViewById(R.id.llSearchRoot);
        Intent currentIntent = getIntent();
        // Stations come from getAllStations(true) only for the select action, and both extras
        // default to -1.
        if (currentIntent != null && ACTION_SELECT_STATION.equals(currentIntent.getAction())) {
            allStations = ((CustomApplication) getApplication()).getStationStore().getAllStations(true);
            initialStationId = currentIntent.getIntExtra("current_playlist_station_id", -1);
            requestCode = currentIntent.getIntExtra("request_code", -1);
        } else {
            allStations = new StationSimple[0];
            requestCode = -1;
        }
        // Create a service connection listener.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                playerBinder = (PlayerService.PlayerBinder) iBinder;
                // Initialize a media controller after the binder is set.
                try {
                    // The callback is seeded with the current state, metadata and extras, so
                    // playing, title and stream details are correct before the first change event.
                    // Any exception leaves mediaController null, and the keys that need it then do
                    // nothing.
                    mediaController = new MediaControllerCompat(context, playerBinder.getSessionToken());
                    mediaController.registerCallback(mediaCallback);
                    mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
                    mediaCallback.onMetadataChanged(mediaController.getMetadata());
                    mediaCallback.onExtrasChanged(mediaController.getExtras());
                    serviceBound = true;
                } catch (Exception e) {
                    mediaController = null;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // On disconnect the controller is released; serviceBound keeps its value, so
                // onDestroy still unbinds.
                playerBinder = null;
                if (mediaController != null) {
                    mediaController.unregisterCallback(mediaCallback);
                    mediaController = null;
                }
            }
        };
        // Favorites callback.
        favoriteCallback = new PlaylistManager.PlaylistListener() {
            @Override
            public void onLoaded(int scope, Credentials[] stations) {
                // Success means scope 1 with exactly one station. The reply gives its 1-based page
                // and (units + 1) % 10, so slot 9 is spoken as 0, and then playback resumes if the
                // dialog paused it. Any other result speaks failure and drops the resume flag.
                if (scope == 1 &&
                        stations != null && stations.length == 1) {
                    DigitPair index = ((CustomApplication) getApplication()).getFavoritesStore().findPosition(stations[0].url);
                    announceDelayed(getString(R.string.dialog_add_favorite_success, stations[0].name, index.tens + 1, (index.units + 1) % 10), false);
                    ((CustomApplication) getApplication()).playSound(R.raw.favorites_in_success);
                    playCurrent(autoplay);
                } else {
                    announceDelayed(getString(R.string.dialog_result_unsuccess), true);
                    ((CustomApplication) getApplication()).playSound(R.raw.unsuccess);
                    autoplay = false;
                }
            }

            @Override
            public void onSaved(boolean success) {
            }

            @Override
            public void onRefresh() {
            }
        };
        ((CustomApplication) getApplication()).getFavoritesStore().listener = favoriteCallback;
        // Setup waits for a post so the root layout is ready. filteredStations starts as a full
        // copy, the seek field is created, and the player service is started if needed and then
        // bound. setTitle(null) below runs first, and the title appears once this block runs.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                KeyboardBroadcasts.lockSounds(context);
                filteredStations = allStations != null && allStations.length != 0 ?
                        Arrays.copyOf(allStations, allStations.length) : new StationSimple[0];
                searchText = null;
                rootLayout.requestFocus();
                createSeekField();
                if (!AppUtils.isServiceRunning(context)) {
                    PlayerService.start(context);
                }
                Intent service = new Intent(context, PlayerService.class);
                // The result of bindService decides whether onDestroy unbinds.
                serviceBound = context.bindService(service, serviceConnection, Context.BIND_IMPORTANT);
                setTitle(getString(R.string.title_search_activity));
            }
        });
        setTitle(null);
    }

    @Override
    public void onDestroy() {
        // The favorites store outlives this screen: its listener must not keep it.
        PlaylistManager favorites = ((CustomApplication) getApplication()).getFavoritesStore();
        if (favorites.listener == favoriteCallback) favorites.listener = null;
        playerBinder = null;
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
        }
        mediaController = null;
        // Unbinds whenever bindService succeeded, also before the connection or after a failed
        // controller setup.
        if (serviceBound) {
            context.unbindService(serviceConnection);
        }
        serviceBound = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The three key hooks give the activity-level navigator the first chance at each key, and
        // fall back to the default handling when it does not consume the key.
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
        // Paired with onResume, so the receiver is registered only while the activity is resumed.
        if (keyReceiver != null) {
            unregisterReceiver(keyReceiver);
        }
        KeyboardBroadcasts.broadcastTalkbackSwipes(context);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (keyReceiver != null) {
            // Register a receiver for the keyboard input events.
            IntentFilter filter = new IntentFilter("com.slepsung.keyboard.INPUT_EVENT");
            registerReceiver(keyReceiver, filter);
        }
        KeyboardBroadcasts.broadcastKeyboardNavigation(context);
    }

    // Result of the station selection, posted to the event bus.
    public final static class SelectRequest {
        /**
         * stationId holds the chosen row's id when selected is true (menu), or the initial station
         * id when it is false (close); requestCode echoes the intent extra.
         */
        int stationId = -1;
        boolean autoplay = false;
        int requestCode = -1;
        boolean selected = false;
    }

    // A listener for receiving keyboard events.
    final class KeyInputReceiver extends BroadcastReceiver {

        /**
         * Counts center key releases received through the keyboard broadcast in seek mode.
         */
        private int pressCount = 0; // The number of pressing the central key.

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored.
            if (context == null || intent == null || !"com.slepsung.keyboard.INPUT_EVENT"
                    .equals(intent.getAction())) return;
            KeyEvent event = intent.getParcelableExtra("key_event");
            // Only center releases in seek mode count. The counter starts at 0 and resets right
            // after it reaches 1, so each such release sends the unlock broadcast.
            if (currentItemView == null && event != null && event.getAction() == KeyEvent.ACTION_UP &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                pressCount++;
            }
            if (currentItemView == null && pressCount == 1) {
                // Activates the blocked keyboard.
                KeyboardBroadcasts.unlockSounds(context);
                if (context != null) {
                    Intent unlockIntent = new Intent("com.slepsung.keyboard.UNLOCK_INPUT");
                    context.sendBroadcast(unlockIntent);
                }
                pressCount = 0;
            }
        }
    }

    // A callback for receiving media events.
    final class PlaybackCallback extends MediaControllerCompat.Callback {
        String title = null;
        String streamFormat = null;
        String userAgent = null;
        boolean playing = false;

        @Override
        public void onExtrasChanged(Bundle extras) {
            super.onExtrasChanged(extras);
            if (extras != null) {
                if (extras.containsKey("stream_format")) {
                    streamFormat = extras.getString("stream_format");
                } else if (extras.containsKey("user_agent")) {
                    userAgent = extras.getString("user_agent");
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            // Null metadata keeps the previous title.
            if (metadata != null) {
                title = metadata.getString("android.media.metadata.TITLE");
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            if (state != null) {
                // State 3 is playing.
                playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
                if (playing) {
                    // When playback starts, playingStationId follows the row under the cursor. It is
                    // -1 if that row is empty or incomplete.
                    playingStationId = getStationId(navigator.position);
                    // Colors follow the change at once: the checked color while playing, dimmed
                    // while not playing. Without a row view the call returns false and nothing
                    // changes.
                    updateItemColors(playingStationId >= 0, true, true);
                } else {
                    updateItemColors(playingStationId >= 0, true, false);
                }
                // State 7 is an error; report it.
                if (state.getState() == PlaybackStateCompat.STATE_ERROR) {
                    CharSequence errorMessage = state.getErrorMessage();
                    // A null error message is reported as TYPE_UNKNOWN.
                    reportPlaybackError(errorMessage != null ? errorMessage.toString() : "TYPE_UNKNOWN");
                }
            }
        }
    }
}
