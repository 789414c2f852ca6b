/*
 * Resolution setting codes, with HIGH as 0 and STANDARD as 1.
 */
package com.privomex.jetcam2.BaseItems;

public class SettingResolution {
    /* Resolution */
    public static final int HIGH = 0;
    public static final int STANDARD = 1;

}
