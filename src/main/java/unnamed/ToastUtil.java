/*
 * Shows msg as a long toast at the bottom of the screen, centered horizontally, and always returns
 * true.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public final class ToastUtil {

  public static boolean showCenteredToast(Context ctx, String msg) {
    Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    toast.show();
    return true;
  }

}
