package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

import com.oblenex.streamradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The text editors: the keypad one (Agm edition) with caret moves kept in its WordNavigator and
 * paste, and copy in both.
 */
@RunWith(RobolectricTestRunner.class)
public class TextEditorDialogTest {
    private BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    private EditText field;

    private void open(String text, int maxLength) {
        TextEditorDialog editor = TextEditorDialog.newInstance();
        editor.show(activity, "Name", text, "hint", -1, maxLength);
        ShadowLooper.idleMainLooper();
        field = editor.getDialog().findViewById(R.id.etEditorValue);
    }

    private int press(int keyCode, long holdMillis) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return field.getSelectionStart();
    }

    @Test
    public void upAndDownGoByWordsLeftAndRightByCharacters() {
        open("one two three", 0);
        field.setSelection(0);
        assertEquals(4, press(KeyEvent.KEYCODE_DPAD_DOWN, 0));
        assertEquals(8, press(KeyEvent.KEYCODE_DPAD_DOWN, 0));
        assertEquals(8, press(KeyEvent.KEYCODE_DPAD_DOWN, 0));
        assertEquals(9, press(KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals(8, press(KeyEvent.KEYCODE_DPAD_UP, 0));
        assertEquals(4, press(KeyEvent.KEYCODE_DPAD_UP, 0));
        assertEquals(3, press(KeyEvent.KEYCODE_DPAD_LEFT, 0));
        assertEquals(13, press(KeyEvent.KEYCODE_DPAD_RIGHT, 1100));
        assertEquals(0, press(KeyEvent.KEYCODE_DPAD_LEFT, 1100));
    }

    @Test
    public void pasteCutByTheLengthLimitLeavesTheCaretAtTheEnd() {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("t", "0123456789"));
        open("abcdefgh", 10);
        field.setSelection(8);
        assertEquals(10, press(KeyEvent.KEYCODE_POUND, 1100));
        assertEquals("abcdefgh01", field.getText().toString());
    }

    @Test
    public void copyTakesASelectionMadeBackwards() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        TextInputDialog editor = TextInputDialog.create();
        editor.show(activity, "Name", "one two three", "hint", -1, 0, false);
        ShadowLooper.idleMainLooper();
        // the caret is put after "two", then the selection is drawn back over it
        EditText value = editor.getDialog().findViewById(R.id.etEditorValue);
        value.setSelection(7);
        value.setSelection(7, 4);
        editor.getDialog().findViewById(R.id.btnEditorCopy).performClick();
        assertEquals("two", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the keypad editor's long Star copies the same way
        open("one two", 0);
        field.setSelection(3, 0);
        press(KeyEvent.KEYCODE_STAR, 1100);
        assertEquals("one", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
