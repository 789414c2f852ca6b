package com.privomex.jetcam2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.privomex.jetcam2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "R1.4.65";
  public static final int VERSION_CODE = 143;
}
