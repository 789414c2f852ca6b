package com.privomex.jetcam2.Log;

/**
 * Log calls of the preview and setting screens, passed on to android.util.Log.
 */
public class AppLog {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
