/*
 * Reads and writes plain text on the system clipboard through ClipboardManager, turning every
 * failure into a neutral result: an empty string when reading and false when writing.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtil {
    /**
     * Returns the first clipboard item as text, or an empty string.
     */
    public static String getClipboardText(Context context) {
        // Any exception, such as a missing clipboard service or a null clip, falls through to the
        // empty string, so callers cannot tell an empty clipboard from a failure.
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip.getItemCount() > 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    // coerceToText also turns an item that holds a URI or an intent into text.
                    CharSequence text = item.coerceToText(context);
                    return text.toString();
                }
            }
        } catch (Exception ex) {}
        return "";
    }

    public static boolean copyToClipboard(Context context, String data) {
        return copyPlainText(context, data);
    }

    private static boolean copyPlainText(Context context, String data) {
        // A null string is rejected before the service is touched; an empty string is still
        // copied.
        if (data == null) return false;
        final String label = ClipboardUtil.class.getName();
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Creates a plain-text clip labelled with the class name.
            ClipData clip = ClipData.newPlainText(label, data);
            // Copy content to clipboard, and replace existing data.
            clipboard.setPrimaryClip(clip);
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
}
