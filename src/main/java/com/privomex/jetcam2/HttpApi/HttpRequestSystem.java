/*
 * Builds the URL strings the app sends to the DVR for the group 81 system commands. Each static
 * method joins a base address, the group ID, a two-character command ID and a parameter tail, and
 * returns the result without sending anything. Most methods start from HOST_URL, which is
 * inherited from HttpRequest. The bootup-status variants for other models build their own address
 * from DVR_ADDRESS. The RY24 update builders convert the caller's value with the inherited
 * dataToAscii, add a length prefix from stringValueLengthToHex, then append an update type code
 * and a camera code.
 */
package com.privomex.jetcam2.HttpApi;

import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;

public class HttpRequestSystem extends HttpRequest {
    public static final String TAG = "HttpRequestSystem";

    /**
     * Two-character group code that comes right after the base address in every URL built here.
     */
    public static final String GROUP_ID = "81";

    public static final String COMMAND_ID_SYSTEM_REGULAR_QUERY = "01";
    public static final String COMMAND_ID_QUERY_SD_CARD_ISSUE = "02";
    public static final String COMMAND_ID_QUERY_TEMPERATURE_ISSUE = "03";
    public static final String COMMAND_ID_QUERY_CAMERA_ISSUE = "04";
    public static final String COMMAND_ID_QUERY_BOOTUP_STATUS = "05";
    public static final String COMMAND_ID_QUERY_UPDATE_STATUS = "06";
    public static final String COMMAND_ID_QUERY_THE_DVRSD_LOG_FILE = "07";
    public static final String COMMAND_ID_NOTIFY_DVR_APP_SUSPEND = "08";
    public static final String COMMAND_ID_NOTIFY_DVR_UPDATE = "09";
    public static final String COMMAND_ID_RESET_DVR_FTP = "0B";
    public static final String COMMAND_ID_REBOOT_DVR_DEVICE = "0C";
    public static final String COMMAND_ID_NOTIFY_DVR_CONNECT = "0D";

    //[RY24] Type of update data
    public static final String RY24_UPDATE_DATA_TYPE_FW = "00";
    public static final String RY24_UPDATE_DATA_TYPE_MAP = "01";
    public static final String RY24_UPDATE_DATA_TYPE_ALL = "02";

    //[RY24] Cam number of update data
    public static final String RY24_UPDATE_DATA_LEN_NO_CAM = "00";
    public static final String RY24_UPDATE_DATA_LEN_FRONT_CAM = "01";
    public static final String RY24_UPDATE_DATA_LEN_REAR_CAM = "02";
    public static final String RY24_UPDATE_DATA_LEN_ALL_CAM = "03";

    public static String getSystemRegularQueryUrl() {
        // Queries that take no argument end in the fixed tail 00 after the command ID, so this
        // returns HOST_URL followed by 810100.
        return HOST_URL + GROUP_ID + COMMAND_ID_SYSTEM_REGULAR_QUERY + "00";
    }

    public static String getQuerySdCardIssueUrl() {
        return HOST_URL + GROUP_ID + COMMAND_ID_QUERY_SD_CARD_ISSUE + "00";
    }

    public static String getQueryTemperatureUrl() {
        return HOST_URL + GROUP_ID + COMMAND_ID_QUERY_TEMPERATURE_ISSUE + "00";
    }

    public static String getQueryCameraIssueUrl() {
        return HOST_URL + GROUP_ID + COMMAND_ID_QUERY_CAMERA_ISSUE + "00";
    }

    public static String getQueryBootupStatusUrl() {
        return HOST_URL + GROUP_ID + COMMAND_ID_QUERY_BOOTUP_STATUS + "00";
    }

    //use R600 or R100T version to get bootup status
    public static String getQueryBootupStatusUrlR600(){
        // This address is built from DVR_ADDRESS under /do/JET_DVR_CMD_LIST/ and not from
        // HOST_URL, so a change to HOST_URL does not reach it; the tail is still 810500.
        return "http://" + HttpRequest.DVR_ADDRESS + "/do/" + "JET_DVR_CMD_LIST/" + GROUP_ID + COMMAND_ID_QUERY_BOOTUP_STATUS + "00";
    }

    //[RY24] cgi-bin API for RY24
    public static String getQueryBootupStatusUrlRY24(){
        // The same 810500 code goes in as a query-string parameter to Config.cgi with action=set,
        // again built from DVR_ADDRESS.
        return "http://" + HttpRequest.DVR_ADDRESS + "/cgi-bin/Config.cgi?action=set&" + GROUP_ID + COMMAND_ID_QUERY_BOOTUP_STATUS + "00";
    }

    public static String getQueryUpdateStatusUrl() {
        return HOST_URL + GROUP_ID + COMMAND_ID_QUERY_UPDATE_STATUS + "00";
    }

    public static String getQueryTheDvrsdLogFileUrl() {
        return HOST_URL + GROUP_ID + COMMAND_ID_QUERY_THE_DVRSD_LOG_FILE + "00";
    }

    public static String getNotifyDvrAppSuspendUrl() {
        return HOST_URL + GROUP_ID + COMMAND_ID_NOTIFY_DVR_APP_SUSPEND + "00";
    }

    public static String getNotifyDvrUpdateUrl() {
        return HOST_URL + GROUP_ID + COMMAND_ID_NOTIFY_DVR_UPDATE + "00";
    }

    /**
     * The length is computed over exactly the type code, camera code and converted value that are
     * appended after it. Any change to one of those three pieces must be made in both expressions,
     * or the prefix will not match the payload. The value parameter is overwritten with its
     * converted form before either use.
     */
    public static String getNotifyRY24DvrAllCamUpdateUrl(String value) {
        String hexCharLen;

        //ASCII hex file path value
        value = dataToAscii(value);

        //ex: 0003634776....Data......
        hexCharLen = stringValueLengthToHex(RY24_UPDATE_DATA_TYPE_FW + RY24_UPDATE_DATA_LEN_ALL_CAM + value);

        return HOST_URL + GROUP_ID + COMMAND_ID_NOTIFY_DVR_UPDATE + hexCharLen + RY24_UPDATE_DATA_TYPE_FW + RY24_UPDATE_DATA_LEN_ALL_CAM + value;
    }

    /**
     * Same layout as the all-camera builder, with camera code 01 in both the length input and the
     * appended payload.
     */
    public static String getNotifyRY24DvrFrontCamUpdateUrl(String value) {
        String hexCharLen;

        //ASCII hex file path value
        value = dataToAscii(value);

        //ex: 0001634776....Data......
        hexCharLen = stringValueLengthToHex(RY24_UPDATE_DATA_TYPE_FW + RY24_UPDATE_DATA_LEN_FRONT_CAM + value);

        return HOST_URL + GROUP_ID + COMMAND_ID_NOTIFY_DVR_UPDATE + hexCharLen + RY24_UPDATE_DATA_TYPE_FW + RY24_UPDATE_DATA_LEN_FRONT_CAM + value;
    }

    public static String getNotifyRY24DvrRearCamUpdateUrl(String value) {
        String hexCharLen;

        //ASCII hex file path value
        value = dataToAscii(value);

        //ex: 0002634776....Data......
        hexCharLen = stringValueLengthToHex(RY24_UPDATE_DATA_TYPE_FW + RY24_UPDATE_DATA_LEN_REAR_CAM + value);

        return HOST_URL + GROUP_ID + COMMAND_ID_NOTIFY_DVR_UPDATE + hexCharLen + RY24_UPDATE_DATA_TYPE_FW + RY24_UPDATE_DATA_LEN_REAR_CAM + value;
    }

    /**
     * A map-only update pairs type 01 with camera code 00, so the payload starts 0100 before the
     * converted value.
     */
    public static String getNotifyRY24OnlyMapUpdateUrl(String value) {
        String hexCharLen;

        //ASCII hex file path value
        value = dataToAscii(value);

        //ex: 0100634776....Data......
        hexCharLen = stringValueLengthToHex(RY24_UPDATE_DATA_TYPE_MAP + RY24_UPDATE_DATA_LEN_NO_CAM + value);

        return HOST_URL + GROUP_ID + COMMAND_ID_NOTIFY_DVR_UPDATE + hexCharLen + RY24_UPDATE_DATA_TYPE_MAP +  RY24_UPDATE_DATA_LEN_NO_CAM + value;
    }

    /**
     * Type 02 combines map and firmware; this builder and the next two differ only in the camera
     * code they append: 03, 01 or 02.
     */
    public static String getNotifyRY24MapAndAllCamUpdateUrl(String value) {
        String hexCharLen;

        //ASCII hex file path value
        value = dataToAscii(value);

        //ex: 0203634776....Data......
        hexCharLen = stringValueLengthToHex(RY24_UPDATE_DATA_TYPE_ALL + RY24_UPDATE_DATA_LEN_ALL_CAM + value);

        return HOST_URL + GROUP_ID + COMMAND_ID_NOTIFY_DVR_UPDATE + hexCharLen + RY24_UPDATE_DATA_TYPE_ALL + RY24_UPDATE_DATA_LEN_ALL_CAM + value;
    }

    public static String getNotifyRY24MapAndFrontCamUpdateUrl(String value) {
        String hexCharLen;

        //ASCII hex file path value
        value = dataToAscii(value);

        //ex: 0201634776....Data......
        hexCharLen = stringValueLengthToHex(RY24_UPDATE_DATA_TYPE_ALL + RY24_UPDATE_DATA_LEN_FRONT_CAM + value);

        return HOST_URL + GROUP_ID + COMMAND_ID_NOTIFY_DVR_UPDATE + hexCharLen + RY24_UPDATE_DATA_TYPE_ALL + RY24_UPDATE_DATA_LEN_FRONT_CAM + value;
    }

    public static String getNotifyRY24MapAndRearCamUpdateUrl(String value) {
        String hexCharLen;

        //ASCII hex file path value
        value = dataToAscii(value);

        //ex: 0202634776....Data......
        hexCharLen = stringValueLengthToHex(RY24_UPDATE_DATA_TYPE_ALL + RY24_UPDATE_DATA_LEN_REAR_CAM + value);

        return HOST_URL + GROUP_ID + COMMAND_ID_NOTIFY_DVR_UPDATE + hexCharLen + RY24_UPDATE_DATA_TYPE_ALL + RY24_UPDATE_DATA_LEN_REAR_CAM + value;
    }

    public static String getResetDvrFtpUrl() {
        // Unlike the query URLs, the tail here is the fixed string 0101 instead of 00.
        return HOST_URL + GROUP_ID + COMMAND_ID_RESET_DVR_FTP + "0101";
    }

    /**
     * Only returns the reboot URL; nothing is sent from this method.
     */
    public static String rebootDVRDevice() {
        return HOST_URL + GROUP_ID + COMMAND_ID_REBOOT_DVR_DEVICE + "00";
    }

    /**
     * The tail is 0101 when connect is true and 0100 otherwise, followed by
     * DVRInitialCommunication.WIFI_IP_ADDRESS_ASCII. That static field is read at call time, so
     * the URL carries whatever value it holds at that moment.
     */
    public static String notifyDVRAppConnectByRY24(boolean connect) {
        if (connect) {
            return HOST_URL + GROUP_ID + COMMAND_ID_NOTIFY_DVR_CONNECT + "0101" + DVRInitialCommunication.WIFI_IP_ADDRESS_ASCII;
        } else {
            return HOST_URL + GROUP_ID + COMMAND_ID_NOTIFY_DVR_CONNECT + "0100" + DVRInitialCommunication.WIFI_IP_ADDRESS_ASCII;
        }
    }
}
