/*
 * Presenter for the camera preview screen: it toggles recording on the device over HTTP, plays
 * beeps and keeps the Wi-Fi signal icon current. The record state lives in the static
 * PortraitPreviewFragment.mIsRecording. startOrStopCapture flips it at once, then requestFinish or
 * requestFail sets it from the device reply. setView must run before any method that touches
 * previewView, and it also builds the beep players and the HttpRequestManager. initStatus
 * registers the signal receiver, unregisterWifiSSReceiver removes it, and finishActivity frees the
 * beeps.
 */
package com.privomex.jetcam2.Presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.privomex.jetcam2.Adapter.SettingListAdapter;
import com.privomex.jetcam2.AppDialog.AppDialog;
import com.privomex.jetcam2.AppInfo.AppInfo;
import com.privomex.jetcam2.BaseItems.Tristate;
import com.privomex.jetcam2.Beans.SettingMenu;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.GlobalApp.GlobalInfo;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.Log.AppLog;
import com.privomex.jetcam2.NewView.BasePresenter;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.Tools.TimeTools;
import com.privomex.jetcam2.View.Fragment.PortraitPreviewFragment;
import com.privomex.jetcam2.View.Interface.PreviewView;

import java.util.List;
import java.util.Timer;

public class PreviewPresenter extends BasePresenter implements HttpRequestManager.requestCallback {

    private static final String TAG = "PreviewPresenter";
    /**
     * Action code passed with each operation-mode request, so the two callbacks know which replies
     * are theirs.
     */
    private static final int ACTION_GET_OPERATION_MODE = 100;

    private PreviewView previewView;
    private Activity activity;
    private PreviewView.PreviewState previewState;
    private int currentSettingMenuMode;
    private List<SettingMenu> settingMenuList;
    private SettingListAdapter settingListAdapter;
    private int curMode = 0;

    public  boolean videoCaptureButtomChangeFlag = true;
    private Timer videoCaptureButtomChangeTimer;

    private MediaPlayer videoCaptureStartBeep;
    private MediaPlayer stillCaptureStartBeep;
    private MediaPlayer continuousCaptureBeep;
    private MediaPlayer modeSwitchBeep;

    private int lapseTime = 0;
    private Timer recordingLapseTimeTimer;
    private boolean allowClickButtoms = true;
    private Boolean supportStreaming = true;
    private long lastCilckTime = 0l;
    private int curCacheTime = 0;

    private Tristate ret;
    private boolean isYouTubeLiving = false;

    private boolean needShowSBCHint = true;
    private WifiSSReceiver wifiSSReceiver;

    private long lastRecodeTime;
    private HttpRequestManager mRequestManager;

    public PreviewPresenter(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Stores the view first, then runs the base initCfg and initData. This order means any later
     * call that reaches previewView finds it set.
     */
    public void setView(PreviewView previewView) {
        this.previewView = previewView;
        initCfg();
        initData();
    }

    public void setPreviewStateListener(PreviewView.PreviewState previewState) {
        this.previewState = previewState;
    }

    public void initUI() {
        if (AppInfo.youtubeLive) {
            previewView.setYouTubeLiveLayoutVisibility(View.VISIBLE);
        } else {
            previewView.setYouTubeLiveLayoutVisibility(View.GONE);
        }
    }

    /**
     * Releases any earlier players before creating new ones, so calling setView again does not
     * leave players unreleased. MediaPlayer.create returns null when creation fails, which is why
     * every start() call is null-checked.
     */
    public void initData(){
        releaseBeeps();
        videoCaptureStartBeep = MediaPlayer.create(activity, R.raw.camera_timer02);
        stillCaptureStartBeep = MediaPlayer.create(activity, R.raw.captureshutter02);
        continuousCaptureBeep = MediaPlayer.create(activity, R.raw.captureburst02);
        modeSwitchBeep = MediaPlayer.create(activity, R.raw.focusbeep);

        mRequestManager = new HttpRequestManager(this);
    }

    /**
     * Nulling the fields after release stops a later start() from reaching a released player and
     * makes a second call do nothing.
     */
    public void releaseBeeps() {
        if (videoCaptureStartBeep != null) videoCaptureStartBeep.release();
        if (stillCaptureStartBeep != null) stillCaptureStartBeep.release();
        if (continuousCaptureBeep != null) continuousCaptureBeep.release();
        if (modeSwitchBeep != null) modeSwitchBeep.release();
        videoCaptureStartBeep = null;
        stillCaptureStartBeep = null;
        continuousCaptureBeep = null;
        modeSwitchBeep = null;
    }

    /**
     * Registering the receiver also sets the Wi-Fi icon at once, because the receiver's
     * constructor refreshes it before any RSSI broadcast arrives.
     */
    public void initStatus() {
        IntentFilter intentFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        wifiSSReceiver = new WifiSSReceiver();
        ReceiverBroadcastController.registerReceiver(activity, wifiSSReceiver, intentFilter);

        AppLog.i(TAG, "initStatus start showDialogWarn: Only for iCatch SBC");
        if (needShowSBCHint) {
            needShowSBCHint = false;
        }
    }

    /**
     * Guard order is camera fault, fast click, then per-branch checks. Only when all of them pass
     * is a request sent and the local flag flipped.
     */
    public void startOrStopCapture() {
        if(DVRService.CURRENT_DVR_HAS_CAMERA_ISSUE) {
            MyToast.show(activity, R.string.dialog_timeout);
            return;
        }

        if (TimeTools.isFastClick()) {
            // Do nothing
            return;
        }
        if (PortraitPreviewFragment.mIsRecording == false) {
            if(DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE) {
                AppDialog.showDialogWarn(activity, R.string.dialog_card_not_exist);
                return;
            }

            // Rejects the tap when less than 2000 ms have passed since lastRecodeTime.
            if(System.currentTimeMillis() - lastRecodeTime < 2000) {
                MyToast.show(activity, "Operation Frequent!");
                return;
            }

            // When not recording, this sends mode "11"; the recording branch sends "01".
            mRequestManager.request(ACTION_GET_OPERATION_MODE, HttpRequestSetting.getDeviceOperationModeUrl("11"));

            if (videoCaptureStartBeep != null) {
                videoCaptureStartBeep.start();
            }
            // Optimistic toggle: the flag changes before the device answers. requestFail flips it
            // back and requestFinish replaces it with the device's reported state.
            PortraitPreviewFragment.mIsRecording = !PortraitPreviewFragment.mIsRecording;
        } else if (PortraitPreviewFragment.mIsRecording  == true) {
            if(System.currentTimeMillis() - lastRecodeTime < 2000) {
                MyToast.show(activity, "Operation Frequent!");
                return;
            }

            mRequestManager.request(ACTION_GET_OPERATION_MODE, HttpRequestSetting.getDeviceOperationModeUrl("01"));

            if (videoCaptureStartBeep != null) {
                videoCaptureStartBeep.start();
            }
            PortraitPreviewFragment.mIsRecording = !PortraitPreviewFragment.mIsRecording;

        }
        AppLog.d(TAG, "end processing for responsing captureBtn clicking");
    }

    /**
     * Cancels the lapse timer if one exists, then resets the shown time to 00:00:00 and hides it,
     * even when no timer was running.
     */
    private void stopRecordingLapseTimeTimer() {
        if (recordingLapseTimeTimer != null) {
            recordingLapseTimeTimer.cancel();
        }
        previewView.setRecordingTime("00:00:00");
        previewView.setRecordingTimeVisibility(View.GONE);
    }

    public void unregisterWifiSSReceiver() {
        if (wifiSSReceiver != null)
            ReceiverBroadcastController.unregisterReceiver(activity, wifiSSReceiver);
    }

    /**
     * Maps the connected network's RSSI to one of five green signal icons, but only while the
     * phone is on the camera's SSID.
     */
    private class WifiSSReceiver extends BroadcastReceiver {
        private WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        public WifiSSReceiver() {
            changeWifiStatusIcon();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            changeWifiStatusIcon();
        }

        private void changeWifiStatusIcon() {
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            // Android reports the SSID wrapped in double quotes, so they are stripped before
            // comparing with the stored camera SSID.
            String ssid = wifiInfo.getSSID().replaceAll("\"", "");
            if (wifiInfo.getBSSID() != null && ssid != null) {
                if (ssid.equals(GlobalInfo.getInstance().getSsid())) {
                    // With 5 levels, the result is 0 to 4, one for each icon case below.
                    int level = wifi.calculateSignalLevel(wifiInfo.getRssi(), 5);
                    AppLog.d(TAG, "change Wifi Status" + "：" + level);
                    switch (level) {
                        case 0:
                            previewView.setWifiIcon(R.drawable.ic_signal_wifi_0_bar_green_24dp);
                            break;
                        case 1:
                            previewView.setWifiIcon(R.drawable.ic_signal_wifi_1_bar_green_24dp);
                            break;
                        case 2:
                            previewView.setWifiIcon(R.drawable.ic_signal_wifi_2_bar_green_24dp);
                            break;
                        case 3:
                            previewView.setWifiIcon(R.drawable.ic_signal_wifi_3_bar_green_24dp);
                            break;
                        case 4:
                            previewView.setWifiIcon(R.drawable.ic_signal_wifi_4_bar_green_24dp);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public int getZoomViewProgress() {
        AppLog.d(TAG, "getZoomViewProgress value=" + previewView.getZoomViewProgress());
        return previewView.getZoomViewProgress();
    }

    public void stopStream() {
        AppLog.i(TAG, "start stopStream");
        previewView.stopMPreview();
    }

    @Override
    public void requestFinish(int action, String result) {
        if(action == ACTION_GET_OPERATION_MODE) {
            // Drops the first character of the reply and splits the rest into two-character
            // fields. For example, "x0000000011" becomes "0000000011", giving five pairs whose
            // index 4 is "11", so recording is set true.
            String operationMode = result.substring(1);
            String[] modeArray = new String[5];
            for (int i = 0; i < operationMode.length() / 2; i++) {
                modeArray[i] = operationMode.substring(i * 2, (i + 1) * 2);
            }
            // If the reply is shorter than 10 characters after the first, index 4 stays null.
            // "11".equals(null) is then false, so the state becomes not recording.
            if("11".equals(modeArray[4])) {
                PortraitPreviewFragment.mIsRecording = true;
            } else {
                PortraitPreviewFragment.mIsRecording = false;
            }
            previewView.changeRecordingStatus(PortraitPreviewFragment.mIsRecording);
        }
    }

    /**
     * Undoes the optimistic flip made in startOrStopCapture, so the flag and button return to the
     * state before the tap.
     */
    @Override
    public void requestFail(int action, String message) {
        if (action == ACTION_GET_OPERATION_MODE) {
            PortraitPreviewFragment.mIsRecording = !PortraitPreviewFragment.mIsRecording;
            previewView.changeRecordingStatus(PortraitPreviewFragment.mIsRecording);
        }
    }

    public void stopPreview() {
        previewView.stopMPreview();
    }

    /**
     * Calls the base first, then frees the beep players so they don't outlive the screen.
     */
    @Override
    public void finishActivity() {
        super.finishActivity();
        releaseBeeps();
    }

    @Override
    public void redirectToAnotherActivity(Context context, Class<?> activity) {
        AppLog.i(TAG, "end processing for responsing pbBtn clicking");
    }

    public void stopConnectCheck() {
    }

    public void resetState() {

    }

    public void zoomIn() {
    }

    public void zoomOut() {
    }

}
