package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.oblenex.streamradio.MainBroadcastReceiver;
import com.oblenex.streamradio.R;

import java.util.List;

/**
 * Builds and posts the player notification. notificationState holds the id last posted, -1 before
 * the first post.
 */
public final class NotificationController
{
    private static final String CHANNEL_ID = "startup_channel_id";

    public int notificationState = -1;
    public String statusText = null;
    public boolean playing = false;
    public Context context;
    public NotificationManagerCompat notifier;

    //NOTIFICATION CREATION HELPER
    @SuppressWarnings("deprecation")
    public final NotificationCompat.Builder createBuilder(final boolean background)
    {
        //CREATE
        final NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID);

        //SET
        b.setPriority(Build.VERSION.SDK_INT > Build.VERSION_CODES.P && background? Notification.PRIORITY_HIGH: Notification.PRIORITY_LOW);
        b.setCategory(Notification.CATEGORY_ALARM);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        b.setLocalOnly(true);
        // Ongoing and not auto-cancelled, so tapping the notification does not remove it;
        // only-alert-once keeps repeated notify calls with the same id from alerting again.
        b.setAutoCancel(false);
        b.setOngoing(true);
        b.setOnlyAlertOnce(true);
        // A zero time with showWhen off means no timestamp is shown.
        b.setWhen(0L);
        b.setShowWhen(false);
        b.setColorized(true);
        // The themed getColor overload exists only from API 23; older versions use the
        // one-argument form.
        b.setColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? context.getResources().getColor(R.color.background_color, context.getTheme()): context.getResources().getColor(R.color.background_color));
        b.setSmallIcon(R.drawable.ic_launcher);
        b.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        //RETURN
        return b;
    }

    //CONSTRUCTOR
    public NotificationController(final Context context)
    {
        //CHANNEL CREATION
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
        {
            //CHECK
            final NotificationManager notificationService =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // An existing channel keeps its importance when created again with the same id, so on
            // API 29+ a channel that is not HIGH is deleted and rebuilt. Below 29 an existing
            // channel is kept unchanged.
            final NotificationChannel oldChannel = notificationService.getNotificationChannel(CHANNEL_ID);

            //KEEP AN EXISTING CHANNEL UNLESS ITS IMPORTANCE HAS TO BE RAISED
            if (oldChannel == null || (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && oldChannel.getImportance() != NotificationManager.IMPORTANCE_HIGH))
            {
                //REMOVE
                if (oldChannel != null)
                    notificationService.deleteNotificationChannel(CHANNEL_ID);

                //CREATE
                final NotificationChannel channel = new NotificationChannel( CHANNEL_ID
                        , context.getString(R.string.notification_channel_name)
                        , Build.VERSION.SDK_INT > Build.VERSION_CODES.P? NotificationManager.IMPORTANCE_HIGH: NotificationManager.IMPORTANCE_LOW );

                //SET
                channel.setDescription(context.getString(R.string.notification_channel_description));
                // Lights, vibration and sound are off, so the HIGH importance used on API 29+ does
                // not make the notification ring or buzz.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);

                notificationService.createNotificationChannel(channel);
            }
        }

        this.context = context;
        notifier = NotificationManagerCompat.from(context);
        // Placeholder status until applyTitle sets a title.
        statusText = context.getString(R.string.msg_playlist_waiting);
        playing = false;
    }

    //APPEND A CONTENT INTENT
    public static PendingIntent createContentIntent(final Context context)
    {
        //RETURN
        return PendingIntent.getActivity( context
                , (int)System.currentTimeMillis()
                , createLaunchIntent(context)
                , PendingIntent.FLAG_UPDATE_CURRENT );
    }

    /**
     * A null targetActivity falls back to the launcher, which passes
     * the extras on to the edition of this device. extras must not be null because isEmpty
     * is called on it. Non-empty extras are copied in; the fixed STATION_NAME value is added only
     * when both extras are empty and no target was given. CLEAR_TASK with NEW_TASK clears the
     * target's existing task.
     */
    public static Intent createActivityIntent(final Context packageContext, final Class<?> targetActivity, final Bundle extras)
    {
        //INIT
        final Intent intent = new Intent(packageContext, targetActivity != null? targetActivity: com.oblenex.streamradio.MainActivity.class);

        //INIT ACTION
        intent.setAction(MainBroadcastReceiver.PLAY_ACTION);

        //ADD EXTRAS
        if (!extras.isEmpty())
            intent.putExtras(extras);
        else if (targetActivity == null)
            intent.putExtra("STATION_NAME", "xx123yy456zz");

        //FLAGS
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        //RETURN
        return intent;
    }

    /**
     * Sets statusText as a side effect, falling back to the app name on null or empty text. The
     * layout comes from the current playing field, not from any new state.
     */
    private void applyTitle(final NotificationCompat.Builder b, final String text)
    {
        if (b == null)
            return;

        //CONTENT VIEW
        final RemoteViews view = new RemoteViews(
                MainBroadcastReceiver.PACKAGE_NAME,
                (playing? R.layout.notification_stop: R.layout.notification_play) );

        statusText =
                !TextUtils.isEmpty(text)? text: context.getString(R.string.app_name);

        view.setTextViewText(R.id.notification_text, statusText);
        // The current time, cast to int, serves as the request code, so each call makes its own
        // PendingIntent instead of updating a shared one.
        view.setOnClickPendingIntent(R.id.notification_text, createContentIntent(context));

        //PLAY-STOP
        view.setContentDescription( R.id.notification_playstop
                , context.getString(playing? R.string.button_stop: R.string.button_play) );

        view.setOnClickPendingIntent(R.id.notification_playstop, createMediaButtonIntent());

        //SET
        b.setContent(view);
    }

    //INTENT CREATION HELPER
    private static Intent createLaunchIntent(final Context context)
    {
        //CREATE
        final Intent intent = new Intent(context, com.oblenex.streamradio.MainActivity.class);

        //ACTION
        intent.setAction(Intent.ACTION_MAIN);

        //CATEGORY
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        //FLAGS
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        //RETURN
        return intent;
    }

    //DISPLAY NOTIFICATION
    public final void show()
    {
        //CREATE
        final NotificationCompat.Builder b = createBuilder(false);

        //SET TITLE
        applyTitle(b, null);

        //SET PLAYING
        applyPlayState(b, false);

        //CHECK ERROR
        if (notificationState > 0 && notificationState != 0x1)
            notifier.cancel(0x2);

        //SET STATE
        notificationState = 0x1;

        //DISPLAY
        notifier.notify(notificationState, b.build());
    }

    //APPLY PLAY STATE
    public final void applyPlayState(final NotificationCompat.Builder b, final boolean playing)
    {
        // Replaces the content view set earlier on b and reuses statusText, so applyTitle must run
        // first for a new title to appear.
        if (b == null)
            return;

        //CONTENT VIEW
        final RemoteViews view = new RemoteViews( MainBroadcastReceiver.PACKAGE_NAME
                , playing? R.layout.notification_stop: R.layout.notification_play );

        //PLAYING
        this.playing = playing;

        //TITLE and CONTENT INTENT
        view.setTextViewText(R.id.notification_text, statusText);
        view.setOnClickPendingIntent(R.id.notification_text, createContentIntent(context));

        //PLAY-STOP
        view.setContentDescription( R.id.notification_playstop
                , context.getString(this.playing? R.string.button_stop: R.string.button_play) );

        // This may be null, which leaves the play-stop button without a click action.
        view.setOnClickPendingIntent(R.id.notification_playstop, createMediaButtonIntent());

        //SET
        b.setContent(view);
    }

    //DISPLAY NOTIFICATION WITH CHANGED TITLE
    public final void showWithTitle(final String text, final boolean playing)
    {
        //CREATE
        final NotificationCompat.Builder b = createBuilder(false);

        //SET TITLE
        applyTitle(b, text);

        //SET PLAYING
        applyPlayState(b, playing);

        //CHECK ERROR
        if (notificationState > 0 && notificationState != 0x1)
            notifier.cancel(0x2);

        //SET STATE
        notificationState = 0x1;

        //DISPLAY
        notifier.notify(notificationState, b.build());
    }

    //CREATE A MEDIA BUTTON INTENT
    public final PendingIntent createMediaButtonIntent()
    {
        // Returns null unless exactly one media-button receiver in this package resolves and the
        // key code is known. The key code doubles as the request code, and flag 0 reuses an
        // existing PendingIntent with that code unchanged.
        final PackageManager pm = context.getPackageManager();
        final Intent iMediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON);

        //REGISTER PACKAGE TO ACCEPT MEDIA BUTTON EVENTS
        final List<ResolveInfo> iMediaButtonReceivers;
        {
            // Limiting the query to this package keeps other apps' receivers out of the count.
            iMediaButton.setPackage(context.getPackageName());
            iMediaButtonReceivers = pm.queryBroadcastReceivers(iMediaButton, 0);

            //CHECK
            if (iMediaButtonReceivers.size() != 1)
                return null;
        }

        //GET MEDIA BUTTON RECEIVER COMPONENT
        final ResolveInfo iMediaButtonReceiver = iMediaButtonReceivers.get(0x0);

        //CHECK
        if (iMediaButtonReceiver == null)
            return null;

        //CHECK KEYCODE
        final int keyCode = PlaybackStateCompat.toKeyCode(PlaybackStateCompat.ACTION_PLAY_PAUSE);

        // KEYCODE_UNKNOWN leaves no key event to send.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
            return null;

        //CREATE MEDIA BUTTON INTENT
        final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        //DIRECT THE INTENT TO THE MEDIA BUTTON RECEIVER
        intent.setComponent(new ComponentName( iMediaButtonReceiver.activityInfo.packageName
                , iMediaButtonReceiver.activityInfo.name ));

        //CREATE KEY EVENT (a media session acts on the key press, not on its release)
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));

        //RETURN
        return PendingIntent.getBroadcast(context, keyCode, intent, 0x0);
    }
}
