/*
 * Reads typed settings out of a DVR reply held in the inherited mData, whose elements are
 * two-character codes, decimal levels, hex character codes or, at element 0, a JSON object text.
 * Each getter reads fixed element positions, and the same positions mean different things in
 * different replies, so a getter is only meaningful on the reply it was written for. Static
 * helpers compare the DVR's firmware version with the app's and record which camera needs an
 * upgrade in DVRService.WITCH_CAM_NEED_UPGRADE. The card-size getter stores its derived file count
 * in the static SDCardFileCount, which every instance shares.
 */
package com.privomex.jetcam2.HttpApi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.privomex.jetcam2.DVRServer.model.DVRInformation;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponseCommand extends HttpResponse {
    public static final String TAG = "HttpResponseCommand";

    /**
     * The code constants below are matched with equals against element text, so case and the
     * leading zero matter: "1" does not match "01".
     */
    public static final String RECORD_3_MIN = "01";
    public static final String RECORD_1_MIN = "00";

    public static final String RECORD_WITH_SOUND_ON = "01";
    public static final String RECORD_WITH_SOUND_OFF = "00";

    public static final String BOOT_SOUND_ON = "01";
    public static final String BOOT_SOUND_OFF = "00";

    public static final String G_SENSOR_TRIGGER_SOUND_OFF = "00";
    public static final String G_SENSOR_TRIGGER_SOUND_ON = "01";

    // in GB
    public static final int SD_16G = 16;
    /**
     * Size tiers in gigabytes; getDVRSDCardSizeFileCount compares the card size against them with
     * strict greater-than.
     */
    public static final int SD_32G = 32;
    public static final int SD_64G = 64;
    public static final int SD_128G = 128;

    /**
     * File counts paired with the size tiers above; getDVRSDCardSizeFileCount picks one by the
     * card's size.
     */
    public static final int SD_16G_FILE_COUNT = 6;
    public static final int SD_32G_FILE_COUNT = 12;
    public static final int SD_64G_FILE_COUNT = 25;
    public static final int SD_128G_FILE_COUNT = 50;

    public static final String RECORD_RESOLUTION_1080P = "00";
    public static final String RECORD_RESOLUTION_720P = "01";

    /**
     * Divisor that turns the card size in bytes into decimal gigabytes by integer division, so
     * 31,914,983,424 bytes becomes 31.
     */
    public static final int SD_CONVERT = 1000000000;
    /**
     * Static and mutable: getDVRSDCardSizeFileCount overwrites it for all instances, and it keeps
     * its prior value (12 at start) when no size is read.
     */
    public static int SDCardFileCount = SD_32G_FILE_COUNT;

    public static final String GROUP_ID = "02";

    public static final String PARKING_MODE_OFF = "00";
    public static final String PARKING_MODE_ON = "01";
    public static final String PRAKING_MODE_RECORDING_NOTIFICATION_ON = "01";
    public static final String PRAKING_MODE_RECORDING_NOTIFICATION_OFF = "00";

    public static final String SNAP_SHOT_MARK_FAIL = "00";
    public static final String SNAP_SHOT_MARK_SUCCESS = "01";
    public static final String SNAP_SHOT_MARK_BUSY = "02";

    public static final String SNAP_SHOT_FAIL_NO_ERROR = "00";
    public static final String SNAP_SHOT_FAIL_MICRO_SD_NO_INSERT = "01";
    public static final String SNAP_SHOT_FAIL_RECORD_ERROR = "02";
    public static final String SNAP_SHOT_FAIL_MEMORY_SPACE_NOT_ENOUGH = "03";
    public static final String SNAP_SHOT_FAIL_MAXIMUM_NUMBER_OF_STILL_IMAGES = "04";
    public static final String SNAP_SHOT_FAIL_STRING_ERROR = "05";
    public static final String SNAP_SHOT_FAIL_OTHERS = "06";

    public static final String WIFI_CONTROL_AUTHORITY_YES = "01";
    public static final String WIFI_CONTROL_AUTHORITY_NO = "00";

    public static final String FORMAT_DEMAND_NEED = "01";
    public static final String FORMAT_DEMAND_NON_NEED = "00";


    /**
     * The getters read mData, so they depend on what the inherited parseHttpRes fills in from res.
     */
    public HttpResponseCommand(String res){
        parseHttpRes(res);
    }
    /**
     * Takes the JSON parse path; the JSON getters below read the object text from element 0.
     */
    public HttpResponseCommand(int type, String res){ parseHttpResByJson(res); }

    /**
     * Passes only the other response's raw text to the superclass constructor; neither parse
     * method is called here.
     */
    public HttpResponseCommand(HttpResponse httpResponse) {
        super(httpResponse.getHttpRes());
    }
    /*
     *  00: Parking mode is not used
     *  01: Parking mode is used
     */
    public boolean getParkingModeEnable(){
        return PARKING_MODE_ON.equals(mData.get(1));
    }

    /*
     *  01: The parking mode recording notification is used
     */
    public boolean getParkingModeRecordingNotificationEnable(){
        return PRAKING_MODE_RECORDING_NOTIFICATION_ON.equals(mData.get(2));
    }

    /**
     * Parsed as base 10, unlike the hex-text fields, so a value such as "0A" throws
     * NumberFormatException.
     */
    public int getParkingModeGSensorSensitivityLevel(){
        return Integer.parseInt(mData.get(3)) ;
    }

    // Two bytes, concatenated as hex text
    public String getParkingModeRecordingPeriod(){
       // The text is returned unparsed: "01" and "2C" give "012C", which a caller must read as hex
       // (300) itself.
       return mData.get(4) + mData.get(5) ;
    }

    // Two bytes, concatenated as hex text
    public String getParkingModeRecordingWaitingPeriod(){
        return mData.get(6) + mData.get(7) ;
    }

    /**
     * Reads the same element 1 as the parking flag, so it is only meaningful on the boot-sound
     * reply.
     */
    public boolean getBootSoundEnable(){
        return BOOT_SOUND_ON.equals(mData.get(1));
    }

    public int getBootSoundLevel(){
        return Integer.parseInt(mData.get(2)) ;
    }

    public int getRecordingLoopTime(){
        return Integer.parseInt(mData.get(3)) ;
    }

    public boolean getRecordWithSoundEnable(){
        return RECORD_WITH_SOUND_ON.equals(mData.get(2));
    }

    public boolean getGSensorTriggerSoundEnable(){
        return G_SENSOR_TRIGGER_SOUND_ON.equals(mData.get(1));
    }

    public int getGSensorTriggerSoundLevel() {
        return Integer.parseInt(mData.get(2)) ;
    }

    /**
     * Returns the raw decimal number, not a boolean; callers decide which values mean calibrated.
     */
    public int getIsGSensorCalibrated() {
        return Integer.parseInt(mData.get(3)) ;
    }

    public String getFirmwareVersion() {
        // The branch rests on the static model in DVRInitialCommunication at call time, so that
        // model must be set before the version is read.
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            return getRY24FirmwareVersion();
        } else {
            return getR600FirmwareVersion();
        }
    }

    public String getR600FirmwareVersion() {
        StringBuilder sb = new StringBuilder();

        for (int i = 1; i <= 8; i++) {
            // Each element is a hex character code, e.g. "30" parses to 48 and becomes '0';
            // element 0 is skipped, and positions 1 to 8 give an eight-character string.
            sb.append((char) Long.parseLong(mData.get(i), 16));
        }
        return sb.toString();
    }

    public String getRY24FirmwareVersion() {
        StringBuilder sb = new StringBuilder();

        // Unlike the fixed eight positions of the other model, every element after the first is
        // decoded, so the length follows the reply.
        for (int i = 1; i < mData.size(); i++) {
            sb.append(Character.toString((char)Long.parseLong(mData.get(i), 16)));
        }
        return sb.toString();
    }

    public static boolean needUpdateFirmwareVersion(Context context, String dvrVersion) {
        Log.e(TAG, "needUpdateFirmwareVersion, dvrVersion:" + dvrVersion);
        // RY24 units never report an update here; only other models are compared against the app's
        // dvr_firmware_version string resource.
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            return false;
        } else {
            return needUpdateR600FirmwareVersion(dvrVersion, context.getResources().getString(R.string.dvr_firmware_version));
        }
    }

    // Ex. 01.01.16
    public static boolean needUpdateR600FirmwareVersion(String dvrVersion, String currentVersion) {
        Log.e(TAG, "needUpdateR600FirmwareVersion, dvrVersion:" + dvrVersion + ", currentVersion:" + currentVersion);
        // Null or empty input returns false without touching WITCH_CAM_NEED_UPGRADE.
        if (!TextUtils.isEmpty(dvrVersion) && !TextUtils.isEmpty(currentVersion)) {
            // Equal length is the only format check; the fixed substrings then expect two-digit
            // fields at positions 0-2, 3-5 and 6-8.
            if (dvrVersion.length() == currentVersion.length()) {
                int currentVersionNum = 0;
                int dvrVersionNum = 0;

                // Packs the fields into one number, major*10000 + middle*100 + minor: "01.01.16"
                // gives 10116, so a DVR at "01.01.15" (10115) compares lower.
                currentVersionNum = Integer.parseInt(currentVersion.substring(6, 8));
                currentVersionNum += Integer.parseInt(currentVersion.substring(3, 5)) * 100;
                currentVersionNum += Integer.parseInt(currentVersion.substring(0, 2)) * 10000;

                dvrVersionNum = Integer.parseInt(dvrVersion.substring(6, 8));
                dvrVersionNum += Integer.parseInt(dvrVersion.substring(3, 5)) * 100;
                dvrVersionNum += Integer.parseInt(dvrVersion.substring(0, 2)) * 10000;

                Log.e(TAG, "needUpdateR600FirmwareVersion, currentVersionNum:" + currentVersionNum + ", dvrVersionNum:" + dvrVersionNum);

                // Only a strictly older DVR triggers an update; on every false path the shared
                // upgrade code keeps its previous value.
                if (dvrVersionNum < currentVersionNum) {
                    Log.e(TAG, "needUpdateR600FirmwareVersion, dvrVersionNum < currentVersionNum");
                    DVRService.WITCH_CAM_NEED_UPGRADE = 1001;
                    return true;
                } else {
                    return false;
                }
            } else {
                Log.e(TAG, "needUpdateR600FirmwareVersion, length of dvrVersion or currentVersion is wrong!");
                return  false;
            }
        } else {
            Log.e(TAG, "needUpdateR600FirmwareVersion, dvrVersion or currentVersion is invalid!");
            return false;
        }
    }

    // Ex. front,rear
    // 1.1.14.2.1.2.55.0,1.1.14.2.1.2.55.0
    public static boolean needUpdateRY24FirmwareVersion(String dvrVersion, String currentVersion) {
        Log.e(TAG, "needUpdateRY24FirmwareVersion, dvrVersion:" + dvrVersion + ", currentVersion:" + currentVersion);
        // Null or empty input returns false; otherwise each value is expected as front,rear with
        // at least four dot-separated numeric fields per part.
        if (!TextUtils.isEmpty(dvrVersion) && !TextUtils.isEmpty(currentVersion)) {
            // First, splite front and rear firmware version.
            String[] dvrVersionSplit = dvrVersion.split(",");
            String[] currentVersionSplit = currentVersion.split(",");

            // Second, splite source by "."
            String[] frontDvrVersion = dvrVersionSplit[0].split("\\.");
            String[] rearDvrVersion = dvrVersionSplit[1].split("\\.");
            String[] frontCurrentVersion = currentVersionSplit[0].split("\\.");
            String[] rearCurrentVersion = currentVersionSplit[1].split("\\.");

            // Third, compare firmware version of DVR and this Android
            boolean frontNeedUpdate = true;
            // Both flags start true, and each chain clears its flag unless the DVR's first four
            // fields, compared in order, are lower than the app's. Fields after the fourth are never
            // compared.
            boolean rearNeedUpdate = true;

            // Compare major version.
            if (Integer.parseInt(frontDvrVersion[0]) < Integer.parseInt(frontCurrentVersion[0])) {
                Log.d(TAG, "needUpdateRY24FirmwareVersion [0], front cam need upgrade firmware");
            } else if (Integer.parseInt(frontDvrVersion[0]) > Integer.parseInt(frontCurrentVersion[0])) {
                frontNeedUpdate = false;
            } else
            // Compare middle version.
            if (Integer.parseInt(frontDvrVersion[1]) < Integer.parseInt(frontCurrentVersion[1])) {
                Log.d(TAG, "needUpdateRY24FirmwareVersion [1], front cam need upgrade firmware");
            } else if (Integer.parseInt(frontDvrVersion[1]) > Integer.parseInt(frontCurrentVersion[1])) {
                frontNeedUpdate = false;
            } else
            // Compare minor version.
            if (Integer.parseInt(frontDvrVersion[2]) < Integer.parseInt(frontCurrentVersion[2])) {
                Log.d(TAG, "needUpdateRY24FirmwareVersion [2], front cam need upgrade firmware");
            } else if (Integer.parseInt(frontDvrVersion[2]) > Integer.parseInt(frontCurrentVersion[2])) {
                frontNeedUpdate = false;
            } else
            // Compare both bugfix version.
            if (Integer.parseInt(frontDvrVersion[3]) < Integer.parseInt(frontCurrentVersion[3])) {
                Log.d(TAG, "needUpdateRY24FirmwareVersion [3], front cam need upgrade firmware");
            } else {
                frontNeedUpdate = false;
                Log.d(TAG, "needUpdateRY24FirmwareVersion, front cam don't need upgrade firmware");
            }

            // Compare major version.
            if (Integer.parseInt(rearDvrVersion[0]) < Integer.parseInt(rearCurrentVersion[0])) {
                Log.d(TAG, "needUpdateRY24FirmwareVersion [0], rear cam need upgrade firmware");
            } else if (Integer.parseInt(rearDvrVersion[0]) > Integer.parseInt(rearCurrentVersion[0])) {
                rearNeedUpdate = false;
            } else
            // Compare middle version.
            if (Integer.parseInt(rearDvrVersion[1]) < Integer.parseInt(rearCurrentVersion[1])) {
                Log.d(TAG, "needUpdateRY24FirmwareVersion [1], rear cam need upgrade firmware");
            } else if (Integer.parseInt(rearDvrVersion[1]) > Integer.parseInt(rearCurrentVersion[1])) {
                rearNeedUpdate = false;
            } else
            // Compare minor version.
            if (Integer.parseInt(rearDvrVersion[2]) < Integer.parseInt(rearCurrentVersion[2])) {
                Log.d(TAG, "needUpdateRY24FirmwareVersion [2], rear cam need upgrade firmware");
            } else if (Integer.parseInt(rearDvrVersion[2]) > Integer.parseInt(rearCurrentVersion[2])) {
                rearNeedUpdate = false;
            } else
            // Compare both bugfix version.
            if (Integer.parseInt(rearDvrVersion[3]) < Integer.parseInt(rearCurrentVersion[3])) {
                Log.d(TAG, "needUpdateRY24FirmwareVersion [3], rear cam need upgrade firmware");
            } else {
                rearNeedUpdate = false;
                Log.d(TAG, "needUpdateRY24FirmwareVersion, rear cam don't need upgrade firmware");
            }

            // Writes which camera needs an upgrade to the shared static: 1011 for both, 1013 for
            // front only, 1012 for rear only. With the example above only rear is set, giving 1012
            // and true.
            if (frontNeedUpdate || rearNeedUpdate) {
                Log.e(TAG, "needUpdateRY24FirmwareVersion, dvrVersionNum < currentVersionNum, need upgrade firmware");
                if (frontNeedUpdate && rearNeedUpdate) {
                    DVRService.WITCH_CAM_NEED_UPGRADE = 1011;
                } else if (frontNeedUpdate) {
                    DVRService.WITCH_CAM_NEED_UPGRADE = 1013;
                } else if (rearNeedUpdate) {
                    DVRService.WITCH_CAM_NEED_UPGRADE = 1012;
                }
                return true;
            } else {
                // return false when we don't need upgrade firmware
                return false;
            }

        } else {
            Log.e(TAG, "needUpdateRY24FirmwareVersion, dvrVersion or currentVersion is invalid!");
            return false;
        }
    }

    public boolean getWifiControlAuthority(){
        return WIFI_CONTROL_AUTHORITY_YES.equals(mData.get(1));
    }

    public long getDvrSdCardNumberOfUseTime() {
        // The two elements are joined before one base-16 parse, so element 1 is the high byte:
        // "01" and "2C" give 0x012C = 300.
        return Long.parseLong((mData.get(1) + mData.get(2)), 16) ;
    }

    public boolean getSdCardNeedFormatting() {
        return FORMAT_DEMAND_NEED.equals(mData.get(1));
    }

    public String getSnapShotMarkSuccess() {
        // Element 0 is the result code to compare with the SNAP_SHOT_MARK_* values, returned as
        // raw text.
        return mData.get(0);
    }

    public String getSnapShotMarkFailingErrorType() {
        // Returned as raw text for comparison with the SNAP_SHOT_FAIL_* codes.
        return mData.get(1);
    }

    public String getLanguage() {
        return mData.get(1);
    }

    public String getWifiSsid() {
        StringBuilder sb = new StringBuilder();
        // Element 0 is skipped, and each later element below mDataLength is a hex character code;
        // with mDataLength of 0 or 1 the result is an empty string.
        if (this.mDataLength > 1) {
            for (int i = 1; i < this.mDataLength; i++) {
                sb.append((char) Integer.parseInt(mData.get(i), 16));
            }
        }
        return sb.toString();
    }

    public String getWifiPassword() {
        StringBuilder sb = new StringBuilder();
        // Decodes the same way as getWifiSsid without the guard; the loop alone already yields an
        // empty string when mDataLength is 1 or less.
        for (int i = 1; i < this.mDataLength; i++) {
            sb.append((char) Integer.parseInt(mData.get(i), 16));
        }
        return sb.toString();
    }

    public String getSpeedCameraDetection(){
        return mData.get(1);
    }

    public DVRInformation getDVRInformation() {
        DVRInformation dvr = new DVRInformation();
        JSONObject jsonData;
        try {
            // With empty mData the object comes back with no setter called; otherwise element 0
            // must be a JSON object holding every required key below.
            if (this.mData.size() != 0) {
                jsonData = new JSONObject(this.mData.get(0));
                // getString throws JSONException on a missing key, which is rethrown unchecked, so
                // a reply lacking any of these eight keys aborts the caller.
                dvr.setSsid(jsonData.getString("ssid"));
                dvr.setMac(jsonData.getString("mac"));
                dvr.setModel(jsonData.getString("model"));
                dvr.setSwFrontVersion(jsonData.getString("sw_front_version"));
                dvr.setSwRearVersion(jsonData.getString("sw_rear_version"));
                dvr.setSwCGIVersion(jsonData.getString("sw_cgi_version"));
                dvr.setMapVersion(jsonData.getString("map_version"));
                dvr.setPublicKey(jsonData.getString("public_key"));
                // isNull is true for an absent key as well as for JSON null, so these two fields
                // are optional and stay unset when missing.
                if(!jsonData.isNull("wifi_allow"))
                    dvr.setWifiAllow(jsonData.getInt("wifi_allow"));
                if(!jsonData.isNull("speed_limit_zone_version"))
                    dvr.setSpeedLimitZoneVersion(jsonData.getString("speed_limit_zone_version"));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


        return dvr;
    }

    public int getDVRSDCardSizeFileCount() {

        JSONObject jsonData;
        Log.d(TAG, "getDVRSDCardSizeFileCount");

        long mSizeInGB = 0L;

       try {

            // Empty mData leaves the size at 0.
            if (this.mData.size() != 0) {
                Log.d(TAG, "getDVRSDCardSize, mData = " + this.mData.get(0));
                jsonData = new JSONObject(this.mData.get(0));

                // The size arrives as a decimal string of bytes; a non-numeric value throws
                // NumberFormatException, which is caught below and leaves the size at 0.
                mSizeInGB = Long.parseLong(jsonData.getString("size"));
                mSizeInGB = mSizeInGB / SD_CONVERT;
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
       }

        // A size of 64 maps to 25, 65 to 50, 17 to 12 and 1 to 6. A size of 0, which includes
        // anything under 1,000,000,000 bytes, matches no branch and leaves SDCardFileCount
        // unchanged.
        if(mSizeInGB > SD_64G) {
            SDCardFileCount = SD_128G_FILE_COUNT;
        }else if(mSizeInGB > SD_32G) {
            SDCardFileCount = SD_64G_FILE_COUNT;
        }else if(mSizeInGB > SD_16G) {
            SDCardFileCount = SD_32G_FILE_COUNT;
        }else if(mSizeInGB > 0) {
            SDCardFileCount = SD_16G_FILE_COUNT;
        }

       Log.d(TAG, "getDVRSDCardSizeFileCount, SDCardFileCount = "+SDCardFileCount);

        // Returns the shared static, so when this reply gave no usable size the value comes from
        // an earlier call or the default.
        return SDCardFileCount;

    }
}
