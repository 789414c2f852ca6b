/*
 * Integer codes for the burst capture count; a code is an index, not the shot count, for example
 * BURST_NUMBER_10 is 4.
 */
package com.privomex.jetcam2.BaseItems;

/* Burst number */
public class BurstNumber {

    public static final int BURST_NUMBER_HS = 0;
    public static final int BURST_NUMBER_OFF = 1;
    public static final int BURST_NUMBER_3 = 2;
    public static final int BURST_NUMBER_5 = 3;
    public static final int BURST_NUMBER_10 = 4;
    public static final int BURST_NUMBER_7 = 5;
    public static final int BURST_NUMBER_15 = 6;
    public static final int BURST_NUMBER_30 = 7;
    /**
     * Sentinel outside the 0–7 range of the defined codes.
     */
    public static final int BURST_NUMBER_UNDEFINED = 65535;

}
