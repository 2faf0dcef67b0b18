package com.oblenex.streamradio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.oblenex.streamradio.SensorEdition.SearchActivity;

import java.io.File;
import java.util.ArrayList;

import unnamed.AlarmScheduler;
import unnamed.AppUtils;
import unnamed.Credentials;
import unnamed.DigitPair;
import unnamed.LauncherDetector;
import unnamed.Playlist;
import unnamed.PlaylistManager;
import unnamed.StationPlaylistManager;
import unnamed.ScrollSoundPlayer;
import unnamed.SoundEffectPlayer;
import unnamed.StationErrorReporter;

/**
 * Override of base class helps provide global variables
 */
public class CustomApplication extends Application {
    // static package name for use
    public final static String PACKAGE_NAME = CustomApplication.class.getPackage().getName();

    // base address: http before Lollipop, https since Lollipop; the system property
    // streamradio.host (e.g. http://127.0.0.1) replaces scheme and host for runs and tests
    public final static String PRIMARY_HOST = System.getProperty("streamradio.host", (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
            ? "http://" : "https://") + "primary.example") + "/streamradio";

    // alternative base address: http before Lollipop, https since Lollipop; streamradio.host as above
    public final static String SECONDARY_HOST = System.getProperty("streamradio.host", (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
            ? "http://" : "https://") + "secondary.example") + "/radio";

    // application context
    public Context context = null;

    // sound player used to play UI effects
    private SoundEffectPlayer soundPlayer = null;

    // sound player list to do small UI effects in sound
    private ArrayList<ScrollSoundPlayer> activePlayers = new ArrayList<>();

    // station list holder
    private StationPlaylistManager stationStore = null;

    // favorite stations holder
    private PlaylistManager favoritesStore = null;

    // error reporter built with the station list flag
    private StationErrorReporter errorReporter = null;

    // lifecycle callbacks to update app active status
    private LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();

    // unique class for handling activity lifecycle callbacks
    final class LifecycleCallbacks implements ActivityLifecycleCallbacks {
        /**
         * Only the main activity of each edition sets up shared state here; the edition search
         * activities only set searchOpen. This runs on every creation, so a recreated main
         * activity rebuilds the sound player and drops all scroll players.
         */
        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity == null) return;

            final String ACTIVITY_CANONICAL_NAME = activity.getClass().getCanonicalName();

            // The match is by canonical name against the four edition main activities. The same
            // list is repeated in onActivityDestroyed and onActivityResumed, so a new edition has
            // to be added in all three.
            if (com.oblenex.streamradio.SensorEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.AgmEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.ElariEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.UniwaEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME)) {
                // save active flag
                setAppActive(true);

                // Flags are read again on each main activity creation, not only once in onCreate.
                getStationStore().readFlags();

                // init list if not exist
                if (activePlayers == null) {
                    activePlayers = new ArrayList<>();
                }

                // stop all active sounds in list
                if (!activePlayers.isEmpty()) {
                    // Scroll players from an earlier main activity are released and removed, so
                    // indices returned by playEffect() before this point no longer hold.
                    stopSounds();
                }

                // init sound player
                if (soundPlayer != null) {
                    // The old player is released before its reference is replaced, so its
                    // resources are freed first.
                    soundPlayer.release();
                }
                soundPlayer = new SoundEffectPlayer(context);
                // playSound() applies this volume to every stream it starts.
                soundPlayer.volumePercent = 35;

                // load in advance sounds for UI
                soundPlayer.loadSound(R.raw.scroll_home);
                soundPlayer.loadSound(R.raw.scroll_end);
                soundPlayer.loadSound(R.raw.page_prev);
                soundPlayer.loadSound(R.raw.page_next);
                soundPlayer.loadSound(R.raw.scroll_tone);
                soundPlayer.loadSound(R.raw.disabled);
                soundPlayer.loadSound(R.raw.play);
                soundPlayer.loadSound(R.raw.stop);
                soundPlayer.loadSound(R.raw.playlist);
                soundPlayer.loadSound(R.raw.favoritelist);
                soundPlayer.loadSound(R.raw.favorites_in_open);
                soundPlayer.loadSound(R.raw.favorites_in_success);
                soundPlayer.loadSound(R.raw.favorites_out_open);
                soundPlayer.loadSound(R.raw.favorites_out_success);
                soundPlayer.loadSound(R.raw.search_open);
                soundPlayer.loadSound(R.raw.search_close);
                soundPlayer.loadSound(R.raw.current);
                soundPlayer.loadSound(R.raw.sort_open);
                soundPlayer.loadSound(R.raw.sort_complete);
                soundPlayer.loadSound(R.raw.empty);
                soundPlayer.loadSound(R.raw.success);
                soundPlayer.loadSound(R.raw.unsuccess);
                soundPlayer.loadSound(R.raw.timer_start);
                soundPlayer.loadSound(R.raw.timer_tick);
                soundPlayer.loadSound(R.raw.character);
                soundPlayer.loadSound(R.raw.keyboard_active);

                // remove leftover share files
                File files[] = getFilesDir().listFiles();
                // listFiles() returns null when the directory cannot be listed, hence the check.
                if (files != null && files.length != 0) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (file == null || !file.exists() || !file.isFile()) continue;
                        String fileName = file.getName();
                        if (!TextUtils.isEmpty(fileName) &&
                                fileName.matches(getString(R.string.import_export_share_file_name, "(\\d{14,14})"))) {
                            // The result of delete() is ignored. A file that stays behind is tried
                            // again on the next main activity creation.
                            file.delete();
                        }
                    }
                }
            } else if (SearchActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.AgmEdition.SearchActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.UniwaEdition.SearchActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME)) {
                // mark search activity as open
                searchOpen = true;
            }
        }

        /**
         * This mirrors onActivityCreated: destroying a main activity releases all sounds and
         * clears the active flag read by isAppActive().
         */
        @Override
        public final void onActivityDestroyed(Activity activity) {
            if (activity == null) return;

            final String ACTIVITY_CANONICAL_NAME = activity.getClass().getCanonicalName();

            if (com.oblenex.streamradio.SensorEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.AgmEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.ElariEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.UniwaEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME)) {
                // stop all sounds in list
                stopSounds();

                // release sound player
                if (soundPlayer != null) {
                    soundPlayer.release();
                }
                // Null afterwards, so playSound() does nothing until a main activity is created
                // again.
                soundPlayer = null;

                // save active flag
                setAppActive(false);
            } else if (SearchActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.AgmEdition.SearchActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.UniwaEdition.SearchActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME)) {
                // mark search activity as closed
                searchOpen = false;
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            if (activity == null) return;

            final String ACTIVITY_CANONICAL_NAME = activity.getClass().getCanonicalName();

            if (com.oblenex.streamradio.SensorEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.AgmEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.ElariEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME) ||
                    com.oblenex.streamradio.UniwaEdition.MainActivity.class.getCanonicalName().equals(ACTIVITY_CANONICAL_NAME)) {
                // Returning to a main activity ends search, so the mode getters use the favorites
                // store again when favoritesOn is set.
                searchOpen = false;
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public final void onActivityStarted(Activity activity) {
        }

        @Override
        public final void onActivityStopped(Activity activity) {
        }

        /**
         * Kept in preferences rather than a field, so MainBroadcastReceiver can read it through
         * isAppActive() with only a Context. It uses context, which onCreate sets before these
         * callbacks are registered.
         */
        private void setAppActive(boolean active) {
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .edit().putBoolean("app_active", active).apply();
        }
    }

    // shared preferences for additional data
    public SharedPreferences prefs = null;

    // storing value for volume
    int volume = 100;

    // current sleep timer option
    public int sleepTimer = 0;

    // current hour alarm state for autostart option
    public int autostartHours = 0;

    // current minute alarm state for autostart option
    public int autostartMinutes = 0;

    // flag indicating whether controls mode is station or favorites (false/true)
    public boolean favoritesOn = false;

    // flag indicating whether autoplay on start is enabled (true) or not (false)
    boolean autoplay = false;

    // flag indicating search activity visible
    public boolean searchOpen = false;

    // flag indicating whether to use alternative host is enabled (true) or not (false)
    public boolean altHostEnabled = false;

    // returns whether a main activity is marked as active
    public static boolean isAppActive(Context context) {
        // Returns false when no context is given or the flag was never written.
        if (context == null) return false;
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("app_active", false);
    }

    /**
     * Bounds used by setVolume(), which keeps volume in steps of 10 between them.
     */
    public static int getMinVolume() {
        return 10;
    }

    public static int getMaxVolume() {
        return 100;
    }

    /**
     * Saves autostart option and plans the alarm for this day or every day.
     * The alarm is planned only when its time is in the future.
     *
     * @param modeOneDayOrEveryDay 1 - one day, 2 - every day, other - no
     */
    private void scheduleAutostart(int modeOneDayOrEveryDay) {
        // return when not founded
        if (prefs == null) return;

        // Mode, hours and minutes are saved for any mode, even when no alarm gets planned.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("autostart_mode", modeOneDayOrEveryDay);
        editor.putInt("autostart_hours", autostartHours);
        editor.putInt("autostart_minutes", autostartMinutes);

        if (modeOneDayOrEveryDay == 1 || modeOneDayOrEveryDay == 2) {
            long triggerMillis = AlarmScheduler.computeNextTriggerMillis(autostartHours, autostartMinutes);
            // A trigger that is not in the future plans nothing, but the mode is still saved.
            if (triggerMillis > System.currentTimeMillis()) {
                if (modeOneDayOrEveryDay == 1) {
                    // MainBroadcastReceiver reads this after boot or an update, and replans a
                    // one-time alarm only while this time is still ahead.
                    editor.putLong("autostart_one_time", triggerMillis);
                }
                AlarmScheduler.scheduleAlarm(context, triggerMillis);
            }
        }

        // One apply() commits all keys together.
        editor.apply();
    }

    /**
     * Helper method to stop sounds.
     */
    private void stopSounds() {
        if (activePlayers != null && !activePlayers.isEmpty()) {
            // Walks from the end because each player is removed as it is visited. The list is
            // empty afterwards.
            for (int i = activePlayers.size() - 1; i >= 0; i--) {
                ScrollSoundPlayer player = activePlayers.remove(i);
                if (player != null && player.player != null) {
                    if (player.player.isPlaying()) {
                        player.player.stop();
                    }
                    // Released even when it is not playing. The wrapper is then reset, so it reads
                    // as unprepared with no player.
                    player.player.release();
                    player.pitch = -1;
                    player.prepared = false;
                    player.player = null;
                }
            }
        }
    }

    /**
     * Saves current position of station in shared preferences (shared preferences file).
     * Works in station and favorites mode.
     */
    private void saveStationPosition() {
        // return when not founded
        if (prefs == null) return;

        // check mode - favorites or station?
        if (!searchOpen && favoritesOn) {
            // Favorites and station positions use separate keys, matching what onCreate restores.
            // tens is saved as the page and units as the station. While search is open, the
            // station keys are written even in favorites mode.
            int page = getFavoritesStore().getSelection().tens;
            int station = getFavoritesStore().getSelection().units;
            prefs.edit().putInt("favorites_page", page).putInt("favorites_station", station).apply();
        } else {
            int page = getStationStore().getPosition().tens;
            int station = getStationStore().getPosition().units;
            prefs.edit().putInt("page", page).putInt("station", station).apply();
        }
    }

    /**
     * Saves current sleep timer option in shared preferences (shared preferences file).
     */
    private void saveSleepTimer() {
        // check prefs not available
        if (prefs == null) return;

        // Saved as given; onCreate clamps it to 0..4 when reading it back.
        prefs.edit().putInt("sleep_timer", sleepTimer).apply();
    }

    /**
     * Plays sound effect with a free player, creating a new one when none is free.
     *
     * @param pitchShift value passed to the player
     * @return index of player in activePlayers list
     */
    public final int playEffect(float pitchShift) {
        // find free player
        for (int i = 0; i < activePlayers.size(); i++) {
            ScrollSoundPlayer player = activePlayers.get(i);
            // A player is reused only when it is non-null, not released and isReady() returns
            // false. Otherwise a new one is appended.
            if (player == null || player.isReleased() || player.isReady()) continue;

            // play sound, return
            player.play(pitchShift);

            // Index of the reused player. The list is not compacted here, so the index stays valid
            // until stopSounds() empties the list.
            return i;
        }

        // create, init, play
        ScrollSoundPlayer player = new ScrollSoundPlayer(context);
        // A new player has its volume reset before its first play.
        player.resetVolume();
        player.play(pitchShift);

        // add to list
        activePlayers.add(player);

        // return
        return activePlayers.size() - 1;
    }

    /**
     * Lazily created station list holder.
     */
    public final StationPlaylistManager getStationStore() {
        // onCreate creates the store eagerly; this only builds one if the field is still null.
        if (stationStore == null) {
            stationStore = new StationPlaylistManager(context);
        }
        return stationStore;
    }

    /**
     * Sets up new value for volume.
     *
     * @param volume new value
     */
    public final void setVolume(int volume) {
        // correct value first
        this.volume = Math.max(getMinVolume(),
                Math.min(Math.round(volume * 1.0f / 10) * 10, getMaxVolume()));

        // save value
        if (prefs != null) {
            // The stored value is rounded to the nearest 10 and clamped to 10..100: 47 gives 50,
            // 55 gives 60, 3 gives 10, 140 gives 100. It is saved only when prefs exist.
            prefs.edit().putInt("volume", this.volume).apply();
        }
    }

    /**
     * Configures new hours and minutes for alarm.
     *
     * @param mode    to apply
     * @param hours   set
     * @param minutes set too
     */
    public final void setAutostart(int mode, int hours, int minutes) {
        // cancel previous work
        AlarmScheduler.cancelAlarm(context);

        // apply
        this.autostartHours = hours;
        // Any earlier alarm is cancelled above. Hours and minutes must be set before
        // scheduleAutostart(), which saves and plans from these fields. Modes other than 1 or 2
        // plan nothing new.
        this.autostartMinutes = minutes;

        // save and plan
        scheduleAutostart(mode);
    }

    /**
     * Selects new station if available.
     *
     * @param station to select
     */
    public final void selectStation(DigitPair station) {
        // return when not founded
        if (station == null) return;

        // check activity mode: use selection and save as favorites or as station
        if (!searchOpen && favoritesOn) {
            // While search is open, the station store is updated even in favorites mode. The same
            // check picks the keys in saveStationPosition().
            getFavoritesStore().setSelection(station);
        } else {
            getStationStore().setPosition(station);
        }

        // save data
        saveStationPosition();
    }

    /**
     * Shares the given file as a playlist through the system chooser.
     *
     * @param file to share
     * @return true when the chooser was started
     */
    public final boolean shareFile(File file) {
        // Returns false without starting anything for a null, missing or non-regular file.
        if (file == null || !file.exists() || !file.isFile()) return false;

        // The authority must match the FileProvider declared for this package. getUriForFile
        // throws IllegalArgumentException for a file outside its configured paths.
        Uri uri = FileProvider.getUriForFile(context, PACKAGE_NAME + ".FILE_PROVIDER", file);
        if (uri == null) return false;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("audio/x-mpegurl");
        // setFlags replaces all flags. Read permission lets the chosen app open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, getString(R.string.dialog_share_title));
        // Required because the chooser is started from the application context, not from an
        // activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);

        return true;
    }

    /**
     * Lazily created favorites holder.
     */
    public final PlaylistManager getFavoritesStore() {
        if (favoritesStore == null) {
            favoritesStore = new PlaylistManager(context);
        }

        return favoritesStore;
    }

    /**
     * Sets and saves sleep timer option.
     *
     * @param sleepTimer to set
     */
    public final void setSleepTimer(int sleepTimer) {
        // Stored without range checks; only onCreate clamps sleepTimer.
        this.sleepTimer = sleepTimer;

        // save sleep timer value
        saveSleepTimer();
    }

    /**
     * Get station of the current mode: station or favorites.
     *
     * @param station to find as the digit pair
     * @return found station or null
     */
    public final Credentials getItem(DigitPair station) {
        // Uses the favorites store only when favorites mode is on and search is closed; otherwise
        // it uses the station store.
        if (!searchOpen && favoritesOn) {
            return getFavoritesStore().getStation(station);
        }
        return getStationStore().getStation(station);
    }

    /**
     * Lazily created error reporter.
     */
    public final StationErrorReporter getErrorReporter() {
        if (errorReporter == null) {
            // isElevated() is read once, at creation; this helper does not see later changes.
            errorReporter = new StationErrorReporter(context, getStationStore().isElevated());
        }

        return errorReporter;
    }

    /**
     * Plays a preloaded UI sound when the sound player exists.
     *
     * @param sound to play
     */
    public final void playSound(int sound) {
        // return when not founded
        if (soundPlayer == null) return;

        soundPlayer.playSound(sound);
    }

    /**
     * Get page of the current mode: station or favorites.
     *
     * @param page data
     * @return found page
     */
    public final Playlist getPage(int page) {
        if (!searchOpen && favoritesOn) {
            return getFavoritesStore().getPage(page);
        }
        return getStationStore().getPage(page);
    }

    /**
     * Returns flag whether current mode is station (true) or not (false).
     */
    public final boolean isStationMode() {
        // Depends only on favoritesOn, unlike the getters that also check searchOpen.
        return !favoritesOn;
    }

    /**
     * Returns a copy of the current position of the current mode.
     */
    public final DigitPair getCurrentStation() {
        // Returns a copy, so callers changing the result do not move the stored position.
        return !searchOpen && favoritesOn ?
                new DigitPair(getFavoritesStore().getSelection()) :
                new DigitPair(getStationStore().getPosition());
    }

    /**
     * Returns flag whether controls using alternative host is enabled (true) or not (false).
     */
    public final boolean isAltHostEnabled() {
        // Both must hold, so a stored alt-host flag has no effect on devices other than Agm
        // edition ones.
        return LauncherDetector.isSlepsungLauncher(context) && altHostEnabled;
    }

    /**
     * Returns autostart mode.
     *
     * @return one time is 1, every day is 2, off is 0 or less
     */
    public final int getAutostartMode() {
        // check prefs not available
        if (prefs == null) return 0;

        // return needed data
        int mode = prefs.getInt("autostart_mode", 0);

        // clamp mode to -2..2 before return
        return Math.max(-2, Math.min(mode, 2));
    }

    /**
     * Returns current page number.
     */
    public final int getCurrentPage() {
        return !searchOpen && favoritesOn ?
                getFavoritesStore().getSelection().tens :
                getStationStore().getPosition().tens;
    }

    /**
     * Returns playlist size as amount of pages.
     */
    public final int getPageCount() {
        // Number of entries in the pages list of the current mode's store.
        return (!searchOpen && favoritesOn ?
                getFavoritesStore().pages :
                getStationStore().pages).size();
    }

    /**
     * Returns currently selected station.
     */
    public final Credentials getCurrentItem() {
        return !searchOpen && favoritesOn ?
                getFavoritesStore().getCurrentStation() :
                getStationStore().getCurrentStation();
    }

    /**
     * Entry point of the application.
     * Restores any data saved during shutdown of the application.
     */
    @Override
    public void onCreate() {
        // Order matters: context is set first because the stores, the sound player and
        // setAppActive() use it. Callbacks are registered last, so they never run with context
        // null.
        super.onCreate();

        // store context
        context = getApplicationContext();

        // init preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // init station data holders
        stationStore = new StationPlaylistManager(context);
        favoritesStore = new PlaylistManager(context);
        errorReporter = new StationErrorReporter(context, getStationStore().isElevated());

        // restore last data stored in file
        if (prefs != null) {
            // Missing keys fall back to page 0, station 0.
            final int PAGE = prefs.getInt("page", 0);
            final int STATION = prefs.getInt("station", 0);
            final int FAVORITES_PAGE = prefs.getInt("favorites_page", 0);
            final int FAVORITES_STATION = prefs.getInt("favorites_station", 0);

            searchOpen = false;
            // searchOpen is reset before positions are restored, so later mode checks start
            // outside search.
            favoritesOn = prefs.getBoolean("favorites_on", false);
            getStationStore().setPosition(PAGE, STATION);
            getFavoritesStore().select(FAVORITES_PAGE, FAVORITES_STATION);
            autoplay = prefs.getBoolean("autoplay", false);
            // Volume is restored as stored, without the rounding that setVolume() applies.
            volume = prefs.getInt("volume", 100);
            // sleep_timer is clamped to 0..4; for example, 7 gives 4 and -1 gives 0.
            sleepTimer = Math.max(0, Math.min(prefs.getInt("sleep_timer", 0), 4));
            // Clamped to 0..99, then wrapped: hours 30 give 6, 150 gives 3 (99 % 24), and minutes
            // 75 give 15. The default hour is 12.
            autostartHours = Math.max(0, Math.min(prefs.getInt("autostart_hours", 12), 99)) % 24;
            autostartMinutes = Math.max(0, Math.min(prefs.getInt("autostart_minutes", 0), 99)) % 60;

            // Off unless this is an Agm edition device. With no saved choice, it defaults to on
            // when the system property ro.product.locale equals uk-UA, ignoring case.
            altHostEnabled = LauncherDetector.isSlepsungLauncher(context) &&
                    prefs.getBoolean("alt_host_on", "uk-UA".equalsIgnoreCase(AppUtils.getSystemProperty("ro.product.locale")));
        } else {
            // Same defaults as for missing keys above.
            searchOpen = false;
            favoritesOn = false;
            getStationStore().setPosition(0, 0);
            getFavoritesStore().select(0, 0);
            autoplay = false;
            volume = 100;
            sleepTimer = 0;
            autostartHours = 12;
            autostartMinutes = 0;

            altHostEnabled = false;
        }

        // register lifecycle callbacks
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
}
