/*
 * Reads the fields of a system-group device response by position, from the inherited mData list
 * filled during parsing. One constructor hands another response's raw text to the superclass
 * constructor. The other parses a raw string directly. Either way, the getters then index mData at
 * 1 and 2, and what those fields mean depends on which query produced the response. The constants
 * are the two-character codes those fields are compared against. isErrorHappening reads the field
 * at index 2 as a hexadecimal bit mask through checkBitAtPositionOfHexString, and callers use the
 * TYPE_ constants as the bit positions.
 */
package com.privomex.jetcam2.HttpApi;

import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;

public class HttpResponseSystem extends HttpResponse{

    public static final String STATUS_NORMAL                = "01";
    public static final String STATUS_OVERHEAT              = "02";

    public static final String STATUS_NO_OPERATION          = "00";

    /**
     * Bit positions for isErrorHappening, counted from the least significant bit of the hex issue
     * field, so 0 is the lowest bit.
     */
    public static final int    TYPE_SD_CARD                 = 0;
    public static final int    TYPE_TEMPERATURE             = 1;
    public static final int    TYPE_CAMERA                  = 2;
    public static final int    TYPE_FORMATTING              = 3;

    public static final String TAG = "HttpResponseSystem";

    public HttpResponseSystem(HttpResponse response){
        super(response.getHttpRes());
    }

    /**
     * Parses the raw response text itself, instead of passing it to the superclass constructor as
     * the constructor above does, so mData holds whatever parseHttpRes produces.
     */
    public HttpResponseSystem(String httpRes){
        parseHttpRes(httpRes);
    }

    //commonly used
    public String getMode(){
        //string of mode
        return mData.get(1);
    }

    public String getIssueType(){
        //string of issue type
        return mData.get(2);
    }

    /**
     * Compares the index-2 field with STATUS_NO_ISSUE ("00") as an exact string, so text such as
     * "0" or " 00" counts as an issue.
     */
    public boolean isIssueHappening(){
        //true: issue type is not "00"
        return !STATUS_NO_ISSUE.equals(mData.get(2));
    }

    /******************************************************************************************/
    public final static String GROUP_ID = "01";

    //class type : Error current status
    public final static String STATUS_NO_CONNECTED          = "01";

    //class type : SD card error
    public final static String STATUS_WITHOUT_SD_CARD       = "01";
    public final static String STATUS_MOUNT_ERROR           = "06";

    //class type : SD card error
    //begin
    public final static String STATUS_OVER_TEMP             = "02";
    public final static String STATUS_INSUFFICIENT_DISK_SPACE
                                                            = "04";
    public final static String STATUS_MAXIMUM_NUMBER_OF_FILES_EXCEEDED
                                                            = "05";
    public final static String STATUS_FORMAT_ERROR          = "07";
    public final static String STATUS_FORMAT_WARNING        = "08";
    public final static String STATUS_FORMAT_INTERRUPTION   = "09";
    public final static String STATUS_FILE_CORRUPTION       = "0A";
    public final static String STATUS_FAILED_TO_GET_DISK_SPACE
                                                            = "0B";
    public final static String STATUS_USER_RECORDING_LIMIT_FILE_NUMBER_EXCEEDED
                                                            = "0C";
    //end

    //class type : Update fail status
    public final static String STATUS_NO_ISSUE              = "00";
    public final static String STATUS_NO_GETTING            = "00";
    public final static String STATUS_WAITING_BINARY_FILE   = "01";
    public final static String STATUS_UPDATING              = "02";
    public final static String STATUS_UPDATE_FAIL           = "03";

    //class type : Format status
    //begin
    public final static String STATUS_SLOT_IN               = "03";
    public final static String STATUS_SLOT_OUT              = "02";
    //end

    public String getSdCardIssueType(){
        //SD card issue status
        return mData.get(1);
    }

    public String getTemperatureIssueType(){
        //temperature issue status
        return mData.get(1);
    }

    /**
     * Parses the index-2 field as base 16, so for example "1F" gives 31. Text that is not hex, or
     * null, makes Long.parseLong throw NumberFormatException.
     */
    public long getTemperatureValue(){
        //temperature value, parsed from hex string
        return Long.parseLong(mData.get(2),16);
    }

    public String getMainCameraIssueType(){
        //main camera status
        return mData.get(1);
    }

    public String getSubCameraIssueType(){
        //sub camera status
        return mData.get(2);
    }

    public String getUpdateStatus(){
        //status: "00" no getting
        //        "01" waiting binary file
        //        "02" updating
        //        "03" fail
        return mData.get(1);
    }

    /**
     * Delegates to checkBitAtPositionOfHexString on the index-2 field, so index is a bit position
     * from the least significant end, and bits above the field's highest set bit read as false.
     */
    public boolean isErrorHappening(int index){
        //true: error happen, false: no issue

        return checkBitAtPositionOfHexString(mData.get(2), index);
    }

    /**
     * Converts hexStr through BigInteger to a base-2 string, which has no leading zeros, then
     * reverses it so that a list position equals a bit weight. For "05" the binary is "101",
     * reversed to 1,0,1, so positions 0 and 2 are true and 1 is false, while position 3 exceeds
     * size 3 and returns false with an error log. "00" becomes "0", so only position 0 exists.
     * Text that is not valid hex makes the BigInteger constructor throw NumberFormatException.
     */
    public boolean checkBitAtPositionOfHexString(String hexStr, int pos){
        boolean res             = false;
        String binaryString     = new BigInteger(hexStr, 16).toString(2);
        char[] binaryCharArray  = binaryString.toCharArray();
        ArrayList<Character> binaryArrayList = new ArrayList<Character>();

        //change char array to array list, and reverse the order
        // (e.g, 001 to 100)
        for(int i = binaryCharArray.length - 1; i >= 0; i --){
            binaryArrayList.add(binaryCharArray[i]);
        }


        // Needed because toString(2) drops leading zeros, so a clear high bit is missing from the
        // list rather than stored as '0'.
        if(pos + 1 > binaryArrayList.size()){
            //if over array size, return false
            Log.e(TAG, "checkBitAtPositionOfHexString, this bit not exist, return false");
            return false;
        }

        if(binaryArrayList.get(pos) == '1'){
            res = true;
        }

        Log.d(TAG, "checkBitAtPositionOfHexString, original error str:" + hexStr + ", pos:"
                + pos + ", bin:" + binaryString + ", res:" + res);

        return res;
    }

    /**
     * Runs the three checks on "05" only for their debug logs, which show true, false, true; the
     * returned results are discarded.
     */
    public void testcheckBitAtPositionOfHexString(){
        String erroStr = "05";
        Log.v(TAG, "testcheckBitAtPositionOfHexString, start");

        checkBitAtPositionOfHexString(erroStr, 0);
        checkBitAtPositionOfHexString(erroStr, 1);
        checkBitAtPositionOfHexString(erroStr, 2);

        Log.v(TAG, "testcheckBitAtPositionOfHexString, end");

    }



}
