package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.ArrayAdapter;

/**
 * List of facts about a station. The caller fills the fields, shows it and sets showing; closing
 * it by OK or Back clears showing and calls the listener.
 */
public final class StationMenuDialog extends AppCompatDialogFragment
{
    public boolean showing = false;
    public AppCompatActivity activity = null;
    public String title = null;
    public ArrayAdapter<String> adapter = null;
    public CloseListener listener = null;

    public interface CloseListener
    {
        void onClose();
    }

    public static StationMenuDialog create()
    {
        return new StationMenuDialog();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog)
    {
        showing = false;
        super.onDismiss(dialog);

        if (listener != null)
            listener.onClose();
    }
}
