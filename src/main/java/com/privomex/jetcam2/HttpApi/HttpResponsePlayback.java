/*
 * Turns a playback-group response string from the device into typed results. The constructor runs
 * parseHttpRes, which reads the command id from characters 3–4. Command "01" fills mFileList with
 * one entry per line after the first. Command "0B" fills mFileGSensorData with a 0–4 level per
 * line. Any other id goes to the base class, whose mData backs the delete, move and snapshot
 * getters. isRequestValid later branches on the same command id, and parse exceptions are caught
 * and logged, so a malformed response can leave the lists partly filled instead of throwing.
 */
package com.privomex.jetcam2.HttpApi;

import android.text.TextUtils;
import android.util.Log;

import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.NewView.MultiPbDVRFileInfo;

import java.util.ArrayList;

public class HttpResponsePlayback extends HttpResponse {
	public static final String TAG = "HttpResponsePlayback";
	/**
	 * Instance constant that only gates debug logging and the empty-result warnings in the
	 * getters; it changes no parsed value.
	 */
	public final boolean DEBUG = true;
	
	/**
	 * Set at construction; when true, a "0B" response is scored with the model matched from
	 * mSelectFileName instead of the connected device's model.
	 */
	private boolean mIsLocal = false;
	
	public static final String GROUP_ID = "04";
	public static final String FILE_DELETE_FAILING = "00";
	public static final String FILE_DELETE_SUCCESS = "01";
	public static final String FILE_DELETE_ONGOING = "02";
	public static final String FILE_DELETE_TIMEOUT = "03";
	
	/**
	 * The move codes reuse the same strings ("00" is both NO_ERROR and FAILING, "03" both
	 * FILE_COUNT_LIMITED and NUMBER_LIMITED), so a raw code only means something next to the
	 * getter that returned it: field 0 or field 1.
	 */
	public static final String MOVE_FILE_TO_SAVE_FOLDER_NO_ERROR = "00";
	public static final String MOVE_FILE_TO_SAVE_FOLDER_NO_SPACE = "01";
	public static final String MOVE_FILE_TO_SAVE_FOLDER_DUPLICATE_FILE = "02";
	public static final String MOVE_FILE_TO_SAVE_FOLDER_FILE_COUNT_LIMITED = "03";
	public static final String MOVE_FILE_TO_SAVE_FOLDER_FAILING = "00";
	public static final String MOVE_FILE_TO_SAVE_FOLDER_SUCCESS = "01";
	public static final String MOVE_FILE_TO_SAVE_FOLDER_ONGOING = "02";
	public static final String MOVE_FILE_TO_SAVE_FOLDER_NUMBER_LIMITED = "03";

	/**
	 * Same overlap as the move codes: "00", "01" and "02" appear in both groups, so compare field
	 * 0 and field 1 only with the group meant for that field.
	 */
	public static final String PLAY_BACK_SNAP_SHOT_NO_ERROR = "00";
	public static final String PLAY_BACK_SNAP_SHOT_MICRO_SD_NO_INSERT = "01";
	public static final String PLAY_BACK_SNAP_SHOT_RECORD_ERROR = "02";
	public static final String PLAY_BACK_SNAP_SHOT_MEMORY_NO_SPACE = "03";
	public static final String PLAY_BACK_SNAP_SHOT_NUMBER_LIMITED = "04";
	public static final String PLAY_BACK_SNAP_SHOT_STRING_ERROR = "05";
	public static final String PLAY_BACK_SNAP_SHOT_OTHERS = "06";
	public static final String PLAY_BACK_SNAP_SHOT_FAILING = "00";
	public static final String PLAY_BACK_SNAP_SHOT_SUCCESS = "01";
	public static final String PLAY_BACK_SNAP_SHOT_BUSY = "02";

	private ArrayList<MultiPbDVRFileInfo> mFileList; // COMMAND_ID_QUERY_FILE_LIST
	/**
	 * Index 0 holds a placeholder 0, so the level parsed from response line i sits at index i;
	 * stays null until a "0B" response is parsed.
	 */
	private ArrayList<Integer> mFileGSensorData; // COMMAND_ID_QUERY_FILE_UDATA_INFO
	private String mSelectFileName;
	
	public HttpResponsePlayback(String httpRes) {
		super();
		parseHttpRes(httpRes);
	}
	
	/**
	 * The fields are assigned before parseHttpRes because the "0B" branch reads mIsLocal and the
	 * local scorer reads mSelectFileName; changing them later does not re-score anything.
	 */
	public HttpResponsePlayback(String httpRes, String fileName, boolean bLocal) {
		super();
		mSelectFileName = fileName;
		mIsLocal = bLocal;
		parseHttpRes(httpRes);
	}
	
	/**
	 * Returns null when no "01" response was parsed; an empty or null list is only logged, never
	 * replaced.
	 */
	public ArrayList<MultiPbDVRFileInfo> getFileList() {
		if (DEBUG) {
			if (mFileList == null || mFileList.size() == 0) {
				Log.e(TAG, "getFileList, mFileList is empty");
			}

		}
		return mFileList;
	}
	
	/**
	 * mData is inherited and this class never writes it, so these getters only have values for
	 * command ids passed to super.parseHttpRes.
	 */
	public String getFileDeleteResult() {
		return mData.get(0);
	}
	
	public String getMoveFileToSaveFolderResult() {
		return mData.get(0);
	}
	
	public String getMoveFileToSaveFolderError() {
		return mData.get(1);
	}

	public String getPlayBackSnapShotResult() {
		return mData.get(0);
	}

	public String getPlayBackSnapShotError() {
		return mData.get(1);
	}

	public ArrayList<Integer> getQueryFileUdataInformation() {
		if (DEBUG) {
			if (mFileGSensorData == null || mFileGSensorData.size() == 0) {
				Log.e(TAG, "getQueryFileUdataInformation, mFileGSensorData is invalid");
			}

		}
		return mFileGSensorData;
	}
	
	@Override
	public void parseHttpRes(String httpRes) {
		// Stored before the empty check so the sub-parsers and isRequestValid read the same text.
		mHttpRes = httpRes;
		if (TextUtils.isEmpty(mHttpRes)) {
			Log.e(TAG, "parseHttpRes, mHttpRes is invalid");
			return;
		}
		
		try {
			String firstLine = mHttpRes.split("\\r?\\n")[0];
			if (DEBUG) {
				Log.d(TAG, "parseHttpRes, firstLine:" + firstLine);
			}
			
			// Layout assumed here: a two-character group id at characters 1–2 and the command id
			// at 3–4; text shorter than 5 characters throws and lands in the catch below.
			mCommandId = httpRes.substring(3, 5);
			if (mCommandId.equals("01")) {
				if (DEBUG) {
					Log.d(TAG, "parseHttpRes, this is response of COMMAND_ID_QUERY_FILE_LIST");
				}
				
				parseHttpResOfQueryFileList();
			}
			else if(mCommandId.equals("0B"))
			{
				Log.d(TAG, "parseHttpRes, this is response of COMMAND_ID_QUERY_FILE_UDATA_INFO");
				if (mIsLocal) {
					parseHttpResOfQueryFileUdataInfoByLocal();
				}else {
					parseHttpResOfQueryFileUdataInfo();
				}
			}
			else {
				super.parseHttpRes(httpRes);
			}
		} catch (Exception e) {
			// Any parse failure ends here; entries added before the exception stay in the lists.
			Log.e(TAG, "Build HttpResponse " + httpRes + " fail !");
		}
	}
	
	private void parseHttpResOfQueryFileList() {
		if (TextUtils.isEmpty(mHttpRes)) {
			Log.e(TAG, "parseHttpResOfQueryFileList, httpRes is invalid");
			return;
		}
		
		mGroupId = mHttpRes.substring(1, 3);
		
		String[] filesInLineArray = mHttpRes.split("\\r?\\n");
		// Reused and cleared rather than replaced, so parsing again on the same object does not
		// append to old entries.
		if (mFileList == null) {
			mFileList = new ArrayList<MultiPbDVRFileInfo>();
		} else {
			mFileList.clear();
		}
		
		int i = 1;
		while (i < filesInLineArray.length) {
			String fileName = null;
			int dir = -1;
			int type = 0;
			String date = null;
			int folderType = -1;
			if (DEBUG) {
				Log.e(TAG, "parseHttpResOfQueryFileList, filesInLineArray[i] = " + filesInLineArray[i].toString());
			}
			// RY24 lines are comma separated: field 2 is the file name and field 3 the folder,
			// rear when it equals DVR_RY24_REAR_FOLDER and front otherwise. Both formats take the
			// direction code from characters 0–1 and the date from characters 3–6.
			if ((DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24)) {
				String[] arrayFilesName = filesInLineArray[i].split(",");
				fileName = arrayFilesName[2];
				String strOfFolderType = arrayFilesName[3];
				if (strOfFolderType.equals(DVRService.DVR_RY24_REAR_FOLDER)) {
					folderType = DVRService.DVR_RY24_REAR_FOLDER_TYPE;
				} else {
					folderType = DVRService.DVR_RY24_FRONT_FOLDER_TYPE;
				}
				
				dir = parseDirFromData(filesInLineArray[i].substring(0, 2));
				type = DVRDatabaseManager.getFileTypeFromName(fileName);
				date = filesInLineArray[i].substring(3, 7);
			
				mFileList.add(
					new MultiPbDVRFileInfo(
						-1,	// _ID (No need)
						dir,			// DIR
						type,			// TYPE
						fileName,		// FILE NAME
						date,			// DATE
						folderType));	// FOLDER										

			} else {			
				// Other models keep the file name from character 8 to the end of the line, and the
				// entry is built without a folder type.
				fileName = filesInLineArray[i].substring(8);
				dir = parseDirFromData(filesInLineArray[i].substring(0, 2));
				type = DVRDatabaseManager.getFileTypeFromName(fileName);
				date = filesInLineArray[i].substring(3, 7);
			
				mFileList.add(
					new MultiPbDVRFileInfo(
						-1,				// _ID (No need)
						dir,			// DIR
						type,			// TYPE
						fileName,		// FILE NAME
						date));	// DATE
					
			}
			
			++i;
		}
	}
	
	private void parseHttpResOfQueryFileUdataInfo() {
		if (TextUtils.isEmpty(mHttpRes)) {
			Log.e(TAG, "parseHttpResOfQueryFileUdataInfo, httpRes is invalid");
			return;
		}
		
		mGroupId = mHttpRes.substring(1, 3);
		
		String[] udataInfoArray = mHttpRes.split("\\r?\\n");
		mFileGSensorData = new ArrayList<Integer>();
		mFileGSensorData.add(0); // make mFileGSensorData index the same as second

		for (int i=1; i<udataInfoArray.length; i++) {
            String data = udataInfoArray[i];
            Log.d(TAG, "parseHttpResOfQueryFileUdataInfo, [" + i + "]data=" + data);

			// get data of axes-X,Y,Z
			int dataX = getGSensorDataByOffset(data, 0);
			// An X value of -4000 ends parsing: levels from earlier lines are kept, later lines
			// are dropped.
			if (dataX == -4000) {
				Log.e(TAG, "Invalid -4000 appear! Break loop!");
				return;
			}
			// Each axis is a five-character field starting at offsets 0, 6 and 12 inside the
			// brackets, skipping one separator character between fields.
			int dataY = getGSensorDataByOffset(data, 6);
			int dataZ = getGSensorDataByOffset(data, 12);
            Log.d(TAG, "parseHttpResOfQueryFileUdataInfo, " + (i-1)
                + " sec data=(" + dataX + "," + dataY + "," + dataZ + ")");

			// calculate udata each second by G-SensorData
            int udataForOneSecond = UdataCalculateByType(dataX, dataY, dataZ);
            Log.d(TAG, "parseHttpResOfQueryFileUdataInfo, " + (i-1) + " sec, level=" + udataForOneSecond);

			mFileGSensorData.add(udataForOneSecond);
		}
	}

	/**
	 * Same steps as parseHttpResOfQueryFileUdataInfo, except each level comes from
	 * LocalUdataCalculateByType, so the thresholds follow the model matched from mSelectFileName,
	 * not the connected device.
	 */
	private void parseHttpResOfQueryFileUdataInfoByLocal() {
		if (TextUtils.isEmpty(mHttpRes)) {
			Log.e(TAG, "parseHttpResOfQueryFileUdataInfo, httpRes is invalid");
			return;
		}
		
		mGroupId = mHttpRes.substring(1, 3);
		
		String[] udataInfoArray = mHttpRes.split("\\r?\\n");
		mFileGSensorData = new ArrayList<Integer>();
		mFileGSensorData.add(0); // make mFileGSensorData index the same as second

		for (int i=1; i<udataInfoArray.length; i++) {
            String data = udataInfoArray[i];
            Log.d(TAG, "parseHttpResOfQueryFileUdataInfo, [" + i + "]data=" + data);

			// get data of axes-X,Y,Z
			int dataX = getGSensorDataByOffset(data, 0);
			// Same stop rule as the remote parser: the levels collected so far are kept.
			if (dataX == -4000) {
				Log.e(TAG, "Invalid -4000 appear! Break loop!");
				return;
			}
			int dataY = getGSensorDataByOffset(data, 6);
			int dataZ = getGSensorDataByOffset(data, 12);
            Log.d(TAG, "parseHttpResOfQueryFileUdataInfo, " + (i-1)
                + " sec data=(" + dataX + "," + dataY + "," + dataZ + ")");

			// calculate udata each second by G-SensorData
            int udataForOneSecond = LocalUdataCalculateByType(dataX, dataY, dataZ,mSelectFileName);
            Log.d(TAG, "parseHttpResOfQueryFileUdataInfo, " + (i-1) + " sec, level=" + udataForOneSecond);

			mFileGSensorData.add(udataForOneSecond);
		}
	}
	
	/**
	 * Scores one sample as a level from 0 to 4 using the sum of the squares of the three axes. For
	 * RY24 it uses the distance of that sum from 1E06: (2000, 0, 1000) gives 5E06, distance 4E06,
	 * level 2, and (0, 0, 1000) gives distance 0, level 0. For other models it uses the vector
	 * length: (300, 400, 0) gives 500, level 2, because 429 ≤ 500 < 537.
	 */
	private int UdataCalculateByType(int dataX, int dataY, int dataZ) {		
		if (DEBUG) {
			Log.d(TAG, "UdataCalculateByType");
		}
		
		double ret = 0.00;
		// Every branch below assigns level, so this starting 1 is never returned.
		int level = 1;
		
		ret = Math.pow(dataX, 2) + Math.pow(dataY, 2) + Math.pow(dataZ, 2);
		if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, RY24 mode");
			}
			
			// Absolute difference, so sums above or below 1E06 by the same amount get the same
			// level.
			double tmp = 1E06 < ret ? ret - 1E06: 1E06 - ret;
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, RY24 mode, tmp = " + tmp);
			}
			
			if (tmp >= 5.12E06) {
				level = 4;
			} else if (tmp >= 4.8E06) {
				level = 3;
			} else if (tmp >= 3.2E06) {
				level = 2;
			} else if (tmp >= 2.4E06) {
				level = 1;
			} else {
				level = 0;
			}
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, RY24 mode, level = " + level);
			}
		} else {
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, R600 mode");
			}
    		// Square root of the sum of squares, giving the vector length that the thresholds
    		// below are compared with.
    		ret = Math.pow(ret, 0.5);
            if(ret >= 644.0) {
                level = 4;
            } else if (ret >= 537.0) {
                level = 3;
            } else if (ret >= 429.0) {
                level = 2;
            } else if (ret >= 322.0) {
                level = 1;
            } else {
                level = 0;
            }
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, R600 mode, tmp = " + ret);
			}
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, R600 mode, level = " + level);
			}
		}
		
		return level;
	}

	/**
	 * Same thresholds as UdataCalculateByType; only the RY24 choice differs, taken from
	 * DVRService.getMatchFileNameDVRModel(name) rather than the connected model.
	 */
	private int LocalUdataCalculateByType(int dataX, int dataY, int dataZ, String name) {		
		if (DEBUG) {
			Log.d(TAG, "UdataCalculateByType");
		}
		
		double ret = 0.00;
		int level = 1;
		
		ret = Math.pow(dataX, 2) + Math.pow(dataY, 2) + Math.pow(dataZ, 2);
		if (DVRService.getMatchFileNameDVRModel(name) == DVRInitialCommunication.DVR_MODEL.RY24) {
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, RY24 mode");
			}
			
			double tmp = 1E06 < ret ? ret - 1E06: 1E06 - ret;
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, RY24 mode, tmp = " + tmp);
			}
			
			if (tmp >= 5.12E06) {
				level = 4;
			} else if (tmp >= 4.8E06) {
				level = 3;
			} else if (tmp >= 3.2E06) {
				level = 2;
			} else if (tmp >= 2.4E06) {
				level = 1;
			} else {
				level = 0;
			}
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, RY24 mode, level = " + level);
			}
		} else {
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, R600 mode");
			}
    		ret = Math.pow(ret, 0.5);
            if(ret >= 644.0) {
                level = 4;
            } else if (ret >= 537.0) {
                level = 3;
            } else if (ret >= 429.0) {
                level = 2;
            } else if (ret >= 322.0) {
                level = 1;
            } else {
                level = 0;
            }
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, R600 mode, tmp = " + ret);
			}
			if (DEBUG) {
				Log.d(TAG, "UdataCalculateByType, R600 mode, level = " + level);
			}
		}
		
		return level;
	}
	
	/**
	 * Maps the two-character code at the start of a file-list line: "01"→0, "02"→1, "04"→2,
	 * "08"→3, "10"→4, "20"→5; any other code is logged and gives -1.
	 */
	private int parseDirFromData(String data) {
		int dir = -1;
		if ("01".equals(data)) {
			dir = 0;
		}
		else if ("02".equals(data)) {
			dir = 1;
		}
		else if ("04".equals(data)) {
			dir = 2;
		}
		else if ("08".equals(data)) {
			dir = 3;
		}
		else if ("10".equals(data)) {
			dir = 4;
		}
		else if ("20".equals(data)) {
			dir = 5;
		}
		else {
			Log.e(TAG, "parseDirFromData, error, dirData:" + data);
		}
		
		return dir;
	}
	
    /**
     * Returns true when version1 is not greater than version2, comparing the two-digit fields at
     * characters 0–1, 3–4 and 6–7 as numbers. For example, "01.02.09" against "01.03.00" has equal
     * majors and minor 2 < 3, so true. Empty inputs or inputs of different length return false;
     * non-digits in those fields make parseInt throw.
     */
    public static boolean compareVersion(String version1, String version2) {
    	if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
    		Log.e(TAG, "compareVersion, version1 or version2 is invalid!");
    		return false;
    	}
    	
    	if (version1.length() != version2.length()) {
    		Log.e(TAG, "compareVersion, length of version1 or version2 is wrong!");
    		return false;
    	}
    	
    	if (version1.equals(version2)) {
    		return true;
    	}
    	else {
        	// compare major version number
        	int major2 = Integer.parseInt(version2.substring(0, 2));
        	int major1 = Integer.parseInt(version1.substring(0, 2));
        	// compare minor version number
        	int minor2 = Integer.parseInt(version2.substring(3, 5));
        	int minor1 = Integer.parseInt(version1.substring(3, 5));
        	// compare revision version number
        	int revi2 = Integer.parseInt(version2.substring(6, 8));
        	int revi1 = Integer.parseInt(version1.substring(6, 8));
        	if (major1 > major2)  {
        		return false;
        	}
        	else if (major1 < major2) {
        		return true;
        	}
        	else if (minor1 > minor2) {
        		return false;
        	}
        	else if (minor1 < minor2) {
        		return true;
        	}
        	else {
            	// Equal major and minor with revi1 ≤ revi2 gives true; equal revisions reach this
            	// point only when the strings differ outside the compared digits, such as in the
            	// separators.
            	if (revi1 > revi2) {
            		return false;
            	}
            	else {
            		return true;
            	}
        	}
    	}
    }
    
	/**
	 * Takes the text between the first '(' and the first ')', then a five-character field at
	 * offset. A leading '0' means positive and any other character negative; the next four digits
	 * are the value. For example, "(00123,10456,00980)" at offsets 0, 6 and 12 gives 123, -456 and
	 * 980.
	 */
	public int getGSensorDataByOffset(String data, int offset) {
		// get a quote string between ( and )
		int firstbracket = data.indexOf('(');
		int secondbracket = data.indexOf(')');
		String quoteData = data.substring(firstbracket+1, secondbracket);

		String valueWithoutSign =  quoteData.substring(offset, offset+5);
		
		boolean signIsPlus = valueWithoutSign.substring(0, 1).equals("0");
		int valueNotCalibrated = Integer.parseInt(valueWithoutSign.substring(1, 5));
		int valueCalibrated = signIsPlus ? valueNotCalibrated : valueNotCalibrated * (-1);

		return valueCalibrated;
	}
	
	@Override
	public boolean isRequestValid() {
		if (TextUtils.isEmpty(mHttpRes)) {
			Log.e(TAG, "isRequestValid, mHttpRes is invalid");
			return false;
		}
		
		if (mCommandId.equals("01")) {
			if (DEBUG) {
				Log.d(TAG, "isRequestValid, this is response of COMMAND_ID_QUERY_FILE_LIST");
			}
			
			return isRequestValidOfQueryFileList(mHttpRes);
		}
		else if(mCommandId.equals("0B")) {
			if (DEBUG) {
				Log.d(TAG, "isRequestValid, this is response of COMMAND_ID_QUERY_FILE_UDATA_INFO");
			}
			
			return isRequestValidOfQueryFileUdataInfo(mHttpRes);
		}
		else {
			return super.isRequestValid();
		}
	}

	/**
	 * File count from characters 7–8 of the header line, for example "12" there gives 12; an empty
	 * response returns 0.
	 */
	public int getRequestValidOfQueryFileCount() {
		if (TextUtils.isEmpty(mHttpRes)) {
			Log.e(TAG, "isRequestValidOfQueryFileCount, httpRes is invalid");
			return 0;
		}
		
		String[] filesInLineArray = mHttpRes.split("\\r?\\n");
		String firstLine = filesInLineArray[0];
		
		return Integer.valueOf(firstLine.substring(7, 9));
	}
	
	private boolean isRequestValidOfQueryFileList(String httpRes) {
        if (TextUtils.isEmpty(httpRes)) {
        	Log.e(TAG, "parseResStrFromResponseOfQueryFileList, httpRes is invalid");
        	return false;
        }
        
        String[] filesInLineArray = httpRes.split("\\r?\\n");
        String firstLine = filesInLineArray[0];
        
        // A first line ending in "01" gives 1 and returns true; a non-numeric ending makes
        // Integer.valueOf throw to the caller, because nothing here catches it.
        int httpRequestValid = Integer.valueOf(firstLine.substring(firstLine.length()-2));
        switch (httpRequestValid) {
        case 0:
        	return false;
        case 1:
        	return true;
        default:
        	Log.e(TAG, "isRequestValidOfQueryFileList, httpRequestValid value error:" + httpRequestValid);
        	return false;        		
        }
	}
	
	/**
	 * Parses field 0 of the inherited mData as an int; an empty response also returns 0, the same
	 * value a parsed "00" gives.
	 */
	public int getRequestValidOfPlaybackSnapShot() {
		if (TextUtils.isEmpty(mHttpRes)) {
			Log.e(TAG, "getRequestValidOfPlaybackSnapShot, httpRes is invalid");
			return 0;
		}
		
		return Integer.valueOf(mData.get(0));
	}
	
	private boolean isRequestValidOfQueryFileUdataInfo(String httpRes) {
        if (TextUtils.isEmpty(httpRes)) {
        	Log.e(TAG, "isRequestValidOfQueryFileUdataInfo, httpRes is invalid");
        	return false;
        }
        
        String[] udataInfoArray = httpRes.split("\\r?\\n");
        String firstLine = udataInfoArray[0];
        
        int httpRequestValid = Integer.valueOf(firstLine.substring(firstLine.length()-2));
        switch (httpRequestValid) {
        case 0:
        	return false;
        case 1:
        	return true;
        default:
        	Log.e(TAG, "isRequestValidOfQueryFileUdataInfo, httpRequestValid value error:" + httpRequestValid);
        	return false;        		
        }
	}

	/**
	 * Always 0; the count is available from getRequestValidOfQueryFileCount or from the size of
	 * getFileList.
	 */
	public long getFileCount() {
		return 0;
	}
	
}
