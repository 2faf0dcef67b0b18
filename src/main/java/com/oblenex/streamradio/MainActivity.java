package com.oblenex.streamradio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import unnamed.BaseActivity;
import unnamed.LauncherDetector;
import unnamed.AccessibilityUtils;

/**
 * Main activity class is used by the system to detect required edition to launch and to open.
 */
public class MainActivity extends BaseActivity {
    // helper to launch the given edition main activity, passing extras as a play request
    private void launchEdition(String mainActivityName, Bundle extras) {
        // return when not works
        if (mainActivityName == null || mainActivityName.isEmpty()) return;

        // create intent and launch proper activity
        Intent intent = new Intent();
        // The target is addressed by class name within this package, so each edition activity must
        // be declared in the manifest.
        intent.setComponent(new ComponentName(CustomApplication.PACKAGE_NAME, mainActivityName));
        // Extras are forwarded, marked with PLAY_ACTION, only when they are non-empty; otherwise
        // this is a plain launch.
        if (extras != null && !extras.isEmpty()) {
            // mark as play request
            intent.setAction(MainBroadcastReceiver.PLAY_ACTION);
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    /**
     * The initialization method.
     *
     * @param savedInstanceState saved instance data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The original intent stays in a local for its extras; getIntent() returns an empty one
        // from here on.
        setIntent(new Intent());
        setTitle(null);

        Context context = getApplicationContext();

        // The first matching edition wins: Elari, then Agm, then Uniwa, and the Sensor edition
        // otherwise.
        if (LauncherDetector.isElaryLauncher(context)) {
            launchEdition(com.oblenex.streamradio.ElariEdition.MainActivity.class.getName(), intent != null ? intent.getExtras() : null);
        } else if (LauncherDetector.isSlepsungLauncher(context)) {
            launchEdition(com.oblenex.streamradio.AgmEdition.MainActivity.class.getName(), intent != null ? intent.getExtras() : null);
        } else if (LauncherDetector.isQingguoLauncher(context)) {
            launchEdition(com.oblenex.streamradio.UniwaEdition.MainActivity.class.getName(), intent != null ? intent.getExtras() : null);
        } else {
            launchEdition(com.oblenex.streamradio.SensorEdition.MainActivity.class.getName(), intent != null ? intent.getExtras() : null);
        }

        AccessibilityUtils.requestKeyboardNavigation(getApplicationContext());

        // This activity only forwards. On API 21 and above its task is also removed from recents;
        // earlier versions finish the affinity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finishAffinity();
        }
    }
}
