/*
 * Static helpers that resolve where downloaded and cached DVR files are stored. The
 * "storageLocation" entry in the private "appData" preferences chooses internal storage, which is
 * the default, or the second external files directory. When that directory is missing or empty,
 * the download path and storage directory fall back to primary external storage. Numeric filters
 * map to fixed subfolder names appended to the chosen base.
 */
package com.privomex.jetcam2.NewView;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.privomex.jetcam2.R;

import java.io.File;

public class StorageUtil {
    private static String TAG   = "StorageUtil";

    /**
     * Filters 0 to 4 append a subfolder to the base, which ends in "/". For example, filter 1
     * gives base + "GEVENT" with no trailing slash, while any other filter returns the bare base
     * with its slash.
     */
    public static String getDownloadPathByFilter(Context context, int filter) {
        String pathResult = getDownloadPath(context);
        switch (filter) {
            case 0:
                pathResult += "DCIM";
                break;
            case 1:
                pathResult += "GEVENT";
                break;
            case 2:
                pathResult += "USERSAVE";
                break;
            case 3:
                pathResult += "PHOTO";
                break;
            case 4:
                pathResult += "PARKING";
                break;
        }

        return pathResult;
    }

    public static String getCachePathByFilter(Context context, int filter) {
        // Always under the app's own cache directory, whatever the storage preference; filter 5
        // (TEMP) exists only here.
        String pathResult = context.getCacheDir().getAbsolutePath() + "/";

        Log.d(TAG, "getCachePathByFilter, path = " + pathResult);

        switch (filter) {
            case 0:
                pathResult += "DCIM";
                break;
            case 1:
                pathResult += "GEVENT";
                break;
            case 2:
                pathResult += "USERSAVE";
                break;
            case 3:
                pathResult += "PHOTO";
                break;
            case 4:
                pathResult += "PARKING";
                break;
            case 5:
                pathResult += "TEMP";
                break;
        }

        return pathResult;
    }

    public static String getDownloadPath(Context context) {
        SharedPreferences prefs     = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        String storageLocation      = prefs.getString("storageLocation", "InternalStorage");

        // Any stored value other than "InternalStorage" takes the card branch.
        if (storageLocation.equals("InternalStorage")) {

            return Environment.getExternalStorageDirectory().toString() + "/DCIM/VOLVOapp/";
        } else {
            // Index 0 is the primary external volume and later entries are secondary volumes; a
            // non-empty path at index 1 is taken as a card.
            File[] files = context.getExternalFilesDirs(null);

            if(files != null && files.length >= 2 && files[1] != null
                    && files[1].getAbsolutePath() != null && !files[1].getAbsolutePath().isEmpty()) {
                String path = files[1].getAbsolutePath() + "/DCIM/VOLVOapp/";

                return path;

            } else {
                return Environment.getExternalStorageDirectory().toString() + "/DCIM/VOLVOapp/";

            }
        }
    }

    /**
     * Uses the same choice as getDownloadPath but returns the base directory itself, without the
     * app subfolder.
     */
    public static File getStorageDirectory(Context context) {
        File result = null;
        Log.i(TAG, "getStorageDirectory, start");

        SharedPreferences prefs     = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        String storageLocation      = prefs.getString("storageLocation", "InternalStorage");

        if (storageLocation.equals("InternalStorage")) {

            return Environment.getExternalStorageDirectory();
        } else {
            File[] files = context.getExternalFilesDirs(null);

            if(files != null && files.length >= 2 && files[1] != null
                    && files[1].getAbsolutePath() != null && !files[1].getAbsolutePath().isEmpty()) {
                result = files[1];

            } else {
                result = Environment.getExternalStorageDirectory();
            }
        }

        Log.i(TAG, "getStorageDirectory, end path=" + result);

        return result;
    }

    /**
     * Uses the same index-1 test as the path methods, independent of the stored preference.
     */
    public static boolean sdCardExist(Context context) {
        boolean sdCardExist         = false;
        File[] files                = context.getExternalFilesDirs(null);

        if(files != null && files.length >= 2 && files[1] != null
                && files[1].getAbsolutePath() != null && !files[1].getAbsolutePath().isEmpty()) {
            sdCardExist = true;
        }

        Log.i(TAG, "sdCardExist=" + sdCardExist);
        return sdCardExist;
    }

    /**
     * Returns a localized label that reflects only the preference, not whether a card is actually
     * present.
     */
    public static String getCurStorageLocation(Context context) {
        SharedPreferences prefs     = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        String storageLocation      = prefs.getString("storageLocation", "InternalStorage");
        String result               = "";

        if (storageLocation.equals("InternalStorage")) {
            result = context.getResources().getString(R.string.setting_internal_storage);
        } else {
            result = context.getResources().getString(R.string.setting_sd_card_storage);
        }

        return result;
    }


}
