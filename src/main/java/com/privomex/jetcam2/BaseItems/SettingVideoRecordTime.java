/*
 * Recording length codes starting at 1; THREEMIN is 2, so a code is not a minute count.
 */
package com.privomex.jetcam2.BaseItems;

public class SettingVideoRecordTime {
   /* Record time */
   public static final int ONEMIN = 1;
   public static final int THREEMIN = 2;

}
