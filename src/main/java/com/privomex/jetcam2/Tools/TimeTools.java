/*
 * Click debounce: isFastClick returns false and records the time once 2000 ms have passed since
 * the last accepted click.
 */
package com.privomex.jetcam2.Tools;

public class TimeTools {
    private static long lastClickTime;

    /**
     * 防止快速点击
     *
     * @return ：快速点击，返回true；单次点击，返回false
     */
    public static boolean isFastClick()   {
        // The class lock stops two threads from both passing the check.
        synchronized (TimeTools.class) {
            long time = System.currentTimeMillis();
            if ((time - lastClickTime) >= 2000) {
                lastClickTime = time;
                return false;
            }
            return true;
        }
    }
}
