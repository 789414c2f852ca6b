/*
 * Parking mode bypass time codes; each is an index, not minutes, so FIVEMIN is 2.
 */
package com.privomex.jetcam2.BaseItems;

public class SettingParkingModeBypassTime {
    /* Bypass time */
    public static final int ONEMIN = 0;
    public static final int THREEMIN = 1;
    public static final int FIVEMIN = 2;

}
