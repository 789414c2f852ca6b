/*
 * Parses DVR replies laid out as a marker character, a two-character group ID, a two-character
 * command ID, two hex digits of data length, and then that many two-character data pairs. The
 * pieces are exposed through getters. parseHttpRes fills the fields in that order and stops at the
 * first failure, leaving later fields as they were. parseHttpResByJson instead stores the whole
 * reply as the single data entry. isRequestValid, getOTAStatus and convertHexAsciiToString read
 * the data pairs, while isRequestValidJsonType checks the JSON form.
 */
package com.privomex.jetcam2.HttpApi;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {

    public static final String TAG = "HttpResponse";
    public static final int NO_ISSUE = 0;
    /**
     * Returned by getOTAStatus (value 16) when the third data pair is absent or is neither 0 nor
     * 1.
     */
    public static final int STATUS_NULL = 0x10;

    //for system maintain service response
    public static final String GROUP_ID_SYSTEM = "01";
    public static final String GROUP_ID_COMMAND = "02";
    public static final String GROUP_ID_SETTING = "03";
    public static final String GROUP_ID_PLAYBACK = "04";

    private static final Boolean DEBUG = true;

    //response
    static public final int REQUEST_INVALID = 0;
    static public final int REQUEST_VALID = 1;
    static public final int REQUEST_BUSY = 2;
    /**
     * Has the same value, 1, as REQUEST_VALID, but it is compared against the third data pair, not
     * the first.
     */
    static public final int UPDATE_FAIL = 1;  // for mData.get(2)

    protected String mHttpRes;
    protected String mGroupId;
    protected String mCommandId;
    protected int mDataLength;
    /**
     * Holds one entry per data pair in the hex layout, or one JSON string after
     * parseHttpResByJson; it stays null on a fresh instance until a parse assigns it.
     */
    protected ArrayList<String> mData;

    public HttpResponse() {
    }

    public HttpResponse(String httpRes) {
        parseHttpRes(httpRes);
    }

    protected String getHttpRes() {
        return mHttpRes;
    }

    protected void parseHttpRes(String httpRes) {
        mHttpRes = httpRes;
        try {
            Log.d(TAG, "parseHttpRes, httpRes=" + httpRes);
            // Character 0 is skipped as a marker. Tracing the sample &0308020100: group 03,
            // command 08, length 02 gives 2, and data 0100 has 4 characters, so mData becomes [01,
            // 00].
            mGroupId = httpRes.substring(1, 3);
            if (DEBUG) Log.d(TAG, "mGroupId=" + mGroupId);
            mCommandId = httpRes.substring(3, 5);
            if (DEBUG) Log.d(TAG, "mCommandId=" + mCommandId);
            mDataLength = Integer.parseInt(httpRes.substring(5, 7), 16);
            if (DEBUG) Log.d(TAG, "mDataLength=" + mDataLength);

            // With a length of 0 no list is built, so mData keeps its earlier value (null on a
            // fresh instance), and isRequestValid then returns false.
            if(mDataLength > 0){
                String httpResData = httpRes.substring(7);
                Log.d(TAG,"httpRes following data:"+ httpResData);
                // Each data byte takes two characters, so extra or missing characters reject the
                // whole reply. The throw lands in the catch below, which only logs, so callers
                // have to check mData instead of expecting an exception.
                if(httpResData.length() != mDataLength * 2){
                    Log.d(TAG, "Data is invalid!");
                    throw new Exception();  //throw exception to fail process
                }
                int srcIndex=0;
                mData = new ArrayList<String>(mDataLength);
                for (int i=0; i < mDataLength; i++) {
                    mData.add(httpResData.substring(srcIndex,srcIndex+2));
                    srcIndex += 2;
                }

            }
        }catch(Exception e){
            Log.e(TAG, "Build HttpResponse " + httpRes + " fail !");
        }

    }

    //[RY24] Don't Know its command group ID, just read Json string in value field directly
    protected void parseHttpResByJson(String httpRes){
        // Replaces any earlier data with a one-entry list; group, command and length keep their
        // earlier values.
        mData = new ArrayList<String>();
        mData.add(httpRes);
    }

    public String getGroupId() {
        return mGroupId;
    }

    public String getCommandId() {
        return mCommandId;
    }

    public int getDataLength() {
        return mDataLength;
    }

    public ArrayList<String> getData() {
        return mData;
    }

    public boolean isRequestValid(){
        if(mData != null && mData.size() > 0){
            // The first pair is read as decimal, so 01 returns true and 00 returns false; 02
            // (REQUEST_BUSY) falls to the default and also returns false. A pair with hex letters,
            // or a JSON entry, makes Integer.valueOf throw NumberFormatException, which is not
            // caught here.
            int requestRes = Integer.valueOf(mData.get(0));
            switch(requestRes){
                case REQUEST_VALID:
                    return true;
                case REQUEST_INVALID:
                    return false;
                default:
                    Log.e(TAG, "isRequestValid, mData[0] value error:" + requestRes);
                    return false;
            }
        }else{
            Log.e(TAG, "isRequestValid, mData is null or empty, error!!!");
            return false;
        }
    }

    public boolean isRequestValidJsonType(){
        // Only the first entry is tested, first as a JSON object and then as an array.
        if(mData != null && mData.size() > 0 && isJsonString(mData.get(0))){
            return true;
        }else{
            Log.e(TAG, "isRequestValid, mData is null or empty, error!!!");
            return false;
        }
    }

    public static boolean isJsonString(String input){
        Boolean result = true;
        Log.d(TAG, "isJsonString, jsonString = " + input);
        try { // Try simple JSONObject
            JSONObject jsonObject = new JSONObject(input);
        } catch (JSONException e) {
            try { // Try JSONArray
                JSONArray jsonArray = new JSONArray(input);
            } catch (JSONException e2) {
                result = false;
            }
        }
        Log.d(TAG, "isJsonString, result = " + result);
        return result;
    }

    private void testParseHttpRes(){
        parseHttpRes("&0308020100");
        print();
    }

    public void print(){
        Log.d(TAG, "=====print start=====");
        Log.d(TAG, "mHttpRes=" + mHttpRes);
        Log.d(TAG, "mGroupId=" + mGroupId);
        Log.d(TAG, "mCommandId=" + mCommandId);
        Log.d(TAG, "mDataLength=" + mDataLength);

        for(int i=0; mData != null && i < mData.size(); i++){
            Log.d(TAG, "mData[" + i + "]=" + mData.get(i));
        }
        Log.d(TAG, "=====print end=====");

    }

    public static String convertHexAsciiToString(ArrayList<String> data){
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < data.size(); i++){
            // Each pair is read as hex and cast to a char, so [48, 69] becomes Hi.
            int hexToChar = (int) Long.parseLong(data.get(i),16);
            sb.append((char) hexToChar);
        }
        Log.d(TAG,"convertHexAsciiToString, res:"+ sb.toString());

        return sb.toString();
    }

    public int getOTAStatus(){
        int dvrGpsUpgradeFileState = STATUS_NULL;
        // status is read from the third data byte
        if(mData != null && mData.size() > 2){
            Log.d(TAG, "getOTAStatus, Integer.parseInt(mData.get(2)) = " + Integer.parseInt(mData.get(2)));

            // The third pair is parsed as decimal for each comparison: 00 gives NO_ISSUE and 01
            // gives UPDATE_FAIL. Any other value, or fewer than three pairs, leaves STATUS_NULL.
            if(Integer.parseInt(mData.get(2)) == NO_ISSUE){
                dvrGpsUpgradeFileState = NO_ISSUE;
            } else if (Integer.parseInt(mData.get(2)) == UPDATE_FAIL) {
                dvrGpsUpgradeFileState = UPDATE_FAIL;
            }
        }

        return dvrGpsUpgradeFileState;
    }
}
