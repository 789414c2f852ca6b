/*
 * Integer IDs for camera device properties, referenced by name elsewhere. Most are in the
 * 0xd6xx–0xd8xx range, with the SETTINNG group packed into 0xd7b0–0xd7c4. Values are written in
 * hex or decimal with no pattern. Since several decimal ones fall in the same range, compare by
 * value and not by the written form.
 */
package com.privomex.jetcam2.PropertyId;

public class PropertyId {
	/**
	 * 54804 is 0xd614, near SLOW_MOTION's 0xd615.
	 */
	public static final int UP_SIDE=                  54804;
	public static final int SCREEN_SAVER=             0xd720;
	public static final int AUTO_POWER_OFF=           0xd721;
	public static final int POWER_ON_AUTO_RECORD=     0xd722;
	public static final int EXPOSURE_COMPENSATION=    0xd723;
	public static final int IMAGE_STABILIZATION=      0xd724;
	public static final int VIDEO_FILE_LENGTH=        0xd725;
	public static final int FAST_MOTION_MOVIE=        0xd726;
	public static final int WIND_NOISE_REDUCTION=     0xd727;
	public static final int SLOW_MOTION=              0xd615;
	public static final int CAMERA_DATE=              0x5011;
	public static final int CAMERA_NAME= 			 0xd831;
	public static final int CAMERA_PASSWORD_NEW=      0xd832;
	public static final int CAMERA_CONNECT_CHANGE=    0xd7a1;

	public static final int ESSID_NAME=               0xd834;
	public static final int ESSID_PASSWORD=           0xd835;
	public static final int SERVICE_ESSID=            0xd836;
	public static final int SERVICE_PASSWORD=         0xd837;
	public static final int CAPTURE_DELAY_MODE=       0xd7f0;
	/**
	 * 55091 is 0xd733, just after the 0xd720–0xd727 block.
	 */
	public static final int CAMERA_SWITCH=            55091;

	/**
	 * Consecutive IDs from 0xd7b0. The listing order is not numeric: PARKING_RECORD_TIME 0xd7bc
	 * precedes 0xd7bb, and SNAPSHOT 0xd7c3 follows SD_EXISTS 0xd7c4.
	 */
	public static final int SETTINNG_RESOLUTION=               0xd7b0;
	public static final int SETTINNG_MICROPHONE_SOUND=         0xd7b1;
	public static final int SETTINNG_VIDEO_RECORD_TIME=        0xd7b2;
	public static final int SETTINNG_GSENSOR_SENSITIVITY=      0xd7b3;
	public static final int SETTINNG_GSENSOR_WARNING_SOUND=    0xd7b4;
	public static final int SETTINNG_BOOTUP_SOUND=             0xd7b5;
	public static final int SETTINNG_GSENSOR_CALIBRATION=      0xd7b6;
	public static final int SETTINNG_FORMAT_SD=                0xd7b7;
	public static final int SETTINNG_DEFAULT_SETTING=          0xd7b8;
	public static final int SETTINNG_PARKING_MODE=             0xd7b9;
	public static final int SETTINNG_PARKING_RECORD_TRIGGER=   0xd7ba;
	public static final int SETTINNG_PARKING_RECORD_TIME=      0xd7bc;
	public static final int SETTINNG_PARKING_GSENSOR_SENSITIVITY=      0xd7bb;
	public static final int SETTINNG_PARKING_MODE_BYPASS_TIME= 0xd7bd;
	public static final int SETTINNG_SPEAKER_VOLUME=           0xd7be;
	public static final int SETTINNG_IS_PARKING_MODE_TRIGGER=  0xd7bf;
	public static final int SETTINNG_DATE_TIME_UPDATE=         0xd7c0;
	public static final int SETTINNG_FIRMWARE_CHECK=           0xd7c1;
	public static final int SETTINNG_FIRMWARE_UPDATE=          0xd7c2;
	public static final int SETTINNG_SD_EXISTS=                0xd7c4;
	public static final int SETTINNG_SNAPSHOT=                 0xd7c3;

	/**
	 * 0xd83c–0xd83f, listed in descending-then-jump order, not numeric.
	 */
	public static final int CAMERA_DATE_TIMEZONE=              0xd83e;
	public static final int CAMERA_PASSWORD=                   0xd83d;
	public static final int CAMERA_ESSID=                      0xd83c;
	public static final int CAMERA_PB_LIMIT_NUMBER=            0xd83f;
	//Recording Module
	public static final int VIDEO_SIZE_FLOW = 55292;
	/**
	 * 55293 is 0xd7fd, and VIDEO_SIZE_FLOW's 55292 is 0xd7fc.
	 */
	public static final int VIDEO_RECORDING_TIME = 55293;
	/**
	 * 55291 (0xd7fb) is also NOTIFY_FW_TO_SHARE_MODE's value. A switch on property ID cannot hold
	 * both as separate cases, and a lookup by value cannot tell them apart.
	 */
	public static final int TIMELAPSE_VIDEO_SIZE_LIST_MASK = 55291;
    //Notification
	public static final int NOTIFY_FW_TO_SHARE_MODE= 55291;
    //TimeLapse
	public static final int TIMELAPSE_MODE = 0xEE00;

}
