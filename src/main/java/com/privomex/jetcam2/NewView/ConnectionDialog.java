/*
 * Shows a non-cancelable dialog that lets the user choose a DVR Wi-Fi network, join it, and then
 * report the outcome through Callback.onDismiss. In normal mode, scans are requested through
 * ScanWifiHandler, and each result broadcast is fed to checkScanResult. That method matches
 * scanned BSSIDs against passwords saved in DVRDatabaseManager, builds the recommended and "other"
 * lists, and may schedule an automatic connect when exactly one saved network is visible. Connect
 * requests go through the shared WifiControllerV2, and its callback either stores the credentials
 * and dismisses or switches to the password-entry panels. The static currentView, written by
 * setUpFirstView before the dialog is shown, decides which panel updateDialogView lays out. In
 * auto-OTA mode scanning is skipped: the dialog reconnects with the credentials held in
 * DVRServerDataManager, under a 10 s timeout that opens DVRConnectionErrorActivity.
 */
package com.privomex.jetcam2.NewView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRResetFactoryPW;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestCommand;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.Tools.WifiConnectionManager;
import com.privomex.jetcam2.Tools.WifiControllerV2;
import com.privomex.jetcam2.View.Activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click, dismiss, HTTP-result and touch listener, so every view, request and touch
 * it wires up reports back to the methods below.
 */
public class ConnectionDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener, HttpRequestManager.requestCallback, View.OnTouchListener{
    private static final String TAG = "ConnectionDialog";
    /**
     * Action codes given to HttpRequestManager and echoed back to requestFinish; a finished set
     * request is followed by a get request.
     */
    private static final int ACTION_GET_WIFI_PASSWORD = 1004;
    private static final int ACTION_SET_WIFI_PASSWORD = 1002;
    private static String DVRFactoryPW_RY24 = "12345678";

    /**
     * Wrong-password count at which INPUT_PW_ERROR_VIEW replaces INPUT_PW_VIEW. With a limit of 2,
     * the first failure shows the plain input panel and the second and later ones show the error
     * panel. The count resets whenever the loading or default panel is laid out.
     */
    private static final int INPUT_PW_ERROR_COUNT_LIMIT = 2;
    /**
     * Set in onCreate and cleared in onDismiss, so getInstance returns null before the dialog is
     * first shown and after it is dismissed.
     */
    private static ConnectionDialog instance = null;
    private final String factoryPassword = "1234567890";
    /**
     * BSSID of the latest connect request. wifiConnection accepts a connected event only for this
     * BSSID, unless the loading panel is showing.
     */
    private String mLastTryingConnectWifiBssid;

    public static ConnectionDialog getInstance() {
        return instance;
    }
    private Context mContext;
    private Callback mCallback;
    private WifiManager mWifiManager;
    private WifiControllerV2 mWifiControllerV2;
    private BroadcastReceiver mScanReceiver;
    private DVRDatabaseManager mDVRDatabaseManager;
    private ArrayList<WifiData> mRecommendWifi;
    private TextView mTitle;
    private TextView mSelectSSIDText;
    private BaseAdapter mRecommendWifiListAdapter;
    private ListView mRecommendWifiListView;
    /**
     * Network picked in a list. The connect button sends these values, and wifiPasswordFail reacts
     * only to failures for mSelectBssid.
     */
    private String mSelectSsid = "";
    private String mSelectBssid = "";
    private ScanWifiHandler mScanWifiHandler;
    private EditText mInputEdit;
    private CheckBox mPwCheckShow;
    private TextView mFindingTextView;
    private TextView mDvrWifiNoneTextView;
    private Button mCancelBtn;
    private Button mConnectBtn;
    private ImageView mMore;
    private ImageView mLine2;
    private ImageView mLine3;
    private ImageView mLine4;
    private TextView mOtherTitle;
    private ImageView mImageClose;
    private ListView mOtherWifiListView;
    private ArrayList<WifiData> mOtherWifi;
    private BaseAdapter mOtherWifiListAdapter;
    /**
     * First visible row of the other-networks list, recorded while scrolling so
     * showOtherWifiListView can restore it after each rescan swaps the adapter; reset to 0 when
     * the password panel opens.
     */
    private int mOtherListCurrentPosition = 0;
    private RelativeLayout mOfflineBtn;
    private TextView mTextOffline;
    private ImageView mImageOffline;
    private ConstraintLayout mMainArea;
    private RelativeLayout mListArea;
    private RelativeLayout mInputArea;
    private RelativeLayout mRemindArea;
    private RelativeLayout mRemindArea2;
    private Button mBtnToUse;
    private Button mBtnSkip;
    private TextView mTextResetCommand;
    private Button mBtnReset;
    private TextView mTextRemindMainCommand;
    private Button mBtnToSetting;
    private RelativeLayout mLoadingArea;
    /**
     * True after a matching connected event and false after a failed or wrong-password one;
     * together with isNewConnectFlow it decides whether onDVRInitialCommunicationFinish opens
     * MainActivity.
     */
    private boolean isDVRConnection = false;
    /**
     * The single saved network chosen for the delayed automatic connect. It is assigned only while
     * null and is never cleared in this class, so one dialog instance schedules at most one such
     * candidate. It is also the SSID fallback for the connect button.
     */
    private WifiData mPlanConnectingDVRWifi;
    /**
     * Set by every connect request started from this dialog's lists, its connect button or the
     * auto-connect message, but not by autoConnectedByAutoOTA.
     */
    private boolean isNewConnectFlow = false;

    /**
     * Scanned networks whose SSID contains this substring are listed as recommended even without a
     * saved password.
     */
    public static String DVRDefaultSSIDKeyWord = "DVR";
    /**
     * Panel identifiers. currentView is static, so it is shared by all instances and keeps its
     * value from one dialog to the next.
     */
    public static int DEFAULT_VIEW = 101;
    public static int INPUT_PW_VIEW = 102;
    public static int OTHER_WIFI_VIEW = 103;
    public static int REMIND_VIEW = 104;
    public static int REMIND_MAIN_VIEW_ERROR = 105;
    public static int REMIND_MAIN_VIEW = 106;
    public static int INPUT_PW_ERROR_VIEW = 107;
    public static int LOADING_VIEW = 108;
    public static int currentView;
    /**
     * Panel to return to when the password panel is cancelled; updated only when an entry without
     * a saved password is tapped.
     */
    private int mPreviousViewBeforeLaunchingInputPwView = DEFAULT_VIEW;
    private TextView mTitleRemind;
    private Guideline mTopLine;
    private Guideline mBottomLine;
    /**
     * Passed to Callback.onDismiss; set to true by the close icon (outside the error remind
     * panel), by skip, and by a successful connection.
     */
    private boolean mStartWaitDVRInit = false;
    private boolean mCurrentWifiIsConnectedByThisApp = false;
    /**
     * Armed when a connect request carries a password. wifiPasswordFail handles a failure only
     * while this is armed and disarms it, so repeated failure reports for one attempt are counted
     * once.
     */
    private boolean mHasPassword = false;
    private HttpRequestManager mHttpRequestManager;
    private int mInputPwErrorCount = 0;
    private LinearLayout mWifiErrorTitle;
    private TextView mWifiErrorMsg;

    private Handler mWifiSyncHandler;
    private boolean mIsAutoOTA = false;
    private Dialog mLoginErrorDialog;

    /**
     * Timing for the scan loop. Each scan-result broadcast schedules the next scan after
     * WIFI_SYNC_MILLI_SECOND. An empty recommended list posts MSG_WIFI_SYNC_EMPTY after
     * WIFI_SYNC_EMPTY_WAIT_TIME, which is 0 here, so it runs on the next loop pass.
     */
    public static final int WIFI_SYNC_MILLI_SECOND = 5*1000;
    public static final int WIFI_SYNC_EMPTY_WAIT_TIME = 0;
    public static final int MSG_WIFI_SYNC_EMPTY = 2001;
    public static final int MSG_AUTO_CONNECTION_DVR = 2002;
    public static final int MSG_AUTO_CONNECT_OTA_TIMEOUT = 2004;
    public static final int MSG_WIFI_SCAN = 2003;
    /**
     * The auto-OTA connect attempt fails over to the error activity after 10 000 ms unless a
     * connected event arrives first.
     */
    public static final int AUTO_CONNECT_OTA_TIMEOUT_DELAY_TIME = 10*1000;
    /**
     * Turns on verbose scan logging in the receiver, checkScanResult and changeDefaultViewHeight.
     */
    public static boolean PRINT_WIFI_SCAN_LOG = false;

    public ConnectionDialog(Context context, Callback callback, boolean isAutoOTA) {
        super(context, R.style.ConnectionDialogTheme);
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // the dialog must be constructed on a looper thread; all three messages then run on that
        // thread.
        mWifiSyncHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // No recommended network was found in the default panel, so the dialog shows
                    // the "none" text and falls through to the other-networks panel.
                    case MSG_WIFI_SYNC_EMPTY: {
                        mDvrWifiNoneTextView.setVisibility(View.VISIBLE);
                        mRecommendWifiListView.setVisibility(View.GONE);
                        updateDialogView(OTHER_WIFI_VIEW);
                    }
                    break;
                    // Posted 3 s after checkScanResult finds one saved network. Any click, touch,
                    // dismiss or switch to the other panel removes it first, so it fires only if
                    // the user does nothing. It arms the same state as tapping a saved entry.
                    case MSG_AUTO_CONNECTION_DVR:{
                        Log.d(TAG, "MSG_AUTO_CONNECTION_DVR, connect to "+mPlanConnectingDVRWifi.ssid);
                        mWifiSyncHandler.removeMessages(MSG_AUTO_CONNECTION_DVR);
                        if(mPlanConnectingDVRWifi != null) {
                            isNewConnectFlow = true;
                            mLastTryingConnectWifiBssid = mPlanConnectingDVRWifi.bssid;
                            mSelectBssid = mPlanConnectingDVRWifi.bssid;
                            mHasPassword = true;
                            mWifiControllerV2.connectWifi(mPlanConnectingDVRWifi.ssid, mPlanConnectingDVRWifi.bssid, mPlanConnectingDVRWifi.pw);
                        }
                    }
                    break;
                    // Reached only if no connected event arrived within the timeout, because
                    // wifiConnection removes this message on any successful connection.
                    case MSG_AUTO_CONNECT_OTA_TIMEOUT:{
                        Log.d(TAG, "auto connect dvr to ota flow, connecting timeout!!!!!!!!");
                        mWifiControllerV2.stopConnecting();
                        MyToast.show(mContext, mContext.getApplicationContext().getString(R.string.toast_dvr_connect_time_out));
                        launcherErrorActivity();
                    }
                }
            }
        };

        this.mContext = context;
        // Holds the BSSID-to-password records; read in checkScanResult and written by
        // wifiConnection after a successful join.
        mDVRDatabaseManager = new DVRDatabaseManager(mContext, null);
        mCallback = callback;
        mIsAutoOTA = isAutoOTA;

        mRecommendWifi = new ArrayList<>();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        //newWifiController
        mWifiControllerV2 = WifiControllerV2.getInstance(mContext);
        // Registers the callback and the controller's receiver on the shared controller; onDismiss
        // unregisters that receiver.
        mWifiControllerV2.registerWifiCallback(mWifiControlCallback);
        mWifiControllerV2.registerReceiver();

        // Back presses and outside taps cannot close the dialog, so it closes only through its own
        // buttons, a connection result or an error path.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        mScanWifiHandler = new ScanWifiHandler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published here rather than in the constructor, so getInstance stays null until the
        // dialog is actually created by show().
        instance = this;
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOnDismissListener(this);
        setContentView(R.layout.connection_dialog);

        mOfflineBtn = (RelativeLayout) findViewById(R.id.offline_area);
        mOfflineBtn.setOnClickListener(this);
        mOfflineBtn.setOnTouchListener(this);
        mTextOffline = (TextView)findViewById(R.id.offline_text);
        mImageOffline = (ImageView)findViewById(R.id.image_offline);

        //初始化ListView區塊
        mRecommendWifiListView = (ListView) findViewById(R.id.recommend_wifi_list);
        mRecommendWifiListView.setOnTouchListener(this);
        mFindingTextView = (TextView) findViewById(R.id.finding_text);
        mDvrWifiNoneTextView = (TextView) findViewById(R.id.dvr_wifi_none_text);
        mTitle = (TextView) findViewById(R.id.title);

        mSelectSSIDText = (TextView) findViewById(R.id.txt_select_ssid);

        mMore = (ImageView) findViewById(R.id.more);
        mMore.setOnClickListener(this);
        mListArea = (RelativeLayout) findViewById(R.id.list_area);
        mInputArea = (RelativeLayout) findViewById(R.id.input_pw_area);

        mInputEdit = (EditText) findViewById(R.id.edit_password);
        mPwCheckShow = (CheckBox) findViewById(R.id.check_show_pw);
        // Switches between plain and masked password text, and moves the cursor back to the end
        // after the transformation change.
        mPwCheckShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mInputEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mInputEdit.setSelection(mInputEdit.getText().length());
                } else {
                    mInputEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mInputEdit.setSelection(mInputEdit.getText().length());
                }
            }
        });

        mCancelBtn = (Button) findViewById(R.id.btn_dialog_cancel);
        mCancelBtn.setOnClickListener(this);
        mConnectBtn = (Button) findViewById(R.id.btn_dialog_connect);
        mConnectBtn.setOnClickListener(this);

        mLine2 = (ImageView) findViewById(R.id.separate_line_2);
        mLine3 = (ImageView) findViewById(R.id.separate_line_3);
        mOtherTitle = (TextView) findViewById(R.id.other_title);
        mLine4 = (ImageView) findViewById(R.id.separate_line_4);
        mOtherWifiListView = (ListView) findViewById(R.id.other_list);
        // Only onScroll is used; it records the first visible row for showOtherWifiListView.
        mOtherWifiListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mOtherListCurrentPosition = firstVisibleItem;
            }
        });

        mMainArea = (ConstraintLayout)findViewById(R.id.main_area);
        mMainArea.setOnTouchListener(this);
        mRemindArea = (RelativeLayout)findViewById(R.id.remind_area);

        mBtnToUse = (Button)findViewById(R.id.btn_dialog_use);
        mBtnSkip = (Button)findViewById(R.id.btn_dialog_skip);
        mBtnToUse.setOnClickListener(this);
        mBtnSkip.setOnClickListener(this);

        mRemindArea2 = (RelativeLayout)findViewById(R.id.remind_area_2);
        mTextResetCommand = (TextView)findViewById(R.id.text_remind_forget_pw);
        mBtnReset = (Button)findViewById(R.id.btn_dialog_reset_pw);
        mTextRemindMainCommand = (TextView)findViewById(R.id.text_remind_main);
        mBtnToSetting = (Button)findViewById(R.id.btn_dialog_go_setting);

        mImageClose = (ImageView)findViewById(R.id.image_close);
        mBtnReset.setOnClickListener(this);
        mBtnToSetting.setOnClickListener(this);
        mImageClose.setOnClickListener(this);

        mTitleRemind = (TextView) findViewById(R.id.title_remind);

        // Guidelines whose percentages changeDialogHeight sets per panel: 0.15/0.8 for most panels
        // and 0.32/0.57 for the default one.
        mTopLine = (Guideline)findViewById(R.id.guideline_h_15);
        mBottomLine = (Guideline)findViewById(R.id.guideline_h_80);

        mWifiErrorTitle = (LinearLayout)findViewById(R.id.layout_wifi_error_title);
        mWifiErrorMsg = (TextView)findViewById(R.id.tv_wifi_pw_error_msg);
        mLoadingArea = (RelativeLayout)findViewById(R.id.loading_area);

        // Auto-OTA mode shows only the loading panel and reconnects directly; no scan receiver is
        // registered and no scan is started.
        if(mIsAutoOTA){
            updateDialogView(LOADING_VIEW);
            autoConnectedByAutoOTA();
        }else {
            // If setUpFirstView was never called, currentView is still 0. updateDialogView then
            // lays out the default branch, but the scan receiver below is not registered because 0
            // differs from DEFAULT_VIEW.
            updateDialogView(currentView);
            if (currentView == DEFAULT_VIEW) {
                // Only the default panel receives scan results. Each batch is processed, then any
                // pending scan is removed before the next one is scheduled, so at most one scan
                // request is queued at a time.
                mScanReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();

                        if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                            if(PRINT_WIFI_SCAN_LOG) {
                                Log.d(TAG, "onReceive, SCAN_RESULTS_AVAILABLE_ACTION");
                            }
                            List<ScanResult> results = mWifiManager.getScanResults();
                            if(PRINT_WIFI_SCAN_LOG) {
                                for (ScanResult result : results) {
                                    Log.d(ConnectionDialog.TAG, "SSID: " + result.SSID);
                                    Log.d(ConnectionDialog.TAG, "BSSID: " + result.BSSID);
                                }
                            }
                            checkScanResult(results);

                            mScanWifiHandler.removeMessages(MSG_WIFI_SCAN);
                            mScanWifiHandler.sendEmptyMessageDelayed(MSG_WIFI_SCAN, WIFI_SYNC_MILLI_SECOND);
                        }
                    }
                };

                IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                ReceiverBroadcastController.registerReceiver(mContext, mScanReceiver, filter);
            }
            // Kicks off the first scan at once; in the default panel its results arrive through
            // mScanReceiver.
            mScanWifiHandler.sendEmptyMessage(MSG_WIFI_SCAN);
        }
        // Created after the views, with this dialog as the callback for requestFinish and
        // requestFail.
        mHttpRequestManager = new HttpRequestManager(this);
    }


    /**
     * One row in either list. pw is the saved password, or null when none is stored. isSave is
     * true only when the scan's BSSID was found in the database, and it decides whether a tap
     * connects directly or asks for a password.
     */
    public class WifiData {
        public String ssid;
        public String bssid;
        public String pw;
        public boolean isSave;

        public WifiData(String ssid, String bssid, String pw, boolean isSave) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.pw = pw;
            this.isSave = isSave;
        }
        public void print() {
        }
    }

    /**
     * Every click first cancels a pending automatic connect, so any user choice overrides it.
     */
    @Override
    public void onClick(View v) {
        mWifiSyncHandler.removeMessages(MSG_AUTO_CONNECTION_DVR);
        listSetClickable(true);
        String password;
        switch (v.getId()) {
            case R.id.wifi_ssid:
                Log.d(TAG, "onClick, wifi ssid");
                // List rows carry their WifiData as the tag on the text view, set in the adapters'
                // getView.
                WifiData wifi = (WifiData) v.getTag();
                wifi.print();
                // A saved entry connects at once with its stored password. An unsaved entry opens
                // the password panel and remembers the current panel for cancel.
                if(wifi.isSave){
                    isNewConnectFlow = true;
                    mLastTryingConnectWifiBssid = wifi.bssid;
                    mSelectSsid = wifi.ssid;
                    mSelectBssid = wifi.bssid;
                    mHasPassword = true;
                    mWifiControllerV2.connectWifi(wifi.ssid, wifi.bssid, wifi.pw);
                }else {
                    mSelectSsid = wifi.ssid;
                    mSelectBssid = wifi.bssid;
                    mPreviousViewBeforeLaunchingInputPwView = currentView;
                    updateDialogView(INPUT_PW_VIEW);
                }
                break;
            case R.id.more:
                updateDialogView(OTHER_WIFI_VIEW);
                break;
            // The password panel removed pending scans, so cancelling restores the previous panel
            // and requests a fresh scan immediately.
            case R.id.btn_dialog_cancel:
                hideKeyBoard();
                updateDialogView(mPreviousViewBeforeLaunchingInputPwView);
                mScanWifiHandler.removeMessages(MSG_WIFI_SCAN);
                mScanWifiHandler.sendEmptyMessage(MSG_WIFI_SCAN);
                break;
            case R.id.btn_dialog_connect:
                // An empty password only shows a toast; no connect request is made.
                password = mInputEdit.getText().toString();
                if(!password.equals("")) {
                    isNewConnectFlow = true;
                    mLastTryingConnectWifiBssid = mSelectBssid;
                    mHasPassword = true;
                    Log.d(TAG, "WifiTest, mSelectSsid = "+mSelectSsid);
                    // If no SSID was selected, the planned auto-connect network's SSID is used.
                    // Without one, a "wifi data lost" toast is shown and no request is made.
                    if(mSelectSsid.equals("")){
                        if(mPlanConnectingDVRWifi != null && !mPlanConnectingDVRWifi.ssid.equals("")){
                            Log.d(TAG, "WifiTest, mPlanConnectingDVRWifi.ssid = "+mPlanConnectingDVRWifi.ssid);
                            mSelectSsid = mPlanConnectingDVRWifi.ssid;
                        }else {
                            MyToast.show(mContext, "wifi data lost");
                            return;
                        }
                    }
                    mWifiControllerV2.connectWifi(mSelectSsid, mSelectBssid, mInputEdit.getText().toString());
                }
                else {
                    MyToast.show(mContext, mContext.getResources().getString(R.string.dialog_text_password));
                }
                break;
            case R.id.image_close:
                // On the connection-failure remind panel, close opens the error activity;
                // elsewhere it dismisses and tells the caller to wait for DVR initialisation.
                if(currentView == REMIND_MAIN_VIEW_ERROR){
                    launcherErrorActivity();
                }else {
                    mStartWaitDVRInit = true;
                    Log.d(TAG, "dismiss due to close");
                    dismiss();
                }
                break;
            case R.id.btn_dialog_use:
                updateDialogView(REMIND_MAIN_VIEW);
                break;
            case R.id.btn_dialog_skip:
                mStartWaitDVRInit = true;
                Log.d(TAG, "dismiss due to skip");
                dismiss();
                break;
            case R.id.btn_dialog_reset_pw:
                DVRResetFactoryPW dvrResetFactoryPW = new DVRResetFactoryPW(mContext);
                dvrResetFactoryPW.start();
                break;
            case R.id.btn_dialog_go_setting:
                mContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                Log.d(TAG, "dismiss and go to system Settings");
                dismiss();
                break;
            case R.id.offline_area:
                // CLEAR_TASK with NEW_TASK removes the activities below before the error activity
                // starts; DVRService.mResumeAfterPause is cleared first.
                Intent intent = new Intent(mContext, DVRConnectionErrorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                DVRService.mResumeAfterPause = false;
                mContext.startActivity(intent);
                Log.d(TAG, "dismiss and go to DVRConnectionErrorActivity");
                dismiss();
                break;
        }
    }

    /**
     * Writes the static currentView, adjusts text size and height, and then each branch sets the
     * visibility of every panel for that view. A new panel must therefore be handled in every
     * branch, or it keeps whatever state the previous view left.
     */
    private void updateDialogView(int view) {
        currentView = view;
        updateViewStyle(currentView);
        changeDialogHeight(currentView);
        // Both password panels stop the scan loop and clear the field. The error title and message
        // are not touched here, so wifiPasswordFail makes them visible before switching to
        // INPUT_PW_ERROR_VIEW.
        if (view == INPUT_PW_VIEW || view == INPUT_PW_ERROR_VIEW) {
            mScanWifiHandler.removeMessages(MSG_WIFI_SCAN);
            mSelectSSIDText.setVisibility(View.VISIBLE);
            mSelectSSIDText.setText(mSelectSsid);
            mTitle.setText(mContext.getResources().getString(R.string.dialog_title_password));
            mTitle.setVisibility(View.VISIBLE);
            mTitleRemind.setVisibility(View.GONE);
            mImageClose.setVisibility(View.GONE);
            mMore.setVisibility(View.INVISIBLE);
            mMore.setEnabled(false);
            mLoadingArea.setVisibility(View.GONE);
            mListArea.setVisibility(View.GONE);
            mInputArea.setVisibility(View.VISIBLE);
            mInputEdit.getText().clear();
            mOfflineBtn.setVisibility(View.GONE);
            mLine2.setVisibility(View.GONE);
            mLine3.setVisibility(View.GONE);
            mOtherTitle.setVisibility(View.GONE);
            mLine4.setVisibility(View.GONE);
            mOtherWifiListView.setVisibility(View.GONE);
            mRemindArea.setVisibility(View.GONE);
            mRemindArea2.setVisibility(View.GONE);

            mOtherListCurrentPosition = 0;
            showKeyBoard(mInputEdit);
        } else if (view == OTHER_WIFI_VIEW) {
            // Opening the other-networks panel cancels any pending automatic connect. The list is
            // shown only when the last scan produced entries.
            mWifiSyncHandler.removeMessages(MSG_AUTO_CONNECTION_DVR);
            listSetClickable(true);
            mSelectSSIDText.setVisibility(View.GONE);
            mTitle.setText(mContext.getResources().getString(R.string.dialog_title_recommend));
            mTitle.setVisibility(View.VISIBLE);
            mTitleRemind.setVisibility(View.GONE);
            mImageClose.setVisibility(View.GONE);
            mMore.setVisibility(View.INVISIBLE);
            mLoadingArea.setVisibility(View.GONE);
            mMore.setEnabled(false);
            mListArea.setVisibility(View.VISIBLE);
            mInputArea.setVisibility(View.GONE);
            mInputEdit.getText().clear();
            mOfflineBtn.setVisibility(View.VISIBLE);
            mLine2.setVisibility(View.VISIBLE);

            if (mOtherWifi != null && mOtherWifi.size() > 0) {
                showOtherWifiListView();
            }
            mRemindArea.setVisibility(View.GONE);
            mRemindArea2.setVisibility(View.GONE);
            mWifiErrorTitle.setVisibility(View.GONE);
            mWifiErrorMsg.setVisibility(View.GONE);
        } else if (view == REMIND_VIEW){
            mTitleRemind.setText(mContext.getResources().getString(R.string.dialog_title_remind));
            mSelectSSIDText.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
            mTitleRemind.setVisibility(View.VISIBLE);
            mImageClose.setVisibility(View.GONE);
            mMore.setVisibility(View.INVISIBLE);
            mMore.setEnabled(false);
            mLoadingArea.setVisibility(View.GONE);
            mListArea.setVisibility(View.GONE);
            mInputArea.setVisibility(View.GONE);
            mInputEdit.getText().clear();
            mOfflineBtn.setVisibility(View.GONE);
            mLine2.setVisibility(View.GONE);
            mLine3.setVisibility(View.GONE);
            mOtherTitle.setVisibility(View.GONE);
            mLine4.setVisibility(View.GONE);
            mOtherWifiListView.setVisibility(View.GONE);
            mRemindArea.setVisibility(View.VISIBLE);
            mRemindArea2.setVisibility(View.GONE);
            mWifiErrorTitle.setVisibility(View.GONE);
            mWifiErrorMsg.setVisibility(View.GONE);
        } else if (view == REMIND_MAIN_VIEW_ERROR){
            mTitleRemind.setText(mContext.getResources().getString(R.string.dialog_title_remind));
            mTitle.setVisibility(View.GONE);
            mTitleRemind.setVisibility(View.VISIBLE);
            mImageClose.setVisibility(View.VISIBLE);
            mMore.setVisibility(View.INVISIBLE);
            mMore.setEnabled(false);
            mLoadingArea.setVisibility(View.GONE);
            mListArea.setVisibility(View.GONE);
            mInputArea.setVisibility(View.GONE);
            mInputEdit.getText().clear();
            mOfflineBtn.setVisibility(View.GONE);
            mLine2.setVisibility(View.GONE);
            mLine3.setVisibility(View.GONE);
            mOtherTitle.setVisibility(View.GONE);
            mLine4.setVisibility(View.GONE);
            mOtherWifiListView.setVisibility(View.GONE);
            mRemindArea.setVisibility(View.GONE);
            mRemindArea2.setVisibility(View.VISIBLE);
            mTextResetCommand.setVisibility(View.GONE);
            mBtnReset.setVisibility(View.GONE);
            mTextRemindMainCommand.setText(mContext.getResources().getString(R.string.dialog_remind_wifi_connect_fail));
            mWifiErrorTitle.setVisibility(View.GONE);
            mWifiErrorMsg.setVisibility(View.GONE);
        } else if (view == REMIND_MAIN_VIEW){
            mTitleRemind.setText(mContext.getResources().getString(R.string.dialog_title_remind));
            mTitle.setVisibility(View.GONE);
            mTitleRemind.setVisibility(View.VISIBLE);
            mImageClose.setVisibility(View.VISIBLE);
            mMore.setVisibility(View.INVISIBLE);
            mMore.setEnabled(false);
            mLoadingArea.setVisibility(View.GONE);
            mListArea.setVisibility(View.GONE);
            mInputArea.setVisibility(View.GONE);
            mInputEdit.getText().clear();
            mOfflineBtn.setVisibility(View.GONE);
            mLine2.setVisibility(View.GONE);
            mLine3.setVisibility(View.GONE);
            mOtherTitle.setVisibility(View.GONE);
            mLine4.setVisibility(View.GONE);
            mOtherWifiListView.setVisibility(View.GONE);
            mRemindArea.setVisibility(View.GONE);
            mRemindArea2.setVisibility(View.VISIBLE);
            mTextResetCommand.setVisibility(View.VISIBLE);
            mTextResetCommand.setText(mContext.getResources().getString(R.string.dialog_remind_do_not_forget_pw));
            mBtnReset.setVisibility(View.GONE);
            mTextRemindMainCommand.setText(mContext.getResources().getString(R.string.dialog_remind_wifi_connect_forget_wifi_text));
            mWifiErrorTitle.setVisibility(View.GONE);
            mWifiErrorMsg.setVisibility(View.GONE);
        } else if(view == LOADING_VIEW){
            mTitle.setText(mContext.getResources().getString(R.string.dialog_title_connect_to));
            mTitle.setVisibility(View.VISIBLE);
            mTitleRemind.setVisibility(View.GONE);
            mImageClose.setVisibility(View.GONE);
            mMore.setVisibility(View.INVISIBLE);
            mMore.setEnabled(false);
            mLoadingArea.setVisibility(View.VISIBLE);
            mListArea.setVisibility(View.GONE);
            mInputArea.setVisibility(View.GONE);
            mInputEdit.getText().clear();
            mOfflineBtn.setVisibility(View.GONE);
            mLine2.setVisibility(View.GONE);
            mLine3.setVisibility(View.GONE);
            mOtherTitle.setVisibility(View.GONE);
            mLine4.setVisibility(View.GONE);
            mOtherWifiListView.setVisibility(View.GONE);
            mRemindArea.setVisibility(View.GONE);
            mRemindArea2.setVisibility(View.GONE);
            mWifiErrorTitle.setVisibility(View.GONE);
            mWifiErrorMsg.setVisibility(View.GONE);
            // Leaving the error flow through the loading or default panel starts the
            // wrong-password count again from 0.
            mInputPwErrorCount = 0;
        }else {
            mTitle.setText(mContext.getResources().getString(R.string.dialog_title_connect_to));
            mTitle.setVisibility(View.VISIBLE);
            mTitleRemind.setVisibility(View.GONE);
            mImageClose.setVisibility(View.GONE);
            mMore.setVisibility(View.VISIBLE);
            mMore.setEnabled(true);
            mLoadingArea.setVisibility(View.GONE);
            mListArea.setVisibility(View.VISIBLE);
            mInputArea.setVisibility(View.GONE);
            mInputEdit.getText().clear();
            mOfflineBtn.setVisibility(View.VISIBLE);
            mLine2.setVisibility(View.VISIBLE);
            mLine3.setVisibility(View.GONE);
            mOtherTitle.setVisibility(View.GONE);
            mLine4.setVisibility(View.GONE);
            mOtherWifiListView.setVisibility(View.GONE);
            mRemindArea.setVisibility(View.GONE);
            mRemindArea2.setVisibility(View.GONE);
            mWifiErrorTitle.setVisibility(View.GONE);
            mWifiErrorMsg.setVisibility(View.GONE);
            mInputPwErrorCount = 0;
        }
    }

    /**
     * Hides the keyboard using the window token of the focused view; does nothing when no view has
     * focus.
     */
    private void hideKeyBoard() {
        InputMethodManager imm;
        View view;
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        view = this.getCurrentFocus();
        if (imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focus is requested first, because the input method shows the keyboard for the view that has
     * focus.
     */
    private void showKeyBoard(View view) {
        InputMethodManager imm;
        imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Only the three remind panels change anything. REMIND_VIEW, which has no close icon, uses one
     * title size, and the two panels with a close icon use another.
     */
    private void updateViewStyle(int currentView){
        Log.d(TAG, "updateViewStyle, viewType = "+currentView);
        if(currentView != OTHER_WIFI_VIEW
                && (currentView == REMIND_VIEW || currentView == REMIND_MAIN_VIEW || currentView == REMIND_MAIN_VIEW_ERROR)){
            if(currentView == REMIND_VIEW) {
                mTitleRemind.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.dialog_tips_text_size));
            }else {
                mTitleRemind.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.dialog_tips_text_size_has_close));
            }
        }
    }

    /**
     * Each non-default panel gets its own height with guidelines at 15% and 80%. Any other value,
     * including DEFAULT_VIEW and LOADING_VIEW, gets the one-item default height with guidelines at
     * 32% and 57%.
     */
    private void changeDialogHeight(int currentView) {
        if(currentView == (OTHER_WIFI_VIEW)) {
            ViewGroup.LayoutParams params = mMainArea.getLayoutParams();
            params.height = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_other_view_height);
            mMainArea.setLayoutParams(params);
            mTopLine.setGuidelinePercent(0.15f);
            mBottomLine.setGuidelinePercent(0.8f);
        } else if(currentView == (REMIND_VIEW) || currentView == (REMIND_MAIN_VIEW_ERROR) ||  currentView == (REMIND_MAIN_VIEW)){
            ViewGroup.LayoutParams params = mMainArea.getLayoutParams();
            params.height = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_remind_view_height);
            mMainArea.setLayoutParams(params);
            mTopLine.setGuidelinePercent(0.15f);
            mBottomLine.setGuidelinePercent(0.8f);
        } else if(currentView == (INPUT_PW_VIEW)){
            // Replaces the params with MATCH_PARENT width and WRAP_CONTENT height, so the input
            // panel sizes to its content instead of a fixed dimension.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mMainArea.setLayoutParams(params);
            mTopLine.setGuidelinePercent(0.15f);
            mBottomLine.setGuidelinePercent(0.8f);
        }else if(currentView == (INPUT_PW_ERROR_VIEW)){
            ViewGroup.LayoutParams params = mMainArea.getLayoutParams();
            Locale currentLocale = mContext.getResources().getConfiguration().getLocales().get(0);
            Log.d(TAG, "changeDialogHeight, INPUT_PW_ERROR_VIEW, currentLocale = "+currentLocale);
            // Matches on the locale string's prefix: "en_US" selects the English height, while
            // "zh_TW" or "fr_FR" selects the other one.
            boolean isEnglish = currentLocale.toString().startsWith("en");
            if(!isEnglish) {
                params.height = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_wifi_pw_error_view_height);
            }else {
                params.height = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_wifi_pw_error_view_en_height);
            }
            mMainArea.setLayoutParams(params);
            mTopLine.setGuidelinePercent(0.15f);
            mBottomLine.setGuidelinePercent(0.8f);
        }else {
            changeDefaultViewHeight(0);
            mTopLine.setGuidelinePercent(0.32f);
            mBottomLine.setGuidelinePercent(0.57f);
        }
    }

    /**
     * The item count is only logged; the height is always one list-item height. For example, 5
     * items still give a single item's height.
     */
    private void changeDefaultViewHeight(int items) {
        if(PRINT_WIFI_SCAN_LOG) {
            Log.d(TAG, "changeDefaultViewHeight, itemCount = " + items);
        }
        ViewGroup.LayoutParams params = mMainArea.getLayoutParams();
        int item_height = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_list_one_item_height);
        params.height = item_height;
        mMainArea.setLayoutParams(params);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "onDismiss, mStartWaitDVRInit="+mStartWaitDVRInit);
        // Teardown order: cancel the auto-connect, clear the instance, unregister the scan
        // receiver, report the flags to the caller, and then release the controller receiver, the
        // error alert, scanning and the touch listeners.
        mWifiSyncHandler.removeMessages(MSG_AUTO_CONNECTION_DVR);
        listSetClickable(true);
        instance = null;
        try {
            // Exceptions from unregistering are caught and printed, so the callback below still
            // runs.
            if(mScanReceiver != null) {
                ReceiverBroadcastController.unregisterReceiver(mContext,mScanReceiver);
                mScanReceiver = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        mCallback.onDismiss(mStartWaitDVRInit, mCurrentWifiIsConnectedByThisApp);

        if(mWifiControlCallback != null) {
            mWifiControllerV2.unregisterReceiver();
        }

        if(mLoginErrorDialog != null && mLoginErrorDialog.isShowing()){
            mLoginErrorDialog.dismiss();
        }
        mWifiControllerV2.stopWifiScan();
        mRecommendWifiListView.setOnTouchListener(null);
        mOfflineBtn.setOnTouchListener(null);
        mMainArea.setOnTouchListener(null);
    }

    /**
     * Rebuilds both lists from one scan. The BSSIDs are looked up in the database in one query. A
     * result is recommended if its BSSID is saved (whatever its SSID) or if its SSID contains the
     * DVR keyword. For example, A with a saved BSSID and password, B named "MyDVR_1" not saved,
     * and C named "Home" not saved give recommended [A, B] and other [A, B, C].
     */
    private void checkScanResult(List<ScanResult> results){
        // With no results, the "none" text is shown and the method returns early, leaving both
        // lists and adapters as they were, and no empty-list message is posted.
        if(results.size() == 0){
            Log.w(TAG, "checkScanResult, there is no Wifi nearby!!");
            mDvrWifiNoneTextView.setVisibility(View.GONE);
            mFindingTextView.setVisibility(View.VISIBLE);
            mFindingTextView.setText(mContext.getText(R.string.dialog_wifi_none));
            mRecommendWifiListView.setVisibility(View.GONE);
            return;
        }else {
            mFindingTextView.setText(mContext.getText(R.string.dialog_text_finding));
            mFindingTextView.setVisibility(View.GONE);
        }

        if(PRINT_WIFI_SCAN_LOG) {
            Log.d(TAG, "checkScanResult, size = " + results.size());
        }

        mRecommendWifi.clear();
        ArrayList<WifiData> datas = new ArrayList<>();
        ArrayList<String> bssidData = new ArrayList<>();
        for(ScanResult r: results){
            bssidData.add(r.BSSID);
        }
        HashMap<String, String> bssidDBData = mDVRDatabaseManager.getWifiPwByBssidList(bssidData);
        for(ScanResult result: results){
            WifiData data;
            if(bssidDBData.containsKey(result.BSSID)){
                data = new WifiData(result.SSID, result.BSSID, bssidDBData.get(result.BSSID), true);
                datas.add(data);
            } else if(!TextUtils.isEmpty(result.SSID) && result.SSID.contains(DVRDefaultSSIDKeyWord) && !bssidDBData.containsKey(result.BSSID)){
                data = new WifiData(result.SSID, result.BSSID, null, false);
                datas.add(data);
            }
        }
        // Stable partition: entries with a non-empty password come first in scan order, then the
        // rest. A database entry with an empty password keeps isSave true but is grouped with the
        // unsaved ones.
        if(datas.size() >= 1){
            ArrayList<WifiData> savedList = new ArrayList<>();
            ArrayList<WifiData> notSaveList = new ArrayList<>();
            for (WifiData data:datas){
                if(!TextUtils.isEmpty(data.pw)){
                    savedList.add(data);
                }else {
                    notSaveList.add(data);
                }
            }
            datas.clear();
            datas.addAll(savedList);
            datas.addAll(notSaveList);
            // Schedules an automatic connect only when exactly one entry has a saved password, no
            // candidate has been chosen yet, and the default panel is showing. With two saved
            // networks visible, nothing is scheduled and the user must pick.
            if(savedList.size() == 1 && mPlanConnectingDVRWifi == null && currentView == DEFAULT_VIEW){
                mPlanConnectingDVRWifi = savedList.get(0);
                Log.i(TAG, "find one saved DVR wifi: "+ mPlanConnectingDVRWifi.ssid);
                mWifiSyncHandler.sendEmptyMessageDelayed(MSG_AUTO_CONNECTION_DVR, 3000);
            }else {
                Log.i(TAG, "cannot find one saved DVR wifi");
            }
        }

        mRecommendWifi.addAll(datas);
        for(WifiData d : mRecommendWifi) {
            d.print();
        }
        if(currentView == DEFAULT_VIEW) {
            changeDefaultViewHeight(mRecommendWifi.size());
        }

        // A non-empty list cancels any pending empty-list message and gets a new adapter on every
        // scan. An empty list in the default panel posts MSG_WIFI_SYNC_EMPTY, which moves the
        // dialog to the other-networks panel.
        if(mRecommendWifi.size() > 0) {
            mWifiSyncHandler.removeMessages(MSG_WIFI_SYNC_EMPTY);
            mRecommendWifiListAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return mRecommendWifi.size();
                }

                @Override
                public Object getItem(int i) {
                    return mRecommendWifi.get(i);
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    // Inflated rows are reused through the convert view; the lock icon shows only
                    // for entries whose BSSID was found in the database.
                    if(view == null) {
                        view = LayoutInflater.from(mContext).inflate(R.layout.connection_dialog_list_item, null);
                    }
                    TextView textView = (TextView) view.findViewById(R.id.wifi_ssid);
                    ImageView imageLocker = (ImageView) view.findViewById(R.id.image_wifi_save);
                    if(mRecommendWifi.get(i).isSave){
                        imageLocker.setVisibility(View.VISIBLE);
                    }else {
                        imageLocker.setVisibility(View.INVISIBLE);
                    }

                    textView.setTag(mRecommendWifi.get(i));
                    textView.setText(mRecommendWifi.get(i).ssid);
                    textView.setOnClickListener(ConnectionDialog.this);
                    return view;
                }
            };
            if(mRecommendWifiListView == null){
                Log.e(TAG, "mRecommendWifiListView is null");
            }
            mRecommendWifiListView.setAdapter(mRecommendWifiListAdapter);
            mFindingTextView.setVisibility(View.GONE);
            mDvrWifiNoneTextView.setVisibility(View.GONE);
            mRecommendWifiListView.setVisibility(View.VISIBLE);
        } else {
            mFindingTextView.setVisibility(View.GONE);
            mDvrWifiNoneTextView.setVisibility(View.VISIBLE);
            mRecommendWifiListView.setVisibility(View.GONE);
            if(currentView == DEFAULT_VIEW){
                mWifiSyncHandler.sendEmptyMessageDelayed(MSG_WIFI_SYNC_EMPTY, WIFI_SYNC_EMPTY_WAIT_TIME);
            }
        }

        // All scanned access points with a non-empty SSID
        mOtherWifi = new ArrayList<>();
        for (ScanResult result : results) {
            if (!result.SSID.equals("")) {
                WifiData data = new WifiData(result.SSID, result.BSSID, null, false);
                mOtherWifi.add(data);
            }
        }
        if(PRINT_WIFI_SCAN_LOG) {
            if (currentView == OTHER_WIFI_VIEW) {
                Log.d(TAG, "mOtherWifi.size = " + mOtherWifi.size());
            }
        }
        // When the scan has no named networks, the previous adapter stays in place.
        if(mOtherWifi.size() > 0) {
            mOtherWifiListAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return mOtherWifi.size();
                }

                @Override
                public Object getItem(int i) {
                    return mOtherWifi.get(i);
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    if (view == null) {
                        view = LayoutInflater.from(mContext).inflate(R.layout.connection_dialog_list_item, null);
                    }
                    TextView textView = (TextView) view.findViewById(R.id.wifi_ssid);
                    textView.setTag(mOtherWifi.get(i));
                    textView.setText(mOtherWifi.get(i).ssid);
                    textView.setOnClickListener(ConnectionDialog.this);
                    return view;
                }
            };
        }
        if(currentView == OTHER_WIFI_VIEW) {
            if (mOtherWifi != null && mOtherWifi.size() > 0) {
                showOtherWifiListView();
            } else {
                Log.e(TAG, "mOtherWifi is invalid, do nothing!");
            }
        }
    }

    /**
     * Callers only invoke this with a non-empty mOtherWifi. The recorded position is restored only
     * if it is below the last index: with 10 rows, position 4 is restored, while position 9 or
     * more falls back to row 0.
     */
    private void showOtherWifiListView(){
        mLine3.setVisibility(View.VISIBLE);
        mOtherTitle.setVisibility(View.VISIBLE);
        mLine4.setVisibility(View.VISIBLE);
        mOtherWifiListView.setVisibility(View.VISIBLE);
        mOtherWifiListView.setAdapter(mOtherWifiListAdapter);

        if(mOtherListCurrentPosition < (mOtherWifi.size() - 1)){
            mOtherWifiListView.setSelection(mOtherListCurrentPosition);
        }else {
            mOtherWifiListView.setSelection(0);
        }
    }

    /**
     * Only requests a scan; the results come back asynchronously through the
     * SCAN_RESULTS_AVAILABLE_ACTION broadcast.
     */
    private class ScanWifiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WIFI_SCAN: {
                    Log.d(TAG, "MSG_WIFI_SCAN");
                    mWifiManager.startScan();
                    break;
                }
            }
        }
    }

    /**
     * Receives whether to wait for DVR initialisation and whether this dialog made the current
     * Wi-Fi connection.
     */
    public interface Callback {
        void onDismiss(boolean startWaitDVRInit, boolean currentWifiIsConnectedByThisApp);
    }

    /**
     * Writes the static currentView, so it must be called before the dialog is first shown for
     * onCreate to open the chosen panel.
     */
    public void setUpFirstView(boolean isFirstDvrConnectFlow){
        if(isFirstDvrConnectFlow){
            currentView = REMIND_VIEW;
        }else {
            currentView = DEFAULT_VIEW;
        }
    }

    @Override
    public void requestFinish(int action, String jsonStr) {
        Log.d(TAG, "requestFinish, action = "+action+", response = "+jsonStr);
        // Only the set-password action is handled: a toast is shown and a get-password request
        // follows. Other actions are only logged.
        switch (action) {
            case ACTION_SET_WIFI_PASSWORD: {
                MyToast.show(mContext.getApplicationContext(), R.string.dvr_set_ssid_set_done);
                mHttpRequestManager.request(ACTION_GET_WIFI_PASSWORD, HttpRequestCommand.getWifiPassword());
                break;
            }
        }
    }

    @Override
    public void requestFail(int action, String jsonStr) {

    }

    /**
     * Field initialisers run before the constructor body, so this callback exists when the
     * constructor registers it with the controller.
     */
    WifiControllerV2.WifiControlCallback mWifiControlCallback = new WifiControllerV2.WifiControlCallback() {
        @Override
        public void wifiConnection(boolean isConnected, String ssid, String bssid, String password) {
            Log.d(TAG, "wifiConnection, isConnection = "+isConnected);
            if(isConnected) {
                Log.d(TAG, "wifiConnection, ssid = "+ssid);
                Log.d(TAG, "wifiConnection, bssid = "+bssid);
                Log.d(TAG, "wifiConnection, password = "+(TextUtils.isEmpty(password) ? "" : "******"));
                Log.d(TAG, "wifiConnection, currentView = "+currentView);
                Log.d(TAG, "wifiConnection, mLastTryingConnectWifiBssid = "+mLastTryingConnectWifiBssid);
                Log.d(TAG, "wifiConnection, mIsAutoOTA = "+mIsAutoOTA);
                mWifiSyncHandler.removeMessages(MSG_AUTO_CONNECT_OTA_TIMEOUT);
                // Accepts a connection to the BSSID of the last request, or any connection while
                // the loading panel is up (auto-OTA). The OTA timeout is removed before this
                // check, so any connected event stops it.
                if((!TextUtils.isEmpty(mLastTryingConnectWifiBssid) && mLastTryingConnectWifiBssid.equals(bssid)) || currentView == LOADING_VIEW) {
                    Log.d(TAG, "wifiConnection, isConnection, bssid = " + bssid);
                    // In the remind panels a matching connection is ignored and the dialog stays
                    // open.
                    if (currentView != REMIND_VIEW && currentView != REMIND_MAIN_VIEW_ERROR && currentView != REMIND_MAIN_VIEW) {
                        Log.d(TAG, "wifiConnection, startService DVRService");
                        // With a non-empty BSSID, the password is saved for later scans and the
                        // SSID, BSSID and password become the current DVR credentials that
                        // autoConnectedByAutoOTA reads back.
                        if(!bssid.equals("")) {
                            Log.d(TAG, "wifiConnection, insert/update data to db");
                            mDVRDatabaseManager.insertOrUpdateWifi(bssid, password);
                            DVRServerDataManager.getInstance(mContext.getApplicationContext()).setmCurrentSSID(ssid);
                            DVRServerDataManager.getInstance(mContext.getApplicationContext()).setmCurrentDVRBSSID(bssid);
                            DVRServerDataManager.getInstance(mContext.getApplicationContext()).setmCurrentDVRConnectPW(password);
                        }

                        isDVRConnection = true;
                        mStartWaitDVRInit = true;
                        mCurrentWifiIsConnectedByThisApp = true;
                        WifiConnectionManager.getInstance(mContext.getApplicationContext()).setWifiIP();
                        dismiss();
                    }
                }else {
                    Log.d(TAG, "wifiConnection, currentView = "+currentView);
                    Log.d(TAG, "wifiConnection, this is not DVR wifi, skip it!!");
                }
            } else {
                isDVRConnection = false;
            }
        }

        @Override
        public void wifiPasswordFail(String bssid) {
            // Handles a failure only for the selected BSSID while a password attempt is armed. The
            // count decides the panel: the first failure gives INPUT_PW_VIEW and the second gives
            // INPUT_PW_ERROR_VIEW. Both clear the field and show the alert.
            if(!TextUtils.isEmpty(bssid) && bssid.equals(mSelectBssid) && mHasPassword) {
                mHasPassword = false;
                isDVRConnection = false;
                mSelectBssid = bssid;
                mWifiSyncHandler.removeMessages(MSG_AUTO_CONNECTION_DVR);
                mInputPwErrorCount++;
                if (mInputPwErrorCount >= INPUT_PW_ERROR_COUNT_LIMIT) {
                    mWifiErrorTitle.setVisibility(View.VISIBLE);
                    mWifiErrorMsg.setVisibility(View.VISIBLE);
                    updateDialogView(INPUT_PW_ERROR_VIEW);
                } else {
                    updateDialogView(INPUT_PW_VIEW);
                }
                showLoginErrorDialog();
            }
        }

        @Override
        public void wifiConnectBelowQError() {
            // Shows the connection-failure remind panel, whose close icon leads to the error
            // activity.
            Log.w(TAG, "wifiConnectBelowQError");
            isDVRConnection = false;
            updateDialogView(REMIND_MAIN_VIEW_ERROR);
        }

        @Override
        public void ScanResultList(List<ScanResult> results) {

        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, "onTouch");
        // Any touch on the registered views cancels a pending automatic connect, just as a click
        // does.
        mWifiSyncHandler.removeMessages(MSG_AUTO_CONNECTION_DVR);
        listSetClickable(true);
        switch (v.getId()){
            case R.id.offline_area:
                // Gives the offline area a pressed look on ACTION_DOWN and restores it on
                // ACTION_UP.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mOfflineBtn.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_offline_bg_pressed));
                        mTextOffline.setTextColor(Color.WHITE);
                        mImageOffline.setImageResource(R.drawable.ic_icon_dvr_offline_white);
                        break;
                    case MotionEvent.ACTION_UP:
                        mOfflineBtn.setBackground(null);
                        mTextOffline.setTextColor(mContext.getResources().getColor(R.color.dialog_text_color));
                        mImageOffline.setImageResource(R.drawable.ic_icon_dvr_offline_black);
                        break;
                }
        }
        // Returning false lets the touch continue, so onClick still fires for the offline area.
        return false;
    }

    /**
     * Reconnects with the last DVR credentials stored by wifiConnection and starts the 10 s
     * timeout. isNewConnectFlow is left unchanged here.
     */
    public void autoConnectedByAutoOTA() {
        Log.d(TAG, "autoConnectedByAutoOTA");
        Log.d(TAG, "autoConnectedByAutoOTA, getmCurrentDVRBSSID = "+ DVRServerDataManager.getInstance(mContext.getApplicationContext()).getmCurrentDVRBSSID());
        mLastTryingConnectWifiBssid = DVRServerDataManager.getInstance(mContext.getApplicationContext()).getmCurrentDVRBSSID();
        mWifiControllerV2.connectWifi(DVRServerDataManager.getInstance(mContext.getApplicationContext()).getmCurrentSSID(), DVRServerDataManager.getInstance(mContext.getApplicationContext()).getmCurrentDVRBSSID(), DVRServerDataManager.getInstance(mContext.getApplicationContext()).getmCurrentDVRConnectPW());
        mWifiSyncHandler.sendEmptyMessageDelayed(MSG_AUTO_CONNECT_OTA_TIMEOUT, AUTO_CONNECT_OTA_TIMEOUT_DELAY_TIME);
    }

    public void onDVRInitialCommunicationFinish() {
        Log.d(TAG, "onDVRInitialCommunicationFinish");
        // Public entry point for the DVR initialisation result; nothing happens while a remind
        // panel is showing.
        if(currentView != REMIND_VIEW && currentView != REMIND_MAIN_VIEW && currentView != REMIND_MAIN_VIEW_ERROR) {
            Log.d(TAG, "onDVRInitialCommunicationFinish, isDVRConnection = " + isDVRConnection);
            Log.d(TAG, "onDVRInitialCommunicationFinish, isNewConnectFlow = " + isNewConnectFlow);
            // MainActivity opens only when a DVR connection succeeded and it was started from this
            // dialog; otherwise the first-use remind panel is shown.
            if (isDVRConnection && isNewConnectFlow) {
                launchMainActivity();
                dismiss();
            } else {
                updateDialogView(REMIND_VIEW);
            }
        }
    }

    public void onDVRInitialCommunicationFail() {
        Log.d(TAG, "onDVRInitialCommunicationFail");
    }

    private void launchMainActivity() {
        Intent intent = new Intent(mContext, MainActivity.class);
        mContext.startActivity(intent);
    }

    private void launcherErrorActivity() {
        // Stops DVRService before opening the error activity. NO_HISTORY keeps that activity off
        // the back stack once the user leaves it, unlike the offline button, which clears the
        // task.
        mContext.stopService(new Intent(mContext, DVRService.class));
        Intent intent = new Intent(mContext, DVRConnectionErrorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        DVRService.mResumeAfterPause = false;
        mContext.startActivity(intent);
        Log.d(TAG, "dismiss, launcherErrorActivity");
        dismiss();
    }

    /**
     * Every caller passes true, restoring clickability of the recommended list.
     */
    private void listSetClickable(boolean flag) {
        mRecommendWifiListView.setClickable(flag);
    }

    private void showLoginErrorDialog() {
        // The alert is built once and reused; it can only be closed with its OK button.
        if(mLoginErrorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(mContext.getResources().getString(R.string.dialog_wifi_pw_error));
            builder.setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mLoginErrorDialog.dismiss();
                }
            });
            mLoginErrorDialog = builder.create();
            mLoginErrorDialog.setCancelable(false);
        }

        // The cast requires the dialog to have been created with an Activity context and throws
        // ClassCastException otherwise.
        Activity activity = (Activity) mContext;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper and shows the alert only while the activity is alive and
                // the alert is not already visible, so repeated failures never stack alerts.
                if(!activity.isFinishing() && !activity.isDestroyed()&&!mLoginErrorDialog.isShowing()) {
                    mLoginErrorDialog.show();
                }
            }
        };
        mainHandler.post(myRunnable);
    }
}
