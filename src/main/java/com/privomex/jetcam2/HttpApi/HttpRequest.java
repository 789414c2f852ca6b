/*
 * Builds the URL strings the app sends to the DVR, and the hex text that goes inside them. A
 * command URL is the base HOST_URL followed by a two-digit group id, a two-digit command id, a
 * two-digit data length and the data, all as hex text. For example, genHttpReqestWithoutData("82",
 * "05") gives HOST_URL + "820500". The static helpers turn characters, lengths and g-sensor levels
 * into those hex fields, and the subclass combines them with its own group and command ids.
 */
package com.privomex.jetcam2.HttpApi;

import android.util.Log;

public class HttpRequest {

    public static final String TAG = "HttpRequest";
    /** The DVR's address: 192.168.1.1 unless the system property jetcam2.dvr.address names another. */
    public static final String DVR_ADDRESS = System.getProperty("jetcam2.dvr.address", "192.168.1.1");
    /**
     * This field is not final. The two URL builders below read it at call time, so a new value
     * changes every URL they build afterwards. URLs built on HOST_URL_RY24 are not affected.
     */
    public static String HOST_URL = "http://" + DVR_ADDRESS + "/do/JET_DVR_CMD_LIST/";
    public static final String HOST_URL_R600 = "http://" + DVR_ADDRESS + "/do/JET_DVR_CMD_LIST/";
    public static final String HOST_URL_RY24 = "http://" + DVR_ADDRESS + "/cgi-bin/Config.cgi?action=set&";

    public static final String DATA_LENGTH_ZERO = "00";
    public static final String DATA_LENGTH_TWO = "02";
    public static final String DATA_LENGTH_THREE = "03";
    public static final String DISABLE = "00";
    public static final String ENABLE = "01";
    public static final String GROUP_ID_SYSTEM = "81";
    public static final String GROUP_ID_COMMAND = "82";
    public static final String GROUP_ID_SETTING = "83";
    public static final String GROUP_ID_PLAYBACK = "84";
    public static final String G_SENSOR_LEVEL_OFF = "00";
    public static final String G_SENSOR_LEVEL_1 = "01";
    public static final String G_SENSOR_LEVEL_2 = "02";
    public static final String G_SENSOR_LEVEL_3 = "03";
    public static final String G_SENSOR_LEVEL_4 = "04";
    public static final String G_SENSOR_LEVEL_5 = "05";

    public static final int COMMAND_ID_LENGTH = 2;
    public static final int DATA_TOTAL_LENGTH = 2;
    public static final int GROUP_ID_LENGTH = 2;

    public static final int DATA_FIELD_LENGTH = 2;

    /**
     * Plain concatenation with no checks. dataLength must already be the two-digit hex count of
     * the data bytes, for instance "01" for the single byte "00".
     */
    public static String genHttpReqest(String groupId, String commandId, String dataLength, String data) {
        return HOST_URL + groupId + commandId + dataLength + data;
    }

    public static String genHttpReqestWithoutData(String groupId, String commandId) {
        return HOST_URL + groupId + commandId + DATA_LENGTH_ZERO;
    }

    /**
     * Appends each character's code in upper-case hex with no padding, so "AB" gives "4142". An
     * empty input gives an empty string, unlike dataToAscii.
     */
    public static String asciiToHex(String asciiStr) {
        char[] chars = asciiStr.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch : chars) {
            hex.append(Integer.toHexString(ch).toUpperCase());
        }
        return hex.toString();
    }

    /**
     * Maps levels 0 to 5 onto "00" to "05". Any other value is logged as an error and falls back
     * to level 3, so both -1 and 9 give "03".
     */
    protected static String getGSensorLevelStr(int gSensorLevel){
        String s = G_SENSOR_LEVEL_3;
        if(gSensorLevel < 0 || gSensorLevel > 5){
            Log.e(TAG, "getGSensorLevelStr, gSensorLevel value(" + gSensorLevel + ") is invalid!");
            return s;
        }

        switch(gSensorLevel){
            case 0:
                s = G_SENSOR_LEVEL_OFF;
                break;
            case 1:
                s = G_SENSOR_LEVEL_1;
                break;
            case 2:
                s = G_SENSOR_LEVEL_2;
                break;
            case 3:
                s = G_SENSOR_LEVEL_3;
                break;
            case 4:
                s = "04";
                break;
            case 5:
                s = "05";
                break;
        }

        return s;
    }

    /**
     * Left-pads the lower-case hex of asciiNumber to two digits when dataLength is 1 and to four
     * digits otherwise; longer results stay as they are. For example, 10 with length 1 gives "0a",
     * and 300 with length 2 gives "012c".
     */
    protected static String getFixedHexString(int asciiNumber, int dataLength) {
        String hex = Integer.toHexString(asciiNumber);
        if (dataLength == 1) {
            if (hex.length() == 1)
                hex = "0" + hex;
        } else {
            if (hex.length() == 3)
                hex = "0" + hex;
            else if (hex.length() == 2)
                hex = "00" + hex;
            else if (hex.length() == 1)
                hex = "000" + hex;
        }
        return hex;
    }

    protected static String getFixedStringByChar(char ch) {
        return getFixedHexString(ch, 1);
    }

    /**
     * Encodes each character as two lower-case hex digits, so "A1" gives "4131".
     */
    public static String convertStringToAsciiInHex(String fileLongName){
        StringBuilder sb = new StringBuilder();
        for (int i=0; i< fileLongName.length(); i++) {
            sb.append(getFixedStringByChar(fileLongName.charAt(i)));
        }
        Log.d(TAG, "deleteFile, fileLongName in hex is:"+sb.toString());
        return sb.toString();
    }

    /**
     * Returns how many bytes the hex text s fills, half its length rounded up, as upper-case hex
     * padded to two digits. For example, "ABC" has 3 characters, giving 2 and "02", while 40
     * characters give 20, which is "14". An empty string gives "00".
     */
    public static String stringValueLengthToHex(String s){
        String hexString;

        if (!s.isEmpty()) {
            int length = s.length();
            Log.d(TAG, "stringValueLengthToHex, length = " + length);
            if (length % 2 != 0) {
                length = length / 2 + 1;
            } else {
                length = length / 2;
            }

            hexString = Integer.toHexString(length).toUpperCase();
            Log.d(TAG, "stringValueLengthToHex, halfLength = " + length);
            if (hexString.length() == 1) {
                Log.d(TAG, "stringValueLengthToHex, hexString add 0, halfLength = " + length);
                hexString = "0" + hexString;
            }
            Log.d(TAG, "stringValueLengthToHex, hexString = " + hexString);
        } else {
            Log.d(TAG, "stringValueLengthToHex, s is Empty");
            hexString = "00";
        }

        return hexString;
    }

    /**
     * Same conversion as asciiToHex, upper-case and unpadded, so "Hi" gives "4869". An empty input
     * gives "00" instead of an empty string.
     */
    public static String dataToAscii(String s){
        StringBuilder asciiString = new StringBuilder();

        if (!s.isEmpty()) {
            Log.d(TAG, "dataToAscii, s: " + s);
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                int a = ch;

                String hexString = Integer.toHexString(a).toUpperCase();
                asciiString.append(hexString);
            }

            Log.d(TAG, "dataToAscii, asciiString = " + asciiString);

        } else {
            Log.d(TAG, "dataToAscii, s is Empty");
            asciiString = new StringBuilder("00");
        }

        return asciiString.toString();
    }
}
