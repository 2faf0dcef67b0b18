package unnamed;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public final class AccessibilityHelper {

    /**
     * Speaks the text as an accessibility announcement and returns true. It returns false, so that
     * the caller sends the announce broadcast instead, without a context or text, while the
     * device's own TalkBack is on, or when accessibility is off.
     */
    public static boolean announce(Context context, String text) {
        if (context == null || text == null || AccessibilityUtils.isTalkBackEnabled(context)) return false;
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!manager.isEnabled()) return false;
        AccessibilityEvent event = AccessibilityEvent.obtain();
        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setClassName(context.getClass().getName());
        event.setPackageName(context.getPackageName());
        event.getText().add(text);
        manager.sendAccessibilityEvent(event);
        return true;
    }
}
