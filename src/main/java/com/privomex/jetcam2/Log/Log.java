package com.privomex.jetcam2.Log;

/**
 * The app's log calls, passed on to android.util.Log under the same tag.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
