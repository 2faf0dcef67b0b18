/*
 * Shows a modal help screen that replaces its message with entries of a string-array resource as
 * the user presses keys, and announces each entry for accessibility. show loads the array and
 * stores the context, title, intro message and key-suppression flag. onCreateDialog builds the
 * dialog from those fields afterwards, so show has to come first. The key listener maps keypad,
 * d-pad and Enter keys to entry indices, while Back, Escape and the OK button call
 * OnConfirmListener. The shown flag stops a second show until the dialog is cancelled or
 * dismissed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblenex.streamradio.R;

public final class HelpDialogFragment extends AppCompatDialogFragment
                               implements DialogInterface.OnClickListener {
  private Context context;
  private TextView descriptionView, messageView;
  /**
   * Loaded in show; entry i is displayed for the key the listener maps to i.
   */
  private String[] helpItems = null;
  public OnConfirmListener listener = null;
  private String title = null;
  private String message = null;
  /**
   * keyPressed pairs each key-up with a key-down seen by the listener; suppressKeys eats the first
   * press after a show with ignoreOnce.
   */
  private boolean keyPressed = false, suppressKeys = false;
  private boolean shown = false;

  /**
   * Creates a new instance of this fragment.
   *
   * @return A new instance of fragment HelpDialogFragment
   */
  public static HelpDialogFragment newInstance() {
    HelpDialogFragment fragment = new HelpDialogFragment();
    fragment.setCancelable(false);
    return fragment;
  }

  // Shows the help item with the given index and announces it
  private void showHelpItem(int index) {
    // Out-of-range indices are ignored while the listener still consumes the key. For example,
    // with a 12-entry array the keys mapped to 12 through 15 change nothing.
    if (messageView != null && helpItems != null && index >= 0 && index < helpItems.length) {
      messageView.setText(helpItems[index]);
      // The view shows only the entry, but the spoken text joins the entry with the hint string
      // through the two-line pattern.
      announceText(getString(R.string.msg_pattern_two_lines, helpItems[index], getString(R.string.dialog_help_hint)));
    }
  }

  // Lets accessibility services speak the given text
  private void announceText(String text) {
    // The content description exists only for the focus event, so it is spoken once and then
    // removed.
    if (descriptionView != null && text != null) {
      descriptionView.setContentDescription(text);
      descriptionView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
      descriptionView.setContentDescription(null);
    }
  }

  public boolean show(BaseActivity dialogHost, String title, String message, boolean ignoreOnce) {
    // A second call while showing returns false and neither reloads the entries nor changes the
    // stored fields.
    if (shown)
      return false;

    this.context = dialogHost;
    // Reloaded on each successful show from the host activity's resources.
    helpItems = context.getResources().getStringArray(R.array.dialog_help_items);
    this.title = title;
    this.message = message;
    this.suppressKeys = ignoreOnce;
    // The transaction commits later; shown marks the request, not a visible dialog.
    show(dialogHost.getSupportFragmentManager(), getClass().getName());
    this.shown = true;
    // Drops a stale key-down from an earlier showing.
    keyPressed = false;
    return true;
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    final LayoutInflater layoutInflater = LayoutInflater.from(context);
    final LinearLayout viewRoot =
      (LinearLayout)layoutInflater.inflate(R.layout.dialog_elari, null);
    messageView = viewRoot.findViewById(R.id.tvDialogMessage);
    descriptionView = viewRoot.findViewById(R.id.tvDialogMsg);
    final AlertDialog dialog =
      new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setView(viewRoot)
        .setPositiveButton(android.R.string.ok, this)
        .create();
    // The intro message stays until a mapped key replaces it.
    messageView.setText(message);
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        // While suppressed, the key-down is consumed without setting keyPressed, so its key-up is
        // swallowed as well and only the next press counts.
        if (suppressKeys) {
          return true;
        }
        keyPressed = true;

        // These four keys are consumed on key-down so the dialog does not act on them itself.
        // Digits and other keys pass through on key-down and act on key-up.
        switch (keyCode) {
          case KeyEvent.KEYCODE_DPAD_CENTER:
          case KeyEvent.KEYCODE_DPAD_DOWN:
          case KeyEvent.KEYCODE_DPAD_UP:
          case KeyEvent.KEYCODE_ENTER:
            return true;
          default:
            break;
        }
      } else
      if (event.getAction() == KeyEvent.ACTION_UP) {
        suppressKeys = false;
        // A key-up with no matching key-down, such as the end of a press that began before the
        // dialog opened.
        if (!keyPressed)
          return true;
        keyPressed = false;

        switch (keyCode) {
        // Call and Space both show entry 0. Digits 1 through 9 show entries 1 through 9, and 0
        // shows entry 10.
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_SPACE: showHelpItem(0); return true;

        case KeyEvent.KEYCODE_1: showHelpItem(1); return true;
        case KeyEvent.KEYCODE_2: showHelpItem(2); return true;
        case KeyEvent.KEYCODE_3: showHelpItem(3); return true;
        case KeyEvent.KEYCODE_4: showHelpItem(4); return true;
        case KeyEvent.KEYCODE_5: showHelpItem(5); return true;
        case KeyEvent.KEYCODE_6: showHelpItem(6); return true;
        case KeyEvent.KEYCODE_7: showHelpItem(7); return true;
        case KeyEvent.KEYCODE_8: showHelpItem(8); return true;
        case KeyEvent.KEYCODE_9: showHelpItem(9); return true;
        case KeyEvent.KEYCODE_0: showHelpItem(10); return true;

        case KeyEvent.KEYCODE_STAR:  showHelpItem(11); return true;
        case KeyEvent.KEYCODE_POUND: showHelpItem(12); return true;

        case KeyEvent.KEYCODE_DPAD_UP:   showHelpItem(13); return true;
        case KeyEvent.KEYCODE_DPAD_DOWN: showHelpItem(14); return true;

        // Center and Enter show entry 15 instead of pressing OK.
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER: showHelpItem(15); return true;

        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_ESCAPE:
          // Back and Escape confirm just as the OK button does, then dismiss.
          if (listener != null)
              listener.onConfirm();
          dialogInterface.dismiss();
          return true;

        default:
          // Unmapped keys go to the dialog's default handling.
          return false;
      }
      }

      return false;
    }
  });
      // Fully opaque black background.
      Drawable colorDrawable = new ColorDrawable(Color.BLACK);
      colorDrawable.setAlpha(255);
      dialog.getWindow().setBackgroundDrawable(colorDrawable);

      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);

    // The fragment's cancelable flag is set as well as the dialog's own.
    setCancelable(false);
    // Runs once the view is attached: it sets the title on the live dialog and announces the title
    // and intro message together.
    viewRoot.post(new Runnable() {
    @Override
    public void run() {
      announceText(getString(R.string.msg_pattern_two_items, title, message));
      getDialog().setTitle(title);
    }});
    return dialog;
  }

  @Override
  public final void onStart() {
    super.onStart();
    WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    params.gravity = Gravity.CENTER;
    // Full dim behind the dialog.
    params.dimAmount = 1;
    getDialog().getWindow().setAttributes(params);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Clearing shown lets show open the help again.
    shown = false;
    super.onCancel(dialog);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The button path to onConfirm; the key path is Back or Escape in the key listener.
    if (which == DialogInterface.BUTTON_POSITIVE && listener != null)
      listener.onConfirm();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    shown = false;
    super.onDismiss(dialog);
  }

  /**
   * Called when the user closes the help with OK, Back or Escape.
   */
  public interface OnConfirmListener {
    void onConfirm();
  }
}
