package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The keypad list picker (Agm edition's station import).
 */
@RunWith(RobolectricTestRunner.class)
public class ListSelectionDialogTest {
    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    private final List<String> results = new ArrayList<String>();

    @Test
    public void menuOnAnEmptyListConfirmsNoIndex() {
        ListSelectionDialog picker = ListSelectionDialog.create();
        picker.context = activity;
        picker.listener = new ListSelectionDialog.SelectionListener() {
            public void onClosed() {}
            public void onResult(int[] indexes, boolean confirmed) { results.add(Arrays.toString(indexes) + " " + confirmed); }
        };
        picker.show(activity.getSupportFragmentManager(), "picker");
        ShadowLooper.idleMainLooper();
        picker.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        picker.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(Arrays.asList("[] true"), results);
    }
}
