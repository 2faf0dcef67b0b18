package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityUtilsTest {
    @Test
    public void keypadEditionsAskTheKeyboardForNavigationAndSpecialKeys() {
        Application app = RuntimeEnvironment.getApplication();
        AccessibilityUtils.requestKeyboardNavigation(app);
        AccessibilityUtils.setSpecialKeys(app, true, false, true);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("use_keyboard_navigation", sent.get(0).getAction());
        Intent keys = sent.get(1);
        assertEquals("keyboard.use_keyboard_special_keys", keys.getAction());
        assertTrue(keys.getBooleanExtra("extra_special_key_star", false));
        assertFalse(keys.getBooleanExtra("extra_special_key_zero", true));
        assertTrue(keys.getBooleanExtra("extra_special_key_pound", false));
        assertFalse(keys.getBooleanExtra("extra_use_special_keys_only_long_pressed", true));
    }
}
