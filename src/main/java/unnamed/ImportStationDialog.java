package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;

import com.oblenex.streamradio.R;

/**
 * Check list of the stations found in a file. OK reports the positions of the checked stations,
 * or null when none is checked; Cancel and Back report null, not confirmed.
 */
public final class ImportStationDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener
{
    public SelectionListener listener = null;
    private String title = null;
    private String[] names = null;
    private boolean[] checked = null;
    private boolean showing = false;

    public interface SelectionListener
    {
        void onSelected(int[] items, boolean confirmed);
    }

    public static ImportStationDialog create()
    {
        return new ImportStationDialog();
    }

    /**
     * Returns false while the dialog is already showing. Every station starts unchecked.
     */
    public final boolean show(final AppCompatActivity parent, final String title, final Credentials[] stations)
    {
        if (showing)
            return false;

        this.title = title;
        names = new String[stations.length];
        for (int i = 0; i < stations.length; i++)
            names[i] = stations[i] == null ? parent.getString(R.string.msg_empty)
                    : stations[i].name == null ? stations[i].url : stations[i].name;
        checked = new boolean[stations.length];
        show(parent.getSupportFragmentManager(), getClass().getName());
        showing = true;
        return true;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        showing = false;
        int count = 0;
        for (boolean value : checked)
            count += value ? 1 : 0;
        final int[] items = new int[count];
        count = 0;
        for (int i = 0; i < checked.length; i++)
            if (checked[i])
                items[count++] = i;

        if (listener != null)
            listener.onSelected(which == DialogInterface.BUTTON_POSITIVE && items.length > 0 ? items : null
                    , which == DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        showing = false;
        super.onCancel(dialog);

        if (listener != null)
            listener.onSelected(null, false);
    }

    @Override
    public final void onDismiss(final DialogInterface dialog)
    {
        showing = false;
        super.onDismiss(dialog);
    }
}
