/*
 * Main screen for a Wi-Fi-connected DVR. It hosts a pager of live preview, playback, TPMS and
 * settings pages, and keeps the DVR's operating mode in step with whichever page is shown. Each
 * page change sends HTTP mode or status requests through mRequestManager. requestFinish then
 * chains the follow-up request by its action code, and tab switching stays locked until a delayed
 * message or a failed request frees it. Broadcast receivers react to Wi-Fi loss, DVR warnings, SD
 * errors and TPMS notifications, often ending in the connection error activity. When the activity
 * is opened for local playback it shows only the playback page and sends no DVR requests. A normal
 * pause tears down the adapter, receivers, dialogs and service, so the next resume restarts from
 * LogoActivity.
 */
package com.privomex.jetcam2.View.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.privomex.jetcam2.Adapter.ViewPagerAdapter;
import com.privomex.jetcam2.AppDialog.AppDialog;
import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.CustomViewPager;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.GlobalApp.GlobalInfo;
import com.privomex.jetcam2.HttpApi.HttpRequest;
import com.privomex.jetcam2.HttpApi.HttpRequestCommand;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseCommand;
import com.privomex.jetcam2.HttpApi.HttpResponseSetting;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.NewView.PlayBackFragment;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.DVRUpdateManager;
import com.privomex.jetcam2.Tools.FTPUtils.FTPCfg;
import com.privomex.jetcam2.Tools.FTPUtils.FTPManager;
import com.privomex.jetcam2.Tools.PermissionTools;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.Tools.WifiConnectionManager;
import com.privomex.jetcam2.Tools.WifiControllerV2;
import com.privomex.jetcam2.View.Fragment.DevicesFragment;
import com.privomex.jetcam2.View.Fragment.InfoFragment;
import com.privomex.jetcam2.View.Fragment.LedFragment;
import com.privomex.jetcam2.View.Fragment.PortraitPreviewFragment;
import com.privomex.jetcam2.View.Fragment.SettingsFragment;
import com.privomex.jetcam2.View.Fragment.TpmsDetailFragment;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.ArrayList;

/**
 * Receives the result of every mRequestManager request through requestFinish or requestFail, keyed
 * by the ACTION_* code it was sent with; the playback fragment reaches back through its callback
 * interface.
 */
public class MainActivity extends DVRBaseActivity implements HttpRequestManager.requestCallback, PlayBackFragment.CallbackNotifiyMainActivty {
    private static final String TAG = "MainActivity";
    private HttpRequestManager mRequestManager;
    /**
     * Static so that the static setBackArrowVisible can reach it; it holds the view of the latest
     * created instance and must be assigned in onCreate before setBackArrowVisible is first
     * called.
     */
    public static ImageView      mBackArrow;
    private ImageView mImageLogo;
    private TextView mTextOfflineTitle;
    public PlayBackFragment mPlayBackFragment;
    public PortraitPreviewFragment mPortraitPreviewFragment;
    public SettingsFragment mSettingsFragment;
    public InfoFragment     mInfoFragment;
    private LedFragment mLedFragment;
    private TpmsDetailFragment mTpmsDetailFragment;
    private DevicesFragment    mDeviceManagerFragment;
    private CustomViewPager mViewPager;
    private TabLayout mTabLayoutMain;
    private ViewPagerAdapter adapter;
    private AppBarLayout mAppBarLayout;
    private AlertDialog mDVRNeedCalibrationDialog;
    private DVRUpdateManager mUpdateManager;
    private DelayEnableHandler mDelayEnableHandler;
    private static final int PARKING_MODE_TRIGGER = 1;


    /**
     * Page chosen by the most recent onPageSelected; onPageScrolled compares the settled scroll
     * position with it.
     */
    public static int selectPosition = 0;
    /**
     * Page that was current when the latest selection happened, so onPageScrolled can tell a move
     * away from the live page (index 0).
     */
    public static int forScrolledEndLastPosition = 0;
    /**
     * Page being left while onPageSelected runs and the current page once it returns;
     * normalOnPauseHandling resets it to the live page.
     */
    public static int lastPosition = 0;
    public static String lastCameraMode = "01";
    private DisconnectHandler mDisconnectHandler;
    /**
     * Indices follow the order in which setupViewPager adds fragments to the adapter: preview,
     * playback, TPMS, settings.
     */
    public static final int PAGE_LIVE_POSITION = 0;
    public static final int PAGE_PLAYBACK_POSITION = 1;
    public static final int PAGE_TPMS_POSITION = 2;
    public static final int PAGE_SETTNGS_POSITION = 3;
    private boolean mTestGetFTPFileList = false;
    /**
     * Stops the Wi-Fi-disabled dialog from reappearing after the user closed it; cleared when the
     * Wi-Fi state changes to anything but disabled.
     */
    private boolean mWifiIsDisableDialogDismissedByUser = false;
    /**
     * Stops the DVR connection error dialog from reappearing after the user closed it; cleared
     * when the network state reports CONNECTED.
     */
    private boolean mConnectionToDVRErrorDialogDismissedByUser = false;

    /**
     * Read only by the tab touch listener. onPageSelected clears it on a real page change; the
     * delayed enable message, requestFail or a fragment callback sets it again.
     */
    private boolean mEnableTabSwitching = true;
    /**
     * Set when the launch intent carries ACTION_LAUNCH_LOCAL_PLAYBACK. In that mode
     * mRequestManager and mDisconnectHandler stay null, so request paths must not run.
     */
    private boolean mLaunchLocalPlayback = false;
    /**
     * Set only in onCreate when the DVR service can already send requests; without it, a Wi-Fi
     * drop outside the info page schedules no disconnect.
     */
    private boolean mCommunicatingWithDVR = false;

    /**
     * Set to true in normalOnPauseHandling and never cleared in this class.
     */
    public static boolean IS_DISCONNECTED_RELEASE = false;
    /**
     * Set by the DVR update broadcast and consumed once by launchDVRConnectionErrorActivity, which
     * tags the error intent with the "dvr_update" action.
     */
    private boolean mDVRUpdate = false;
    /**
     * True while page 4 of the adapter shows the device manager fragment instead of settings;
     * onPageSelected and the back key swap it back.
     */
    private boolean isLauncherDeviceManagerPage = false;

    /**
     * True while page 4 shows the LED fragment; cleared the same way as the device manager flag.
     */
    private boolean isLauncherLedPage = false;

    /**
     * Taken from the launch intent action; suppresses the DVR warning and calibration dialogs and
     * starts an SD status check with the update manager.
     */
    private boolean mIsAutoOTA = false;

    private NotificationReceiver mNotificationReceiver;
    private SyncDoneReceiver mSyncDoneReceiver;
    public static final String ACTION_LAUNCH_LOCAL_PLAYBACK = "launch_local_pb";
    public static final String ACTION_NOTIFICATION_SEND = "action_tpms_notification";

    private Dialog mWifiIsDisableDialog;
    private Dialog mConnectionToDVRErrorDialog;
    private Dialog mBootFailDialog;
    private Dialog mNoAuthorityDialog;
    private Dialog mDVRWarningDialog;
    private Dialog mNearbyPermissionDialog;
    private Dialog mRecordingOffWarningDialog;
    private Dialog mLeaveProcessDialog;
    private Dialog mDVRCamAbnormalDialog;

    /**
     * Private preferences file; the first key remembers whether the user ticked the option to skip
     * the recording-off warning shown when leaving the live or TPMS page.
     */
    public static final String PREF_NAME = "pref_main";
    public static final String PREF_KEY_USER_KNOW_SWITCHING_PAGE_CAUSES_RECORDING_OFF = "change_mode_warning";
    public static final String PREF_KEY_USER_NO_REMIND_DELETE_TIPS_DIALOG = "delete_tip_dialog_remind";
    public static final String PREF_KEY_USER_NO_REMIND_USER_SAVE_TIPS_DIALOG = "user_save_tip_dialog_remind";

    /**
     * Request codes handed to mRequestManager.request and returned unchanged to requestFinish and
     * requestFail, where the switch decides the next step of each mode-change chain.
     */
    public static final int ACTION_GET_SDCARD_SIZE = 201;
    private static final int ACTION_SWITCH_TO_LIVE = 101;
    private static final int ACTION_SWITCH_TO_LIVE_VIDEO_OFF_FIRST = 102;
    private static final int ACTION_SWITCH_TO_PLAYBACK = 103;
    private static final int ACTION_SWITCH_TO_SETTINGS = 104;
    private static final int ACTION_SWITCH_TO_INFO = 105;
    private static final int ACTION_PRE_SWITCH_TO_SETTINGS = 106;
    private static final int ACTION_PRE_SWITCH_TO_INFO = 107;
    private static final int ACTION_LEAVE_SETTINGS_TO_PREVIEW = 108;
    private static final int ACTION_LEAVE_SETTINGS_TO_PLAYBACK = 109;
    private static final int ACTION_GSENSOR_CALIBRATION = 110;
    private static final int ACTION_SWITCH_VIDEO_OFF_RY24 = 111;
    private static final int ACTION_PRE_SWITCH_TO_SETTING_RY24 = 112;
    private static final int ACTION_LEAVE_SETTINGS_TO_PLAYBACK_RY24 = 113;
    private static final int ACTION_LEAVE_PLAYBACK_TO_LIVE_RY24 = 114;
    private static final int ACTION_GET_INFORMATION_RY24 = 115;
    /**
     * Points at the running activity from onCreate until onDestroy.
     */
    public static MainActivity       sInstance      = null;
    private RY24DVRSDCardReceiver     mRY24DVRSDCardReceiver;

    /**
     * Fills the given FTP config in place with port 21, a 65536-byte buffer, the DVR address and
     * fixed credentials, then returns the same object for FTPManager.setFTPCfg.
     */
    private FTPCfg setFTPConfig(FTPCfg ftpCfg)
    {
        ftpCfg.port = 21;
        ftpCfg.bufferSize = 65536;
        ftpCfg.address = HttpRequest.DVR_ADDRESS;
        ftpCfg.user = "ftp";
        ftpCfg.pass = "ftp";
        return ftpCfg;
    }

    /**
     * Posts the SD card warning dialog through runOnUiThread, so the check may be called from a
     * background thread; it does nothing unless the service flag reports an SD card issue.
     */
    private void checkSDcard() {
        if (DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppDialog.showDialogWarn(MainActivity.this, R.string.dialog_card_lose);
                }
            });
        }
    }
    /**
     * Set back to true on every normal pause.
     */
    public static boolean mIsFirstTime = true;
    /**
     * Time of the last SD-format alert, stamped by showSdCardNeedFormatAlert and reset to zero on
     * each create.
     */
    public static long LAST_SD_CARD_ERROR_DIALOG_SHOWED_TIME = 0L;

    private Toolbar initToolBar() {
        return (Toolbar) findViewById(R.id.main_toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of the saved bundle, so the framework gets no saved state to
        // restore; setupViewPager always builds fresh fragments.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        LAST_SD_CARD_ERROR_DIALOG_SHOWED_TIME = 0L;
        mImageLogo = findViewById(R.id.volvo_logo);
        // When the MyApplication flag is false, the logo view switches to the ic_logo_jet_dvr
        // drawable.
        if(!MyApplication.isVolvoDVR) {
            mImageLogo.setImageResource(R.drawable.ic_logo_jet_dvr);
        }
        mTextOfflineTitle = findViewById(R.id.text_engineering_mode);
        sInstance = MainActivity.this;
        // The launch action decides the mode for the whole life of this instance: local playback
        // or a live DVR connection.
        if (ACTION_LAUNCH_LOCAL_PLAYBACK.equals(getIntent().getAction())) {
            mLaunchLocalPlayback = true;
        }

        // Only DVR mode can lose the connection, so the handler exists only then; every user of it
        // checks for null.
        if (!mLaunchLocalPlayback) {
            mDisconnectHandler = new DisconnectHandler();
        }

        mDelayEnableHandler = new DelayEnableHandler();
        mBackArrow = findViewById(R.id.back_arrow);
        // In local playback the arrow acts like Back. In DVR mode it resets the settings list and
        // re-queries DVR settings on the settings page, acts like Back on the playback page, and
        // does nothing on other pages.
        mBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLaunchLocalPlayback) {
                    onBackPressed();
                } else {
                    if (lastPosition == PAGE_SETTNGS_POSITION) {
                        mSettingsFragment.resetListItem();
                        SettingsFragment.getDvrSettingsStatus();
                    } else if(lastPosition == PAGE_PLAYBACK_POSITION) {
                        onBackPressed();
                    }
                }
            }
        });

        GlobalInfo.getInstance().setCurrentApp(this);
        if (!mLaunchLocalPlayback) {
            // The request manager and FTP config are created only for DVR mode; in local playback
            // mRequestManager stays null.
            mRequestManager = new HttpRequestManager(this);
            FTPManager.setFTPCfg(setFTPConfig(new FTPCfg()));
        }
        // Must come after mBackArrow is looked up above; the arrow starts hidden.
        setBackArrowVisible(false);

        // Without the required permissions the else branch restarts from LogoActivity and
        // finishes, so none of the views below are set up.
        if (PermissionTools.CheckSelfPermission(this)) {
            mTabLayoutMain = (TabLayout) findViewById(R.id.main_tabLayout);
            if (mLaunchLocalPlayback) {
                mTabLayoutMain.setVisibility(View.GONE);
            } else {
                // The tab strip is the first child of the TabLayout; each tab view is tagged with
                // its index so that one touch listener knows which page was tapped.
                LinearLayout tabStrip = ((LinearLayout) mTabLayoutMain.getChildAt(0));

                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    tabStrip.getChildAt(i).setTag(i);
                    tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int tabIdx = (int) v.getTag();
                            SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

                            // The warning applies only while the live or TPMS page is current, no
                            // warning dialog is open and the user has not chosen to skip it. For
                            // example, on the live page (0) a tap on playback (1) opens the
                            // dialog, while a tap on TPMS (2) switches at once.
                            if ((mViewPager.getCurrentItem() == PAGE_LIVE_POSITION || mViewPager.getCurrentItem() == PAGE_TPMS_POSITION)
                                    && mRecordingOffWarningDialog == null && !prefs.getBoolean(PREF_KEY_USER_KNOW_SWITCHING_PAGE_CAUSES_RECORDING_OFF, false)) {

                                int tag = (int)v.getTag();

                                if (tabIdx == PAGE_TPMS_POSITION || tabIdx == PAGE_LIVE_POSITION) {
                                    mViewPager.setCurrentItem(tag);
                                } else {

                                    if (tabIdx != mViewPager.getCurrentItem()) {
                                        showRecordingOffWarningDialog(tag);
                                    }
                                }
                                return true;
                            } else {
                                // Tabs stay locked while a mode change is running; the lock is
                                // lifted by MSG_ENABLE_TAB_LAYOUT, requestFail or a fragment
                                // callback.
                                if (!mEnableTabSwitching) {
                                    Log.e(TAG,"Try to switch to page: " + tabIdx + ", reject!");
                                    return true;
                                }

                                // lock tab switching for 2 seconds after the SD card issue appears
                                if (DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE &&
                                    ((System.currentTimeMillis() - DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE_TIME) < 2 * 1000)) {
                                    Log.e(TAG,"Try to switch to page: " + tabIdx + ", sd card is removed in 2 seconds, reject!");
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sd_error_no_sd_lock_page_switching), Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                }
            }
            mViewPager = (CustomViewPager) findViewById(R.id.main_viewPager);
            mAppBarLayout = (AppBarLayout) findViewById(R.id.main_toolbar_layout);
            if (!mLaunchLocalPlayback) {
                // Page switching drives the DVR mode only in DVR mode; local playback has one page
                // and no listener.
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        Log.d(TAG, "[ onPageScrolled ] position : " + position);
                        Log.d(TAG, "[ onPageScrolled ] positionOffset : " + positionOffset);
                        Log.d(TAG, "[ onPageScrolled ] positionOffsetPixels : " + positionOffsetPixels);
                        // Runs once the scroll settles exactly on the selected page (offset 0). If
                        // the previous page was live (0) and the new one is playback or settings,
                        // the RY24 model releases all preview views. Example: live to playback
                        // gives selectPosition 1 and forScrolledEndLastPosition 0, so preview
                        // views are released when the scroll settles.
                        if (position == selectPosition) {
                            if (positionOffset == 0.0 && positionOffsetPixels == 0) {
                                if (forScrolledEndLastPosition == 0) {
                                    if (selectPosition == PAGE_PLAYBACK_POSITION || selectPosition == PAGE_SETTNGS_POSITION) {
                                        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                                            mPortraitPreviewFragment.releasePreviewAllViews();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {

                        Log.d(TAG, "onPageSelected lastPosition = " + lastPosition + " ,position = " + position);
                        Log.d(TAG, "onPageSelected CURRENT_DVR_MODE = " + DVRService.CURRENT_DVR_MODE);
                        // On a real change, any swapped-in device or LED page goes back to
                        // settings and tabs lock until the mode chain for the new page finishes.
                        if (position != lastPosition) {
                            if (isLauncherDeviceManagerPage) {
                                switchSettingPageFragment(false);
                            }

                            if (isLauncherLedPage) {
                                switchSettingLED(false);
                            }
                            enableTableLayout(false);
                        }

                        forScrolledEndLastPosition = lastPosition;
                        selectPosition = position;

                        switch (position) {
                            // Going live always unlocks tabs by the end of the request chain. From
                            // playback, RY24 first notifies setting status "00", then
                            // requestFinish sends mode "01" as
                            // ACTION_SWITCH_TO_LIVE_VIDEO_OFF_FIRST, then mode "11" as
                            // ACTION_SWITCH_TO_LIVE, which starts the stream after 200 ms. Other
                            // models start directly at the "01" step.
                            case PAGE_LIVE_POSITION:
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                mTpmsDetailFragment.leaveTpmsPage();
                                mPlayBackFragment.leaveDVRFragment();
                                mPlayBackFragment.quitEditMode();
                                mPortraitPreviewFragment.setPreviewVisibility(View.VISIBLE);
                                switch (lastPosition) {
                                    case PAGE_PLAYBACK_POSITION:
                                        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                                            mRequestManager.request(ACTION_LEAVE_PLAYBACK_TO_LIVE_RY24,HttpRequestSetting.notifyDVRSettingPageStatus("00"));
                                        } else {
                                            mRequestManager.request(ACTION_SWITCH_TO_LIVE_VIDEO_OFF_FIRST, HttpRequestSetting.getDeviceOperationModeUrl("01"));
                                        }
                                        break;
                                    // From TPMS, the same chain runs unless the DVR already
                                    // reports mode "11"; in that case only the 500 ms unlock is
                                    // queued.
                                    case PAGE_TPMS_POSITION:
                                        if (!DVRService.CURRENT_DVR_MODE.equals("11")) {
                                            mRequestManager.request(ACTION_LEAVE_PLAYBACK_TO_LIVE_RY24,HttpRequestSetting.notifyDVRSettingPageStatus("00"));
                                        } else {
                                            mDelayEnableHandler.sendEmptyMessageDelayed(MSG_ENABLE_TAB_LAYOUT, ENABLE_TAB_LAYOUT_TIME);
                                        }
                                        break;
                                    // From settings, notify status "00"; the
                                    // ACTION_LEAVE_SETTINGS_TO_PREVIEW handler in requestFinish
                                    // picks the live mode next.
                                    case PAGE_SETTNGS_POSITION:
                                        mRequestManager.request(ACTION_LEAVE_SETTINGS_TO_PREVIEW, HttpRequestSetting.notifyDVRSettingPageStatus("00"));
                                        break;
                                    // Reselecting the live page sends nothing and only queues the
                                    // unlock.
                                    case PAGE_LIVE_POSITION:
                                        mDelayEnableHandler.sendEmptyMessageDelayed(MSG_ENABLE_TAB_LAYOUT, ENABLE_TAB_LAYOUT_TIME);
                                        break;
                                }
                                break;
                            case PAGE_PLAYBACK_POSITION:
                                // RY24 sends mode "01", then its handler notifies setting status
                                // "01". Other models coming from settings notify "00" before mode
                                // "02"; from elsewhere they send mode "02" straight away.
                                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                                    Log.d(TAG,"PAGE_PLAYBACK_POSITION, RY24 mode");
                                    mRequestManager.request(ACTION_SWITCH_VIDEO_OFF_RY24, HttpRequestSetting.getDeviceOperationModeUrl("01"));
                                } else {
                                    if (lastPosition == PAGE_SETTNGS_POSITION) {
                                        mRequestManager.request(ACTION_LEAVE_SETTINGS_TO_PLAYBACK, HttpRequestSetting.notifyDVRSettingPageStatus("00"));
                                    } else {
                                        mRequestManager.request(ACTION_SWITCH_TO_PLAYBACK, HttpRequestSetting.getDeviceOperationModeUrl("02"));
                                    }
                                }

                                // A playback fragment in mode 1 is put back to the grid with the
                                // photo view hidden, so the page always opens on its grid.
                                if (mPlayBackFragment.getMode() == 1) {
                                    mPlayBackFragment.beGridMode();
                                    mPlayBackFragment.setPhotoVisibility(false);
                                }
                                mTpmsDetailFragment.leaveTpmsPage();
                                mPlayBackFragment.enterDVRFragment();
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            case PAGE_TPMS_POSITION:
                                mPlayBackFragment.leaveDVRFragment();
                                mPlayBackFragment.quitEditMode();
                                mPortraitPreviewFragment.setPreviewVisibility(View.VISIBLE);
                                // Entering TPMS leaves playback and keeps the preview visible. The
                                // live request chain runs only if the DVR mode is not "11", and
                                // tabs unlock after 500 ms either way.
                                if (!DVRService.CURRENT_DVR_MODE.equals("11")) {
                                    mRequestManager.request(ACTION_LEAVE_PLAYBACK_TO_LIVE_RY24,HttpRequestSetting.notifyDVRSettingPageStatus("00"));
                                }
                                mDelayEnableHandler.sendEmptyMessageDelayed(MSG_ENABLE_TAB_LAYOUT, ENABLE_TAB_LAYOUT_TIME);
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            case PAGE_SETTNGS_POSITION:
                                mPlayBackFragment.leaveDVRFragment();
                                mTpmsDetailFragment.leaveTpmsPage();
                                mPlayBackFragment.quitEditMode();
                                // RY24 sends mode "01" first (ACTION_PRE_SWITCH_TO_SETTING_RY24),
                                // which stops the preview and then notifies status "01". Other
                                // models notify status "01" first, and requestFinish then sends
                                // mode "01" and fetches the settings state.
                                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                                    mRequestManager.request(ACTION_PRE_SWITCH_TO_SETTING_RY24,HttpRequestSetting.getDeviceOperationModeUrl("01"));
                                    mSettingsFragment.resetListItem();
                                } else {
                                    mRequestManager.request(ACTION_PRE_SWITCH_TO_SETTINGS, HttpRequestSetting.notifyDVRSettingPageStatus("01"));
                                }
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            default:
                                break;
                        }
                        setBackArrowVisible(false);
                        ((FragmentLifecycle) adapter.getItem(lastPosition)).onPauseFragment();
                        lastPosition = position;
                        ((FragmentLifecycle) adapter.getItem(lastPosition)).onResumeFragment();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }

            String action = getIntent().getAction();
            // An auto-OTA launch is recognised by the intent action from DVRServerDataManager.
            mIsAutoOTA = action != null && action.equals(DVRServerDataManager.ACTION_AUTO_OTA);
            // The engineering title is shown for either engineer flag; the SQA flag picks its
            // text.
            updateEngineerUI(DVRServerDataManager.mIsEngineerMode || DVRServerDataManager.mIsSQAEngineerMode, DVRServerDataManager.mIsSQAEngineerMode);
            // Must run before the device fragment call below and before checkDVRWarning, because
            // both use fragments created here.
            setupViewPager(mViewPager);
            mDeviceManagerFragment.setmIsOAutoOTA(mIsAutoOTA);
            // In auto-OTA mode the update manager checks SD status at once with true; outside that
            // mode it is created only from the upgrade dialog.
            if (mIsAutoOTA){
                mUpdateManager = new DVRUpdateManager(getApplicationContext(),MainActivity.this);
                mUpdateManager.checkSDStatus(true);
            }

            if (!mLaunchLocalPlayback) {
                if(!mIsAutoOTA){
                    // For RY24 outside auto-OTA: delete old packages, check DVR versions against
                    // stored folder files, then check the server for a newer version for this
                    // device's MAC and model.
                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                        DVRServerDataManager.getInstance(MyApplication.getContext()).checkOldPackageAndDelete();
                        DVRServerDataManager.getInstance(MyApplication.getContext()).checkNewVersionFromDVRAndFolderFileToDelete();
                        DVRServerDataManager.getInstance(MyApplication.getContext()).checkNewVersionFromServerAndFolderFile(DVRServerDataManager.getInstance(MyApplication.getContext()).getCurrentDeviceMac(),DVRServerDataManager.getInstance(MyApplication.getContext()).getCurrentDeviceModel());
                    }
                }
                // Shows any pending DVR or connection warning and starts listening for sync-done
                // broadcasts, both only in DVR mode.
                checkDVRWarning();
                registerSyncDoneReceiver();
            }

            if (DVRServerDataManager.mIsDVRCamAbnormal) {
                showDVRCamAbnormalDialog();
            }

            // mCommunicatingWithDVR becomes true only here, so a DVR that was not reachable at
            // creation never schedules the delayed disconnect.
            if (DVRService.ableToSendRequestToDVR()) {
                mCommunicatingWithDVR = true;
                DVRConnectionErrorActivity.TIME_UPDATING_COMPLETE = 0;
            }
        } else {
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing LogoActivity. The resume flag is
            // cleared before finishing.
            Intent intent = new Intent(this, LogoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            DVRService.mResumeAfterPause = false;
            finish();
        }
    }

    /**
     * When isEngineer is true, the engineer title replaces the logo, worded by isSqa; otherwise
     * the logo shows and the title hides.
     */
    private void updateEngineerUI(boolean isEngineer, boolean isSqa) {
        Log.d(TAG, "updateEngineerUI, isEngineer = " + isEngineer + ", isSQAMode = " + isSqa);
        if (isEngineer) {
            if (isSqa) {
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

    @Override
    public  void enableTableLayout(boolean setEnable) {
        mEnableTabSwitching = setEnable;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause caused by QR scanning or by a permission prompt from TPMS or playback keeps the
        // session: the resume flag is cleared so onResume does not restart, and teardown is
        // skipped.
        if (mTpmsDetailFragment.scanningQrCode()) {
            Log.d(TAG, "onPause, tpms page is scanningQrCode");
            DVRService.mResumeAfterPause = false;
            return;
        }

        if (mTpmsDetailFragment.requestingPermission()) {
            Log.d(TAG, "onPause, tpms page is requestingPermission");
            DVRService.mResumeAfterPause = false;
            return;
        }

        if (mPlayBackFragment.isRequestAllFilePermission()) {
            Log.d(TAG, "onPause, playback page is requestingPermission");
            DVRService.mResumeAfterPause = false;
            return;
        }


        // Local playback keeps all state on pause; only DVR mode tears the session down.
        if (!mLaunchLocalPlayback) {
            Log.d(TAG, "onPause, call normalOnPauseHandling");
            normalOnPauseHandling();
        } else {
            Log.d(TAG, "onPause, is Local Playback");
        }
    }

    /**
     * Ends the DVR session. Sends a final mode: "01" while the SD card has an issue, otherwise
     * "11", plus a disconnect notice for RY24. Code -1 matches no success case, although
     * requestFail would still unlock tabs. Preview, receivers, adapter, service, dialogs and
     * toasts are then released, and Wi-Fi is forgotten.
     */
    public void normalOnPauseHandling() {
        Log.d(TAG, "normalOnPauseHandling");
        if (mRequestManager != null) {
            Log.d(TAG, "normalOnPauseHandling, CURRENT_DVR_HAS_SD_CARD_ISSUE = " + DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE);
            if (DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE) {
                mRequestManager.request(-1, HttpRequestSetting.getDeviceOperationModeUrl("01"));
            } else {
                mRequestManager.request(-1, HttpRequestSetting.getDeviceOperationModeUrl("11"));
                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    Log.d(TAG, "normalOnPauseHandling, notify DVR disconnected");
                    mRequestManager.request(-1, HttpRequestSystem.notifyDVRAppConnectByRY24(false));
                }
            }
        }

        // A queued disconnect would otherwise open the error activity after the app has left the
        // foreground.
        if (mDisconnectHandler != null) {
            mDisconnectHandler.removeMessages(DisconnectHandler.MSG_WIFI_DISCONNECTED);
        }

        IS_DISCONNECTED_RELEASE = true;
        mPlayBackFragment.resetCurrentPagePosition();
        mPlayBackFragment.leaveDVRFragment();
        mPortraitPreviewFragment.stopMPreview();
        mPortraitPreviewFragment.releasePreviewAllViews();


        // Permission and QR flags reset here so the next onPause does not mistake a real pause for
        // a permission prompt.
        if (mTpmsDetailFragment != null){
            mTpmsDetailFragment.scanningQrCodeReset();
            mTpmsDetailFragment.requestingPermissionReset();
        }

        if (mPlayBackFragment != null){
            mPlayBackFragment.requestingPermissionReset();
        }

        unregisterDVRWarningReceiver();
        unregisterWifiReceiver();
        unregisterNotificationReceiver();
        unregisterRY24SDCardWarningReceiver();

        // With this flag set, the next onResume restarts from LogoActivity instead of reusing this
        // torn-down screen.
        DVRService.mResumeAfterPause = true;
        mIsFirstTime = true;
        lastPosition = PAGE_LIVE_POSITION;

        // Detaching the adapter drops the fragments; lastPosition was reset above to match.
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            adapter = null;
        }

        stopService(new Intent(getApplicationContext(), DVRService.class));

        // Each dialog is dismissed and its field cleared only while it is showing; a dialog that
        // exists but is hidden keeps its reference for its show method to reuse.
        if (mWifiIsDisableDialog != null && mWifiIsDisableDialog.isShowing()) {
            mWifiIsDisableDialog.dismiss();
            mWifiIsDisableDialog = null;
        }
        if (mConnectionToDVRErrorDialog != null && mConnectionToDVRErrorDialog.isShowing()) {
            mConnectionToDVRErrorDialog.dismiss();
            mConnectionToDVRErrorDialog = null;
        }
        if (mBootFailDialog != null && mBootFailDialog.isShowing()) {
            mBootFailDialog.dismiss();
            mBootFailDialog = null;
        }
        if (mNoAuthorityDialog != null && mNoAuthorityDialog.isShowing()) {
            mNoAuthorityDialog.dismiss();
            mNoAuthorityDialog = null;
        }
        if (mDVRWarningDialog != null && mDVRWarningDialog.isShowing()) {
            mDVRWarningDialog.dismiss();
            mDVRWarningDialog = null;
        }

        if (mLeaveProcessDialog != null && mLeaveProcessDialog.isShowing()) {
            mLeaveProcessDialog.dismiss();
            mLeaveProcessDialog = null;
        }

        if (mDVRCamAbnormalDialog != null && mDVRCamAbnormalDialog.isShowing()) {
            mDVRCamAbnormalDialog.dismiss();
            mDVRCamAbnormalDialog = null;
        }

        if (mDVRNeedCalibrationDialog != null && mDVRNeedCalibrationDialog.isShowing()) {
            mDVRNeedCalibrationDialog.dismiss();
            mDVRNeedCalibrationDialog = null;
        }

        if (mUpdateManager != null){
            mUpdateManager.dismissDialog();
        }
        
        MyToast.cancelAllToast();

        // forgetWifi(true) on the shared controller runs last, after the final DVR requests were
        // queued.
        WifiControllerV2.getInstance(getApplicationContext()).forgetWifi(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume, mResumeAfterPause = " + DVRService.mResumeAfterPause);
        // Set by normalOnPauseHandling: this instance was torn down, so the app restarts from
        // LogoActivity. finish() does not stop the rest of this method.
        if (DVRService.mResumeAfterPause) {
            Intent intent = new Intent(this, LogoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            DVRService.mResumeAfterPause = false;
            finish();
        }
        // Re-applies the toolbar and tab visibility for the current orientation.
        setFullScreenView(getResources().getConfiguration());

        if (!mLaunchLocalPlayback) {
            // The calibration dialog shows here only when no DVR warning dialog exists; otherwise
            // that dialog's dismiss listener shows it, so the two never stack.
            if (DVRInitialCommunication.DVR_NEED_CALIBRATED&&mDVRWarningDialog == null && !mIsAutoOTA){
                showDVRNeedCalibrationDialog();
            }

            // The Wi-Fi receiver is DVR-only; the TPMS notification receiver is registered in both
            // modes.
            registerWifiReceiver();
        }

        registerNotificationReceiver();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    /**
     * The sync and notification receivers are released here; the Wi-Fi, warning and SD receivers
     * were already released in normalOnPauseHandling.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        unregisterSyncDoneReceiver();
        unregisterNotificationReceiver();
        if (mDisconnectHandler != null) {
            mDisconnectHandler.removeMessages(DisconnectHandler.MSG_WIFI_DISCONNECTED);
        }
        sInstance = null;
    }

    /**
     * Created on the UI thread in onCreate, so it runs on the main looper. MSG_WIFI_DISCONNECTED
     * opens the connection error activity, which finishes this one. Senders use no delay for a
     * lost info page or disabled Wi-Fi, 3 s for other drops and 1 s after a DVR reboot.
     */
    private class DisconnectHandler extends Handler {
        public static final int MSG_WIFI_DISCONNECTED = 1;
        public static final int DISCONNECTED_WAIT_TIME = 3 * 1000;
        public static final int REBOOT_DISCONNECTED_WAIT_TIME = 1 * 1000;

        @Override
        public void handleMessage(final Message msg) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    switch (msg.what) {
                        case MSG_WIFI_DISCONNECTED:
                            Log.v(TAG, "DisconnectHandler, MSG_WIFI_DISCONNECTED");
                            launchDVRConnectionErrorActivity();
                            break;
                    }
                }
            };
            // The runnable runs at once on the handler thread, the same as running the switch
            // inline.
            r.run();
        }
    }

    /**
     * Shares the value 1 with DisconnectHandler's message, but the two handlers keep separate
     * queues, so they never mix.
     */
    private static final int MSG_ENABLE_TAB_LAYOUT = 1;
    private static final int ENABLE_TAB_LAYOUT_TIME = 500;

    private static final int MSG_START_STREAM = 2;
    private static final int START_STREAM_DELAY_TIME = 200;
    /**
     * MSG_ENABLE_TAB_LAYOUT unlocks tabs. MSG_START_STREAM starts the preview and sets the
     * recording badge: recording is shown exactly when the DVR reports no SD card issue.
     */
    private class DelayEnableHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    switch (msg.what) {
                        case MSG_ENABLE_TAB_LAYOUT:
                            enableTableLayout(true);
                            break;
                        case MSG_START_STREAM:
                            mPortraitPreviewFragment.startMPreview();
                            // Presentation is decided by SD card error or not
                            boolean isRecording = !DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE;
                            mPortraitPreviewFragment.changeRecordingStatus(isRecording);
                            break;
                    }

                }
            };
            r.run();
        }
    }

    /**
     * Order of addFragment fixes the page indices used by the PAGE_* constants. In local playback
     * the playback fragment is the only page, at index 0. The offscreen limit of 3 keeps all four
     * pages alive, so onPageSelected can call any fragment directly. Tabs and pager are then
     * linked both ways.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        mPlayBackFragment = new PlayBackFragment();
        mPlayBackFragment.setLaunchLocalPlayback(mLaunchLocalPlayback);
        mPlayBackFragment.setCallback(this);
        mPortraitPreviewFragment = new PortraitPreviewFragment();
        mSettingsFragment  = new SettingsFragment();
        mSettingsFragment.registerCallback(settingPageCallback);

        mTpmsDetailFragment = new TpmsDetailFragment();
        mDeviceManagerFragment = new DevicesFragment();
        mLedFragment           = new LedFragment();

        if (mLaunchLocalPlayback) {
            adapter.addFragment(mPlayBackFragment, getString(R.string.title_playback));
        }
        else {
            adapter.addFragment(mPortraitPreviewFragment, getString(R.string.title_preview));
            adapter.addFragment(mPlayBackFragment, getString(R.string.title_playback));
            adapter.addFragment(mTpmsDetailFragment, getString(R.string.title_setting));
            adapter.addFragment(mSettingsFragment, getString(R.string.title_info));
        }

        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(3);

        if (!mLaunchLocalPlayback) {
            mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayoutMain));
            mTabLayoutMain.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        }

    }

    /**
     * Replaces adapter page 4 with the device manager when isDevice is true, or with settings
     * otherwise, and records which one is shown.
     */
    private void switchSettingPageFragment(boolean isDevice) {
        isLauncherDeviceManagerPage = isDevice;
        if (isDevice) {
            adapter.switchPage4Fragment(mDeviceManagerFragment,getString(R.string.devices_manager_title), ViewPagerAdapter.PAGE_4_DEVICE);
        } else {
            adapter.switchPage4Fragment(mSettingsFragment,getString(R.string.title_setting), ViewPagerAdapter.PAGE_4_SETTING);
        }
    }

    /**
     * Same page-4 swap as switchSettingPageFragment, with the LED fragment.
     */
    private void switchSettingLED(boolean isLED) {
        isLauncherLedPage = isLED;
        if (isLED) {
            adapter.switchPage4Fragment(mLedFragment,getString(R.string.led_introduction_title),ViewPagerAdapter.PAGE_4_LED);
        } else {
            adapter.switchPage4Fragment(mSettingsFragment,getString(R.string.title_setting), ViewPagerAdapter.PAGE_4_SETTING);
        }
    }

    /**
     * Landscape hides the app bar, tabs and back arrow so the preview fills the screen. Portrait
     * shows the app bar, and the tabs unless in local playback. setScanScroll(false) is called in
     * both orientations.
     */
    private void setFullScreenView(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG,"Configuration.ORIENTATION_LANDSCAPE");
            mAppBarLayout.setVisibility(View.GONE);
            mTabLayoutMain.setVisibility(View.GONE);
            mViewPager.setScanScroll(false);
            setBackArrowVisible(false);
        } else {
            Log.d(TAG,"Configuration.ORIENTATION_PORTRAIT");
            mAppBarLayout.setVisibility(View.VISIBLE);
            if (!mLaunchLocalPlayback) {
                mTabLayoutMain.setVisibility(View.VISIBLE);
            }
            mViewPager.setScanScroll(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG,"onConfigurationChanged");
        Log.d(TAG, "onConfigurationChanged, mViewPager.getCurrentItem() = " + mViewPager.getCurrentItem());
        setFullScreenView(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isGrantPermission = true;
        switch (requestCode) {
            case 102:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isGrantPermission = false;
                    }
                }

                if (isGrantPermission) {
                    DVRService.mResumeAfterPause = false;
                } else {
                    finish();
                }
                break;
            case 104:
                mTpmsDetailFragment.requestingPermissionReset();
                break;
            case 105:
                // If permission denied and no rationale can be shown, need to launch dialog to let user manually allow permission
                Log.d(TAG,"onRequestPermissionsResult, BLE_SCAN_CODE");

                mTpmsDetailFragment.requestingPermissionReset();

                // Code 105: for each denied permission whose rationale can no longer be shown, the
                // settings dialog opens; it is built once, so several denials still show one
                // dialog.
                for(int i = 0; i < permissions.length; i++) {
                    Log.d(TAG,"onRequestPermissionsResult, permissions[i] = " + permissions[i]);
                    Log.d(TAG,"onRequestPermissionsResult, grantResults[i] = " + grantResults[i]);
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[i])) {
                            showNeedPermissionDialog();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void requestFinish(int requestCode, String response) {
        // Parsed once up front; most cases check isRequestValid and then either chain the next
        // request or queue the tab unlock.
        HttpResponseSetting httpResponse = new HttpResponseSetting(response);
        switch (requestCode) {
            // Valid: the stream starts 200 ms later, and sensor rotation returns only if the user
            // is still on live. Invalid: the screen locks to portrait. Tabs unlock after 500 ms
            // either way.
            case ACTION_SWITCH_TO_LIVE:
                if(httpResponse.isRequestValid()) {
                    mDelayEnableHandler.sendEmptyMessageDelayed(MSG_START_STREAM, START_STREAM_DELAY_TIME);
                    if (selectPosition == PAGE_LIVE_POSITION) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    Toast.makeText(this, "Switch mode to Live fail!!!", Toast.LENGTH_LONG).show();
                    Log.e(TAG,"requestFinish, ACTION_SWITCH_TO_LIVE, fail!!!");
                }
                Log.d(TAG, "requestFinish, free page switching");
                mDelayEnableHandler.sendEmptyMessageDelayed(MSG_ENABLE_TAB_LAYOUT, ENABLE_TAB_LAYOUT_TIME);
                break;
            case ACTION_SWITCH_TO_LIVE_VIDEO_OFF_FIRST:

                // Valid with no SD issue: continue with mode "11" as ACTION_SWITCH_TO_LIVE. Valid
                // with an SD issue: start the preview with the recording badge off and unlock,
                // because recording cannot start. Invalid: toast and unlock.
                if (httpResponse.isRequestValid()) {
                    if (!DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE) {
                        mRequestManager.request(ACTION_SWITCH_TO_LIVE, HttpRequestSetting.getDeviceOperationModeUrl("11"));
                    } else {
                        mPortraitPreviewFragment.startMPreview();
                        mPortraitPreviewFragment.changeRecordingStatus(false);
                        mDelayEnableHandler.sendEmptyMessageDelayed(MSG_ENABLE_TAB_LAYOUT, ENABLE_TAB_LAYOUT_TIME);
                    }
                } else {
                    Toast.makeText(this, "Switch mode to Live, switch mode to VIDEO_OFF fail!!!", Toast.LENGTH_LONG).show();
                    Log.e(TAG,"requestFinish, ACTION_SWITCH_TO_LIVE_VIDEO_OFF_FIRST, fail!!!");
                    mDelayEnableHandler.sendEmptyMessageDelayed(MSG_ENABLE_TAB_LAYOUT, ENABLE_TAB_LAYOUT_TIME);
                }
                break;
            case ACTION_SWITCH_TO_PLAYBACK:
                // The preview stops whether or not the switch succeeded.
                if(!httpResponse.isRequestValid()) {
                    Toast.makeText(this, "Switch mode to Playback fail!!!", Toast.LENGTH_LONG).show();
                    Log.e(TAG,"requestFinish, ACTION_SWITCH_TO_PLAYBACK, fail!!!");
                }
                mPortraitPreviewFragment.stopMPreview();
                break;
            case ACTION_SWITCH_TO_INFO:
                // Failure only toasts; the preview stops and tabs unlock regardless.
                if(!httpResponse.isRequestValid()) {
                    Toast.makeText(this, "Switch mode to Info fail!!!", Toast.LENGTH_LONG).show();
                    Log.e(TAG,"requestFinish, ACTION_SWITCH_TO_INFO, fail!!!");
                }
                mPortraitPreviewFragment.stopMPreview();
                mDelayEnableHandler.sendEmptyMessageDelayed(MSG_ENABLE_TAB_LAYOUT, ENABLE_TAB_LAYOUT_TIME);
                break;
            case ACTION_SWITCH_TO_SETTINGS:
                if(!httpResponse.isRequestValid()) {
                    Toast.makeText(this, "Switch mode to Settings fail!!!", Toast.LENGTH_LONG).show();
                    Log.e(TAG,"requestFinish, ACTION_SWITCH_TO_SETTINGS, fail!!!");
                }
                mPortraitPreviewFragment.stopMPreview();
                mDelayEnableHandler.sendEmptyMessageDelayed(MSG_ENABLE_TAB_LAYOUT, ENABLE_TAB_LAYOUT_TIME);
                break;
            // After the settings-page notice: RY24 has already switched modes, so it only reads
            // settings. Other models now send mode "01" as ACTION_SWITCH_TO_SETTINGS and reset the
            // list before reading the settings state.
            case ACTION_PRE_SWITCH_TO_SETTINGS:
                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    Log.d(TAG,"in to RY24 Setting page");
                } else {
                    mRequestManager.request(ACTION_SWITCH_TO_SETTINGS, HttpRequestSetting.getDeviceOperationModeUrl("01"));
                    mSettingsFragment.resetListItem();
                }
                SettingsFragment.getDvrSettingsStatus();
                break;
            case ACTION_PRE_SWITCH_TO_INFO:
                mRequestManager.request(ACTION_SWITCH_TO_INFO, HttpRequestSetting.getDeviceOperationModeUrl("01"));
                break;
            case ACTION_LEAVE_SETTINGS_TO_PREVIEW:
                // RY24 goes through the "01" step first. Other models pick the live mode directly:
                // "01" if the SD card has an issue, "11" otherwise. Example: no SD issue gives
                // "11" sent as ACTION_SWITCH_TO_LIVE.
                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    mRequestManager.request(ACTION_SWITCH_TO_LIVE_VIDEO_OFF_FIRST,HttpRequestSetting.getDeviceOperationModeUrl("01"));
                } else {
                    String mode = DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE ? "01" : "11";
                    mRequestManager.request(ACTION_SWITCH_TO_LIVE, HttpRequestSetting.getDeviceOperationModeUrl(mode));
                }
                break;
            case ACTION_LEAVE_SETTINGS_TO_PLAYBACK:
                mRequestManager.request(ACTION_SWITCH_TO_PLAYBACK, HttpRequestSetting.getDeviceOperationModeUrl("02"));
                break;
            // Status "01" shows the success toast and "00" the failure toast; any other status
            // shows nothing.
            case ACTION_GSENSOR_CALIBRATION:{
                HttpResponseSetting response2 = new HttpResponseSetting(response);
                if ("01".equals(response2.getResponseStatus())) {
                    Toast.makeText(this, R.string.dvr_gsensor_calibration_success, Toast.LENGTH_LONG).show();
                } else if ("00".equals(response2.getResponseStatus())) {
                    Toast.makeText(this, R.string.dvr_gsensor_calibration_fail, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case ACTION_SWITCH_VIDEO_OFF_RY24:
                Log.d(TAG, "requestFinish, ACTION_SWITCH_VIDEO_OFF_RY24");
                Log.d(TAG, "requestFinish, response = " + response);
                // The follow-up notice with status "01" is sent even when the mode switch failed.
                if(!httpResponse.isRequestValid()) {
                    Toast.makeText(this, "RY24 Switch mode to Playback fail!!!", Toast.LENGTH_LONG).show();
                    Log.e(TAG,"requestFinish, ACTION_SWITCH_VIDEO_OFF_RY24, fail!!!");
                }
                mRequestManager.request(ACTION_LEAVE_SETTINGS_TO_PLAYBACK_RY24, HttpRequestSetting.notifyDVRSettingPageStatus("01"));
                break;
            case ACTION_LEAVE_SETTINGS_TO_PLAYBACK_RY24:
                Log.d(TAG, "requestFinish, ACTION_LEAVE_SETTINGS_TO_PLAYBACK_RY24");
                break;
            // RY24 continues from the "00" notice to the "01" mode step, which leads on to mode
            // "11".
            case ACTION_LEAVE_PLAYBACK_TO_LIVE_RY24:
                Log.d(TAG, "requestFinish, ACTION_LEAVE_PLAYBACK_TO_LIVE_RY24");
                mRequestManager.request(ACTION_SWITCH_TO_LIVE_VIDEO_OFF_FIRST,HttpRequestSetting.getDeviceOperationModeUrl("01"));
                break;
            case ACTION_PRE_SWITCH_TO_SETTING_RY24:
                Log.d(TAG, "requestFinish, ACTION_PRE_SWITCH_TO_SETTING_RY24");
                // Stops the preview and unlocks tabs before the settings-page notice, whose
                // handler then reads the settings state.
                if(!httpResponse.isRequestValid()) {
                    Toast.makeText(this, "RY24 Switch mode to Setting fail!!!", Toast.LENGTH_LONG).show();
                    Log.e(TAG,"requestFinish, ACTION_PRE_SWITCH_TO_SETTING_RY24, fail!!!");
                }
                mPortraitPreviewFragment.stopMPreview();
                mDelayEnableHandler.sendEmptyMessageDelayed(MSG_ENABLE_TAB_LAYOUT, ENABLE_TAB_LAYOUT_TIME);
                mRequestManager.request(ACTION_PRE_SWITCH_TO_SETTINGS, HttpRequestSetting.notifyDVRSettingPageStatus("01"));
                break;
            // Answer to the request sent after an update-fail broadcast. If the JSON is valid:
            // show the device page, store the DVR information, update its key and offer to
            // download again.
            case ACTION_GET_INFORMATION_RY24:
                Log.d(TAG, "requestFinish, ACTION_GET_INFORMATION_RY24");
                HttpResponseCommand response2 = new HttpResponseCommand(requestCode, response);
                boolean requestResult = response2.isRequestValidJsonType();
                Log.d(TAG, "requestFinish, ACTION_GET_INFORMATION_RY24, requestResult = " + requestResult);
                if (requestResult) {
                    switchSettingPageFragment(true);
                    DVRServerDataManager.getInstance(getApplicationContext()).setCurrentDevice(response2.getDVRInformation());
                    DVRServerDataManager.getInstance(getApplicationContext()).updateDVRPbKey();
                    mDeviceManagerFragment.showReDownloadDialog();
                }
                break;
            // Only the file count is read and logged.
            case ACTION_GET_SDCARD_SIZE:
                Log.d(TAG, "requestFinish, ACTION_GET_SDCARD_SIZE");
                HttpResponseCommand response3 = new HttpResponseCommand(ACTION_GET_SDCARD_SIZE, response);
                int count = response3.getDVRSDCardSizeFileCount();
                Log.d(TAG, "ACTION_GET_SDCARD_SIZE, count = " + count);
            default:
                break;
        }
    }



    @Override
    public void requestFail(int requestCode, String msg) {
        Log.e(TAG, "requestFail, action:"+requestCode+", errMsg:" + msg);
        switch (requestCode) {
            case ACTION_SWITCH_TO_LIVE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Log.e(TAG,"requestFail, ACTION_SWITCH_TO_LIVE, fail!!!");
                break;
            case ACTION_SWITCH_TO_LIVE_VIDEO_OFF_FIRST:
                Log.e(TAG,"requestFail, ACTION_SWITCH_TO_LIVE_VIDEO_OFF_FIRST, fail!!!");
                break;
            case ACTION_SWITCH_TO_PLAYBACK:
                Log.e(TAG,"requestFail, ACTION_SWITCH_TO_PLAYBACK, fail!!!");
                break;
            case ACTION_SWITCH_TO_SETTINGS:
                Log.e(TAG,"requestFail, ACTION_SWITCH_TO_SETTINGS, fail!!!");
                break;
            case ACTION_SWITCH_TO_INFO:
                Log.e(TAG,"requestFail, ACTION_SWITCH_TO_INFO, fail!!!");
                break;
        }
        enableTableLayout(true);
    }

    /**
     * Lets the settings fragment swap page 4 to the device manager or LED page and set the tab
     * lock directly.
     */
    private final SettingsFragment.SettingPageCallback settingPageCallback = new SettingsFragment.SettingPageCallback() {

        @Override
        public void launcherDeviceManager() {
            Log.d(TAG,"launcherDeviceManager");
            switchSettingPageFragment(true);
        }

        @Override
        public void launcherLedPage() {
            Log.d(TAG,"launcherLedPage");
            switchSettingLED(true);
        }

        @Override
        public void enableTableLayout(boolean isEnable) {
            mEnableTabSwitching = isEnable;
        }
    };

    /**
     * Registered once per instance in onCreate; a null check prevents a second registration.
     */
    public void registerSyncDoneReceiver() {
        Log.d(TAG, "registerSyncDoneReceiver");
        if (mSyncDoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("refresh_loc_frag");
            mSyncDoneReceiver = new SyncDoneReceiver();
            ReceiverBroadcastController.registerReceiver(getApplicationContext(), mSyncDoneReceiver, intentFilter);
        }
    }

    public void unregisterSyncDoneReceiver() {
        Log.d(TAG, "unregisterSyncDoneReceiver");
        if (mSyncDoneReceiver != null) {
            ReceiverBroadcastController.unregisterReceiver(getApplicationContext(), mSyncDoneReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        if (mPlayBackFragment.isTrimView()) {
            setBackArrowVisible(true);
            mPlayBackFragment.openTrimView(false);
        } else if (((mLaunchLocalPlayback || lastPosition == PAGE_PLAYBACK_POSITION) && mPlayBackFragment.getMode() == 1 )) {
            mPlayBackFragment.beGridMode();
            mPlayBackFragment.setPhotoVisibility(false);
            mPlayBackFragment.setVideoVisibility(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setBackArrowVisible(false);
            if (mLaunchLocalPlayback) {
                mPlayBackFragment.refreshFragment();
            } else {
                // The flag is cleared before the reload, so the DVR list is fetched again once and
                // later returns only refresh.
                if (mPlayBackFragment.mNeedRefreshDVRFileList) {
                    mPlayBackFragment.mNeedRefreshDVRFileList = false;
                    mPlayBackFragment.enterDVRFragment();
                } else {
                    mPlayBackFragment.refreshFragment();
                }
            }
        } else if ((mLaunchLocalPlayback || lastPosition == PAGE_PLAYBACK_POSITION) && mPlayBackFragment.isEditing()) {
            mPlayBackFragment.quitEditMode();
        } else if (lastPosition == PAGE_SETTNGS_POSITION) {
            if (mSettingsFragment.isInfoMode()) {
                boolean resetActivity = false;
                mSettingsFragment.resetFragment(resetActivity);
            } else if (mBackArrow.getVisibility() == View.VISIBLE) {
                mSettingsFragment.resetListItem();
                SettingsFragment.getDvrSettingsStatus();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * If the DVR can take requests, RY24 starts listening for SD errors and the warning dialog
     * shows; upgrade counts as needed when the OTA file check or the DVR's own flag says so. The
     * early return skips registering the warning receiver. Otherwise the first failing check picks
     * the dialog: Wi-Fi off, Wi-Fi not connected, DVR not booted, or no control authority.
     */
    private void checkDVRWarning() {
        if (DVRService.ableToSendRequestToDVR()) {
            Log.d(TAG, "checkDVRWarning, showDVRWarningDialog");

            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                Log.d(TAG, "checkDVRWarning, registerRY24SDCardWarningReceiver");
                registerRY24SDCardWarningReceiver();
            }

            showDVRWarningDialog(DVRService.DVR_INITIAL_COMMUNICATION_DVR_SD_NEED_FORMAT,
                    DVRService.DVR_INITIAL_COMMUNICATION_DVR_SD_NEED_REPLACE,
                    DVRServerDataManager.getInstance(getApplicationContext()).checkOTAFileVersionIsNeedUpgrade() || DVRService.DVR_INITIAL_COMMUNICATION_DVR_NEED_UPGRADE);
            return;

        } else if (!DVRService.WIFI_ENABLED) {
            Log.e(TAG, "checkDVRWarning, wifi is not enabled!");
            showWifiIsDisableDialog();
        }
        else {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (!wifiInfo.isConnected()) {
                Log.e(TAG, "checkDVRWarning, wifi is not CONNECTED");
                showConnectionToDVRErrorDialog();
            } else if (!DVRService.DVR_INITIAL_COMMUNICATION_BOOTUP) {
                Log.e(TAG, "checkDVRWarning, DVR_INITIAL_COMMUNICATION_BOOTUP is false");
                showConnectionToDVRErrorDialog();
            } else if (!DVRService.DVR_INITIAL_COMMUNICATION_WIFI_CONTROL_AUTHORITY) {
                Log.e(TAG, "checkDVRWarning, DVR_INITIAL_COMMUNICATION_WIFI_CONTROL_AUTHORITY is false");
                showNoAuthorityDialog();
            } else {
                Log.e(TAG, "checkDVRWarning, logic error, please check code");
            }
        }

        // Until initial communication finishes, a warning broadcast will run the dialog check
        // again.
        if (!DVRService.DVR_INITIAL_COMMUNICATION_FINISH) {
            registerDVRWarningReceiver();
        }
    }

    private DVRWarningReceiver mDVRWarningReceiver;

    /**
     * Registered with the activity context, unlike the other receivers, which use the application
     * context; the same context is used to unregister.
     */
    private void registerDVRWarningReceiver() {
        Log.d(TAG, "registerDVRWarningReceiver");
        if (mDVRWarningReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.privomex.jetcam2.warning");
            mDVRWarningReceiver = new DVRWarningReceiver();
            ReceiverBroadcastController.registerReceiver(this, mDVRWarningReceiver, intentFilter);
        }
    }

    private void unregisterDVRWarningReceiver() {
        Log.d(TAG, "unregisterDVRWarningReceiver");
        if (mDVRWarningReceiver != null) {
            ReceiverBroadcastController.unregisterReceiver(this, mDVRWarningReceiver);
            mDVRWarningReceiver = null;
        }
    }

    /**
     * One-shot: its receiver unregisters itself after showing the SD alert.
     */
    private void registerRY24SDCardWarningReceiver() {
        Log.d(TAG, "registerRY24SDCardWarningReceiver");
        if (mRY24DVRSDCardReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.privomex.jetcam2.ry24sdcarderror");
            mRY24DVRSDCardReceiver = new RY24DVRSDCardReceiver();
            ReceiverBroadcastController.registerReceiver(getApplicationContext(), mRY24DVRSDCardReceiver, intentFilter);
        }
    }

    private void unregisterRY24SDCardWarningReceiver() {
        Log.d(TAG, "unregisterDVRWarningReceiver");
        if (mRY24DVRSDCardReceiver != null) {
            ReceiverBroadcastController.unregisterReceiver(getApplicationContext(), mRY24DVRSDCardReceiver);
            mRY24DVRSDCardReceiver = null;
        }
    }

    /**
     * Built once and not cancelable. The OK button dismisses on the main looper and clears the
     * field, so the next call builds a new dialog. Showing is also posted to the main looper.
     */
    private void showDVRCamAbnormalDialog() {
        Log.d(TAG, "showDVRCamAbnormalDialog");
        if (mDVRCamAbnormalDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_dvr_abnormal_msg);
            builder.setPositiveButton(getResources().getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            mDVRCamAbnormalDialog = null;
                        }
                    });
                }
            });
            mDVRCamAbnormalDialog = builder.create();
            mDVRCamAbnormalDialog.setCancelable(false);
        }

        if (!mDVRCamAbnormalDialog.isShowing()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mDVRCamAbnormalDialog.show();
                }
            });
        }
    }

    /**
     * Closing the dialog counts as user dismissal and opens the connection error activity, which
     * finishes this one; the flag blocks showing it again until Wi-Fi leaves the disabled state.
     */
    private void showWifiIsDisableDialog() {
        Log.i(TAG, "showWifiIsDisableDialog");
        if (mWifiIsDisableDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.connection_error_dialog_title);
            builder.setMessage(R.string.wifi_is_disable);
            builder.setPositiveButton(getResources().getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mWifiIsDisableDialogDismissedByUser = true;
                    launchDVRConnectionErrorActivity();
                }
            });
            mWifiIsDisableDialog = builder.create();
            mWifiIsDisableDialog.setCancelable(false);
        }

        if (!mWifiIsDisableDialog.isShowing() && !mWifiIsDisableDialogDismissedByUser) {
            mWifiIsDisableDialog.show();
        }
    }

    /**
     * Same pattern as the Wi-Fi-disabled dialog; the flag is cleared again when the network
     * reports CONNECTED.
     */
    private void showConnectionToDVRErrorDialog() {
        Log.i(TAG, "showConnectionToDVRErrorDialog");
        if (mConnectionToDVRErrorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.connection_error_dialog_title);
            builder.setMessage(R.string.dvr_is_invalid_network);
            builder.setPositiveButton(getResources().getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mConnectionToDVRErrorDialogDismissedByUser = true;
                    launchDVRConnectionErrorActivity();
                }
            });
            mConnectionToDVRErrorDialog = builder.create();
            mConnectionToDVRErrorDialog.setCancelable(false);
        }

        if (!mConnectionToDVRErrorDialog.isShowing() && !mConnectionToDVRErrorDialogDismissedByUser) {
            mConnectionToDVRErrorDialog.show();
        }
    }

    /**
     * No dismissed flag here; any dismissal opens the connection error activity, and the dialog is
     * shown again whenever it is hidden.
     */
    private void showBootFailDialog() {
        if (mBootFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.connection_error_dialog_title);
            builder.setMessage(R.string.dvr_bootup_fail);
            builder.setPositiveButton(getResources().getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    launchDVRConnectionErrorActivity();
                }
            });
            mBootFailDialog = builder.create();
            mBootFailDialog.setCancelable(false);
        }

        if (!mBootFailDialog.isShowing()) {
            mBootFailDialog.show();
        }
    }

    /**
     * Shown when Wi-Fi is connected and the DVR booted but control authority was refused;
     * dismissal leads to the connection error activity.
     */
    private void showNoAuthorityDialog() {
        Log.i(TAG, "showNoAuthorityDialog");
        if (mNoAuthorityDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.connection_error_dialog_title);
            builder.setMessage(R.string.dvr_wifi_control_authority_fail);
            builder.setPositiveButton(getResources().getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    launchDVRConnectionErrorActivity();
                }
            });
            mNoAuthorityDialog = builder.create();
            mNoAuthorityDialog.setCancelable(false);
        }

        if (!mNoAuthorityDialog.isShowing()) {
            mNoAuthorityDialog.show();
        }
    }

    /**
     * Rebuilt on every call, cancelling any previous one. Message lines join with "\n", for
     * example format and upgrade give the format text, a newline, then the upgrade text. For RY24
     * with no OTA folder the message is instead the new-version text, a blank line and the server
     * update notes. Only an upgrade warning gets buttons and becomes non-cancelable.
     */
    private void showDVRWarningDialog(boolean needFormat, boolean needReplace, boolean needUpgrade){

        if (mIsAutoOTA){
            Log.d(TAG,"showDVRWarningDialog, is auto ota mode");
            return;
        }

        if (needFormat || needReplace || needUpgrade) {
            CharSequence charSequence = null;
            if(mDVRWarningDialog !=null){
                mDVRWarningDialog.cancel();
                mDVRWarningDialog =null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dvr_warning_dialog_title);

            StringBuilder stringBuilder = new StringBuilder();

            if (needFormat) {
                stringBuilder.append(getResources().getString(R.string.sd_need_format));
            }

            if (needReplace) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(getResources().getString(R.string.sd_need_replace));
            }

            if (needUpgrade&&!mIsAutoOTA) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n");
                }

                builder.setCancelable(false);
                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    // The OTA folder decides the RY24 wording: an existing folder gives the "had
                    // OTA file" text, otherwise the server update message is built.
                    boolean isOTA = DVRServerDataManager.getInstance(getApplicationContext()).checkOTAFolderExist();
                    if(isOTA) {
                        stringBuilder.append(getResources().getString(R.string.dvr_need_upgrade_had_ota_file));
                    } else {
                        String updateMsg = DVRServerDataManager.getInstance(getApplicationContext()).getUpdateMsg(false);
                        CharSequence cs1 = getResources().getString(R.string.new_ota_text_has_new_version);
                        CharSequence cs2 = "\n\n";
                        charSequence = TextUtils.concat(cs1, cs2, updateMsg);
                    }
                } else {
                    stringBuilder.append(getResources().getString(R.string.dvr_need_upgrade));
                }
            }

            // The RY24 upgrade message is set here in one of its two forms; every other case uses
            // the joined lines.
            if (needUpgrade&&!mIsAutoOTA && DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                boolean isOTA = DVRServerDataManager.getInstance(getApplicationContext()).checkOTAFolderExist();
                if(isOTA) {
                    builder.setMessage(stringBuilder.toString());
                } else if(charSequence != null) {
                    Log.d(TAG, "showDVRWarningDialog, charSequence = " + charSequence);
                    builder.setMessage(charSequence);
                }
            } else {
                builder.setMessage(stringBuilder.toString());
            }

            // The dismiss-only button, labelled with the setting_no text, exists only when the
            // update is not forced, so a forced update leaves just the upgrade button.
            if(needUpgrade&&!DVRServerDataManager.mIsDVRHasForceUpdate){
                builder.setPositiveButton(getResources().getString(R.string.setting_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            if (needUpgrade&&!mIsAutoOTA) {
                // The upgrade button, labelled with the setting_yes text, opens the settings page.
                // RY24 shows the device page and, without an OTA folder, hands off to the device
                // fragment's error flow; otherwise it checks SD status with false. Other models
                // open the settings info view.
                builder.setNegativeButton(getResources().getString(R.string.setting_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        mViewPager.setCurrentItem(PAGE_SETTNGS_POSITION);
                        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                            switchSettingPageFragment(true);
                            if (!mIsAutoOTA){
                                boolean isOTA = DVRServerDataManager.getInstance(getApplicationContext()).checkOTAFolderExist();
                                if (!isOTA) {
                                    mDeviceManagerFragment.launcherErrorActivityForSkipDialog();
                                    return;
                                }
                            }
                            mUpdateManager = new DVRUpdateManager(getApplicationContext(),MainActivity.this);
                            mUpdateManager.checkSDStatus(false);
                        } else {
                            mSettingsFragment.launchInfo();
                        }
                    }
                });
            }
            // Any dismissal chains to the calibration dialog when the DVR needs calibration.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (DVRInitialCommunication.DVR_NEED_CALIBRATED && !mIsAutoOTA) {
                        showDVRNeedCalibrationDialog();
                    }
                }
            });
            mDVRWarningDialog = builder.create();
            mDVRWarningDialog.show();
        } else {
            Log.d(TAG, "showDVRWarningDialog, no need to show dvr warning dialog");
        }
    }

    /**
     * A new dialog is built on each call and replaces the field. The button with the
     * positive-button text sends the calibration request, answered in requestFinish; the other
     * only closes. Showing is posted and skipped once the activity is finishing.
     */
    private void showDVRNeedCalibrationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.warning)
                .setTitle(R.string.dvr_gsensor_need_calibration_title);
        builder.setMessage(R.string.dvr_gsensor_need_calibration_message);
        builder.setNegativeButton(R.string.dvr_gsensor_need_calibration_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                String url = HttpRequestSetting.getGSensorCalibrationConfigurationUrl();
                mRequestManager.request(ACTION_GSENSOR_CALIBRATION, url);
            }
        });
        builder.setPositiveButton(R.string.dvr_gsensor_need_calibration_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
            }
        });
        mDVRNeedCalibrationDialog = builder.create();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mDVRNeedCalibrationDialog.show();
                }
            }
        });
    }

    /**
     * Stamps the time of the last SD error alert; a new cancelable dialog is created on each call.
     */
    public void showSdCardNeedFormatAlert() {
        LAST_SD_CARD_ERROR_DIALOG_SHOWED_TIME = System.currentTimeMillis();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_sd_abnormal);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Routes Wi-Fi and DVR broadcasts by action. Lost connections schedule MSG_WIFI_DISCONNECTED:
     * at once on the settings info page, after 3 s elsewhere, but only while communicating with
     * the DVR. Recording, update, reboot and TPMS actions update the preview or the disconnect
     * timer.
     */
    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = networkInfo.getState();
                Log.d(TAG, "WifiReceiver, NETWORK_STATE_CHANGED_ACTION, NET_STATE=" + state);
                if (state.equals(NetworkInfo.State.DISCONNECTED)) {
                    Log.d(TAG, "WifiReceiver, DISCONNECTED, mCommunicatingWithDVR=" + mCommunicatingWithDVR);
                    WifiConnectionManager mWifiConnectionManager = WifiConnectionManager.getInstance(getApplicationContext());
                    int pingWifiConnect = mWifiConnectionManager.pingWifiConnection(WifiConnectionManager.PING_DELAY_TIME_2,mWifiConnectionManager.getWifiIp());

                    // A ping result of 0 means the Wi-Fi IP still answers, so a brief DISCONNECTED
                    // state is ignored.
                    if (pingWifiConnect == 0) {
                        Log.d(TAG, "WifiReceiver, DISCONNECTED! wifi ping success, skip disconnect receive");
                        return;
                    } else {
                        Log.v(TAG, "WifiReceiver, DISCONNECTED! wifi ping fail!");
                    }

                    if (mViewPager.getCurrentItem() == PAGE_SETTNGS_POSITION && mSettingsFragment.isInfoMode()) {
                        Log.d(TAG, "WifiReceiver, DISCONNECTED at info page");
                        if (mDisconnectHandler != null) {
                            mDisconnectHandler.sendEmptyMessage(DisconnectHandler.MSG_WIFI_DISCONNECTED);
                        }
                    } else if (mCommunicatingWithDVR) {
                        if (mDisconnectHandler != null) {
                            mDisconnectHandler.sendEmptyMessageDelayed(DisconnectHandler.MSG_WIFI_DISCONNECTED, DisconnectHandler.DISCONNECTED_WAIT_TIME);
                        }
                    }
                } else if (state.equals(NetworkInfo.State.CONNECTING)) {
                    Log.d(TAG, "WifiReceiver, connected!");
                } else if (state.equals(NetworkInfo.State.CONNECTED)) {
                    mConnectionToDVRErrorDialogDismissedByUser = false;
                    if (lastPosition == PAGE_LIVE_POSITION) {
                        mPortraitPreviewFragment.onReConnected();
                    }
                }
            } else if (intent.getAction().equals("wifi_ip_disconnected")) {
                Log.d(TAG, "WifiReceiver, IP DISCONNECTED, mCommunicatingWithDVR=" + mCommunicatingWithDVR);
                if (mViewPager.getCurrentItem() == PAGE_SETTNGS_POSITION && mSettingsFragment.isInfoMode()) {
                    Log.d(TAG, "WifiReceiver, IP DISCONNECTED at info page");
                    if (mDisconnectHandler != null) {
                        mDisconnectHandler.sendEmptyMessage(DisconnectHandler.MSG_WIFI_DISCONNECTED);
                    }
                } else if (mCommunicatingWithDVR) {
                    if (mDisconnectHandler != null) {
                        mDisconnectHandler.sendEmptyMessageDelayed(DisconnectHandler.MSG_WIFI_DISCONNECTED, DisconnectHandler.DISCONNECTED_WAIT_TIME);
                    }
                }
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra defaults to disabled, so it is handled as Wi-Fi turned off and
                // disconnects at once.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (state == WifiManager.WIFI_STATE_DISABLED) {
                    Log.d(TAG, "WifiReceiver, wifi is disabled.");
                    if (mDisconnectHandler != null) {
                        mDisconnectHandler.sendEmptyMessage(DisconnectHandler.MSG_WIFI_DISCONNECTED);
                    }
                } else {
                    mWifiIsDisableDialogDismissedByUser = false;
                }
            } else if (intent.getAction().equals("com.privomex.jetcam2.sdwarning")) {
                Log.d(TAG, "onReceive, DVR_SD_ERROR_ACTION,");
                if (lastPosition == PAGE_LIVE_POSITION) {
                    mPortraitPreviewFragment.changeRecordingStatus(false);
                }
            } else if (intent.getAction().equals("com.privomex.jetcam2.modevideoon")) {
                Log.d(TAG, "onReceive, DVR_MODE_VIDEO_ON,");
                if (lastPosition == PAGE_LIVE_POSITION) {
                    mPortraitPreviewFragment.changeRecordingStatus(true);
                }
            } else if (intent.getAction().equals("com.privomex.jetcam2.modevideooff")) {
                Log.d(TAG, "onReceive, DVR_MODE_VIDEO_OFF,");
                if (lastPosition == PAGE_LIVE_POSITION) {
                    mPortraitPreviewFragment.changeRecordingStatus(false);
                }
            } else if (intent.getAction().equals("com.privomex.jetcam2.errornone")) {
                if (lastPosition == PAGE_LIVE_POSITION) {
                    if (DVRService.CURRENT_DVR_MODE.equals("11")) {
                        mPortraitPreviewFragment.changeRecordingStatus(true);
                    } else {
                        mPortraitPreviewFragment.changeRecordingStatus(false);
                    }
                }
            } else if (intent.getAction().equals("com.privomex.jetcam2.update")) {
                // Sets the update flag, then disconnects at once, so the error activity opens with
                // the "dvr_update" action.
                mDVRUpdate = true;
                if (mDisconnectHandler != null) {
                    mDisconnectHandler.sendEmptyMessage(DisconnectHandler.MSG_WIFI_DISCONNECTED);
                }
            } else if (intent.getAction().equals("com.privomex.jetcam2.reboot")) {
                Log.d(TAG, "ACTION DVR REBOOT");
                if (mDisconnectHandler != null) {
                    Log.d(TAG, "ACTION DVR REBOOT, is had message? = " + mDisconnectHandler.hasMessages(DisconnectHandler.MSG_WIFI_DISCONNECTED));
                    // Any pending disconnect is replaced by a 1 s one. Example: a Wi-Fi drop
                    // queues one for t=3 s; a reboot at t=0.5 s removes it and queues t=1.5 s.
                    mDisconnectHandler.removeMessages(DisconnectHandler.MSG_WIFI_DISCONNECTED);
                    mDisconnectHandler.sendEmptyMessageDelayed(DisconnectHandler.MSG_WIFI_DISCONNECTED, DisconnectHandler.REBOOT_DISCONNECTED_WAIT_TIME);
                }
            } else if (intent.getAction().equals("com.privomex.jetcam2.updatefail")) {
                Log.d(TAG, "DVR_UPDATE_FAIL");
                // Asks the DVR for its information with ACTION_GET_INFORMATION_RY24, whose handler
                // opens the device page, then deletes downloaded update files.
                mRequestManager.request(ACTION_GET_INFORMATION_RY24,HttpRequestCommand.getDVRInformation(DVRInitialCommunication.WIFI_IP_ADDRESS_ASCII, DVRInitialCommunication.getWifiIpAddress(MyApplication.getContext())));

                DVRServerDataManager.getInstance(getApplicationContext()).checkFileExistAndDelete();

            } else if (intent.getAction().equals("com.privomex.jetcam2.tpms.add_sensor")) {
                mPortraitPreviewFragment.notifyLiveTpmsOpen();
            } else if (intent.getAction().equals("com.privomex.jetcam2.tpms.change_vehicle")) {
                mPortraitPreviewFragment.notifyChangeTpmsVehicle();
            } else if (intent.getAction().equals("com.privomex.jetcam2.tpms.change_unit")) {
                mPortraitPreviewFragment.notifyChangeTpmsUnit();
            }
        }
    }

    /**
     * Only intents carrying the tire event ID list act; the TPMS page opens and shows a dialog for
     * those events.
     */
    public class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "NotificationReceiver, onReceive");
            ArrayList<Integer> mTireEvents = intent.getIntegerArrayListExtra("tpms_notification_id_click");
            if (mTireEvents != null) {
                Log.d(TAG, "mTireEvents.size = " + mTireEvents.size());
                launcherTPMSPageByNotification(mTireEvents);
            }
        }
    }

    /**
     * On "refresh_loc_frag" the playback fragment reloads its local file list.
     */
    private class SyncDoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("refresh_loc_frag")) {
                Log.d(TAG, "onReceive, ACTION_REFRESH_LOCAL_FRAGMENT, start refreshLocalFragment");
                mPlayBackFragment.refreshLocalFragment();
            }
        }
    }

    /**
     * One-shot: reruns the warning dialog with the DVR's own upgrade flag, without the OTA-file
     * check, then unregisters itself.
     */
    private class DVRWarningReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.privomex.jetcam2.warning")) {
                Log.d(TAG, "onReceive, DVR_WARNING_ACTION, check dvr warning");
                showDVRWarningDialog
                        (DVRService.DVR_INITIAL_COMMUNICATION_DVR_SD_NEED_FORMAT,
                                DVRService.DVR_INITIAL_COMMUNICATION_DVR_SD_NEED_REPLACE,
                                DVRService.DVR_INITIAL_COMMUNICATION_DVR_NEED_UPGRADE);

                unregisterDVRWarningReceiver();
            }
        }
    }

    private class RY24DVRSDCardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.privomex.jetcam2.ry24sdcarderror")) {
                Log.d(TAG, "onReceive, RY24DVRSDCardReceiver, check dvr warning");
                showSdCardNeedFormatAlert();
                unregisterRY24SDCardWarningReceiver();
            }
        }
    }

    /**
     * Only logs the init-done action.
     */
    private class InitialFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.privomex.jetcam2.initdone")) {
                Log.d(TAG, "onReceive, INITIAL_FINISH_ACTION");
            }
        }
    }

    /**
     * Registered in onResume and released in normalOnPauseHandling; the null check prevents a
     * second registration.
     */
    public void registerWifiReceiver() {
        Log.d(TAG, "registerWifiReceiver");
        if (mWifiReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("com.privomex.jetcam2.sdwarning");
            intentFilter.addAction("com.privomex.jetcam2.errornone");
            intentFilter.addAction("com.privomex.jetcam2.modevideoon");
            intentFilter.addAction("com.privomex.jetcam2.modevideooff");
            intentFilter.addAction("com.privomex.jetcam2.update");
            intentFilter.addAction("com.privomex.jetcam2.updatefail");
            intentFilter.addAction("com.privomex.jetcam2.reboot");
            intentFilter.addAction("com.privomex.jetcam2.tpms.add_sensor");
            intentFilter.addAction("com.privomex.jetcam2.tpms.change_vehicle");
            intentFilter.addAction("com.privomex.jetcam2.tpms.change_unit");
            intentFilter.addAction("wifi_ip_disconnected");
            mWifiReceiver = new WifiReceiver();
            ReceiverBroadcastController.registerReceiver(getApplicationContext(), mWifiReceiver, intentFilter);
        }
    }

    public void unregisterWifiReceiver() {
        Log.d(TAG, "unregisterWifiReceiver");
        if (mWifiReceiver != null) {
            ReceiverBroadcastController.unregisterReceiver(getApplicationContext(), mWifiReceiver);
            mWifiReceiver = null;
        }
    }

    private WifiReceiver mWifiReceiver;


    /**
     * setCurrentItem runs the TPMS branch of onPageSelected before the notification dialog opens.
     */
    public void launcherTPMSPageByNotification(ArrayList<Integer> tireEvents) {
        mViewPager.setCurrentItem(PAGE_TPMS_POSITION);
        mTpmsDetailFragment.showNotificationDialog(tireEvents);
    }


    /**
     * Stops the DVR service and opens the error activity with FLAG_ACTIVITY_NO_HISTORY so it
     * leaves no back-stack entry, then finishes this activity. The "dvr_update" action is added
     * only once after an update broadcast.
     */
    public void launchDVRConnectionErrorActivity() {
        stopService(new Intent(getApplicationContext(), DVRService.class));
        Intent dvrConnectionErrorIntent = new Intent(this, DVRConnectionErrorActivity.class);
        dvrConnectionErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (mDVRUpdate) {
            dvrConnectionErrorIntent.setAction("dvr_update");
            mDVRUpdate = false;
        }
        startActivity(dvrConnectionErrorIntent);
        finish();
    }

    public static void setBackArrowVisible(boolean visible) {
        mBackArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancel keeps the current page. OK switches to the tapped page and saves the checkbox with a
     * synchronous commit, so a ticked box makes later taps skip the dialog. The dismiss listener
     * clears the field so the touch listener can show a new dialog later.
     */
    private void showRecordingOffWarningDialog(int tag) {
        final int targetPagePos = tag;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View checkboxView = LayoutInflater.from(MainActivity.this).inflate(R.layout.checkbox_dialog, null);
        final CheckBox noShowAgain = (CheckBox) checkboxView.findViewById(R.id.skip);
        builder.setView(checkboxView);
        builder.setMessage(R.string.checkbox_dialog_msg_text);
        builder.setPositiveButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRecordingOffWarningDialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mViewPager.setCurrentItem(targetPagePos);

                SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
                editor.putBoolean(PREF_KEY_USER_KNOW_SWITCHING_PAGE_CAUSES_RECORDING_OFF, noShowAgain.isChecked());
                editor.commit();

                mRecordingOffWarningDialog.dismiss();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRecordingOffWarningDialog = null;
            }
        });

        mRecordingOffWarningDialog = builder.create();
        mRecordingOffWarningDialog.show();
    }

    /**
     * Returns the page set by the most recent completed onPageSelected, or live after a pause
     * reset.
     */
    public static int getViewPageCurrentPosition() {
        Log.d(TAG, "getViewPageCurrentPosition, lastPosition = " + lastPosition);
        return lastPosition;
    }

    /**
     * OK stops the running download, unlocks tabs and runs the normal back handling; Cancel closes
     * only.
     */
    private void showLeaveProcessDialog() {
        if (mLeaveProcessDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.trim_video_leave_error_msg);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    mPlayBackFragment.stopDownload();
                    enableTableLayout(true);
                    onBackPressed();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mLeaveProcessDialog = builder.create();
            mLeaveProcessDialog.setCancelable(false);
        }

        if (!mLeaveProcessDialog.isShowing()) {
            mLeaveProcessDialog.show();
        }
    }

    /**
     * Registered on every resume in both modes; the null check prevents a second registration.
     */
    private void registerNotificationReceiver() {
        Log.d(TAG, "registerNotificationReceiver");
        if (mNotificationReceiver == null) {
            IntentFilter tpmsNotification = new IntentFilter();
            tpmsNotification.addAction(ACTION_NOTIFICATION_SEND);
            mNotificationReceiver = new NotificationReceiver();
            ReceiverBroadcastController.registerReceiver(getApplicationContext(), mNotificationReceiver, tpmsNotification);
        }
    }

    private void unregisterNotificationReceiver() {
        Log.d(TAG, "unregisterNotificationReceiver");
        if (mNotificationReceiver != null) {
            ReceiverBroadcastController.unregisterReceiver(getApplicationContext(), mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }

    /**
     * Same jump as launchDVRConnectionErrorActivity, but it leaves the service running and never
     * adds the update action.
     */
    public void backToOfflineActivity() {
        Intent dvrConnectionErrorIntent = new Intent(this, DVRConnectionErrorActivity.class);
        dvrConnectionErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(dvrConnectionErrorIntent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown, keyCode = " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "onKeyDown, lastPosition = " + lastPosition);
            if (lastPosition == PAGE_PLAYBACK_POSITION) {
                Log.d(TAG, "onKeyDown, getTrimViewType = " + mPlayBackFragment.getTrimViewType());
                if (mPlayBackFragment.getTrimViewType() == 102) {
                    Log.d(TAG, "onKeyDown, show dialog");
                    showLeaveProcessDialog();
                    return true;
                }
            } else if (lastPosition == PAGE_TPMS_POSITION) {
                if (mTpmsDetailFragment.isPDFShowing()) {
                    mTpmsDetailFragment.closePDFView();
                    return true;
                } else if (mTpmsDetailFragment.isExChangeTireMode()) {
                    mTpmsDetailFragment.backToInfoMode();
                    return true;
                } else {
                    mTpmsDetailFragment.leaveTpmsPage();
                }
            } else if (lastPosition == PAGE_SETTNGS_POSITION) {
                // On settings, a device or LED page goes back to the settings info view, and an
                // open LED list closes first.
                if (isLauncherDeviceManagerPage) {
                    switchSettingPageFragment(false);
                    mSettingsFragment.launchInfo();
                    return true;
                }
                if (isLauncherLedPage) {
                    if (mLedFragment.getLedListIsShow()) {
                        mLedFragment.leaveLEDList();
                    } else {
                        switchSettingLED(false);
                        mSettingsFragment.launchInfo();
                    }
                    return true;
                }
                // In info mode an open license view resets with false; otherwise it resets with
                // true, since !resetActivity is true.
                if (mSettingsFragment.isInfoMode()) {
                    boolean resetActivity = false;
                    if (mSettingsFragment.isLicenseOpen()) {
                        mSettingsFragment.resetFragment(resetActivity);
                    } else {
                        mSettingsFragment.resetFragment(!resetActivity);
                    }
                    return true;
                }
            }
            // In local playback Back closes an open video; otherwise it goes to the offline
            // activity, and super.onKeyDown still runs afterwards.
            if(mLaunchLocalPlayback){
                if (mPlayBackFragment.isVideoViewShow()){
                    onBackPressed();
                    return true;
                }else {
                    backToOfflineActivity();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Skipped while finishing. Built once; the OK button opens this app's system details page,
     * where permissions can be granted by hand. Cancel dismisses and clears the field so the next
     * call builds a new dialog.
     */
    private void showNeedPermissionDialog() {
        if (!isFinishing()) {
            if (mNearbyPermissionDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getResources().getString(R.string.tpms_nearby_permossion_message));
                builder.setPositiveButton(getResources().getString(R.string.tpms_permossion_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "checkLocationPermission, delete click");
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        mNearbyPermissionDialog = null;
                    }
                });
                mNearbyPermissionDialog = builder.create();
                mNearbyPermissionDialog.setCancelable(false);
            }

            if (!mNearbyPermissionDialog.isShowing()) {
                mNearbyPermissionDialog.show();
            }
        }
    }
}
