package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Tells whether an app can take a shared playlist file.
 */
public final class ShareChecker
{
    public static boolean isAvailable(final Context context)
    {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/x-mpegurl");
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
