/*
 * Wraps a setting-group response: the constructor passes the text to the inherited parseHttpRes,
 * and every getter then reads field 0 or field 1 of the inherited mData. The constants are the
 * codes those fields are compared with, and several groups reuse the same strings, so a code only
 * has meaning for the getter that returned it.
 */
package com.privomex.jetcam2.HttpApi;

import com.privomex.jetcam2.Log.Log;

public class HttpResponseSetting extends HttpResponse {
	public static final String TAG = "HttpResponseSetting";
	
	/**
	 * Integer device-state codes, while getDeviceStatus returns field 1 as a String, so a caller
	 * must convert it before comparing with these.
	 */
	public static final int STATUS_INIT = 0x00;
	public static final int STATUS_PREVIEW = 0x01;
	public static final int STATUS_RECORDING = 0x02;
	public static final int STATUS_PLAYING_IDLE = 0x03;
	public static final int STATUS_PLAYING = 0x04;
	public static final int STATUS_USER_RECORDING = 0x05;
	public static final int STATUS_PARKING_RECORDING = 0x06;
	public static final int STATUS_FORMATTING = 0x07;
	public static final int STATUS_UPDATING = 0x08;
	public static final int STATUS_LOW_BATTERY = 0x09;
	
	public static final String GROUP_ID = "03";	
	
	public static final String RESULT_NO_ERROR = "00";
	public static final String RESULT_MICRO_SD_NO_INSERT = "01";
	public static final String RESULT_RECORDING_ERROR = "02";
	public static final String RESULT_SYSTEM_BUSY = "03";
	public static final String RESULT_OTHERS = "06";
	
	// GSensor Setting
	public static final String RESULT_CALIBRATION_FAIL = "00";
	public static final String RESULT_CALIBRATION_SUCCESS = "01";
	public static final String RESULT_LOW_VOLTAGE_DETECTED = "02";
	public static final String RESULT_MEMORY_SPACE_NOT_ENOUGH = "03";
	
	public static final String RESULT_NEW_PARKING_RECORDING_FILE_EXIST = "01";
	
	public static final String FRONT_CAMERA = "00";
	public static final String REAR_CAMERA = "01";

	public static final String NO_NEED_UPDATE = "00";
	public static final String NEED_UPDATE = "01";
	
	public HttpResponseSetting(String httpRes) {
		super();
		parseHttpRes(httpRes);
	}
	
	public String getDeviceStatus() {
        return mData.get(1);
	}
	
	public String getErrorTypeOfSatrtUserRecording() {
        return mData.get(1);
	}
	
	/**
	 * True only when field 0 is "03"; every other code, including other error codes, gives false.
	 */
	public boolean isSystemBusy() {
        if (RESULT_SYSTEM_BUSY.equals(mData.get(0)))
        	return true;
        else
        	return false;
    }

	/**
	 * Only "01" in field 1 counts as rear; any other value, not just "00", is treated as front.
	 */
	public boolean isRearCamera() {
		if (REAR_CAMERA.equals(mData.get(1)))
			return true;
		else
			return false;
	}
	
	public String getParkingModeResult() {
		return mData.get(1);
	}

    public String getResponseStatus() {
        return mData.get(0);
    }

	/**
	 * Logs field 1 before the check; true only when it is "01".
	 */
	public boolean isRtcTimeStatusNeedUpdate() {
		Log.d(TAG, "isRtcTimeStatusNeedUpdate, mData.get(1) = " + mData.get(1));
        if (NEED_UPDATE.equals(mData.get(1)))
        	return true;
        else
        	return false;
	}
}
