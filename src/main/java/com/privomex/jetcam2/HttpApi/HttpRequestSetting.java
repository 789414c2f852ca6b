/*
 * Builds request strings for the group "83" device-setting commands. Each static method encodes
 * its arguments as hex text and passes the group ID, command ID, length field and data to the
 * inherited genHttpReqest or genHttpReqestWithoutData. Several builders read the shared static
 * DVRInitialCommunication.mDvrModel at call time and switch to a different encoding for the RY24
 * model, so that field must be set before they are called. Numeric arguments outside their range
 * are replaced with fixed defaults and logged, not rejected. getRtcTimeUrl combines the clock, the
 * default time zone and the private padding helper fixStringByAddingZeroChar into one
 * time-and-offset payload.
 */
package com.privomex.jetcam2.HttpApi;

import android.text.TextUtils;
import android.util.Log;

import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class HttpRequestSetting extends HttpRequest {
    public static final String TAG = "HttpRequestSetting";

    /**
     * These mode values are ints, while getDeviceOperationModeUrl takes its data as a String.
     */
    public static final int MODE_NO_ACTION  = 0;
    public static final int MODE_PREVIEW    = 1;
    public static final int MODE_RECORDING  = 2;

    public static final String APP_ENTRY_SETTING_PAGE = "01";
    public static final String APP_EXIT_SETTING_PAGE  = "00";

    public static final String REAR_CAMERA  = "01";
    public static final String FRONT_CAMERA = "00";

    public static final String MIRROR_IMAGE  = "00";
    public static final String NORMAL_IMAGE = "01";

    public static final String RECORDING_1280P = "00";
    public static final String RECORDING_720P  = "01";


    /**
     * These match the strings that getBootupSoundAndSoundLevelUrl produces for levels 0 to 5.
     */
    public static final String SPEAKER_LEVEL_OFF = "00";
    public static final String SPEAKER_LEVEL_1   = "01";
    public static final String SPEAKER_LEVEL_2   = "02";
    public static final String SPEAKER_LEVEL_3   = "03";
    public static final String SPEAKER_LEVEL_4   = "04";
    public static final String SPEAKER_LEVEL_5   = "05";


    public static final String GROUP_ID = "83";

    /**
     * Command IDs are two-digit hex strings, sent after GROUP_ID as they are.
     */
    public static final String COMMAND_ID_WIFI_SSID_AND_PASSWORD                        = "01";
    public static final String COMMAND_ID_DEVICE_OPERATION_MODE                         = "02";
    public static final String COMMAND_ID_USER_TRIGGER_EVENT_DELIVERY_NOTIFICATION      = "03";
    public static final String COMMAND_ID_STOP_USER_TRIGGER_EVENT_RECORDING             = "04";
    public static final String COMMAND_ID_SWITH_REAR_CAMERA_DISPLAY                     = "05";
    public static final String COMMAND_ID_RECORDER_RESOLUTION_SETTING                   = "06";
    public static final String COMMAND_ID_RECORDING_TIME_SETTING                        = "07";
    public static final String COMMAND_ID_PARKING_MODE                                  = "08";
    public static final String COMMAND_ID_G_SENSOR                                      = "09";
    public static final String COMMAND_ID_G_SENSOR_CALIBRATION_CONFIGURATION            = "0A";
    public static final String COMMAND_ID_FORMAT_SD_CARD                                = "0B";
    public static final String COMMAND_ID_BOOTUP_SOUND_AND_SOUND_LEVEL                  = "0C";
    public static final String COMMAND_ID_RECORD_SOUND                                  = "0D";
    public static final String COMMAND_ID_RESET_TO_DEFAULT                              = "0E";
    public static final String COMMAND_ID_RTC_TIME                                      = "0F";
    public static final String COMMAND_ID_LANGUAGE                                      = "10";
    public static final String COMMAND_ID_WIFII_PASSWORD                                = "11";
    public static final String COMMAND_ID_BOOTUP_SOUND_SWITCH_AND_GSENSOR_WARNING_SOUND_SWITCH = "12";
    public static final String COMMAND_ID_SET_SPEED_CAMERA_DETECTION                    = "13";
    public static final String COMMAND_ID_GET_SPEED_CAMERA_DETECTION                    = "14";
    public static final String COMMAND_ID_GET_RTC_TIME_STATUS                           = "15";


    /**
     * This has the same value as COMMAND_ID_RECORDER_RESOLUTION_SETTING, so
     * notifyDVRSettingPageStatus and getRecorderResolutionSettingUrl differ only in the data
     * string passed.
     */
    public static final String COMMAND_ID_NOTIFY_DVR_SETTING_PAGE = "06";
    /**
     * This has the same value as COMMAND_ID_LANGUAGE; getLanguageUrl uses this constant.
     */
    public static final String COMMAND_ID_LANGUAGE_SETTING        = "10";



    //Set SSID for WiFi name
    public static String getWifiSsidUrl(String ssid) {
        Log.d(TAG, "getWifiSsidUrl ssid = " + ssid);

        StringBuilder sb = new StringBuilder();
        // ssid must be non-null, because ssid.length() is read below in both branches.
        String data1 = asciiToHex(ssid);
        sb.append(data1);

        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            Log.d(TAG, "ssid.length() = " + ssid.length());
            String length = "";
            // For RY24, the length is the character count in lowercase hex, padded to two digits:
            // 10 gives "0a" and 20 gives "14".
            if(ssid.length() < 16) {
                length = "0" + Integer.toHexString(ssid.length());
            } else {
                length = String.valueOf(Integer.toHexString(ssid.length()));
            }

            Log.d(TAG, "length = " + length);
            return genHttpReqest(GROUP_ID, COMMAND_ID_WIFI_SSID_AND_PASSWORD, length, data1);


        } else {
            // Other models pad with "20" once for each character below 15, so an 11-character SSID
            // gets 4 pads. Longer SSIDs are neither padded nor cut, and the length field is always
            // "15".
            if( ssid.length() < 15 ){
                for (int i=ssid.length(); i<15; i++){
                    sb.append("20"); //20 --> Space
                }
            }
            return genHttpReqest(GROUP_ID, COMMAND_ID_WIFI_SSID_AND_PASSWORD, "15", sb.toString());
        }
    }

    //Set WiFi password
    public static String getWifiPasswordUrl(String password) {
        Log.d(TAG, "getWifiPasswordUrl password = " + password);
        String data = asciiToHex(password);
        String length = "";
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            // For RY24, the length is the hex character count in upper case with a leading "0": 12
            // characters give "0C".
            length = "0" + Integer.toHexString(password.length()).toUpperCase();
            Log.d(TAG, "getWifiPasswordUrl RY24, length = " + length);
        } else {
            // Other models write the count in decimal, padded to two digits: 8 gives "08" and 12
            // gives "12".
            if (password.length()<10) {
                length = "0" + String.valueOf(password.length());
            } else {
                length = String.valueOf(password.length());
            }
            Log.d(TAG, "getWifiPasswordUrl length = " + length);
        }

        return genHttpReqest(GROUP_ID, COMMAND_ID_WIFII_PASSWORD, length,  data);
    }

    //Set device operation mode
    public static String getDeviceOperationModeUrl(String mode){
        // mode is sent verbatim as one byte of data.
        return genHttpReqest(GROUP_ID, COMMAND_ID_DEVICE_OPERATION_MODE, "01", mode);
    }

    //Notify DVR that receiving User trigger event delivery
    public static String getUserTriggerEventDeliveryNotificationUrl(){
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_USER_TRIGGER_EVENT_DELIVERY_NOTIFICATION);
    }

    //Notify DVR to stop user trigger event recording
    public static String getStopUserTriggerEventRecordingUrl(){
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_STOP_USER_TRIGGER_EVENT_RECORDING);
    }

    //Switch rear camera live stream display
    public static String getSwitchRearCameraDisplayUrl(String camera){
        // camera is sent verbatim with length "01". FRONT_CAMERA and REAR_CAMERA are two-digit
        // values of that form.
        return genHttpReqest(GROUP_ID, COMMAND_ID_SWITH_REAR_CAMERA_DISPLAY, "01", camera);
    }

    //Switch recorder resolution
    public static String getRecorderResolutionSettingUrl(String resolution){
        return genHttpReqest(GROUP_ID, COMMAND_ID_RECORDER_RESOLUTION_SETTING, "01", resolution);
    }

    //Notify DVR when entering or exiting the setting page
    public static String notifyDVRSettingPageStatus(String action){
        return genHttpReqest(GROUP_ID, COMMAND_ID_NOTIFY_DVR_SETTING_PAGE, "01", action);
    }

    //Switch recording time
    public static String getRecordingTimeSettingUrl(String time){
        return genHttpReqest(GROUP_ID, COMMAND_ID_RECORDING_TIME_SETTING, "01", time);
    }

    //Switch parking mode
    public static String getParkingModeUrl(boolean enable, int timeTillMotion, String dcCutoff, int gSensorValue, boolean remoteWarning, int timeLapse){
        // The payload fields are appended in a fixed order: enable, timeTillMotion, dcCutoff,
        // G-sensor level, remoteWarning, timeLapse.
        StringBuilder sb = new StringBuilder();

        //Data Field 1
        String data1 = (enable == true)? "01" : "00";
        sb.append(data1);

        //Data Field 2
        if(timeTillMotion < 0 || timeTillMotion > 65535){
            sb.append("001E"); //30 seconds
            Log.e(TAG, "getParkingModeUrl, seconds value(" + timeTillMotion + ") is invalid!");
        }else{
            String data2 = getFixedHexString(timeTillMotion, 2);
            sb.append(data2);
        }

        //Data Field 3
        if(Float.parseFloat(dcCutoff) < 0 || Float.parseFloat(dcCutoff) > 12){
            sb.append("31302e35"); //Default: 10.5V
            Log.e(TAG, "getParkingModeUrl, voltage value(" + dcCutoff + ") is invalid!");
        }else{
            StringBuilder voltageStringBuilder = new StringBuilder();
            char [] chars = dcCutoff.toCharArray();
            for ( char aChar : chars )
            {
                // Each character code is written in lowercase hex, so "11.0" becomes "31312e30".
                voltageStringBuilder.append(Integer.toHexString(aChar));
            }
            String data3 = voltageStringBuilder.toString();
            sb.append(data3);
        }

        //Data Field 4
        String data4 = getGSensorLevelStr(gSensorValue);
        sb.append(data4);

        //Data Field 5
        String data5 = (remoteWarning == true) ? "01" : "00";
        sb.append(data5);

        //Data Field 6
        if(timeLapse < 0 || timeLapse > 65535){
            sb.append("001E"); //30
            Log.e(TAG, "getParkingModeUrl, bypassTime value(" + timeLapse + ") is invalid!");
        }else{
            String data6 = getFixedHexString(timeLapse, 2);
            sb.append(data6);
        }

        // The length is fixed at "0B", however many characters the voltage text encodes to.
        return genHttpReqest(GROUP_ID, COMMAND_ID_PARKING_MODE, "0B", sb.toString());
    }

    //Set G sensor value
    public static String getGSensorValueUrl(boolean enable, int gSensorValue){
        StringBuilder sb = new StringBuilder();

        // The payload is the enable flag followed by the level string from getGSensorLevelStr.
        String data1 = (enable == true )? "01" : "00";
        sb.append(data1);
        String data2 = getGSensorLevelStr(gSensorValue);
        sb.append(data2);

        return genHttpReqest(GROUP_ID, COMMAND_ID_G_SENSOR, "02", sb.toString());
    }

    //Get G sensor calibration configuration
    public static String getGSensorCalibrationConfigurationUrl(){
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_G_SENSOR_CALIBRATION_CONFIGURATION);
    }

    //Format SD CARD
    public static String getFormatSDCardUrl(){
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_FORMAT_SD_CARD);
    }

    //Set bootup sound level
    public static String getBootupSoundAndSoundLevelUrl(int level){
        String speakerLevel;

        // A level outside 0..5 falls back to "03", the same value as SPEAKER_LEVEL_3.
        if(level < 0 || level > 5){
            speakerLevel = "03"; //Default
            Log.e(TAG, "getBootupSoundAndSoundLevelUrl, speakerLevel value(" + level + ") is invalid!");
        }else{
            // Each level in range maps to the two-digit string with the same number, for example 4
            // gives "04".
            switch (level) {
                case 0:
                    speakerLevel = "00"; //off
                    break;
                case 1:
                    speakerLevel = "01"; //one grid
                    break;
                case 2:
                    speakerLevel = "02"; //two grids
                    break;
                case 3:
                    speakerLevel = "03"; //three grids
                    break;
                case 4:
                    speakerLevel = "04"; //four grids
                    break;
                case 5:
                    speakerLevel = "05"; //five grids
                    break;
                default:
                    speakerLevel = "03";
                    break;
            }
        }

        return genHttpReqest(GROUP_ID, COMMAND_ID_BOOTUP_SOUND_AND_SOUND_LEVEL, "01", speakerLevel);
    }

    //Record sound
    public static String getRecordSoundUrl(boolean record){
        String recordSound = (record == true) ? "01" : "00";
        return genHttpReqest(GROUP_ID, COMMAND_ID_RECORD_SOUND, "01", recordSound);
    }

    //Reset to default
    public static String getResetToDefaultUrl(){
        return genHttpReqestWithoutData(GROUP_ID, COMMAND_ID_RESET_TO_DEFAULT);
    }

    //Set RTC time from the current time
    public static String getRtcTimeUrl(){
        String timeStr;
        Calendar calendar;

        // RY24 gets the local wall-clock fields. Other models get the fields as seen in GMT.
        if(DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            Log.d(TAG, "getRtcTimeUrl, get local time");
            calendar = Calendar.getInstance();
        } else {
            Log.d(TAG, "getRtcTimeUrl, get GMT time");
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        }

        // The year has 2000 taken off, so 2024 gives "24". The month has 1 added because
        // Calendar.MONTH counts from zero, so March (2) gives "03".
        String year     = fixStringByAddingZeroChar(String.valueOf((calendar.get(Calendar.YEAR)-2000)));
        String month    = fixStringByAddingZeroChar(String.valueOf((calendar.get(Calendar.MONTH)+1)));
        String date     = fixStringByAddingZeroChar(String.valueOf((calendar.get(Calendar.DATE))));
        String hour     = fixStringByAddingZeroChar(String.valueOf((calendar.get(Calendar.HOUR_OF_DAY))));
        String minutes = fixStringByAddingZeroChar(String.valueOf((calendar.get(Calendar.MINUTE))));
        String seconds = fixStringByAddingZeroChar(String.valueOf((calendar.get(Calendar.SECOND))));

        Log.d(TAG, "getRtcTimeUrl, YYMMDDHHMMSS:" + year + month + date + hour + minutes + seconds);

        StringBuilder sb = new StringBuilder();

        //Time 1 = yymmddhhmmss
        sb.append(getFixedStringByChar(year.charAt(0)));
        sb.append(getFixedStringByChar(year.charAt(1)));
        sb.append(getFixedStringByChar(month.charAt(0)));
        sb.append(getFixedStringByChar(month.charAt(1)));
        sb.append(getFixedStringByChar(date.charAt(0)));
        sb.append(getFixedStringByChar(date.charAt(1)));
        sb.append(getFixedStringByChar(hour.charAt(0)));
        sb.append(getFixedStringByChar(hour.charAt(1)));
        sb.append(getFixedStringByChar(minutes.charAt(0)));
        sb.append(getFixedStringByChar(minutes.charAt(1)));
        sb.append(getFixedStringByChar(seconds.charAt(0)));
        sb.append(getFixedStringByChar(seconds.charAt(1)));

        timeStr = sb.toString();             // yymmddhhmmss
        Log.d(TAG, "getRtcTimeUrl, timeStr:" + timeStr);
        StringBuilder sb2 = new StringBuilder(timeStr);

        // The offset always comes from the device's default zone, even when the calendar above is
        // in GMT. getRawOffset leaves out daylight saving.
        TimeZone timeZone = TimeZone.getDefault();
        Log.d(TAG, "getRtcTimeUrl, time zone:" + timeZone.getDisplayName() + ", rawOffset:" + timeZone.getRawOffset());

        //Time 2 = time zone direction (01: +, 02: -), offset hours, offset minutes
        String timeZoneDirection   = (timeZone.getRawOffset() < 0)? "02":"01";
        timeZoneDirection          = fixStringByAddingZeroChar(timeZoneDirection);
        sb2.append(getFixedStringByChar(timeZoneDirection.charAt(0)));
        sb2.append(getFixedStringByChar(timeZoneDirection.charAt(1)));

        // For example, UTC+05:30 has a raw offset of 19,800,000 ms, which is 330 minutes, giving 5
        // hours and 30 minutes, sent as "05" and "30". UTC-03:30 gives -210, whose absolute value
        // 210 splits into 3 hours and 30 minutes, sent with direction "02".
        int offsetInMinutes        = Math.abs(timeZone.getRawOffset()/(60 * 1000));
        int offsetInHours          = offsetInMinutes/ 60;
        Log.d(TAG, "getRtcTimeUrl, offsetInHours:" + offsetInHours);
        String offsetInHoursStr = fixStringByAddingZeroChar(String.valueOf(offsetInHours));
        sb2.append(getFixedStringByChar(offsetInHoursStr.charAt(0)));
        sb2.append(getFixedStringByChar(offsetInHoursStr.charAt(1)));

        int offsetLeaveOutMinutes  = offsetInMinutes - (offsetInHours * 60);
        Log.d(TAG, "getRtcTimeUrl, offsetRestMin:" + offsetLeaveOutMinutes);
        String offsetLeaveOutMinutesStr = fixStringByAddingZeroChar(String.valueOf(offsetLeaveOutMinutes));
        sb2.append(getFixedStringByChar(offsetLeaveOutMinutesStr.charAt(0)));
        sb2.append(getFixedStringByChar(offsetLeaveOutMinutesStr.charAt(1)));

        timeStr = sb2.toString();
        Log.d(TAG, "getRtcTimeUrl, timeStr2:" + timeStr);

        // The data holds 18 encoded characters: 12 time digits, 2 for direction, 2 for offset
        // hours and 2 for offset minutes.
        return genHttpReqest(GROUP_ID, COMMAND_ID_RTC_TIME, "12", timeStr);
    }

    //Language Setting
    public static String getLanguageUrl(String language){
        return genHttpReqest(GROUP_ID, COMMAND_ID_LANGUAGE_SETTING, "01", language);
    }

    public static String getBootupSoundSwitch(boolean enable){
        // The data is "01" to enable and "00" to disable.
        String bootupSoundSwitch = (enable == true) ? "01" : "00";
        return genHttpReqest(GROUP_ID, COMMAND_ID_BOOTUP_SOUND_SWITCH_AND_GSENSOR_WARNING_SOUND_SWITCH, "01", bootupSoundSwitch);
    }

    //helper funcs
    private static String fixStringByAddingZeroChar(String input){
        // Returns null for null or empty input, and for input longer than two characters. Callers
        // call charAt on the result, so the input must be one or two characters; for example, "5"
        // gives "05".
        String output = null;

        if(TextUtils.isEmpty(input)){
            Log.e(TAG, "fixStringByAppendZero, input shouldn't be empty!! Check ur code.");
            return output;
        }else if(input.length() == 1){
            output = "0" + input; // '5' -> '05'
        }else if(input.length() == 2){
            output = input;
        }else{
            Log.e(TAG, "fixStringByAppendZero, input length error!! Check ur code.");
        }

        return output;
    }

    /**
     * Only logs the local-time fields. It builds no request and uses no instance state.
     */
    public void testGetRtcTime(){
        Calendar calendar = Calendar.getInstance();
        int wYear         = calendar.get(Calendar.YEAR)-2000;
        int month         = calendar.get(Calendar.MONTH)+1;
        int date          = calendar.get(Calendar.DATE);
        int hour          = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes       = calendar.get(Calendar.MINUTE);
        int seconds       = calendar.get(Calendar.SECOND);

        Log.d(TAG, "testGetRtcTime, year:" + wYear);
        Log.d(TAG, "testGetRtcTime, month:" + month);
        Log.d(TAG, "testGetRtcTime, date:" + date);
        Log.d(TAG, "testGetRtcTime, hour:" + hour);
        Log.d(TAG, "testGetRtcTime, minutes:" + minutes);
        Log.d(TAG, "testGetRtcTime, seconds:" + seconds);
    }

    /**
     * True for 2000 and later; 2000 is the base that getRtcTimeUrl subtracts from the year.
     */
    public static boolean checkThisTimeIsValid(int thisYear){
        return thisYear >= 2000;
    }

    public static String setSpeedCameraDetection(String command) {
        // command is sent verbatim as one byte of data.
        return genHttpReqest(GROUP_ID, COMMAND_ID_SET_SPEED_CAMERA_DETECTION, "01", command);
    }

    public static String getSpeedCameraDetection() {
        // The length is "00", yet "00" is still passed as data.
        return genHttpReqest(GROUP_ID, COMMAND_ID_GET_SPEED_CAMERA_DETECTION, "00", "00");
    }

    public static String getRtcTimeStatus() {
        // The length is "00" with empty data, sent through genHttpReqest rather than
        // genHttpReqestWithoutData.
        return genHttpReqest(GROUP_ID, COMMAND_ID_GET_RTC_TIME_STATUS, "00", "");
    }
}
