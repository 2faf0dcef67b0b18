/*
 * Static helpers that each send one broadcast Intent with a fixed action through
 * Context.sendBroadcast and do nothing when the context is null; only announceText and
 * setSpecialKeys attach extras.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class KeyboardBroadcasts {

    public static void broadcastKeyboardNavigation(Context context) {
        if (context != null) {
            context.sendBroadcast(new Intent("use_keyboard_navigation"));
        }

    }

    /**
     * The text is the single extra, and a null text is still sent.
     */
    public static void announceText(Context context, String text) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("announce_text_message");
            intent.putExtra("text_message", text);
            context.sendBroadcast(intent);
        }

    }

    /**
     * Each flag becomes its own boolean extra, and every call carries all four.
     */
    public static void setSpecialKeys(Context context, boolean star, boolean zero, boolean pound, boolean onlyLongPressed) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("keyboard.use_keyboard_special_keys");
            intent.putExtra("extra_special_key_star", star);
            intent.putExtra("extra_special_key_zero", zero);
            intent.putExtra("extra_special_key_pound", pound);
            intent.putExtra("extra_use_special_keys_only_long_pressed", onlyLongPressed);
            context.sendBroadcast(intent);
        }

    }

    public static void broadcastTalkbackSwipes(Context context) {
        if (context != null) {
            context.sendBroadcast(new Intent("use_talkback_swipes_navigation"));
        }

    }

    /**
     * Each call sends a new broadcast; nothing here tracks whether sounds are already locked.
     */
    public static void lockSounds(Context context) {
        if (context != null) {
            context.sendBroadcast(new Intent("com.slepsung.keyboard.LOCK_SOUNDS"));
        }

    }

    public static void unlockSounds(Context context) {
        if (context != null) {
            context.sendBroadcast(new Intent("com.slepsung.keyboard.UNLOCK_SOUNDS"));
        }

    }
}
