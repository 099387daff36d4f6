/*
 * Closes the app's task stack whenever one of its activities pauses because the device was locked,
 * the screen went off, or another package's activity came to the front. onPause calls the two
 * static helpers in that order, and the lock check runs first. The foreground check exempts the
 * permission dialog packages, so a runtime permission prompt does not close the app.
 */
package com.dev.mediavault.activities;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class BaseActivity extends AppCompatActivity {

    /**
     * Looks only at the top activity of the single most recent running task and compares its
     * package with this app's. An empty task list counts as no other app on top.
     */
    public static boolean isAnotherAppOnTop(Context context) {
        String packageName;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
        ComponentName componentInfo;
        if (!runningTaskInfo.isEmpty()) {
            componentInfo = runningTaskInfo.get(0).topActivity;
            packageName = componentInfo.getPackageName();
        } else {
            return false;
        }

        // These package names are used for grant permissions requests
        if (packageName.equals("com.google.android.permissioncontroller") || packageName.equals("com.google.android.packageinstaller")) {
            return false;
        } else {
            return !packageName.equals(context.getPackageName());
        }
    }

    /**
     * A keyguard lock returns true at once. Otherwise the screen counts as off when the power
     * service reports it as not interactive, using isScreenOn below API level KITKAT_WATCH.
     */
    public static boolean isScreenOffOrLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
        if (locked) {
            return true;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = powerManager.isInteractive();
        } else {
            screenOn = powerManager.isScreenOn();
        }
        return !screenOn;
    }

    @Override
    public void onPause() {
        // finishAffinity ends this activity and those beneath it in the task that share its
        // affinity. super.onPause is still called in both branches, as the framework requires.
        if (isScreenOffOrLocked(this) || isAnotherAppOnTop(this)) {
            finishAffinity();
            super.onPause();
        } else {
            super.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
