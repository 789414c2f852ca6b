/*
 * Polls the DVR's system state in a background loop and turns each reply into calls on a
 * stateChangeCallback. start launches an AsyncTask on the thread pool, which sends a regular
 * query, sleeps STATE_POLLING_PERIOD and repeats until stop sets the volatile mStop. A valid reply
 * may report a mode change and carries an issue bitmask. Each set bit is posted to a Handler,
 * which sends a follow-up query; that reply fills the matching public issue-type fields before its
 * callback runs. A failed request of any action is reported only as onRequestFailing.
 */
package com.privomex.jetcam2.DVRStatus;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseSystem;

public class DVRStateManager implements HttpRequestManager.requestCallback {

    public static final String TAG = "DVRStateManager";

    public static final String MODE_INIT = "00";
    public static final String MODE_VIDEO_OFF = "01";
    public static final String MODE_VIDEO_ON = "11";
    public static final String MODE_SHARE = "02";
    public static final String MODE_CAMERA = "03";

    public static final int ACTION_SYSTEM_REGULAR_QUERY = 0;
    public static final int ACTION_SYSTEM_QUERY_SD_CARD_ISSUE = 1;
    public static final int ACTION_SYSTEM_QUERY_TEMPERATURE_ISSUE = 2;
    public static final int ACTION_SYSTEM_QUERY_CAMERA_ISSUE = 3;
    public static final int ACTION_RY24_NOTIFY_DVR_CONNECTED = 4;

    public static final int STATE_POLLING_PERIOD_R600 = 500; // ms
    public static final int STATE_POLLING_PERIOD_RY24 = 1000; // ms
    /**
     * Static and public, so every instance shares one value, and each loop pass reads it again. It
     * starts at the R600 period of 500 ms, so switching it to the RY24 value of 1000 ms takes
     * effect from the next sleep.
     */
    public static int STATE_POLLING_PERIOD = STATE_POLLING_PERIOD_R600; // ms


    private String mCurDVRMode = MODE_VIDEO_OFF;
    private HttpResponseSystem mLastHttpResponse;

    private HttpRequestManager mHttpRequestManager;
    private stateChangeCallback mCallback;

    private Context mContext;
    /**
     * Volatile because the caller of start or stop writes it and the polling thread reads it, and
     * the polling thread must see the change without other synchronization.
     */
    private volatile boolean mStop = false;

    private RequestHandler mHandler;
    /**
     * Filled from follow-up query replies and cleared together when a regular reply shows no
     * issue; each keeps its last value until one of these happens.
     */
    public String mSdCardIssueType;
    public String mTemperatureIssueType;
    public String mMainCameraIssueType;
    public String mSubCameraIssueType;

    public interface stateChangeCallback {
        public void onIssueSDCard();
        public void onIssueCamera();
        public void onIssueTemperature();
        public void onIssueNone();
        public void onDVRModeChanging(HttpResponseSystem response);
        public void onRequestFailing();
        public void onRequestInvalid(HttpResponseSystem response);
    }

    public DVRStateManager(Context context, stateChangeCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
        mHttpRequestManager = new HttpRequestManager(this);
        // Created with no Looper argument, so it is bound to the looper of the thread that
        // constructs this object, and follow-up queries are sent from that thread.
        mHandler = new RequestHandler();
    }

    public void setCallback(stateChangeCallback callback) {
        this.mCallback = callback;
    }

    public void notifyRY24DVR() {
        mHttpRequestManager.request(ACTION_RY24_NOTIFY_DVR_CONNECTED, HttpRequestSystem.notifyDVRAppConnectByRY24(true));
    }

    /**
     * mStop is reset before the loop starts, so a stopped manager can be started again; each call
     * starts its own loop.
     */
    public void start() {
        mStop = false;
        queryDVRState();
    }

    /**
     * Only sets the flag. The loop ends at its next check, after the request and sleep in
     * progress, so one more reply can still arrive.
     */
    public void stop() {
        mStop = true;
    }

    @SuppressWarnings("unchecked")
    public void queryDVRState() {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                Log.v(TAG, "queryDVRState, doInBackground");
                while ( !mStop) {
                    // An RY24 is queried on every pass. Other models skip the query while
                    // DVRDatabaseManager.SYNC_ONGOING is set, but they keep sleeping and looping.
                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24){
                        mHttpRequestManager.requestDVRState(ACTION_SYSTEM_REGULAR_QUERY,
                                HttpRequestSystem.getSystemRegularQueryUrl());
                    }else {
                        if(!DVRDatabaseManager.SYNC_ONGOING){
                            mHttpRequestManager.requestDVRState(ACTION_SYSTEM_REGULAR_QUERY,
                                    HttpRequestSystem.getSystemRegularQueryUrl());
                        }
                    }

                    try {
                        Thread.sleep(STATE_POLLING_PERIOD);
                    } catch (Exception e) {
                        Log.e(TAG, "queryDVRState, sleep error");
                        continue;
                    }
                }
                Log.v(TAG, "queryDVRState, stop");
                return null;
            }}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void requestFinish(int action, String response) {
        HttpResponseSystem system = new HttpResponseSystem(response);
        switch (action) {
            case ACTION_SYSTEM_REGULAR_QUERY:
                // Stored before the validity check, so mLastHttpResponse holds the latest reply
                // even when it is invalid; an invalid reply skips the mode and issue handling.
                mLastHttpResponse = system;
                if ( !mLastHttpResponse.isRequestValid()) {
                    Log.e(TAG, "requestFinish, ACTION_SYSTEM_REGULAR_QUERY, response is invalid!!!");
                    mCallback.onRequestInvalid(mLastHttpResponse);
                    return;
                }

                String newMode = mLastHttpResponse.getMode();
                Log.e(TAG, "requestFinish,  newMode=" + newMode);
                // Unexpected codes are only logged. For example, "02" or "00" fails this check but
                // still reaches the comparison below and may raise onDVRModeChanging.
                if ( !MODE_VIDEO_OFF.equals(newMode) && !MODE_VIDEO_ON.equals(newMode) && !MODE_CAMERA.equals(newMode)) {
                    Log.e(TAG, "requestFinish, mode is not right!, newMode=" + newMode);
                }
                // Compared with DVRService.CURRENT_DVR_MODE rather than mCurDVRMode, so the
                // callback fires on every poll for as long as the two differ.
                if ( !newMode.equals(DVRService.CURRENT_DVR_MODE)) {
                    mCallback.onDVRModeChanging(mLastHttpResponse);
                }

                // With no issue, all four issue fields are cleared before onIssueNone, so a
                // listener reading them sees null.
                if ( !mLastHttpResponse.isIssueHappening()) {
                    Log.e(TAG, "requestFinish, everything ok");
                    mSdCardIssueType = null;
                    mTemperatureIssueType = null;
                    mMainCameraIssueType = null;
                    mSubCameraIssueType = null;
                    mCallback.onIssueNone();
                    return;
                } else {
                    Log.e(TAG, "requestFinish, issue happens!!");
                    // Each set bit posts its own message, so several issues in one reply lead to
                    // several follow-up queries. For example, bits 0 and 2 give an SD card query
                    // and a camera query, and each reply is handled by its own action case below.
                    String issueBinary = mLastHttpResponse.getIssueType();
                    // bit 0: sd card, bit 1: temperature, bit 2: camera, bit 3: sd card formatting
                    if (mLastHttpResponse.checkBitAtPositionOfHexString(issueBinary, 0)) {
                        mHandler.sendEmptyMessage(RequestHandler.MSG_SYSTEM_QUERY_SD_CARD_ISSUE);
                    }
                    if (mLastHttpResponse.checkBitAtPositionOfHexString(issueBinary, 1)) {
                        mHandler.sendEmptyMessage(RequestHandler.MSG_SYSTEM_QUERY_TEMPERATURE_ISSUE);
                    }
                    if (mLastHttpResponse.checkBitAtPositionOfHexString(issueBinary, 2)) {
                        mHandler.sendEmptyMessage(RequestHandler.MSG_SYSTEM_QUERY_CAMERA_ISSUE);
                    }
                    if (mLastHttpResponse.checkBitAtPositionOfHexString(issueBinary, 3)) {
                        Log.d(TAG, "sd card is formatting, it's ok, not issue");
                    }
                }
                break;
            case ACTION_SYSTEM_QUERY_SD_CARD_ISSUE:
                mSdCardIssueType = system.getSdCardIssueType();
                mCallback.onIssueSDCard();
                break;
            case ACTION_SYSTEM_QUERY_TEMPERATURE_ISSUE:
                mTemperatureIssueType = system.getTemperatureIssueType();
                mCallback.onIssueTemperature();
                break;
            case ACTION_SYSTEM_QUERY_CAMERA_ISSUE:
                mMainCameraIssueType = system.getMainCameraIssueType();
                mSubCameraIssueType = system.getSubCameraIssueType();
                mCallback.onIssueCamera();
                break;
            case ACTION_RY24_NOTIFY_DVR_CONNECTED:
                Log.d(TAG, "notify RY24, APP connected, start count heartbeat");
                break;
        }
    }

    @Override
    public void requestFail(int action, String response) {
        // Every action, regular or follow-up, reports failure the same way, and the action is not
        // passed on.
        mCallback.onRequestFailing();
    }

    /**
     * The message codes are separate from the ACTION_ codes, and handleMessage maps each one to
     * its request. The Runnable is called directly, so the work runs on the handler's thread.
     */
    private class RequestHandler extends Handler {

        public static final int MSG_SYSTEM_REGULAR_QUERY = 1;
        public static final int MSG_SYSTEM_QUERY_SD_CARD_ISSUE = 2;
        public static final int MSG_SYSTEM_QUERY_TEMPERATURE_ISSUE = 3;
        public static final int MSG_SYSTEM_QUERY_CAMERA_ISSUE = 4;

        @Override
        public void handleMessage(final Message msg) {
            new Runnable() {
                @Override
                public void run() {
                    switch (msg.what) {
                        // Sends one query, then starts a new polling loop unless stopped.
                        case MSG_SYSTEM_REGULAR_QUERY:
                            mHttpRequestManager.requestDVRState(ACTION_SYSTEM_REGULAR_QUERY,
                                    HttpRequestSystem.getSystemRegularQueryUrl());
                            if ( !mStop) {
                                queryDVRState();
                            }
                            break;
                        case MSG_SYSTEM_QUERY_SD_CARD_ISSUE:
                            mHttpRequestManager.request(ACTION_SYSTEM_QUERY_SD_CARD_ISSUE,
                                    HttpRequestSystem.getQuerySdCardIssueUrl());
                            break;
                        case MSG_SYSTEM_QUERY_TEMPERATURE_ISSUE:
                            mHttpRequestManager.request(ACTION_SYSTEM_QUERY_TEMPERATURE_ISSUE,
                                    HttpRequestSystem.getQueryTemperatureUrl());
                            break;
                        case MSG_SYSTEM_QUERY_CAMERA_ISSUE:
                            mHttpRequestManager.request(ACTION_SYSTEM_QUERY_CAMERA_ISSUE,
                                    HttpRequestSystem.getQueryCameraIssueUrl());
                            break;
                    }
                }
            }.run();

        }
    }

    /**
     * Returns the field, which this class only ever sets to its initial MODE_VIDEO_OFF.
     */
    public String getCurDVRMode() {
        return mCurDVRMode;
    }

}
