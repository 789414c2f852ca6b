/*
 * Runs in the background to set up and keep up communication with a DVR over WiFi. WifiReceiver
 * watches the WiFi network and radio state. On connect, if initial communication is not finished,
 * it starts DVRInitialCommunication, whose callbacks set the public static
 * DVR_INITIAL_COMMUNICATION_* flags. onInitialFinish then starts DVRStateManager polling, whose
 * callbacks report mode changes and SD card, temperature and camera issues. The service turns
 * these into broadcasts, notifications and DVRDatabaseManager syncs. Much of this state is kept in
 * public static fields that other code reads, for example through ableToSendRequestToDVR.
 */
package com.privomex.jetcam2.DVRStatus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.HttpApi.HttpResponse;
import com.privomex.jetcam2.HttpApi.HttpResponseSystem;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.Tools.WifiConnectionManager;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Fragment.PortraitPreviewFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for the DVR initial communication and maintaining the connection on background
 *
 */
public class DVRService extends Service implements DVRStateManager.stateChangeCallback, DVRInitialCommunication.resultCallback,
        HttpRequestManager.requestCallback {

    public static final String TAG = "DVRService";

    /**
     * Written only by WifiReceiver on WIFI_STATE_CHANGED_ACTION; it stays false until such a
     * broadcast reports the radio enabled, so ableToSendRequestToDVR returns false before then.
     */
    public static boolean WIFI_ENABLED;

    /**
     * Last WiFi NetworkInfo state seen by WifiReceiver; it can be forced to CONNECTED when the
     * system reports DISCONNECTED but a ping to the WiFi IP still succeeds.
     */
    public static NetworkInfo.State NET_STATE = NetworkInfo.State.UNKNOWN;

    private WifiReceiver mWifiReceiver;

    /**
     * Progress flags of the initial communication: set by the DVRInitialCommunication callbacks
     * and cleared by resetDVRInitialCommunication, so FINISH false means WifiReceiver will start
     * initial communication on the next connect.
     */
    public static boolean DVR_INITIAL_COMMUNICATION_FINISH = false;
    public static boolean DVR_INITIAL_COMMUNICATION_SUCCESS = false;
    public static boolean DVR_INITIAL_COMMUNICATION_BOOTUP = false;
    /**
     * Starts true and is reset to true; in this class only a failing action 2 in onActionFailing
     * clears it.
     */
    public static boolean DVR_INITIAL_COMMUNICATION_WIFI_CONTROL_AUTHORITY = true;
    /**
     * Warning flags raised by onActionFailing for actions 4, 5 and 6; in this class they are only
     * ever set to true, and resetDVRInitialCommunication leaves them as they are.
     */
    public static boolean DVR_INITIAL_COMMUNICATION_DVR_SD_NEED_FORMAT = false;
    public static boolean DVR_INITIAL_COMMUNICATION_DVR_SD_NEED_REPLACE = false;
    public static boolean DVR_INITIAL_COMMUNICATION_DVR_NEED_UPGRADE = false;

    public static String WIFI_SSID;
    /* Current DVR mode, "00" until the actual mode is reported by the DVR */
    public static String CURRENT_DVR_MODE = "00";
    /**
     * Issue flags set by the matching onIssue* callbacks and all cleared together by onIssueNone;
     * CURRENT_DVR_HAS_ISSUE is true whenever any one kind was reported since the last onIssueNone.
     */
    public static boolean CURRENT_DVR_HAS_ISSUE = false;
    public static boolean CURRENT_DVR_HAS_SD_CARD_ISSUE = false;
    public static boolean CURRENT_DVR_HAS_TEMPERATURE_ISSUE = false;
    public static boolean CURRENT_DVR_HAS_CAMERA_ISSUE = false;
    /**
     * Millisecond time at which the current SD card issue began; onIssueSDCard only writes it when
     * no SD issue was flagged before, so repeated reports keep the first time.
     */
    public static long CURRENT_DVR_HAS_SD_CARD_ISSUE_TIME = 0;

    public static boolean mResumeAfterPause = false;

    /**
     * Action strings sent through ReceiverBroadcastController; START_SYNC_ACTION is the only one
     * this service also listens for, through SyncReceiver.
     */
    public static final String START_SYNC_ACTION = "com.privomex.jetcam2.startsync";

    public static final String DVR_MODE_VIDEO_ON = "com.privomex.jetcam2.modevideoon";
    public static final String DVR_MODE_VIDEO_OFF = "com.privomex.jetcam2.modevideooff";
    public static final String DVR_SD_ERROR_ACTION = "com.privomex.jetcam2.sdwarning";
    public static final String DVR_ERROR_NONE = "com.privomex.jetcam2.errornone";
    public static final String DVR_WARNING_ACTION = "com.privomex.jetcam2.warning";
    public static final String ACTION_RY24_DVR_CONNECTION_ALLOW_REJECT = "com.privomex.jetcam2.rejectconnect";
    public static final String INITIAL_FINISH_ACTION = "com.privomex.jetcam2.initdone";
    public static final String ACTION_RY24_DVR_SDCARD_ERROR = "com.privomex.jetcam2.ry24sdcarderror";
    /**
     * Set true by pauseSDCardErrorByRY24 and back to false by PauseSDCardNotifyHandler after its
     * delay.
     */
    public static boolean RY24_SD_CARD_FORMATTING = false;
    public static final String ACTION_DVR_SDCARD_WORKING = "com.privomex.jetcam2.sdcardworking";
    public static final String ACTION_DVR_SDCARD_ERROR = "com.privomex.jetcam2.sdcarderror";
    public static final String DVR_REBOOT = "com.privomex.jetcam2.reboot";
    public static final String DVR_UPDATE = "com.privomex.jetcam2.update";
    public static final String DVR_UPDATE_FAIL = "com.privomex.jetcam2.updatefail";

    /**
     * Request codes for the mode-switch requests that onDVRModeChanging sends through
     * mHttpRequestManager.
     */
    private static final int ACTION_SWITCH_TO_PLAYBACK = 103;
    private static final int ACTION_SWITCH_TO_SETTINGS = 104;
    private static final int ACTION_SWITCH_TO_INFO = 105;
    private static final int ACTION_SWITCH_VIDEO_OFF_RY24 = 106;

    /**
     * One notification id per issue kind, so each kind is posted, replaced and cancelled on its
     * own without touching the others.
     */
    public static final int NOTIFICATION_ID_SD_ERROR = 2;
    public static final int NOTIFICATION_ID_TEMP_ERROR = 3;
    public static final int NOTIFICATION_ID_CAMERA_ERROR = 4;

    /**
     * Channel ids paired one-to-one with the notification ids above; on API 26 and later each
     * notification is posted on its own channel.
     */
    public static final String CHANNEL_ID_SD_ERROR = "volvo_app_sd_error";
    public static final String CHANNEL_ID_TEMP_ERROR = "volvo_app_temp_error";
    public static final String CHANNEL_ID_CAMERA_ERROR = "volvo_app_camera_error";

    private SyncReceiver mSyncReceiver;
    private DVRStateManager mDVRStateManager;
    private DVRInitialCommunication mDVRInitialCommunication;
    private HttpRequestManager mHttpRequestManager;
    private DVRDatabaseManager mDVRDatabaseManager;

    private NotificationManager mNotificationManager;

    /**
     * Static so the static pauseSDCardErrorByRY24 can reach it; it is null before onCreate and
     * after onDestroy, and then the formatting flag is set but no message is queued to clear it.
     */
    private static PauseSDCardNotifyHandler mPauseSdCardErrorHandler;

    /**
     * Issue codes of the notifications currently posted, or null when none is posted; they let the
     * send*Notification methods skip posting the same code twice.
     */
    private String mCurrentSDError;
    private String mCurrentTempError;
    private String mCurrentMainCameraError;
    private String mCurrentSubCameraError;

    /**
     * Two-letter tags followed by a dot; the letters are the same tags that the RY24 pattern in
     * getMatchFileNameDVRModel accepts at the end of a name.
     */
    public static String DVR_RY24_NORMAL_VIDEO_FRONT = "RM.";
    public static String DVR_RY24_NORMAL_VIDEO_REAR = "RS.";
    public static String DVR_RY24_PARKING_VIDEO_FRONT = "PM.";
    public static String DVR_RY24_PARKING_VIDEO_REAR = "PS.";
    public static String DVR_RY24_NORMAL_IMAGE_FRONT = "SM.";
    public static String DVR_RY24_NORMAL_IMAGE_REAR = "SS.";
    public static String DVR_RY24_REAR_FOLDER = "B";

    public static int DVR_RY24_FRONT_FOLDER_TYPE = 0;
    public static int DVR_RY24_REAR_FOLDER_TYPE = 1;
    
    public static int WITCH_CAM_NEED_UPGRADE = 1001;

    /**
     * Reset the variables of DVR initial communication
     */
    private void resetDVRInitialCommunication() {
        // Any running instance is stopped before a new one replaces it, so it cannot go on calling
        // this service.
        Log.i(TAG, "resetDVRInitialCommunication");

        if (mDVRInitialCommunication != null) {
            mDVRInitialCommunication.stop();
        }

        // Only these four progress flags are cleared; the need-format, need-replace and
        // need-upgrade warning flags survive a reset.
        DVR_INITIAL_COMMUNICATION_FINISH = false;
        DVR_INITIAL_COMMUNICATION_SUCCESS = false;
        DVR_INITIAL_COMMUNICATION_BOOTUP = false;
        DVR_INITIAL_COMMUNICATION_WIFI_CONTROL_AUTHORITY = true;

        // Fresh instances are built on every reset, so after a disconnect WifiReceiver calls start
        // on a new DVRInitialCommunication rather than on the stopped one.
        mDVRInitialCommunication = new DVRInitialCommunication(getApplicationContext(), this);
        mDVRDatabaseManager = new DVRDatabaseManager(getApplicationContext(), null);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate, Thread ID: " + Thread.currentThread().getId());
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The shared request queue is set up before the HttpRequestManager is constructed, and
        // this service is passed to it as its requestCallback.
        HttpRequestManager.createQueueBeforeConstructor(getApplicationContext());
        mHttpRequestManager = new HttpRequestManager(this);

        // Must run before the receivers are registered, because WifiReceiver and SyncReceiver use
        // mDVRInitialCommunication and mDVRDatabaseManager, which this call creates.
        resetDVRInitialCommunication();
        registerWifiReceiver();
        registerSyncReceiver();

        // The no-argument Handler binds to the looper of the thread running onCreate, so delayed
        // SD card messages are handled on that thread.
        mPauseSdCardErrorHandler = new PauseSDCardNotifyHandler();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand, startId: " + startId + ", Thread ID: " + Thread.currentThread().getId());
        // START_NOT_STICKY: if the system kills the service it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy, Thread ID: " + Thread.currentThread().getId());
        // Receivers are unregistered first, so no WiFi broadcast can restart initial communication
        // while the service is torn down.
        unregisterWifiReceiver();
        unregisterSyncReceiver();
        stopQueryingDVRState();
        // Nulling the static handler makes pauseSDCardErrorByRY24 skip scheduling once the service
        // is gone.
        mPauseSdCardErrorHandler = null;
        mHttpRequestManager.destroy();
        // Stops any running initial communication and clears the static progress flags, so a later
        // instance starts again from not finished.
        resetDVRInitialCommunication();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind, Thread ID: " + Thread.currentThread().getId());
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Decides whether a failed request means the DVR is gone. With WiFi enabled and CONNECTED it
     * pings the WiFi IP: a result of 0 leaves polling running, and any other result stops polling
     * and broadcasts "wifi_ip_disconnected". With WiFi disabled or not connected, polling stops
     * and nothing is broadcast.
     */
    @Override
    public void onRequestFailing() {
        if (WIFI_ENABLED) {
            if (NET_STATE == NetworkInfo.State.CONNECTED) {
                int result = WifiConnectionManager.getInstance(getApplicationContext()).pingWifiConnection(
                        WifiConnectionManager.PING_DELAY_TIME_2,
                        WifiConnectionManager.getInstance(getApplicationContext()).getWifiIp());

                // A ping result of 0 counts as reachable, the same rule WifiReceiver uses on
                // DISCONNECTED.
                if (result == 0) {
                    return;
                } else {
                    stopQueryingDVRState();
                    ReceiverBroadcastController.sendBroadcast(getApplicationContext(),
                            "wifi_ip_disconnected");

                    Log.e(TAG, "onRequestFailing, dvr wifi ip is ping fail");
                }
            } else {
                stopQueryingDVRState();
                Log.e(TAG, "onRequestFailing, wifi is enable, but disconnected");
            }
        } else {
            stopQueryingDVRState();
            Log.e(TAG, "onRequestFailing, wifi is disable");
        }
    }

    /**
     * Switch DVR mode while DVR service received mode change from the DVR
     */
    @Override
    public void onDVRModeChanging(HttpResponseSystem response) {
        Log.d(TAG, "onDVRModeChanging, response.getMode() = " + response.getMode());

        Log.d(TAG, "onDVRModeChanging, lastPosition = " + MainActivity.lastPosition);

        // The mode is stored before branching, so SyncReceiver and other readers see the new code
        // even when no branch below matches.
        CURRENT_DVR_MODE = response.getMode();
        Intent intent = new Intent();

        if ("11".equals(CURRENT_DVR_MODE)) { /*mode = 11 Normal video record*/
            // MainActivity.lastPosition picks the reaction. On positions 0 and 2 the UI is told
            // recording is on. On position 1 (playback in the log) and position 3 (settings or
            // info in the log) the service asks the DVR to leave record mode.
            switch (MainActivity.lastPosition) {
                case 0:
                case 2:
                    /* DVR is recording, tell the UI that video is on */
                    ReceiverBroadcastController.sendBroadcast(this, DVR_MODE_VIDEO_ON);
                    PortraitPreviewFragment.mIsRecording = true;
                    break;

                case 1:
                    Log.e(TAG, "onDVRModeChanging, current page is Playback, try to switch mode to camera!!!");

                    // RY24 is asked for mode "01" under ACTION_SWITCH_VIDEO_OFF_RY24; other models
                    // are asked for mode "02" under ACTION_SWITCH_TO_PLAYBACK.
                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                        mHttpRequestManager.request(ACTION_SWITCH_VIDEO_OFF_RY24,
                                HttpRequestSetting.getDeviceOperationModeUrl("01"));
                    } else {
                        mHttpRequestManager.request(ACTION_SWITCH_TO_PLAYBACK,
                                HttpRequestSetting.getDeviceOperationModeUrl("02"));
                    }
                    break;

                case 3:
                    /* Browsing DVR setting/information while DVR is recording,
                     * switch to Camera video off mode. */
                    Log.e(TAG, "onDVRModeChanging, current page is Settings or Info, try to switch mode to video off!!!");
                    mHttpRequestManager.request(ACTION_SWITCH_TO_INFO, HttpRequestSetting.getDeviceOperationModeUrl("01"));
                    break;

                // Other positions send nothing, although CURRENT_DVR_MODE has already been
                // updated.
                default:
                    break;
            }
        } else if ("01".equals(CURRENT_DVR_MODE)) { /*mode = 01 Preview mode*/
            // RY24 syncs the database in mode "01" when on position 1 and other models sync in
            // mode "03". SyncReceiver uses the same model-to-mode pairing.
            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                if (MainActivity.lastPosition == 1) {
                    mDVRDatabaseManager.start();
                } else {
                    ReceiverBroadcastController.sendBroadcast(this, DVR_MODE_VIDEO_OFF);
                    PortraitPreviewFragment.mIsRecording = false;
                }
            } else {
                ReceiverBroadcastController.sendBroadcast(this, DVR_MODE_VIDEO_OFF);
                PortraitPreviewFragment.mIsRecording = false;
            }
        } else if ("03".equals(CURRENT_DVR_MODE)) { /*mode = 03 Playback mode*/
            // Mode "03" starts a sync for every model; any other mode code only updates
            // CURRENT_DVR_MODE.
            mDVRDatabaseManager.start();
        }
    }

    /* When issue changes to zero, need to cancel notification in notification bar */
    @Override
    public void onIssueNone() {

        // All flags, notifications and last-posted codes are cleared together, so the next issue
        // of any kind is posted fresh even if its code matches the one shown before.
        CURRENT_DVR_HAS_ISSUE = false;
        CURRENT_DVR_HAS_SD_CARD_ISSUE = false;
        CURRENT_DVR_HAS_TEMPERATURE_ISSUE = false;
        CURRENT_DVR_HAS_CAMERA_ISSUE = false;

        mNotificationManager.cancel(NOTIFICATION_ID_SD_ERROR);
        mNotificationManager.cancel(NOTIFICATION_ID_TEMP_ERROR);
        mNotificationManager.cancel(NOTIFICATION_ID_CAMERA_ERROR);

        mCurrentSDError = null;
        mCurrentTempError = null;
        mCurrentMainCameraError = null;
        mCurrentSubCameraError = null;

        ReceiverBroadcastController.sendBroadcast(this, DVR_ERROR_NONE);
    }

    @Override
    public void onIssueSDCard() {
        CURRENT_DVR_HAS_ISSUE = true;

        // The time is stamped only on the change from no SD issue to an SD issue, e.g. three
        // reports in a row keep the time of the first.
        if (!CURRENT_DVR_HAS_SD_CARD_ISSUE) {
            CURRENT_DVR_HAS_SD_CARD_ISSUE_TIME = System.currentTimeMillis();
        }

        CURRENT_DVR_HAS_SD_CARD_ISSUE = true;

        // Order matters here. sendSDCardErrorToPlayback compares the current issue type against
        // mCurrentSDError before the notification step may update that value.
        sendSDCardErrorToPlayback();
        sendSDCardErrorNotification();

        // Both SD error actions are handed to a single sendBroadcast call.
        ReceiverBroadcastController.sendBroadcast(this, DVR_SD_ERROR_ACTION, ACTION_RY24_DVR_SDCARD_ERROR);
    }

    @Override
    public void onIssueTemperature() {
        // Unlike the SD card path, a temperature issue only sets flags and posts a notification;
        // nothing is broadcast.
        CURRENT_DVR_HAS_ISSUE = true;
        CURRENT_DVR_HAS_TEMPERATURE_ISSUE = true;

        sendTemperatureErrorNotification();
    }

    @Override
    public void onIssueCamera() {
        CURRENT_DVR_HAS_ISSUE = true;
        CURRENT_DVR_HAS_CAMERA_ISSUE = true;

        sendCameraErrorNotification();
    }

    /**
     * Creates the shared DVRStateManager lazily; the same instance is used by
     * startQueryingDVRState and stopQueryingDVRState, and its issue-type fields are read by the
     * notification methods.
     */
    private void startNotifyDVRConnect() {
        if (mDVRStateManager == null) {
            mDVRStateManager = new DVRStateManager(getApplicationContext(), this);
        }

        mDVRStateManager.notifyRY24DVR();
    }

    private void startQueryingDVRState() {
        if (mDVRStateManager == null) {
            mDVRStateManager = new DVRStateManager(getApplicationContext(), this);
        }

        mDVRStateManager.start();
    }

    /**
     * Nothing to stop if polling was never started, because the manager is only created by the
     * start methods.
     */
    private void stopQueryingDVRState() {
        if (mDVRStateManager != null) {
            mDVRStateManager.stop();
        }
    }

    @Override
    public void onInitialBootupSuccess() {
        DVR_INITIAL_COMMUNICATION_BOOTUP = true;
    }

    @Override
    public void onInitialWifiControlAuthoritySuccess() {
        DVR_INITIAL_COMMUNICATION_WIFI_CONTROL_AUTHORITY = true;
    }

    @Override
    public void onInitialFinish() {
        Log.d(TAG, "onInitialFinish, DVR initial communication is completed.");

        // The flags are set before polling starts, so ableToSendRequestToDVR can already return
        // true when the first state callbacks arrive.
        DVR_INITIAL_COMMUNICATION_BOOTUP = true;
        DVR_INITIAL_COMMUNICATION_SUCCESS = true;
        DVR_INITIAL_COMMUNICATION_FINISH = true;

        /* Check SD card issue before start querying */
        checkDVRWarning();

        // RY24 models also get notifyRY24DVR, on the same DVRStateManager, before regular polling
        // starts.
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            startNotifyDVRConnect();
        }

        startQueryingDVRState();

        /* Initial OK, tell MainActivity we have finished all the initial stuff */
        notifyMainActivityInitialFinish();
    }

    @Override
    public void onDVRConnectionAllowReject() {
        Log.d(TAG, "onDVRConnectionAllowReject");
        // Forwards the DVR's accept-or-reject answer to the UI as a broadcast; no flag is changed
        // here.
        ReceiverBroadcastController.sendBroadcast(this, ACTION_RY24_DVR_CONNECTION_ALLOW_REJECT);
    }

    /**
     * Tell MainActivity that initial completed
     */
    private void notifyMainActivityInitialFinish() {
        ReceiverBroadcastController.sendBroadcast(this, INITIAL_FINISH_ACTION);
    }

    /**
     * Validation checker while initial
     */
    private void checkDVRWarning() {
        // The three flags come from onActionFailing for actions 4, 5 and 6, so one broadcast
        // covers any of them; none is cleared here, so a later finish sends the broadcast again.
        if (DVR_INITIAL_COMMUNICATION_DVR_SD_NEED_FORMAT
                || DVR_INITIAL_COMMUNICATION_DVR_SD_NEED_REPLACE
                || DVR_INITIAL_COMMUNICATION_DVR_NEED_UPGRADE) {
            Log.d(TAG, "checkDVRWarning, send broadcast");
            ReceiverBroadcastController.sendBroadcast(this, DVR_WARNING_ACTION);
        }
    }

    /*
     * Records which step of the initial communication failed
     */
    @Override
    public void onActionFailing(int action, HttpResponse response) {
        // Codes 1 and 2 clear progress flags, codes 4, 5 and 6 raise the warning flags that
        // checkDVRWarning reads, and any other code, such as 3, is only printed.
        DVRInitialCommunication.printActionFailing(action, response);

        switch (action) {
            case 1:
                Log.e(TAG, "onActionFailing, ACTION_QUERY_BOOTUP_STATUS, reset DVR_INITIAL_COMMUNICATION_BOOTUP");
                DVR_INITIAL_COMMUNICATION_BOOTUP = false;
                break;
            case 2:
                Log.e(TAG, "onActionFailing, ACTION_CONTROL_STATUS");
                DVR_INITIAL_COMMUNICATION_WIFI_CONTROL_AUTHORITY = false;
                break;
            case 4:
                Log.e(TAG, "onActionFailing, ACTION_GET_DVR_SD_CARD_FORMAT_NECESSITY");
                DVR_INITIAL_COMMUNICATION_DVR_SD_NEED_FORMAT = true;
                break;
            case 5:
                Log.e(TAG, "onActionFailing, ACTION_GET_DVR_SD_CARD_USE_TIME");
                DVR_INITIAL_COMMUNICATION_DVR_SD_NEED_REPLACE = true;
                break;
            case 6:
                Log.w(TAG, "onActionFailing, ACTION_GET_DVR_VERSION");
                DVR_INITIAL_COMMUNICATION_DVR_NEED_UPGRADE = true;
                break;
            default:
                break;
        }
    }

    /**
     * WIFI receiver
     */
    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                // The state is read from the NetworkInfo extra of NETWORK_STATE_CHANGED_ACTION and
                // stored before any check, so a CONNECTED or DISCONNECTED report updates NET_STATE
                // at once.
                NET_STATE = ((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getState();

                // A DISCONNECTED report is checked by pinging the WiFi IP. On success (0) the link
                // is still treated as CONNECTED and initial communication may start. On failure
                // polling stops and initial communication is reset.
                if (NET_STATE.equals(NetworkInfo.State.DISCONNECTED)) {
                    Log.w(TAG, "WifiReceiver, disconnected! retry wifi ping");

                    WifiConnectionManager wifi = WifiConnectionManager.getInstance(getApplicationContext());
                    int result = wifi.pingWifiConnection(WifiConnectionManager.PING_DELAY_TIME_2, wifi.getWifiIp());

                    if (result == 0) {
                        Log.d(TAG, "WifiReceiver, disconnected! wifi ping success, skip disconnect receive");

                        NET_STATE = NetworkInfo.State.CONNECTED;

                        // Initial communication starts only if it has not finished and
                        // DVRInitialCommunication.START shows it is not already running, so
                        // repeated broadcasts do not start it twice.
                        if (!DVR_INITIAL_COMMUNICATION_FINISH) {
                            if (!DVRInitialCommunication.START) {
                                mDVRInitialCommunication.start();
                            } else {
                                Log.d(TAG, "WifiReceiver, initial is running");
                            }
                        }

                        return;
                    } else {
                        Log.v(TAG, "WifiReceiver, disconnected! wifi ping fail!");

                        // Polling stops first; the reset then stops the initial communication and
                        // sets FINISH to false, so the next CONNECTED report runs the whole
                        // initial sequence again.
                        stopQueryingDVRState();
                        resetDVRInitialCommunication();
                    }

                } else if (NET_STATE.equals(NetworkInfo.State.CONNECTED)) {
                    /* Start the initial communication once WIFI gets connected */
                    WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // The SSID of the network just connected is kept in the static WIFI_SSID for
                    // other code to read.
                    DVRService.WIFI_SSID = wifi.getConnectionInfo().getSSID();

                    Log.d(TAG, "WifiReceiver, connected, WIFI_SSID: " + DVRService.WIFI_SSID);
                    Log.d(TAG, "WifiReceiver, DVR_INITIAL_COMMUNICATION_FINISH: " + DVR_INITIAL_COMMUNICATION_FINISH);

                    if (!DVR_INITIAL_COMMUNICATION_FINISH) { /* Initial not finish, start initial */
                        if (!DVRInitialCommunication.START) {
                            mDVRInitialCommunication.start();
                        } else {
                            Log.d(TAG, "WifiReceiver, initial is running");
                        }
                    }
                    /* DVR initial finish, do not start initial again */
                }

            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

                // If the extra is missing the default is DISABLED, so such a broadcast clears
                // WIFI_ENABLED.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

                // Intermediate states such as enabling or disabling leave WIFI_ENABLED unchanged
                // until a final state arrives.
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    Log.d(TAG, "WifiReceiver, wifi is disabled.");
                    WIFI_ENABLED = false;
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    Log.d(TAG, "WifiReceiver, wifi is enabled.");
                    WIFI_ENABLED = true;
                }
            }
        }
    }

    /**
     * Register WIFI receiver
     */
    public void registerWifiReceiver() {
        Log.d(TAG, "registerWifiReceiver");

        // mWifiReceiver also marks whether the receiver is registered: repeated calls do nothing
        // until unregisterWifiReceiver resets it to null.
        if (mWifiReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // onReceive has no branch for CONNECTIVITY_ACTION, so such intents pass through it
            // without effect.
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            mWifiReceiver = new WifiReceiver();

            ReceiverBroadcastController.registerReceiver(getApplicationContext(), mWifiReceiver, filter);
        }
    }

    /**
     * UnRegister WIFI receiver
     */
    public void unregisterWifiReceiver() {
        Log.d(TAG, "unregisterWifiReceiver");

        if (mWifiReceiver != null) {
            ReceiverBroadcastController.unregisterReceiver(getApplicationContext(), mWifiReceiver);
            mWifiReceiver = null;
        }
    }

    /**
     * Sync DB receiver
     */
    private class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Whether a sync starts depends on the model: RY24 needs mode "01" and other models
            // need "03". With the initial "00", no sync starts until the DVR has reported a mode.
            if (intent.getAction().equals(START_SYNC_ACTION)) {
                Log.d(TAG, "onReceive, START_SYNC_ACTION, DVRDatabaseManager.start, CURRENT_DVR_MODE:" + CURRENT_DVR_MODE);

                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    Log.d(TAG, "RY24 mode");

                    if ("01".equals(CURRENT_DVR_MODE)) {
                        mDVRDatabaseManager.start();
                    } else {
                        Log.w(TAG, "Current mode is not MODE_CAMERA, do not mDVRDatabaseManager.start");
                    }

                } else {
                    if ("03".equals(CURRENT_DVR_MODE)) {
                        mDVRDatabaseManager.start();
                    } else {
                        Log.w(TAG, "Current mode is not MODE_CAMERA, do not mDVRDatabaseManager.start");
                    }
                }
            }
        }
    }

    /**
     * Register Sync DB receiver
     */
    public void registerSyncReceiver() {
        Log.d(TAG, "registerSyncReceiver");

        // Same guard as registerWifiReceiver: mSyncReceiver being non-null means the receiver is
        // already registered.
        if (mSyncReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(START_SYNC_ACTION);

            mSyncReceiver = new SyncReceiver();
            ReceiverBroadcastController.registerReceiver(getApplicationContext(), mSyncReceiver, filter);
        }
    }

    /**
     * UnRegister Sync DB receiver
     */
    public void unregisterSyncReceiver() {
        Log.d(TAG, "unregisterSyncReceiver");

        if (mSyncReceiver != null) {
            ReceiverBroadcastController.unregisterReceiver(getApplicationContext(), mSyncReceiver);
            mSyncReceiver = null;
        }
    }

    /**
     * Whether a request can be sent to the DVR
     */
    public static boolean ableToSendRequestToDVR() {
        // Each failing condition is logged on its own before the combined check, so the log shows
        // every reason at once.
        if (!WIFI_ENABLED) {
            Log.v(TAG, "ableToSendRequestToDVR, WIFI_ENABLED is false");
        }

        if (!NET_STATE.equals(NetworkInfo.State.CONNECTED)) {
            Log.v(TAG, "ableToSendRequestToDVR, CONNECTED is false");
        }

        if (!DVR_INITIAL_COMMUNICATION_SUCCESS) {
            Log.v(TAG, "ableToSendRequestToDVR, DVR_INITIAL_COMMUNICATION_SUCCESS is false");
        }

        // Example: WiFi enabled and CONNECTED but initial communication not yet successful gives
        // false.
        return WIFI_ENABLED
                && NET_STATE.equals(NetworkInfo.State.CONNECTED)
                && DVR_INITIAL_COMMUNICATION_SUCCESS;
    }

    private void sendSDCardErrorNotification() {
        // Reads mDVRStateManager, which only the start methods create, so this method must only be
        // called after polling or notifying has begun.
        Log.d(TAG, "sendSDCardErrorNotification, mSdCardIssueType = " + mDVRStateManager.mSdCardIssueType);

        // An empty code or "00" cancels the notification and forgets the posted code. A code equal
        // to the one already posted returns early, e.g. "04" reported twice is posted once.
        if (TextUtils.isEmpty(mDVRStateManager.mSdCardIssueType)) {
            Log.e(TAG, "sendSDCardErrorNotification, error, mSdCardIssueType is invalid");
            mNotificationManager.cancel(NOTIFICATION_ID_SD_ERROR);
            mCurrentSDError = null;
            return;

        } else if ("00".equals(mDVRStateManager.mSdCardIssueType)) {
            Log.e(TAG, "sendSDCardErrorNotification, STATUS_NO_ISSUE");
            mNotificationManager.cancel(NOTIFICATION_ID_SD_ERROR);
            mCurrentSDError = null;
            return;

        } else if (mCurrentSDError != null && mCurrentSDError.equals(mDVRStateManager.mSdCardIssueType)) {
            Log.e(TAG, "sendSDCardErrorNotification, repeat error, skip sending notification.");
            return;
        }

        // Codes "02", "03" and unlisted codes give null; then nothing is posted and
        // mCurrentSDError is left unchanged, so any earlier notification stays.
        String msg = getSDIssueTypeString(this, mDVRStateManager.mSdCardIssueType);

        if (TextUtils.isEmpty(msg)) {
            Log.d(TAG, "sendSDCardErrorNotification, error, msg is invalid, mDVRStateManager.mSdCardIssueType=" + mDVRStateManager.mSdCardIssueType);
            return;
        } else {
            // On API 26 and later the channel is created before each post; creating a channel with
            // an id that already exists only updates its name and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "sendSDCardErrorNotification, api level >= 26");
                CharSequence channelName = getResources().getString(R.string.channel_sd_err);
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_SD_ERROR, channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(getResources().getString(R.string.channel_sd_err_description));
                mNotificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_SD_ERROR)
                    .setContentTitle(getString(R.string.dvr_warning_dialog_title))
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.ic_icon_dvr);
            mNotificationManager.notify(NOTIFICATION_ID_SD_ERROR, mBuilder.build());

            // The code is recorded only after a successful post, so a failed message lookup does
            // not block a later attempt with the same code.
            mCurrentSDError = mDVRStateManager.mSdCardIssueType;
        }
    }

    /**
     * Maps a two-character SD issue code to a message. Each check compares against a different
     * literal, so at most one matches. "02" and "03" return null at once, and any unlisted code,
     * including "00", also gives null; e.g. "0A" gives the file-corruption string.
     */
    public static String getSDIssueTypeString(Context context, String sdCardIssueType) {
        String msg = null;

        if ("01".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_WITHOUT_SD_CARD");
            msg = context.getString(R.string.sd_error_no_sd);
        }

        if ("02".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_SLOT_OUT");
            return null;
        }

        if ("03".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_SLOT_IN");
            return null;
        }

        if ("04".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_INSUFFICIENT_DISK_SPACE");
            msg = context.getString(R.string.sd_error_no_space);
        }

        if ("05".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_MAXIMUM_NUMBER_OF_FILES_EXCEEDED");
            msg = context.getString(R.string.sd_error_files_too_many);
        }

        if ("06".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_MOUNT_ERROR");
            msg = context.getString(R.string.sd_error_mount_error);
        }

        if ("07".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_FORMAT_ERROR");
            msg = context.getString(R.string.sd_error_format_error);
        }

        if ("08".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_FORMAT_WARNING");
            msg = context.getString(R.string.sd_error_format_warning);
        }

        if ("09".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_FORMAT_INTERRUPTION");
            msg = context.getString(R.string.sd_error_format_interrupt);
        }

        if ("0A".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_FILE_CORRUPTION");
            msg = context.getString(R.string.sd_error_file_corruption);
        }

        if ("0B".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_FAILED_TO_GET_DISK_SPACE");
            msg = context.getString(R.string.sd_error_fail_to_get_disk_space);
        }

        if ("0C".equals(sdCardIssueType)) {
            Log.d(TAG, "getSDIssueTypeString, STATUS_USER_RECORDING_LIMIT_FILE_NUMBER_EXCEEDED");
            msg = context.getString(R.string.sd_error_user_record_too_many_file);
        }

        return msg;
    }

    private void sendTemperatureErrorNotification() {

        // msg starts empty, so any code not handled below leaves it empty and the method returns
        // without posting.
        String msg = "";

        // Empty, "00" and "01" cancel the notification and forget the posted code; of the other
        // codes only "02" produces a message.
        if (TextUtils.isEmpty(mDVRStateManager.mTemperatureIssueType)) {
            Log.e(TAG, "sendTemperatureErrorNotification, error, mTemperatureIssueType is invalid");
            mNotificationManager.cancel(NOTIFICATION_ID_TEMP_ERROR);
            mCurrentTempError = null;
            return;

        } else if ("00".equals(mDVRStateManager.mTemperatureIssueType)) {
            Log.e(TAG, "sendTemperatureErrorNotification, STATUS_NO_GETTING");
            mNotificationManager.cancel(NOTIFICATION_ID_TEMP_ERROR);
            mCurrentTempError = null;
            return;

        } else if ("01".equals(mDVRStateManager.mTemperatureIssueType)) {
            Log.v(TAG, "sendTemperatureErrorNotification, STATUS_NORMAL");
            mNotificationManager.cancel(NOTIFICATION_ID_TEMP_ERROR);
            mCurrentTempError = null;
            return;

        } else if (mCurrentTempError != null && mCurrentTempError.equals(mDVRStateManager.mTemperatureIssueType)) {
            Log.e(TAG, "sendTemperatureErrorNotification, repeat error, skip sending notification.");
            return;
        }

        if ("02".equals(mDVRStateManager.mTemperatureIssueType)) {
            Log.d(TAG, "sendTemperatureErrorNotification, STATUS_OVERHEAT");

            msg = getString(R.string.temp_error_over_heat);
        }

        if (TextUtils.isEmpty(msg)) {
            Log.d(TAG, "sendTemperatureErrorNotification, error, msg is invalid, mDVRStateManager.mTemperatureIssueType=" + mDVRStateManager.mTemperatureIssueType);
            return;

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "sendTemperatureErrorNotification, api level >= 26");
                CharSequence channelName = getResources().getString(R.string.channel_temp_err);
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_TEMP_ERROR, channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(getResources().getString(R.string.channel_temp_err_description));
                mNotificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_TEMP_ERROR)
                    .setContentTitle(getString(R.string.dvr_warning_dialog_title))
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.ic_icon_dvr);
            mNotificationManager.notify(NOTIFICATION_ID_TEMP_ERROR, mBuilder.build());

            mCurrentTempError = mDVRStateManager.mTemperatureIssueType;
        }
    }

    private void sendCameraErrorNotification() {

        // The notification is cancelled only when both the main and sub codes are empty. It is
        // skipped only when both match the last posted codes, so a change in either one posts the
        // whole combined message again.
        if (TextUtils.isEmpty(mDVRStateManager.mMainCameraIssueType)
                && TextUtils.isEmpty(mDVRStateManager.mSubCameraIssueType)) {
            Log.e(TAG, "sendCameraErrorNotification, error, both mMainCameraIssueType and mSubCameraIssueType are invalid");
            mNotificationManager.cancel(NOTIFICATION_ID_CAMERA_ERROR);
            mCurrentMainCameraError = null;
            mCurrentSubCameraError = null;
            return;

        } else {
            boolean mainRepeatMsg = false;
            boolean subRepeatMsg = false;

            if (mCurrentMainCameraError != null
                    && mCurrentMainCameraError.equals(mDVRStateManager.mMainCameraIssueType)) {
                mainRepeatMsg = true;
            }

            if (mCurrentSubCameraError != null
                    && mCurrentSubCameraError.equals(mDVRStateManager.mSubCameraIssueType)) {
                subRepeatMsg = true;
            }

            if (mainRepeatMsg && subRepeatMsg) {
                Log.e(TAG, "sendTemperatureErrorNotification, repeat error, skip sending notification.");
                return;
            }
        }

        // Builds one line per matching case in a fixed order: main not connected, main overheat,
        // sub not connected, sub overheat; a newline goes before every line except the first. E.g.
        // main "01" and sub "02" give two lines.
        StringBuilder stringBuilder = new StringBuilder();

        if ("01".equals(mDVRStateManager.mMainCameraIssueType)) {
            Log.e(TAG, "sendCameraErrorNotification, mMainCameraIssueType, STATUS_NO_CONNECTED");

            stringBuilder.append(getString(R.string.main_camera_error_no_connected));
        }

        if ("02".equals(mDVRStateManager.mMainCameraIssueType)) {
            Log.v(TAG, "sendCameraErrorNotification, mMainCameraIssueType, STATUS_OVER_TEMP");

            if (stringBuilder.length() > 0) {
                stringBuilder.append("\n");
            }

            stringBuilder.append(getString(R.string.main_camera_error_over_heat));
        }

        if ("01".equals(mDVRStateManager.mSubCameraIssueType)) {
            Log.e(TAG, "sendCameraErrorNotification, mSubCameraIssueType, STATUS_NO_CONNECTED");

            if (stringBuilder.length() > 0) {
                stringBuilder.append("\n");
            }

            stringBuilder.append(getString(R.string.sub_camera_error_no_connected));
        }

        if ("02".equals(mDVRStateManager.mSubCameraIssueType)) {
            Log.v(TAG, "sendCameraErrorNotification, mSubCameraIssueType, STATUS_OVER_TEMP");

            if (stringBuilder.length() > 0) {
                stringBuilder.append("\n");
            }

            stringBuilder.append(getString(R.string.sub_camera_error_over_heat));
        }

        // Codes other than "01" and "02" add nothing; with an empty message nothing is posted and
        // the stored codes keep their old values.
        if (TextUtils.isEmpty(stringBuilder.toString())) {
            Log.e(TAG, "sendCameraErrorNotification, error, msg is invalid, mMainCameraIssueType="
                    + mDVRStateManager.mMainCameraIssueType + ", mSubCameraIssueType=" + mDVRStateManager.mSubCameraIssueType);
            return;

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "sendTemperatureErrorNotification, api level >= 26");
                CharSequence channelName = getResources().getString(R.string.channel_camera_err);
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_CAMERA_ERROR, channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(getResources().getString(R.string.channel_camera_err_description));
                mNotificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_CAMERA_ERROR)
                    .setContentTitle(getString(R.string.dvr_warning_dialog_title))
                    .setContentText(stringBuilder)
                    .setSmallIcon(R.drawable.ic_icon_dvr);
            mNotificationManager.notify(NOTIFICATION_ID_CAMERA_ERROR, mBuilder.build());

            // Both codes are stored, even an empty one, so the repeat check above compares each
            // camera separately.
            mCurrentMainCameraError = mDVRStateManager.mMainCameraIssueType;
            mCurrentSubCameraError = mDVRStateManager.mSubCameraIssueType;
        }
    }

    private void sendSDCardErrorToPlayback() {
        Log.d(TAG, "sendSDCardErrorToPlayback");

        // Compares with mCurrentSDError before sendSDCardErrorNotification can update it, so a
        // code already notified is not broadcast again.
        if (mCurrentSDError != null
                && mCurrentSDError.equals(mDVRStateManager.mSdCardIssueType)) {
            Log.e(TAG, "sendSDCardErrorToPlayback, repeat error, skip sending.");
            return;
        }

        Log.d(TAG, "sendSDCardErrorToPlayback, mDVRStateManager.mSdCardIssueType = " + mDVRStateManager.mSdCardIssueType);

        Intent intent = new Intent();

        // Empty, "00" and "03" count as a working card; every other code, including "02", is
        // broadcast as an error, e.g. "01" sends ACTION_DVR_SDCARD_ERROR.
        if (TextUtils.isEmpty(mDVRStateManager.mSdCardIssueType)
                || "00".equals(mDVRStateManager.mSdCardIssueType)
                || "03".equals(mDVRStateManager.mSdCardIssueType)) {

            // Broadcasts go through the application context from MyApplication rather than the
            // service context.
            ReceiverBroadcastController.sendBroadcast(MyApplication.getContext(), ACTION_DVR_SDCARD_WORKING);

        } else {
            ReceiverBroadcastController.sendBroadcast(MyApplication.getContext(), ACTION_DVR_SDCARD_ERROR);
        }
    }

    /**
     * Sets the formatting flag and queues its clearing DELAY_TIME later. Calling it twice queues
     * two messages, and the first one to arrive already clears the flag.
     */
    public static void pauseSDCardErrorByRY24() {
        Log.d(TAG, "pauseSDCardErrorByRY24");
        RY24_SD_CARD_FORMATTING = true;

        if (mPauseSdCardErrorHandler != null) {
            mPauseSdCardErrorHandler.sendEmptyMessageDelayed(PauseSDCardNotifyHandler.CONTINUE_NOTIFICATION_SD_CARD_ERROR, PauseSDCardNotifyHandler.DELAY_TIME);
        }
    }

    private class PauseSDCardNotifyHandler extends Handler {
        public static final int CONTINUE_NOTIFICATION_SD_CARD_ERROR = 1;
        /**
         * 60 * 1000 milliseconds, i.e. the flag stays set for 60 seconds after each call.
         */
        public static final int DELAY_TIME = 60 * 1000;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case CONTINUE_NOTIFICATION_SD_CARD_ERROR:
                    Log.d(TAG, "PauseSDCardNotifyHandler, format finish, keep listening sdcard error");
                    RY24_SD_CARD_FORMATTING = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops the last four characters, meant as a dot and three-letter extension, then requires
     * only letters, digits and underscores, e.g. "ab_1.xyz" gives "ab_1" and matches, while
     * "a-b.xyz" does not. The name must have at least four characters, or substring throws.
     */
    public static boolean isMatchDVRFileName(String fileName) {
        Log.d(TAG, "isMatchDVRFileName, file name = " + fileName);

        String targetFileName = fileName.substring(0, fileName.length() - 4);
        Log.d(TAG, "isMatchDVRFileName, targetFileName = " + targetFileName);
        boolean isMatch = targetFileName.matches("[a-zA-Z0-9_]+");

        Log.d(TAG, "isMatchDVRFileName, isMatch = " + isMatch);

        return isMatch;
    }

    public static DVRInitialCommunication.DVR_MODEL getMatchFileNameDVRModel(String fileName) {
        Log.d(TAG, "getMatchFileNameDVRModel, file name = " + fileName);

        // Same four-character extension removal as isMatchDVRFileName, with the same length
        // precondition.
        String targetFileName = fileName.substring(0, fileName.length() - 4);
        Log.d(TAG, "getMatchFileNameDVRModel, targetFileName = " + targetFileName);

        // RY24 names look like "REC_12345678_1234_7_RM": a prefix of REC, PAR or SOS, then eight
        // digits, four digits, one or more digits and a camera tag, joined by underscores.
        Pattern RY24FilenamePattern = Pattern.compile("^(REC|PAR|SOS)_\\d{8}_\\d{4}_\\d+_(RM|RS|PM|PS)$");
        Matcher RY24FilenameMatcher = RY24FilenamePattern.matcher(targetFileName);

        // R600 names look like "12345678_123456RS": eight digits, an underscore, six digits and an
        // RM or RS tag with no separator. Since this starts with a digit and the RY24 form starts
        // with a letter, one name cannot match both.
        Pattern R600FilenamePattern = Pattern.compile("^\\d{8}_\\d{6}(RM|RS)$");
        Matcher R600FilenameMatcher = R600FilenamePattern.matcher(targetFileName);

        // A name matching neither pattern, e.g. any other extension-stripped text, falls through
        // to DVR_MODEL.UNKNOWN.
        if (RY24FilenameMatcher.matches()) {
            Log.d(TAG, "getMatchFileNameDVRModel, match RY24");
            return DVRInitialCommunication.DVR_MODEL.RY24;

        } else if (R600FilenameMatcher.matches()) {
            Log.d(TAG, "getMatchFileNameDVRModel, match R600");
            return DVRInitialCommunication.DVR_MODEL.R600;

        }  else {
            Log.d(TAG, "getMatchFileNameDVRModel, not match");
            return DVRInitialCommunication.DVR_MODEL.UNKNOWN;
        }
    }

    @Override
    public void onRequestInvalid(HttpResponseSystem response) {

    }

    @Override
    public void requestFinish(int requestCode, String result) {

    }

    @Override
    public void requestFail(int requestCode, String error) {

    }
}
