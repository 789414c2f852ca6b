/*
 * Resets the DVR's Wi-Fi password to a fixed factory value through a chain of HTTP requests, each
 * started from the reply callback of the one before. start probes the R600 boot-status URL, and if
 * that request fails it probes the RY24 one. Whichever answers sets the DVR model and host URL,
 * shared through DVRInitialCommunication and HttpRequest. The chain then runs control status, RTC
 * time, a settings-page notice and the password set, and an RY24 first needs the user's
 * confirmation in a dialog.
 */
package com.privomex.jetcam2.DVRStatus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequest;
import com.privomex.jetcam2.HttpApi.HttpRequestCommand;
import com.privomex.jetcam2.HttpApi.HttpRequestManagerBoot;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseCommand;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.R;

public class DVRResetFactoryPW implements HttpRequestManagerBoot.requestCallback {

    private Context mContext;
    private String TAG = getClass().getSimpleName();
    /**
     * Static, so it is shared across instances; it is true from start until stop, and every
     * constructor resets it to false.
     */
    public static boolean START;
    public static int START_BOOT = 0;

    private HttpRequestManagerBoot mHttpRequestManagerBoot;

    private final String factoryPassword = "1234567890";
    /**
     * Static BSSID of the phone's current network, captured when control status succeeds and used
     * to delete that network's saved record after the password changes; it stays empty until then.
     */
    private static String mCurrentWifiBssid = "";

    /**
     * Action codes tag each request so requestFinish and requestFail can tell the replies apart,
     * so every value used here must be distinct.
     */
    private static final int ACTION_SET_WIFI_PASSWORD = 1002;
    private static final int ACTION_REBOOT = 1003;

    public static final int ACTION_QUERY_BOOTUP_STATUS = 1;
    public static final int ACTION_CONTROL_STATUS = 2;
    public static final int ACTION_SEND_RTC_TIME = 3;
    public static final int ACTION_QUERY_RY24_BOOTUP_STATUS = 4;
    
	private static final int ACTION_PRE_SWITCH_TO_SETTINGS = 106;


    public DVRResetFactoryPW(Context context) {
        mContext = context;
        mHttpRequestManagerBoot = new HttpRequestManagerBoot(mContext, this);
        START = false;
    }

    /**
     * Only the first request is sent here; every later step is triggered from requestFinish, so
     * the chain advances only as replies arrive.
     */
    public void start() {
        Log.i(TAG, "start");
        START = true;
        requestBootupStatus();
    }

    public void stop() {
        Log.d(TAG, "stop");
        mHttpRequestManagerBoot.clear();
        START = false;
    }

    /**
     * The R600 URL is tried first. A failure of this action is not final, because requestFail
     * falls back to the RY24 probe.
     */
    public void requestBootupStatus() {
        Log.i(TAG, "requestBootupStatus");
        mHttpRequestManagerBoot.request(ACTION_QUERY_BOOTUP_STATUS, HttpRequestSystem.getQueryBootupStatusUrlR600());
    }

    public void requestRY24BootupStatus() {
        Log.i(TAG, "requestRY24BootupStatus");
        mHttpRequestManagerBoot.request(ACTION_QUERY_RY24_BOOTUP_STATUS, HttpRequestSystem.getQueryBootupStatusUrlRY24());
    }

    /**
     * The Runnable is called directly with run(), so the request is issued on the calling thread,
     * just like a plain call; the same holds for the request methods below.
     */
    public void requestWifiControlStatus() {
        new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "requestWifiControlStatus");
                mHttpRequestManagerBoot.request(ACTION_CONTROL_STATUS, HttpRequestCommand.getWifiControlAuthorityUrl());
            }
        }.run();
    }

    private void requestSendRtcTime() {
        new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "requestSendRtcTime");
                mHttpRequestManagerBoot.request(ACTION_SEND_RTC_TIME,HttpRequestSetting.getRtcTimeUrl());
            }
        }.run();
    }

	/**
	 * Fourth step: tells the DVR about the settings page with MODE_VIDEO_OFF before the password
	 * is changed.
	 */
	private void requestSettingPage() {
		new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "requestSettingPage");
				mHttpRequestManagerBoot.request(ACTION_PRE_SWITCH_TO_SETTINGS,HttpRequestSetting.notifyDVRSettingPageStatus(DVRStateManager.MODE_VIDEO_OFF));
			}
		}.run();
	}

    /**
     * Last request of the chain; it sends the value held in factoryPassword.
     */
    private void requestSetPassword() {
        new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "requestSetPassword");
                mHttpRequestManagerBoot.request(ACTION_SET_WIFI_PASSWORD,HttpRequestSetting.getWifiPasswordUrl(factoryPassword));
            }
        }.run();
    }

    private void requestRebootRY24DVR() {
        new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "requestRebootRY24DVR");
                mHttpRequestManagerBoot.request(ACTION_REBOOT,HttpRequestSystem.rebootDVRDevice());
            }
        }.run();
    }

    @Override
    public void requestFinish(int action, String response) {

        HttpResponseCommand responseCommand = new HttpResponseCommand(response);
        switch (action) {
            // Both branches show the success toast and delete the saved record for the BSSID. An
            // RY24 also gets a reboot request and opens the connection-error screen, and only the
            // other branch calls stop.
            case ACTION_SET_WIFI_PASSWORD:
                if(DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24){
                    requestRebootRY24DVR();
                    MyToast.show(mContext.getApplicationContext(), R.string.dvr_set_ssid_set_done);
                    Log.d(TAG, "mCurrentWifiBssid = " + mCurrentWifiBssid);
                    new DVRDatabaseManager(mContext, null).deleteWifi(mCurrentWifiBssid);
                    launcherErrorActivity();
                }else {
                    MyToast.show(mContext.getApplicationContext(), R.string.dvr_set_ssid_set_done);
                    stop();
                    Log.d(TAG, "mCurrentWifiBssid = " + mCurrentWifiBssid);
                    new DVRDatabaseManager(mContext, null).deleteWifi(mCurrentWifiBssid);
                }
                break;
            // The RY24 probe answered, so the model and host switch to RY24, and the chain waits
            // on the user's choice in the dialog instead of continuing.
            case ACTION_QUERY_RY24_BOOTUP_STATUS:
                DVRInitialCommunication.mDvrModel = DVRInitialCommunication.DVR_MODEL.RY24;
                HttpRequest.HOST_URL = HttpRequest.HOST_URL_RY24;
                showRY24ResetPWDialog();
                break;
            // HOST_URL is set before the next request, so every later request in the chain goes to
            // this model's host.
            case ACTION_QUERY_BOOTUP_STATUS:
                DVRInitialCommunication.mDvrModel = DVRInitialCommunication.DVR_MODEL.R600;
                HttpRequest.HOST_URL = HttpRequest.HOST_URL_R600;
                requestWifiControlStatus();
                break;
            case ACTION_CONTROL_STATUS:
                // The BSSID is captured before the remaining steps, so it belongs to the network
                // in use while the old password is still valid.
                mCurrentWifiBssid = getWifiBssid();
                requestSendRtcTime();
                break;
            case ACTION_SEND_RTC_TIME:
                requestSettingPage();
                break;
            case ACTION_PRE_SWITCH_TO_SETTINGS:
                requestSetPassword();
                break;

        }
    }

    @Override
    public void requestFail(int action, String response) {
        // Example: if the R600 probe fails, the RY24 probe is sent; if that fails too, it falls
        // into default, so the user sees the failure toast and the chain stops.
        switch (action) {
            case ACTION_QUERY_BOOTUP_STATUS:
                requestRY24BootupStatus();
                break;
            default:
                MyToast.show(mContext.getApplicationContext(), R.string.dvr_set_ssid_set_fail);
                stop();
                break;
        }

    }
    /**
     * Built on first use and kept, so later RY24 detections reuse the same dialog; the isShowing
     * check stops it from being shown twice.
     */
    private Dialog mRY24ResetPWDialog;
    private void showRY24ResetPWDialog() {
        if (null == mRY24ResetPWDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    mContext);
            builder.setMessage(mContext.getResources().getString(
                    R.string.dialog_title_initial_reset_sd_card_and_reboot));
            builder.setPositiveButton(mContext.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "showRY24ResetPWDialog, reset click");
                            // OK resumes the chain at the control-status step, the same point an
                            // R600 reaches without asking.
                            requestWifiControlStatus();
                        }
                    });
            builder.setNegativeButton(
                    mContext.getResources().getString(
                            R.string.dialog_btn_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            stop();
                            dialog.dismiss();
                        }
                    });
            mRY24ResetPWDialog = builder.create();
            // Not cancelable, so only the two buttons close it, and Cancel also stops the chain.
            mRY24ResetPWDialog.setCancelable(false);
        }
        if (!mRY24ResetPWDialog.isShowing()) {
            mRY24ResetPWDialog.show();
        }
    }

    private void launcherErrorActivity() {
        Intent intent = new Intent(mContext, DVRConnectionErrorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        mContext.startActivity(intent);
    }

    private String getWifiBssid() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getBSSID();
    }
}
