/*
 * Drives this edition's search screen with key events under Robolectric and checks what it speaks,
 * which sounds it plays and how playback follows the cursor. open() builds the main screen, waits
 * for both stores and the player binding, delivers the recorded service start, and then builds the
 * search screen from the intent the main screen started. key() emulates a press of a given length
 * on the looper's clock. said() returns the accessibility texts sent since its previous call.
 * state() reads playback through the screen's media controller, whose traffic to the player
 * session runs through the TestHost shadows.
 */
package com.oblenex.streamradio.UniwaEdition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.PlayerService;
import com.oblenex.streamradio.R;
import com.oblenex.streamradio.TestHost;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import unnamed.SoundEffectPlayer;

/**
 * The three TestHost shadows connect sessions and controllers inside the process: transport
 * commands and media buttons reach the player session, and its extras and metadata come back to
 * the controllers of its token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.Session.class, TestHost.Controller.class, TestHost.Controls.class})
public class UniwaEditionTest {
    private CustomApplication app;
    // Records every accessibility event the screens send; said() reads it from index heard
    // onwards.
    private ShadowAccessibilityManager speech;
    // Number of recorded events already returned; only said() advances it.
    private int heard = 0;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    // The intent the main screen started for the search screen, kept so tests can check its action
    // and extras.
    private Intent search;
    private SearchActivity activity;

    @BeforeClass
    public static void setting() {
        TestHost.setting();
    }

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        speech = shadowOf(app.getSystemService(AccessibilityManager.class));
        // With accessibility turned on, the spoken texts the screens send are recorded for said().
        speech.setEnabled(true);
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    // Runs main-looper tasks due within ms of looper time and advances the clock by that much;
    // key() uses it to emulate how long a key is held.
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Everything spoken since the last call. */
    private String said() {
        StringBuilder text = new StringBuilder();
        // Events before index heard and those with empty text are skipped. Each event's text list
        // is appended in list form followed by a space, so tests check the result with contains
        // rather than equality.
        for (AccessibilityEvent e : speech.getSentAccessibilityEvents().subList(heard, speech.getSentAccessibilityEvents().size()))
            if (!e.getText().isEmpty()) text.append(e.getText()).append(' ');
        // Moving heard to the end makes the next call return only newer speech; tests call said()
        // alone to drop what came before.
        heard = speech.getSentAccessibilityEvents().size();
        return text.toString();
    }

    private ShadowSoundPool sounds() {
        // Reads the application's private soundPlayer field by reflection to reach its SoundPool,
        // whose shadow remembers which raw resources were played.
        return shadowOf(((SoundEffectPlayer) ReflectionHelpers.getField(app, "soundPlayer")).soundPool);
    }

    // Sends the down event, lets hold ms pass, then sends the up event and 300 ms more. The tests
    // use a hold of 1100 ms as a long press, while key(code) holds for 0 ms.
    private void key(int code, long hold) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(hold);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(300);
    }

    private void key(int code) {
        key(code, 0);
    }

    private int state() {
        PlaybackStateCompat state = activity.mediaController.getPlaybackState();
        // Gives 0, the value of STATE_NONE, when the controller has no playback state yet.
        return state == null ? 0 : state.getState();
    }

    /** The main screen as the launcher starts it: it loads the lists, binds the player and opens the search screen. */
    private void open() throws Exception {
        // setup() takes the activity through create, start and resume. The wait then needs the
        // controller bound and both the station and favourites stores done loading.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        TestHost.waitFor(() -> main.mediaController != null && !app.getStationStore().loading && !app.getFavoritesStore().loading);
        // Robolectric only records startService calls, so the player service's start command is
        // handed over before the search screen is built.
        TestHost.runStartedServices();
        openSearch();
    }

    private void openSearch() throws Exception {
        search = shadowOf(main).getNextStartedActivity();
        // Robolectric does not launch started activities, so the intent the main screen sent is
        // built into a SearchActivity here.
        activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        TestHost.waitFor(() -> activity.mediaController != null);
        // Half a second of looper time lets delayed work after opening run before tests read what
        // was spoken.
        idle(500);
    }

    /** Station id of the row the cursor is on. */
    private int row() {
        // Only valid while the cursor is on a row; at position -1 (the filter field) the array
        // index throws.
        return activity.visibleStations[activity.navigator.position].id;
    }

    private void play() throws Exception {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The wait needs both the PLAYING state relayed from the session and a playing station id
        // of 0 or more.
        TestHost.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING && activity.playingStationId >= 0);
    }

    @Test
    public void opensAllStationsAndFiltersByWordStart() throws Exception {
        open();
        assertEquals(SearchActivity.ACTION_SELECT_STATION, search.getAction());
        // The main screen passes station id 0 as the current one, together with the request code
        // under which it expects the choice back.
        assertEquals(0, search.getIntExtra("current_playlist_station_id", -1));
        assertEquals(MainActivity.REQUEST_SELECT_STATION, search.getIntExtra("request_code", -1));
        assertEquals(15, activity.visibleStations.length);
        assertTrue(said().contains(app.getString(R.string.search_seek_hint)));

        // Each filter change is followed by 300 ms of looper time before its result is read.
        // "radio o" matches three names in which one word starts with radio and the next with o.
        activity.seekField.setText("radio o");
        idle(300);
        assertTrue(said().contains(app.getString(R.string.msg_search_seek_result, 3)));
        // non-Latin names in any letter case
        activity.seekField.setText("РАДІО");
        idle(300);
        assertEquals(1, activity.visibleStations.length);
        // no match: inside a word only, then an empty row
        activity.seekField.setText("adio");
        idle(300);
        assertTrue(said().contains(app.getString(R.string.msg_search_seek_result, 0)));
        // With no matches, Down from the field finds no row, so the position stays -1 and the
        // empty-list message is spoken.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(said().contains(app.getString(R.string.msg_search_select_empty)));
        assertEquals(-1, activity.navigator.position);
        // Menu with an empty list leaves the screen open.
        key(KeyEvent.KEYCODE_MENU);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void stepsItemsAndPagesAndGoesBackToTheFilter() throws Exception {
        open();
        // The first row is Broken Test Radio, and leaving the field plays the search_close sound.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(said().contains("Broken Test Radio"));
        assertTrue(sounds().wasResourcePlayed(R.raw.search_close));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(10, row());
        assertTrue(said().contains("News Radio One"));
        // Right moves from position 1 to 10 and plays scroll_end; Left then goes back to position
        // 0.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(10, activity.navigator.position);
        assertTrue(said().contains("Test Radio Six"));
        assertTrue(sounds().wasResourcePlayed(R.raw.scroll_end));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, activity.navigator.position);
        assertTrue(said().contains("Broken Test Radio"));
        // Back on row 1, station 10, before playback starts there.
        key(KeyEvent.KEYCODE_DPAD_DOWN);

        // playing follows the cursor
        play();
        // While playing, Down switches playback to the next row's station, id 11, and the store's
        // position follows.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        TestHost.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING && activity.playingStationId == 11);
        assertEquals(11, app.getStationStore().getPosition().getValue());

        // Three Up presses go from row 2 to rows 1 and 0 and then into the filter field, which
        // takes focus and speaks its hint again.
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(activity.seekField != null && activity.seekField.hasFocus());
        assertTrue(said().contains(app.getString(R.string.search_seek_hint)));
    }

    @Test
    public void centrePlaysAndStopsAndCallSpeaksTheTitle() throws Exception {
        open();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Call on row 0 with nothing playing there plays the disabled sound.
        key(KeyEvent.KEYCODE_CALL);
        assertTrue(sounds().wasResourcePlayed(R.raw.disabled));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        play();
        assertTrue(sounds().wasResourcePlayed(R.raw.play));
        // The title arrives as session metadata that the shadow posts to the controller on the
        // main looper, so the test waits for it before pressing Call.
        TestHost.waitFor(() -> activity.mediaController.getMetadata() != null && activity.mediaController.getMetadata().getString("android.media.metadata.TITLE") != null);
        said();
        key(KeyEvent.KEYCODE_CALL);
        assertTrue(said().contains("Test track on 11.mp3"));
        // Centre on the playing row stops playback and plays the stop sound.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(sounds().wasResourcePlayed(R.raw.stop));
        TestHost.waitFor(() -> state() != PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void centreLongAddsThePlayingStationToFavourites() throws Exception {
        open();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        said();
        // With nothing playing, a long centre press only says that no station is selected.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 1100);
        assertTrue(said().contains(app.getString(R.string.msg_station_unselected)));

        play();
        key(KeyEvent.KEYCODE_DPAD_CENTER, 1100);
        assertTrue(sounds().wasResourcePlayed(R.raw.favorites_in_open));
        // The long press on the playing row opens a dialog; a centre down and up on it confirms
        // adding the station.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // The favourite is stored asynchronously, so the test waits for its stream URL to appear
        // in the store.
        TestHost.waitFor(() -> app.getFavoritesStore().containsUrl("http://127.0.0.1/stream/11.mp3"));
        idle(500);
        assertTrue(sounds().wasResourcePlayed(R.raw.favorites_in_success));
        // The success message takes the station name and two numbers, both 1 here.
        assertTrue(said().contains(app.getString(R.string.dialog_add_favorite_success, "News Radio One", 1, 1)));

        TestHost.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // A second long press on the same station reports that it is already a favourite.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 1100);
        assertTrue(said().contains(app.getString(R.string.dialog_favorite_exists, 1, 1)));
    }

    @Test
    public void digitKeysDescribeTheRowAndStarPoundSkipOrJump() throws Exception {
        open();
        activity.seekField.setText("test");
        idle(300);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        said();
        // With the filter "test", two Down presses put the cursor on row index 1, which 8 speaks
        // as position 2 of the 11 matching rows.
        key(KeyEvent.KEYCODE_8);
        assertTrue(said().contains(app.getString(R.string.msg_search_select_position, 2, 11)));
        key(KeyEvent.KEYCODE_5);
        assertTrue(said().contains("Test Radio Eight"));
        // 0 drops the filter and keeps the row, then leaves the row
        key(KeyEvent.KEYCODE_0);
        assertEquals(15, activity.visibleStations.length);
        // The cursor stays on station 7, now within the full list of 15.
        assertEquals(7, row());
        assertTrue(said().contains(app.getString(R.string.search_select_hint)));
        // A second 0 moves the cursor off the rows, back to -1.
        key(KeyEvent.KEYCODE_0);
        assertEquals(-1, activity.navigator.position);

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // A long # jumps to the last row, index 14 of 15, and a long * jumps to the first.
        key(KeyEvent.KEYCODE_POUND, 1100);
        assertEquals(14, activity.navigator.position);
        key(KeyEvent.KEYCODE_STAR, 1100);
        assertEquals(0, activity.navigator.position);
        // A short # or * changes the playing station instead: the store's position becomes 1, then
        // 0.
        key(KeyEvent.KEYCODE_POUND);
        TestHost.waitFor(() -> app.getStationStore().getPosition().getValue() == 1);
        key(KeyEvent.KEYCODE_STAR);
        TestHost.waitFor(() -> app.getStationStore().getPosition().getValue() == 0);
    }

    @Test
    public void menuReturnsTheChosenStationAndBackOrF1TheFirstOne() throws Exception {
        open();
        // Menu while in the field speaks the help text instead of closing.
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(said().contains(app.getString(R.string.msg_search_seek_help)));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Menu on row 1 closes the screen with station 10. 600 ms lets the main screen receive it,
        // show its name and start playing.
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(activity.isFinishing());
        idle(600);
        assertEquals(10, app.getStationStore().getPosition().getValue());
        // The first child of the main screen's content view shows the chosen station's name.
        assertEquals("News Radio One", ((TextView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        TestHost.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);

        // centre on the main screen opens the search again; Back keeps the station, not playing
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        openSearch();
        assertEquals(10, search.getIntExtra("current_playlist_station_id", -1));
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        idle(600);
        assertEquals(10, app.getStationStore().getPosition().getValue());
        assertTrue(state() != PlaybackStateCompat.STATE_PLAYING);

        // F1 clears the text first, then closes and plays
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        openSearch();
        activity.seekField.setText("news");
        key(KeyEvent.KEYCODE_F1);
        assertEquals("", activity.seekField.getText().toString());
        assertTrue(said().contains(app.getString(R.string.msg_text_removed)));
        key(KeyEvent.KEYCODE_F1);
        // After the second F1 closes the screen, the main screen plays the kept station 10.
        idle(600);
        TestHost.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(10, app.getStationStore().getPosition().getValue());
    }

    @Test
    public void filterFieldKeysMoveBySelectAndSpeakWords() throws Exception {
        open();
        activity.seekField.setText("radio one");
        // The caret starts at 0; Right, Right, Left leave it at 1, so each short press moves one
        // character.
        activity.seekField.setSelection(0);
        said();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, activity.seekField.getSelectionStart());
        // A long Right moves to index 9, the end of "radio one", and speaks the field-end message
        // with the last letter e; a long Left goes home and speaks r.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 1100);
        assertEquals(9, activity.seekField.getSelectionStart());
        assertTrue(said().contains(app.getString(R.string.msg_extreme_position_reverse, app.getString(R.string.msg_field_end), "e")));
        key(KeyEvent.KEYCODE_DPAD_LEFT, 1100);
        assertTrue(said().contains(app.getString(R.string.msg_extreme_position_reverse, app.getString(R.string.msg_field_home), "r")));
        // A long Down selects the whole text up to index 9 and speaks it; Up then speaks the three
        // matches.
        key(KeyEvent.KEYCODE_DPAD_DOWN, 1100);
        assertEquals(9, activity.seekField.getSelectionEnd());
        assertTrue(said().contains(app.getString(R.string.msg_extreme_position_reverse, app.getString(R.string.msg_field_selected), "radio one")));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(said().contains(app.getString(R.string.msg_search_seek_result, 3)));

        // the keyboard's first centre press in the field unlocks its input, also after one on a row
        Intent centre = new Intent("com.slepsung.keyboard.INPUT_EVENT").putExtra("key_event", new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // A centre broadcast is sent first while the cursor is on a row. After Up returns to the
        // field, the recorded broadcasts are cleared, so only what the second press causes is
        // checked.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.sendBroadcast(centre);
        idle(100);
        key(KeyEvent.KEYCODE_DPAD_UP);
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(centre);
        idle(100);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.slepsung.keyboard.UNLOCK_INPUT".equals(i.getAction())));
    }

    @Test
    public void aFailingStreamIsReportedAfterASkipButNotFromTheFilterField() throws Exception {
        open();
        // Broken Test Radio is station 21; an error in the filter field has no row to report
        TestHost.controller().getTransportControls().playFromMediaId("21", null);
        TestHost.waitFor(() -> state() == PlaybackStateCompat.STATE_ERROR);
        idle(500);
        assertTrue(TestHost.server.reports().isEmpty());

        // rows by name: Broken Test Radio, News Radio One, News Radio Two, Talk Radio One (20);
        // # plays station 21 and the cursor stays on the row it left
        for (int i = 0; i < 4; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        play();
        key(KeyEvent.KEYCODE_POUND);
        // The report is sent to the server from another thread, hence the wait before reading its
        // name and URL.
        TestHost.waitFor(() -> !TestHost.server.reports().isEmpty());
        assertEquals("Broken Test Radio", TestHost.server.reports().get(0).stationName());
        assertEquals("http://127.0.0.1/stream/broken", TestHost.server.reports().get(0).stationUrl());
    }

    @Test
    public void mainScreenAsksForKeysBackFinishesAndTeardownStopsThePlayer() throws Exception {
        open();
        shadowOf(app).clearBroadcastIntents();
        mainController.pause();
        // Pausing the main screen sends use_talkback_swipes_navigation as the first broadcast
        // since the clear, and resuming sends use_keyboard_navigation as the second.
        assertEquals("use_talkback_swipes_navigation", shadowOf(app).getBroadcastIntents().get(0).getAction());
        mainController.resume();
        assertEquals("use_keyboard_navigation", shadowOf(app).getBroadcastIntents().get(1).getAction());

        // A Back down and up on the main screen finishes it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PlayerService.class);
        // The activity manager shadow lists the player service as running. Destroying the main
        // screen must then stop that service and unregister the screen from the default EventBus.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        mainController.pause().stop().destroy();
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(main));
    }
}
