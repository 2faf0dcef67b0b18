package com.oblenex.streamradio.AgmEdition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.MainBroadcastReceiver;
import com.oblenex.streamradio.R;
import com.oblenex.streamradio.TestHost;

import java.io.File;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppUtils;
import unnamed.PlaylistManager;

/**
 * The keypad main screen and its dialogs, started directly, with the station-list stand-in
 * and the player service. Keys go to the screen or to the dialog on top, as the user presses them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.Session.class, TestHost.Controller.class, TestHost.Controls.class})
public class AgmEditionTest {
    private CustomApplication app;
    private PlaylistManager favorites;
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
        favorites = app.getFavoritesStore();
        speech = shadowOf(app.getSystemService(AccessibilityManager.class));
        speech.setEnabled(true);
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    // The last spoken announcement.
    private String said() {
        String s = null;
        for (AccessibilityEvent e : speech.getSentAccessibilityEvents())
            if (e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) s = e.getText().get(0).toString();
        return s;
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // While loading, the waiting message repeats.
        assertEquals("Station list is loading. Please wait.", said());
        assertTrue(activity.repeatTimer.running);
        TestHost.waitFor(() -> activity.mediaController != null && !app.getStationStore().loading && !favorites.loading);
        idle(600);
        assertFalse(activity.repeatTimer.running);
    }

    private void press(int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        idle(200);
    }

    private void hold(int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        idle(1100);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        idle(200);
    }

    // A key to the dialog on top.
    private void key(int... keys) {
        for (int key : keys) {
            Dialog d = ShadowDialog.getLatestDialog();
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            idle(200);
        }
    }

    // Opens the main menu on item n (1-based) and chooses it.
    private void menu(int n) {
        press(KeyEvent.KEYCODE_MENU);
        for (int i = 1; i < n; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    // Types into the editor dialog and presses MENU there.
    private void edit(String text) {
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.etEditorValue);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle(200);
    }

    private boolean dialogShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private void waitForFavorites() throws Exception {
        TestHost.waitFor(() -> !favorites.loading);
        idle(600);
    }

    @Test
    public void startBrowseAndPlay() throws Exception {
        open();
        assertEquals("No favorites file found. All stations: Music, Test Radio One", said());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Top of list. Test Radio One", said());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Test Radio Two", said());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("News Radio One, News, page 2 of 3", said());
        assertEquals(10, app.getCurrentStation().getValue());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Top of list. Test Radio One, Music, page 1 of 3", said());
        // Key 3 plays slot 2; moving while playing plays the next station.
        press(KeyEvent.KEYCODE_3);
        TestHost.waitFor(() -> activity.mediaCallback.playing);
        assertEquals(2, activity.playingPosition);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        TestHost.waitFor(() -> activity.playingPosition == 3 && "Test track on 4.mp3".equals(activity.mediaCallback.title));
        // Call: the stream title.
        press(KeyEvent.KEYCODE_CALL);
        assertEquals("Test track on 4.mp3", said());
        // Long call: the station's information, closed with Back.
        hold(KeyEvent.KEYCODE_CALL);
        assertTrue(dialogShown());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Test track on 4.mp3", said());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(dialogShown());
        TestHost.waitFor(() -> activity.mediaCallback.playing);
        // # and * step the player; the cursor follows.
        press(KeyEvent.KEYCODE_POUND);
        TestHost.waitFor(() -> activity.navigator.position == 4 && activity.mediaCallback.playing);
        press(KeyEvent.KEYCODE_STAR);
        TestHost.waitFor(() -> activity.navigator.position == 3 && activity.mediaCallback.playing);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        TestHost.waitFor(() -> !activity.mediaCallback.playing);
        // Long # goes to the last slot, an empty one here: it is not played.
        hold(KeyEvent.KEYCODE_POUND);
        assertEquals("End of list. Empty, Talk, page 3 of 3", said());
        press(KeyEvent.KEYCODE_5);
        assertEquals(3, app.getCurrentStation().getValue());
    }

    @Test
    public void favoritesAddRemoveAndSwitch() throws Exception {
        app.prefs.edit().putBoolean("favorites_on", true).apply();
        app.favoritesOn = true;
        open();
        // No favorites: the station list is shown instead, and cannot be left.
        assertFalse(app.favoritesOn);
        hold(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Favorites list is empty", said());
        press(KeyEvent.KEYCODE_1);
        hold(KeyEvent.KEYCODE_2);
        assertEquals("This station is not selected.", ShadowToast.getTextOfLatestToast());
        hold(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        hold(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_F1);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        hold(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_MENU);
        waitForFavorites();
        assertEquals(1, favorites.stationCount);
        assertEquals("Test Radio One added to favorites, page 1, button 1.", said());
        hold(KeyEvent.KEYCODE_1);
        assertEquals("Already in favorites, page 1, button 1.", said());
        hold(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.favoritesOn);
        // Removing the last favorite goes back to the station list.
        hold(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_MENU);
        waitForFavorites();
        assertEquals(0, favorites.stationCount);
        assertFalse(app.favoritesOn);
    }

    @Test
    public void menuSleepTimerAndAutostart() throws Exception {
        open();
        press(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(dialogShown());
        menu(1);
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, app.sleepTimer);
        assertEquals("30 minutes", said());
        // Time: digits shift in, MENU sets it.
        menu(2);
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_MENU);
        assertEquals(1, app.getAutostartMode());
        assertEquals("Autostart: Once, 07:30", said());
        // Toggle off.
        menu(2);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(-1, app.getAutostartMode());
        assertEquals("Disabled", said());
        // Centre in the time goes on to the mode.
        menu(2);
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, app.getAutostartMode());
        assertEquals(7, app.autostartHours);
        menu(2);
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_BACK);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(30, app.autostartMinutes);
        // Playing starts the 30 minutes; a new value while the timer runs starts it with that value.
        press(KeyEvent.KEYCODE_1);
        TestHost.waitFor(() -> activity.mediaCallback.playing && activity.mediaCallback.timerRunning);
        menu(1);
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        TestHost.waitFor(() -> activity.mediaCallback.playing);
        assertEquals(3600, (int) ReflectionHelpers.getField(TestHost.service.get(), "sleepRemaining"));
    }

    @Test
    public void shareAltHostAndRename() throws Exception {
        open();
        menu(3);
        key(KeyEvent.KEYCODE_MENU);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The alternative host stays behind the device check.
        menu(4);
        assertFalse(dialogShown());
        hold(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_MENU);
        waitForFavorites();
        hold(KeyEvent.KEYCODE_DPAD_CENTER);
        menu(4);
        edit("  ");
        assertEquals("Enter a station name.", ShadowToast.getTextOfLatestToast());
        edit("My Radio");
        waitForFavorites();
        assertEquals("My Radio", favorites.getStation(favorites.getSelection()).name);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importReorderExportAndClear() throws Exception {
        File dir = new File(AppUtils.getExternalFile("Backups"), "StreamRadio");
        dir.mkdirs();
        Files.write(new File(dir, "list.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1,Alpha\nhttp://127.0.0.1/stream/activity.mp3\n"
                + "#EXTINF:-1,Beta\nhttp://127.0.0.1/stream/b.mp3\n").getBytes("UTF-8"));
        open();
        // Chosen stations: centre opens the file, centre marks, MENU imports after the question.
        menu(5);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        menu(5);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForFavorites();
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        menu(5);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForFavorites();
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU);
        waitForFavorites();
        assertEquals("Beta", favorites.getStation(new unnamed.DigitPair(0, 0)).name);
        // The whole file, in the favorites.
        hold(KeyEvent.KEYCODE_DPAD_CENTER);
        menu(5);
        key(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU);
        waitForFavorites();
        assertEquals(2, favorites.stationCount);
        // Reorder: long Back, centre marks, centre on another station moves it there.
        hold(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_MENU);
        assertEquals("Order saved", said());
        assertEquals("Alpha", favorites.getStation(new unnamed.DigitPair(0, 0)).name);
        menu(7);
        key(KeyEvent.KEYCODE_MENU);
        waitForFavorites();
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(2, dir.list().length);
        menu(8);
        key(KeyEvent.KEYCODE_MENU);
        waitForFavorites();
        assertEquals(0, favorites.stationCount);
        assertFalse(app.favoritesOn);
    }

    @Test
    public void addByUrl() throws Exception {
        open();
        hold(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_MENU);
        waitForFavorites();
        hold(KeyEvent.KEYCODE_DPAD_CENTER);
        menu(6);
        edit("not an address");
        assertEquals("This address is not valid.", ShadowToast.getTextOfLatestToast());
        edit("http://127.0.0.1/stream/1.mp3");
        assertEquals("Already in favorites, page 1, button 1.", said());
        edit("http://127.0.0.1/stream/99.mp3");
        waitForFavorites();
        // Added with no name: the rename follows; Back keeps the no-name station.
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.etEditorValue);
        assertEquals("Unnamed station", field.getText().toString());
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(200);
        assertEquals("Unnamed station added to favorites, page 1, button 2.", said());
        assertEquals(2, favorites.stationCount);
    }

    @Test
    public void searchScreen() throws Exception {
        open();
        hold(KeyEvent.KEYCODE_MENU);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchActivity.ACTION_SELECT_STATION, intent.getAction());
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle(200);
        // A stream failing while the cursor is in the seek field (-1) is reported by both screens.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MainBroadcastReceiver.PLAY_ACTION).putExtra("STATION_NAME", "Broken Test Radio"));
        TestHost.waitFor(() -> TestHost.server.reports().size() == 2);
        // A word start, in any case, also in Cyrillic.
        s.seekBar.setText("новини");
        idle(200);
        assertEquals(1, s.filteredStations.length);
        s.seekBar.setText("news");
        idle(200);
        assertEquals(2, s.filteredStations.length);
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        idle(300);
        // The keyboard's first centre press in the seek field unlocks it, also after one on a row.
        Intent centre = new Intent("com.slepsung.keyboard.INPUT_EVENT").putExtra("key_event", new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        app.sendBroadcast(centre);
        idle(100);
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        idle(300);
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(centre);
        idle(100);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.slepsung.keyboard.UNLOCK_INPUT".equals(i.getAction())));
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
            s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            idle(200);
        }
        TestHost.waitFor(() -> s.playingStationId == 11);
        // Long centre adds the playing station to the favorites.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(1100);
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(200);
        key(KeyEvent.KEYCODE_MENU);
        waitForFavorites();
        assertEquals("News Radio Two added to favorites, page 1, button 1.", said());
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle(700);
        assertTrue(s.isFinishing());
        assertEquals(11, app.getCurrentStation().getValue());
        assertEquals(11, activity.navigator.position);
    }

    @Test
    public void voiceSearchBroadcastsAndErrorReport() throws Exception {
        open();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent(MainBroadcastReceiver.PLAY_ACTION).putExtra("STATION_NAME", "news radio two"));
        idle(200);
        TestHost.waitFor(() -> activity.mediaCallback.playing);
        assertEquals(11, app.getCurrentStation().getValue());
        broadcasts.sendBroadcast(new Intent(MainBroadcastReceiver.PLAY_ACTION).putExtra("STATION_NAME", "Nothing"));
        idle(200);
        assertEquals("No station found: Nothing", said());
        broadcasts.sendBroadcast(new Intent(MainBroadcastReceiver.PLAY_STOP_ACTION));
        TestHost.waitFor(() -> activity.mediaCallback.playing);
        broadcasts.sendBroadcast(new Intent(MainBroadcastReceiver.PLAY_STOP_ACTION));
        TestHost.waitFor(() -> !activity.mediaCallback.playing);
        // A failing stream is reported.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_2);
        TestHost.waitFor(() -> !TestHost.server.reports().isEmpty());
        assertEquals("Broken Test Radio", TestHost.server.reports().get(0).stationName());
        // F1 in a dialog goes home; STOP closes the screen.
        press(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_F1);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        broadcasts.sendBroadcast(new Intent(MainBroadcastReceiver.STOP_ACTION));
        idle(100);
        assertTrue(activity.isFinishing());
    }
}
