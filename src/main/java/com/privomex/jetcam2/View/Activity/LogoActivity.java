/*
 * Drives the startup screen from launch to the next screen. It gathers runtime and notification
 * permissions, then runs a device sync whose callback either shows an app-upgrade prompt or
 * continues. It then turns Wi-Fi on if it is off and watches the connection. When Wi-Fi connects,
 * a DVRCheckingExist probe decides which view the ConnectionDialog opens on; dismissing that
 * dialog starts DVRService after one second and polls a static flag until initial communication
 * finishes or ten seconds pass. The poll result picks the main screen, the first-use settings
 * screen or the connection-error screen. Two handlers carry the timers, and mStartWaitingTime is
 * the reference time both waits share.
 */
package com.privomex.jetcam2.View.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRStatus.DVRCheckingExist;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.NewView.ConnectionDialog;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.NewView.FirstUsedSettingActivity;
import com.privomex.jetcam2.NewView.GuideActivity;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.PermissionTools;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.Tpms.TpmsManagerService;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Receives onDismiss from ConnectionDialog and onDVRExist or onDVRNotExist from the probe. The
 * order onResume, checkPermission, initServerSyncAndInitHandler, initialCallback, init matters,
 * because init uses the wait handler that the sync step creates.
 */
public class LogoActivity extends DVRBaseActivity implements ConnectionDialog.Callback,
        DVRCheckingExist.resultCallback {

    private static final String TAG = "LogoActivity";

    /**
     * Base unit in milliseconds for every wait. Doubled (10000 ms) it is the init timeout, a tenth
     * (500 ms) is the init poll interval, and 5000 / 5 * 2 = 2000 ms with integer math is the
     * dialog timeout.
     */
    public static final int WAIT_INIT_TIME = 5000;   // 5 second
    /**
     * Message codes handled by WaitDVRInitHandler: 0 polls the init flag, 1 polls the
     * connection-dialog timeout and 2 starts DVRService.
     */
    public static final int MSG_CHECK_DVR_INIT = 0;
    public static final int MSG_DVR_DIALOG_TIMEOUT = 1;
    public static final int MSG_START_SERVICE = 2;

    private static final boolean GPSFeatureOpen = true;

    /**
     * Recomputed in each onResume from the launching intent's action. When true, the highlight
     * reminder and the upgrade dialog are skipped, and MainActivity receives the same auto-OTA
     * action.
     */
    private boolean isAutoOTA = false;

    /**
     * Cached dialogs: each show method builds its dialog once and reuses it while the field is
     * non-null.
     */
    private Dialog mAppNeedPermissionDialog;
    private Dialog mNotificationPermissionDialog;

    /**
     * Built in init and dropped in onPause, so every path that shows it checks for null first.
     */
    private ConnectionDialog mConnectionDialog;
    /**
     * Created on the first Wi-Fi CONNECTED broadcast and kept, so later connects do not start a
     * second probe. It is stopped when a result arrives, when MainActivity is launched and in
     * onDestroy.
     */
    private DVRCheckingExist mDVRCheckingExist;

    private WifiBroadcastReceiver mWifiBroadcastReceiver;
    private IntentFilter mWifiFilter;

    /**
     * Cached so that repeated reject broadcasts reuse a single dialog.
     */
    private Dialog mConnectionAllowRejectDialog;

    private DVRConnectionAllowReceiver mDVRConnectAllowReceiver;

    /**
     * Created only when init fails to enable Wi-Fi.
     */
    private DisconnectHandler mDisconnectHandler;
    /**
     * Created before the device sync starts; init, DVRDialogTimeoutStart and onDismiss all rely on
     * it being non-null.
     */
    private WaitDVRInitHandler mWaitDVRInitHandler;

    /**
     * Reference time in ms for both waits. DVRDialogTimeoutStart sets it for the dialog timeout
     * and onDismiss resets it for the init timeout, so whichever ran last is what both checks
     * measure from.
     */
    private long mStartWaitingTime;

    private Dialog mAppNeedUpgradeDialog;
    /**
     * Latches an upgrade result for the current sync round. Only initServerSyncAndInitHandler
     * clears it; while it is set, later non-upgrade results skip init.
     */
    private boolean mIsHasNeedUpgradeApp = false;
    private Dialog mAppReminderByHighlightDialog;

    private Dialog mUpdateDialog;

    /**
     * Receives the outcome of initialDVRDeviceManager. Every continuing path calls init; an
     * upgrade result without auto OTA waits on the upgrade dialog instead, whose Cancel button
     * calls init.
     */
    private final DVRServerDataManager.DeviceInitialCallback initialCallback = new DVRServerDataManager.DeviceInitialCallback() {
        @Override
        public void onInitialResult(int result) {
            Log.d(TAG, "onInitialResult, result = " + result);
            if (result == DVRServerDataManager.APP_NEED_UPGRADE) {
                mIsHasNeedUpgradeApp = true;
                if (isAutoOTA) {
                    /* auto ota no need to upgrade app */
                    init();
                } else {
                    showAppNeedUpgradeDialog();
                }
            } else {
                // Once an upgrade result has set the flag, later results do nothing here. The
                // upgrade dialog's buttons, or the init already made for auto OTA, remain the way
                // forward.
                if (!mIsHasNeedUpgradeApp) {
                    init();
                } else {
                    Log.d(TAG, "onInitialResult, app need upgrade skip init");
                }
            }
        }

        @Override
        public void onSyncNoNetwork() {
            Log.d(TAG, "onSyncNoNetwork");
            init();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_logo);

        // When the application flag is false, the default logo is hidden and the alternate logo
        // plus a fixed title are shown.
        if (!MyApplication.isVolvoDVR) {
            ((ImageView) findViewById(R.id.logo)).setVisibility(ImageView.INVISIBLE);
            ((ImageView) findViewById(R.id.logo_jet)).setVisibility(ImageView.VISIBLE);
            ((TextView) findViewById(R.id.logo_text)).setText("My WiFi DVR");
        }

        /* for debug */
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("AppSettingEngineerMode", MODE_PRIVATE);
        // Engineer flags are copied into static fields of DVRServerDataManager before onResume
        // starts the sync; both default to false when not stored.
        if (preferences != null) {
            DVRServerDataManager.mIsEngineerMode = preferences.getBoolean("isEngineerMode", false);
            Log.d(TAG, "isEngineer = " + DVRServerDataManager.mIsEngineerMode);
            DVRServerDataManager.mIsSQAEngineerMode = preferences.getBoolean("isSQAEngineerMode", false);
            Log.d(TAG, "isSQAEngineer = " + DVRServerDataManager.mIsSQAEngineerMode);
        }

        // TpmsManagerService is started on every creation, whatever the permission or DVR state.
        // Starting a service that is already running only delivers another start command.
        Intent intent = new Intent(getApplicationContext(), TpmsManagerService.class);
        startService(intent);
    }

    /**
     * Runtime permissions are checked first, then notification permission; the device sync starts
     * only when both pass. Denied runtime permissions continue in onRequestPermissionsResult, and
     * a missing notification permission continues in showAppNeedNotificationDialog.
     */
    private void checkPermission() {
        if (PermissionTools.CheckSelfPermission(this)) {
            Log.d(TAG, "checkPermission, sdk < 23 || check");
            if (PermissionTools.CheckNotificationPermission(this)) {
                initServerSyncAndInitHandler();
            } else {
                Log.d(TAG, "checkPermission, request notification");
                showAppNeedNotificationDialog();
            }
        } else {
            Log.d(TAG, "checkPermission, request");
            PermissionTools.RequestPermissions(this);
        }
    }

    /**
     * OK stores KEY_HIGHLIGHT_REMIND as true, so onResume stops showing the reminder. Later
     * dismisses without storing, so the reminder returns on the next resume. Every dismissal
     * clears the cached dialog and continues to checkPermission.
     */
    private void showAppReminderByHighlightDialog() {
        if (mAppReminderByHighlightDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LogoActivity.this);
            builder.setTitle(R.string.dialog_app_highlight_remind_title);
            builder.setMessage(R.string.dialog_app_highlight_remind_msg);

            Log.d(TAG, "showAppNeedUpgradeDialog, mIsAppHasForceUpdate = " + DVRServerDataManager.mIsAppHasForceUpdate);

            // With a forced update pending there is no Later button, so the only exit is OK, which
            // records the reminder as seen.
            if (!DVRServerDataManager.mIsAppHasForceUpdate) {
                builder.setNegativeButton(R.string.dialog_app_highlight_remind_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }

            builder.setPositiveButton(getResources().getString(R.string.dialog_app_highlight_remind_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getApplicationContext().getSharedPreferences(DVRInitialCommunication.PREF_HIGHLIGHT_REMIND, MODE_PRIVATE)
                            .edit()
                            .putBoolean(DVRInitialCommunication.KEY_HIGHLIGHT_REMIND, true)
                            .apply();
                    dialogInterface.dismiss();
                }
            });
            mAppReminderByHighlightDialog = builder.create();
            // Not cancelable, so back presses and outside taps cannot close it without going
            // through a button.
            mAppReminderByHighlightDialog.setCancelable(false);
            // This listener is the only path from the reminder to checkPermission. Nulling the
            // field lets a later resume build a fresh dialog.
            mAppReminderByHighlightDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mAppReminderByHighlightDialog = null;
                    checkPermission();
                }
            });
        }
        if (!mAppReminderByHighlightDialog.isShowing()) {
            // The show is posted to the main looper so it runs after the current onResume pass;
            // the isFinishing check avoids showing on an activity that is closing.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        mAppReminderByHighlightDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Starts one sync round. It clears the upgrade latch, creates the WaitDVRInitHandler that init
     * needs, and registers initialCallback before calling initialDVRDeviceManager so a result
     * delivered during that call has a receiver.
     */
    private void initServerSyncAndInitHandler() {
        Log.d(TAG, "initServerSyncAndInitHandler");
        mIsHasNeedUpgradeApp = false;
        mWaitDVRInitHandler = new WaitDVRInitHandler();
        DVRServerDataManager.getInstance(getApplicationContext()).registerInitCallback(initialCallback);
        DVRServerDataManager.getInstance(getApplicationContext()).initialDVRDeviceManager();
    }

    /**
     * Reached from initialCallback or from the upgrade dialog's Cancel. It starts the dialog
     * timeout and the reject receiver and closes any open MainActivity. It then either hands off
     * to the guide or makes sure Wi-Fi is on before creating the ConnectionDialog and the Wi-Fi
     * receiver.
     */
    private void init() {
        Log.d(TAG, "init");

        // Rechecked because init is reached from callbacks; without permissions it returns before
        // any timer or receiver starts.
        if (!PermissionTools.CheckSelfPermission(this)) {
            Log.d(TAG, "init, permission is not allow");
            return;
        }

        // The timeout and the reject receiver start before the guide and Wi-Fi checks, so they are
        // active even on the early-return paths below.
        DVRDialogTimeoutStart();
        registerDVRConnectionAllowReceiver();

        SharedPreferences pref = getSharedPreferences("guide", MODE_PRIVATE);

        // A MainActivity still alive from an earlier session is finished, so only the one launched
        // from this screen remains.
        if (MainActivity.sInstance != null) {
            MainActivity.sInstance.finish();
        }
        Log.d(TAG, "init , pref.getBoolean(GuideActivity.KEY_GUIDE_V2_COMPLETE, false) = " + pref.getBoolean("complete_v2", false));
        // On first run the complete_v2 flag is not yet stored as true. GuideActivity then opens
        // after 1000 ms and this activity finishes, so nothing below runs.
        if (!pref.getBoolean("complete_v2", false)) {
            Handler guideHandler = new Handler();
            guideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchGuideActivity();
                }
            }, 1000);
            return;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Log.d(TAG, "init, wifi state=" + wifiManager.getWifiState());
        // Wi-Fi counts as off only when DISABLED or DISABLING; ENABLING and ENABLED fall through.
        // If setWifiEnabled returns false, a toast is shown and DisconnectHandler opens the error
        // screen after WAIT_TIME, 1000 ms.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED
                || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
            Log.v(TAG, "init, enable wifi!!");
            boolean res = wifiManager.setWifiEnabled(true);
            Log.v(TAG, "init, setWifiEnabled, res=" + res);
            if (!res) {
                MyToast.show(getApplicationContext(), R.string.wifi_is_disable);
                if (mDisconnectHandler == null)
                    mDisconnectHandler = new DisconnectHandler();
                mDisconnectHandler.sendEmptyMessageDelayed(DisconnectHandler.MSG_WIFI_DISCONNECTED, DisconnectHandler.WAIT_TIME);
                return;
            }
        }

        Log.v(TAG, "init, setProcessDefaultNetwork");
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Passing null clears any network this process was bound to, so the process follows the
        // system default network again.
        connectivityManager.setProcessDefaultNetwork(null);

        // The activity is both context and callback, so dismissals arrive in onDismiss. The dialog
        // is not shown here but later, by the probe results, the Wi-Fi receiver or the dialog
        // timeout.
        mConnectionDialog = new ConnectionDialog(this, this, isAutoOTA);

        initWifiReceiver();
    }

    /**
     * Any earlier receiver is unregistered first, so two receivers never handle the same
     * broadcast. Both actions are in the filter, but only NETWORK_STATE_CHANGED_ACTION is acted
     * on.
     */
    private void initWifiReceiver() {
        //add receiver for wifi state change
        mWifiFilter = new IntentFilter();
        mWifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (mWifiBroadcastReceiver != null) {
            ReceiverBroadcastController.unregisterReceiver(this, mWifiBroadcastReceiver);
        }
        mWifiBroadcastReceiver = new WifiBroadcastReceiver();
        ReceiverBroadcastController.registerReceiver(this, mWifiBroadcastReceiver, mWifiFilter);
    }

    /**
     * Requires mWaitDVRInitHandler to be non-null. The first check runs at once, and the handler
     * re-posts it every 500 ms until more than 2000 ms have passed.
     */
    private void DVRDialogTimeoutStart() {
        mStartWaitingTime = System.currentTimeMillis();
        mWaitDVRInitHandler.sendEmptyMessage(MSG_DVR_DIALOG_TIMEOUT);
    }

    /**
     * Removing the pending message ends the timeout poll; this is called whenever another path
     * shows the dialog.
     */
    private void DVRDialogTimeoutStop() {
        if (mWaitDVRInitHandler != null) {
            mWaitDVRInitHandler.removeMessages(MSG_DVR_DIALOG_TIMEOUT);
        }
    }

    /**
     * Finishing here keeps this screen out of the back stack behind the guide.
     */
    private void launchGuideActivity() {
        Intent intent = new Intent(this, GuideActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Both polls and the probe are stopped before leaving, so no pending message or probe result
     * can launch a second screen after finish.
     */
    private void launchMainActivity() {
        if (mWaitDVRInitHandler != null) {
            mWaitDVRInitHandler.removeMessages(MSG_CHECK_DVR_INIT);
            mWaitDVRInitHandler.removeMessages(MSG_DVR_DIALOG_TIMEOUT);
        }

        if (mDVRCheckingExist != null) {
            mDVRCheckingExist.stop();
        }

        DVRService.mResumeAfterPause = false;
        Intent intent = new Intent(this, MainActivity.class);
        if (isAutoOTA) {
            intent.setAction(DVRServerDataManager.ACTION_AUTO_OTA);
        }
        startActivity(intent);

        finish();
    }

    private void launchFirstUseActivity() {
        Intent intent = new Intent(this, FirstUsedSettingActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the error screen out of the back stack once the user leaves
     * it. The dvr_updating action tells it the recorder is in the OTA-updating case.
     */
    private void launchDCRConnectionErrorActivity(boolean isOtaUpdating) {
        Log.d(TAG, "launchDCRConnectionErrorActivity, isOtaUpdating = " + isOtaUpdating);
        Intent intent = new Intent(this, DVRConnectionErrorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        DVRService.mResumeAfterPause = false;
        if (isOtaUpdating) {
            intent.setAction("dvr_updating");
        }
        startActivity(intent);

        finish();
    }

    /**
     * Runs on every resume, including a return from the settings screen opened by the notification
     * dialog, so the permission checks repeat each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        String action = getIntent().getAction();
        isAutoOTA = (action != null) && action.equals(DVRServerDataManager.ACTION_AUTO_OTA);
        boolean highlightRemind = getApplicationContext().getSharedPreferences(DVRInitialCommunication.PREF_HIGHLIGHT_REMIND, MODE_PRIVATE)
                .getBoolean(DVRInitialCommunication.KEY_HIGHLIGHT_REMIND, false);
        // The highlight reminder comes first unless this is an auto-OTA start or the reminder was
        // already acknowledged. Its dismissal then calls checkPermission.
        if (!isAutoOTA && !highlightRemind) {
            showAppReminderByHighlightDialog();
        } else {
            checkPermission();
        }
    }

    /**
     * Tearing down the dialog here means it exists again only after init runs again through the
     * resume chain.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        if (mConnectionDialog != null) {
            mConnectionDialog.dismiss();
            mConnectionDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    /**
     * Releases what the startup chain may have created: the probe, pending handler messages,
     * dialogs, both receivers and the sync callback registration.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        if (mDVRCheckingExist != null) {
            mDVRCheckingExist.stop();
        }

        if (mDisconnectHandler != null) {
            mDisconnectHandler.removeMessages(DisconnectHandler.MSG_WIFI_DISCONNECTED);
        }

        if (mAppNeedPermissionDialog != null) {
            mAppNeedPermissionDialog.dismiss();
            mAppNeedPermissionDialog = null;
        }

        if (mNotificationPermissionDialog != null) {
            mNotificationPermissionDialog.dismiss();
            mNotificationPermissionDialog = null;
        }

        if (mWifiBroadcastReceiver != null) {
            ReceiverBroadcastController.unregisterReceiver(this, mWifiBroadcastReceiver);
            mWifiBroadcastReceiver = null;
        }

        // This receiver was registered on the application context, so it has to be removed here or
        // it would keep delivering to this destroyed activity.
        if (mDVRConnectAllowReceiver != null) {
            unregisterDVRConnectionAllowReceiver();
        }

        if (mConnectionAllowRejectDialog != null) {
            mConnectionAllowRejectDialog = null;
        }

        if (mAppNeedUpgradeDialog != null) {
            mAppNeedUpgradeDialog.dismiss();
            mAppNeedUpgradeDialog = null;
        }

        if (mAppReminderByHighlightDialog != null) {
            mAppReminderByHighlightDialog = null;
        }

        if (mWaitDVRInitHandler != null) {
            mWaitDVRInitHandler.removeMessages(MSG_CHECK_DVR_INIT);
            mWaitDVRInitHandler.removeMessages(MSG_DVR_DIALOG_TIMEOUT);
        }

        // Unregistered so DVRServerDataManager no longer calls initialCallback, an anonymous class
        // that holds a reference to this activity.
        DVRServerDataManager.getInstance(getApplicationContext()).unregisterInitCallback();
    }

    /**
     * When startWaitDVRInit is false, nothing happens here. When it is true, the process network
     * binding is cleared unless connectedByApp is set, DVRService starts after 1000 ms, and the
     * init poll begins at once from a fresh mStartWaitingTime.
     */
    @Override
    public void onDismiss(boolean startWaitDVRInit, boolean connectedByApp) {
        Log.d(TAG, "onDismiss, startWaitDVRInit=" + startWaitDVRInit);
        // start the DVR service after 1 second and begin waiting for DVR initialization
        if (startWaitDVRInit) {
            if (!connectedByApp) {
                Log.v(TAG, "wifi is not connected by app, call setProcessDefaultNetwork");
                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.setProcessDefaultNetwork(null);
            }
            // Example: with the poll stepping every 500 ms and the service starting at 1000 ms,
            // the first checks run before DVRService exists. The timeout counts from the time set
            // on the next line, so the service gets about 9 s to finish.
            mWaitDVRInitHandler.sendEmptyMessageDelayed(MSG_START_SERVICE, 1000);
            mStartWaitingTime = System.currentTimeMillis();
            mWaitDVRInitHandler.sendEmptyMessage(MSG_CHECK_DVR_INIT);
        }
    }

    /**
     * The probe found a recorder, so probing stops. If the dialog exists and is hidden, it opens
     * 500 ms later on the view selected by true (REMIND_VIEW in the log).
     */
    @Override
    public void onDVRExist() {
        Log.i(TAG, "onDVRExist, show ConnectionDialog with REMIND_VIEW");
        mDVRCheckingExist.stop();

        if (mConnectionDialog != null && !mConnectionDialog.isShowing()) {
            mConnectionDialog.setUpFirstView(true);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    DVRDialogTimeoutStop();
                    // Re-checked after the delay because onPause may have dropped the dialog in
                    // the meantime.
                    if (!isFinishing() && mConnectionDialog != null) {
                        mConnectionDialog.show();
                    }
                }
            }, 500);
        }
    }

    /**
     * Same steps as onDVRExist, except the dialog opens on the view selected by false.
     */
    @Override
    public void onDVRNotExist() {
        Log.i(TAG, "onDVRNotExist, show ConnectionDialog with DEFAULT_VIEW");
        mDVRCheckingExist.stop();

        if (mConnectionDialog != null && !mConnectionDialog.isShowing()) {
            mConnectionDialog.setUpFirstView(false);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    DVRDialogTimeoutStop();
                    if (!isFinishing() && mConnectionDialog != null) {
                        mConnectionDialog.show();
                    }
                }
            }, 500);
        }
    }

    /**
     * Only request code 102 is handled. Any result other than PERMISSION_GRANTED counts as a
     * denial. With all granted, the sync starts like initServerSyncAndInitHandler, but it reuses
     * an existing handler, leaves the upgrade latch as it is and skips the notification check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 102) {
            boolean isAllGranted = true;
            boolean shouldShowAppNeedPermissionDialog = false;

            ArrayList<String> permissionArray = new ArrayList<>();

            for (int i = 0; i < permissions.length; i++) {
                Log.d(TAG, "onRequestPermissionsResult, i = " + i);
                Log.d(TAG, "onRequestPermissionsResult, permissions[i] = " + permissions[i]);
                Log.d(TAG, "onRequestPermissionsResult, grantResults[i] = " + grantResults[i]);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionArray.add(permissions[i]);
                    isAllGranted = false;
                }
            }
            // Example: permissions [A, B] with results [GRANTED, DENIED] give permissionArray =
            // [B] and isAllGranted = false, so the dialog lists B. Empty arrays leave isAllGranted
            // true, and the sync starts.
            if (isAllGranted) {
                if (mWaitDVRInitHandler == null) {
                    mWaitDVRInitHandler = new WaitDVRInitHandler();
                }
                DVRServerDataManager.getInstance(getApplicationContext()).registerInitCallback(initialCallback);
                DVRServerDataManager.getInstance(getApplicationContext()).initialDVRDeviceManager();
            } else {
                // PackageManager defines only GRANTED and DENIED, so this second pass is true
                // whenever the first loop found a denial.
                for (int value : grantResults) {
                    if (value == PackageManager.PERMISSION_DENIED) {
                        shouldShowAppNeedPermissionDialog = true;
                    }
                }
                Log.d(TAG, "onRequestPermissionsResult, shouldShowAppNeedPermissionDialog = " + shouldShowAppNeedPermissionDialog);
                if (shouldShowAppNeedPermissionDialog) {
                    showAppNeedPermissionDialog(permissionArray);
                }
            }
        }
    }

    /**
     * Built only once; later calls show the cached dialog, whose text reflects the first list of
     * denied permissions. Its only button opens this app's details page in Settings as a new task
     * and finishes the activity.
     */
    private void showAppNeedPermissionDialog(ArrayList<String> permissionArray) {
        if (mAppNeedPermissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LogoActivity.this);
            builder.setTitle(R.string.permission_is_denied_info);

            // Each matching permission adds one line. Location text depends on whether the API
            // level is above Q (30 and up). Above S_V2 (33 and up) READ_MEDIA_VIDEO counts,
            // otherwise WRITE_EXTERNAL_STORAGE. A list holding only other permissions gives an
            // empty message; a null or empty list uses the generic text.
            if (permissionArray != null && permissionArray.size() > 0) {
                StringBuilder permissionText = new StringBuilder();
                for (String permissionString : permissionArray) {
                    if (permissionString.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            permissionText.append(getApplicationContext().getResources().getString(R.string.app_need_loaction_permission)).append("\n");
                        } else {
                            permissionText.append(getApplicationContext().getResources().getString(R.string.app_need_loaction_permission_below_Q)).append("\n");
                        }
                    }
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                        if (permissionString.equals(Manifest.permission.READ_MEDIA_VIDEO)) {
                            permissionText.append(getApplicationContext().getResources().getString(R.string.app_need_media_read_video_permission)).append("\n");
                        }
                    } else {
                        if (permissionString.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permissionText.append(getApplicationContext().getResources().getString(R.string.app_need_stroage_permission)).append("\n");
                        }
                    }
                }
                builder.setMessage(permissionText.toString());
            } else {
                builder.setMessage(R.string.app_need_permission);
            }

            builder.setPositiveButton(getResources().getString(R.string.app_need_permission_go_setting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            });
            mAppNeedPermissionDialog = builder.create();
            mAppNeedPermissionDialog.setCancelable(false);
        }
        if (!mAppNeedPermissionDialog.isShowing()) {
            mAppNeedPermissionDialog.show();
        }
    }

    /**
     * OK opens this app's settings without finishing, and the next onResume runs checkPermission
     * again. The negative button continues without notifications by starting the sync. Each button
     * first checks the dialog is still showing, so a second tap does nothing.
     */
    private void showAppNeedNotificationDialog() {
        if (mNotificationPermissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LogoActivity.this);
            builder.setTitle(R.string.permission_is_denied_info);
            builder.setMessage(R.string.permission_dialog_message_notitfication);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (mNotificationPermissionDialog != null && mNotificationPermissionDialog.isShowing()) {
                        mNotificationPermissionDialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + LogoActivity.this.getPackageName()));
                        startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.setting_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (mNotificationPermissionDialog != null && mNotificationPermissionDialog.isShowing()) {
                        mNotificationPermissionDialog.dismiss();
                        initServerSyncAndInitHandler();
                    }
                }
            });
            mNotificationPermissionDialog = builder.create();
            mNotificationPermissionDialog.setCancelable(false);
        }
        if (!mNotificationPermissionDialog.isShowing()) {
            mNotificationPermissionDialog.show();
        }
    }

    /**
     * Listens for one app-specific action on the application context. The null check stops a
     * repeated init from adding a second receiver.
     */
    private void registerDVRConnectionAllowReceiver() {
        Log.d(TAG, "registerInitialFinishReceiver");
        if (mDVRConnectAllowReceiver == null) {
            Context context = MyApplication.getContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.privomex.jetcam2.rejectconnect");
            mDVRConnectAllowReceiver = new DVRConnectionAllowReceiver();
            ReceiverBroadcastController.registerReceiver(context, mDVRConnectAllowReceiver, filter);
        }
    }

    /**
     * Uses the same application context as registration; nulling the field lets a later init
     * register again.
     */
    private void unregisterDVRConnectionAllowReceiver() {
        Log.d(TAG, "unregisterInitialFinishReceiver");
        if (mDVRConnectAllowReceiver != null) {
            Context context = MyApplication.getContext();
            ReceiverBroadcastController.unregisterReceiver(context, mDVRConnectAllowReceiver);
            mDVRConnectAllowReceiver = null;
        }
    }

    /**
     * OK opens DVRConnectionErrorActivity with NO_HISTORY and resets DVRService.mResumeAfterPause;
     * this activity is not finished here.
     */
    private void showConnectionAllowRejectDialog() {
        if (mConnectionAllowRejectDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LogoActivity.this);
            builder.setMessage(R.string.logo_dialog_wifi_allow_msg);

            builder.setPositiveButton(getResources().getString(R.string.logo_dialog_wifi_allow_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    Intent intent = new Intent(getApplicationContext(), DVRConnectionErrorActivity.class);
                    DVRService.mResumeAfterPause = false;
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
            });
            mConnectionAllowRejectDialog = builder.create();
            mConnectionAllowRejectDialog.setCancelable(false);
        }
        if (!mConnectionAllowRejectDialog.isShowing()) {
            mConnectionAllowRejectDialog.show();
        }
    }

    /**
     * Left empty so back does nothing; the user moves on only through the screens this activity
     * launches.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Text comes from the latest package data in DVRServerDataManager, chosen by default-locale
     * country: TW uses the tw message, CN the cn message, any other the en message. With a forced
     * update, the forced message is appended on a new line and Cancel is left out. OK then opens
     * the store and does not call init.
     */
    private void showAppNeedUpgradeDialog() {
        if (mAppNeedUpgradeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LogoActivity.this);
            Spanned msg;
            String forcedMsg;
            String currentLocale = Locale.getDefault().getCountry();
            Log.d(TAG, "showAppNeedUpgradeDialog, currentLocale = " + currentLocale);
            if (currentLocale.equals(Locale.TAIWAN.getCountry())) {
                msg = Html.fromHtml(DVRServerDataManager.getInstance(getApplicationContext()).getmLatestPackage().getAndroid().getLatest().getTw_msg());
                forcedMsg = DVRServerDataManager.getInstance(getApplicationContext()).getmLatestPackage().getForced_msg().getApp().getTw_msg();
            } else if (currentLocale.equals(Locale.CHINA.getCountry())) {
                msg = Html.fromHtml(DVRServerDataManager.getInstance(getApplicationContext()).getmLatestPackage().getAndroid().getLatest().getCn_msg());
                forcedMsg = DVRServerDataManager.getInstance(getApplicationContext()).getmLatestPackage().getForced_msg().getApp().getCn_msg();
            } else {
                msg = Html.fromHtml(DVRServerDataManager.getInstance(getApplicationContext()).getmLatestPackage().getAndroid().getLatest().getEn_msg());
                forcedMsg = DVRServerDataManager.getInstance(getApplicationContext()).getmLatestPackage().getForced_msg().getApp().getEn_msg();
            }
            builder.setMessage(DVRServerDataManager.mIsAppHasForceUpdate ? TextUtils.concat(msg, "\n", forcedMsg) : TextUtils.concat(msg));
            Log.d(TAG, "showAppNeedUpgradeDialog, mIsAppHasForceUpdate = " + DVRServerDataManager.mIsAppHasForceUpdate);
            if (!DVRServerDataManager.mIsAppHasForceUpdate) {
                builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        mAppNeedUpgradeDialog = null;
                        init();
                    }
                });
            }
            // Both buttons null the field before continuing, so a later call builds a new dialog
            // from current data.
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    mAppNeedUpgradeDialog = null;
                    openGooglePlayForUpdate();
                }
            });
            mAppNeedUpgradeDialog = builder.create();
            mAppNeedUpgradeDialog.setCancelable(false);
        }
        if (!mAppNeedUpgradeDialog.isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        mAppNeedUpgradeDialog.show();
                    }
                }
            });
        }
    }

    /**
     * The market: URI is tried first. If no installed app handles it, ActivityNotFoundException
     * makes the code fall back to the https store page for this package.
     */
    private void openGooglePlayForUpdate() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(intent);
        }

    }

    /**
     * A no-argument Handler binds to the creating thread's looper, which here is the main thread.
     * The inner Runnable is run at once, so each message is handled synchronously on that thread.
     */
    private class WaitDVRInitHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            new Runnable() {
                @Override
                public void run() {
                    long currentTimeMillis = System.currentTimeMillis();
                    switch (msg.what) {
                        case MSG_CHECK_DVR_INIT:
                            Log.d(TAG, "MSG_CHECK_DVR_INIT, DVRService.DVR_INITIAL_COMMUNICATION_FINISH=" + DVRService.DVR_INITIAL_COMMUNICATION_FINISH);
                            // Read from the preference named by DVRConnectionErrorActivity. When
                            // nothing is stored it defaults to 0, so otaStartTime minus now is
                            // negative and the OTA-wait branch is not taken.
                            long otaStartTime = getSharedPreferences(DVRConnectionErrorActivity.PREF_OTA_UPDATE_NAME, MODE_PRIVATE)
                                    .getLong(DVRConnectionErrorActivity.PREF_OTA_UPDATE_TIME_KEY, 0);
                            Log.d(TAG, "MSG_CHECK_DVR_INIT, mStartWaitingTime=" + mStartWaitingTime);
                            Log.d(TAG, "MSG_CHECK_DVR_INIT, otaStartTime = " + otaStartTime);
                            // Not finished yet: past 10000 ms the RTC result decides, and before
                            // that the check re-posts every 500 ms. Example: from start T, checks
                            // at T, T+500 … T+10000 retry, because 10000 is not greater than
                            // 10000; the check near T+10500 takes the timeout branch.
                            if (!DVRService.DVR_INITIAL_COMMUNICATION_FINISH) {
                                if ((currentTimeMillis - mStartWaitingTime) > WAIT_INIT_TIME * 2) {
                                    // A successful RTC step lets the timeout take the same routing
                                    // as a finished init. Without it, a toast is shown, DVRService
                                    // is stopped and the error screen opens in the non-updating
                                    // case.
                                    if (DVRInitialCommunication.mIsRTCSuccess) {
                                        Log.w(TAG, "wait dvr init, time out, but rtc is finish, launcher MainActivity");
                                        // Only the RY24 model keeps a device record. An SSID not
                                        // in the database is inserted; an existing device gets its
                                        // SSID, packages, sync time and key updated. The upgrade
                                        // flag and default device are set before routing, and
                                        // other models go straight to MainActivity.
                                        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                                            if (!DVRServerDataManager.getInstance(getApplicationContext()).checkDeviceInDB()) {
                                                String ssid = DVRServerDataManager.getInstance(getApplicationContext()).getCurrentDeviceSSID();
                                                Log.d(TAG, "MSG_CHECK_DVR_INIT, ssid = " + ssid);
                                                /* to database */
                                                DVRServerDataManager.getInstance(getApplicationContext()).insertDevice(ssid);
                                            } else {
                                                String ssid = DVRServerDataManager.getInstance(getApplicationContext()).getCurrentDeviceSSID();
                                                DVRServerDataManager.getInstance(getApplicationContext()).updateDeviceSSID(DVRServerDataManager.getInstance(getApplicationContext()).getCurrentDeviceId(), ssid);
                                                DVRServerDataManager.getInstance(getApplicationContext()).updatePackages();
                                                DVRServerDataManager.getInstance(getApplicationContext()).updateDVRSyncTimeByMac();
                                                DVRServerDataManager.getInstance(getApplicationContext()).updateDVRPbKey();
                                            }
                                            if (DVRServerDataManager.getInstance(getApplicationContext()).isNewVersionFromServer()) {
                                                DVRService.DVR_INITIAL_COMMUNICATION_DVR_NEED_UPGRADE = true;
                                            }
                                            DVRServerDataManager.getInstance(getApplicationContext()).setDefaultDVR();
                                            // If first setup is not done, FirstUsedSettingActivity
                                            // opens. If it is done and the stored OTA time is
                                            // still ahead of now, DVRService stops and the error
                                            // screen opens in updating mode; otherwise
                                            // MainActivity. Example: otaStartTime = now + 60000
                                            // gives 60000 > 0, so the updating branch.
                                            if (DVRServerDataManager.getInstance(getApplicationContext()).isFinishFirstSetByMac()) {
                                                if ((otaStartTime - currentTimeMillis) > 0) {
                                                    Log.d(TAG, "MSG_CHECK_DVR_INIT, is still waiting dvr ota!!!!!!!!!!");
                                                    Intent serviceIntent = new Intent(getApplicationContext(), DVRService.class);
                                                    stopService(serviceIntent);
                                                    launchDCRConnectionErrorActivity(true);
                                                } else {
                                                    launchMainActivity();
                                                }
                                            } else {
                                                launchFirstUseActivity();
                                            }
                                        } else {
                                            launchMainActivity();
                                        }
                                    } else {
                                        Log.e(TAG, "wait dvr init, time out, rtc time not success, launch DVRConnectionErrorActivity!");
                                        MyToast.show(getApplicationContext(), R.string.toast_dvr_connect_time_out);
                                        Intent serviceIntent = new Intent(getApplicationContext(), DVRService.class);
                                        stopService(serviceIntent);

                                        launchDCRConnectionErrorActivity(false);
                                    }
                                } else {
                                    Log.d(TAG, "wait dvr init, retry");
                                    sendEmptyMessageDelayed(MSG_CHECK_DVR_INIT, WAIT_INIT_TIME / 10);
                                }
                            } else {
                                Log.d(TAG, "launchMainActivity");
                                // Same record updates and routing as in the RTC-timeout branch,
                                // reached here because the service has reported that initial
                                // communication finished.
                                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                                    if (!DVRServerDataManager.getInstance(getApplicationContext()).checkDeviceInDB()) {
                                        String ssid = DVRServerDataManager.getInstance(getApplicationContext()).getCurrentDeviceSSID();
                                        Log.d(TAG, "MSG_CHECK_DVR_INIT, ssid = " + ssid);
                                        /* to database */
                                        DVRServerDataManager.getInstance(getApplicationContext()).insertDevice(ssid);
                                    } else {
                                        String ssid = DVRServerDataManager.getInstance(getApplicationContext()).getCurrentDeviceSSID();
                                        DVRServerDataManager.getInstance(getApplicationContext()).updateDeviceSSID(DVRServerDataManager.getInstance(getApplicationContext()).getCurrentDeviceId(), ssid);
                                        DVRServerDataManager.getInstance(getApplicationContext()).updatePackages();
                                        DVRServerDataManager.getInstance(getApplicationContext()).updateDVRSyncTimeByMac();
                                        DVRServerDataManager.getInstance(getApplicationContext()).updateDVRPbKey();
                                    }
                                    if (DVRServerDataManager.getInstance(getApplicationContext()).isNewVersionFromServer()) {
                                        DVRService.DVR_INITIAL_COMMUNICATION_DVR_NEED_UPGRADE = true;
                                    }
                                    DVRServerDataManager.getInstance(getApplicationContext()).setDefaultDVR();
                                    if (DVRServerDataManager.getInstance(getApplicationContext()).isFinishFirstSetByMac()) {
                                        if ((otaStartTime - currentTimeMillis) > 0) {
                                            Log.d(TAG, "MSG_CHECK_DVR_INIT, is still waiting dvr ota!!!!!!!!!!");
                                            Intent serviceIntent = new Intent(getApplicationContext(), DVRService.class);
                                            stopService(serviceIntent);
                                            launchDCRConnectionErrorActivity(true);
                                        } else {
                                            launchMainActivity();
                                        }
                                    } else {
                                        launchFirstUseActivity();
                                    }
                                } else {
                                    launchMainActivity();
                                }
                            }
                            break;
                        case MSG_DVR_DIALOG_TIMEOUT:
                            Log.d(TAG, "MSG_DVR_DIALOG_TIMEOUT");
                            // More than 2000 ms since mStartWaitingTime shows the default view if
                            // the dialog exists and is hidden; within that time the check re-posts
                            // every 500 ms. Once past 2000 ms the poll ends even if the dialog is
                            // null or already showing.
                            if ((currentTimeMillis - mStartWaitingTime) > (WAIT_INIT_TIME / 5 * 2)) {
                                if (mConnectionDialog != null) {
                                    if (!mConnectionDialog.isShowing()) {
                                        Log.e(TAG, "wait dvr dialog, time out, show dialog");
                                        mConnectionDialog.setUpFirstView(false);
                                        DVRDialogTimeoutStop();
                                        mConnectionDialog.show();
                                    }
                                }
                            } else {
                                mWaitDVRInitHandler.sendEmptyMessageDelayed(MSG_DVR_DIALOG_TIMEOUT, 500);
                            }
                            break;
                        // Posted by onDismiss with a 1000 ms delay and started through the
                        // application instance.
                        case MSG_START_SERVICE:
                            Log.d(TAG, "Start DVR Service, Ready to initial");
                            Intent intent = new Intent(getApplicationContext(), DVRService.class);
                            MyApplication.getInstance().startService(intent);
                            break;
                    }
                }
            }.run();
        }
    }

    /**
     * Its code MSG_WIFI_DISCONNECTED has the same value 1 as MSG_DVR_DIALOG_TIMEOUT, but each
     * handler has its own messages, so they do not clash. A pending message is removed in
     * onDestroy.
     */
    private class DisconnectHandler extends Handler {

        public static final int MSG_WIFI_DISCONNECTED = 1;
        public static final int WAIT_TIME = 1000;

        @Override
        public void handleMessage(final Message msg) {
            new Runnable() {
                @Override
                public void run() {
                    switch (msg.what) {
                        case MSG_WIFI_DISCONNECTED:
                            launchDCRConnectionErrorActivity(false);
                            break;
                        default:
                            break;
                    }
                }
            }.run();
        }
    }

    /**
     * DISCONNECTED shows the dialog on its default view and unregisters this receiver, so later
     * changes are ignored until init registers a new one. CONNECTED starts the existence probe
     * once. CONNECTING only logs.
     */
    private class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (NetworkInfo.State.DISCONNECTED == networkInfo.getState()) {
                    Log.i(TAG, "Wifi disconnected");
                    Log.i(TAG, "Wifi disconnected" + context);

                    if (mConnectionDialog != null && !mConnectionDialog.isShowing()) {
                        mConnectionDialog.setUpFirstView(false);
                        DVRDialogTimeoutStop();
                        // The receiver is unregistered only when the dialog actually shows; on a
                        // finishing activity it stays registered until onDestroy.
                        if (!isFinishing()) {
                            mConnectionDialog.show();
                            ReceiverBroadcastController.unregisterReceiver(context, mWifiBroadcastReceiver);
                            mWifiBroadcastReceiver = null;
                        }
                    }

                } else if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                    Log.i(TAG, "Wifi connected");

                    if (mDVRCheckingExist == null) {
                        mDVRCheckingExist = new DVRCheckingExist(getApplicationContext(), LogoActivity.this);
                        mDVRCheckingExist.start();
                    } else {
                        Log.i(TAG, "Wifi connected, mDVRCheckingExist already start");
                    }

                } else if (NetworkInfo.State.CONNECTING == networkInfo.getState()) {
                    Log.i(TAG, "Wifi connecting");
                }
            }
        }
    }

    /**
     * On the reject action it stops DVRService and ends both polls so no screen gets launched. It
     * then drops this receiver so a repeat cannot reach it, and shows the reject dialog.
     */
    private class DVRConnectionAllowReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.privomex.jetcam2.rejectconnect")) {
                Log.d(TAG, "onReceive, ACTION_RY24_DVR_CONNECTION_ALLOW_REJECT");

                Intent serviceIntent = new Intent(getApplicationContext(), DVRService.class);
                stopService(serviceIntent);

                if (mWaitDVRInitHandler != null) {
                    mWaitDVRInitHandler.removeMessages(MSG_CHECK_DVR_INIT);
                    mWaitDVRInitHandler.removeMessages(MSG_DVR_DIALOG_TIMEOUT);
                }
                unregisterDVRConnectionAllowReceiver();
                showConnectionAllowRejectDialog();
            }
        }
    }
}
