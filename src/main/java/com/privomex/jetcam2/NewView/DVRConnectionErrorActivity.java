/*
 * Serves as the screen shown when the recorder cannot be reached. It offers retry through
 * LogoActivity, local playback, the tire-pressure screen, the LED explanation and the device
 * manager. onResume picks one or more dialog flows from the launching intent's action: a timed
 * firmware-update countdown, an OTA file download with a progress bar, a device reconnection sync,
 * or a sync-failed prompt. Download and sync results arrive through callbacks registered on the
 * DVRServerDataManager singleton, and the dialogs are shown by posting to the main looper. The
 * countdown's finish time is kept in a static field and in shared preferences, and an alarm fires
 * DVRUpdateReceiver at that time. Eight quick taps on the title or on a hidden image toggle
 * engineer or SQA engineer mode.
 */
package com.privomex.jetcam2.NewView;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseSystem;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.HttpDownloadManager;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.View.Activity.DVRBaseActivity;
import com.privomex.jetcam2.View.Activity.LedIntroduceActivity;
import com.privomex.jetcam2.View.Activity.LogoActivity;
import com.privomex.jetcam2.View.Activity.MainActivity;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Acts as the HttpRequestManager.requestCallback for its own manager, so query results come back
 * to requestFinish and requestFail keyed by the action id passed to request.
 */
public class DVRConnectionErrorActivity extends DVRBaseActivity implements View.OnClickListener, HttpRequestManager.requestCallback {
    public static final String TAG = "DVRConnectionError";
    private Context mContext;
    private Button mLocalPlaybackBtn;
    private Button mRetryBtn;
    private Button mTpmsButtion;
    private Button mLedIntrodueceBtn;
    private Button mDeviceBtn;
    private RelativeLayout mDeviceBtnLayout;
    private ImageView mImageLogo;
    private ImageView mImageSQAEngineerModeBtn;
    private ProgressBar mProgressBar;
    private TextView mProgressPercent;
    private TextView mTextPbTitle;
    private TextView mTextOfflineTitle;
    private HttpRequestManager mHttpRequestManager;
    private Handler mHandler;

    private WifiReceiver mWifiReceiver;
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    /**
     * Each dialog is kept in a field so the show methods can reuse it or skip it while it is
     * visible, and so onStop can dismiss it. onStop clears every one of these except
     * mDVRUpdateCompleteDialog and mDVRDownloadCompleteDialog.
     */
    private Dialog mDialog, mDVRUpdateDialog, mDVRUpdateCompleteDialog, mDVRDownloadOTADialog, mDVRDownloadCompleteDialog, mDVRDownloadFailDialog, mDVREngineerDialog, mDVRServerResponseFailDialog, mDeviceSyncDialog;

    // variables for progress dialog
    private String mProgressNumberFormat;
    /**
     * Stays null until initProgressView runs; the handler's progress case checks for null and
     * shows empty text when it is missing.
     */
    private NumberFormat mProgressPercentFormat;

    private int mRetryTimes;
    private boolean mWifiEnable;
    /**
     * Set while the update-status query is in flight so a second call returns early; both
     * requestFinish and requestFail clear it.
     */
    private boolean checkIfDVRIsUpdating;
    /**
     * Counts taps on the title text. Reaching mEngineerModeOpenTotalCount toggles engineer mode,
     * and MSG_OPEN_ENGINEER_MODE resets the count 3000 ms after the last tap, so seven taps
     * followed by a pause start over from zero.
     */
    private int mEngineerModeOpenCurrentCount;
    private static final int mEngineerModeOpenTotalCount = 8;
    private String mSSID;
    /**
     * Starts as UNKNOWN in onCreate and is only changed by WifiReceiver on a network-state
     * broadcast; together with mWifiEnable it decides ableToSendRequestToDVR.
     */
    private State mNetState;
    /**
     * Action id handed to HttpRequestManager.request and matched in both result callbacks.
     */
    public static final int ACTION_QUERY_UPDATE_STATUS = 0;
    /**
     * onResume compares the launching intent's action against these strings to choose which dialog
     * flow to start.
     */
    public static final String ACTION_SHOW_DVR_UPDATE_DIALOG = "dvr_update";
    public static final String ACTION_SHOW_DVR_IS_UPDATING = "dvr_updating";
    public static final String ACTION_RETRY_FAIL_SHOW_DIALOG = "ACTION_RetrySync";
    /**
     * Name of the boolean intent extra read in onResume to choose the offline download flow.
     */
    public static String INTENT_OFFLINE_DOWNLOAD_KEY = "offline_download_flow";
    private static final int ENGINEER_MODE_RESET_COUNT_TIME = 3000;
    private static final int MSG_WHAT_UPDATE_PROGRESS = 0;
    private static final int MSG_WHAT_UPDATE_COMPLETE = 1;
    private static final int MSG_DOWNLOAD_COMPLETE = 2;
    private static final int MSG_OPEN_ENGINEER_MODE = 3;
    /**
     * Countdown length in milliseconds, also used as the progress bar maximum and as the alarm
     * offset. It is static, so syncUpdateTimeFromOtaType's last value persists for the process; an
     * unmatched OTA type keeps whatever value was set before, initially 150000 (150 s).
     */
    public static int UPDATE_TIME = 150000;
    /**
     * Wall-clock time in ms at which the countdown ends, with 0 meaning none is running. Because
     * it is static, any later onResume in the same process reopens the countdown until the
     * completion dialog's OK resets it.
     */
    public static long TIME_UPDATING_COMPLETE = 0;
    /**
     * Points at the activity from onCreate until onDestroy; onDestroy clears it only when it still
     * refers to the same instance.
     */
    public static DVRConnectionErrorActivity sInstance = null;
    /**
     * Substituted for the "$1$" placeholder in the update dialog message.
     */
    private String mTextUpdateTime = "3";
    /**
     * Preference file and keys holding the countdown end time and the OTA type across restarts.
     */
    public static String PREF_OTA_UPDATE_NAME = "pref_ota_update";
    public static String PREF_OTA_UPDATE_TIME_KEY = "ota_complete_time";
    public static String PREF_OTA_UPDATE_TYPE_KEY = "ota_update_type";
    public static String PREF_OTA_UPDATE_MSG_CN = "ota_update_msg_cn";
    public static String PREF_OTA_UPDATE_MSG_TW = "ota_update_msg_tw";
    public static String PREF_OTA_UPDATE_MSG_EN = "ota_update_msg_en";
    /**
     * Read from preferences in onResume with 1015 as the default, then mapped to UPDATE_TIME and
     * mTextUpdateTime.
     */
    private int mOtaType;
    private String mOtaMsg;
    private boolean mIsDownloadOTAStart = false;
    /**
     * Set true when the sync-failed dialog flow starts and false when reconnection starts; exposed
     * through isSyncFail.
     */
    private boolean mIsSyncFail = false;
    /**
     * Taken from the intent extra in onResume. It selects the offline query, the completion
     * message, and whether OK on completion relaunches LogoActivity.
     */
    private boolean mIsOfflineDownloadFlow = false;

    /**
     * Registered with the data manager by showDownloadOTAFileDialog; it drives the download
     * dialog's progress and routes failures to their dialogs.
     */
    DVRServerDataManager.DownloadCallback downloadProgressCallback = new DVRServerDataManager.DownloadCallback() {

        @Override
        public void onNoNetwork() {
            // Skips the UI work once the activity is finishing, so no toast or dismiss is
            // attempted on a closing screen.
            if (!isFinishing()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDVRDownloadOTADialog != null && mDVRDownloadOTADialog.isShowing()) {
                            mDVRDownloadOTADialog.dismiss();
                        }
                        MyToast.show(mContext, getString(R.string.ota_dialog_download_no_network));
                    }
                });
            }

        }

        @Override
        public void updateProgress(final int progress) {
            // Looks up the bar and the label inside the download dialog itself rather than using
            // the activity fields, so it always updates the views attached to that dialog. The
            // setters run in a post to the main looper.
            if (mDVRDownloadOTADialog != null) {
                final ProgressBar mProgressBar = (ProgressBar) mDVRDownloadOTADialog.findViewById(R.id.progress_bar);
                final TextView mProgressPercent = (TextView) mDVRDownloadOTADialog.findViewById(R.id.progress_percent);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress(progress);
                        mProgressPercent.setText(String.valueOf(progress) + "%");
                    }
                });
                // Only an exact value of 100 finishes the download. The callback unregisters
                // itself, stops internet monitoring, calls createNewFileForOTACheckVersionFile,
                // closes the dialog and sends MSG_DOWNLOAD_COMPLETE so the completion dialog is
                // built by the main-thread handler.
                if (progress == 100) {
                    mIsDownloadOTAStart = false;
                    DVRServerDataManager.getInstance(getApplicationContext()).unregisterDWCallback();
                    DVRServerDataManager.getInstance(getApplicationContext()).stopMonitorInternet();
                    DVRServerDataManager.getInstance(getApplicationContext()).createNewFileForOTACheckVersionFile();
                    mDVRDownloadOTADialog.dismiss();
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
                }

            }
        }

        @Override
        public void onDownloadFail(int errorCode) {
            Log.d(TAG, "------onDownloadFail");
            // checkFileExistAndDelete runs before the fail dialog appears; that dialog's OK button
            // restarts the whole download through showDownloadOTAFileDialog.
            DVRServerDataManager.getInstance(getApplicationContext()).checkFileExistAndDelete();
            showDownloadFailDialog(errorCode);
        }

        @Override
        public void onDownloadFinish() {
        }

        @Override
        public void onServerResponseError(int responseCode) {
            Log.d(TAG, "onServerResponseError, response code = " + responseCode);
            // Closes the running download dialog first, so the server-error dialog is the only one
            // left on screen.
            if (!isFinishing()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDVRDownloadOTADialog != null && mDVRDownloadOTADialog.isShowing()) {
                            mDVRDownloadOTADialog.dismiss();
                        }
                        showServerResponseErrorDialog();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvrconnection_error);

        // Publishes this instance in the static field until onDestroy clears it.
        sInstance = DVRConnectionErrorActivity.this;

        mImageLogo = findViewById(R.id.volvo_logo);
        // When MyApplication's flag is false, the logo and four images are swapped for the
        // alternate drawables; otherwise the layout's own images stay.
        if (!MyApplication.isVolvoDVR) {
            mImageLogo.setImageResource(R.drawable.ic_logo_jet_dvr);

            ImageView imageUpdateFw = findViewById(R.id.image_update_fw);
            imageUpdateFw.setImageResource(R.drawable.dvr_no_conn_jet);

            ImageView imageDvrNoConn = findViewById(R.id.image_dvr_no_conn_2);
            imageDvrNoConn.setImageResource(R.drawable.dvr_no_conn_2_jet);

            ImageView imageTpms = findViewById(R.id.image_tpms);
            imageTpms.setImageResource(R.drawable.bg_img_tpms);

            ImageView imageLed = findViewById(R.id.image_led_introduce);
            imageLed.setImageResource(R.drawable.ic_led_explanation_jet);
        }

        // Uses the application context for toasts and the data manager, so those calls do not hold
        // onto this activity.
        mContext = getApplicationContext();
        mEngineerModeOpenCurrentCount = 0;
        mSQAEngineerModeOpenCurrentCount = 0;
        checkIfDVRIsUpdating = false;

        MainActivity.IS_DISCONNECTED_RELEASE = false;
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.black));

        // Called before the manager is constructed. The manager gets this activity as its
        // callback, so results return to requestFinish and requestFail.
        HttpRequestManager.createQueueBeforeConstructor(getApplicationContext());
        mHttpRequestManager = new HttpRequestManager(this);

        // Until WifiReceiver reports otherwise, wifi is treated as disabled and the network state
        // as unknown, so ableToSendRequestToDVR returns false.
        mRetryTimes = 30;
        mWifiEnable = false;
        mNetState = State.UNKNOWN;
        mSSID = null;
        registerWifiReceiver();

        mTextPbTitle = findViewById(R.id.txt_pb_title);
        mTextPbTitle.setOnClickListener(this);
        mTextOfflineTitle = findViewById(R.id.text_engineering_mode);
        mRetryBtn = (Button) findViewById(R.id.retry_btn);
        mLocalPlaybackBtn = (Button) findViewById(R.id.local_playback_btn);
        mTpmsButtion = (Button) findViewById(R.id.tpms_btn);
        mLedIntrodueceBtn = (Button) findViewById(R.id.led_introduce_button);

        mRetryBtn.setOnClickListener(this);
        mLocalPlaybackBtn.setOnClickListener(this);
        mTpmsButtion.setOnClickListener(this);
        mLedIntrodueceBtn.setOnClickListener(this);

        mDeviceBtnLayout = findViewById(R.id.device_manger);
        // Hides the device manager row unless the data manager reports an earlier connection to
        // that device.
        boolean isOnceConnectedToRy24 = DVRServerDataManager.getInstance(getApplicationContext()).isOnceConnectedToRy24Device();
        if (!isOnceConnectedToRy24) {
            mDeviceBtnLayout.setVisibility(View.GONE);
        }

        mDeviceBtn = (Button) findViewById(R.id.devices_btn);
        mDeviceBtn.setOnClickListener(this);

        mImageSQAEngineerModeBtn = (ImageView) findViewById(R.id.img_sqa_engineer_btn);
        mImageSQAEngineerModeBtn.setOnClickListener(this);

        // Created on the main thread in onCreate, so handleMessage runs there. The countdown
        // thread and the download callback send it messages to get their UI changes onto that
        // thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_WHAT_UPDATE_PROGRESS:
                        Log.d(TAG, "MSG_WHAT_UPDATE_PROGRESS");
                        // Messages can still arrive after the activity closes, because the
                        // countdown thread keeps running, so they are dropped once it is finishing
                        // or destroyed.
                        if (isFinishing() || isDestroyed())
                            return;
                        mProgressBar.setMax(UPDATE_TIME);
                        int progress = mProgressBar.getProgress();
                        int max = mProgressBar.getMax();
                        if (mProgressPercentFormat != null) {
                            // Gives the percentage shown under the bar. For example, progress
                            // 60000 of a 120000 max gives 0.5, which the percent format prints as
                            // 50% with no fraction digits.
                            double percent = (double) progress / (double) max;
                            SpannableString tmp = new SpannableString(mProgressPercentFormat.format(percent));
                            tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mProgressPercent.setText(tmp);
                        } else {
                            mProgressPercent.setText("");
                        }
                        // Once the bar reaches its maximum, the countdown dialog is replaced by
                        // the completion dialog.
                        if (progress >= mProgressBar.getMax()) {
                            mDVRUpdateDialog.dismiss();
                            showUpdateCompleteDialog();
                        }
                        break;

                    case MSG_WHAT_UPDATE_COMPLETE:
                        Log.d(TAG, "MSG_WHAT_UPDATE_COMPLETE");
                        if (isFinishing() || isDestroyed())
                            return;
                        // Clears the field after dismissing, so onStop has nothing left to close
                        // and a later showUpdateDialog builds a fresh dialog.
                        if (mDVRUpdateDialog != null) {
                            mDVRUpdateDialog.dismiss();
                            mDVRUpdateDialog = null;
                        }
                        showUpdateCompleteDialog();
                        break;

                    case MSG_DOWNLOAD_COMPLETE:
                        Log.d(TAG, "MSG_DOWNLOAD_COMPLETE");
                        showDownloadCompleteDialog();
                        break;

                    // One delayed message resets both tap counters, so a tap on either target
                    // restarts the reset timer for both.
                    case MSG_OPEN_ENGINEER_MODE:
                        Log.d(TAG, "MSG_OPEN_ENGINEER_MODE, reset click count");
                        mEngineerModeOpenCurrentCount = 0;
                        mSQAEngineerModeOpenCurrentCount = 0;
                        break;

                    default:
                        break;
                }
            }
        };

        // Sets the header from the static mode flags at start. The SQA flag picks the SQA title,
        // and either flag hides the logo.
        boolean defaultEngineerMode = DVRServerDataManager.mIsEngineerMode || DVRServerDataManager.mIsSQAEngineerMode;
        updateEngineerUI(defaultEngineerMode, DVRServerDataManager.mIsSQAEngineerMode);
    }

    @Override
    public void onClick(View view) {
        // The first two cases count hidden taps. Each tap below the limit moves the 3-second reset
        // forward, and the eighth tap toggles the mode and zeroes its counter.
        switch (view.getId()) {
            case R.id.txt_pb_title:
                mEngineerModeOpenCurrentCount++;
                if (mEngineerModeOpenCurrentCount >= mEngineerModeOpenTotalCount) {
                    openEngineeringMode();
                    mEngineerModeOpenCurrentCount = 0;
                } else {
                    mHandler.removeMessages(MSG_OPEN_ENGINEER_MODE);
                    mHandler.sendEmptyMessageDelayed(MSG_OPEN_ENGINEER_MODE, ENGINEER_MODE_RESET_COUNT_TIME);
                }
                break;

            case R.id.img_sqa_engineer_btn:
                mSQAEngineerModeOpenCurrentCount++;
                if (mSQAEngineerModeOpenCurrentCount >= mEngineerModeOpenTotalCount) {
                    openSQAEngineeringMode();
                    mSQAEngineerModeOpenCurrentCount = 0;
                } else {
                    mHandler.removeMessages(MSG_OPEN_ENGINEER_MODE);
                    mHandler.sendEmptyMessageDelayed(MSG_OPEN_ENGINEER_MODE, ENGINEER_MODE_RESET_COUNT_TIME);
                }
                break;

            case R.id.retry_btn:
                Log.d(TAG, "Click retry button");
                // Disables retry and playback before leaving, so a second tap cannot start another
                // launch while this activity finishes.
                releaseButtons();
                launchLogoActivity();
                break;
            case R.id.local_playback_btn:
                Log.d(TAG, "Click local playback button");
                releaseButtons();
                launchMainActivity();
                break;
            case R.id.tpms_btn:
                Log.d(TAG, "Click tpms button");
                launchTPMSActivity();
                break;
            case R.id.led_introduce_button:
                Log.d(TAG, "Click led introduce button");
                Intent i = new Intent(this,
                        LedIntroduceActivity.class);
                // FLAG_ACTIVITY_NO_HISTORY keeps the LED screen off the back stack. Unlike the
                // other buttons, this one does not finish the activity, so back returns here.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
                break;
            case R.id.devices_btn:
                launchDevicesActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Flips the stored engineer flag, mirrors it into DVRServerDataManager.mIsEngineerMode, writes
     * the SQA preference as false, refreshes the header and shows a restart prompt.
     */
    private void openEngineeringMode() {
        Log.d(TAG, "openEngineeringMode");
        SharedPreferences settings = getApplicationContext().getSharedPreferences("AppSettingEngineerMode", MODE_PRIVATE);
        boolean engineerModeValue = settings.getBoolean("isEngineerMode", false);
        Log.d(TAG, "openEngineeringMode, current status = " + engineerModeValue);
        engineerModeValue = !engineerModeValue;
        DVRServerDataManager.mIsEngineerMode = engineerModeValue;
        Log.d(TAG, "openEngineeringMode, set status = " + engineerModeValue);
        // The two preference writes are separate apply calls on the same file; each is written
        // asynchronously.
        settings.edit().putBoolean("isEngineerMode", engineerModeValue).apply();
        settings.edit().putBoolean("isSQAEngineerMode", false).apply();
        updateEngineerUI(engineerModeValue, false);
        showEngineerModeChangeDialog(engineerModeValue);
    }

    /**
     * Counts taps on the hidden SQA image. It is zeroed in onCreate and by MSG_OPEN_ENGINEER_MODE,
     * just like the engineer counter.
     */
    private int mSQAEngineerModeOpenCurrentCount;

    /**
     * Mirror of openEngineeringMode for the SQA flag. It toggles the SQA preference and static
     * field, writes the engineer preference as false, and passes true for SQA so the SQA title is
     * shown.
     */
    private void openSQAEngineeringMode() {
        Log.d(TAG, "openSQAEngineeringMode");
        SharedPreferences settings = getApplicationContext().getSharedPreferences("AppSettingEngineerMode", MODE_PRIVATE);
        boolean sqaEngineerModeValue = settings.getBoolean("isSQAEngineerMode", false);
        Log.d(TAG, "openSQAEngineeringMode, sqa current status = " + sqaEngineerModeValue);
        sqaEngineerModeValue = !sqaEngineerModeValue;
        DVRServerDataManager.mIsSQAEngineerMode = sqaEngineerModeValue;
        Log.d(TAG, "openSQAEngineeringMode, sqa set status = " + sqaEngineerModeValue);
        settings.edit().putBoolean("isSQAEngineerMode", sqaEngineerModeValue).apply();
        settings.edit().putBoolean("isEngineerMode", false).apply();
        updateEngineerUI(sqaEngineerModeValue, true);
        showEngineerModeChangeDialog(sqaEngineerModeValue);
    }

    /**
     * When either mode is on, a title text takes the logo's place. The second argument only
     * chooses which title string is shown.
     */
    private void updateEngineerUI(boolean isEngineerMode, boolean isSQAMode) {
        Log.d(TAG, "updateEngineerUI, isEngineer = " + isEngineerMode + ", isSQAMode = " + isSQAMode);
        if (isEngineerMode) {
            if (isSQAMode) {
                mTextOfflineTitle.setText(getResources().getText(R.string.engineer_sqa_mode_title));
            } else {
                mTextOfflineTitle.setText(getResources().getText(R.string.engineer_mode_title));
            }
            mTextOfflineTitle.setVisibility(View.VISIBLE);
            mImageLogo.setVisibility(View.GONE);
        } else {
            mTextOfflineTitle.setVisibility(View.GONE);
            mImageLogo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog has no buttons and cannot be cancelled, so it stays on screen until onStop
     * dismisses it; its message asks for an app restart.
     */
    private void showEngineerModeChangeDialog(boolean isEngineerMode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message;
        if (!isEngineerMode) {
            message = "Engineer mode disable.\nPlease reboot APP.";
        } else {
            message = "Engineer mode enable.\nPlease reboot APP.";
        }
        builder.setCancelable(false);
        builder.setMessage(message);
        mDVREngineerDialog = builder.create();
        // The check runs on a dialog that was just created, and the show is posted to the main
        // looper.
        if (!isFinishing() && !mDVREngineerDialog.isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDVREngineerDialog.show();
                }
            });
        }
    }

    /**
     * Re-enables the two navigation buttons; called when a warning dialog appears or the status
     * query fails.
     */
    private void setupButtons() {
        mRetryBtn.setEnabled(true);
        mLocalPlaybackBtn.setEnabled(true);
    }

    private void releaseButtons() {
        mRetryBtn.setEnabled(false);
        mLocalPlaybackBtn.setEnabled(false);
    }

    /**
     * Opens LogoActivity and finishes this one. It is used by the retry button, the back key and
     * an update status of "00".
     */
    private void launchLogoActivity() {
        Intent i = new Intent(this, LogoActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Same as launchLogoActivity, but with ACTION_AUTO_OTA on the intent; it runs after an online
     * OTA download completes and the user confirms.
     */
    private void launchLogoActivityByAutoOTA() {
        Intent i = new Intent(this, LogoActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.setAction(DVRServerDataManager.ACTION_AUTO_OTA);
        startActivity(i);
        finish();

    }

    /**
     * The "launch_local_pb" action tells MainActivity to open local playback.
     */
    private void launchMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        i.setAction("launch_local_pb");
        startActivity(i);
        finish();
    }

    public void launchTPMSActivity() {
        Intent i = new Intent(this, TPMSActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Passes IS_QUERY_DEVICE_FLOW to DeviceManagerActivity and closes this screen.
     */
    public void launchDevicesActivity() {
        Intent i = new Intent(this, DeviceManagerActivity.class);
        i.setAction(DVRServerDataManager.IS_QUERY_DEVICE_FLOW);
        startActivity(i);
        finish();
    }

    /**
     * Dismisses and clears most dialogs when the activity leaves the screen, so the windows are
     * not left attached. onResume builds whatever its intent action needs again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (mDeviceSyncDialog != null) {
            mDeviceSyncDialog.dismiss();
            mDeviceSyncDialog = null;
        }
        if (mDVREngineerDialog != null) {
            mDVREngineerDialog.dismiss();
            mDVREngineerDialog = null;
        }
        if (mDVRDownloadFailDialog != null) {
            mDVRDownloadFailDialog.dismiss();
            mDVRDownloadFailDialog = null;
        }
        if (mDVRDownloadOTADialog != null) {
            mDVRDownloadOTADialog.dismiss();
            mDVRDownloadOTADialog = null;
        }
        if (mDVRUpdateDialog != null) {
            mDVRUpdateDialog.dismiss();
            mDVRUpdateDialog = null;
        }
        if (mDVRServerResponseFailDialog != null) {
            mDVRServerResponseFailDialog.dismiss();
            mDVRServerResponseFailDialog = null;
        }
    }

    /**
     * Stops the data manager's internet monitoring and unregisters the wifi receiver. Clearing
     * sInstance only when it still refers to this instance keeps a newer instance's reference
     * intact.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (sInstance == this) {
            sInstance = null;
        }
        DVRServerDataManager.getInstance(getApplicationContext()).stopMonitorInternet();
        releaseButtons();
        unregisterWifiReceiver();
    }

    /**
     * Shows the loading indicator and sends the update-status query. The guard flag turns repeat
     * calls into a log line until a result callback clears it.
     */
    private void checkIfDVRIsUpdating() {
        if (checkIfDVRIsUpdating == true) {
            Log.d(TAG, "checkIfDVRIsUpdating is ongoing");
            return;
        }
        MyProgressDialog.showProgressDialog(this, R.string.loading);

        // The Runnable is invoked with run() directly, so it executes right away on the calling
        // thread; no new thread is started.
        new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "checkIfDVRIsUpdating");
                checkIfDVRIsUpdating = true;
                mHttpRequestManager.request(ACTION_QUERY_UPDATE_STATUS, HttpRequestSystem.getQueryUpdateStatusUrl());
            }
        }.run();
    }

    /**
     * Parses the status field of the response. "02" shows the update-in-progress warning and "00"
     * relaunches LogoActivity; any other value, including a missing one, shows the
     * abnormal-failure message.
     */
    @Override
    public void requestFinish(int action, String response) {
        switch (action) {
            case ACTION_QUERY_UPDATE_STATUS:
                checkIfDVRIsUpdating = false;
                MyProgressDialog.closeProgressDialog();
                HttpResponseSystem httpResponseSystem = new HttpResponseSystem(response);
                String updateStatus = httpResponseSystem.getUpdateStatus();
                if ("02".equals(updateStatus)) {
                    showWarmingDialog(getResources().getString(R.string.dvr_update_ongoing));
                } else if ("00".equals(updateStatus)) {
                    launchLogoActivity();
                } else {
                    String message = getResources().getString(R.string.dvr_update_fail_abnormal);
                    showWarmingDialog(message);
                }
                break;
        }
    }

    /**
     * On a network failure, clears the guard and the loading indicator, re-enables the buttons and
     * warns that the network is invalid.
     */
    @Override
    public void requestFail(int action, String errMsg) {
        switch (action) {
            case ACTION_QUERY_UPDATE_STATUS:
                checkIfDVRIsUpdating = false;
                MyProgressDialog.closeProgressDialog();
                setupButtons();
                Log.e(TAG, "requestFail, ACTION_QUERY_UPDATE_STATUS, errMsg:" + errMsg);
                String message = getResources().getString(R.string.dvr_is_invalid_network);
                showWarmingDialog(message);
                break;
        }
    }

    /**
     * Re-enables the buttons and replaces any earlier warning, so at most one mDialog is open; OK
     * only closes it.
     */
    private void showWarmingDialog(String warmingMsg) {
        setupButtons();

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getResources().getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setMessage(warmingMsg);
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * True only when the last wifi-state broadcast said enabled and the last network-state
     * broadcast said connected.
     */
    public boolean ableToSendRequestToDVR() {
        return mWifiEnable && mNetState.equals(State.CONNECTED);
    }


    /**
     * Keeps mNetState, mSSID and mWifiEnable current. CONNECTIVITY_ACTION is in the filter but
     * matches neither branch, so it changes nothing.
     */
    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                final NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // On CONNECTED the SSID is read from WifiManager; on DISCONNECTED only a log line
                // is written and mSSID keeps its last value.
                mNetState = info.getState();
                if (mNetState.equals(State.DISCONNECTED)) {
                    Log.v(TAG, "WifiReceiver, disconnected!");
                } else if (mNetState.equals(State.CONNECTED)) {
                    WifiManager mWifiManager = (WifiManager) (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                    WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
                    mSSID = wifiinfo.getSSID();
                    Log.d(TAG, "WifiReceiver, connected, mSSID: " + mSSID);
                }
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra counts as disabled. The enabling and disabling states match
                // neither branch and leave mWifiEnable as it was.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    Log.d(TAG, "WifiReceiver, wifi is disabled.");
                    mWifiEnable = false;
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    Log.d(TAG, "WifiReceiver, wifi is enabled.");
                    mWifiEnable = true;
                }
            }
        }//end of onReceive

    }

    /**
     * Registers at most once; the null check makes repeat calls do nothing until
     * unregisterWifiReceiver clears the field.
     */
    public void registerWifiReceiver() {
        Log.d(TAG, "registerWifiReceiver");
        if (mWifiReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            mWifiReceiver = new WifiReceiver();
            ReceiverBroadcastController.registerReceiver(getApplicationContext(), mWifiReceiver, filter);
        }
    }

    /**
     * Nulls the field after unregistering so a later registerWifiReceiver can register a new
     * receiver.
     */
    public void unregisterWifiReceiver() {
        Log.d(TAG, "unregisterWifiReceiver");
        if (mWifiReceiver != null) {
            ReceiverBroadcastController.unregisterReceiver(getApplicationContext(), mWifiReceiver);
            mWifiReceiver = null;
        }
    }

    /**
     * Runs on every resume, so the dialogs onStop dismissed are rebuilt. The first block chooses
     * between resuming a countdown and starting one; the later three checks are independent and
     * each can add its own flow.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ACTION_SHOW_DVR_IS_UPDATING.equals(getIntent().getAction())) {
            SharedPreferences pref = getSharedPreferences(PREF_OTA_UPDATE_NAME, MODE_PRIVATE);
            long timeUpdateComplete = pref.getLong(PREF_OTA_UPDATE_TIME_KEY, 0);
            mOtaType = pref.getInt(PREF_OTA_UPDATE_TYPE_KEY, 1015);
            // A stored end time of 0 means none was saved, so the static value is left alone in
            // that case.
            if (timeUpdateComplete != 0) {
                TIME_UPDATING_COMPLETE = timeUpdateComplete;
            }
            Log.d(TAG, "onResume, ACTION_SHOW_DVR_IS_UPDATING");
            syncUpdateTimeFromOtaType();
            showUpdateDialog();

        } else if (ACTION_SHOW_DVR_UPDATE_DIALOG.equals(getIntent().getAction()) || TIME_UPDATING_COMPLETE != 0) {
            // Reached with either the update action or any running countdown, so a countdown in
            // progress reappears on every resume in this process. This path does not reload the
            // end time from preferences.
            SharedPreferences pref = getSharedPreferences(PREF_OTA_UPDATE_NAME, MODE_PRIVATE);
            mOtaType = pref.getInt(PREF_OTA_UPDATE_TYPE_KEY, 1015);
            Log.d(TAG, "onResume, ACTION_SHOW_DVR_UPDATE_DIALOG");
            syncUpdateTimeFromOtaType();
            showUpdateDialog();
        }

        // Keeps the screen on while the OTA download runs, then opens the download dialog, which
        // also starts the query.
        if (DVRServerDataManager.IS_QUERY_UPDATE_FLOW.equals(getIntent().getAction())) {
            mIsOfflineDownloadFlow = getIntent().getBooleanExtra(INTENT_OFFLINE_DOWNLOAD_KEY, false);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showDownloadOTAFileDialog();
        }

        // Keeps the screen on and starts device reconnection through showReconnectingDialog.
        if (DVRServerDataManager.IS_QUERY_DEVICE_FLOW.equals(getIntent().getAction())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showReconnectingDialog();
        }

        // Opens the sync-failed dialog directly, with a retry that starts reconnection.
        if (ACTION_RETRY_FAIL_SHOW_DIALOG.equals(getIntent().getAction())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showSyncFailDialog();
        }
    }

    /**
     * Maps mOtaType to a countdown length and a displayed figure. 1014 gives 0 ms and "0"; 1012,
     * 1013, 1016 and 1017 give 120000 ms and "2"; 1011 and 1015 give 120000 ms and "3". Any other
     * value changes neither field.
     */
    private void syncUpdateTimeFromOtaType() {
        Log.d(TAG, "syncUpdateTimeFromOtaType");
        if (mOtaType == 1014) {
            UPDATE_TIME = 0;
            mTextUpdateTime = "0";
        } else if (mOtaType == 1013 ||
                mOtaType == 1017 ||
                mOtaType == 1016 ||
                mOtaType == 1012) {
            UPDATE_TIME = 120000;
            mTextUpdateTime = "2";
        } else if (mOtaType == 1015 ||
                mOtaType == 1011) {
            UPDATE_TIME = 120000;
            mTextUpdateTime = "3";
        }
    }

    /**
     * Sets up a percent formatter with no fraction digits, so 0.254 is shown as 25% in the device
     * locale.
     */
    private void initFormats() {
        mProgressNumberFormat = "%1d/%2d";
        mProgressPercentFormat = NumberFormat.getPercentInstance();
        mProgressPercentFormat.setMaximumFractionDigits(0);
    }

    /**
     * Inflates a new progress layout and points mProgressBar and mProgressPercent at it, so the
     * countdown thread and handler update the newest dialog's views. It starts hidden with a bold
     * 0%.
     */
    private View initProgressView() {
        initFormats();
        View v = LayoutInflater.from(this).inflate(R.layout.progress_layout, null);
        mProgressBar = v.findViewById(R.id.progress_bar);
        mProgressPercent = v.findViewById(R.id.progress_percent);

        SpannableString tmp = new SpannableString(mProgressPercentFormat.format(0L));
        tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mProgressPercent.setText(tmp);
        v.setVisibility(View.INVISIBLE);

        return v;
    }

    /**
     * If a stored end time has already passed, it goes straight to completion. Otherwise it shows
     * a non-cancellable dialog, sets an end time and alarm when none exists, and starts a thread
     * that advances the bar every 500 ms.
     */
    private void showUpdateDialog() {
        View view = initProgressView();
        Log.d(TAG, "showUpdateDialog, TIME_UPDATING_COMPLETE = " + TIME_UPDATING_COMPLETE);
        // A resumed countdown whose end time is already in the past skips the dialog and the
        // thread and sends MSG_WHAT_UPDATE_COMPLETE.
        if (TIME_UPDATING_COMPLETE != 0) {
            long CountTime = TIME_UPDATING_COMPLETE - System.currentTimeMillis();
            if (CountTime <= 0) {
                mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_COMPLETE);
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.DVRupdate);
        builder.setView(view);
        // The message is HTML, with "$1$" replaced by mTextUpdateTime.
        builder.setMessage(Html.fromHtml(getResources().getString(R.string.dvr_update_success).replace("$1$", mTextUpdateTime)));
        mDVRUpdateDialog = builder.create();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mDVRUpdateDialog.show();
            }
        });
        view.setVisibility(View.VISIBLE);

        // This must happen before the thread starts. The thread measures from
        // TIME_UPDATING_COMPLETE, and with 0 there the remaining time would be negative and the
        // countdown would end at once.
        if (TIME_UPDATING_COMPLETE == 0) {
            setNotificationAlert();
        }
        new Thread(new Runnable() {
            int progress = 0;

            @Override
            public void run() {
                // The local counter grows by 500 each pass, which caps the loop at
                // UPDATE_TIME/500+1 passes, for example 241 for 120000. A resumed countdown
                // normally ends earlier, when the remaining time reaches zero.
                while (progress <= UPDATE_TIME) {
                    long CountTime = TIME_UPDATING_COMPLETE - System.currentTimeMillis();
                    if (CountTime <= 0) {
                        mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_COMPLETE);
                        return;
                    }
                    // The bar shows elapsed time as UPDATE_TIME minus the remaining time. With
                    // 30000 ms left of 120000, the bar is set to 90000 and the handler shows 75%.
                    mProgressBar.setProgress((int) (UPDATE_TIME - CountTime));
                    mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_PROGRESS);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progress += 500;
                }
            }
        }).start();
    }

    /**
     * Reuses an existing completion dialog, doing nothing if it is visible and reshowing it if it
     * is hidden; otherwise it builds a new one on the main looper.
     */
    private void showUpdateCompleteDialog() {
        if (mDVRUpdateCompleteDialog != null) {
            if (mDVRUpdateCompleteDialog.isShowing()) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDVRUpdateCompleteDialog.show();
                }
            });
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.dvr_update_success_final_dialog_msg));
        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK zeroes the static end time, so onResume stops reopening the
                // countdown in this process.
                TIME_UPDATING_COMPLETE = 0;
                dialog.dismiss();

            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mDVRUpdateCompleteDialog = builder.create();
                mDVRUpdateCompleteDialog.show();
            }
        });

    }


    /**
     * Sets the end time to now plus UPDATE_TIME, for example two minutes ahead for 120000. It
     * stores that time in the static field and in preferences, then schedules a wakeup alarm that
     * fires DVRUpdateReceiver.
     */
    private void setNotificationAlert() {
        alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), DVRUpdateReceiver.class);
        // From Android 12 (API S) a PendingIntent must state its mutability. Request code 0 with
        // the same Intent resolves to the same PendingIntent, so AlarmManager.set replaces an
        // earlier alarm instead of adding one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MILLISECOND, UPDATE_TIME);
        TIME_UPDATING_COMPLETE = calendar.getTimeInMillis();
        SharedPreferences pref = getSharedPreferences(PREF_OTA_UPDATE_NAME, MODE_PRIVATE);
        pref.edit().putLong(PREF_OTA_UPDATE_TIME_KEY, TIME_UPDATING_COMPLETE).apply();
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    /**
     * Builds the download dialog once and reuses it afterwards. It then registers the progress
     * callback before starting the query, so the first progress or error reaches this activity,
     * and finally shows the dialog if it is hidden.
     */
    private void showDownloadOTAFileDialog() {
        Log.d(TAG, "showDownloadOTAFileDialog");
        View view = initProgressView();
        if (mDVRDownloadOTADialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.ota_doalog_download_title));
            builder.setMessage(getResources().getString(R.string.ota_dialog_download_msg));
            builder.setView(view);
            mDVRDownloadOTADialog = builder.create();
            mDVRDownloadOTADialog.setCancelable(false);
            view.setVisibility(View.VISIBLE);
        }
        DVRServerDataManager.getInstance(getApplicationContext()).registerDWCallback(downloadProgressCallback);

        // The offline flag chooses which query the data manager starts; both report through the
        // same callback.
        if (mIsOfflineDownloadFlow) {
            DVRServerDataManager.getInstance(getApplicationContext()).startQueryUpdateOfflineFlow();
        } else {
            DVRServerDataManager.getInstance(getApplicationContext()).startQueryUpdate();
        }
        if (!isFinishing() && !mDVRDownloadOTADialog.isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDVRDownloadOTADialog.show();
                }
            });
        }
    }

    /**
     * Builds the server-error dialog only when none exists. OK dismisses it and clears the field,
     * so the next error builds a new one.
     */
    private void showServerResponseErrorDialog() {
        Log.d(TAG, "showServerResponseErrorDialog");
        if (mDVRServerResponseFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.ota_dialog_download_response_fail_msg));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDVRServerResponseFailDialog.dismiss();
                    mDVRServerResponseFailDialog = null;
                }
            });
            mDVRServerResponseFailDialog = builder.create();
        }
        if (!isFinishing() && !mDVRServerResponseFailDialog.isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDVRServerResponseFailDialog.show();
                }
            });
        }
    }

    /**
     * Shows a non-cancellable loading dialog with no buttons, registers the sync callback, then
     * starts the device query. Success leads to the completion dialog and no network leads to the
     * fail dialog.
     */
    private void showReconnectingDialog() {
        Log.d(TAG, "showReconnectingDialog");
        // Clears the fail flag, because a new reconnection attempt is starting.
        mIsSyncFail = false;
        if (mDeviceSyncDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.device_sync_dialog, null);
            builder.setView(view);

            TextView message = (TextView) view.findViewById(R.id.tv_message);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
            TextView messageBottom = view.findViewById(R.id.tv_message_bottom);

            message.setVisibility(View.GONE);
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(R.drawable.ic_icon_device_sync_dialog_loading);

            messageBottom.setVisibility(View.VISIBLE);
            messageBottom.setText(R.string.devices_dvr_sync_dialog_msg_reconnect);

            Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
            Button btnOk = (Button) view.findViewById(R.id.btn_ok);
            btnCancel.setVisibility(View.GONE);
            btnOk.setVisibility(View.GONE);

            mDeviceSyncDialog = builder.create();
            mDeviceSyncDialog.setCancelable(false);
        }

        // The loading, completion and fail dialogs all share mDeviceSyncDialog, and each show
        // method builds only when the field is null. The callbacks below therefore null it before
        // switching dialogs.
        if (!mDeviceSyncDialog.isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDeviceSyncDialog.show();
                }
            });
        }

        DVRServerDataManager.getInstance(getApplicationContext()).registerDeviceSyncCallback(new DVRServerDataManager.DeviceSyncCallback() {
            @Override
            public void onSuccess() {
                // On success, calls updatePackages on the data manager before replacing the
                // loading dialog with the completion dialog.
                DVRServerDataManager.getInstance(getApplicationContext()).updatePackages();
                if (mDeviceSyncDialog != null) {
                    mDeviceSyncDialog.dismiss();
                    mDeviceSyncDialog = null;
                }
                showCompleteDialog();
            }

            @Override
            public void onSyncNoNetwork() {
                // No network while the activity is finishing is ignored; otherwise the loading
                // dialog is replaced by the fail dialog.
                if (isFinishing()) {
                    return;
                }
                if (mDeviceSyncDialog != null) {
                    mDeviceSyncDialog.dismiss();
                    mDeviceSyncDialog = null;
                }
                showSyncFailDialog();
            }
        });
        DVRServerDataManager.getInstance(getApplicationContext()).startQueryDevice();
    }

    /**
     * Shows the success icon and message with a single OK button that dismisses the dialog and
     * clears the shared field.
     */
    private void showCompleteDialog() {
        Log.d(TAG, "showCompleteDialog");
        if (mDeviceSyncDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.device_sync_dialog, null);
            builder.setView(view);

            TextView message = (TextView) view.findViewById(R.id.tv_message);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
            TextView messageBottom = view.findViewById(R.id.tv_message_bottom);

            message.setVisibility(View.GONE);
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(R.drawable.ic_icon_device_sync_dialog_success);

            messageBottom.setVisibility(View.VISIBLE);
            messageBottom.setText(R.string.devices_dvr_sync_dialog_msg_complete);

            Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
            Button btnOk = (Button) view.findViewById(R.id.btn_ok);
            btnCancel.setVisibility(View.GONE);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeviceSyncDialog.dismiss();
                    mDeviceSyncDialog = null;
                }
            });

            mDeviceSyncDialog = builder.create();
            mDeviceSyncDialog.setCancelable(false);
        }

        if (!isFinishing() && !mDeviceSyncDialog.isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDeviceSyncDialog.show();
                }
            });
        }
    }

    /**
     * Marks the sync as failed and shows the failure text with two buttons. Cancel only closes the
     * dialog; OK closes it and restarts the reconnection flow.
     */
    private void showSyncFailDialog() {
        Log.d(TAG, "showSyncFailDialog");
        mIsSyncFail = true;
        if (mDeviceSyncDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.device_sync_dialog, null);
            builder.setView(view);

            TextView message = (TextView) view.findViewById(R.id.tv_message);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
            TextView messageBottom = view.findViewById(R.id.tv_message_bottom);

            message.setText(R.string.devices_dvr_sync_dialog_msg_reconnect_fail);
            message.setVisibility(View.VISIBLE);
            ivIcon.setVisibility(View.GONE);
            messageBottom.setVisibility(View.GONE);

            Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
            Button btnOk = (Button) view.findViewById(R.id.btn_ok);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeviceSyncDialog.dismiss();
                    mDeviceSyncDialog = null;
                }
            });

            // The field is cleared before showReconnectingDialog, so the loading layout is built
            // instead of this one being reused.
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDeviceSyncDialog != null) {
                        mDeviceSyncDialog.dismiss();
                        mDeviceSyncDialog = null;
                    }
                    showReconnectingDialog();
                }
            });

            mDeviceSyncDialog = builder.create();
            mDeviceSyncDialog.setCancelable(false);
        }
        if (!isFinishing() && !mDeviceSyncDialog.isShowing()) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDeviceSyncDialog.show();
                }
            });
        }
    }

    /**
     * Reports whether the sync-failed flow was the last device-sync flow entered.
     */
    public boolean isSyncFail() {
        return mIsSyncFail;
    }

    /**
     * Runs from the handler after a 100% download. It reuses an existing dialog the same way
     * showUpdateCompleteDialog does, and otherwise builds one in a post to the main looper.
     */
    private void showDownloadCompleteDialog() {
        if (mDVRDownloadCompleteDialog != null) {
            if (mDVRDownloadCompleteDialog.isShowing()) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDVRDownloadCompleteDialog.show();
                }
            });

            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ota_dialog_download_complete_title));
        // Offline and online downloads get different completion messages.
        if (mIsOfflineDownloadFlow) {
            builder.setMessage(getResources().getString(R.string.new_ota_text_offline_download_finish));
        } else {
            builder.setMessage(getResources().getString(R.string.new_ota_text_download_finish));
        }
        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only an online download relaunches LogoActivity with the auto-OTA action; after
                // an offline download, OK just closes the dialog.
                if (!mIsOfflineDownloadFlow) {
                    launchLogoActivityByAutoOTA();
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mDVRDownloadCompleteDialog = builder.create();
                mDVRDownloadCompleteDialog.show();
            }
        });
    }


    /**
     * Reuses an existing fail dialog, reshowing it if it is hidden. Otherwise the error code
     * chooses the message: a checksum error gets the verification text, and any other code gets
     * the network text.
     */
    private void showDownloadFailDialog(int errorCode) {
        Log.d(TAG, "showDownloadFailDialog");
        if (mDVRDownloadFailDialog != null) {
            if (mDVRDownloadFailDialog.isShowing()) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDVRDownloadFailDialog.show();
                }
            });

            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ota_dialog_download_fail_title));
        if (errorCode == HttpDownloadManager.DOWNLOAD_FAIL_CHECKSUM_ERROR) {
            builder.setMessage(getResources().getString(R.string.ota_dialog_download_verify_fail_msg));
        } else {
            builder.setMessage(getResources().getString(R.string.ota_dialog_download_network_fail_msg));
        }
        builder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // OK keeps the screen on and calls showDownloadOTAFileDialog again, which re-registers the
        // callback and restarts the query.
        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showDownloadOTAFileDialog();
            }
        });
        if (!isFinishing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mDVRDownloadFailDialog = builder.create();
                    mDVRDownloadFailDialog.show();
                }
            });

        }
    }

    /**
     * Back opens LogoActivity, which finishes this activity, and still passes the key to super so
     * the default handling runs as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            launchLogoActivity();
        }
        return super.onKeyDown(keyCode, event);
    }
}
