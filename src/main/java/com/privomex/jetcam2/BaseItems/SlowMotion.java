/*
 * Slow motion codes, off 0 and on 1; the fields are static but not final.
 */
package com.privomex.jetcam2.BaseItems;

public class SlowMotion {
   /* Slow motion */
   public static int SLOW_MOTION_OFF =0;
   public static int SLOW_MOTION_ON =1;

}
