/*
 * Tests PlayerService from the caller's side, through a MediaControllerCompat on its session
 * together with broadcasts, the notification and the alarm. setUp starts TestHost, fetches the
 * station list and waits until it has stations, then registers a callback that stores every extras
 * bundle and playback state the session sends. Tests issue transport controls and custom actions,
 * wait in real time for a target state, and read the newest stored bundle that carries a given
 * key. Looper time is advanced with ShadowLooper where the service works on timers.
 */
package com.oblenex.streamradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AlarmScheduler;
import unnamed.NotificationController;
import unnamed.StationPlaylistManager;

/**
 * PlayerService from the callers' side: a controller on its session as the editions build
 * one, the broadcasts and the alarm, against the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.Session.class, TestHost.Controller.class, TestHost.Controls.class})
public class PlayerServiceTest {
    private CustomApplication app;
    private MediaControllerCompat controller;
    // Every extras bundle the session sends, in order; bundles carry different keys, so lastExtras
    // searches it from the end.
    private final List<Bundle> extras = new ArrayList<>();
    // Every state seen, so short-lived states such as the skipping ones can still be checked after
    // playback has resumed.
    private final List<Integer> states = new ArrayList<>();

    @BeforeClass
    public static void setting() {
        TestHost.setting();
    }

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        StationPlaylistManager store = app.getStationStore();
        // The list must be loaded before the controller is taken, since playFromMediaId picks a
        // station by its position in it.
        store.fetchPlaylist(false);
        TestHost.waitFor(() -> !store.loading && store.stationCount > 0);
        controller = TestHost.controller();
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onExtrasChanged(Bundle b) {
                extras.add(b);
            }

            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private int state() {
        // -1 means no playback state yet and never equals a real state.
        return controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
    }

    private void play(String mediaId) throws Exception {
        controller.getTransportControls().playFromMediaId(mediaId, null);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
    }

    private void waitForState(int state) throws Exception {
        TestHost.waitFor(() -> state() == state);
    }

    private Bundle lastExtras(String key) {
        // Searches from the newest bundle and returns the first one holding the key, or null if
        // none does.
        for (int i = extras.size() - 1; i >= 0; i--)
            if (extras.get(i).containsKey(key)) return extras.get(i);
        return null;
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player's notification is looked up under id 1.
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void playsStopsAndAnswersTheNotificationButton() throws Exception {
        play("12");
        TestHost.waitFor(() -> controller.getMetadata() != null && controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE) != null);
        // Media id 12 plays 13.mp3: positions count from 0 while the stream files count from 1, as
        // with 1.mp3 for the first station.
        assertEquals("Test track on 13.mp3", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertTrue(lastExtras("stream_format").getString("stream_format").startsWith("Video: N/A\nAudio: audio/mpeg (id:1"));
        assertEquals("Internet-radio test list", lastExtras("user_agent").getString("user_agent"));
        // While playing, the notification shows the stop layout; once stopped, it shows the play
        // layout.
        assertEquals(R.layout.notification_stop, notification().contentView.getLayoutId());

        controller.getTransportControls().stop();
        waitForState(PlaybackStateCompat.STATE_STOPPED);
        assertEquals(R.layout.notification_play, notification().contentView.getLayoutId());

        // the notification's play/stop button: media button receiver, service, session
        new NotificationController(app).createMediaButtonIntent().send();
        // The idle delivers the button's broadcast, and runStartedServices then runs the service
        // it starts.
        ShadowLooper.idleMainLooper();
        TestHost.runStartedServices();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the session waits for a second press
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Радіо Новини & Погода", app.getCurrentItem().name);
    }

    @Test
    public void pausesForAPhoneCallAndResumesAfterIt() throws Exception {
        play("1");
        // A ringing phone pauses playback, and the return to idle resumes it; these are global
        // broadcasts, not local ones.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        waitForState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void nextAndPreviousStationAcrossPages() throws Exception {
        // Position 9 is the last station of the first page, so next crosses to the first station
        // of the second page and previous comes back.
        play("9");
        controller.getTransportControls().sendCustomAction(PlayerService.ACTION_NEXT, new Bundle());
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        assertTrue(states.contains(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT));
        assertEquals("News Radio One", app.getCurrentItem().name);
        controller.getTransportControls().sendCustomAction(PlayerService.ACTION_PREVIOUS, new Bundle());
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        assertTrue(states.contains(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS));
        assertEquals("Test Radio Ten", app.getCurrentItem().name);
    }

    @Test
    public void switchesListAndChangesVolume() throws Exception {
        // With an empty bundle, the action turns the favourites list on and stores that in the
        // favorites_on preference.
        controller.getTransportControls().sendCustomAction(PlayerService.SWITCH_LIST_ACTION, new Bundle());
        TestHost.waitFor(() -> lastExtras("is_show_message_when_list_mode_changes") != null);
        assertTrue(app.favoritesOn);
        assertTrue(app.prefs.getBoolean("favorites_on", false));
        Bundle back = new Bundle();
        back.putBoolean("is_favoritelist_mode", false);
        back.putBoolean("is_noiseless", true);
        // Cleared so that the wait below can only be met by the answer to the second switch.
        extras.clear();
        controller.getTransportControls().sendCustomAction(PlayerService.SWITCH_LIST_ACTION, back);
        TestHost.waitFor(() -> lastExtras("is_show_message_when_list_mode_changes") != null);
        // With is_noiseless set, the answer reports that no message is to be shown for the list
        // change.
        assertFalse(lastExtras("is_show_message_when_list_mode_changes").getBoolean("is_show_message_when_list_mode_changes"));
        assertFalse(app.favoritesOn);

        controller.getTransportControls().sendCustomAction(PlayerService.VOLUME_DOWN_ACTION, new Bundle());
        controller.getTransportControls().sendCustomAction(PlayerService.VOLUME_DOWN_ACTION, new Bundle());
        controller.getTransportControls().sendCustomAction(PlayerService.VOLUME_UP_ACTION, new Bundle());
        // Runs the queued custom actions before the stored volume is read; two steps down and one
        // up end at 90.
        ShadowLooper.idleMainLooper();
        assertEquals(90, app.prefs.getInt("volume", 0));
    }

    @Test
    public void sleepTimerRunsDownToThePause() throws Exception {
        app.setSleepTimer(1); // 15 minutes
        play("1");
        // 900 seconds is 15 × 60, the whole timer, reported as soon as playback starts.
        assertEquals(900, lastExtras("sleep_timer_remaining_sec").getInt("sleep_timer_remaining_sec"));
        // After the full 15 minutes of looper time, the service reports that it is waiting before
        // the pause.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        assertTrue(lastExtras("is_sleep_timer_waiting").getBoolean("is_sleep_timer_waiting"));
        controller.getTransportControls().sendCustomAction(PlayerService.CANCEL_SLEEP_TIMER_ACTION, new Bundle());
        ShadowLooper.idleMainLooper();
        // Cancelling while waiting reports the full 900 seconds remaining again.
        assertEquals(900, lastExtras("sleep_timer_remaining_sec").getInt("sleep_timer_remaining_sec"));
        // 930 seconds is 30 seconds beyond the restarted 900, and ends in a pause.
        ShadowLooper.idleMainLooper(930, TimeUnit.SECONDS);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        boolean warnedAtZero = false;
        for (Bundle b : extras)
            warnedAtZero |= b.getBoolean("is_sleep_timer_waiting") && b.getInt("sleep_timer_remaining_sec", -1) == 0;
        assertTrue(warnedAtZero);
        // After the pause, the remaining time is reported as -1.
        assertEquals(-1, lastExtras("sleep_timer_remaining_sec").getInt("sleep_timer_remaining_sec"));
    }

    @Test
    public void failingStreamGivesError() throws Exception {
        // Media id 21 is the station with the broken stream; the station server answers it with a
        // 404.
        controller.getTransportControls().playFromMediaId("21", null);
        waitForState(PlaybackStateCompat.STATE_ERROR);
        assertTrue(controller.getPlaybackState().getErrorMessage().toString().startsWith("TYPE_SOURCE: java.io.IOException: Response code: 404"));
        // After the error, the notification offers play again.
        assertEquals(R.layout.notification_play, notification().contentView.getLayoutId());
    }

    @Test
    public void playBroadcastWithAStationNameOpensTheScreen() throws Exception {
        app.sendBroadcast(new Intent(MainBroadcastReceiver.PLAY_ACTION).putExtra("STATION_NAME", "News Radio Two"));
        ShadowLooper.idleMainLooper();
        TestHost.runStartedServices();
        // Right after the service runs, the session is still connecting, and the notification
        // already holds a full-screen intent for the screen.
        assertEquals(PlaybackStateCompat.STATE_CONNECTING, state());
        Intent screen = shadowOf(notification().fullScreenIntent).getSavedIntent();
        assertEquals(MainBroadcastReceiver.PLAY_ACTION, screen.getAction());
        // The screen named is the root MainActivity, which the launcher test shows forwarding
        // PLAY_ACTION with the station name.
        assertEquals("com.oblenex.streamradio.MainActivity", screen.getComponent().getClassName());
        assertEquals("News Radio Two", screen.getStringExtra("STATION_NAME"));
    }

    @Test
    public void alarmFiresAndPlansTheNextOne() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Mode 2 keeps the alarm: after firing, the same trigger time is planned again, as the
        // assertion below checks.
        app.setAutostart(2, 7, 30);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The planned time must match AlarmScheduler's own computation for 7:30.
        assertEquals(AlarmScheduler.computeNextTriggerMillis(7, 30), alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(alarm.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime); // planned again for its next time
        // The fired alarm starts a service whose intent carries the station name, and running it
        // moves the session to connecting.
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals("xx123yy456zz", start.getStringExtra("STATION_NAME"));
        TestHost.runStartedServices();
        assertEquals(PlaybackStateCompat.STATE_CONNECTING, state());

        app.setAutostart(1, 7, 30); // one time: used up when it fires
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // Once the one-time alarm has fired, the mode reads -1 and no alarm stays planned.
        assertEquals(-1, app.getAutostartMode());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
