/*
 * Parking mode recording length codes: half a minute is 0, one minute is 1.
 */
package com.privomex.jetcam2.BaseItems;

public class SettingParkingModeRecordTime {
    /* Record time */
    public static final int HALFMIN = 0;
    public static final int ONEMIN = 1;

}
