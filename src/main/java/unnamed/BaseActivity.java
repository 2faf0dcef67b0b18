package unnamed;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of every screen. The screens use AppCompat themes and host the AppCompat dialogs.
 */
public class BaseActivity extends AppCompatActivity {
}
