/*
 * Camera selection codes: front is 0 and back is 1.
 */
package com.privomex.jetcam2.BaseItems;

/* Camera select */
public class CameraSwitch {

    public static final int CAMERA_FRONT = 0, CAMERA_BACK = 1;

}
