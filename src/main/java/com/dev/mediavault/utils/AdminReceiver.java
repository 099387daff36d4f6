/*
 * Mirrors the device-admin state into prefDeviceAdmin as the string "true" or "false", the form
 * the app's string preferences compare against. The system calls onEnabled when admin is granted
 * and onDisabled when it is removed.
 */
package com.dev.mediavault.utils;

import app.prefs.AppConstants;
import app.prefs.VaultUtils;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's device admin. The system calls it when the user grants or removes the admin, and it
 * keeps prefDeviceAdmin, which the settings switch shows, in step.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        VaultUtils.setStringPref(context, AppConstants.prefDeviceAdmin, "true");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        VaultUtils.setStringPref(context, AppConstants.prefDeviceAdmin, "false");
    }
}
