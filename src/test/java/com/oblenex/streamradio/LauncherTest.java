/*
 * Launches the root MainActivity with a station name and checks that it forwards the request to
 * the sensor edition's MainActivity as a PLAY_ACTION with the same name, finishes itself, and
 * first broadcasts keyboard navigation. The forwarded intent is then used to start the sensor
 * edition, and a polling loop runs the started services and idles the looper until the media
 * session reports playing.
 */
package com.oblenex.streamradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.Session.class, TestHost.Controller.class, TestHost.Controls.class})
public class LauncherTest {
    @BeforeClass
    public static void setting() {
        TestHost.setting();
    }

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // the user grants what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.PROCESS_OUTGOING_CALLS", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void startsTheSensorEditionWithThePlayRequestWhichReachesIt() throws Exception {
        // The launch uses ACTION_MAIN, yet the forwarded intent carries PLAY_ACTION, as the
        // assertions below check.
        Activity launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("STATION_NAME", "test radio three")).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(com.oblenex.streamradio.SensorEdition.MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MainBroadcastReceiver.PLAY_ACTION, started.getAction());
        assertEquals("test radio three", started.getStringExtra("STATION_NAME"));
        assertTrue(launcher.isFinishing());
        // get(0) checks that this is the application's first broadcast.
        assertEquals("use_keyboard_navigation", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(com.oblenex.streamradio.SensorEdition.MainActivity.class, started).setup();
        PlaybackStateCompat state = null;
        // The deadline is 15 seconds of real time. Each turn runs the started services, idles the
        // looper by 20 ms, reads the state and then sleeps 20 ms, so work from the service threads
        // can arrive between turns.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && (state == null || state.getState() != PlaybackStateCompat.STATE_PLAYING); Thread.sleep(20)) {
            TestHost.runStartedServices();
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            state = TestHost.controller().getPlaybackState();
        }
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        // The request was in lower case while the station name is capitalised, so the lookup
        // matched without regard to case.
        assertEquals("Test Radio Three", app.getCurrentItem().name);
    }
}
