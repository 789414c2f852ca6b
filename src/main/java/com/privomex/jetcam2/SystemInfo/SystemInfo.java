package com.privomex.jetcam2.SystemInfo;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class SystemInfo {

    /**
     * Metrics of the whole screen in its current orientation, so width and height swap on
     * rotation.
     */
    public static DisplayMetrics getMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
