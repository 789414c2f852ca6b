package com.privomex.jetcam2.Tools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * The runtime permissions the app cannot start without. Location is needed for Wi-Fi scans and
 * the DVR connection; storage is needed for downloaded clips: video read access above S_V2, the
 * external storage write access up to S_V2. Answers come back to onRequestPermissionsResult with
 * REQUEST_CODE. Notifications are checked on their own, as the app can go on without them.
 */
public class PermissionTools {
    public static final int REQUEST_CODE = 102;

    static String[] getPermissions(int sdkInt) {
        if (sdkInt > Build.VERSION_CODES.S_V2) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * True below M, where permissions are granted at install, or when every permission is granted.
     */
    public static boolean CheckSelfPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : getPermissions(Build.VERSION.SDK_INT)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * From TIRAMISU on this is the POST_NOTIFICATIONS grant; before that, whether the user left
     * the app's notifications on.
     */
    public static boolean CheckNotificationPermission(Activity activity) {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    public static void RequestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, getPermissions(Build.VERSION.SDK_INT), REQUEST_CODE);
    }
}
