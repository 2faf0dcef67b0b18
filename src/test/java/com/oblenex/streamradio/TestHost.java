package com.oblenex.streamradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import org.greenrobot.eventbus.EventBus;

import stationserver.StationServer;

/**
 * The host's part for tests and runs under Robolectric (no app code changes for it): the setting
 * that points the app at 127.0.0.1, a connected WIFI network and mounted storage, the station-list
 * stand-in on port 80, the player service with its binder registered for bindService, and the
 * shadows below that carry the media session's traffic inside the process.
 */
public final class TestHost {
    public static StationServer server = null;
    public static ServiceController<PlayerService> service = null;

    private TestHost() {
    }

    /** The setting; must be set before the app is created (@BeforeClass). */
    public static void setting() {
        System.setProperty("streamradio.host", "http://127.0.0.1");
    }

    public static void start() throws Exception {
        setting();
        if (!CustomApplication.PRIMARY_HOST.startsWith("http://127.0.0.1/"))
            throw new AssertionError("the app was created before the setting: call TestHost.setting() in @BeforeClass");
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots of the first app's files folder; each test has its own
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // so do the default bus, the local broadcasts and the sessions of earlier tests' screens
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Session.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The code checks the type name, which Robolectric's default network lacks.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // port 80 is one per machine: another run may hold it for a while
        for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(500)) {
            try {
                server = StationServer.start(80);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        service = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.get().onBind(null));
    }

    public static void stop() {
        if (service != null) service.destroy();
        if (server != null) server.stop();
        service = null;
        server = null;
    }

    /** A controller on the service's session, built as the editions build theirs. */
    public static MediaControllerCompat controller() throws Exception {
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), ((PlayerService.PlayerBinder) service.get().onBind(null)).getSessionToken());
    }

    /** Idles the main looper while real threads (downloads, streams) work, until done (60 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands the service starts the app asked for (Robolectric only records them) to onStartCommand. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && PlayerService.class.getName().equals(intent.getComponent().getClassName()))
                service.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Knows the sessions; their extras and metadata go to the controllers of their token. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        static final List<MediaSession> sessions = new ArrayList<>();
        @RealObject MediaSession real;

        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            sessions.clear();
            Controller.controllers.clear();
        }

        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            sessions.add(real);
        }

        @Implementation
        protected void setExtras(Bundle extras) {
            toControllers(c -> {
                c.setExtras(extras);
                for (MediaController.Callback cb : c.getCallbacks()) cb.onExtrasChanged(extras);
            });
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            toControllers(c -> c.executeOnMetadataChanged(metadata));
        }

        private void toControllers(Consumer<ShadowMediaController> update) {
            for (MediaController c : Controller.controllers)
                if (c.getSessionToken() == real.getSessionToken()) new Handler(Looper.getMainLooper()).post(() -> update.accept(Shadow.extract(c)));
        }

        /** A command from a controller of this token, posted to the session's callback as the system does. */
        static void dispatch(MediaSession.Token token, String method, ClassParameter<?>... args) {
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                    new MediaSessionManager.RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid()));
            System.arraycopy(args, 0, all, 1, args.length);
            for (MediaSession s : sessions)
                if (s.getSessionToken() == token) ReflectionHelpers.callInstanceMethod(s, method, all);
        }
    }

    /** Knows its controllers; media buttons go to the session. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        static final List<MediaController> controllers = new ArrayList<>();
        @RealObject MediaController real;

        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(real);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            Session.dispatch(real.getSessionToken(), "dispatchMediaButton",
                    ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
            return true;
        }
    }

    /** Transport commands go to the session. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls real;

        private void dispatch(String method, ClassParameter<?>... args) {
            Session.dispatch(ReflectionHelpers.<MediaController>getField(real, "this$0").getSessionToken(), method, args);
        }

        @Implementation
        protected void play() {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop");
        }

        @Implementation
        protected void skipToNext() {
            dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch("dispatchPrevious");
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch("dispatchPlayFromMediaId", ClassParameter.from(String.class, mediaId), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            dispatch("dispatchCustomAction", ClassParameter.from(String.class, action), ClassParameter.from(Bundle.class, args));
        }
    }
}
