/*
 * Exercises the touch-screen edition's MainActivity and SearchActivity under Robolectric against
 * TestHost's station list, server and player service. Before each test, setUp starts the host,
 * enables accessibility and grants permissions, and tearDown stops the host after it. Most tests
 * call open, which waits until the media controller is connected and both stores have loaded. They
 * then act through small helpers that tap or hold views, answer the latest dialog or fill the
 * editor dialog, each advancing the main looper a fixed time. Assertions read announcements,
 * toasts, view text and the app's stores and fields, with TestHost.waitFor polling for states the
 * player or stores reach later.
 */
package com.oblenex.streamradio.SensorEdition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.MainBroadcastReceiver;
import com.oblenex.streamradio.R;
import com.oblenex.streamradio.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppUtils;

/**
 * The jobs of the touch-screen edition, used from its screens as the app starts them,
 * against the station-list stand-in and the player service of the test host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.Session.class, TestHost.Controller.class, TestHost.Controls.class})
public class SensorEditionTest {
    private CustomApplication app;
    private ShadowAccessibilityManager speech;
    private MainActivity activity;

    @BeforeClass
    public static void setting() {
        TestHost.setting();
    }

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        speech = shadowOf(app.getSystemService(AccessibilityManager.class));
        speech.setEnabled(true);
        shadowOf(app).grantPermissions("android.permission.PROCESS_OUTGOING_CALLS", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    // Scans every event recorded in this test and keeps the first text of the last
    // TYPE_ANNOUNCEMENT one. It returns null when nothing was announced, and other event types are
    // ignored.
    private String said() {
        String s = null;
        for (AccessibilityEvent e : speech.getSentAccessibilityEvents())
            if (e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) s = e.getText().get(0).toString();
        return s;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // Each tap or hold then advances the main looper 100 ms so posted work runs before the next
    // assertion.
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    private void hold(int id) {
        activity.findViewById(id).performLongClick();
        idle(100);
    }

    private AlertDialog dialog() {
        // This is the most recently created dialog, which may already be dismissed; callers rely
        // on it being the one the last action opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int which) {
        dialog().getButton(which).performClick();
        idle(100);
    }

    private void choose(int position) {
        ListView list = dialog().getListView();
        // a tap on a disabled item does nothing
        if (list.getAdapter().isEnabled(position)) list.performItemClick(null, position, position);
        idle(100);
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ready();
    }

    // Waits for the controller and both stores, runs any services started meanwhile, then gives
    // the looper another second for playback and the first screen to settle.
    private void ready() throws Exception {
        idle(100);
        TestHost.waitFor(() -> activity.mediaController != null && !app.getStationStore().loading && !app.getFavoritesStore().loading);
        TestHost.runStartedServices();
        idle(1000);
    }

    @Test
    public void stationButtonsPlayAndPlayStopStops() throws Exception {
        open();
        assertEquals("Test Radio One", text(R.id.tvStationName));
        // The second station button makes the app's current station value 1 and is announced by
        // name once playback starts.
        click(R.id.btnStation2);
        TestHost.waitFor(() -> activity.mediaCallback.playing);
        assertEquals("Test Radio Two", said());
        assertEquals(1, app.getCurrentStation().getValue());
        click(R.id.btnPlayStop);
        TestHost.waitFor(() -> !activity.mediaCallback.playing);
        // Two page steps lead to page 3, whose second button is the broken station; playing it
        // ends with a report at TestHost.server naming it.
        click(R.id.btnPageNext);
        click(R.id.btnPageNext);
        click(R.id.btnStation2);
        TestHost.waitFor(() -> !TestHost.server.reports().isEmpty());
        assertEquals("Broken Test Radio", TestHost.server.reports().get(0).stationName());
        // Back on a loaded screen finishes it, unlike back while loading (see
        // backWhileLoadingSwipesBroadcastsAndBack).
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsAreExplainedAndNothingLoads() throws Exception {
        // Only external-storage reading is denied. The grant results then passed back mark the
        // third requested permission as denied (-1) and the others as granted (0).
        shadowOf(app).denyPermissions("android.permission.READ_EXTERNAL_STORAGE");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(111, asked.requestCode);
        activity.onRequestPermissionsResult(111, asked.requestedPermissions, new int[] {0, 0, -1, 0});
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Storage permission is needed.", toast());
        assertFalse(app.getStationStore().loading);
    }

    @Test
    public void pagesWithSpeechHoldToRepeatVolumeModeAndSwipes() throws Exception {
        open();
        click(R.id.btnPageNext);
        // Each page step is announced as name and position; reaching the last page adds "End of
        // list." in front.
        assertEquals("News, page 2 of 3", said());
        click(R.id.btnPageNext);
        assertEquals("End of list. Talk, page 3 of 3", said());
        View prev = activity.findViewById(R.id.btnPagePrev);
        // Holding prev moves back on its own: after 700 ms the page shown is already page 2. The
        // announcement read after the release is for page 1, prefixed "Top of list.".
        touch(prev, MotionEvent.ACTION_DOWN, 5, 5);
        idle(700);
        assertEquals("News", text(R.id.tvPageName));
        touch(prev, MotionEvent.ACTION_UP, 5, 5);
        idle(100);
        assertEquals("Top of list. Music, page 1 of 3", said());
        // A tap on the station name turns volume mode on; prev then acts on the app's volume
        // field, which reads 90, and a second tap on the name leaves the mode.
        click(R.id.tvStationName);
        assertEquals("Volume mode on", toast());
        click(R.id.btnPagePrev);
        assertEquals(90, (int) ReflectionHelpers.getField(app, "volume"));
        click(R.id.tvStationName);
        // A horizontal swipe from x 300 to 50 moves from page 1 to page 2.
        swipe(activity.findViewById(R.id.main_root), 300, 300, 50, 300);
        assertEquals("News", text(R.id.tvPageName));
    }

    private void waitStores() throws Exception {
        // Favourite changes finish on another thread, so this waits until that store stops loading
        // and then lets the screen refresh for 600 ms.
        TestHost.waitFor(() -> !app.getFavoritesStore().loading);
        idle(600);
    }

    private void menu(int item) {
        // A long press on the station name opens the menu list, and item is its zero-based
        // position.
        hold(R.id.tvStationName);
        choose(item);
    }

    private void edit(String text, int button) {
        ((TextView) dialog().findViewById(R.id.etEditorValue)).setText(text);
        dialog().findViewById(button).performClick();
        idle(100);
    }

    /** Adds the current station of the full list to the favourites and switches to them. */
    private void favourite(int button) throws Exception {
        click(button);
        TestHost.waitFor(() -> activity.mediaCallback.playing);
        // The station must be playing before the hold; holding an unselected button only gives the
        // "not selected" toast.
        hold(button);
        press(DialogInterface.BUTTON_POSITIVE);
        waitStores();
    }

    private File playlistFile(String name, String text) throws Exception {
        // Writes the text as UTF-8 to Backups/StreamRadio under the app's external directory,
        // creating the folders and replacing any file of that name.
        File dir = new File(AppUtils.getExternalFile("Backups"), "StreamRadio");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void longPressAddsAFavouriteOnceStarSwitchesSortingAndRemoval() throws Exception {
        open();
        hold(R.id.btnStation2);
        assertEquals("This station is not selected.", toast());
        favourite(R.id.btnStation1);
        assertEquals("Test Radio One added to favorites, page 1, button 1.", toast());
        // A second hold on a station already in favourites reports its page and button instead of
        // adding it again.
        hold(R.id.btnStation1);
        assertEquals("Already in favorites, page 1, button 1.", toast());
        favourite(R.id.btnStation2);
        click(R.id.btnListMode);
        assertTrue(app.favoritesOn);
        assertEquals("Page 1", text(R.id.tvPageName));
        // A hold on the page info starts sorting; tapping button 1 and then button 2 puts Test
        // Radio Two first, which back and confirmation save.
        hold(R.id.llPageInfo);
        assertEquals(app.getString(R.string.msg_favoritelist_sorting_start), toast());
        click(R.id.btnStation1);
        click(R.id.btnStation2);
        activity.onBackPressed();
        idle(100);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Order saved", toast());
        assertEquals("Test Radio Two", app.getFavoritesStore().getPage(0).getStation(0).name);
        // Holding a favourite and confirming removes it, leaving one station.
        hold(R.id.btnStation2);
        press(DialogInterface.BUTTON_POSITIVE);
        waitStores();
        assertEquals(1, app.getFavoritesStore().stationCount);
    }

    @Test
    public void sleepTimerTrackInfoAndStationMenu() throws Exception {
        open();
        // Item 0 of the menu is the sleep timer; choice 4 stores 4 in app.sleepTimer, which the
        // track info toast shows as 90 minutes before the station name.
        menu(0);
        choose(4);
        assertEquals(4, app.sleepTimer);
        click(R.id.btnTrackInfo);
        assertEquals("Sleep timer: 90 minutes, Test Radio One", toast());
        menu(0);
        // Choice 0 turns the timer off, so the track info toast is just the station name.
        choose(0);
        assertEquals(0, app.sleepTimer);
        click(R.id.btnTrackInfo);
        assertEquals("Test Radio One", toast());
        hold(R.id.btnTrackInfo);
        // Holding track info lists station details, with the stream address at item 1.
        assertEquals("http://127.0.0.1/stream/1.mp3", dialog().getListView().getAdapter().getItem(1));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.dialogShowing);
        click(R.id.btnStation1);
        TestHost.waitFor(() -> activity.mediaCallback.playing);
        menu(0);
        choose(1);
        TestHost.waitFor(() -> activity.mediaCallback.playing && activity.mediaCallback.sleepTimerRemaining > 0);
        // a new value while the timer runs starts it again with that value
        menu(0);
        choose(4);
        TestHost.waitFor(() -> activity.mediaCallback.playing);
        assertTrue(activity.mediaCallback.sleepTimerRemaining > 900);
    }

    @Test
    public void autostartTimeNextModeAndToggle() throws Exception {
        open();
        menu(1);
        choose(1);
        // The first picker found and its siblings share one parent: child 0 takes the hour and
        // child 1 the minute.
        ViewGroup pickers = (ViewGroup) ((NumberPicker) findPicker(dialog().getWindow().getDecorView())).getParent();
        ((NumberPicker) pickers.getChildAt(0)).setValue(7);
        ((NumberPicker) pickers.getChildAt(1)).setValue(30);
        press(DialogInterface.BUTTON_NEUTRAL);
        // After the neutral button, choice 1 sets the "Every day" mode, shown as 2 by
        // getAutostartMode, and schedules an alarm.
        choose(1);
        assertEquals("Autostart: Every day, 07:30", toast());
        assertEquals(2, app.getAutostartMode());
        assertEquals(7, app.autostartHours);
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm() != null);
        menu(1);
        // Choice 0 disables autostart, and the mode reads -2.
        choose(0);
        assertEquals("Disabled", toast());
        assertEquals(-2, app.getAutostartMode());
    }

    private View findPicker(View view) {
        // Depth first, in child order: returns the first NumberPicker found, or null when the tree
        // has none.
        if (view instanceof NumberPicker) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void shareExportsFromTheActiveList() throws Exception {
        open();
        // Talk Radio One, position 20 on a list of 15 stations
        click(R.id.btnPageNext);
        click(R.id.btnPageNext);
        click(R.id.btnStation1);
        TestHost.waitFor(() -> activity.mediaCallback.playing);
        menu(2);
        press(DialogInterface.BUTTON_POSITIVE);
        // Share starts a chooser whose EXTRA_INTENT is the send intent; the playlist behind its
        // EXTRA_STREAM is read through the content resolver.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String m3u = new String(app.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(m3u, m3u.contains("http://127.0.0.1/stream/21.mp3"));
    }

    @Test
    public void addByUrlChecksTheAddressThenNamesTheStationAndRenameWorks() throws Exception {
        open();
        favourite(R.id.btnStation1);
        click(R.id.btnListMode);
        // In the favourites list, menu item 5 adds a station by address. An empty address or one
        // already in favourites is refused with a toast.
        menu(5);
        edit("", R.id.btnEditorOk);
        assertEquals("Enter a stream address.", toast());
        edit("http://127.0.0.1/stream/1.mp3", R.id.btnEditorOk);
        assertEquals("Already in favorites, page 1, button 1.", toast());
        // Next with a new address leads to a naming step, where OK adds the station after the
        // first one.
        edit("http://127.0.0.1/stream/new.mp3", R.id.btnEditorNext);
        waitStores();
        edit("My Radio", R.id.btnEditorOk);
        waitStores();
        assertEquals("My Radio added to favorites, page 1, button 2.", toast());
        // Menu item 3 renames the current favourite, and the saved favourites file is checked for
        // its version header.
        menu(3);
        edit("Renamed Radio", R.id.btnEditorOk);
        waitStores();
        assertEquals("Done", toast());
        assertEquals("Renamed Radio", app.getFavoritesStore().getPage(0).getStation(1).name);
        String saved = new String(Files.readAllBytes(AppUtils.getExternalFile("streamradio.fls").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("version 1.0,"));
    }

    @Test
    public void importWholeFileOrChosenStationsExportAndClear() throws Exception {
        open();
        favourite(R.id.btnStation1);
        click(R.id.btnListMode);
        playlistFile("a.m3u", "#EXTM3U\n#EXTINF:-1,File One\nhttp://127.0.0.1/stream/f1.mp3\n#EXTINF:-1,File Two\nhttp://127.0.0.1/stream/f2.mp3\n");
        playlistFile("b.m3u", "#EXTM3U\n");
        menu(4);
        // The test relies on a.m3u being list item 0 and b.m3u item 1.
        ListView files = dialog().findViewById(R.id.lvListItems);
        files.performItemClick(null, 0, 0);
        // OK imports the whole chosen file, so its two stations join the one favourite, making
        // three.
        dialog().findViewById(R.id.btnListOk).performClick();
        idle(100);
        press(DialogInterface.BUTTON_POSITIVE);
        waitStores();
        assertEquals(3, app.getFavoritesStore().stationCount);
        menu(4);
        files = dialog().findViewById(R.id.lvListItems);
        // b.m3u holds only the header, so its import fails and the count stays at three.
        files.performItemClick(null, 1, 1);
        dialog().findViewById(R.id.btnListOk).performClick();
        idle(100);
        press(DialogInterface.BUTTON_POSITIVE);
        waitStores();
        assertEquals("Failed", toast());
        assertEquals(3, app.getFavoritesStore().stationCount);
        playlistFile("a.m3u", "#EXTM3U\n#EXTINF:-1,File Three\nhttp://127.0.0.1/stream/f3.mp3\n#EXTINF:-1,File Four\nhttp://127.0.0.1/stream/f4.mp3\n");
        menu(4);
        files = dialog().findViewById(R.id.lvListItems);
        files.performItemClick(null, 0, 0);
        // Next instead of OK lists the file's stations; choice 1 picks File Four, which is added
        // as the fourth favourite.
        dialog().findViewById(R.id.btnListNext).performClick();
        waitStores();
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        idle(100);
        press(DialogInterface.BUTTON_POSITIVE);
        waitStores();
        assertEquals("File Four", app.getFavoritesStore().getPage(0).getStation(3).name);
        // Menu item 6, confirmed, reports "Done"; item 7, confirmed, empties the favourites.
        menu(6);
        press(DialogInterface.BUTTON_POSITIVE);
        waitStores();
        assertEquals("Done", toast());
        menu(7);
        press(DialogInterface.BUTTON_POSITIVE);
        waitStores();
        assertEquals(0, app.getFavoritesStore().stationCount);
    }

    @Test
    public void searchFiltersByWordStartPlaysAndGoReturnsTheChoice() throws Exception {
        open();
        click(R.id.llPageInfo);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The search screen is built from the intent the main screen started, since nothing starts
        // it here by itself.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        TestHost.waitFor(() -> search.mediaController != null);
        ((TextView) search.findViewById(R.id.etSeekBar)).setText("tw");
        idle(200);
        assertEquals("2", ((TextView) search.findViewById(R.id.tvSeekResult)).getText().toString());
        ListView list = search.findViewById(R.id.lvSeekList);
        // Tapping the first result plays it, and Go becomes enabled once that is under way.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        TestHost.waitFor(() -> search.seekGoButton.isEnabled());
        // A long press on the same result offers to add it, making News Radio Two the first
        // favourite.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        idle(100);
        press(DialogInterface.BUTTON_POSITIVE);
        waitStores();
        assertEquals("News Radio Two", app.getFavoritesStore().getPage(0).getStation(0).name);
        // Go returns the choice to the main screen. A later search left with back keeps that
        // station shown.
        search.seekGoButton.performClick();
        idle(600);
        assertEquals("News Radio Two", text(R.id.tvStationName));
        click(R.id.llPageInfo);
        SearchActivity back = Robolectric.buildActivity(SearchActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        back.onBackPressed();
        idle(600);
        assertEquals("News Radio Two", text(R.id.tvStationName));
    }

    @Test
    public void backWhileLoadingSwipesBroadcastsAndBack() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back while the stores are still loading only toasts "Please wait" and leaves the screen
        // open.
        activity.onBackPressed();
        assertEquals("Please wait", toast());
        assertFalse(activity.isFinishing());
        ready();
        View root = activity.findViewById(R.id.main_root);
        // An upward swipe switches to favourites, but with none saved it only toasts; a downward
        // swipe starts playback.
        swipe(root, 100, 300, 100, 50);
        assertEquals("Favorites list is empty", toast());
        swipe(root, 100, 100, 100, 350);
        TestHost.waitFor(() -> activity.mediaCallback.playing);
        // Local broadcasts control the player: PLAY_STOP stops playback here, and STOP finishes
        // the screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MainBroadcastReceiver.PLAY_STOP_ACTION));
        TestHost.waitFor(() -> !activity.mediaCallback.playing);
        favourite(R.id.btnStation1);
        swipe(root, 100, 300, 100, 50);
        assertTrue(app.favoritesOn);
        // The station name in PLAY matches regardless of case; playing it leaves the favourites
        // list for the full one.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MainBroadcastReceiver.PLAY_ACTION).putExtra("STATION_NAME", "news radio two"));
        idle(1100);
        TestHost.waitFor(() -> activity.mediaCallback.playing && "News Radio Two".equals(text(R.id.tvStationName)));
        assertFalse(app.favoritesOn);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MainBroadcastReceiver.STOP_ACTION));
        idle(100);
        assertTrue(activity.isFinishing());
    }

    private void swipe(View root, float x0, float y0, float x1, float y1) throws Exception {
        Thread.sleep(500); // swipes closer than 500 ms of real time count once
        // Down, a single move to the end point and up, all stamped with the current uptime, then
        // 600 ms of looper time.
        touch(root, MotionEvent.ACTION_DOWN, x0, y0);
        touch(root, MotionEvent.ACTION_MOVE, x1, y1);
        touch(root, MotionEvent.ACTION_UP, x1, y1);
        idle(600);
    }

    @Test
    public void autostartAlarmShowsOverTheLockScreenAndPlays() throws Exception {
        // The alarm intent carries PLAY_ACTION and a station name. With the keyguard locked, the
        // screen must ask to show over the lock screen, and playback still starts.
        Intent alarm = new Intent(app, MainActivity.class).setAction(MainBroadcastReceiver.PLAY_ACTION).putExtra("STATION_NAME", "xx123yy456zz");
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        activity = Robolectric.buildActivity(MainActivity.class, alarm).setup().get();
        assertTrue(shadowOf(activity).getShowWhenLocked());
        ready();
        TestHost.waitFor(() -> activity.mediaCallback.playing);
    }
}
