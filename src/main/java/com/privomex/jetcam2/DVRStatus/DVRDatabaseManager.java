/*
 * Keeps a local database of the DVR's file listing in step with the device over HTTP, and offers
 * helpers for downloading photos and thumbnails, building remote paths and storing Wi-Fi
 * passwords. A sync starts with start or reSyncDVRFileList, which posts a file-count query on
 * RequestHandler. A valid count reply posts MSG_SYNC_DVR, which checks readiness and the camera
 * mode and then requests the full file list on a pool thread. The reply is parsed in the
 * background: rows are inserted or refreshed, their ids are collected, and a clean-up thread
 * prunes the rest and broadcasts SYNC_DONE_ACTION. A busy reply re-queries up to
 * SYNC_DVR_BUSY_WAIT_TIMES times before failing. The static SYNC_ONGOING, the retry counter and
 * mCurrentDVRFileIdList are shared across these threads.
 */
package com.privomex.jetcam2.DVRStatus;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestPlayback;
import com.privomex.jetcam2.HttpApi.HttpResponsePlayback;
import com.privomex.jetcam2.NewView.MultiPbDVRFileInfo;
import com.privomex.jetcam2.Tools.FTPUtils.FTPManager;
import com.privomex.jetcam2.Tools.HttpDownloadManager;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the HttpRequestManager callback, so each request issued here comes back through
 * requestFinish or requestFail carrying the action code it was sent with.
 */
public class DVRDatabaseManager implements HttpRequestManager.requestCallback {
    private static final boolean DEBUG = true;
    public static final String DIR_REGULAR_RECORDING = "DCIM";
    public static final String DIR_G_EVENT_RECORDING = "GEVENT";
    public static final String DIR_USER_SAVE_RECORDING = "USERSAVE";
    public static final String DIR_PHOTO = "PHOTO";
    public static final String DIR_TEMP = "TEMP";
    public static final String DIR_PARKING_RECORDING = "PARKING";
    public static final String TAG = "DVRDatabaseManager";

    /**
     * 5*60*1000 = 300000 ms. Within this class it only feeds the log lines in the flags' end(),
     * printed as 300 seconds.
     */
    public static final int SYNC_PERIOD = 5*60*1000;
    /**
     * Static, so it is shared by every instance. It is set true when the count query is actually
     * sent, and set false by success, by syncDVRFail and by any requestFail.
     */
    public static boolean SYNC_ONGOING = false;
    // following action should be received by UI to take action
    public static final String SYNC_BUSY_ACTION = "jet.sync_busy";
    public static final String SYNC_DONE_ACTION = "jet.sync_done";
    /**
     * SYNC_FAIL_ACTION carries one of the negative SYNC_DVR_FAIL_* codes as an int extra under
     * this key.
     */
    public static final String SYNC_FAIL_ACTION = "jet.sync_fail";
    public static final String SYNC_FAIL_ACTION_EXTRA_KEY = "reason";

    public static final int SYNC_DVR_INIT = 0;
    public static final int SYNC_DVR_SUCCESS = 1;
    public static final int SYNC_DVR_BUSY = 2;

    /**
     * Failure reasons are negative so they cannot be confused with the non-negative status codes
     * above.
     */
    public static final int SYNC_DVR_FAIL_DVR_IS_INVALID = -1;
    public static final int SYNC_DVR_FAIL_DVR_MODE_NOT_CAMERA = -2;
    public static final int SYNC_DVR_FAIL_DVR_REFUSE_GET_FILE_LIST = -3;
    public static final int SYNC_DVR_FAIL_DVR_REFUSE_GET_FILE_COUNT = -4;
    public static final int SYNC_DVR_FAIL_DVR_REFUSE_GET_FILE_COUNT_BUSY_TIMEOUT = -5;
    public static final int SYNC_DVR_FAIL_DVR_SDCARD_ERROR = -6;

    /**
     * Both delays are 1000 ms. With SYNC_DVR_BUSY_WAIT_TIMES = 10, a DVR that stays busy is polled
     * about once a second, and the sync fails with code -5 on the eleventh busy reply.
     */
    public static final int SYNC_WAITING_DUE_TO_MODE_CHANGING = 1000*1;
    public static final int SYNC_DVR_BUSY_WAIT_PERIOD = 1000*1;
    public static final int SYNC_DVR_BUSY_WAIT_TIMES = 10;
    /**
     * Remaining busy retries. syncBusyDVR counts it down, and it goes back to 10 on a valid count
     * reply, on success and on syncDVRFail.
     */
    private int mBusySyncRetry;

    private Context mContext;
    /**
     * Per-directory progress flags using the dir codes 0, 1, 2, 3 and 5. Photos have their own
     * flag type because they have no sensor-data step.
     */
    private syncVideoFlag mSyncRegular;
    private syncVideoFlag mSyncCrashing;
    private syncVideoFlag mSyncManual;
    private syncVideoFlag mSyncUserSave;
    private syncPhotoFlag mSyncPhoto;
    private syncVideoFlag mSyncParking;

    private DVRDatabaseHelper mDb;
    private RequestHandler mHandler;
    /**
     * Database row ids that matched the most recent file listing. It is cleared at the start of
     * every list parse and read by the pruning and photo passes.
     */
    private ArrayList<Long> mCurrentDVRFileIdList;
    /**
     * Queue of rows that still lack sensor data. Only its head is requested at a time.
     */
    private ArrayList<NameAndColumnData> mNameAndGSensorData;
    private UpdateCallback mUpdateCallback;
    private HttpRequestManager mHttpRequestManager;

    /**
     * Each code is passed to HttpRequestManager.request and handed back unchanged to requestFinish
     * or requestFail, which switch on it.
     */
    public static final int ACTION_QUERY_FILE_LIST_DCIM = 0;
    public static final int ACTION_QUERY_FILE_LIST_GEVENT = 1;
    public static final int ACTION_QUERY_FILE_LIST_MANUAL = 2;
    public static final int ACTION_QUERY_FILE_LIST_USER_SAVE = 3;
    public static final int ACTION_QUERY_FILE_LIST_PHOTO = 4;
    public static final int ACTION_QUERY_FILE_LIST_PARKING = 5;
    public static final int ACTION_QUERY_G_SENSOR_DATA = 6;
    public static final int ACTION_QUERY_FILE_LIST_ALL = 7;
    public static final int ACTION_QUERY_FILE_COUNT_ALL = 8;
    public static final int ACTION_QUERY_BAD_URL = 1000;

    @Override
    public void requestFinish(int action, String response) {
        switch (action){
            // The per-directory list actions have no body of their own and fall through to the ALL
            // branch, so every file-list reply is parsed the same way.
            case ACTION_QUERY_FILE_LIST_DCIM:

            case ACTION_QUERY_FILE_LIST_GEVENT:
            case ACTION_QUERY_FILE_LIST_MANUAL:
            case ACTION_QUERY_FILE_LIST_USER_SAVE:
            case ACTION_QUERY_FILE_LIST_PHOTO:
            case ACTION_QUERY_FILE_LIST_PARKING:

            case ACTION_QUERY_FILE_LIST_ALL:
                // The parse writes to the database, so it runs on the thread-pool executor instead
                // of the callback thread. Any action code not listed here is ignored.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        if (DEBUG)
                            Log.v(TAG, "requestFinish, call handleResultOfGettingFileListByHttp");
                        handleResultOfGettingFileListByHttp(action, response);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            // Sensor-data and count replies are handled directly on the callback thread.
            case ACTION_QUERY_G_SENSOR_DATA:
                handleResultOfGettingGSensorDataByHttp(response);
                break;
            case ACTION_QUERY_FILE_COUNT_ALL:
                if (DEBUG)
                    Log.v(TAG, "requestFinish, ACTION_QUERY_FILE_COUNT_ALL, response = " + response);
                handleResultOfGettingFileCountByHttp(response);
                break;
        }
    }

    @Override
    public void requestFail(int action, String response) {
        // Any failed request, including a sensor-data query, ends the sync and reports code -1
        // whatever the action was. Unlike syncDVRFail, it leaves mBusySyncRetry as it stands.
        SYNC_ONGOING = false;
        ReceiverBroadcastController.sendIntExtraBroadcast(mContext, SYNC_FAIL_ACTION, SYNC_FAIL_ACTION_EXTRA_KEY,
                SYNC_DVR_FAIL_DVR_IS_INVALID);

        switch (action){
            case ACTION_QUERY_FILE_LIST_DCIM:
                Log.e(TAG, "requestFail, ACTION_QUERY_FILE_LIST_DCIM");
                break;
            case ACTION_QUERY_FILE_LIST_GEVENT:
                Log.e(TAG, "requestFail, ACTION_QUERY_FILE_LIST_GEVENT");
                break;
            case ACTION_QUERY_FILE_LIST_MANUAL:
                Log.e(TAG, "requestFail, ACTION_QUERY_FILE_LIST_MANUAL");
                break;
            case ACTION_QUERY_FILE_LIST_USER_SAVE:
                Log.e(TAG, "requestFail, ACTION_QUERY_FILE_LIST_USER_SAVE");
                break;
            case ACTION_QUERY_FILE_LIST_PHOTO:
                Log.e(TAG, "requestFail, ACTION_QUERY_FILE_LIST_PHOTO");
                break;
            case ACTION_QUERY_FILE_LIST_PARKING:
                Log.e(TAG, "requestFail, ACTION_QUERY_FILE_LIST_PARKING");
                break;
            case ACTION_QUERY_G_SENSOR_DATA:
                Log.e(TAG, "requestFail, ACTION_QUERY_G_SENSOR_DATA");
                // Dropping the whole queue means the next syncGSensorDataByHttp finds nothing to
                // ask for.
                if (mNameAndGSensorData != null){
                    mNameAndGSensorData.clear();
                }
                break;
            case ACTION_QUERY_FILE_COUNT_ALL:
                Log.e(TAG, "requestFail, ACTION_QUERY_FILE_COUNT_ALL");
                break;
        }
    }

    /**
     * Listener supplied by the owner and stored at construction. Files are identified by their
     * database row id.
     */
    public interface UpdateCallback{
        void UpdateVideoThumbnailCompleteOne(long fileId);
        void UpdatePhotoCompleteOne(long fileId);
    }

    public DVRDatabaseManager(Context _context, UpdateCallback _updateCallback){
        mContext = _context;
        mUpdateCallback = _updateCallback;
        // Handler() with no Looper binds to the constructing thread's Looper, so this must be
        // built on a thread that has one. Every MSG_* then runs on that thread.
        mHandler = new RequestHandler();
        mHttpRequestManager = new HttpRequestManager(this);
        mDb = new DVRDatabaseHelper(mContext);
        mCurrentDVRFileIdList = new ArrayList<Long>();
        mBusySyncRetry = SYNC_DVR_BUSY_WAIT_TIMES;
        // Fresh flags have no start time, so isSyncOnGoing reports false until some flag is
        // started.
        resetSyncFlags();
    }

    //----------------------------------------------------------------------------------------------

    public void start(){
        syncDVR(SYNC_WAITING_DUE_TO_MODE_CHANGING);
    }

    /**
     * The hasMessages check stops duplicates. For example, if start and reSyncDVRFileList are both
     * called within the 1000 ms delay, only one count query is posted.
     */
    private void syncDVR(long delayMSec){
        if (!mHandler.hasMessages(RequestHandler.MSG_QUERY_FILE_COUNT)) {
            Log.d(TAG, "syncDVR");
            mHandler.sendEmptyMessageDelayed(RequestHandler.MSG_QUERY_FILE_COUNT, delayMSec);
        }
    }

    /**
     * Resetting the retry budget here gives the next busy episode all 10 attempts again.
     */
    private void syncDVRSuccess(){
        SYNC_ONGOING = false;
        mBusySyncRetry = SYNC_DVR_BUSY_WAIT_TIMES;
        ReceiverBroadcastController.sendBroadcast(mContext, SYNC_DONE_ACTION);
    }

    private void syncDVRFail(int reason){
        SYNC_ONGOING = false;
        mBusySyncRetry = SYNC_DVR_BUSY_WAIT_TIMES;
        ReceiverBroadcastController.sendIntExtraBroadcast(mContext, SYNC_FAIL_ACTION, SYNC_FAIL_ACTION_EXTRA_KEY,
                reason);
    }

    /**
     * Broadcasts busy on every busy reply. If a count query is already queued, nothing new is
     * posted and the counter is not decremented. Trace: the counter falls 10→0 over ten busy
     * replies, and the eleventh reaches the else branch and fails.
     */
    private void syncBusyDVR(){
        ReceiverBroadcastController.sendBroadcast(mContext, SYNC_BUSY_ACTION);

        Log.e(TAG, "syncBusyDVR, mBusySyncRetry:" + mBusySyncRetry);
        if (mBusySyncRetry > 0){
            // if DVR is busy, query the file count again after SYNC_DVR_BUSY_WAIT_PERIOD
            if (!mHandler.hasMessages(RequestHandler.MSG_QUERY_FILE_COUNT)){
                mHandler.sendEmptyMessageDelayed(RequestHandler.MSG_QUERY_FILE_COUNT, SYNC_DVR_BUSY_WAIT_PERIOD);
                mBusySyncRetry--;
            }
        } else {
            Log.e(TAG, "syncBusyDVR, retry timeout!!!");
            syncDVRFail(SYNC_DVR_FAIL_DVR_REFUSE_GET_FILE_COUNT_BUSY_TIMEOUT);
        }
    }

    /**
     * Sends without delay but still dedups, so repeated calls while a message is pending collapse
     * into one.
     */
    private void syncGSensorData() {
        if (!mHandler.hasMessages(RequestHandler.MSG_SYNC_G_SENSOR_DATA)){
            mHandler.sendEmptyMessage(RequestHandler.MSG_SYNC_G_SENSOR_DATA);
        }
    }

    private void syncFileStructureByHttp() {
        Log.d(TAG, "syncFileStructureByHttp, start sync video of all");
        // Called from a pool thread. Its reply arrives in requestFinish as
        // ACTION_QUERY_FILE_LIST_ALL.
        mHttpRequestManager.request(ACTION_QUERY_FILE_LIST_ALL, HttpRequestPlayback.getAllFileListUrl());
    }

    /**
     * Sequences the sync: MSG_QUERY_FILE_COUNT leads to MSG_SYNC_DVR once the count reply is
     * valid. MSG_SYNC_G_SENSOR_DATA is posted separately by syncGSensorData.
     */
    private class RequestHandler extends Handler {

        public static final int MSG_QUERY_FILE_COUNT = 0;
        public static final int MSG_SYNC_DVR = 1;
        public static final int MSG_SYNC_G_SENSOR_DATA = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYNC_DVR:
                    // If DVRService reports the DVR cannot take requests, the sync ends with code
                    // -1 and no list request is sent.
                    if (DVRService.ableToSendRequestToDVR()) {

                        Log.d(TAG, "RequestHandler, MSG_SYNC_DVR");

                        // The mode the DVR must be in depends on the model: RY24 needs "01" and
                        // the others need "03". A mismatch ends the sync with code -2.
                        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                            if (DVRService.CURRENT_DVR_MODE.equals("01")) {
                                // The list request is issued off the handler thread.
                                new AsyncTask<Void, Void, String>() {
                                    @Override
                                    protected String doInBackground(Void... params) {
                                        syncFileStructureByHttp();
                                        return null;
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } else {
                                Log.v(TAG, "RequestHandler, MSG_SYNC_DVR, current mode is not right, do not syncFileStructureByHttp");
                                syncDVRFail(SYNC_DVR_FAIL_DVR_MODE_NOT_CAMERA);
                            }



                        } else {
                            if (DVRService.CURRENT_DVR_MODE.equals("03")) {
                                new AsyncTask<Void, Void, String>() {
                                    @Override
                                    protected String doInBackground(Void... params) {
                                        syncFileStructureByHttp();
                                        return null;
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } else {
                                Log.v(TAG, "RequestHandler, MSG_SYNC_DVR, current mode is not right, do not syncFileStructureByHttp");
                                syncDVRFail(SYNC_DVR_FAIL_DVR_MODE_NOT_CAMERA);
                            }
                        }

                    } else {
                        Log.d(TAG, "RequestHandler, MSG_SYNC_DVR, DVR is not ready, do not call syncFileStructureByHttp");
                        syncDVRFail(SYNC_DVR_FAIL_DVR_IS_INVALID);
                    }
                    break;
                case MSG_QUERY_FILE_COUNT:
                    Log.d(TAG, "RequestHandler, MSG_QUERY_FILE_COUNT");
                    // The flag is raised only when the query is sent, not when it is scheduled, so
                    // it stays false during the initial delay.
                    SYNC_ONGOING = true;
                    mHttpRequestManager.request(ACTION_QUERY_FILE_COUNT_ALL, HttpRequestPlayback.getFileCountUrl());
                    break;
                case MSG_SYNC_G_SENSOR_DATA:
                    if (DVRService.ableToSendRequestToDVR()) {
                        // If the DVR is not ready, the message is dropped and the queue is left
                        // untouched, so a later post can retry.
                        syncGSensorDataByHttp();
                    } else {
                        Log.d(TAG, "RequestHandler, MSG_SYNC_G_SENSOR_DATA, DVR is not ready,do not call syncGSensorDataByHttp");
                    }
                    break;
            }
        }
    }

    /**
     * Maps the validity code of the count reply: 1 moves on to the list sync, 2 retries through
     * syncBusyDVR, and 0 or any other value fails with code -4.
     */
    private void handleResultOfGettingFileCountByHttp(String response) {
        HttpResponsePlayback httpPlaybackResponse = new HttpResponsePlayback(response);
        int httpRequestValid = httpPlaybackResponse.getRequestValidOfQueryFileCount();

        switch (httpRequestValid) {
            case 1: // REQUEST_VALID
                if (DEBUG) {
                    Log.d(TAG, "handleResultOfGettingFileCountByHttp, REQUEST_VALID");
                }
                // A valid reply restores the full retry budget, so earlier busy replies do not
                // count against a later sync.
                mBusySyncRetry = SYNC_DVR_BUSY_WAIT_TIMES;
                if (!mHandler.hasMessages(RequestHandler.MSG_SYNC_DVR)) {
                    mHandler.sendEmptyMessage(RequestHandler.MSG_SYNC_DVR);
                }
                break;
            case 0: // REQUEST_INVALID
                Log.e(TAG, "handleResultOfGettingFileCountByHttp, REQUEST_INVALID!!");
                syncDVRFail(SYNC_DVR_FAIL_DVR_REFUSE_GET_FILE_COUNT);
                break;
            case 2: // REQUEST_BUSY
                Log.w(TAG, "handleResultOfGettingFileCountByHttp, REQUEST_BUSY");
                syncBusyDVR();
                break;
            default:
                Log.e(TAG, "handleResultOfGettingFileCountByHttp, httpRequestValid value error:" + httpRequestValid);
                syncDVRFail(SYNC_DVR_FAIL_DVR_REFUSE_GET_FILE_COUNT);
                break;
        }
    }

    /**
     * Runs on a pool thread. It rebuilds mCurrentDVRFileIdList from the listing so that the
     * clean-up step knows which rows are still on the device.
     */
    private void handleResultOfGettingFileListByHttp(int action, String response){
        HttpResponsePlayback httpPlaybackResponse = new HttpResponsePlayback(response);
        boolean isRequestValid = httpPlaybackResponse.isRequestValid();

        if (!isRequestValid){
            Log.e(TAG, "handleResultOfGettingFileListByHttp, request fail!!");
            // An invalid list reply ends the sync with code -3, and the id list is left as it was.
            syncDVRFail(SYNC_DVR_FAIL_DVR_REFUSE_GET_FILE_LIST);
            return;
        }

        ArrayList<MultiPbDVRFileInfo> fileList = httpPlaybackResponse.getFileList();
        long newId = 0;
        // Cleared before the rebuild so that ids from an earlier listing cannot keep rows alive.
        mCurrentDVRFileIdList.clear();

        if (fileList != null && fileList.size() != 0) {
            Log.d(TAG, "handleResultOfGettingFileListByHttp, fileList size:" + fileList.size());
        } else {
            Log.w(TAG, "handleResultOfGettingFileListByHttp, getFileList is empty!");
            // A null or empty listing goes straight to the clean-up step with an empty id list,
            // which then reports success.
            checkAndUpdateEmptyColumnData();
            return;
        }

        int insertNewFile = 0;

        for (MultiPbDVRFileInfo file : fileList) {
            // The lookup uses the directory and the file name. A positive id means the row already
            // exists.
            long id = mDb.isFileExist(file.dir, file.fileName);
            if (id > 0) {
                Log.d(TAG, "handleResultOfGettingFileListByHttp, file:" + file.fileName +
                        " has been inserted to db, check next file");
                mCurrentDVRFileIdList.add(id);
                // An existing file's response index and folder type are refreshed because they
                // come from this listing. If the update fails, it is only logged and the id is
                // still kept.
                if (!mDb.updateFileResponseIndex(id, file.responseIndex, file.folderType)) {
                    Log.e(TAG, "handleResultOfGettingFileListByHttp, updateFileResponseIndex fail, file name:" +
                            file.fileName + ", id:"+id+", responseIndex:" + file.responseIndex);
                }
                continue;
            } else {
                Log.d(TAG, "handleResultOfGettingFileListByHttp, file:" + file.fileName +
                        " has not been inserted to db.");
            }

            // Taken from the character before the extension, for example "REC0001M.MP4" gives 1
            // and "REC0001S.MP4" gives 2.
            int camera_srouce_from_name = getCameraSrcFromName(file.fileName);
            newId = mDb.insertFile(file.dir, null, file.fileName, file.type, 0, null, camera_srouce_from_name,
                    file.responseIndex, file.folderType);
            // A failed insert, returning 0 or less, is not added to the id list, so the pruning
            // pass does not see it as present.
            if (newId > 0) {
                Log.d(TAG, "handleResultOfGettingFileListByHttp, insert success, newId:" + newId);
                insertNewFile++;
                mCurrentDVRFileIdList.add(newId);
            } else {
                Log.e(TAG, "handleResultOfGettingFileListByHttp, insert fail.");
            }
        }
        Log.d(TAG, "handleResultOfGettingFileListByHttp, mCurrentDVRFileIdList size:" + mCurrentDVRFileIdList.size());
        Iterator<Long> iterator = mCurrentDVRFileIdList.iterator();

        while (iterator.hasNext()){
            Log.e(TAG, "handleResultOfGettingFileListByHttp, id:" + iterator.next());
        }

        if (DEBUG) {
            Log.v(TAG, "handleResultOfGettingFileListByHttp, there are " + insertNewFile + " new file inserted successfully");
        }

        checkAndUpdateEmptyColumnData();
    }

    private void handleResultOfGettingGSensorDataByHttp(String response){
        HttpResponsePlayback httpPlaybackResponse = new HttpResponsePlayback(response);
        boolean isRequestValid = httpPlaybackResponse.isRequestValid();

        // An invalid reply returns quietly and leaves the queue head in place.
        if (!isRequestValid){
            Log.e(TAG, "handleResultOfGettingGSensorDataByHttp, request fail!!");
            return;
        }

        httpPlaybackResponse.getQueryFileUdataInformation();
    }

    /**
     * Works out which video directories still have queued sensor-data work. Every started flag
     * with nothing queued for its dir is marked as done with that step. Dir 4 falls to default and
     * is ignored.
     */
    private void checkNameAndGSensorDataForSyncGSensorDataEnd(){
        // syncGSensorDataEnd() maybe missed, here re-check
        boolean hasRegularDir = false;
        boolean hasCrashingDir = false;
        boolean hasManualDir = false;
        boolean hasUserSaveDir = false;
        boolean hasParkingDir = false;

        if (mNameAndGSensorData != null && mNameAndGSensorData.size() > 0){
            for(NameAndColumnData oneData : mNameAndGSensorData){
                switch (oneData.dir){
                    case 0:
                        hasRegularDir = true;
                        break;
                    case 1:
                        hasCrashingDir = true;
                        break;
                    case 2:
                        hasManualDir = true;
                        break;
                    case 3:
                        hasUserSaveDir = true;
                        break;
                    case 5:
                        hasParkingDir = true;
                        break;
                    default:
                        break;
                }
            }
        }

        if (mSyncRegular.onGoing() == true && !hasRegularDir){
            mSyncRegular.syncGSensorDataEnd();
        }
        if (mSyncCrashing.onGoing() == true && !hasCrashingDir){
            mSyncCrashing.syncGSensorDataEnd();
        }
        if (mSyncManual.onGoing() == true && !hasManualDir){
            mSyncManual.syncGSensorDataEnd();
        }
        if (mSyncUserSave.onGoing() == true && !hasUserSaveDir){
            mSyncUserSave.syncGSensorDataEnd();
        }
        if (mSyncParking.onGoing() == true && !hasParkingDir){
            mSyncParking.syncGSensorDataEnd();
        }
    }

    //----------------------------------------------------------------------------------------------

    public static int getFileTypeFromName(String fileFullPath) {
        // Returns 1 for video, 2 for photo and 0 otherwise. The extension, dot included, is
        // compared case-insensitively.
        int fileType = 0;

        int subNameIndex = fileFullPath.lastIndexOf(".");
        // lastIndexOf gives -1 when there is no dot and 0 for a name that starts with one. Both
        // return 0, for example "README" → 0 and ".MP4" → 0.
        if (subNameIndex <= 0) {
            Log.e(TAG, "getFileTypeFromName, subNameIndex is invalid!!!");
            return fileType;
        }
        String subString = fileFullPath.substring(subNameIndex);
        if (".MP4".equalsIgnoreCase(subString)) {
            // video
            fileType = 1;
        } else if (".JPG".equalsIgnoreCase(subString)) {
            // photo
            fileType = 2;
        } else {
            if (DEBUG)
                Log.e(TAG, "getFileTypeFromName, this file is not video or picture!");
        }

        return fileType;
    }

    public static int getCameraSrcFromName(String fileFullPath) {
        // Returns 1 for 'M', 2 for 'S' and 0 for any other character.
        int cameraSrc = 0;

        // Takes the single character just before the last dot. A name with no dot, or with the dot
        // first, makes the begin index negative, and substring throws
        // StringIndexOutOfBoundsException.
        String subString = fileFullPath.substring(fileFullPath.lastIndexOf(".") - 1, fileFullPath.lastIndexOf("."));
        if ("M".equalsIgnoreCase(subString)) {
            // front camera
            cameraSrc = 1;
        } else if ("S".equalsIgnoreCase(subString)) {
            // rear camera
            cameraSrc = 2;
        } else {
            Log.e(TAG, "getCameraSrcFromName, this file's camera source char is invalid!");
        }

        return cameraSrc;
    }

    private void checkAndUpdateEmptyColumnData() {
        Log.d(TAG, "checkAndUpdateEmptyColumnData start");

        // The copy keeps this worker independent of the next list parse, which clears and refills
        // mCurrentDVRFileIdList while the thread may still be running.
        final ArrayList<Long> currentIdList = new ArrayList<Long>(mCurrentDVRFileIdList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Pruning runs first and the success broadcast last, so receivers of
                // SYNC_DONE_ACTION see the database already trimmed to the listing.
                checkAndRemoveNoExistFile(currentIdList);
                checkAndUpdateShortName();
                checkAndUpdateSize();
                checkAndUpdateCreatedTime();

                Log.e(TAG, "sync complete, broadcast SYNC_DONE_ACTION");
                syncDVRSuccess();
            }
        }).start();
    }

    private void checkAndRemoveNoExistFile(ArrayList<Long> idList) {
        mDb.checkAndRemoveNoExistFile(idList);
    }

    /**
     * Tracks two steps per directory, sensor data and thumbnails, which may finish in either
     * order. end() runs only after both are marked. Trace: start → syncGSensorDataEnd (thumbnail
     * still false, nothing happens) → syncThumbnailEnd → end → onGoing false.
     */
    private class syncVideoFlag {
        public boolean checkAndUpdateGSensorData;
        public boolean checkAndUpdateVideoThumbnail;
        String startDateTimeString;
        String endDateTimeString;
        int dir;

        public syncVideoFlag(int _dir) {
            dir = _dir;
            checkAndUpdateGSensorData = false;
            checkAndUpdateVideoThumbnail = false;
            startDateTimeString = null;
            endDateTimeString = null;
        }

        /**
         * Clears both step marks so that a restarted flag needs both steps again.
         */
        public void start() {
            checkAndUpdateGSensorData = false;
            checkAndUpdateVideoThumbnail = false;
            // Uses the default locale format. The text serves as the "started" marker read by
            // onGoing, as well as for logs.
            startDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            Log.d(TAG, "sync video in dir(" + dir + ") start:" + startDateTimeString);
        }

        public void syncGSensorDataEnd() {
            checkAndUpdateGSensorData = true;
            if (checkAndUpdateVideoThumbnail == true) {
                end();
            }
        }

        public void syncThumbnailEnd() {
            checkAndUpdateVideoThumbnail = true;
            if (checkAndUpdateGSensorData == true) {
                end();
            }
        }

        public void end() {
            startDateTimeString = null;
            endDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            Log.d(TAG, "sync video in dir(" + dir + ") end:" + endDateTimeString);
            // Checks every flag, including this one, which end() has just cleared. Only a log line
            // depends on the result.
            if (isSyncOnGoing() == false) {
                Log.d(TAG, "all sync end, start next syncDVR after:" + (SYNC_PERIOD / 1000) + " seconds");
            }
        }

        /**
         * A non-empty start time means started and not yet ended. A null start time, as after
         * construction or end(), means idle.
         */
        public boolean onGoing() {
            if (TextUtils.isEmpty(startDateTimeString) == false) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Single-step counterpart for photos. end() alone clears the started state.
     */
    private class syncPhotoFlag {
        String startDateTimeString;
        String endDateTimeString;

        public syncPhotoFlag() {
            startDateTimeString = null;
            endDateTimeString = null;
        }

        public void start() {
            startDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            Log.d(TAG, "sync photo start:" + startDateTimeString);

        }

        public void end() {
            startDateTimeString = null;
            endDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            Log.d(TAG, "sync photo end:" + endDateTimeString);
            if (isSyncOnGoing() == false) {
                Log.d(TAG, "all sync end, start next syncDVR after:" + (SYNC_PERIOD / 1000) + " seconds");
            }
        }

        public boolean onGoing() {
            if (TextUtils.isEmpty(startDateTimeString) == false) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Row id, dir code and remote file name of a row waiting for work.
     */
    private class NameAndColumnData {
        public String fileName;
        long id;
        int dir;

        public NameAndColumnData(long _id, int _dir, String _name) {
            id = _id;
            dir = _dir;
            fileName = _name;
        }
    }

    private void checkAndUpdateShortName() {

    }

    private void checkAndUpdateSize() {

    }

    private void checkAndUpdateCreatedTime() {

    }

    /**
     * Appends instead of replacing, so calls for several dirs build one shared queue. The cursor
     * is closed whether or not it had rows, and MSG_SYNC_G_SENSOR_DATA is then posted.
     */
    private void checkAndUpdateGSensorData(int dir) {
        if (mNameAndGSensorData == null) {
            mNameAndGSensorData = new ArrayList<DVRDatabaseManager.NameAndColumnData>();
        }
        Cursor c = mDb.getEmptyGSensorDataFiles(dir);
        if (c != null && c.moveToFirst()) {
            do {
                // The id is read as an int and widened into the long field.
                int id = c.getInt(c.getColumnIndex("id"));
                String name = c.getString(c.getColumnIndex("file_name_long"));
                mNameAndGSensorData.add(new NameAndColumnData(id, dir, name));
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        syncGSensorData();
    }

    /**
     * A null or empty payload returns false without touching the database.
     */
    public boolean insertGSensorDataByHttpResponse(String keyValue, String gSensorData) {
        boolean result = false;
        if (!TextUtils.isEmpty(gSensorData)) {
            result = mDb.insertGSensorDataByHttpResponse(keyValue, gSensorData);
        } else {
            Log.e(TAG, "insertGSensorData, gSensorData is invalid!!");
        }
        return result;
    }

    /**
     * A null or empty key returns null without a database lookup.
     */
    public String getGSensorDataOfHttpResponse(String keyValue) {
        String result = null;
        if (!TextUtils.isEmpty(keyValue)) {
            result = mDb.getGSensorDataOfHttpResponse(keyValue);
        } else {
            Log.e(TAG, "insertGSensorData, fileName is invalid!!");
        }
        return result;
    }

    /**
     * Requests only the queue head's data, and the head is not removed here. A null or empty queue
     * sends nothing.
     */
    private void syncGSensorDataByHttp() {
        if (mNameAndGSensorData == null || mNameAndGSensorData.size() <= 0) {
            return;
        }
        int dir = mNameAndGSensorData.get(0).dir;
        String filePath = mNameAndGSensorData.get(0).fileName;
        mHttpRequestManager.request(ACTION_QUERY_G_SENSOR_DATA, HttpRequestPlayback.queryFileUdataInformationUrl(dir, filePath));
    }

    private void checkAndUpdatePhoto(final int dir) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "checkAndUpdatePhoto, start, dir:" + dir);

                // Collects photo rows from the latest listing (their id is in
                // mCurrentDVRFileIdList) that have no cache file named "<id>.JPG" in the app cache
                // directory.
                ArrayList<NameAndColumnData> nameAndPhoto = new ArrayList<NameAndColumnData>();
                Cursor noThumbnail = mDb.getAllPhotos();
                if (noThumbnail != null && noThumbnail.moveToFirst()) {
                    do {
                        // Because id is a long, contains boxes it to Long and compares it by value
                        // with the list's entries.
                        long id = noThumbnail.getInt(noThumbnail.getColumnIndex("id"));
                        if (mCurrentDVRFileIdList.contains(id)) {
                            String name = noThumbnail.getString(noThumbnail.getColumnIndex("file_name_long"));
                            File photoCache = new File(mContext.getCacheDir(), id + ".JPG");
                            if (photoCache.exists()) {
                                if (DEBUG)
                                    Log.d(TAG, "checkAndUpdatePhoto, find file:" + name + "(id:" + id + ")");
                            } else {
                                if (DEBUG)
                                    Log.d(TAG, "checkAndUpdatePhoto, cannot find file:" + name + "(id:" + id + ")");
                                // Dir code 4 is the photo dir, matching getDirPath.
                                nameAndPhoto.add(new NameAndColumnData(id, 4, name));
                            }
                        }
                    } while (noThumbnail.moveToNext());
                }
                if (noThumbnail != null) {
                    noThumbnail.close();
                }

                if (DEBUG)
                    Log.d(TAG, "checkAndUpdatePhoto, nameAndPhoto size:" + nameAndPhoto.size());
                do {
                    String localPath = nameAndPhoto.get(0).id + ".JPG";
                    if (DEBUG) {
                        Log.d(TAG, "checkAndUpdatePhoto, download file:" + nameAndPhoto.get(0).fileName);
                    }
                    FTPManager ftpManager = new FTPManager();

                    Log.d(TAG, "checkAndUpdatePhoto, ICATCH_FTP_READY is true");
                    String fileName = "/" + DIR_PHOTO + "/" + nameAndPhoto.get(0).fileName;

                    nameAndPhoto.remove(0);
                } while (nameAndPhoto.size() > 0);

                if (mSyncPhoto != null) {
                    Log.d(TAG, "checkAndUpdatePhoto, sync photo finish");
                    mSyncPhoto = null;
                }
                Log.v(TAG, "checkAndUpdatePhoto, end, dir:" + dir);
            }
        }).start();
    }

    /**
     * Downloads over FTP from "PHOTO/<fileName>". Both branches return FTPManager's result
     * unchanged, and only the log line differs.
     */
    public boolean downloadPhotoToCache(String fileName, File to) {
        if (DEBUG)
            Log.d(TAG, "downloadPhotoToCache, picName:" + fileName);

        FTPManager ftpManager = new FTPManager();
        String remotePath = getPhotoDirPath() + "/" + fileName;
        if (DEBUG)
            Log.d(TAG, "downloadPhotoToCache, from:" + remotePath + ", to:" + to.getPath());

        boolean ret = ftpManager.downloadFile(remotePath, to);
        if (ret) {
            if (DEBUG) {
                Log.d(TAG, "downloadPhotoToCache, manager.downloadFile success.");
            }
            return ret;
        } else {
            if (DEBUG) {
                Log.e(TAG, "downloadPhotoToCache, manager.downloadFile fail.");
            }
            return ret;
        }

    }

    /**
     * For RY24, the front or rear camera is chosen by whether the name contains DVRService's
     * front-image marker. isThumbnail then picks Thumbnail/A|B or PHOTO/A|B under DVR_RY24_URL.
     * Other models use "Thumbnail/<fileName>".
     */
    public boolean downloadPhotoToCacheByHttp(String fileName, File to, boolean isThumbnail) {
        if (DEBUG)
            Log.d(TAG, "downloadPhotoToCacheByHttp, picName:" + fileName);

        String remotePath = "";
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            boolean isFrontCam = fileName.contains(DVRService.DVR_RY24_NORMAL_IMAGE_FRONT);
            if (isThumbnail) {
                remotePath = DVRInitialCommunication.DVR_RY24_URL + getRY24ThumbnailDirPath(isFrontCam) + "/" + fileName;
            } else {
                remotePath = DVRInitialCommunication.DVR_RY24_URL + getRY24PHOTODirPath(isFrontCam) + "/" + fileName;
            }
        } else {
            remotePath = getVideoThumbnailDirPath() + "/" + fileName;
        }
        if (DEBUG)
            Log.d(TAG, "downloadPhotoToCacheByHttp, from:" + remotePath + ", to:" + to.getPath());

        boolean temp = false;
        HttpURLConnection conn = null;
        InputStream inputstream = null;
        FileOutputStream fos = null;
        try {
            conn = (HttpURLConnection) new URL(remotePath).openConnection();
            // A 3000 ms limit on establishing the connection.
            conn.setConnectTimeout(3000);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            inputstream = conn.getInputStream();
            // The whole body is buffered in memory first, so a failed read throws before the
            // target file is created or opened.
            byte data[] = readInputStream(inputstream);
            // If the target has no parent directory, getParentFile returns null, and the resulting
            // exception is caught and reported as false.
            if (!to.getParentFile().exists()) {
                to.getParentFile().mkdirs();
            }
            // createNewFile returns false if the file already exists. FileOutputStream then
            // truncates it, so an old copy is overwritten.
            to.createNewFile();
            fos = new FileOutputStream(to);
            fos.write(data);
            if (fos != null) {
                fos.close();
            }
            if (inputstream != null) {
                inputstream.close();
            }
            // Set only after every step succeeded. Any exception leaves it false, and the finally
            // block still closes the streams and disconnects.
            temp = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            HttpDownloadManager.closeQuietly(fos);
            HttpDownloadManager.closeQuietly(inputstream);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return temp;
    }

    /**
     * Same HTTP download as the photo variant, but it first derives the thumbnail name from a
     * video name and chooses among the video thumbnail folders.
     */
    public boolean downloadVideoThumbnailToCacheByHttp(String fileName, File to) {
        if (DEBUG)
            Log.d(TAG, "downloadVideoThumbnailToCacheByHttp, videoName:" + fileName);

        // Replaces the last four characters, for example "REC0001M.MP4" → "REC0001M.jpg". A name
        // shorter than 4 characters throws before the try block.
        String videoName = fileName.substring(0, fileName.length() - 4) + ".jpg";

        String remotePath = "";
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            // Front camera if the name carries either the normal-video or the parking-video front
            // marker from DVRService.
            boolean isFrontCam = videoName.contains(DVRService.DVR_RY24_NORMAL_VIDEO_FRONT) || videoName.contains(DVRService.DVR_RY24_PARKING_VIDEO_FRONT);
            remotePath = DVRInitialCommunication.DVR_RY24_URL + getRY24VideoThumbnailDirPath(isFrontCam) + "/" + videoName;
        } else {
            remotePath = getVideoThumbnailDirPath() + "/" + videoName;
        }
        if (DEBUG)
            Log.d(TAG, "downloadVideoThumbnailToCacheByHttp, from:" + remotePath + ", to:" + to.getPath());

        boolean temp = false;
        HttpURLConnection conn = null;
        InputStream inputstream = null;
        FileOutputStream fos = null;
        try {
            conn = (HttpURLConnection) new URL(remotePath).openConnection();
            conn.setConnectTimeout(3000);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            inputstream = conn.getInputStream();
            byte data[] = readInputStream(inputstream);
            if (!to.getParentFile().exists()) {
                to.getParentFile().mkdirs();
            }
            to.createNewFile();
            fos = new FileOutputStream(to);
            fos.write(data);
            if (fos != null) {
                fos.close();
            }
            if (inputstream != null) {
                inputstream.close();
            }
            temp = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            HttpDownloadManager.closeQuietly(fos);
            HttpDownloadManager.closeQuietly(inputstream);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return temp;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and returns everything as one
     * array. An empty stream gives an empty array, and the input stream is left open for the
     * caller.
     */
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    /**
     * FTP variant that uses an uppercase ".JPG" name and no base URL. Unlike the HTTP variant, for
     * RY24 only the normal-video front marker decides the front camera.
     */
    public boolean downloadVideoThumbnailToCache(String videoName, File to) {
        if (DEBUG)
            Log.d(TAG, "downloadVideoThumbnailToCache, videoName:" + videoName);

        String picName = videoName.substring(0, videoName.length() - 4) + ".JPG";

        FTPManager ftpManager = new FTPManager();
        String remotePath = "";
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            boolean isFrontCam = picName.contains(DVRService.DVR_RY24_NORMAL_VIDEO_FRONT);
            remotePath = getRY24VideoThumbnailDirPath(isFrontCam) + "/" + picName;
        } else {
            remotePath = getVideoThumbnailDirPath() + "/" + picName;
        }
        if (DEBUG)
            Log.d(TAG, "downloadVideoThumbnailToCache, from:" + remotePath + ", to:" + to.getPath());

        boolean ret = ftpManager.downloadFile(remotePath, to);
        if (ret) {
            if (DEBUG) {
                Log.d(TAG, "downloadVideoThumbnailToCache, manager.downloadFile success.");
            }
            return ret;
        } else {
            if (DEBUG) {
                Log.e(TAG, "downloadVideoThumbnailToCache, manager.downloadFile fail.");
            }
            return ret;
        }

    }

    /**
     * True while any of the six flags has started and not ended.
     */
    public boolean isSyncOnGoing() {
        if (mSyncRegular.onGoing() || mSyncCrashing.onGoing() || mSyncManual.onGoing() ||
                mSyncUserSave.onGoing() || mSyncPhoto.onGoing() || mSyncParking.onGoing()) {
            return true;
        }

        return false;
    }

    /**
     * Dir codes 0, 1, 2, 3 and 5 line up with getDirPath; code 4 (PHOTO) uses syncPhotoFlag
     * instead.
     */
    private void resetSyncFlags() {
        mSyncRegular = new syncVideoFlag(0);
        mSyncCrashing = new syncVideoFlag(1);
        mSyncManual = new syncVideoFlag(2);
        mSyncUserSave = new syncVideoFlag(3);
        mSyncPhoto = new syncPhotoFlag();
        mSyncParking = new syncVideoFlag(5);
    }

    /**
     * One entry per database row from every dir. A null or empty cursor gives an empty list.
     */
    public ArrayList<MultiPbDVRFileInfo> getDVRFileList() {
        ArrayList<MultiPbDVRFileInfo> dvrFileList = new ArrayList<MultiPbDVRFileInfo>();

        Cursor c = mDb.getAllFiles();
        if (c != null && c.moveToFirst()) {
            do {
                int id = c.getInt(c.getColumnIndex("id"));
                int dir = c.getInt(c.getColumnIndex("file_dir"));
                int type = c.getInt(c.getColumnIndex("file_type"));
                String name = c.getString(c.getColumnIndex("file_name_long"));

                dvrFileList.add(new MultiPbDVRFileInfo(id, dir, type, name));

            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }

        return dvrFileList;
    }

    /**
     * Includes each row's index and folder type, as stored by the list parse. A dir with no rows
     * gives an empty list.
     */
    public ArrayList<MultiPbDVRFileInfo> getDVRFileList(int tempDir) {
        ArrayList<MultiPbDVRFileInfo> dvrFileList = new ArrayList<MultiPbDVRFileInfo>();

        Cursor c = mDb.getFiles(tempDir);
        if (c != null && c.moveToFirst()) {
            do {
                int id = c.getInt(c.getColumnIndex("id"));
                int type = c.getInt(c.getColumnIndex("file_type"));
                String name = c.getString(c.getColumnIndex("file_name_long"));
                String index = c.getString(c.getColumnIndex("file_index"));
                int folderTypeValueinDb = c.getInt(c.getColumnIndex("folder_type"));

                dvrFileList.add(new MultiPbDVRFileInfo(id, tempDir, type, name, index, folderTypeValueinDb));

            } while (c.moveToNext());
        } else {
            Log.w(TAG, "Cannot get any file in dir:" + tempDir);
        }
        if (c != null) {
            c.close();
        }

        return dvrFileList;
    }

    /**
     * Counts dir 3 rows by loading each one into a list and returning the list's size. A null or
     * empty cursor gives 0.
     */
    public int getDVRUserSaveFileCount() {
        ArrayList<MultiPbDVRFileInfo> dvrFileList = new ArrayList<MultiPbDVRFileInfo>();

        Cursor c = mDb.getFiles(3);
        if (c != null && c.moveToFirst()) {
            do {
                int id = c.getInt(c.getColumnIndex("id"));
                int type = c.getInt(c.getColumnIndex("file_type"));
                String name = c.getString(c.getColumnIndex("file_name_long"));
                String index = c.getString(c.getColumnIndex("file_index"));
                int folderTypeValueinDb = c.getInt(c.getColumnIndex("folder_type"));
                dvrFileList.add(new MultiPbDVRFileInfo(id, 3, type, name, index, folderTypeValueinDb));
            } while (c.moveToNext());
        } else {
            Log.w(TAG, "Cannot get any file in DVRDatabaseHelper.DIR_RY24_SHARE");
        }
        if (c != null) {
            c.close();
        }

        return dvrFileList.size();
    }

    public String getThumbnailOrPhotoNameFromFileId(int id) {
        return mDb.getFileName(id);
    }

    //----------------------------------------------------------------------------------------------
    // for RY24
    //----------------------------------------------------------------------------------------------

    public static String getVideoThumbnailDirPath() {
        return "Thumbnail";
    }

    public static String getRY24VideoThumbnailDirPath(boolean isFrontCam) {
        if (!isFrontCam) {
            Log.d(TAG, "getVideoThumbnailDirPath, is Rear cam");
            return "THUMBNAIL/B";
        }
        return "THUMBNAIL/A";
    }

    public static String getRY24PHOTODirPath(boolean isFrontCam) {
        if (!isFrontCam) {
            Log.d(TAG, "getRY24PHOTODirPath, is Rear cam");
            return "PHOTO/B";
        }
        return "PHOTO/A";
    }

    public static String getRY24ThumbnailDirPath(boolean isFrontCam) {
        if (!isFrontCam) {
            Log.d(TAG, "getRY24ThumbnailDirPath, is Rear cam");
            return "Thumbnail/B";
        }
        return "Thumbnail/A";
    }

    public static String getPhotoDirPath() {
        return "PHOTO";
    }

    /**
     * Maps a dir code to its remote folder with a trailing slash, for example 2 → "MANUAL/". The
     * initial value is overwritten in every branch, and any unknown code such as 6 returns null.
     */
    public static String getDirPath(int dir) {
        String returnString = "DCIM/";
        switch (dir) {
            case 0:
                returnString = "DCIM/";
                break;
            case 1:
                returnString = "GEVENT/";
                break;
            case 2:
                returnString = "MANUAL/";
                break;
            case 3:
                returnString = "USERSAVE/";
                break;
            case 4:
                returnString = "PHOTO/";
                break;
            case 5:
                returnString = "PARKING/";
                break;
            default:
                Log.e(TAG, "getRemotePathByDir, invalid dir:" + dir);
                returnString = null;
                break;
        }
        return returnString;
    }

    /**
     * RY24 mapping: code 3 gives "SHARE/", and code 2 has no case, so it returns null like any
     * other unknown code.
     */
    public static String getRY24DirPath(int dir) {
        String returnString = "DCIM/";
        switch (dir) {
            case 0:
                returnString = "DCIM/";
                break;
            case 1:
                returnString = "GEVENT/";
                break;
            case 3:
                returnString = "SHARE/";
                break;
            case 4:
                returnString = "PHOTO/";
                break;
            case 5:
                returnString = "PARKING/";
                break;
            default:
                Log.e(TAG, "getRemotePathByDir, invalid dir:" + dir);
                returnString = null;
                break;
        }
        return returnString;
    }

    /**
     * Wi-Fi passwords are stored in the same database, keyed by BSSID.
     */
    public HashMap<String, String> getWifiPwByBssidList(ArrayList<String> bssidList) {
        return mDb.getWifiPwByBssidList(bssidList);
    }

    public void insertOrUpdateWifi(String bssid, String pw) {
        mDb.insertOrUpdateWifi(bssid, pw);
    }

    public void deleteWifi(String bssid) {
        mDb.deleteWifi(bssid);
    }

    /**
     * Inserts a colon after every two characters of a 12-character string, for example
     * "001122334455" → "00:11:22:33:44:55". Null or any other length is returned unchanged.
     */
    public static String formatMacAddress(String bssid) {
        if ((bssid != null) && (bssid.length() == 12)) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < bssid.length(); i += 2) {
                sb.append((bssid.substring(i, i + 2)));
                if (i < (bssid.length() - 2))
                    sb.append(":");
            }
            Log.d(TAG, "formatMacAddress return = " + sb);
            bssid = sb.toString();
        }
        return bssid;
    }

    /**
     * Shares syncDVR's dedup with start, so a call made while a count query is pending adds
     * nothing.
     */
    public void reSyncDVRFileList() {
        syncDVR(SYNC_WAITING_DUE_TO_MODE_CHANGING);
    }


}
