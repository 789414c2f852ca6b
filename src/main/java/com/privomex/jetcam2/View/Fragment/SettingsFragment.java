/*
 * Drives the settings screen of a DVR app over HTTP: it lists setting menus from UIDisplaySource,
 * turns taps into setting requests, and keeps the DVR's current values in public static fields.
 * Reading the DVR's state is one chain of requests inside requestFinish, where each response is
 * parsed and then fires the next request, from parking mode through to the Wi-Fi password and, on
 * the RY24 model, speed-camera detection. A second panel shows the app and firmware versions, the
 * LED page, the device manager and the license page. Firmware update is a sequence: an SD-card
 * query, then a confirm dialog, then UpdateDVRFirmwareThread, with one shared dialog field reused
 * at each step. registerCallback must be called before option-setting requests start, because
 * those callbacks use mCallback without a null check.
 */
package com.privomex.jetcam2.View.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privomex.jetcam2.Adapter.SettingListAdapter;
import com.privomex.jetcam2.AppDialog.AppDialog;
import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.Beans.SettingMenu;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestCommand;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseCommand;
import com.privomex.jetcam2.HttpApi.HttpResponseSystem;
import com.privomex.jetcam2.Listener.OnSettingCompleteListener;
import com.privomex.jetcam2.Log.AppLog;
import com.privomex.jetcam2.Model.UIDisplaySource;
import com.privomex.jetcam2.NewView.UpdateDVRFirmwareThread;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Setting.OptionSetting;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.List;

/**
 * Acts as the fragment, as the HTTP callback for every request it sends through mRequestManager,
 * and as the firmware thread's callback for closing its dialog.
 */
public class SettingsFragment extends Fragment implements FragmentLifecycle, HttpRequestManager.requestCallback,
        UpdateDVRFirmwareThread.UpdateFirmwareCallback {
    private static final String TAG = "SettingsFragment";
    private ListView mSettingListView;
    private SettingListAdapter settingListAdapter;
    /**
     * The list currently shown; it is swapped between the top-level list (4) and a sub-list as the
     * user moves in and out of sub-settings.
     */
    private List<SettingMenu> settingMenuList;
    private Handler mHandler;
    private boolean mFirstSetSettings = true;

    /**
     * Action codes for the read chain in requestFinish; each code names the response being handled
     * and so picks which request comes next.
     */
    private static final int ACTION_GET_PARKINGMODE_SETTINGS = 1000;
    private static final int ACTION_GET_SOUND_SETTINGS = 1001;
    private static final int ACTION_GET_RECORD_AND_VIDEO_SETTINGS_ = 1002;
    private static final int ACTION_GET_GSENSOR_SETTINGS = 1003;
    private static final int ACTION_GET_LANGUAGE_SETTINGS = 1004;
    private static final int ACTION_GET_WIFI_SSID = 1005;
    private static final int ACTION_GET_WIFI_PASSWORD = 1006;
    private static final int ACTION_GET_SPEED_CAMERA_DETECTION = 1007;
    /**
     * Action codes 0 to 2 sit below the menu category numbers 4 to 13, which doSettingCommand also
     * passes as action codes, so the two ranges do not overlap.
     */
    private static final int ACTION_SYSTEM_QUERY_SD_CARD_ISSUE = 0;
    private static final int ACTION_UPDATE = 1;
    private static final int ACTION_RESET_FTP = 2;

    /**
     * Two-digit codes sent to and read from the DVR for language and speed-camera mode.
     */
    public static final String ENGLISH = "00";
    public static final String CHINESE = "01";
    public static final String SPEED_OFF = "00";
    public static final String SPEED_VOICE = "01";
    public static final String SPEED_SOUND = "02";

    /**
     * Static so that the static getDvrSettingsStatus can send requests; it is only valid after
     * onCreateView has assigned it.
     */
    private static HttpRequestManager mRequestManager;
    /**
     * Public static cache of the DVR's parking-mode parameters. Every parking request sends all
     * six, so each must hold the DVR's current value before a single one is changed.
     */
    public static boolean mParkingModeEnabled = false;
    public static int mParkingModeGSensorLevel = 3;
    public static int mParkingModeLoopTime = 10;
    public static int mParkingByPassTime = 60;
    public static String mParkingModeStartRecordVoltage = "10.5";
    public static boolean mParkingModeTriggerNotify = true;

    /**
     * Sound, recording and G-sensor values, filled by the response parsers and overwritten by
     * doSettingCommand before a change is sent.
     */
    public static boolean mBootUpSound = true;
    public static int mSoundLevel = 3;
    public static boolean mRecordSound = true;
    public static int mRecordLoopTime = 1;
    public static boolean mResolution720p = false;

    public static int mGSensorLevel = 3;
    public static boolean mGSensorTriggerSound = true;
    public static String mLanguage = "00";
    /**
     * Filled from the Wi-Fi read requests; the SSID is trimmed and the password is never logged.
     */
    public static String mWifiSsid = "";
    public static String mWifiPassword = "";
    public static String mSpeedType = SPEED_OFF;

    //subsettings
    public static final int[] subsettingTitles = {
            R.string.setting_loop_record_time,
            R.string.setting_warning_voice,
            R.string.setting_language,
            R.string.setting_speed_camera_detection,
            R.string.setting_gsensor_sensitivity,
            R.string.setting_parking_record_sensitivity,
            R.string.setting_parking_record_time,
            R.string.setting_parking_mode_bypass_time
    };
    /**
     * Must stay the same length and order as subsettingTitles: entry i is the list id that opens
     * for title i. For example, setting_language at index 2 opens list 12, and doSettingCommand's
     * case 12 sends the choices made there.
     */
    public static final int[] subsettingCatogories = {
            5,
            7,
            12,
            13,
            8,
            9,
            10,
            11
    };
    private TextView tvAppVersion;

    /**
     * Static position in the top-level list, saved on entering a sub-list so that returning can
     * scroll back to it; 0 means there is nothing to restore.
     */
    private static int mBackPosition = 0;
    /**
     * One dialog field is shared by the SD-card warning, the update confirmation, the uploading
     * dialog and the result dialog, so each step dismisses or replaces whatever is showing.
     */
    private Dialog mUpdateDVRFirmwareDialog = null;

    //DVR update
    private static final String DVR_FIRMWARE_UPDATE_FILE_NAME = "SPHOST.BRN";
    private static final String LOCAL_DVR_FIRMWARE_UPDATE_FILE_DIR = "dvr_firmware";
    /**
     * Firmware version bundled with the app, chosen per DVR model in onCreateView and put into the
     * update confirmation text.
     */
    private String mCurrentVersion;
    private UpdateDVRFirmwareThread mUpdateDVRFirmwareThread;
    private ImageView mInfoBtn;
    private ScrollView mInfoLayout;
    private TextView tvLedIntroduceTitle;
    private Button ledIntroduceBtn;
    private Button tvAppVersionUpdateBtn;
    private TextView tvFWVersion;
    private Button tvFWVersionUpdateBtn;
    private View convertView;

    public boolean isInfoMode() {
        return mIsInfoMode;
    }

    /**
     * True while the info panel is shown instead of the settings list; set by launchInfo and
     * cleared by resetFragment(true) and onPauseFragment.
     */
    private boolean mIsInfoMode = false;

    private RelativeLayout mSettingsLayout;
    private RelativeLayout mLedLayout;
    private RelativeLayout mUpdateFwLayout;
    public static boolean mRearCamMirroring = true;
    public static String mSettingMirroringPrefKey = "isRearCamMirroring";
    private Button mBtnDeviceManager;
    private RelativeLayout mDeviceManagerLayout;
    private Button tvLicenseInfoBtn;
    private WebView mWebLicense;

    /**
     * Implemented by the host so the fragment can block the tab layout during option requests and
     * open the device-manager and LED pages.
     */
    public interface SettingPageCallback {
        void enableTableLayout(boolean enable);
        void launcherDeviceManager();
        void launcherLedPage();
    }

    private SettingPageCallback mCallback;
    /**
     * Builds the list and info panels, wires their buttons, and fills the version labels from the
     * package info and the DVR version read earlier by DVRInitialCommunication.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        mSettingListView = (ListView) view.findViewById(R.id.setting_list_view);
        // When the DVR reports a camera issue, a quit dialog is shown and the view is returned
        // before the request manager, adapter or any layout field is set, so the methods that use
        // them cannot run on this instance.
        if ( DVRService.CURRENT_DVR_HAS_CAMERA_ISSUE ) {
            AppDialog.showDialogQuit(getContext(), R.string.message_reconnect_failed);
            return view;
        }

        mRequestManager = new HttpRequestManager(this);

        // List id 4 is the top-level settings menu; the sub-lists use the ids in
        // subsettingCatogories.
        settingMenuList = UIDisplaySource.getinstance().getList(4);
        mHandler = new Handler();
        settingListAdapter = new SettingListAdapter(getActivity(), settingMenuList, mHandler,
                new SettingListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Taps are ignored, with a toast, until initial communication with the DVR
                        // has succeeded, so no setting request is sent to a DVR whose state was
                        // never read.
                        if ( !DVRService.DVR_INITIAL_COMMUNICATION_SUCCESS ) {
                            MyToast.show(getActivity(), R.string.no_content_syncing_fail_dvr_is_invalid_init);
                        } else {
                            showSettingDialog(position);
                        }
                    }
                });
        mSettingListView.setAdapter(settingListAdapter);

        mSettingsLayout = (RelativeLayout)view.findViewById(R.id.settings_layout);
        mInfoLayout = (ScrollView)view.findViewById(R.id.info_layout);
        mLedLayout = (RelativeLayout)view.findViewById(R.id.led_layout);

        mInfoBtn = (ImageView)view.findViewById(R.id.image_info);
        mInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Click info button");
                launchInfo();
            }
        });

        // When the app's DVR flag is false, the three info-panel images are switched to the _jet
        // drawables.
        if(!MyApplication.isVolvoDVR){
            ((ImageView)view.findViewById(R.id.image_led_introduce)).setImageResource(R.drawable.led_intro_jet);
            ((ImageView)view.findViewById(R.id.image_update_fw)).setImageResource(R.drawable.bg_img_local_album_jet);
            ((ImageView)view.findViewById(R.id.image_update_app)).setImageResource(R.drawable.bg_img_app_version_jet);
        }

        tvAppVersion = view.findViewById(R.id.text_app_version);
        tvAppVersionUpdateBtn = view.findViewById(R.id.button_update_app);
        // The app-update button is always disabled here; nothing else in this class enables it.
        tvAppVersionUpdateBtn.setEnabled(false);
        tvFWVersion = view.findViewById(R.id.text_fw_version);
        tvFWVersionUpdateBtn = view.findViewById(R.id.update_dvr_firmware_btn);

        tvLedIntroduceTitle =  view.findViewById(R.id.txt_led_introduce_title);
        ledIntroduceBtn =  view.findViewById(R.id.led_introduce_button);
        ledIntroduceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.launcherLedPage();
            }
        });

        mUpdateFwLayout = view.findViewById(R.id.update_fw_layout);
        mDeviceManagerLayout = (RelativeLayout) view.findViewById(R.id.device_manger_layout);
        mBtnDeviceManager = view.findViewById(R.id.devices_btn);
        mBtnDeviceManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null) {
                    Log.d(TAG, "click, launcherDeviceManager");
                    mCallback.launcherDeviceManager();
                }
            }
        });

        mWebLicense = (WebView) view.findViewById(R.id.web_view_license);
        // The bundled license page is loaded now but stays hidden until the open-source button
        // makes the WebView visible; closeLicense hides it again.
        mWebLicense.loadUrl("file:///android_asset/license.html");
        tvLicenseInfoBtn = (Button) view.findViewById(R.id.button_open_source);
        tvLicenseInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebLicense.setVisibility(View.VISIBLE);
            }
        });

        mRequestManager = new HttpRequestManager(this);
        // Registers for start and done events of option-setting requests, which block and unblock
        // the host's tab layout.
        OptionSetting.getInstance().registerCallback(mOptionSettingCallback);

        // Picks which bundled firmware version to offer by model, so that RY24 and the other
        // models are compared against their own firmware.
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            mCurrentVersion = getResources().getString(R.string.dvr_ry24_firmware_version);
        } else {
            mCurrentVersion = getResources().getString(R.string.dvr_firmware_version);
        }

        try {

            // GET_ACTIVITIES is only a flag for the lookup; just versionName is used. The label
            // becomes "App Version  " plus versionName, and a null versionName prints as "null"
            // through string concatenation.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                String AppName = "APP Version  " + info.versionName ;
                String AppVersion = info.versionName;

                if (AppName == null)
                    AppName = "null";
                if (AppVersion == null)
                    AppVersion = "null";
                AppName = "App Version  " + AppVersion;
                tvAppVersion.setText(AppName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.d(TAG, e.toString());
        }

        // An empty DVR version shows "Invalid" and leaves the update button as set in the layout,
        // without a click listener.
        if(TextUtils.isEmpty(DVRInitialCommunication.DVR_VERSION)) {
            Log.e(TAG, "DVRInitialCommunication.DVR_VERSION is invalid!!");
            tvFWVersion.setText("Invalid");
        } else {
            tvFWVersion.setText("DVR Version  "+DVRInitialCommunication.DVR_VERSION);
            // The update button works only when the DVR flagged that its firmware needs updating;
            // a tap then starts with the SD-card check rather than the upload.
            if (DVRInitialCommunication.DVR_NEED_UPDATE) {
                tvFWVersionUpdateBtn.setEnabled(true);
                tvFWVersionUpdateBtn.setText(R.string.update_to_the_latest_version);
                tvFWVersionUpdateBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        checkSDStatus();
                    }
                });
            } else {
                tvFWVersionUpdateBtn.setEnabled(false);
                tvFWVersionUpdateBtn.setText(R.string.update_to_the_latest_version_already);
                tvFWVersionUpdateBtn.setOnClickListener(null);
            }
        }

        return view;
    }

    /**
     * Handles a tap on item position: it registers a listener that reloads the top-level list when
     * an OptionSetting dialog completes, sends the matching setting command, and then moves in or
     * out of a sub-list.
     */
    public void showSettingDialog(int position) {
        if (settingMenuList != null && settingMenuList.size() >0) {
            OptionSetting.getInstance().addSettingCompleteListener(new OnSettingCompleteListener() {

                @Override
                public void settingTimeLapseModeComplete(int curMode) {
                }

                @Override
                public void settingVideoSizeComplete() {
                    AppLog.d(TAG, "settingVideoSizeComplete curMode= ???");
                }

                @Override
                public void onOptionSettingComplete() {
                    settingMenuList = UIDisplaySource.getinstance().getList(4);
                    settingListAdapter.notifyDataSetChanged();
                }
            });

            // The command must run before checkSubSettings, because both read
            // settingMenuList.get(position) and checkSubSettings may replace the list.
            doSettingCommand(position);
            checkSubSettings(position);
        }
    }

    /**
     * Moves between the top-level list and a sub-list depending on the tapped item. An item whose
     * name is one of subsettingTitles and whose value is the empty literal opens the matching
     * sub-list and shows the back arrow. An item whose value is "subSetting" returns to list 4 and
     * restores the saved position. Anything else leaves the list unchanged.
     */
    private void checkSubSettings(int position) {
        for (int i = 0; i < subsettingTitles.length; i++) {
            // The name is compared by int resource id, and the value is compared with == against
            // the literal.
            if (settingMenuList.get(position).name == subsettingTitles[i] && settingMenuList.get(position).value == ""){
                MainActivity.setBackArrowVisible(true);
                mInfoBtn.setVisibility(View.GONE);
                settingMenuList = UIDisplaySource.getinstance().getList(subsettingCatogories[i]);
                settingListAdapter.notifyDataSetChanged();
                mBackPosition = position;
                return;
            }
            // This test does not depend on i, so a "subSetting" item that failed the first title
            // test returns on the first pass of the loop.
            if (settingMenuList.get(position).value == "subSetting") {
                MainActivity.setBackArrowVisible(false);
                mInfoBtn.setVisibility(View.VISIBLE);
                settingMenuList = UIDisplaySource.getinstance().getList(4);
                settingListAdapter.notifyDataSetChanged();
                // Position 0 is both the default and the reset value, so returning to the first
                // row skips the scroll, which is already at the top.
                if (mBackPosition > 0) {
                    mSettingListView.setSelection(mBackPosition);
                    mBackPosition = 0;
                }
                return;
            }
        }
    }
    /**
     * Returns to the top-level list the same way as the "subSetting" branch, then shows a loading
     * dialog. That dialog closes when the language response in the read chain arrives, or on any
     * request failure other than the SD-card query.
     */
    public void resetListItem(){
        MainActivity.setBackArrowVisible(false);
        mInfoBtn.setVisibility(View.VISIBLE);
        settingMenuList = UIDisplaySource.getinstance().getList(4);
        settingListAdapter.notifyDataSetChanged();
        if (mBackPosition > 0) {
            mSettingListView.setSelection(mBackPosition);
            mBackPosition = 0;
        }
        MyProgressDialog.showProgressDialog(getContext(), R.string.loading);
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.e(TAG, "[SettingsFragment] onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "[SettingsFragment] onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e(TAG, "[SettingsFragment] onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.e(TAG, "[SettingsFragment] onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "[SettingsFragment] onDestroy");

        // Dismissed here so that no firmware dialog stays on screen once the fragment is
        // destroyed.
        if ( mUpdateDVRFirmwareDialog != null ) {
            mUpdateDVRFirmwareDialog.dismiss();
            mUpdateDVRFirmwareDialog = null;
        }

        if (mCallback != null) {
            mCallback = null;
        }

    }

    /**
     * Called by the host when the user leaves this page, so the page comes back in list mode.
     */
    @Override
    public void onPauseFragment() {
        mIsInfoMode = false;    // reset info mode
    }

    /**
     * Each return to this page shows the settings list and hides the info, LED and license views.
     */
    @Override
    public void onResumeFragment() {
        resetFragment(true);
    }

    /**
     * Lets the host check whether the license WebView is open, for example before it handles back,
     * and close it with closeLicense.
     */
    public boolean isLicenseOpen() {
        return (mWebLicense.getVisibility() == View.VISIBLE);
    }

    public void closeLicense() {
        mWebLicense.setVisibility(View.GONE);
    }
    /**
     * true shows the settings list and leaves info mode. false shows the info panel with the
     * model's OTA layout, but does not hide the settings layout or set mIsInfoMode. Both branches
     * hide the LED layout and the license.
     */
    public void resetFragment(boolean isSetting) {
        Log.d(TAG, "resetFragment");
        if (isSetting) {
            Log.d(TAG, "resetFragment, reset to settings");
            mIsInfoMode = false;
            mSettingsLayout.setVisibility(View.VISIBLE);
            mInfoLayout.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "resetFragment, reset to info");
            changeOTAFlow();
            mInfoLayout.setVisibility(View.VISIBLE);
        }
        mLedLayout.setVisibility(View.GONE);
        closeLicense();

    }

    public void notifyDataSetChange() {
        settingListAdapter.notifyDataSetChanged();
    }


    /**
     * Blocks the host's tab layout while an OptionSetting request runs. Only the SD-format action
     * unblocks it, after a delay, and reports success.
     */
    private final OptionSetting.OptionSettingCallback mOptionSettingCallback = new OptionSetting
            .OptionSettingCallback() {

        @Override
        public void settingRequestStart(int action) {
            Log.d(TAG, "OptionSettingCallback, settingRequestStart, action = " + action);
            // mCallback is not null-checked here, so registerCallback must be called before an
            // option request starts.
            mCallback.enableTableLayout(false);
        }

        @Override
        public void settingRequestDone(int action) {
            Log.d(TAG, "OptionSettingCallback, settingRequestDone, action = " + action);

            // 1008: SD card format request
            if(action == 1008) {
                // Waits 4000 ms before unblocking, closing the progress dialog and toasting. The
                // Runnable checks mCallback and getContext because the fragment may be destroyed
                // or detached by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.enableTableLayout(true);
                        }
                        MyProgressDialog.closeProgressDialog();
                        if (getContext() != null) {
                            MyToast.show(getContext(), R.string.setting_format_sd_card_success);
                        }
                    }
                }, 4000);
            }

        }
    };



    /**
     * Sends the change for the tapped item. titleId is the list id the item belongs to (4 or one
     * of subsettingCatogories), and name is the item's string resource, which picks the value. The
     * static cache is set before the request, so a failed request leaves the new value cached and
     * only shows a toast.
     */
    private void doSettingCommand(int position) {

        int titleId = settingMenuList.get(position).titleId;
        int name = settingMenuList.get(position).name;
        Log.d(TAG, "doSettingCommand titleId = "+titleId+", name = "+name+", value = "+ settingMenuList.get(position).value);

            switch (titleId) {
                // The top-level list's own options are handled by OptionSetting's dialog and not
                // sent from here.
                case 4:
                    OptionSetting.getInstance().showSettingDialog(name, getActivity());
                    break;
                // Loop recording length: the one, two and three minute items send "01", "02" and
                // "03"; other names in this list send nothing.
                case 5:
                    switch (name) {
                        case R.string.setting_one_min:
                            mRecordLoopTime = 1;
                            // The category number is used as the action code; requestFinish has no
                            // case for 5 to 13, so success has no follow-up, while failure reaches
                            // requestFail's toast.
                            mRequestManager.request(5,
                                    HttpRequestSetting.getRecordingTimeSettingUrl("01"));
                            break;
                        case R.string.setting_two_min:
                            mRecordLoopTime = 2;
                            mRequestManager.request(5,
                                    HttpRequestSetting.getRecordingTimeSettingUrl("02"));
                            break;
                        case R.string.setting_three_min:
                            mRecordLoopTime = 3;
                            mRequestManager.request(5,
                                    HttpRequestSetting.getRecordingTimeSettingUrl("03"));
                            break;
                    }
                    break;

                // Resolution: "00" is high and "01" is standard, with mResolution720p true for
                // standard.
                case 6:
                    switch (name) {
                        case R.string.setting_high:
                            mResolution720p = false;
                            mRequestManager.request(6,
                                    HttpRequestSetting.getRecorderResolutionSettingUrl("00"));
                            break;
                        case R.string.setting_standard:
                            mResolution720p = true;
                            mRequestManager.request(6,
                                    HttpRequestSetting.getRecorderResolutionSettingUrl("01"));
                            break;
                    }
                    break;
                // Sound level 0 to 5, with 0 labelled off.
                case 7:
                    switch (name) {
                    case R.string.setting_zero_off:
                        mSoundLevel = 0;
                        mRequestManager.request(7,
                                HttpRequestSetting.getBootupSoundAndSoundLevelUrl(0));
                        break;
                    case R.string.setting_one:
                        mSoundLevel = 1;
                        mRequestManager.request(7,
                                HttpRequestSetting.getBootupSoundAndSoundLevelUrl(1));
                        break;
                    case R.string.setting_two:
                        mSoundLevel = 2;
                        mRequestManager.request(7,
                                HttpRequestSetting.getBootupSoundAndSoundLevelUrl(2));
                        break;
                    case R.string.setting_three:
                        mSoundLevel = 3;
                        mRequestManager.request(7,
                                HttpRequestSetting.getBootupSoundAndSoundLevelUrl(3));
                        break;
                    case R.string.setting_four:
                        mSoundLevel = 4;
                        mRequestManager.request(7,
                                HttpRequestSetting.getBootupSoundAndSoundLevelUrl(4));
                        break;
                    case R.string.setting_five:
                        mSoundLevel = 5;
                        mRequestManager.request(7,
                                HttpRequestSetting.getBootupSoundAndSoundLevelUrl(5));
                        break;
                }
                    break;
                // G-sensor level 1 to 5, sent with the current trigger-sound flag so that flag
                // stays the same on the DVR.
                case 8:
                    switch (name) {
                        case R.string.setting_one:
                            mGSensorLevel = 1;
                            mRequestManager.request(8,
                                    HttpRequestSetting.getGSensorValueUrl(mGSensorTriggerSound, 1));
                            break;
                        case R.string.setting_two:
                            mGSensorLevel = 2;
                            mRequestManager.request(8,
                                    HttpRequestSetting.getGSensorValueUrl(mGSensorTriggerSound, 2));
                            break;
                        case R.string.setting_three:
                            mGSensorLevel = 3;
                            mRequestManager.request(8,
                                    HttpRequestSetting.getGSensorValueUrl(mGSensorTriggerSound, 3));
                            break;
                        case R.string.setting_four:
                            mGSensorLevel = 4;
                            mRequestManager.request(8,
                                    HttpRequestSetting.getGSensorValueUrl(mGSensorTriggerSound, 4));
                            break;
                        case R.string.setting_five:
                            mGSensorLevel = 5;
                            mRequestManager.request(8,
                                    HttpRequestSetting.getGSensorValueUrl(mGSensorTriggerSound, 5));
                            break;
                    }
                    break;
                // Parking G-sensor level. The request carries the full parking parameter set, so
                // the loop time, voltage, notify flag and bypass time must already hold the DVR's
                // values loaded by getParkingModeResponse.
                case 9:
                    switch (name) {
                        case R.string.setting_one:
                            mParkingModeGSensorLevel = 1;
                            mRequestManager.request(9,
                                    HttpRequestSetting.getParkingModeUrl(mParkingModeEnabled,
                                            mParkingModeLoopTime, mParkingModeStartRecordVoltage,
                                            mParkingModeGSensorLevel, mParkingModeTriggerNotify,
                                            mParkingByPassTime));
                            break;
                        case R.string.setting_two:
                            mParkingModeGSensorLevel = 2;
                            mRequestManager.request(9,
                                    HttpRequestSetting.getParkingModeUrl(mParkingModeEnabled,
                                            mParkingModeLoopTime, mParkingModeStartRecordVoltage,
                                            mParkingModeGSensorLevel, mParkingModeTriggerNotify,
                                            mParkingByPassTime));
                            break;
                        case R.string.setting_three:
                            mParkingModeGSensorLevel = 3;
                            mRequestManager.request(9,
                                    HttpRequestSetting.getParkingModeUrl(mParkingModeEnabled,
                                            mParkingModeLoopTime, mParkingModeStartRecordVoltage,
                                            mParkingModeGSensorLevel, mParkingModeTriggerNotify,
                                            mParkingByPassTime));
                            break;
                        case R.string.setting_four:
                            mParkingModeGSensorLevel = 4;
                            mRequestManager.request(9,
                                    HttpRequestSetting.getParkingModeUrl(mParkingModeEnabled,
                                            mParkingModeLoopTime, mParkingModeStartRecordVoltage,
                                            mParkingModeGSensorLevel, mParkingModeTriggerNotify,
                                            mParkingByPassTime));
                            break;
                        case R.string.setting_five:
                            mParkingModeGSensorLevel = 5;
                            mRequestManager.request(9,
                                    HttpRequestSetting.getParkingModeUrl(mParkingModeEnabled,
                                            mParkingModeLoopTime, mParkingModeStartRecordVoltage,
                                            mParkingModeGSensorLevel, mParkingModeTriggerNotify,
                                            mParkingByPassTime));
                            break;
                    }
                    break;
                // Parking recording length in seconds; the half-minute item maps to 30 seconds.
                case 10:
                    switch (name) {
                        case R.string.setting_ten_sec:
                            mParkingModeLoopTime = 10;
                            mRequestManager.request(10,
                                    HttpRequestSetting.getParkingModeUrl(mParkingModeEnabled,
                                            mParkingModeLoopTime, mParkingModeStartRecordVoltage,
                                            mParkingModeGSensorLevel, mParkingModeTriggerNotify,
                                            mParkingByPassTime));
                            break;
                        case R.string.setting_sixty_sec:
                            mParkingModeLoopTime = 60;
                            mRequestManager.request(10,
                                    HttpRequestSetting.getParkingModeUrl(mParkingModeEnabled,
                                            mParkingModeLoopTime, mParkingModeStartRecordVoltage,
                                            mParkingModeGSensorLevel, mParkingModeTriggerNotify,
                                            mParkingByPassTime));
                            break;
                        case R.string.setting_half_min:
                            mParkingModeLoopTime = 30;
                            mRequestManager.request(10,
                                    HttpRequestSetting.getParkingModeUrl(mParkingModeEnabled,
                                            mParkingModeLoopTime, mParkingModeStartRecordVoltage,
                                            mParkingModeGSensorLevel, mParkingModeTriggerNotify,
                                            mParkingByPassTime));
                            break;
                    }
                    break;
                // Parking bypass time in seconds, stored as 60, 180 or 300 for the one, three and
                // five minute items.
                case 11:
                    switch (name) {
                        case R.string.setting_one_min:
                            mParkingByPassTime = 60;
                            mRequestManager.request(11,
                                    HttpRequestSetting.getParkingModeUrl(mParkingModeEnabled,
                                            mParkingModeLoopTime, mParkingModeStartRecordVoltage,
                                            mParkingModeGSensorLevel, mParkingModeTriggerNotify,
                                            mParkingByPassTime));
                            break;
                        case R.string.setting_three_min:
                            mParkingByPassTime = 180;
                            mRequestManager.request(11,
                                    HttpRequestSetting.getParkingModeUrl(mParkingModeEnabled,
                                            mParkingModeLoopTime, mParkingModeStartRecordVoltage,
                                            mParkingModeGSensorLevel, mParkingModeTriggerNotify,
                                            mParkingByPassTime));
                            break;
                        case R.string.setting_five_min:
                            mParkingByPassTime = 300;
                            mRequestManager.request(11,
                                    HttpRequestSetting.getParkingModeUrl(mParkingModeEnabled,
                                            mParkingModeLoopTime, mParkingModeStartRecordVoltage,
                                            mParkingModeGSensorLevel, mParkingModeTriggerNotify,
                                            mParkingByPassTime));
                            break;
                    }
                    break;
                // Language code "00" for English or "01" for Chinese, which getLanguageResponse
                // also reads back.
                case 12:
                    switch (name) {
                        case R.string.setting_english:
                            mLanguage = ENGLISH;
                            mRequestManager.request(12,
                                    HttpRequestSetting.getLanguageUrl(mLanguage));
                            break;
                        case R.string.setting_chinese:
                            mLanguage = CHINESE;
                            mRequestManager.request(12,
                                    HttpRequestSetting.getLanguageUrl(mLanguage));
                            break;
                    }
                    break;
                // Speed-camera detection mode "00", "01" or "02"; the current mode is only read
                // back on the RY24 model.
                case 13:
                    switch (name) {
                        case R.string.setting_speed_camera_detection_off:
                            mSpeedType = SPEED_OFF;
                            mRequestManager.request(13,
                                    HttpRequestSetting.setSpeedCameraDetection(mSpeedType));
                            break;

                        case R.string.setting_speed_camera_detection_voice:
                            mSpeedType = SPEED_VOICE;
                            mRequestManager.request(13,
                                    HttpRequestSetting.setSpeedCameraDetection(mSpeedType));
                            break;

                        case R.string.setting_speed_camera_detection_sound_effects:
                            mSpeedType = SPEED_SOUND;
                            mRequestManager.request(13,
                                    HttpRequestSetting.setSpeedCameraDetection(mSpeedType));
                            break;
                    }
                    break;

            }
        }

    /**
     * Starts the chain of reads that refreshes every cached DVR value; requestFinish sends each
     * later request. It depends on mRequestManager being set, so it can only run after an
     * instance's onCreateView has passed the camera-issue check.
     */
    public static void getDvrSettingsStatus() {
        Log.d(TAG, "getDvrSettingsStatus");

        mRequestManager.request(ACTION_GET_PARKINGMODE_SETTINGS,
                HttpRequestCommand.getParkingModeRelativeParametersUrl());
        // A fresh read resets the saved list position, so returning to the top-level list does not
        // scroll to an old row.
        mBackPosition = 0;
    }


    /**
     * Receives every successful response. The SD-card query goes to the firmware flow; all other
     * actions are parsed and, in the read chain, fire the next read.
     */
    @Override
    public void requestFinish(int action, String response) {
        // the Wi-Fi password response is not written to the log
        Log.d(TAG, "requestFinish action = "+action+", response = "
                + (action == ACTION_GET_WIFI_PASSWORD ? "<hidden>" : response));

        HttpResponseCommand httpResponseCommand = new HttpResponseCommand(response);
        // Every response except the SD-card query is wrapped as a command response before the
        // switch; codes without a case are ignored.
        if (action != ACTION_SYSTEM_QUERY_SD_CARD_ISSUE) {
            switch (action) {
                // The order of the chain is parking, sound, record/video, G-sensor, language,
                // SSID, password, then speed camera only on RY24. A failure anywhere stops the
                // chain because requestFail sends nothing further.
                case ACTION_GET_PARKINGMODE_SETTINGS:
                    getParkingModeResponse(httpResponseCommand);
                    mRequestManager.request(ACTION_GET_SOUND_SETTINGS,
                            HttpRequestCommand.getSoundRelativeParametersUrl());
                    break;

                case ACTION_GET_SOUND_SETTINGS:
                    getSoundResponse(httpResponseCommand);
                    mRequestManager.request(ACTION_GET_RECORD_AND_VIDEO_SETTINGS_,
                            HttpRequestCommand.getRecordAndVideoStatusUrl());
                    break;

                case ACTION_GET_RECORD_AND_VIDEO_SETTINGS_:
                    getRecordAndVideoResponse(httpResponseCommand);
                    mRequestManager.request(ACTION_GET_GSENSOR_SETTINGS,
                            HttpRequestCommand.getGSensorRelativeParametersUrl());
                    break;

                case ACTION_GET_GSENSOR_SETTINGS:
                    getGSensorResponse(httpResponseCommand);
                    mRequestManager.request(ACTION_GET_LANGUAGE_SETTINGS,
                            HttpRequestCommand.getLanguage());
                    break;

                // The list is refreshed and the loading dialog closed after language, so the Wi-Fi
                // reads that follow run without a dialog.
                case ACTION_GET_LANGUAGE_SETTINGS:
                    getLanguageResponse(httpResponseCommand);
                    mRequestManager.request(ACTION_GET_WIFI_SSID, HttpRequestCommand.getWifiSsid());
                    settingListAdapter.notifyDataSetChanged();
                    MyProgressDialog.closeProgressDialog();
                    break;

                case ACTION_GET_WIFI_SSID:
                    getWifiSsidResponse(httpResponseCommand);
                    mRequestManager.request(ACTION_GET_WIFI_PASSWORD, HttpRequestCommand.getWifiPassword());
                    break;

                // The password response ends the chain except on RY24, which adds the speed-camera
                // read.
                case ACTION_GET_WIFI_PASSWORD:
                    getWifiPasswordResponse(httpResponseCommand);
                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                        mRequestManager.request(ACTION_GET_SPEED_CAMERA_DETECTION,
                                HttpRequestSetting.getSpeedCameraDetection());
                    }
                    break;
                case ACTION_GET_SPEED_CAMERA_DETECTION:
                    getSpeedCameraDetection(httpResponseCommand);
                    break;
                default:
                    break;
            }

        } else {
            // Any code other than "00" dismisses the shared dialog and shows the DVR's message for
            // that SD-card issue instead of starting the update.
            HttpResponseSystem mHttpResponseSystem = new HttpResponseSystem(response);
            final String currentSdCardIssueType = mHttpResponseSystem.getSdCardIssueType();

            // "00": no SD card issue
            if ( "00".equals(currentSdCardIssueType ) ) {
                updateDVRFirmware();
            } else {
                if ( mUpdateDVRFirmwareDialog != null ) {
                    mUpdateDVRFirmwareDialog.dismiss();
                    mUpdateDVRFirmwareDialog = null;
                }
                String currentSdCardIssueTypeString = DVRService.getSDIssueTypeString(getActivity(),
                        currentSdCardIssueType);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();
                    }
                };
                builder.setPositiveButton(getResources().getString(R.string.dvr_warning_dialog_ok_btn), okListener);
                builder.setTitle(R.string.DVRupdate);
                builder.setMessage(currentSdCardIssueTypeString);
                mUpdateDVRFirmwareDialog = builder.create();
                mUpdateDVRFirmwareDialog.show();
            }
        }
    }

    /**
     * Reads parking mode: the enable and notify flags and the sensitivity level come parsed, while
     * the two periods arrive as hex strings.
     */
    public void getParkingModeResponse(HttpResponseCommand httpResponseCommand) {
        Log.d(TAG, "getParkingModeResponse = "+httpResponseCommand.getData());
        mParkingModeEnabled = httpResponseCommand.getParkingModeEnable();
        mParkingModeTriggerNotify =
                httpResponseCommand.getParkingModeRecordingNotificationEnable();
        mParkingModeGSensorLevel = httpResponseCommand.getParkingModeGSensorSensitivityLevel();
        // Parsed as base 16: "0A" becomes 10 and "3C" becomes 60. Integer.parseInt throws
        // NumberFormatException on a null or non-hex string, which would end the read chain here.
        mParkingModeLoopTime = Integer.parseInt(httpResponseCommand.getParkingModeRecordingPeriod()
                , 16);
        // Same hex parse for the bypass time, so "B4" becomes 180 and "12C" becomes 300, matching
        // the values doSettingCommand stores.
        mParkingByPassTime = Integer.parseInt(httpResponseCommand.getParkingModeRecordingWaitingPeriod()
                , 16);
    }


    /**
     * Stores the boot-sound flag and the sound level that case 7 of doSettingCommand changes.
     */
    public void getSoundResponse(HttpResponseCommand httpResponseCommand) {
        Log.d(TAG, "getSoundResponse = "+httpResponseCommand.getData());
        mBootUpSound = httpResponseCommand.getBootSoundEnable();
        mSoundLevel = httpResponseCommand.getBootSoundLevel();
    }


    public void getRecordAndVideoResponse(HttpResponseCommand httpResponseCommand) {
        Log.d(TAG, "getRecordAndVideoResponse = "+httpResponseCommand.getData());
        mRecordSound = httpResponseCommand.getRecordWithSoundEnable();
        mRecordLoopTime = httpResponseCommand.getRecordingLoopTime();
        Log.d(TAG, "getRecordAndVideoResponse mRecordLoopTime= "+mRecordLoopTime);
    }


    public void getGSensorResponse(HttpResponseCommand httpResponseCommand) {
        Log.d(TAG, "getGSensorResponse = "+httpResponseCommand.getData());
        mGSensorTriggerSound = httpResponseCommand.getGSensorTriggerSoundEnable();
        mGSensorLevel = httpResponseCommand.getGSensorTriggerSoundLevel();
    }

    public void getLanguageResponse(HttpResponseCommand httpResponseCommand) {
        Log.d(TAG, "getLanguageResponse = "+httpResponseCommand.getData());
        mLanguage = httpResponseCommand.getLanguage();
    }

    public void getWifiSsidResponse(HttpResponseCommand httpResponseCommand) {
        Log.d(TAG, "getWifiSsidResponse = "+httpResponseCommand.getData());
        // trim() removes surrounding whitespace from the SSID; a null SSID would throw here.
        mWifiSsid = httpResponseCommand.getWifiSsid().trim();
    }
    /**
     * Only the method name is logged, so the password stays out of the log.
     */
    public void getWifiPasswordResponse(HttpResponseCommand httpResponseCommand) {
        Log.d(TAG, "getWifiPasswordResponse");
        mWifiPassword = httpResponseCommand.getWifiPassword();
    }

    public void getSpeedCameraDetection(HttpResponseCommand httpResponseCommand) {
        Log.d(TAG, "getSpeedCameraDetection = "+httpResponseCommand.getData());
        mSpeedType = httpResponseCommand.getSpeedCameraDetection();
    }

    /**
     * A failed SD-card query is only logged, so the firmware flow stops without showing anything;
     * every other failure closes the loading dialog and shows the sync-failure toast.
     */
    @Override
    public void requestFail(int action, String errMsg) {
        Log.d(TAG, "requestFail action = "+action+", errMsg = "+errMsg);

        if (action == ACTION_SYSTEM_QUERY_SD_CARD_ISSUE) {
            Log.e(TAG, "requestFail, ACTION_SYSTEM_QUERY_SD_CARD_ISSUE, errMsg:" + errMsg);
        } else {
            MyProgressDialog.closeProgressDialog();
            MyToast.show(getActivity(), R.string.no_content_syncing_fail_dvr_is_invalid_init);
        }
    }

    /**
     * First step of the firmware update: it asks the DVR for SD-card problems, and requestFinish
     * opens the confirm dialog only if the answer is "00".
     */
    public void checkSDStatus() {
        mRequestManager.request(ACTION_SYSTEM_QUERY_SD_CARD_ISSUE,
                HttpRequestSystem.getQuerySdCardIssueUrl());
    }

    /**
     * Shows a non-cancelable confirmation that compares the DVR's firmware with the bundled one.
     * Choosing start opens the uploading dialog and runs UpdateDVRFirmwareThread on a new thread.
     */
    public void updateDVRFirmware() {
        Log.d(TAG, "updateDVRFirmware");

        if (mUpdateDVRFirmwareDialog != null) {
            mUpdateDVRFirmwareDialog.dismiss();
            mUpdateDVRFirmwareDialog = null;
        }

        Log.d(TAG, "updateDVRFirmware, DVR_VERSION = "+DVRInitialCommunication.DVR_VERSION);
        Log.d(TAG, "updateDVRFirmware, mCurrentVersion = "+mCurrentVersion);
        // The resource text holds the placeholders $1$ for the DVR's version and $2$ for the
        // bundled version; for example "$1$ to $2$" would become "<DVR_VERSION> to
        // <mCurrentVersion>".
        String confirmUpdateMsg = getResources().getString(R.string.dvr_update_confirm_msg)
                .replace("$1$", DVRInitialCommunication.DVR_VERSION).replace("$2$", mCurrentVersion);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        // The confirm dialog must still be in mUpdateDVRFirmwareDialog when this runs, because
        // showUpgradingDialog dismisses it and returns early if the field is null.
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showUpgradingDialog();
                mUpdateDVRFirmwareThread = new UpdateDVRFirmwareThread(getContext(), SettingsFragment.this);
                new Thread(mUpdateDVRFirmwareThread).start();
            }
        };

        builder.setTitle(R.string.DVRupdate);
        builder.setMessage(confirmUpdateMsg);
        // Cancel is put on the positive button and start on the negative one, so the start action
        // is wired through confirmListener on the negative button.
        builder.setPositiveButton(getResources().getString(R.string.gallery_cancel), cancelListener);
        builder.setNegativeButton(getResources().getString(R.string.dvr_update_start), confirmListener);
        mUpdateDVRFirmwareDialog = builder.create();
        mUpdateDVRFirmwareDialog.show();
    }

    /**
     * Replaces the confirm dialog with a non-cancelable uploading dialog whose dismissal stops the
     * update thread and sends the update broadcast.
     */
    private void showUpgradingDialog() {
        // The dialog field is null only if something cleared it after the confirm dialog was
        // shown, such as onDestroy; the upload dialog is then not shown, although the thread is
        // still started.
        if (mUpdateDVRFirmwareDialog == null) {
            Log.e(TAG, "showUpgradingDialog, mConfirmUpdateDVRFirmwareDialog is invalid");
            return;
        } else {
            mUpdateDVRFirmwareDialog.dismiss();
        }


        String uploadingMsg = getResources().getString(R.string.dvr_update_uploading);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);

        builder.setTitle(R.string.dvr_update_uploading_title);
        builder.setMessage(uploadingMsg);
        mUpdateDVRFirmwareDialog = builder.create();
        // The dismissal, normally through updateDialogDismiss from the thread, is the single point
        // where the thread is stopped and the rest of the app is told.
        mUpdateDVRFirmwareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if ( mUpdateDVRFirmwareThread != null ) {
                    mUpdateDVRFirmwareThread.stop(true);
                    Log.d(TAG, "mUpdateDVRFirmwareThread.updateResult=" + mUpdateDVRFirmwareThread.updateResult);
                }
                // requireContext throws IllegalStateException if the fragment is no longer
                // attached when the dialog is dismissed.
                ReceiverBroadcastController.sendBroadcast(requireContext(),
                        "com.privomex.jetcam2.update");

            }
        });
        mUpdateDVRFirmwareDialog.show();
    }

    /**
     * Shows success, as HTML and non-cancelable with no button, or failure with an OK button, from
     * the thread's updateResult. It needs both the shared dialog and the thread to exist.
     */
    private void showUpdateResultDialog() {
        if (mUpdateDVRFirmwareDialog == null) {
            Log.e(TAG, "mUpdateDVRFirmwareDialog, mUpdateDVRFirmwareDialog is invalid");
            return;
        }

        if ( mUpdateDVRFirmwareThread == null ) {
            Log.e(TAG, "showUpdateResultDialog, mUpdateDVRFirmwareThread is invalid");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
            }
        };

        CharSequence textToDisplay = null;
        // A successful update leaves a dialog that the user cannot close from this fragment.
        if (mUpdateDVRFirmwareThread.updateResult) {
            textToDisplay = Html.fromHtml(getResources().getString(R.string.dvr_update_success));
            builder.setCancelable(false);
        } else {
            textToDisplay = getResources().getString(R.string.dvr_update_fail);
            builder.setPositiveButton(getResources().getString(R.string.dvr_warning_dialog_ok_btn), okListener);
        }

        builder.setTitle(R.string.DVRupdate);
        builder.setMessage(textToDisplay);
        mUpdateDVRFirmwareDialog = builder.create();
        mUpdateDVRFirmwareDialog.show();
    }

    /**
     * Called by UpdateDVRFirmwareThread; the shared dialog must be non-null, and dismissing it
     * runs the uploading dialog's onDismiss listener.
     */
    @Override
    public void updateDialogDismiss() {
        mUpdateDVRFirmwareDialog.dismiss();
    }

    @Override
    public void uploadFail() {
    }

    /**
     * Switches from the settings list to the info panel, with the OTA section chosen by DVR model;
     * isInfoMode then returns true.
     */
    public void launchInfo() {
        mSettingsLayout.setVisibility(View.GONE);
        changeOTAFlow();
        mInfoLayout.setVisibility(View.VISIBLE);
        mIsInfoMode = true;
    }

    /**
     * RY24 shows device management in place of the firmware update section, and the other models
     * show firmware update only.
     */
    private void changeOTAFlow() {
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            mDeviceManagerLayout.setVisibility(View.VISIBLE);
            mUpdateFwLayout.setVisibility(View.GONE);
        } else {
            mUpdateFwLayout.setVisibility(View.VISIBLE);
            mDeviceManagerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the host callback that settingRequestStart, the LED button and the device-manager
     * button use; onDestroy clears it.
     */
    public void registerCallback(SettingPageCallback callBack) {
        mCallback = callBack;
    }

}
