/*
 * Builds request strings for the group "84" playback commands. Each public static method builds a
 * hex-text data field and a length field, then passes them with the group and command IDs to the
 * inherited genHttpReqest. getDirString is the shared step that turns a tab or folder index into a
 * one-byte folder flag. No state is kept between calls, so the methods can be called in any order.
 * Length fields are either fixed literals, hex digits halved into bytes, or raw character counts,
 * depending on the method.
 */
package com.privomex.jetcam2.HttpApi;

import android.text.TextUtils;
import android.util.Log;

public class  HttpRequestPlayback extends HttpRequest{
    public static final String TAG = "HttpRequestPlayback";

    /**
     * Every request built in this class uses this group ID.
     */
    public static final String GROUP_ID = "84";

    public static final String COMMAND_ID_QUERY_FILE_LIST         = "01";
    public static final String COMMAND_ID_QUERY_FILE_COUNT        = "02";
    public static final String COMMAND_ID_FILE_DELETE             = "03";
    public static final String COMMAND_ID_MOVE_FILE_TO_SAVE_FOLDER = "09";
    public static final String COMMAND_ID_PLAY_BACK_SNAP_SHOT     = "0A";
    public static final String COMMAND_ID_QUERY_FILE_UDATA_INFO   = "0B";


    //Get file list
    public static String getFileListUrl(int tabNum){
        // tabNum goes through getDirString, so a tab outside 0..5 sends folder flag "00". The
        // length is fixed at one byte.
        return genHttpReqest(GROUP_ID, COMMAND_ID_QUERY_FILE_LIST, "01", getDirString(tabNum));
    }

    //Get file list of all folders
    public static String getAllFileListUrl(){
        // "3F" is the bitwise OR of all six folder flags from getDirString: 01|02|04|08|10|20.
        return genHttpReqest(GROUP_ID, COMMAND_ID_QUERY_FILE_LIST, "01", "3F");
    }

    //Get file count
    public static String getFileCountUrl(){
        return genHttpReqest(GROUP_ID, COMMAND_ID_QUERY_FILE_COUNT, "01", "3F");
    }

    //Delete file
    public static String getFileDeleteUrl(int fileDir, String fileName){
        // A null or empty name returns null instead of a URL, so callers must check the result.
        if(TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "deleteFile, fileName is invalid!");
            return null;
        }

        String data       = getDirString(fileDir) + convertStringToAsciiInHex(fileName);
        // Halving turns the count of hex digits into a byte count. For example, 10 hex digits give
        // 5.
        int dataLengthInt = data.length()/2;
        String dataLengthHex =  getFixedHexString(dataLengthInt, 1);

        return genHttpReqest(GROUP_ID, COMMAND_ID_FILE_DELETE, dataLengthHex, data);
    }
    public static String getFileDeleteUrlV2(int fileDir, String fileName){
        if(TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "deleteFile, fileName is invalid!");
            return null;
        }

        // Unlike getFileDeleteUrl, the file name is appended as raw text, with no hex conversion.
        String data       = getDirString(fileDir) + fileName;
        // The length counts characters, and the two-character folder prefix adds 2. For example,
        // fileDir 1 and "A.MP4" give "02A.MP4", so 7 is passed to getFixedHexString with width 1.
        int dataLengthInt = data.length();
        Log.d(TAG, "getFileDeleteUrlV2, dataLengthInt = " + dataLengthInt);

        String dataLengthHex =  getFixedHexString(dataLengthInt, 1);
        Log.d(TAG, "getFileDeleteUrlV2, dataLengthHex = " + dataLengthHex);

        return genHttpReqest(GROUP_ID, COMMAND_ID_FILE_DELETE, dataLengthHex, data);
    }

    //Move file to save folder
    public static String getMoveFileToSaveFolderUrl(String fileName){
        // No folder flag is sent here: fileName goes out verbatim under a fixed length of "02".
        return genHttpReqest(GROUP_ID, COMMAND_ID_MOVE_FILE_TO_SAVE_FOLDER, "02", fileName);
    }
    public static String getMoveFileToSaveFolderUrlV2(int fileDir, String fileName){

        Log.d(TAG, "getMoveFileToSaveFolderUrlV2, dir=" + fileDir + ", " + "fileName=" + fileName);

        StringBuilder sb = new StringBuilder();
        sb.append(getDirString(fileDir)); //2 chars
        // There is no null check: StringBuilder appends a null fileName as the text "null".
        sb.append(fileName);

        // The length is counted the same way as in getFileDeleteUrlV2: raw characters, with the
        // folder prefix included.
        int dataLengthInt    = sb.length();
        Log.d(TAG, "getMoveFileToSaveFolderUrlV2, dataLengthInt = " + dataLengthInt);
        String dataLengthHex = getFixedHexString(dataLengthInt, 1);
        Log.d(TAG, "getMoveFileToSaveFolderUrlV2, dataLengthHex=" + dataLengthHex);
        Log.d(TAG, "getMoveFileToSaveFolderUrlV2, data=" + sb.toString());

        return genHttpReqest(GROUP_ID, COMMAND_ID_MOVE_FILE_TO_SAVE_FOLDER, dataLengthHex, sb.toString());
    }

    public static String playbackSnapShotUrl(int index) {
        StringBuilder sb = new StringBuilder();
        sb.append("00");
        // The data is "00" followed by index written by getFixedHexString at width 2. The length
        // stays "15" whatever index is.
        sb.append(getFixedHexString(index, 2));
        Log.d(TAG, "playbackSnapShotUrl bu = " + sb.toString());
        String data = sb.toString();

        return genHttpReqest(GROUP_ID, COMMAND_ID_PLAY_BACK_SNAP_SHOT, "15", data);
    }

    //Query file udata information
    public static String queryFileUdataInformationUrl(int fileDir, String fileName){
        Log.d(TAG, "queryFileUdataInformationUrl, dir=" + fileDir +
                ", fileName=" + fileName);

        StringBuilder sb = new StringBuilder();
        sb.append(getDirString(fileDir));
        // A null fileName throws NullPointerException here. Each character is encoded separately
        // by getFixedStringByChar.
        for(int i=0; i<fileName.length(); i++) {
            sb.append(getFixedStringByChar(fileName.charAt(i)));
        }

        // The length is the character count of the encoded string and is not halved.
        int dataLengthInt    = sb.length();
        String dataLengthHex = getFixedHexString(dataLengthInt, 1);
        Log.d(TAG, "queryFileUdataInformationUrl, dataLengthHex=" + dataLengthHex);
        Log.d(TAG, "queryFileUdataInformationUrl, data=" + sb.toString());
        return genHttpReqest(GROUP_ID, COMMAND_ID_QUERY_FILE_UDATA_INFO, dataLengthHex, sb.toString());
    }
    public static String queryFileUdataInformationUrlv2(int fileDir, String fileName){
        Log.d(TAG, "queryFileUdataInformationUrlv2, dir=" + fileDir +
                ", fileName=" + fileName);

        StringBuilder sb = new StringBuilder();
        sb.append(getDirString(fileDir));
        sb.append(fileName);

        //Fixed data length
        String dataLengthHex = "25";
        Log.d(TAG, "queryFileUdataInformationUrlv2, dataLengthHex=" + dataLengthHex);
        Log.d(TAG, "queryFileUdataInformationUrlv2, data=" + sb.toString());
        return genHttpReqest(GROUP_ID, COMMAND_ID_QUERY_FILE_UDATA_INFO, dataLengthHex, sb.toString());
    }

    //Map tab number to directory bit flag
    private static String getDirString(int tabNum){
        String dirStr;

        // Each tab maps to a single bit, 1 << tabNum, written as two hex digits; for example, tab
        // 4 gives 0x10. A negative tab or one above 5 gives "00", which sets no folder bit.
        switch (tabNum){
            case 0:
                dirStr = "01";
                break;
            case 1:
                dirStr = "02";
                break;
            case 2:
                dirStr = "04";
                break;
            case 3:
                dirStr = "08";
                break;
            case 4:
                dirStr = "10";
                break;
            case 5:
                dirStr = "20";
                break;
            default:
                dirStr = "00";
                break;
        }

        return dirStr;
    }
}
