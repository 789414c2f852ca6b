/*
 * Builds the URLs for the DVR's command group, whose group id is "82". Most methods pass GROUP_ID
 * and one command id to genHttpReqestWithoutData, which appends the zero length "00", so
 * getProductName() returns HOST_URL + "820B00". setDisplayPreviewStyle adds one data byte,
 * getSnapShotMarkUrl writes its prefix out in full, and the last two methods build on
 * HOST_URL_RY24 instead of HOST_URL. The methods only return strings; sending them is left to the
 * caller.
 */
package com.privomex.jetcam2.HttpApi;

import android.text.TextUtils;
import android.util.Log;

public class HttpRequestCommand extends HttpRequest{

    public static final String TAG = "HttpRequestCommand";
    public static final String GROUP_ID = GROUP_ID_COMMAND;
    public static final String COMMAND_ID_GET_PARKING_MODE_RELATIVE_PARAMETERS = "01";
    public static final String COMMAND_ID_GET_SOUND_RELATIVE_PARAMETERS = "02";
    public static final String COMMAND_ID_GET_RECORD_AND_ViDEO_STATUS = "03";
    public static final String COMMAND_ID_GET_G_SENSOR_RELATIVE_PARAMETERS = "04";
    public static final String COMMAND_ID_GET_DEVICE_FIRMWARE_VERSION = "05";
    public static final String COMMAND_ID_GET_WIFI_CONTROL_AUTHORITY = "06";
    public static final String COMMAND_ID_GET_SD_CARD_NUMBER_OF_USE_TIME = "07";
    public static final String COMMAND_ID_COMMAND_FOR_SD_CARD_FORMAT_NECESSITY = "08";
    public static final String COMMAND_ID_SNAP_SHOT_MARK = "09";
    public static final String COMMAND_ID_SET_DISPLAY_PREVIEW_STYLE = "0A";
    public static final String COMMAND_ID_GET_PRODUCT_NAME = "0B";
    public static final String COMMAND_ID_GET_DISPLAY_CAMERA = "0C";
    public static final String COMMAND_ID_GET_LANGUAGE = "0D";
    public static final String COMMAND_ID_GET_WIFI_SSID = "0E";
    public static final String COMMAND_ID_GET_WIFI_PASSWORD = "0F";
    public static final String COMMAND_ID_GET_DVR_INFORMATION = "10";
    public static final String COMMAND_ID_GET_SDCARD_SIZE = "13";

    public static String getParkingModeRelativeParametersUrl() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_PARKING_MODE_RELATIVE_PARAMETERS);
    }

    public static String getSoundRelativeParametersUrl() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_SOUND_RELATIVE_PARAMETERS);
    }

    public static String getRecordAndVideoStatusUrl() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_RECORD_AND_ViDEO_STATUS);
    }

    public static String getGSensorRelativeParametersUrl() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_G_SENSOR_RELATIVE_PARAMETERS);
    }

    public static String getDeviceFirmwareVersionUrl() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_DEVICE_FIRMWARE_VERSION);
    }

    public static String getWifiControlAuthorityUrl() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_WIFI_CONTROL_AUTHORITY);
    }

    public static String getSdCardNumberOfUseTimeUrl() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_SD_CARD_NUMBER_OF_USE_TIME);
    }

    public static String getSdCardFormatNecessityUrl() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_COMMAND_FOR_SD_CARD_FORMAT_NECESSITY);
    }

    public static String setDisplayPreviewStyle(boolean isStart) {
        String data;
        // one data byte: "00" when true, "01" when false
        if (isStart)
            data = DISABLE;
        else
            data = ENABLE;

        // The length "01" matches the single data byte chosen above.
        return genHttpReqest(GROUP_ID, COMMAND_ID_SET_DISPLAY_PREVIEW_STYLE, "01", data);
    }

    public static String getProductName() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_PRODUCT_NAME);
    }

    public static String getDisplayCamera() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_DISPLAY_CAMERA);
    }

    public static String getLanguage() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_LANGUAGE);
    }

    public static String getWifiSsid() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_WIFI_SSID);
    }

    public static String getWifiPassword() {
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_GET_WIFI_PASSWORD);
    }

    /**
     * A null or empty fileName leaves hexStr empty, so the URL then ends right after the fixed
     * prefix.
     */
    public static String getSnapShotMarkUrl(boolean isMark, String fileName){
        String hexStr = "";
        if(!TextUtils.isEmpty(fileName)){
            Log.d(TAG, "getSnapShotMarkUrl, fileName=" + fileName);
            hexStr = asciiToHex(fileName);
            Log.d(TAG, "getSnapShotMarkUrl, hexFileName=" + hexStr);
        }
        // Both fixed prefixes start with GROUP_ID and COMMAND_ID_SNAP_SHOT_MARK. They differ only
        // in their last two digits: "01" when isMark is true, "00" otherwise. The hex of the file
        // name follows directly.
        if(isMark)
            return HOST_URL + "82091701" + hexStr;
        else
            return HOST_URL + "82091700" + hexStr;
    }

    /**
     * The length field is the character count of hexReceive written in lower-case hex. Counts
     * under 16 get a leading zero, so 10 gives "0a", while 20 gives "14". The data itself is
     * appended unchanged after that field.
     */
    public static String getDVRInformation(String data, String hexReceive){
        String dataLengthStr;
        if(hexReceive.length() < 16){
            dataLengthStr = "0" + Integer.toHexString(hexReceive.length());
        }
        else{
            dataLengthStr = "" + Integer.toHexString(hexReceive.length());
        }

        return HOST_URL_RY24 + GROUP_ID_COMMAND + COMMAND_ID_GET_DVR_INFORMATION + dataLengthStr + data;
    }

    /**
     * Same layout as the data-less getters, with group "82", command "13" and length "00", but
     * built on the RY24 base.
     */
    public static String getSDCardSize(){
        return HOST_URL_RY24 + GROUP_ID_COMMAND + COMMAND_ID_GET_SDCARD_SIZE + DATA_LENGTH_ZERO;
    }

}
