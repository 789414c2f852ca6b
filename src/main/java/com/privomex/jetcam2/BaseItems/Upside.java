/*
 * Codes for the upside setting: off is 0, on is 1.
 */
package com.privomex.jetcam2.BaseItems;

public class Upside {

    public static final int UPSIDE_OFF = 0;
    public static final int UPSIDE_ON = 1;

}
