/*
 * Runs the startup handshake with a dashcam over HTTP. It probes for two device models at once,
 * then walks a fixed chain of requests in which each reply's case in requestFinish sends the next
 * request, while requestFail resends the same step after a network error.
 * HttpRequestManagerInitial reports replies and errors through the two callbacks, tagged with the
 * ACTION_ code given to request. start sets a one-second Handler timer that repeats the model
 * probe until a probe reply arrives, and stop cancels it and clears pending requests. Results go
 * into InitialResult and static fields read elsewhere, and progress is reported through
 * resultCallback, ending with onInitialFinish.
 */
package com.privomex.jetcam2.DVRStatus;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.HttpApi.HttpRequest;
import com.privomex.jetcam2.HttpApi.HttpRequestCommand;
import com.privomex.jetcam2.HttpApi.HttpRequestManagerInitial;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponse;
import com.privomex.jetcam2.HttpApi.HttpResponseCommand;
import com.privomex.jetcam2.HttpApi.HttpResponseSetting;
import com.privomex.jetcam2.R;

/**
 * Registered as the request manager's callback in the constructor, so every reply and network
 * error for the requests below comes back through requestFinish or requestFail.
 */
public class DVRInitialCommunication implements HttpRequestManagerInitial.requestCallback{

    public static final String TAG = "DVRInitialCommunication";

    public static final boolean ASK_CONTROL_STATUS = false;

    private Context mContext;

    /**
     * Action codes tag each request so the shared callbacks can tell which step replied. All
     * values, including 101 to 103 and 205, must stay distinct because one switch dispatches on
     * them.
     */
    public static final int ACTION_QUERY_BOOTUP_STATUS = 1;
    public static final int ACTION_CONTROL_STATUS = 2;
    public static final int ACTION_SEND_RTC_TIME = 3;
    public static final int ACTION_GET_DVR_SD_CARD_FORMAT_NECESSITY = 4;
    public static final int ACTION_GET_DVR_SD_CARD_USE_TIME = 5;
    public static final int ACTION_GET_DVR_VERSION = 6;
    public static final int ACTION_GET_PARKING_MODE_PARAMETER = 7;
    public static final int ACTION_GET_SOUND_PARAMETER = 8;
    public static final int ACTION_GET_RECORD_AND_VIDEO_STATUS = 9;
    public static final int ACTION_GET_G_SENSOR_PARAMETER = 10;
    public static final int ACTION_GET_PRODUCT_NAME = 11;
    public static final int ACTION_GET_RTC_TIME_STATUS = 205;

    /**
     * Model-specific probes. Which of these replies first decides the model, the host URL and the
     * polling period used afterwards.
     */
    public static final int ACTION_QUERY_BOOTUP_STATUS_R600 = 101;
    public static final int ACTION_QUERY_BOOTUP_STATUS_RY24 = 102;
    public static final int ACTION_QUERY_DVR_INFORMATION_RY24 = 103;

    public InitialResult mInitialResult;
    /**
     * Set by the firmware version step from HttpResponseCommand.needUpdateFirmwareVersion. When it
     * is true, onActionFailing is raised with ACTION_GET_DVR_VERSION.
     */
    public static Boolean DVR_NEED_UPDATE = false;
    /**
     * True when the G-sensor step reports a calibrated value of 0. Each new InitialResult resets
     * it to false.
     */
    public static Boolean DVR_NEED_CALIBRATED = false;
    /**
     * Gate for requestFinish: replies that arrive while this is false are dropped. It is static,
     * so it is shared by every instance.
     */
    public static boolean START = false;
    /**
     * True after the RTC time was sent successfully, or after the device reported that its RTC
     * needs no update.
     */
    public static boolean mIsRTCSuccess = false;
    public static String DVR_VERSION;
    /**
     * Both URLs are built once, when the class is initialised, from the value
     * HttpRequest.DVR_ADDRESS has at that moment.
     */
    public static String DVR_RY24_URL = "http://" + HttpRequest.DVR_ADDRESS + "/mnt/mmc/";
    public static String DVR_PLAYBACK_FTP_RY24_URL = "ftp://" + HttpRequest.DVR_ADDRESS + "/";
    /**
     * Stays R600 until a probe reply overwrites it. If both probes answer, the later reply's
     * branch decides the value.
     */
    public static DVR_MODEL mDvrModel = DVR_MODEL.R600;
    public enum DVR_MODEL{
        R600,
        RY24,
        UNKNOWN
    }

    public enum RY24_COUNTRY{
        TW,
        THAILAND
    }

    /**
     * Compared with the model name of the current device after the RY24 information reply. An
     * exact match selects THAILAND, and any other name selects TW.
     */
    public static String RY24Thailand = "RY24_Thai";
    //Set from the model name reported by the connected RY24 device
    public static RY24_COUNTRY mModelCountry = RY24_COUNTRY.TW;

    /**
     * The what code of the timed probe-retry message. It is posted with a delay of
     * INITIAL_RETRY_TIME milliseconds.
     */
    private static final int INITIAL_BOOTUP_RETRY = 999;
    private static final int INITIAL_RETRY_TIME = 1000;
    /**
     * Countdown for the timed probe retries. It is static and is reset to 10 by each start.
     */
    private static int INITIAL_RETRY_TIMES = 10;
    public static final int DEF_RETRY_TIMES = 30;
    /**
     * Budget of consecutive network failures that requestFail will resend. Every reply that
     * reaches requestFinish restores it to DEF_RETRY_TIMES.
     */
    private int mRetryTimes = DEF_RETRY_TIMES;
    private HttpRequestManagerInitial mHttpRequestManager;
    private resultCallback mCallback;
    private boolean isDVRModelCheck = false;
    public static String WIFI_IP_ADDRESS_ASCII = "0"; // hex ASCII form of the phone's WiFi IP

    //highlight reminder preference keys
    public static String PREF_HIGHLIGHT_REMIND = "pref_highlight_remind";
    public static String KEY_HIGHLIGHT_REMIND = "highlight_remind_key";

    /**
     * Progress events for the owner of this object. Some calls below invoke it without a null
     * check.
     */
    public interface resultCallback{

        void onInitialBootupSuccess();

        void onInitialWifiControlAuthoritySuccess();

        void onInitialFinish();

        /**
         * Raised for failed steps and also for findings that do not stop the chain, such as a card
         * that needs formatting, a high card use count or a firmware update. After those findings
         * the next request is still sent.
         */
        void onActionFailing(int action, HttpResponse response);

        /**
         * Raised when the RY24 information reports wifiAllow 0. The chain stops there and
         * onInitialFinish is not called.
         */
        void onDVRConnectionAllowReject();
    }

    /**
     * A Handler built without a Looper, so its messages run on the looper of the thread that
     * constructs this object. It only serves the repeating boot probe.
     */
    private Handler mRetryHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what){
                case INITIAL_BOOTUP_RETRY:
                    Log.d(TAG, "initial time out, dvr no response retry");

                    // The counter goes down before the check. From 10 it gives 9 resends at
                    // one-second intervals, and the tenth message sees 0 and only logs.
                    INITIAL_RETRY_TIMES--;

                    if(INITIAL_RETRY_TIMES > 0){
                        Log.d(TAG, "initial time out, dvr no response retry, times = " + INITIAL_RETRY_TIMES);
                        // Each resend sends both model probes again and schedules the next tick.
                        // Tick messages are removed only when a probe reply reaches requestFinish
                        // or when stop is called.
                        requestBootupStatus();
                        mRetryHandler.sendEmptyMessageDelayed(INITIAL_BOOTUP_RETRY, INITIAL_RETRY_TIME);

                    }else{
                        Log.d(TAG, "initial time out, dvr no response retry 10 times, fail");
                    }
                    break;
            }
        }
    };

    public DVRInitialCommunication(Context context, resultCallback callback){
        mContext = context;
        mCallback = callback;
        mHttpRequestManager = new HttpRequestManagerInitial(mContext, this);
        // Both static flags are cleared here because START and mIsRTCSuccess are shared with any
        // earlier instance.
        START = false;
        mIsRTCSuccess = false;
    }

    /**
     * Starts one round. It arms START, restores the failure budget, replaces InitialResult (which
     * also clears DVR_NEED_CALIBRATED) and sends the first probes at once. It then posts the first
     * retry tick one second later.
     */
    public void start(){
        Log.d(TAG, "start");

        START = true;
        mRetryTimes = DEF_RETRY_TIMES;
        mInitialResult = new InitialResult();

        requestBootupStatus();

        // Reset after the first probe has been sent, which is fine because only the retry timer
        // reads this counter.
        INITIAL_RETRY_TIMES = 10;
        if(mRetryHandler != null){
            mRetryHandler.sendEmptyMessageDelayed(INITIAL_BOOTUP_RETRY, INITIAL_RETRY_TIME);
        }
    }

    /**
     * Clearing START makes any replies still in flight be dropped by requestFinish. The final step
     * calls this before onInitialFinish, so late replies after completion are ignored too.
     */
    public void stop(){
        Log.d(TAG, "stop");

        START = false;

        if(mRetryHandler != null){
            mRetryHandler.removeMessages(INITIAL_BOOTUP_RETRY);
        }

        mHttpRequestManager.clear();
    }

    /**
     * Sends the R600 boot probe and the RY24 information probe back to back. Whichever device is
     * present answers, and its case in requestFinish takes over.
     */
    public void requestBootupStatus(){

        // Calling run directly on an anonymous Runnable executes it on the calling thread, the
        // same as calling its body inline. The same pattern is used by each request method below.
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step1. query boot up status");
                //must be at first (start)
                WIFI_IP_ADDRESS_ASCII = ipToAscii(DVRInitialCommunication.getWifiIpAddress(mContext));

                mHttpRequestManager.request(ACTION_QUERY_BOOTUP_STATUS_R600, HttpRequestSystem.getQueryBootupStatusUrlR600());
                // The WiFi address is looked up twice, once hex-encoded through ipToAscii and once
                // as the dotted string. Both values go into the information URL.
                mHttpRequestManager.request(ACTION_QUERY_DVR_INFORMATION_RY24, HttpRequestCommand.getDVRInformation(WIFI_IP_ADDRESS_ASCII, DVRInitialCommunication.getWifiIpAddress(mContext)));
            }
        }.run();
    }

    /**
     * The only sender of ACTION_CONTROL_STATUS in this class, apart from the resend in
     * requestFail. A valid reply that grants authority continues to the RTC step.
     */
    public void requestWifiControlStatus(){
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step2. check wifi control authority");
                mHttpRequestManager.request(ACTION_CONTROL_STATUS, HttpRequestCommand.getWifiControlAuthorityUrl());
            }
        }.run();
    }

    /**
     * RY24 only: sent after a valid information reply that allows the WiFi connection. Its reply
     * either sends the RTC time or skips straight to the firmware version.
     */
    private void requestGetRtcTimeStatus(){
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step2.5. check rtc time need update or not");
                mHttpRequestManager.request(ACTION_GET_RTC_TIME_STATUS, HttpRequestSetting.getRtcTimeStatus());
            }
        }.run();
    }

    /**
     * Sent after a valid R600 or plain boot reply, after control authority is granted, or when the
     * RY24 status says the time needs an update.
     */
    private void requestSendRtcTime(){
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step3. send rtc time to dvr");
                mHttpRequestManager.request(ACTION_SEND_RTC_TIME, HttpRequestSetting.getRtcTimeUrl());
            }
        }.run();
    }

    /**
     * Reached only from the RTC send step on non-RY24 models, so RY24 devices never query the SD
     * card.
     */
    private void requestGetSdCardFormatNecessity(){
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step4. get sd card need format");
                mHttpRequestManager.request(ACTION_GET_DVR_SD_CARD_FORMAT_NECESSITY, HttpRequestCommand.getSdCardFormatNecessityUrl());
            }
        }.run();
    }

    /**
     * Sent only when the format check succeeds and reports that no formatting is needed.
     */
    private void requestGetDvrSdCardUseTime(){
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step4.1. Get sd card use time");
                mHttpRequestManager.request(ACTION_GET_DVR_SD_CARD_USE_TIME, HttpRequestCommand.getSdCardNumberOfUseTimeUrl());
            }
        }.run();
    }

    /**
     * The point where every branch joins. After it, the chain is fixed: version, parking, sound,
     * record and video, G-sensor, product name.
     */
    private void requestGetDvrVersion(){
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step5. get dvr version");
                mHttpRequestManager.request(ACTION_GET_DVR_VERSION, HttpRequestCommand.getDeviceFirmwareVersionUrl());
            }
        }.run();
    }

    private void requestGetParkingModeParameter(){
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step6. get parking mode parameter");
                mHttpRequestManager.request(ACTION_GET_PARKING_MODE_PARAMETER, HttpRequestCommand.getParkingModeRelativeParametersUrl());
            }
        }.run();
    }

    private void requestGetSoundParameter(){
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step7. get sound parameter");
                mHttpRequestManager.request(ACTION_GET_SOUND_PARAMETER, HttpRequestCommand.getSoundRelativeParametersUrl());
            }
        }.run();
    }

    private void requestGetRecordAndVideoStatus(){
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step8. get record and video status");
                mHttpRequestManager.request(ACTION_GET_RECORD_AND_VIDEO_STATUS, HttpRequestCommand.getRecordAndVideoStatusUrl());
            }
        }.run();
    }

    private void requestGetGSensorParameter(){
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step9. get g sensor parameter");
                mHttpRequestManager.request(ACTION_GET_G_SENSOR_PARAMETER, HttpRequestCommand.getGSensorRelativeParametersUrl());
            }
        }.run();
    }

    private void requestGetProductName(){
        new Runnable(){
            public void run() {
                Log.d(TAG, "Step10. get product name");
                mHttpRequestManager.request(ACTION_GET_PRODUCT_NAME, HttpRequestCommand.getProductName());
            }
        }.run();
    }

    /**
     * Central step dispatcher. It parses the reply, records results, notifies the callback and
     * sends the request for the next step. A step whose reply is invalid usually logs and moves
     * on. The boot probes, the information probe and control authority instead report
     * onActionFailing and end the chain.
     */
    public void requestFinish(int action, String response) {
        // Any reply counts as network success, so the failure budget is restored even for replies
        // dropped by the START check just below.
        mRetryTimes = DEF_RETRY_TIMES;

        if(!START){
            Log.e(TAG, "requestFinish action " + action +", stop!");
            return;
        }

        HttpResponseCommand httpResponseCommand;
        // The RY24 information reply uses the action-aware parser, which is the one that
        // getDVRInformation and isRequestValidJsonType are called on below.
        if(action == ACTION_QUERY_DVR_INFORMATION_RY24){
            httpResponseCommand = new HttpResponseCommand(action, response);
        }else{
            httpResponseCommand = new HttpResponseCommand(response);
        }

        switch (action){

            case ACTION_QUERY_BOOTUP_STATUS_R600:
                Log.d(TAG, "requestFinish, boot R600");

                // The first probe reply stops the timed resends. A failed probe is not resent
                // after this point.
                if(mRetryHandler != null) {
                    mRetryHandler.removeMessages(INITIAL_BOOTUP_RETRY);
                }
                isDVRModelCheck = true;
                mDvrModel = DVR_MODEL.R600;
                // The polling period and the host URL are static settings used elsewhere. They are
                // chosen by model here: 500 ms for R600 and 1000 ms for RY24.
                DVRStateManager.STATE_POLLING_PERIOD = 500;
                HttpRequest.HOST_URL = HttpRequest.HOST_URL_R600;

                // A valid boot reply continues to the RTC send. An invalid one reports
                // onActionFailing and the chain ends here.
                mInitialResult.bootupSuccess = httpResponseCommand.isRequestValid();
                if(mInitialResult.bootupSuccess){
                    if(mCallback != null){
                        mCallback.onInitialBootupSuccess();
                    }

                    requestSendRtcTime();

                }else{
                    Log.e(TAG, "requestFinish, boot fail");
                    mCallback.onActionFailing(ACTION_QUERY_BOOTUP_STATUS_R600, httpResponseCommand);
                }
                break;

            case ACTION_QUERY_BOOTUP_STATUS_RY24:
                Log.d(TAG, "requestFinish, boot RY24");

                if(mRetryHandler != null) {
                    mRetryHandler.removeMessages(INITIAL_BOOTUP_RETRY);
                }
                isDVRModelCheck = true;
                mDvrModel = DVR_MODEL.RY24;
                DVRStateManager.STATE_POLLING_PERIOD = 1000;
                HttpRequest.HOST_URL = HttpRequest.HOST_URL_RY24;

                mInitialResult.bootupSuccess = httpResponseCommand.isRequestValid();
                if(mInitialResult.bootupSuccess){
                    if(mCallback != null){
                        mCallback.onInitialBootupSuccess();
                    }

                    requestSendRtcTime();

                }else{
                    Log.e(TAG, "requestFinish, boot fail");
                    mCallback.onActionFailing(ACTION_QUERY_BOOTUP_STATUS_RY24, httpResponseCommand);
                }
                break;

            case ACTION_QUERY_DVR_INFORMATION_RY24:
                Log.d(TAG, "requestFinish, query information RY24");
                if(mRetryHandler != null) {
                    mRetryHandler.removeMessages(INITIAL_BOOTUP_RETRY);
                }

                isDVRModelCheck = true;
                mDvrModel = DVR_MODEL.RY24;
                DVRStateManager.STATE_POLLING_PERIOD = 1000;
                HttpRequest.HOST_URL = HttpRequest.HOST_URL_RY24;

                // Validity is judged as JSON, unlike the other steps, which use isRequestValid.
                mInitialResult.bootupSuccess = httpResponseCommand.isRequestValidJsonType();
                Log.d(TAG, "requestFinish, query information RY24 mInitialResult.bootupSuccess = " + mInitialResult.bootupSuccess);
                if(mInitialResult.bootupSuccess){
                    // The parsed device information becomes the current device in the shared
                    // DVRServerDataManager before the country is chosen from its model name.
                    DVRServerDataManager.getInstance(mContext.getApplicationContext()).setCurrentDevice(httpResponseCommand.getDVRInformation());
                    if(DVRServerDataManager.getInstance(mContext.getApplicationContext()).getCurrentDeviceModel().equals(RY24Thailand)){
                        mModelCountry =RY24_COUNTRY.THAILAND;
                    }else{
                        mModelCountry =RY24_COUNTRY.TW;
                    }
                    if(mCallback != null){
                        mCallback.onInitialBootupSuccess();
                    }

                    // A wifiAllow value of 0 ends the chain through onDVRConnectionAllowReject.
                    // Any other value continues to the RTC status check.
                    if(httpResponseCommand.getDVRInformation().getWifiAllow() == 0){
                        mCallback.onDVRConnectionAllowReject();
                    }else{
                        /* RY24 get RTC status. */
                        Log.d(TAG, "requestFinish, request rtc status");
                        requestGetRtcTimeStatus();
                    }

                }else{
                    Log.e(TAG, "requestFinish, query dvr information fail");
                    mCallback.onActionFailing(ACTION_QUERY_DVR_INFORMATION_RY24, httpResponseCommand);
                }
                break;

            // Same flow as the model-specific boot cases, but it does not touch the model, the
            // host URL, the polling period or the retry timer.
            case ACTION_QUERY_BOOTUP_STATUS:
                mInitialResult.bootupSuccess = httpResponseCommand.isRequestValid();
                if(mInitialResult.bootupSuccess){
                    if(mCallback != null){
                        mCallback.onInitialBootupSuccess();
                    }

                    requestSendRtcTime();

                }else{
                    Log.e(TAG, "requestFinish, boot fail");
                    mCallback.onActionFailing(ACTION_QUERY_BOOTUP_STATUS, httpResponseCommand);
                }
                break;

            case ACTION_CONTROL_STATUS:
                mInitialResult.appHasWifiControlAuthority = httpResponseCommand.getWifiControlAuthority();

                // Both checks must pass. An invalid reply fails even if the parsed authority is
                // true.
                if(httpResponseCommand.isRequestValid() && mInitialResult.appHasWifiControlAuthority){
                    if(mCallback != null){
                        mCallback.onInitialWifiControlAuthoritySuccess();
                    }

                    requestSendRtcTime();
                }else{
                    Log.e(TAG, "requestFinish, get wifi control authority fail");
                    mCallback.onActionFailing(ACTION_CONTROL_STATUS, httpResponseCommand);
                }
                break;

            // Whatever the reply, the chain continues: an update request re-enters through
            // ACTION_SEND_RTC_TIME, and any other result goes on to the firmware version.
            case ACTION_GET_RTC_TIME_STATUS:
                HttpResponseSetting httpResponseRtcStatusSetting = new HttpResponseSetting(response);

                if(!httpResponseRtcStatusSetting.isRequestValid()){
                    Log.e(TAG, "requestFinish, get RTC time status fail");
                }

                if(httpResponseRtcStatusSetting.isRequestValid()){
                    if(httpResponseRtcStatusSetting.isRtcTimeStatusNeedUpdate()){
                        requestSendRtcTime(); // update time
                    }else{
                        // Always true in this branch, because the update flag was just checked as
                        // false.
                        mIsRTCSuccess = !httpResponseRtcStatusSetting.isRtcTimeStatusNeedUpdate();
                        requestGetDvrVersion(); // check dvr version is need upgrade or not
                    }
                }else{
                    requestGetDvrVersion(); // check dvr version is need upgrade or not
                }
                break;

            // A failed time set is recorded in mIsRTCSuccess but does not stop the chain.
            case ACTION_SEND_RTC_TIME:
                HttpResponseSetting httpResponseSetting = new HttpResponseSetting(response);

                if(!httpResponseSetting.isRequestValid()){
                    Log.e(TAG, "requestFinish, set RTC time fail");
                }

                mIsRTCSuccess = httpResponseSetting.isRequestValid();
                if(mDvrModel == DVR_MODEL.RY24) { // RY24 skips the sd card checks
                    requestGetDvrVersion();
                }
                else {
                    requestGetSdCardFormatNecessity(); // Check Micro SDCard is or not need formatting?
                }
                break;

            case ACTION_GET_DVR_SD_CARD_FORMAT_NECESSITY:
                // The flag is read before validity is checked, so an invalid reply may still leave
                // a parsed value here.
                mInitialResult.dvrSdCardNeedFormatting = httpResponseCommand.getSdCardNeedFormatting();

                if(httpResponseCommand.isRequestValid()){
                    // When formatting is needed, the callback is told and the use-count step is
                    // skipped. Control then falls through to the version request below.
                    if(mInitialResult.dvrSdCardNeedFormatting){
                        Log.e(TAG, "requestFinish, dvrSdCardNeedFormatting is true!");
                        mCallback.onActionFailing(ACTION_GET_DVR_SD_CARD_FORMAT_NECESSITY, httpResponseCommand);
                    }else{
                        requestGetDvrSdCardUseTime();
                        // The return skips the version request at the end of this case, because
                        // the use-count reply sends it instead.
                        return;
                    }

                }else{
                    Log.e(TAG, "requestFinish, getSdCardNeedFormatting fail");
                }

                requestGetDvrVersion();  // check dvr version is need upgrade or not
                break;

            case ACTION_GET_DVR_SD_CARD_USE_TIME:
                mInitialResult.dvrSdCardUseTime = httpResponseCommand.getDvrSdCardNumberOfUseTime();

                if(httpResponseCommand.isRequestValid()){
                    // The limit is strict: a count of 2501 sets the formatting flag and reports
                    // onActionFailing, while 2500 does not. The version request follows in both
                    // cases.
                    if(mInitialResult.dvrSdCardUseTime > 2500){

                        Log.w(TAG, "sd card use times more then 2500!!");
                        mInitialResult.dvrSdCardNeedFormatting = true;
                        mCallback.onActionFailing(ACTION_GET_DVR_SD_CARD_USE_TIME, httpResponseCommand);
                    }
                }else{
                    Log.e(TAG, "requestFinish, getDvrSdCardNumberOfUseTime fail");
                }

                requestGetDvrVersion(); // check dvr version is need upgrade or not
                break;

            case ACTION_GET_DVR_VERSION:
                String dvrFirmwareVersion = null;
                // Parser exceptions are caught so the chain can still go on to the parking step
                // with the version left null.
                try{
                    dvrFirmwareVersion = httpResponseCommand.getFirmwareVersion();
                    Log.d(TAG, "requestFinish, version = " + dvrFirmwareVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "getFirmwareVersion exception");
                }

                // An empty or null version gets the model's "unknown" string from resources and
                // clears the upgrade flag in DVRService.
                if (TextUtils.isEmpty(dvrFirmwareVersion)) {
                    DVRService.DVR_INITIAL_COMMUNICATION_DVR_NEED_UPGRADE = false;
                    if (mDvrModel == DVR_MODEL.RY24) {
                        DVR_VERSION = mContext.getResources().getString(R.string.dvr_ry24_firmware_version_unknown);
                    } else {
                        DVR_VERSION = mContext.getResources().getString(R.string.dvr_firmware_version_unknown);
                    }
                } else {
                    DVR_VERSION = dvrFirmwareVersion;

                    // A non-empty version from an invalid reply is still stored in DVR_VERSION,
                    // but the update check is skipped.
                    if (!httpResponseCommand.isRequestValid()) {
                        Log.e(TAG, "requestFinish, getFirmwareVersion fail");
                        DVRService.DVR_INITIAL_COMMUNICATION_DVR_NEED_UPGRADE = false;
                    } else {
                        Log.v(TAG, "requestFinish, DVR_VERSION=" + DVR_VERSION);

                        // check dvr version is need upgrade or not
                        DVR_NEED_UPDATE = HttpResponseCommand.needUpdateFirmwareVersion(mContext, DVR_VERSION);
                        Log.v(TAG, "requestFinish, DVR_NEED_UPDATE=" + DVR_NEED_UPDATE);
                        // notify ui dvr need upgrade firmware
                        if (DVR_NEED_UPDATE) {
                            Log.v(TAG, "requestFinish, need upgrade dvr firmware!!");
                            mCallback.onActionFailing(ACTION_GET_DVR_VERSION, httpResponseCommand);
                        } else {
                            DVRService.DVR_INITIAL_COMMUNICATION_DVR_NEED_UPGRADE = false;
                        }
                    }
                }
                // Every outcome of the version step continues to the parking parameters.
                requestGetParkingModeParameter();
                break;

            // The parking, sound, and record and video steps only log invalid replies and go on.
            // Their parsed data is not read here.
            case ACTION_GET_PARKING_MODE_PARAMETER:
                if(!httpResponseCommand.isRequestValid()){
                    Log.e(TAG, "requestFinish, requestGetParkingModeParameter fail");
                }
                requestGetSoundParameter();
                break;

            case ACTION_GET_SOUND_PARAMETER:
                if(!httpResponseCommand.isRequestValid()){
                    Log.e(TAG, "requestFinish, requestGetSoundParameter fail");
                }
                requestGetRecordAndVideoStatus();
                break;

            case ACTION_GET_RECORD_AND_VIDEO_STATUS:
                if(!httpResponseCommand.isRequestValid()){
                    Log.e(TAG, "requestFinish, requestGetRecordAndVideoStatus fail");
                }
                requestGetGSensorParameter();
                break;

            case ACTION_GET_G_SENSOR_PARAMETER:
                if(!httpResponseCommand.isRequestValid()){
                    Log.e(TAG, "requestFinish, requestGetGSensorParameter fail");
                }else{
                    // A calibrated value of 0 means calibration is needed. Any other value clears
                    // the flag.
                    DVR_NEED_CALIBRATED = ( httpResponseCommand.getIsGSensorCalibrated()  == 0);
                    Log.d(TAG, "requestFinish, DVR_NEED_CALIBRATED = " + DVR_NEED_CALIBRATED);
                }
                requestGetProductName();
                break;

            // Last step: it stops the round (clearing START and pending requests) before reporting
            // completion, whether or not this reply was valid.
            case ACTION_GET_PRODUCT_NAME:
                if(!httpResponseCommand.isRequestValid()){
                    Log.e(TAG, "requestFinish, requestGetProductName fail");
                }
                stop();
                mCallback.onInitialFinish();
                break;

            default:
                break;
        }
    }

    /**
     * Network-level failure callback. It resends the same step until the budget runs out. It does
     * not check START.
     */
    public void requestFail(int action, String response) {
        Log.e(TAG, "requestFail, network problem happening + mRetryTimes:" + mRetryTimes);
        // The check comes before the decrement. Starting from 30, failures 1 to 30 are resent,
        // bringing the budget to 0, and the 31st consecutive failure stops the round without any
        // callback.
        if(mRetryTimes == 0){
            Log.e(TAG, "requestFail, mRetryTimes is 0, stop initialization.");
            stop();
            return;
        }
        // The R600 and RY24 probe actions have no case here. They are repeated only by the timed
        // INITIAL_BOOTUP_RETRY message. A plain boot-status failure removes pending ticks and
        // resends both probes.
        switch (action){

            case ACTION_QUERY_BOOTUP_STATUS:
                Log.e(TAG, "requestFail, maybe network error, ACTION_QUERY_BOOTUP_STATUS");
                if(mRetryHandler != null){
                    mRetryHandler.removeMessages(INITIAL_BOOTUP_RETRY);
                }
                requestBootupStatus();
                break;

            case ACTION_CONTROL_STATUS:
                Log.e(TAG, "requestFail, maybe network error, ACTION_CONTROL_STATUS");
                requestWifiControlStatus();
                break;

            case ACTION_SEND_RTC_TIME:
                Log.e(TAG, "requestFail, maybe network error, ACTION_SEND_RTC_TIME");
                requestSendRtcTime();
                break;

            case ACTION_GET_RTC_TIME_STATUS:
                Log.e(TAG, "requestFail, maybe network error, ACTION_GET_RTC_TIME_STATUS");
                requestGetRtcTimeStatus();
                break;

            case ACTION_GET_DVR_SD_CARD_FORMAT_NECESSITY:
                Log.e(TAG, "requestFail, maybe network error, ACTION_GET_DVR_SD_CARD_FORMAT_NECESSITY");
                requestGetSdCardFormatNecessity();
                break;

            case ACTION_GET_DVR_SD_CARD_USE_TIME:
                Log.e(TAG, "requestFail, maybe network error, ACTION_GET_DVR_SD_CARD_USE_TIME");
                requestGetDvrSdCardUseTime();
                break;

            case ACTION_GET_DVR_VERSION:
                Log.e(TAG, "requestFail, maybe network error, ACTION_GET_DVR_VERSION");
                requestGetDvrVersion();
                break;

            case ACTION_GET_PARKING_MODE_PARAMETER:
                Log.e(TAG, "requestFail, maybe network error, ACTION_GET_PARKING_MODE_PARAMETER");
                requestGetParkingModeParameter();
                break;

            case ACTION_GET_SOUND_PARAMETER:
                Log.e(TAG, "requestFail, maybe network error, ACTION_GET_SOUND_PARAMETER");
                requestGetSoundParameter();
                break;

            case ACTION_GET_RECORD_AND_VIDEO_STATUS:
                Log.e(TAG, "requestFail, maybe network error, ACTION_GET_RECORD_AND_VIDEO_STATUS");
                requestGetRecordAndVideoStatus();
                break;

            case ACTION_GET_G_SENSOR_PARAMETER:
                Log.e(TAG, "requestFail, maybe network error, ACTION_GET_G_SENSOR_PARAMETER");
                requestGetGSensorParameter();
                break;

            case ACTION_GET_PRODUCT_NAME:
                Log.e(TAG, "requestFail, maybe network error, ACTION_GET_PRODUCT_NAME");
                requestGetProductName();
                break;
        }

        // Also reached for actions without a case, so a probe failure still uses up budget.
        mRetryTimes--;
    }

    /**
     * Per-round results. start creates a new one, and the steps in requestFinish fill in its
     * fields.
     */
    public class InitialResult {

        public boolean bootupSuccess;
        public boolean appHasWifiControlAuthority;
        public boolean dvrSdCardNeedFormatting;
        public long dvrSdCardUseTime;

        public InitialResult(){
            bootupSuccess = false;

            // Authority defaults to true, so it reads true in rounds that never query control
            // status.
            appHasWifiControlAuthority = true;

            dvrSdCardNeedFormatting = false;
            dvrSdCardUseTime = 0;

            // Resets the shared static calibration flag whenever a round starts.
            DVR_NEED_CALIBRATED = false;
        }

        public void print(){
            Log.d(TAG, "InitialResult, bootupSuccess:" + bootupSuccess);
            Log.d(TAG, "InitialResult, appHasWifiControlAuthority:" + appHasWifiControlAuthority);
            Log.d(TAG, "InitialResult, dvrSdCardNeedFormatting:" + dvrSdCardNeedFormatting);
            Log.d(TAG, "InitialResult, dvrSdCardUseTime:" + dvrSdCardUseTime);
            Log.d(TAG, "InitialResult, DVR_VERSION:" + DVR_VERSION);
        }
    }

    /**
     * Static logging helper that maps an action code to a log line. Firmware, RTC and boot actions
     * log at verbose level, and the later parameter steps log at error level.
     */
    public static void printActionFailing(int action, HttpResponse response){

        switch (action){

            case ACTION_QUERY_BOOTUP_STATUS:
                Log.v(TAG, "printActionFailing, ACTION_QUERY_BOOTUP_STATUS");
                break;

            case ACTION_CONTROL_STATUS:
                Log.v(TAG, "printActionFailing, ACTION_CONTROL_STATUS");
                break;

            case ACTION_SEND_RTC_TIME:
                Log.v(TAG, "printActionFailing, ACTION_SEND_RTC_TIME");
                break;

            case ACTION_GET_DVR_SD_CARD_FORMAT_NECESSITY:
                Log.v(TAG, "printActionFailing, ACTION_GET_DVR_SD_CARD_FORMAT_NECESSITY");
                break;

            case ACTION_GET_DVR_SD_CARD_USE_TIME:
                Log.v(TAG, "printActionFailing, ACTION_GET_DVR_SD_CARD_USE_TIME");
                break;

            case ACTION_GET_DVR_VERSION:
                Log.v(TAG, "printActionFailing, ACTION_GET_DVR_VERSION");
                break;

            case ACTION_GET_PARKING_MODE_PARAMETER:
                Log.e(TAG, "printActionFailing, ACTION_GET_PARKING_MODE_PARAMETER");
                break;

            case ACTION_GET_SOUND_PARAMETER:
                Log.e(TAG, "printActionFailing, ACTION_GET_SOUND_PARAMETER");
                break;

            case ACTION_GET_RECORD_AND_VIDEO_STATUS:
                Log.e(TAG, "printActionFailing, ACTION_GET_RECORD_AND_VIDEO_STATUS");
                break;

            case ACTION_GET_G_SENSOR_PARAMETER:
                Log.e(TAG, "printActionFailing, ACTION_GET_G_SENSOR_PARAMETER");
                break;

            case ACTION_GET_PRODUCT_NAME:
                Log.e(TAG, "printActionFailing, ACTION_GET_PRODUCT_NAME");
                break;

            case ACTION_QUERY_BOOTUP_STATUS_R600:
                Log.v(TAG, "printActionFailing, ACTION_QUERY_BOOTUP_STATUS_R600");
                break;

            case ACTION_QUERY_BOOTUP_STATUS_RY24:
                Log.v(TAG, "printActionFailing, ACTION_QUERY_BOOTUP_STATUS_RY24");
                break;

            case ACTION_QUERY_DVR_INFORMATION_RY24:
                Log.v(TAG, "printActionFailing, ACTION_QUERY_DVR_INFORMATION_RY24");
                break;

            default:
                break;
        }
    }

    public DVR_MODEL getDVRModel(){
        return mDvrModel;
    }
    /**
     * Returns the phone's WiFi IPv4 address as dotted text. It returns null when there is no
     * WifiManager or WiFi is disabled.
     */
    public static String getWifiIpAddress(Context context){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null && wifiManager.isWifiEnabled()){
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            return intToIp(ipAddress);
        }
        Log.d("getWifiIpAddress", "WiFi is not enabled");
        return null;
    }

    private static String intToIp(int i) {
        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF) ;
    }

    /**
     * Replaces each character with its uppercase hex code. For example, "192.1" becomes "31 39 32
     * 2E 31" joined as "3139322E31". A null address returns an empty string.
     */
    private String ipToAscii(String address) {
        if(address == null){
            Log.d(TAG, "ipToAscii, IP Address = null");
            return "";
        }
        Log.d(TAG, "ipToAscii, IP Address: "+address);
        StringBuilder result = new StringBuilder();

        for(int i = 0; i < address.length(); i+=1) {
            result.append(Integer.toHexString(address.charAt(i)).toUpperCase());
        }
        Log.d(TAG, "ipToAscii, asciiString = " + result);
        return result.toString();
    }
}
