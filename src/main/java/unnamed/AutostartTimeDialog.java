/*
 * Shows an hour picker (0 to 23) and a minute picker (0 to 59) side by side in an AlertDialog and
 * reports the picked time to listener with a result code. The caller sets listener, then calls
 * show, which stores the title and start time in fields that onCreateDialog reads when the
 * fragment manager builds the dialog. The showing flag blocks a second show until a button, Back
 * or a dismiss clears it.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.oblenex.streamradio.R;

/**
 * Hour and minute pickers of the touch screen with OK, Next and Cancel.
 */
public final class AutostartTimeDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener
{
    public Listener listener = null;
    private NumberPicker hourPicker = null;
    private NumberPicker minutePicker = null;
    private String title = null;
    private int hours = 0;
    private int minutes = 0;
    private boolean showing = false;

    public interface Listener
    {
        /**
         * resultCode is 1 for OK, 0 for Next and -1 for Cancel or Back.
         */
        void onAutostartChoice(int hour, int minute, int resultCode);
    }

    public static AutostartTimeDialog create()
    {
        return new AutostartTimeDialog();
    }

    /**
     * Returns false while the dialog is already showing.
     */
    public final boolean show(final AppCompatActivity parent, final String title, final int hours, final int minutes)
    {
        // Returning false leaves the open dialog and its stored title and time untouched.
        if (showing)
            return false;

        // These fields must be set before the fragment is shown, because onCreateDialog reads them
        // when the fragment manager creates the dialog after this call.
        this.title = title;
        this.hours = hours;
        this.minutes = minutes;
        // The class name serves as the fragment tag.
        show(parent.getSupportFragmentManager(), getClass().getName());
        showing = true;
        return true;
    }

    private NumberPicker createPicker(final int max, final int value)
    {
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        // Clamps the start value into 0..max, so a start hour of 25 shows as 23 and a minute of -5
        // shows as 0.
        picker.setValue(Math.max(0, Math.min(value, max)));
        return picker;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        hourPicker = createPicker(23, hours);
        minutePicker = createPicker(59, minutes);
        layout.addView(hourPicker);
        layout.addView(minutePicker);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, this)
                .setNeutralButton(R.string.button_next, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
        // A tap outside neither closes the dialog nor reports; only the three buttons and Back end
        // it with a result.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        showing = false;

        // Any button other than positive and neutral falls to -1. The pickers are read at the
        // moment of the tap.
        if (listener != null)
            listener.onAutostartChoice(hourPicker.getValue(), minutePicker.getValue()
                    , which == DialogInterface.BUTTON_POSITIVE ? 1 : which == DialogInterface.BUTTON_NEUTRAL ? 0 : -1);
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        // Back arrives here, not in onClick. The flag is cleared before the listener runs, here
        // and in onClick, so the listener may show the dialog again.
        showing = false;
        super.onCancel(dialog);

        if (listener != null)
            listener.onAutostartChoice(hourPicker.getValue(), minutePicker.getValue(), -1);
    }

    @Override
    public final void onDismiss(final DialogInterface dialog)
    {
        // Clears the flag for closes that report nothing, such as a dismiss from code; after a
        // button or Back it is already false.
        showing = false;
        super.onDismiss(dialog);
    }
}
