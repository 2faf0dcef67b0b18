/*
 * Asks a question in an AlertDialog and reports the answer to listener as a boolean. show stores
 * the title and message for onCreateDialog to read when the dialog is built, and sets the showing
 * flag, which blocks a second show until the dialog closes.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;

/**
 * Yes/No question of the touch screen. Yes reports true; No and Back report false.
 */
public final class FavoriteDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener
{
    public ConfirmListener listener = null;
    private String title = null;
    private String message = null;
    private boolean showing = false;

    public interface ConfirmListener
    {
        void onConfirm(boolean result);
    }

    public static FavoriteDialog create()
    {
        return new FavoriteDialog();
    }

    /**
     * Returns false while the dialog is already showing.
     */
    public final boolean show(final AppCompatActivity parent, final String title, final String message)
    {
        // Returning false leaves the open question and its text unchanged.
        if (showing)
            return false;

        this.title = title;
        this.message = message;
        show(parent.getSupportFragmentManager(), getClass().getName());
        showing = true;
        return true;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, this)
                .create();
        // A tap outside is ignored, so the answer comes only from Yes, No or Back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        showing = false;

        // Any button other than positive, including No, reports false.
        if (listener != null)
            listener.onConfirm(which == DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        // Back arrives here, not in onClick; the flag is cleared before the listener runs, so the
        // listener may ask again.
        showing = false;
        super.onCancel(dialog);

        if (listener != null)
            listener.onConfirm(false);
    }

    @Override
    public final void onDismiss(final DialogInterface dialog)
    {
        // Clears the flag for closes that report nothing, such as a dismiss from code.
        showing = false;
        super.onDismiss(dialog);
    }
}
