/*
 * Static helpers that ask the AccessibilityManager whether one fixed spoken-feedback service is
 * enabled, and send broadcasts that ask receivers to switch navigation mode, set special keys,
 * speak text, or lock and unlock sounds. Each method returns at once when the context is null. The
 * broadcasts carry only an action string and extras, with no target package or component, so
 * whichever receivers register for those actions decide what happens.
 */
package unnamed;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public final class AccessibilityUtils {

    // *********************************************************************************************

    public final static boolean isTalkBackEnabled(Context context) {
        if (context == null) return false;
        AccessibilityManager accessibility = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Only services registered for spoken feedback are listed. The loop then needs an exact
        // match on one service id, so any other spoken-feedback service, or an empty list, gives
        // false.
        List<AccessibilityServiceInfo> enabled = accessibility.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        for(int i = 0; i < enabled.size(); i++) {
            if ("com.slepsung.accessibility.talkback/com.slepsung.marvin.talkback.TalkBackService".equals(enabled.get(i).getId())) {
                return true;
            }
        }
        return false;
    } // isTalkBackEnabled

    public final static void requestKeyboardNavigation(Context context) {
        if (context == null) return;
        Intent intent = new Intent();
        intent.setAction("use_keyboard_navigation");
        context.sendBroadcast(intent);
    }

    public final static void requestSwipeNavigation(Context context) {
        if (context == null) return;
        Intent intent = new Intent();
        intent.setAction("use_talkback_swipes_navigation");
        context.sendBroadcast(intent);
    }

    public final static void setSpecialKeys(Context context, boolean star, boolean zero, boolean pound) {
        if (context == null) return;
        Intent intent = new Intent();
        intent.setAction("keyboard.use_keyboard_special_keys");
        intent.putExtra("extra_special_key_star", star); intent.putExtra("extra_special_key_zero", zero); intent.putExtra("extra_special_key_pound", pound);
        // The long-press-only extra is always sent as false, so callers can choose only the three
        // key flags.
        intent.putExtra("extra_use_special_keys_only_long_pressed", false);
        context.sendBroadcast(intent);
    }

    public final static void announceText(Context context, String text) {
        if (context == null) return;
        Intent intent = new Intent();
        intent.setAction("announce_text_message");
        // The text goes out exactly as given. A null text still sends the broadcast, with a null
        // extra.
        intent.putExtra("text_message", text);
        context.sendBroadcast(intent);
    }

    /**
     * lockSounds and unlockSounds keep no state here, so nothing checks that the calls come in
     * balanced pairs.
     */
    public final static void lockSounds(Context context) {
        if (context == null) return;
        Intent intent = new Intent();
        intent.setAction("com.slepsung.keyboard.LOCK_SOUNDS");
        context.sendBroadcast(intent);
    }

    public final static void unlockSounds(Context context) {
        if (context == null) return;
        Intent intent = new Intent();
        intent.setAction("com.slepsung.keyboard.UNLOCK_SOUNDS");
        context.sendBroadcast(intent);
    }
}
