/*
 * Runs one ExoPlayer instance at a time for the station CustomApplication marks as current, and
 * mirrors its life through a MediaSessionCompat. Requests arrive as session callbacks or as
 * media-button and STATION_NAME start intents. play() rebuilds the player from scratch each time,
 * while pause, stop, errors and focus or call interruptions release it rather than keep it paused.
 * Player events, the sleep-timer countdown and the ICY title go back out through setState, session
 * extras and metadata, and NotificationController keeps the foreground notification in step.
 * currentState, pausedByCall, pausedByFocus and the sleep fields are the state these paths share.
 */
package com.oblenex.streamradio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import unnamed.AppUtils;
import unnamed.Credentials;
import unnamed.DigitPair;
import unnamed.NotificationController;
import unnamed.PhoneCallMonitor;
import unnamed.PlayerDebugLogger;
import unnamed.Playlist;
import unnamed.ScrollSoundPlayer;

/**
 * Plays the current station of CustomApplication. The editions start it, bind to it and drive it
 * through its media session: transport controls and the custom actions below come in; playback
 * state, extras (one kind per bundle, as the clients read only the first key they know) and the
 * stream's title go out.
 */
public class PlayerService extends Service implements Player.EventListener, MetadataOutput,
        AudioManager.OnAudioFocusChangeListener, PhoneCallMonitor.CallStateListener {
    // custom actions sent with TransportControls.sendCustomAction
    public static final String SWITCH_LIST_ACTION = MainBroadcastReceiver.PACKAGE_NAME + ".action.SWITCH_LIST";
    public static final String VOLUME_UP_ACTION = MainBroadcastReceiver.PACKAGE_NAME + ".action.VOLUME_UP";
    public static final String VOLUME_DOWN_ACTION = MainBroadcastReceiver.PACKAGE_NAME + ".action.VOLUME_DOWN";
    public static final String CANCEL_SLEEP_TIMER_ACTION = MainBroadcastReceiver.PACKAGE_NAME + ".action.CANCEL_SLEEP_TIMER";
    public static final String ACTION_SLEEP_TIMER_ON = MainBroadcastReceiver.PACKAGE_NAME + ".action.SLEEP_TIMER_ON";
    public static final String ACTION_SLEEP_TIMER_OFF = MainBroadcastReceiver.PACKAGE_NAME + ".action.SLEEP_TIMER_OFF";
    public static final String ACTION_PREVIOUS = MainBroadcastReceiver.PACKAGE_NAME + ".action.PREVIOUS";
    public static final String ACTION_NEXT = MainBroadcastReceiver.PACKAGE_NAME + ".action.NEXT";

    // sleep timer minutes by CustomApplication.sleepTimer (the items of menu_sleep_timer_items)
    private static final int[] SLEEP_TIMER_MINUTES = {0, 15, 30, 60, 90};
    // seconds of warning before the sleep timer pauses playback
    private static final int SLEEP_TIMER_WARNING = 30;

    /**
     * Advertised with every state setState publishes, so controllers see the same supported
     * actions whether playing, paused or stopped.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

    /**
     * Local binder: the clients only take the session token from it.
     */
    public final class PlayerBinder extends Binder {
        public MediaSessionCompat.Token getSessionToken() {
            return session.getSessionToken();
        }
    }

    private final PlayerBinder binder = new PlayerBinder();
    /**
     * Bound to the main thread's looper, since the service is constructed there; sleepTick is
     * posted on it.
     */
    private final Handler handler = new Handler();
    private CustomApplication app = null;
    private MediaSessionCompat session = null;
    private NotificationController notification = null;
    private PhoneCallMonitor callMonitor = null;
    private AudioManager audioManager = null;
    private SimpleExoPlayer player = null;
    // station of the last play request
    private Credentials station = null;
    /**
     * Last state handed to setState. onPlayerStateChanged reads it to publish PLAYING once per
     * start and to tell a closed live stream from one that never played.
     */
    private int currentState = PlaybackStateCompat.STATE_NONE;
    /**
     * Set only when a call paused an active player, so the end of the call resumes only what the
     * call stopped.
     */
    private boolean pausedByCall = false;
    /**
     * True only after a transient focus loss. A permanent loss leaves it false, so the next gain
     * does not resume.
     */
    private boolean pausedByFocus = false;
    // sleep timer: seconds left (-1 when off), and whether the warning before the pause runs
    private int sleepRemaining = -1;
    private boolean sleepWaiting = false;

    /**
     * Starts without extras, so the service comes to the foreground but opens no screen and leaves
     * the playback state as it is.
     */
    public static void start(Context context) {
        start(context, null);
    }

    /**
     * Starts the service; extras with STATION_NAME (alarm, START and PLAY broadcasts) open the
     * screen, which then plays that station.
     */
    public static void start(Context context, Bundle extras) {
        Intent intent = new Intent(context, PlayerService.class);
        if (extras != null) intent.putExtras(extras);
        // A foreground start obliges the service to call startForeground soon, which
        // onStartCommand does on every start.
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, PlayerService.class));
    }

    /**
     * User agent for stations and lists without one.
     */
    public static String getUserAgent(Context context) {
        // Has the shape Internet-radio/<version name> (Linux;Android <release>). It is used only
        // when neither the station nor its list gives an agent.
        return "Internet-radio/" + AppUtils.getVersionName(context, context.getPackageName())
                + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (CustomApplication) getApplication();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        session = new MediaSessionCompat(this, "PlayerService");
        // These flags let the session receive media buttons and transport controls, which
        // SessionCallback turns into play, pause, stop and skips.
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new SessionCallback());
        // Tapping the session's UI opens the content intent built by NotificationController.
        session.setSessionActivity(NotificationController.createContentIntent(this));
        // With autoplay on, the screens play the current station once their lists are loaded.
        setState(app.autoplay ? PlaybackStateCompat.STATE_CONNECTING : PlaybackStateCompat.STATE_NONE, null);
        session.setActive(true);

        notification = new NotificationController(this);

        callMonitor = new PhoneCallMonitor(this);
        callMonitor.listener = this;
        // registered records the subscription, so onDestroy unregisters the receiver only once.
        registerReceiver(callMonitor.receiver, callMonitor.filter);
        callMonitor.registered = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start may be a startForegroundService, so the notification goes up each time.
        NotificationCompat.Builder b = notification.createBuilder(false);
        // Reuses notification.playing, so a new start keeps the current play or pause look.
        notification.applyPlayState(b, notification.playing);
        // Id 1 is shared with the full-screen notification below, which replaces this one rather
        // than adding a second.
        startForeground(1, b.build());

        if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // Dispatches the key to the session, which ends in the SessionCallback methods.
            MediaButtonReceiver.handleIntent(session, intent);
        } else if (intent != null && intent.hasExtra("STATION_NAME")) {
            // Only a screen loads the lists: it plays the named (or for the marker the current)
            // station when it sees CONNECTING.
            setState(PlaybackStateCompat.STATE_CONNECTING, null);
            Intent screen = NotificationController.createActivityIntent(this, null, intent.getExtras());
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                startActivity(screen);
            } else {
                // API 29 blocks activity starts from the background; a full-screen intent opens it.
                b = notification.createBuilder(true);
                notification.applyPlayState(b, false);
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
                // request code 0, so each request carries the latest extras.
                b.setFullScreenIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT), true);
                notification.notifier.notify(1, b.build());
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The tick is removed first, so it cannot publish to the session after the session is
        // released below.
        handler.removeCallbacks(sleepTick);
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        if (callMonitor.registered) unregisterReceiver(callMonitor.receiver);
        callMonitor.registered = false;
        // true also removes the foreground notification.
        stopForeground(true);
        session.release();
        super.onDestroy();
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        /**
         * mediaId is page * 10 + slot of the active list. Null extras play; autoplay false only
         * selects the station.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // For example, "23" selects page 2, slot 3. The selection changes even when autoplay
            // is off.
            app.selectStation(new DigitPair(Integer.parseInt(mediaId)));
            // A bundle without the autoplay key also plays, since the default is true.
            if (extras == null || extras.getBoolean("autoplay", true)) {
                play();
            } else {
                // Drops the old stream, so nothing keeps playing for a station that is no longer
                // selected.
                releasePlayer();
                setState(PlaybackStateCompat.STATE_STOPPED, null);
            }
        }

        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            stopPlayback();
        }

        @Override
        public void onSkipToNext() {
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            skip(-1);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (SWITCH_LIST_ACTION.equals(action)) {
                // Without a target list the other list is taken. The clients stay locked until
                // the message extra arrives.
                boolean favorites = extras.containsKey("is_favoritelist_mode") ? extras.getBoolean("is_favoritelist_mode") : !app.favoritesOn;
                boolean noiseless = extras.getBoolean("is_noiseless", false);
                app.favoritesOn = favorites;
                // Persisted under favorites_on, so the chosen list is kept in preferences.
                app.prefs.edit().putBoolean("favorites_on", favorites).apply();
                if (!noiseless) app.playSound(favorites ? R.raw.favoritelist : R.raw.playlist);
                Bundle message = new Bundle();
                message.putBoolean("is_show_message_when_list_mode_changes", !noiseless);
                session.setExtras(message);
            } else if (VOLUME_UP_ACTION.equals(action) || VOLUME_DOWN_ACTION.equals(action)) {
                // Kept for comparison after setVolume: an unchanged app.volume means the 10-point
                // step was refused at a limit.
                int volume = app.volume;
                app.setVolume(volume + (VOLUME_UP_ACTION.equals(action) ? 10 : -10));
                // The player takes a gain from 0 to 1, so app.volume is divided by 100; 70 becomes
                // 0.7.
                if (player != null) player.setVolume(app.volume / 100f);
                // a tone rising with the volume, the end sounds at the limits
                if (app.volume == volume) app.playSound(VOLUME_UP_ACTION.equals(action) ? R.raw.scroll_end : R.raw.scroll_home);
                else app.playEffect(ScrollSoundPlayer.percentToPitch(app.volume));
            } else if (ACTION_SLEEP_TIMER_ON.equals(action)) {
                startSleepTimer();
            } else if (ACTION_SLEEP_TIMER_OFF.equals(action)) {
                stopSleepTimer();
            } else if (CANCEL_SLEEP_TIMER_ACTION.equals(action) && sleepWaiting) {
                startSleepTimer();
            } else if (ACTION_NEXT.equals(action)) {
                skip(1);
            } else if (ACTION_PREVIOUS.equals(action)) {
                skip(-1);
            }
        }
    }

    /**
     * Plays the current station of the active list with its user agent, else the list's, else
     * getUserAgent().
     */
    private void play() {
        // Each call builds a fresh player, so the old one is released first, even when the same
        // station is replayed.
        releasePlayer();
        // Clears the previous stream's title before the new stream reports its own.
        session.setMetadata(new MediaMetadataCompat.Builder().build());
        station = app.getCurrentItem();
        // A missing or incomplete station ends here as STOPPED, before focus is requested or
        // extras are sent.
        if (station == null || station.isIncomplete()) {
            setState(PlaybackStateCompat.STATE_STOPPED, null);
            return;
        }

        // Precedence is the station's agent, then the favorites list's agent when favorites are on
        // and search is closed, otherwise the station list's agent.
        String agent = !TextUtils.isEmpty(station.userAgent) ? station.userAgent
                : !app.searchOpen && app.favoritesOn ? app.getFavoritesStore().userAgent : app.getStationStore().userAgent;
        if (TextUtils.isEmpty(agent)) agent = getUserAgent(this);
        Bundle extras = new Bundle();
        extras.putString("user_agent", agent);
        session.setExtras(extras);

        // Focus is requested on every play. onAudioFocusChange then pauses, ducks or resumes this
        // player.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        player.addListener(this);
        player.addMetadataOutput(this);
        if (app.getStationStore().isElevated()) player.addListener(new PlayerDebugLogger(player, (byte) 0));
        player.setVolume(app.volume / 100f);
        player.prepare(new ExtractorMediaSource.Factory(new DefaultHttpDataSourceFactory(agent)).createMediaSource(Uri.parse(station.url)));
        // Playback starts once the stream is buffered. The state reaches PLAYING through
        // onPlayerStateChanged, not here.
        player.setPlayWhenReady(true);
    }

    private void pause() {
        // Pausing with no player changes nothing, which keeps a STOPPED or ERROR state as it is.
        if (player == null) return;
        // The player is released rather than paused, so resuming goes through play() and reopens
        // the live stream.
        releasePlayer();
        setState(PlaybackStateCompat.STATE_PAUSED, null);
        notification.showWithTitle(station.name, false);
    }

    private void stopPlayback() {
        releasePlayer();
        // Unlike pause, a stop also ends the sleep timer and gives up audio focus.
        stopSleepTimer();
        audioManager.abandonAudioFocus(this);
        setState(PlaybackStateCompat.STATE_STOPPED, null);
        notification.showWithTitle(station != null ? station.name : null, false);
    }

    private void releasePlayer() {
        if (player != null) player.release();
        player = null;
    }

    /**
     * Moves to the next (1) or previous (-1) station of the active list, across pages and around
     * its ends, and plays it.
     */
    private void skip(int step) {
        // Ten slots per page. For example, 3 pages give 30 positions, numbered page * 10 + slot.
        int count = app.getPageCount() * 10;
        int value = app.getCurrentStation().getValue();
        for (int i = 1; i <= count; i++) {
            // Wraps both ways. With count 30, value 0 and step -1, i = 1 gives (-1 % 30 + 30) % 30
            // = 29, which is page 2, slot 9; empty slots are passed over by raising i.
            int next = ((value + step * i) % count + count) % count;
            Playlist page = app.getPage(next / 10);
            // A slot counts only if its page exists and holds that many stations. At i = count the
            // loop lands back on the current station itself.
            if (page != null && next % 10 < page.stations.size()) {
                app.selectStation(new DigitPair(next));
                setState(step > 0 ? PlaybackStateCompat.STATE_SKIPPING_TO_NEXT : PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, null);
                play();
                return;
            }
        }
    }

    private void setState(int state, String error) {
        currentState = state;
        // Every state carries the full ACTIONS set, an unknown position and speed 1.
        PlaybackStateCompat.Builder b = new PlaybackStateCompat.Builder().setActions(ACTIONS)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f);
        // Only the error path passes a message, and it is sent with the generic unknown-error
        // code.
        if (error != null) b.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
        session.setPlaybackState(b.build());
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_BUFFERING) {
            setState(PlaybackStateCompat.STATE_BUFFERING, null);
        } else if (playbackState == Player.STATE_READY && playWhenReady && currentState != PlaybackStateCompat.STATE_PLAYING) {
            setState(PlaybackStateCompat.STATE_PLAYING, null);
            Bundle extras = new Bundle();
            extras.putString("stream_format", PlayerDebugLogger.describeVideoFormat(player) + "\n" + PlayerDebugLogger.describeAudioFormat(player));
            session.setExtras(extras);
            notification.showWithTitle(station.name, true);
            // Starts the timer on the first play only when it is off, so a running countdown is
            // not reset by a new station.
            if (sleepRemaining < 0) startSleepTimer();
        } else if (playbackState == Player.STATE_ENDED) {
            // A live stream the server closed is opened again; one that never played stops.
            if (currentState == PlaybackStateCompat.STATE_PLAYING) play();
            else stopPlayback();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        releasePlayer();
        // error.type picks the label, so the message reads as TYPE_SOURCE, TYPE_RENDERER or
        // TYPE_UNEXPECTED, followed by ": " and the cause.
        setState(PlaybackStateCompat.STATE_ERROR, new String[] {"TYPE_SOURCE", "TYPE_RENDERER", "TYPE_UNEXPECTED"}[error.type] + ": " + error.getCause());
        notification.showWithTitle(station.name, false);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // Each ICY entry replaces the session title, so the last one in a batch wins.
        for (int i = 0; i < metadata.length(); i++) {
            if (metadata.get(i) instanceof IcyInfo) {
                session.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, ((IcyInfo) metadata.get(i)).title).build());
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Undoes ducking when focus comes back.
            if (player != null) player.setVolume(app.volume / 100f);
            if (pausedByFocus) play();
            pausedByFocus = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducks to a fifth of normal: volume 50 gives 0.1 instead of 0.5.
            if (player != null) player.setVolume(app.volume / 500f);
        } else if (player != null) {
            // a transient loss resumes on the next gain
            pausedByFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
            // Both transient and permanent losses pause; only the flag set above decides whether a
            // later gain resumes.
            pause();
        }
    }

    /**
     * Pauses for a call and resumes after it. The raw broadcast action, which comes first, is
     * skipped.
     */
    @Override
    public void onCallStateChanged(String state, boolean hold) {
        if (state == null || state.startsWith("android.intent.action.")) return;
        if (PhoneCallMonitor.IDLE_STATE.equals(state)) {
            if (pausedByCall) play();
            pausedByCall = false;
        } else if (player != null) {
            pausedByCall = true;
            pause();
        }
    }

    /**
     * Counts down each second, then warns for SLEEP_TIMER_WARNING seconds and pauses at 0 (also
     * when no screen is bound to do it).
     */
    private final Runnable sleepTick = new Runnable() {
        @Override
        public void run() {
            sleepRemaining--;
            // Example: with 1 second left, the tick reaches 0, switches to the warning and reloads
            // 30, so the pause lands 30 ticks later.
            if (!sleepWaiting && sleepRemaining <= 0) {
                sleepWaiting = true;
                sleepRemaining = SLEEP_TIMER_WARNING;
            }
            publishSleepTimer();
            // Publishing before this check sends the final 0 to the clients before the pause.
            if (sleepWaiting && sleepRemaining == 0) {
                pause();
                stopSleepTimer();
            } else {
                // Re-posts itself each second until the pause, or until start or stop removes it.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void startSleepTimer() {
        // Removing the tick first keeps a single countdown when the timer is restarted.
        handler.removeCallbacks(sleepTick);
        sleepWaiting = false;
        // app.sleepTimer is clamped to 0..4. For example, 2 gives 30 minutes, which is 1800
        // seconds.
        int minutes = SLEEP_TIMER_MINUTES[Math.max(0, Math.min(app.sleepTimer, 4))];
        // Choice 0 means off, so it ends any running countdown instead.
        if (minutes == 0) {
            stopSleepTimer();
            return;
        }
        sleepRemaining = minutes * 60;
        publishSleepTimer();
        handler.postDelayed(sleepTick, 1000);
    }

    private void stopSleepTimer() {
        handler.removeCallbacks(sleepTick);
        sleepWaiting = false;
        // When the timer is already off, nothing is published, so repeated stops send no extras.
        if (sleepRemaining < 0) return;
        sleepRemaining = -1;
        publishSleepTimer();
    }

    private void publishSleepTimer() {
        // Clients read both keys together: the warning flag and the seconds left, which are -1
        // when the timer is off.
        Bundle extras = new Bundle();
        extras.putBoolean("is_sleep_timer_waiting", sleepWaiting);
        extras.putInt("sleep_timer_remaining_sec", sleepRemaining);
        session.setExtras(extras);
    }
}
