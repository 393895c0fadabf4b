/*
 * Asks the user for write access to external storage, but only when the app does not already hold
 * it. Each check logs whether the permission is granted, and any answer from the user reaches the
 * calling activity's onRequestPermissionsResult under request code 0.
 */
package com.drabenia.eqall.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionHelper {

    public static void requestStoragePermission(Activity activity) {
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, activity);
    }

    /**
     * Reads the permission state twice: once here for the log line, and again through
     * isPermissionGranted, which decides whether the system dialog is shown.
     */
    private static void requestPermission(String permission, int requestCode, Activity activity) {
        int permissionGranted =
                activity.getPackageManager().checkPermission(permission, activity.getPackageName());
        org.linphone.core.tools.Log.i(
                "[Permission] "
                        + permission
                        + " is "
                        + (permissionGranted == PackageManager.PERMISSION_GRANTED
                        ? "granted"
                        : "denied"));

        if (!isPermissionGranted(permission, activity)) {
            org.linphone.core.tools.Log.i("[Permission] Asking for " + permission);
            // This call only starts the dialog and returns at once, so it gives no result to the
            // caller.
            androidx.core.app.ActivityCompat.requestPermissions(
                    activity,
                    new String[]{permission},
                    requestCode);
        }
    }

    /**
     * The result is true only when checkPermission returns PERMISSION_GRANTED for this app's own
     * package.
     */
    private static boolean isPermissionGranted(String permission, Activity activity) {
        int permissionGranted =
                activity.getPackageManager().checkPermission(permission, activity.getPackageName());
        org.linphone.core.tools.Log.i(
                "[Permission] "
                        + permission
                        + " permission is "
                        + (permissionGranted == PackageManager.PERMISSION_GRANTED
                        ? "granted"
                        : "denied"));
        return permissionGranted == PackageManager.PERMISSION_GRANTED;
    }
}
