/*
 * White balance mode codes numbered from 1, from auto through underwater.
 */
package com.privomex.jetcam2.BaseItems;

public class WhiteBalance {

    public static final int WB_AUTO = 1;
    public static final int WB_DAYLIGHT = 2;
    public static final int WB_CLOUDY = 3;
    public static final int WB_FLUORESCENT = 4;
    public static final int WB_TUNGSTEN = 5;
    public static final int WB_UNDERWATER = 6;

    /**
     * Lies outside the 1–6 range of the defined modes and marks an undefined mode.
     */
    public static final int WB_UNDEFINED = 65471;

}
