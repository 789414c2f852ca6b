/*
 * Probes for a reachable dashcam over HTTP and reports through resultCallback whether one exists,
 * recording which model answered in DVRInitialCommunication.mDvrModel. start() clears the result
 * flag, then posts an immediate query message and a check message delayed by CHECK_PERIOD to one
 * Handler. The query asks the R600 boot-status URL first; a failed request falls back to the RY24
 * URL, and a second failure reports not-exist. When the delayed check fires, it reports exist or
 * not-exist from mQueryBootUpStatus, which only requestFinish sets. stop() drops pending requests
 * and messages.
 */
package com.privomex.jetcam2.DVRStatus;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.privomex.jetcam2.HttpApi.HttpRequestManagerBoot;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseCommand;

public class DVRCheckingExist implements HttpRequestManagerBoot.requestCallback {
    public static final String TAG = "DVRCheckingExist";
    /**
     * Delay in ms before the posted MSG_CHECK turns mQueryBootUpStatus into a verdict.
     */
    private static final int CHECK_PERIOD = 1 * 1000; // unit: ms
    private static final int QUERY_PERIOD = 500; // unit: ms

    public static final int MSG_QUERY = 0;
    public static final int MSG_CHECK = 1;

    public static final int ACTION_QUERY_BOOTUP_STATUS = 1;
    public static final int ACTION_QUERY_RY24_BOOTUP_STATUS = 2;

    public static String ACTION_HTTP_ONLINE = "com.privomex.jetcam2.dvrservice.callback";
    public static String HTTP_ONLINE = "httpOnline";
    public static String HTTP_ONLINE_SSID = "onlineWifiSSID";
    public static String HTTP_ONLINE_PASSWORD = "onlineWifiPassword";
    /**
     * Static, so it is shared by every instance; it is true between start() and stop(), and each
     * constructor call resets it to false.
     */
    public static boolean START = false;

    private Context mContext;
    /**
     * Written only in requestFinish and read only by MSG_CHECK, both on the handler's thread when
     * the request manager calls back there.
     */
    private boolean mQueryBootUpStatus = false;
    private HttpRequestManagerBoot mHttpRequestManagerBoot;
    private resultCallback mCallback;

    private CheckBootUpStatusHandler mCheckBootUpStatusHandler;
    private long mLastCheckingBootUpStatusTime = 0;

    public DVRCheckingExist(Context context, resultCallback callback) {
        mContext = context;
        mCallback = callback;
        // Passing this makes the manager report each finished or failed request to requestFinish
        // or requestFail, tagged with the action code given to request().
        mHttpRequestManagerBoot = new HttpRequestManagerBoot(mContext, this);
        START = false;

        // Handler's no-argument constructor binds to the Looper of the constructing thread, so
        // this object must be built on a thread with a Looper, and every message is handled there.
        mCheckBootUpStatusHandler = new CheckBootUpStatusHandler();
    }

    public void start() {
        Log.i(TAG, "start");
        START = true;
        // Cleared before any message is posted, so a valid answer from an earlier run cannot make
        // this run's check report exist.
        mQueryBootUpStatus = false;
        mCheckBootUpStatusHandler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_PERIOD);
        mCheckBootUpStatusHandler.sendEmptyMessage(MSG_QUERY);
    }

    public void stop() {
        Log.d(TAG, "stop");
        mHttpRequestManagerBoot.clear();
        // A null token removes every pending message, so a queued MSG_CHECK cannot report after
        // stop().
        mCheckBootUpStatusHandler.removeCallbacksAndMessages(null);
        START = false;
    }

    public void requestBootupStatus() {
        Log.i(TAG, "requestBootupStatus");
        // R600 is always tried first; the RY24 query is sent only from requestFail as a fallback.
        mHttpRequestManagerBoot.request(ACTION_QUERY_BOOTUP_STATUS, HttpRequestSystem.getQueryBootupStatusUrlR600());
    }

    public void requestRY24BootupStatus() {
        Log.i(TAG, "requestBootupStatus");
        mHttpRequestManagerBoot.request(ACTION_QUERY_RY24_BOOTUP_STATUS, HttpRequestSystem.getQueryBootupStatusUrlRY24());
    }

    @Override
    public void requestFinish(int action, final String result) {
        HttpResponseCommand command = new HttpResponseCommand(result);

        switch (action) {
            case ACTION_QUERY_BOOTUP_STATUS:
                // onDVRExist fires for any finished response, even one that isRequestValid
                // rejects. The validity flag only affects the later MSG_CHECK, so the callback can
                // be called twice in one run unless it stops the check.
                mQueryBootUpStatus = command.isRequestValid();
                Log.i(TAG, "requestFinish, mQueryBootUpStatus=" + mQueryBootUpStatus);
                DVRInitialCommunication.mDvrModel = DVRInitialCommunication.DVR_MODEL.R600;
                mCallback.onDVRExist();
                break;
            case ACTION_QUERY_RY24_BOOTUP_STATUS:
                mQueryBootUpStatus = command.isRequestValid();
                Log.i(TAG, "requestFinish, RY24 mode, mQueryBootUpStatus=" + mQueryBootUpStatus);
                DVRInitialCommunication.mDvrModel = DVRInitialCommunication.DVR_MODEL.RY24;
                mCallback.onDVRExist();
                break;
        }
    }

    @Override
    public void requestFail(int action, String result) {
        // Fallback chain: an R600 failure sends the RY24 query, and only a failed RY24 query
        // reports not-exist directly. If both fail, onDVRNotExist is called here and again by
        // MSG_CHECK, because the flag stays false.
        switch (action) {
            case ACTION_QUERY_BOOTUP_STATUS:
                Log.e(TAG, "requestFail, maybe network error");
                requestRY24BootupStatus();
                break;
            case ACTION_QUERY_RY24_BOOTUP_STATUS:
                Log.e(TAG, "requestFail, RY24 flow, maybe network error");
                mCallback.onDVRNotExist();
                break;
        }
    }

    private class CheckBootUpStatusHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // The Runnable is run in place, not posted, so the switch runs synchronously on the
            // handler's thread.
            new Runnable() {
                @Override
                public void run() {
                    switch (msg.what) {
                        case MSG_QUERY:
                            requestBootupStatus();
                            break;
                        // Example timeline: the query goes out at 0 ms and the check fires at 1000
                        // ms. A valid response at 300 ms reports exist twice. A response arriving
                        // at 1500 ms makes the check report not-exist first, and the late
                        // requestFinish then reports exist.
                        case MSG_CHECK:
                            if (mCallback != null) {
                                if (mQueryBootUpStatus) {
                                    mCallback.onDVRExist();
                                }
                                else {
                                    mCallback.onDVRNotExist();
                                }
                            }
                            break;
                    }
                }
            }.run();
        }
    }

    /**
     * Callbacks may be called more than once per run, and in either order, as traced at MSG_CHECK.
     */
    public interface resultCallback {
        public void onDVRExist();
        public void onDVRNotExist();
    }
}
