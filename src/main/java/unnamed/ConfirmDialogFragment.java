/*
 * Shows a modal yes/no confirmation over a host activity and reports the answer through
 * OnResultListener, as true for yes and false for no. show stores the context, title, message and
 * key-suppression flag, then commits the fragment. onCreateDialog later builds the dialog from
 * those fields, so show must run before the framework creates the dialog. The answer comes either
 * from a button click routed through onClick or from a key handled in the dialog's key listener.
 * The shown flag blocks a second show until onCancel or onDismiss clears it.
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

public final class ConfirmDialogFragment extends AppCompatDialogFragment
                               implements DialogInterface.OnClickListener {
  private Context context;
  private TextView descriptionView, messageView;
  public OnResultListener listener = null;
  private String title = null;
  private String message = null;
  /**
   * keyPressed records that a key-down reached the listener, so a key-up without its own key-down
   * is swallowed. suppressKeys swallows the next key press when show is called with ignoreOnce.
   */
  private boolean keyPressed = false, suppressKeys = false;
  /**
   * True from a successful show until the dialog is cancelled or dismissed.
   */
  private boolean shown = false;

  /**
   * Creates a new instance of this fragment.
   *
   * @return A new instance of fragment ConfirmDialogFragment
   */
  public static ConfirmDialogFragment newInstance() {
    ConfirmDialogFragment fragment = new ConfirmDialogFragment();
    // Back does not cancel the fragment; the key listener decides what Back means.
    fragment.setCancelable(false);
    return fragment;
  }

  // Lets accessibility services speak the given text
  private void announceText(String text) {
    // The description is set only for the focus event and then cleared, so the text is spoken once
    // without staying on the view. A null view (before onCreateDialog) or null text does nothing.
    if (descriptionView != null && text != null) {
      descriptionView.setContentDescription(text);
      descriptionView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
      descriptionView.setContentDescription(null);
    }
  }

  private void notifyPositive() {
    if (listener != null)
      listener.onResult(true);
  }
  private void notifyNegative() {
    if (listener != null)
      listener.onResult(false);
  }

  public boolean show(BaseActivity dialogHost, String title, String message, boolean ignoreOnce) {
    // A second call before the user answers returns false and leaves every field as it was.
    if (shown)
      return false;

    this.context = dialogHost;
    this.title = title;
    this.message = message;
    this.suppressKeys = ignoreOnce;
    // The fragment transaction is committed asynchronously, so shown marks the request rather than
    // a visible dialog.
    show(dialogHost.getSupportFragmentManager(), getClass().getName());
    this.shown = true;
    // Clears a key-down left over from an earlier showing, so its key-up cannot produce a result
    // here.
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
    final AlertDialog.Builder builder =
      new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setView(viewRoot)
        .setPositiveButton(android.R.string.no, this);
    // "Yes" goes into the negative button slot
    // onClick maps a click in this negative slot to a positive result.
    builder.setNegativeButton(android.R.string.yes, this);
    final AlertDialog dialog = builder.create();
    messageView.setText(message);
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
      // With suppressKeys set, the key-down is consumed and keyPressed stays false, so the
      // matching key-up is swallowed too. Example: show(host, t, m, true) while Enter is held; the
      // down is eaten, the up clears suppressKeys and returns early, and only the next Enter
      // answers yes.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if (suppressKeys) {
          return true;
        }
        keyPressed = true;

        // These keys are consumed on key-down so the dialog does not act on them itself; their
        // action happens on key-up.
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
        // A key-up whose key-down was suppressed or came before the dialog existed.
        if (!keyPressed)
          return true;
        keyPressed = false;

        switch (keyCode) {
          case KeyEvent.KEYCODE_ENTER:
          case KeyEvent.KEYCODE_DPAD_CENTER:
            notifyPositive();
            dialogInterface.dismiss();
            return true;

          case KeyEvent.KEYCODE_BACK:
          case KeyEvent.KEYCODE_ESCAPE:
            notifyNegative();
            dialogInterface.dismiss();
            return true;

          case KeyEvent.KEYCODE_DPAD_DOWN:
          case KeyEvent.KEYCODE_DPAD_UP:
            // Up and down re-read the message aloud instead of moving focus.
            announceText(messageView.getText().toString());
            break;

          // Other keys fall through to the dialog's default handling.
          default: return false;
        }
        return true;
      }
      return false;
    }
  });
      // Opaque black window background; alpha 255 is fully opaque.
      Drawable colorDrawable = new ColorDrawable(Color.BLACK);
      colorDrawable.setAlpha(255);
      dialog.getWindow().setBackgroundDrawable(colorDrawable);

      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);

    // The fragment's cancelable flag is set as well as the dialog's own.
    setCancelable(false);
    // Posted so it runs once the view is attached. The title is then set on the live dialog, and
    // the title and message are announced together through the two-item pattern.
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
    // A dim amount of 1 darkens everything behind the window fully.
    params.dimAmount = 1;
    getDialog().getWindow().setAttributes(params);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Clearing shown here and in onDismiss lets show succeed again.
    shown = false;
    super.onCancel(dialog);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The "No" button sits in the positive slot, "Yes" in the negative one
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE: notifyNegative(); break;
      case DialogInterface.BUTTON_NEGATIVE: notifyPositive(); break;
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    shown = false;
    super.onDismiss(dialog);
  }

  /**
   * Receives true for yes (the Yes button, Enter or center) and false for no (the No button, Back
   * or Escape).
   */
  public interface OnResultListener {
    void onResult(boolean result);
  }
}
