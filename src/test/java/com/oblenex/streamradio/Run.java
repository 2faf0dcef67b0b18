/*
 * Drives the app end to end under Robolectric from system properties and prints what a user would
 * see after each step. run starts the host, grants permissions and opens either the screen the
 * launcher starts or a named edition. It then waits for the stores to load, replays the key list
 * and then the click list. After every step settle pumps started services and the main looper, and
 * show follows newly started screens. show then prints the visible view tree of the top dialog or
 * screen, plus the speech, toasts and player state produced since the previous step.
 */
package com.oblenex.streamradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app under Robolectric, its host here, as a user would (README, "Start").
 * mvn -q test -Dtest=Run [-Dactivity=Sensor|Agm|Elari|Uniwa] [-Dstation=NAME] [-Dkeys=K,long:K,...] [-Dclick=ID,long:ID,...]
 * Keys are KeyEvent names without KEYCODE_ (DPAD_DOWN, 5, CALL, STAR, POUND, BACK ...); clicks are view id names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.Session.class, TestHost.Controller.class, TestHost.Controls.class})
public class Run {
    // Names indexed by PlaybackStateCompat state constant, STATE_NONE (0) through
    // STATE_SKIPPING_TO_QUEUE_ITEM (11); show picks the entry with getState().
    private static final String[] STATES = {"none", "stopped", "paused", "playing", "fast forwarding", "rewinding",
            "buffering", "error", "connecting", "skipping to previous", "skipping to next", "skipping to item"};
    private CustomApplication app;
    private ShadowAccessibilityManager speech;
    private Activity screen;
    // Screens covered by later ones: show pushes the current screen before building a newly
    // started one, and pops back while the current one is finishing.
    private final List<Activity> screens = new ArrayList<>();
    // Cursors into the recorded accessibility events and shown toasts, so each show prints only
    // what arrived since the previous step.
    private int spoken = 0;
    private int toasted = 0;

    @BeforeClass
    public static void setting() {
        TestHost.setting();
    }

    @Test
    public void run() throws Exception {
        // The host is started before the application is touched and stopped in the finally block,
        // even when a step throws.
        TestHost.start();
        try {
            app = (CustomApplication) RuntimeEnvironment.getApplication();
            // Accessibility is switched on so the app sees it as enabled; the shadow's list of
            // sent events is what show prints as speech.
            speech = shadowOf(app.getSystemService(AccessibilityManager.class));
            speech.setEnabled(true);
            // the user grants what the app asks for
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.PROCESS_OUTGOING_CALLS", "android.permission.READ_PHONE_STATE",
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
            // An empty -Dactivity means the run goes through the launcher; otherwise it names the
            // edition package to open directly.
            String edition = System.getProperty("activity", "");
            Intent intent = new Intent();
            // The station extra goes on this first intent; on the launcher path the screen opened
            // is whatever intent the launcher starts next.
            if (!System.getProperty("station", "").isEmpty()) intent.putExtra("STATION_NAME", System.getProperty("station"));
            if (edition.isEmpty()) {
                // as the system starts the launcher, then the edition screen it asks for
                Activity launcher = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
                intent = shadowOf(launcher).getNextStartedActivity();
                System.out.println("launcher started " + intent);
            } else {
                // For example -Dactivity=Agm gives the class PACKAGE_NAME +
                // ".AgmEdition.MainActivity".
                intent.setClassName(app, CustomApplication.PACKAGE_NAME + "." + edition + "Edition.MainActivity");
            }
            // The class is loaded by name from the intent's component, and setup takes the
            // activity through create, start and resume.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Waits at most 15 s of real time, settling 200 ms per round, until the station store
            // exists and neither store is loading; after the limit it goes on anyway.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                    && (app.getStationStore() == null || app.getStationStore().loading || app.getFavoritesStore().loading); ) settle(200);
            settle(1500);
            show("started");
            // An unset property splits to one empty entry, which is skipped. "long:5" holds key 5
            // for 1500 ms before the up, while "DPAD_DOWN" releases after 100 ms.
            for (String key : System.getProperty("keys", "").split(",")) {
                if (key.isEmpty()) continue;
                boolean hold = key.startsWith("long:");
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.replace("long:", ""));
                // The down goes to the dialog showing at that moment, or to the screen when none
                // is.
                Dialog d = dialog();
                dispatch(d, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                settle(hold ? 1500 : 100);
                // the key-up goes to the window that has focus now (a dialog the hold opened), and the
                // one that had it a cancelled key-up, as on a phone
                KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
                Dialog now = dialog();
                if (now != d) dispatch(d, KeyEvent.changeFlags(up, KeyEvent.FLAG_CANCELED));
                dispatch(now, up);
                settle(1500);
                show("key " + key);
            }
            // The "long:" prefix is stripped to look up the id name but kept to choose a long
            // click. The view is searched in the showing dialog first, else the screen, and a
            // missing view is reported without stopping the run.
            for (String click : System.getProperty("click", "").split(",")) {
                if (click.isEmpty()) continue;
                String name = click.replace("long:", "");
                Dialog d = dialog();
                View root = d != null ? d.getWindow().getDecorView() : screen.getWindow().getDecorView();
                View v = root.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
                if (v == null) System.out.println("no view " + name);
                else if (click.startsWith("long:")) v.performLongClick();
                else v.performClick();
                settle(1500);
                show("click " + click);
            }
        } finally {
            TestHost.stop();
        }
    }

    // The latest dialog counts only while it is showing, so after a dismissal events and prints go
    // to the screen.
    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void dispatch(Dialog d, KeyEvent event) {
        if (d != null) d.dispatchKeyEvent(event);
        else screen.dispatchKeyEvent(event);
    }

    /** Lets the main looper's clock move on by ms while the streams and downloads work. */
    private static void settle(long ms) throws InterruptedException {
        // Works in 20 ms steps: each step runs the services the app started, moves the main looper
        // clock 20 ms, and sleeps 20 ms of real time for background threads. For example,
        // settle(1500) makes 75 steps.
        for (long moved = 0; moved < ms; moved += 20, Thread.sleep(20)) {
            TestHost.runStartedServices();
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private void show(String step) throws Exception {
        // follows the screens the app starts and closes, as the system would
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Intents without a component or for another package are taken off the queue but not
            // opened.
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) continue;
            screens.add(screen);
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle(1500);
        }
        while (screen.isFinishing() && !screens.isEmpty()) screen = screens.remove(screens.size() - 1);
        System.out.println("== " + step + " (" + screen.getClass().getName() + ")");
        Dialog d = dialog();
        print(d != null ? d.getWindow().getDecorView() : screen.getWindow().getDecorView(), "");
        // A content description is printed in preference to the event text; events with neither,
        // or with blank text, print nothing but are still counted.
        for (int i = spoken; i < speech.getSentAccessibilityEvents().size(); i++) {
            AccessibilityEvent e = speech.getSentAccessibilityEvents().get(i);
            if (e.getContentDescription() != null) System.out.println("  said: " + e.getContentDescription());
            else if (!String.join(" ", e.getText()).isBlank()) System.out.println("  said: " + String.join(" ", e.getText()));
        }
        spoken = speech.getSentAccessibilityEvents().size();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toasted; i < toasts.size(); i++)
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(i)), "text"));
        toasted = toasts.size();
        PlaybackStateCompat state = TestHost.controller().getPlaybackState();
        MediaMetadataCompat title = TestHost.controller().getMetadata();
        // Prints e.g. "player: playing, station: NAME, title: T"; an error message follows the
        // state when set, station shows null without a current item, and the title part is left
        // out without metadata.
        System.out.println("  player: " + (state == null ? "none" : STATES[state.getState()] + (state.getErrorMessage() == null ? "" : " " + state.getErrorMessage()))
                + ", station: " + (app.getCurrentItem() == null ? null : app.getCurrentItem().name)
                + (title == null ? "" : ", title: " + title.getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
    }

    private void print(View v, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only ids whose top byte is 0x7f, the app's own resource package, are turned into names;
        // other ids stay unnamed.
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(v.getId()) : null;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        // A view is printed only with an app id or non-empty text, but its children are walked
        // either way, one space deeper.
        if (id != null || (text != null && text.length() > 0))
            System.out.println("  " + indent + v.getClass().getSimpleName() + (id == null ? "" : " #" + id) + (text == null ? "" : ": " + text));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + " ");
    }
}
