/*
 * Speaker volume steps one to five; unlike the other setting codes these start at 1, so the value
 * equals the step.
 */
package com.privomex.jetcam2.BaseItems;

public class SettingSpeakerVolume {
    /* Speaker Vol */
    public static final int STEPONE = 1;
    public static final int STEPTWO = 2;
    public static final int STEPTHREE = 3;
    public static final int STEPFOUR = 4;
    public static final int STEPFIVE = 5;

}
