/*
 * Drives the keypad edition's MainActivity under Robolectric with key presses and local
 * broadcasts, then checks the shown text, the last accessibility announcement, the sound effects
 * played and the media controller's playback state. Each test starts TestHost in setUp and stops
 * it in tearDown. Most tests enter through open(), which waits until the activity holds its media
 * controller and both the station and favourites stores have finished loading, and only then takes
 * the controller from TestHost. The input helpers key, hold and broadcast route each event to its
 * target and then idle the main looper, so posted work has run before the assertions.
 */
package com.oblenex.streamradio.ElariEdition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.MainBroadcastReceiver;
import com.oblenex.streamradio.PlayerService;
import com.oblenex.streamradio.R;
import com.oblenex.streamradio.TestHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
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

import stationserver.StationServer;
import unnamed.Credentials;
import unnamed.SoundEffectPlayer;

/**
 * The keypad edition driven with key events as a user would, against the station-list
 * stand-in and the player service. Spoken text is read from the accessibility events the screen
 * and its dialogs send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.Session.class, TestHost.Controller.class, TestHost.Controls.class})
public class ElariEditionTest {
    private CustomApplication app;
    // Enabled in setUp so the screen reader counts as on; said() reads the events this shadow
    // records.
    private ShadowAccessibilityManager speech;
    // Kept after setup so a test can drive the later lifecycle steps, such as pause, stop and
    // destroy.
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    // Set only by open(), after the wait for binding, so it stays null in a test that calls
    // start() directly.
    private MediaControllerCompat player;

    @BeforeClass
    public static void setting() {
        TestHost.setting();
    }

    @Before
    public void setUp() throws Exception {
        // Started before the application's services are looked up; tearDown stops it after every
        // test, so no test inherits another's host.
        TestHost.start();
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        speech = shadowOf(app.getSystemService(AccessibilityManager.class));
        // Robolectric's accessibility manager reports itself disabled until this call.
        speech.setEnabled(true);
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    // Advances the main looper's fake clock by ms and runs every task due by then, so delays such
    // as key-hold repeats and time-outs pass without real waiting.
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume; nothing here waits for the
        // lists, which lets the startup test look at the loading state.
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = screen.get();
    }

    /** Starts the screen and waits until both lists are loaded and the player is bound. */
    private void open() throws Exception {
        open(null);
    }

    private void open(Intent intent) throws Exception {
        start(intent);
        // The first short idle lets the startup work post its tasks before the real-time wait
        // polls for its results.
        idle(100);
        // Reads the private field "mediaController" by reflection, so renaming that field in
        // MainActivity would make this wait never end.
        TestHost.waitFor(() -> ReflectionHelpers.getField(activity, "mediaController") != null && !app.getStationStore().loading && !app.getFavoritesStore().loading);
        // The further 600 ms lets the screen show the loaded lists before the test reads them.
        idle(600);
        player = TestHost.controller();
    }

    private Dialog top() {
        // getLatestDialog keeps returning the last dialog even after it is dismissed, so the
        // isShowing check makes a closed dialog count as none.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** A short press, to the dialog on top if there is one. */
    private void key(int code) {
        // The target is chosen once, before the press, so a dialog opened by the key-down does not
        // receive this key-up; the screen receives both halves.
        Dialog d = top();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            if (d != null) d.dispatchKeyEvent(new KeyEvent(action, code));
            else activity.dispatchKeyEvent(new KeyEvent(action, code));
        }
        // 300 ms of looper time lets the reaction to the press, including any speech or sound, be
        // posted and run.
        idle(300);
    }

    /**
     * Holds a key on the screen; when a dialog opened meanwhile, the screen gets a cancelled key-up
     * and the dialog the key-up, as on the device.
     */
    private void hold(int code, long ms) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(ms);
        // changeFlags returns a copy, so the screen gets the cancelled copy while the dialog gets
        // this original, uncancelled key-up.
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
        Dialog d = top();
        activity.dispatchKeyEvent(d != null ? KeyEvent.changeFlags(up, KeyEvent.FLAG_CANCELED) : up);
        if (d != null) d.dispatchKeyEvent(up);
        idle(300);
    }

    private void hold(int code) {
        // One second is long enough for a long press here: the favourites, list-switch and title
        // tests all use it.
        hold(code, 1000);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers through the main looper's handler, so the idle that
        // follows is what actually runs the receivers.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle(300);
    }

    /** The last text given to the screen reader. */
    private String said() {
        // Every recorded event is scanned and the last one with a content description wins; events
        // are never cleared, so older announcements stay but are overridden, and the result is
        // null when nothing was said.
        String s = null;
        for (AccessibilityEvent e : speech.getSentAccessibilityEvents())
            if (e.getContentDescription() != null) s = e.getContentDescription().toString();
        return s;
    }

    private boolean sounded(int raw) {
        // Both the private field soundPlayer and its soundPool are reached by reflection, so a
        // renamed field breaks every sound assertion.
        SoundEffectPlayer sounds = ReflectionHelpers.getField(app, "soundPlayer");
        ShadowSoundPool pool = shadowOf(sounds.soundPool);
        boolean played = pool.wasResourcePlayed(raw);
        // Clearing after each check means a call answers only for sounds since the previous call;
        // asking twice for the same sound gives false the second time unless it played again.
        pool.clearPlayed();
        return played;
    }

    private String text(int id) {
        // The id must name a TextView in the activity's layout, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String s(int id, Object... args) {
        // Expected texts are built from the same resources with the same arguments, so a change of
        // wording in the resources does not break the assertions.
        return app.getString(id, args);
    }

    private void waitForState(int state) throws Exception {
        // A null playback state counts as not yet reached; the idle afterwards lets the screen
        // react to the new state.
        TestHost.waitFor(() -> player.getPlaybackState() != null && player.getPlaybackState().getState() == state);
        idle(100);
    }

    @Test
    public void startupLoadsBothListsAndWhileLoadingKeysAndBackAreRefused() throws Exception {
        // the server takes the connection but never answers, so the list loads until its time-out
        TestHost.server.stop();
        // Cleared so that tearDown and later code see no running station server while the silent
        // socket holds the port.
        TestHost.server = null;
        try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
            start(null);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvStationName).getVisibility());
            idle(100);
            assertTrue(app.getStationStore().loading);
            assertEquals(s(R.string.msg_playlist_waiting), text(R.id.tvPageName));
            assertEquals(s(R.string.msg_playlist_loading), text(R.id.tvPageNumber));
            // While the list loads, the reader hears the loading description rather than the page
            // texts.
            assertEquals(s(R.string.msg_playlist_loading_description), said());
            idle(5000);
            // After five seconds of looper time the announcement has changed to the waiting
            // message, while the load is still outstanding.
            assertEquals(s(R.string.msg_playlist_waiting), said());
            // Back during loading does not finish the screen; it repeats the loading description.
            key(KeyEvent.KEYCODE_BACK);
            assertEquals(s(R.string.msg_playlist_loading_description), said());
            assertFalse(activity.isFinishing());
            // A digit during loading is refused with the disabled sound and the waiting message.
            key(KeyEvent.KEYCODE_5);
            assertEquals(s(R.string.msg_playlist_waiting), said());
            assertTrue(sounded(R.raw.disabled));

            // no answer: the bundled list is shown with the server's fault
            TestHost.waitFor(() -> !app.getStationStore().loading && !app.getFavoritesStore().loading);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.tvStationName).getVisibility());
            assertEquals(app.getPage(0).name, text(R.id.tvPageName));
            assertEquals(app.getPage(0).getStation(0).name, text(R.id.tvStationName));
            // The announcement both carries the store's error text and ends with the title built
            // from the first page and its first station.
            assertTrue(said().contains(app.getStationStore().getErrorMessage()));
            assertTrue(said().endsWith(s(R.string.msg_playlist_station_title, s(R.string.msg_pattern_two_items, app.getPage(0).name, app.getPage(0).getStation(0).name))));
        }
        // Once the lists have loaded, Back does finish the screen.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callPlaysAndStopsStarAndPoundSkipAndHoldingCallSpeaksTheTitle() throws Exception {
        open();
        assertEquals("Music", text(R.id.tvPageName));
        // The test list has three pages, and the screen opens on the first one.
        assertEquals(s(R.string.msg_page_number, 1, 3), text(R.id.tvPageNumber));
        key(KeyEvent.KEYCODE_CALL);
        assertTrue(sounded(R.raw.play));
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        // While playing, the station name is drawn in checked_color.
        assertEquals(app.getColor(R.color.checked_color), ((TextView) activity.findViewById(R.id.tvStationName)).getCurrentTextColor());
        TestHost.waitFor(() -> player.getMetadata() != null && player.getMetadata().getDescription().getTitle() != null);
        // Holding Call speaks the current track title from the session metadata, which is why the
        // metadata wait comes first.
        hold(KeyEvent.KEYCODE_CALL);
        assertEquals("Test track on 1.mp3", said());

        // Pound moves to the next station and Star back to the previous one, each starting
        // playback again.
        key(KeyEvent.KEYCODE_POUND);
        assertEquals("Test Radio Two", text(R.id.tvStationName));
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        key(KeyEvent.KEYCODE_STAR);
        assertEquals("Test Radio One", text(R.id.tvStationName));
        waitForState(PlaybackStateCompat.STATE_PLAYING);

        key(KeyEvent.KEYCODE_CALL);
        assertTrue(sounded(R.raw.stop));
        waitForState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void digitsPlayTheirSlotAndUpDownTurnPagesAlsoWhenHeld() throws Exception {
        open();
        key(KeyEvent.KEYCODE_3);
        assertEquals("Test Radio Three", text(R.id.tvStationName));
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        // The asserted values fit page × 10 + slot − 1, with key 0 as the tenth slot: key 3 on the
        // first page gives 0 × 10 + 3 − 1 = 2, and key 2 on the second page gives 10 + 2 − 1 = 11.
        assertEquals(2, app.getCurrentStation().getValue());

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("News", text(R.id.tvPageName));
        // Each page turn is announced with the page's name, its number and the number of pages.
        assertEquals(s(R.string.msg_page_name, "News", 2, 3), said());
        key(KeyEvent.KEYCODE_0);
        assertEquals(s(R.string.msg_empty), text(R.id.tvStationName));  // no station in that slot
        key(KeyEvent.KEYCODE_2);
        assertEquals("News Radio Two", text(R.id.tvStationName));
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals(11, app.getCurrentStation().getValue());
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Going back to the first page is announced as the start of the list.
        assertEquals(s(R.string.msg_extreme_position, s(R.string.msg_list_home), s(R.string.msg_page_name, "Music", 1, 3)), said());

        // held: one page at once, then one each 100 ms until the key is let go
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 1000);
        // A 1000 ms hold moves only one page, and the extra half second checks that nothing keeps
        // paging after the key-up.
        idle(500);
        assertEquals("News", text(R.id.tvPageName));
        // Up returns to the first page, so the next hold starts from a known page.
        key(KeyEvent.KEYCODE_DPAD_UP);
        // A 1150 ms hold reaches the last page, so repeating has begun by then; since the third
        // page is the last, further repeats stop there and the end of the list is announced.
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 1150);
        assertEquals("Talk", text(R.id.tvPageName));
        assertEquals(s(R.string.msg_extreme_position, s(R.string.msg_list_end), s(R.string.msg_page_name, "Talk", 3, 3)), said());
    }

    @Test
    public void holdingADigitAddsOrRemovesAFavouriteAndHoldingCentreSwitchesLists() throws Exception {
        open();
        // Holding a digit on the station list opens the add-favourite dialog, naming that slot's
        // station.
        hold(KeyEvent.KEYCODE_1);
        assertTrue(sounded(R.raw.favorites_in_open));
        assertEquals(s(R.string.dialog_add_favorite_message, "Test Radio One"), ((TextView) top().findViewById(R.id.tvDialogMessage)).getText().toString());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(top());
        // The two numbers in the success message are 1 and 1 for the first favourite.
        assertEquals(s(R.string.dialog_add_favorite_success, "Test Radio One", 1, 1), said());
        assertTrue(sounded(R.raw.favorites_in_success));
        hold(KeyEvent.KEYCODE_1);
        // A second hold on the same station does not open the dialog; it speaks that the favourite
        // already exists.
        assertEquals(s(R.string.dialog_favorite_exists, 1, 1), said());
        // Holding 2 answers with the unselected message instead of a dialog.
        hold(KeyEvent.KEYCODE_2);
        assertEquals(s(R.string.msg_station_unselected), said());

        hold(KeyEvent.KEYCODE_DPAD_CENTER);
        // The list switch is stored in the application's favoritesOn flag.
        assertTrue(app.favoritesOn);
        assertEquals(s(R.string.msg_favoritelist_station_title, s(R.string.msg_pattern_two_items, app.getPage(0).name, "Test Radio One")), said());
        hold(KeyEvent.KEYCODE_1);
        assertTrue(sounded(R.raw.favorites_out_open));
        // In the favourites list, the hold opens the removal dialog; Back cancels it and Enter
        // confirms it.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(s(R.string.dialog_result_cancel), said());
        hold(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(s(R.string.dialog_result_success), said());
        assertTrue(sounded(R.raw.favorites_out_success));
        // With the only favourite removed, the favourites list is empty.
        assertEquals(0, app.getFavoritesStore().stationCount);

        // the shown list is empty: Call loads both lists again, and no favourites give way to the station list
        key(KeyEvent.KEYCODE_CALL);
        assertEquals(s(R.string.msg_playlist_waiting), text(R.id.tvPageName));
        // Unlike the other waits, this one idles the looper on each poll, because the reload and
        // list switch are posted tasks that need the looper to run.
        TestHost.waitFor(() -> {
            idle(100);
            return !app.favoritesOn;
        });
        assertEquals("Test Radio One", text(R.id.tvStationName));
    }

    @Test
    public void centreOpensTheHelpWhoseKeysSpeakTheirItemAndBackResumesPlayback() throws Exception {
        open();
        key(KeyEvent.KEYCODE_CALL);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        // Opening the help pauses the player, and closing it with Back resumes playback.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog help = top();
        assertNotNull(help);
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        assertEquals(s(R.string.msg_pattern_two_items, s(R.string.dialog_help_title), s(R.string.dialog_help_message)), said());
        String[] items = app.getResources().getStringArray(R.array.dialog_help_items);
        // Each pair gives a key and the index of the help item it shows: Call 0, key 1 1, key 0
        // 10, Pound 12 and Centre 15. Inside the help, Centre shows its item instead of closing
        // the dialog.
        int[][] keys = {{KeyEvent.KEYCODE_CALL, 0}, {KeyEvent.KEYCODE_1, 1}, {KeyEvent.KEYCODE_0, 10}, {KeyEvent.KEYCODE_POUND, 12}, {KeyEvent.KEYCODE_DPAD_CENTER, 15}};
        for (int[] k : keys) {
            key(k[0]);
            assertEquals(items[k[1]], ((TextView) help.findViewById(R.id.tvDialogMessage)).getText().toString());
            assertEquals(s(R.string.msg_pattern_two_lines, items[k[1]], s(R.string.dialog_help_hint)), said());
        }
        key(KeyEvent.KEYCODE_BACK);
        assertNull(top());
        // Closing the help announces the playlist title.
        assertEquals(s(R.string.msg_playlist_title), said());
        waitForState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void localPlayPlayStopAndStopBroadcasts() throws Exception {
        open();
        // PLAY starts playback, PLAY_STOP stops it with the stop sound, and STOP finishes the
        // screen.
        broadcast(new Intent(MainBroadcastReceiver.PLAY_ACTION));
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        broadcast(new Intent(MainBroadcastReceiver.PLAY_STOP_ACTION));
        waitForState(PlaybackStateCompat.STATE_STOPPED);
        assertTrue(sounded(R.raw.stop));
        broadcast(new Intent(MainBroadcastReceiver.STOP_ACTION));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNameSearchPlaysAHitAlsoFromTheOtherListOrSaysThereIsNone() throws Exception {
        // The favourite is added and the flag set before the screen opens, so the screen starts on
        // the favourites list showing that station.
        app.getFavoritesStore().appendStation(new Credentials("Talk Radio One", "http://127.0.0.1/stream/21.mp3"));
        app.favoritesOn = true;
        open();
        assertEquals("Talk Radio One", text(R.id.tvStationName));

        // The name exists only in the station list, so the search switches away from the
        // favourites list and plays the hit there.
        broadcast(new Intent(MainBroadcastReceiver.PLAY_ACTION).putExtra("STATION_NAME", "News Radio Two"));
        // The extra second covers the list switch before the flag is checked.
        idle(1000);
        assertFalse(app.favoritesOn);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("News Radio Two", text(R.id.tvStationName));

        broadcast(new Intent(MainBroadcastReceiver.PLAY_ACTION).putExtra("STATION_NAME", "Nothing like this"));
        // A name with no hit is spoken back in the empty-result message, and the current station
        // stays as it was.
        assertEquals(s(R.string.msg_search_result_empty, "Nothing like this"), said());
        assertEquals("News Radio Two", text(R.id.tvStationName));
    }

    @Test
    public void aLaunchWithAStationNamePlaysThatStation() throws Exception {
        open(new Intent(MainBroadcastReceiver.PLAY_ACTION).putExtra("STATION_NAME", "Talk Radio One"));
        assertEquals("Talk Radio One", text(R.id.tvStationName));
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        // Talk Radio One is the first station of the third page: 2 × 10 + 1 − 1 = 20.
        assertEquals(20, app.getCurrentStation().getValue());
    }

    @Test
    public void aFailingStreamIsReportedWithTheSessionsUserAgent() throws Exception {
        open();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Two Downs reach the third page, and its key 2 picks the station whose stream fails.
        key(KeyEvent.KEYCODE_2);
        // The station server records each failure report it receives; the test waits in real time
        // for the first one.
        TestHost.waitFor(() -> !TestHost.server.reports().isEmpty());
        StationServer.Report r = TestHost.server.reports().get(0);
        assertEquals("Broken Test Radio", r.stationName());
        assertEquals("http://127.0.0.1/stream/broken", r.stationUrl());
        assertTrue(r.stationError().startsWith("TYPE_SOURCE"));
        // The user agent in the report is the same value PlayerServiceTest reads from the
        // session's user_agent extra.
        assertEquals("Internet-radio test list", r.userAgent());
    }

    @Test
    public void pauseAndResumeTellTheKeyboardAndClosingStopsThePlayer() throws Exception {
        open();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // findFirst().get() throws if no keyboard broadcast with that action was sent.
        Intent keys = sent.stream().filter(i -> "keyboard.use_keyboard_special_keys".equals(i.getAction())).findFirst().get();
        assertTrue(keys.getBooleanExtra("extra_special_key_zero", false));
        assertTrue(sent.stream().anyMatch(i -> "use_keyboard_navigation".equals(i.getAction())));
        // Pausing the screen hands navigation back, so the last broadcast is the swipe-navigation
        // one.
        screen.pause();
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals("use_talkback_swipes_navigation", sent.get(sent.size() - 1).getAction());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PlayerService.class);
        // The activity manager is made to list PlayerService as running before the screen is
        // stopped and destroyed.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        screen.stop().destroy();
        // Destroying the screen must record both a stop of the player service and an unbound
        // service connection.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }
}
