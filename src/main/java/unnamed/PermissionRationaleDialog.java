package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;

import com.oblenex.streamradio.R;

/**
 * Tells which permissions were denied and why they are needed. The caller fills the fields, shows
 * it and sets showing; closing it clears showing and calls the listener.
 */
public final class PermissionRationaleDialog extends AppCompatDialogFragment
{
    public PermissionRequester.RationaleListener listener = null;
    public boolean showing = false;
    public AppCompatActivity activity = null;
    public String[] permissions = null;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final String[] names = new String[permissions.length];
        // android.permission.READ_PHONE_STATE is shown as READ_PHONE_STATE.
        for (int i = 0; i < names.length; i++)
            names[i] = permissions[i].substring(permissions[i].lastIndexOf('.') + 1);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.dialog_permission_rationale, TextUtils.join(", ", names)))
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
            listener.onDisplayed();
    }
}
