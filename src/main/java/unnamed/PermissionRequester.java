package unnamed;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the listed permissions with request code 111. The activity's
 * onRequestPermissionsResult sorts the answer into the lists and calls back; when every permission
 * is granted already, request() calls back at once.
 */
public final class PermissionRequester
{
    public List<String> permissions = new ArrayList<>();
    public List<String> granted = new ArrayList<>();
    public List<String> denied = new ArrayList<>();
    public List<String> neverAskAgain = new ArrayList<>();
    public boolean inProgress = false;
    public boolean autoRationale = false;
    public boolean rationaleShown = false;
    public String rationaleText = null;
    public AppCompatActivity activity;
    public PermissionRationaleDialog rationaleDialog = new PermissionRationaleDialog();
    public ResultListener callback = null;

    public interface ResultListener
    {
        void onResult(String[] granted);
    }

    public interface RationaleListener
    {
        void onDisplayed();
    }

    public PermissionRequester(final AppCompatActivity activity)
    {
        this.activity = activity;
    }

    public final void addPermission(final String permission)
    {
        permissions.add(permission);
    }

    public final void request()
    {
        final String[] all = permissions.toArray(new String[permissions.size()]);
        for (String permission : all)
        {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
            {
                inProgress = true;
                ActivityCompat.requestPermissions(activity, all, 111);
                return;
            }
        }
        inProgress = false;

        if (callback != null)
            callback.onResult(all);
    }
}
