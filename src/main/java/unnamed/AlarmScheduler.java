package unnamed;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.oblenex.streamradio.MainBroadcastReceiver;

import java.util.Calendar;

public final class AlarmScheduler {

    /**
     * Returns the next wall-clock time at hour:minute that lies at least 10 s ahead, or -1 when
     * the hour or minute is out of range. At 07:59:55 a target of 08:00 is only 5 s away, so the
     * result is tomorrow at 08:00.
     */
    public static long computeNextTriggerMillis(int hour, int minute) {

        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return -1L;

        Calendar calendar = Calendar.getInstance();
        // Lenient: a time in the hour that a daylight-saving change skips moves on, not failing.
        if (!calendar.isLenient()) calendar.setLenient(true);
        calendar.setTimeInMillis(System.currentTimeMillis());
        // With the inputs already range-checked, these expressions give back the original hour and
        // minute. For example, 8:30 gives 510, so the hour is 510 / 60 % 24 = 8 and the minute is
        // 510 % 60 = 30.
        int total = (hour * 60) + minute;
        calendar.set(Calendar.HOUR_OF_DAY, (total / 60) % 24);
        calendar.set(Calendar.MINUTE, total % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long nowMillis = Calendar.getInstance().getTimeInMillis() + 10000L;
        while (calendar.getTimeInMillis() < nowMillis) calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * API 27 and up uses the activity methods. API 26 still needs the window flags, plus
     * requestDismissKeyguard, which exists only from 26. Older versions dismiss the keyguard
     * through a window flag.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static void enableOnLockScreen(AppCompatActivity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

                activity.setShowWhenLocked(true);
                activity.setTurnScreenOn(true);
            } else activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

            keyguardManager.requestDismissKeyguard(activity, null);

        } else {

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * The intent must match the one in scheduleAlarm in action, component and category, and the
     * request code must match too, so that cancel finds the same PendingIntent. Extras do not
     * count toward that match.
     */
    public static boolean cancelAlarm(Context context) {

        if (context == null) return false;

        Intent intent = new Intent();

        intent.setAction(MainBroadcastReceiver.PLAY_ACTION);
        intent.setComponent(new ComponentName(MainBroadcastReceiver.PACKAGE_NAME, MainBroadcastReceiver.class.getName()));
        intent.addCategory("45223117");
        intent.putExtra("STATION_NAME", "xx123yy456zz");

        PendingIntent pi = PendingIntent.getBroadcast(context, 45223117, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean scheduleAlarm(Context context, long triggerAtMillis) {

        // A non-positive time, such as -1 from computeNextTriggerMillis, schedules nothing.
        if (context == null || triggerAtMillis <= 0) return false;

        Intent intent = new Intent();

        intent.setAction(MainBroadcastReceiver.PLAY_ACTION);
        intent.setComponent(new ComponentName(MainBroadcastReceiver.PACKAGE_NAME, MainBroadcastReceiver.class.getName()));
        intent.addCategory("45223117");
        intent.putExtra("STATION_NAME", "xx123yy456zz");

        PendingIntent pi = PendingIntent.getBroadcast(context, 45223117, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // setAlarmClock is exact and shows the content intent with the alarm. From API 19, set()
        // may be deferred, so setExact is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, NotificationController.createContentIntent(context)), pi);

        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);

        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);

        return true;
    }
}
