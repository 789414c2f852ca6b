// Stand-in for the DVR camera SDK's logger (com.evsalor SDK: not served).
package com.evsalor.pancam.core.util;

import android.util.Log;

public class VrLogger {
    public static void logI(String tag, String message) {
        Log.i(tag, message);
    }
}
