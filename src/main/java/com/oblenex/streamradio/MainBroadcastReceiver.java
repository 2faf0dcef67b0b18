/*
 * Handles system and app broadcasts. After a boot or package replacement it plans the autostart
 * alarm again from saved preferences. For start, stop, play and play-stop actions it either
 * forwards a copy of the action to in-process listeners through LocalBroadcastManager or starts
 * PlayerService, depending on whether a main activity is marked active. The active flag is the
 * "app_active" preference that CustomApplication's lifecycle callbacks write. A partial wake lock
 * is held while a broadcast is handled.
 */
package com.oblenex.streamradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import unnamed.AlarmScheduler;

/**
 * This is a global listener of main broadcast subs.
 */
public class MainBroadcastReceiver extends BroadcastReceiver {
    /**
     * The action strings are built from this package name, so PLAY_ACTION equals the action
     * MainActivity sets on play requests.
     */
    public static final String PACKAGE_NAME = MainBroadcastReceiver.class.getPackage().getName();
    public static final String START_ACTION = PACKAGE_NAME + ".action.START";
    public static final String STOP_ACTION = PACKAGE_NAME + ".action.STOP";
    public static final String PLAY_ACTION = PACKAGE_NAME + ".action.PLAY";
    public static final String PLAY_STOP_ACTION = PACKAGE_NAME + ".action.PLAY_STOP";

    // wake lock held while a broadcast is handled
    private PowerManager.WakeLock wakeLock = null;

    /**
     * The method is called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context which received the broadcast
     * @param intent  the broadcast being received
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (context == null || intent == null) return;

        // The lock is created once per receiver instance and reused; the acquire below and the
        // release at the end bracket all the handling.
        if (wakeLock == null) {
            // lazy loading: first call, create wakeLock
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    MainBroadcastReceiver.class.getName());
        }
        if (wakeLock != null) wakeLock.acquire();

        final String action = intent.getAction();
        // The flag is read once, so every branch below sees the same value.
        final boolean APP_ACTIVE = CustomApplication.isAppActive(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Any planned alarm is cancelled first, so modes other than 1 and 2 leave nothing
            // planned from this path.
            AlarmScheduler.cancelAlarm(context);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            // The mode is clamped to -2..2, as getAutostartMode does. Hours and minutes are
            // clamped to 0..99 and then wrapped, so 30 hours becomes 30 % 24 = 6.
            int mode = Math.max(-2, Math.min(prefs.getInt("autostart_mode", 0), 2));
            if (mode == 2) {
                long triggerMillis = AlarmScheduler.computeNextTriggerMillis(Math.max(0, Math.min(prefs.getInt("autostart_hours", 12), 99)) % 24,
                        Math.max(0, Math.min(prefs.getInt("autostart_minutes", 0), 99)) % 60);

                if (triggerMillis > System.currentTimeMillis()) {
                    AlarmScheduler.scheduleAlarm(context, triggerMillis);
                }
            } else if (mode == 1) {
                long triggerMillis = prefs.getLong("autostart_one_time", 0);

                // A stored one-time trigger that is 0 or already past is not planned again, and
                // mode -1 ends it so later boots skip it.
                if (triggerMillis <= System.currentTimeMillis()) {
                    prefs.edit().putInt("autostart_mode", -1).apply();
                } else {
                    // The next trigger is computed again from the saved hours and minutes instead
                    // of reusing the stored time.
                    triggerMillis = AlarmScheduler.computeNextTriggerMillis(Math.max(0, Math.min(prefs.getInt("autostart_hours", 12), 99)) % 24,
                            Math.max(0, Math.min(prefs.getInt("autostart_minutes", 0), 99)) % 60);

                    if (triggerMillis > System.currentTimeMillis()) {
                        AlarmScheduler.scheduleAlarm(context, triggerMillis);
                    } else {
                        prefs.edit().putInt("autostart_mode", -1).apply();
                    }
                }
            }
        } else if (!APP_ACTIVE && START_ACTION.equals(action)) {
            Bundle extras = new Bundle();
            // This is the same marker value that the PLAY branch checks for and puts in place of
            // an empty station name.
            extras.putString("STATION_NAME", "xx123yy456zz");
            PlayerService.start(context, extras);
        } else if (APP_ACTIVE && STOP_ACTION.equals(action)) {
            // The copy carries only the action, with none of the original extras.
            Intent duplicate = new Intent(intent.getAction());
            LocalBroadcastManager.getInstance(context).sendBroadcast(duplicate);
        } else if (APP_ACTIVE && PLAY_STOP_ACTION.equals(action)) {
            Intent duplicate = new Intent(intent.getAction());
            LocalBroadcastManager.getInstance(context).sendBroadcast(duplicate);
        } else if (PLAY_ACTION.equals(action)) {
            String station = intent.getStringExtra("STATION_NAME");

            // For the marker request, an every-day alarm is planned for its next time and a
            // one-time mode is ended with -1.
            if ("xx123yy456zz".equals(station)) {
                AlarmScheduler.cancelAlarm(context);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

                int mode = Math.max(-2, Math.min(prefs.getInt("autostart_mode", 0), 2));
                if (mode == 2) {
                    long triggerMillis = AlarmScheduler.computeNextTriggerMillis(Math.max(0, Math.min(prefs.getInt("autostart_hours", 12), 99)) % 24,
                            Math.max(0, Math.min(prefs.getInt("autostart_minutes", 0), 99)) % 60);

                    if (triggerMillis > System.currentTimeMillis()) {
                        AlarmScheduler.scheduleAlarm(context, triggerMillis);
                    }
                } else if (mode == 1) {
                    prefs.edit().putInt("autostart_mode", -1).apply();
                }
            }

            // Every play request reaches this point, whether or not it matched the marker; an
            // empty station extra is replaced by the marker.
            if (APP_ACTIVE) {
                Intent duplicate = new Intent(intent.getAction());
                duplicate.putExtra("STATION_NAME",
                        TextUtils.isEmpty(station) ? "xx123yy456zz" : station);
                LocalBroadcastManager.getInstance(context).sendBroadcast(duplicate);
            } else {
                Bundle extras;
                if (TextUtils.isEmpty(station)) {
                    extras = new Bundle();
                    extras.putString("STATION_NAME", "xx123yy456zz");
                } else {
                    // When a station name is present, the original extras are passed on whole.
                    extras = intent.getExtras();
                }
                PlayerService.start(context, extras);
            }
        }

        if (wakeLock != null) wakeLock.release();
    }
}
