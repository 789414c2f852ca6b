/*
 * Runs the firmware update flow for a connected DVR from an Android screen. It first queries the
 * device's SD card state over HTTP. requestFinish then either asks the user to confirm the update,
 * starts it at once in auto mode, or explains the SD card issue. Starting means showing a
 * non-cancelable progress dialog and running UpdateDVRFirmwareThread on a new thread, whose
 * callbacks close that dialog. The dialog's dismissal, or the callback itself when the dialog
 * could not be shown, triggers onUpgradeEnded, which broadcasts success or failure. All dialogs
 * share one field, so each new dialog first dismisses the previous one.
 */
package com.privomex.jetcam2.Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseCommand;
import com.privomex.jetcam2.HttpApi.HttpResponseSystem;
import com.privomex.jetcam2.NewView.UpdateDVRFirmwareThread;
import com.privomex.jetcam2.R;

public class DVRUpdateManager implements HttpRequestManager.requestCallback, UpdateDVRFirmwareThread.UpdateFirmwareCallback {

    private String TAG = this.getClass().getSimpleName();

    private HttpRequestManager mRequestManager;

    private Context mCtx;
    private Activity mActivity;
    /**
     * Holds whichever dialog is current: the SD issue dialog, the confirmation or the progress
     * dialog. Only the progress dialog has a dismiss listener, and that listener ends the update.
     */
    private Dialog mUpdateDVRFirmwareDialog;
    private UpdateDVRFirmwareThread mUpdateDVRFirmwareThread;
    /**
     * Chooses in requestFinish between asking first and starting directly; only
     * checkSDStatus(boolean) sets it.
     */
    private boolean mIsAutoOTA = false;
    /**
     * True when the progress dialog was skipped because the activity was finishing, so no dismiss
     * listener will end the update. The thread callbacks then call onUpgradeEnded themselves and
     * clear this flag so it runs once.
     */
    private boolean mUpgradingDialogNotShown = false;

    public interface UpdateManagerCallback {
        void onUpdateCancel();
    }

    /**
     * Request id sent with the SD query and matched in requestFinish to route its reply.
     */
    private static int ACTION_SYSTEM_QUERY_SD_CARD_ISSUE = 1;

    public DVRUpdateManager(Context ctx, Activity activity) {
        this.mCtx = ctx;
        this.mActivity = activity;
        mRequestManager = new HttpRequestManager(this);
    }

    public void startUpdateFlow(){
        checkSDStatus();
    }

    /**
     * Leaves mIsAutoOTA as last set, which is false unless checkSDStatus(true) ran earlier, so
     * this path asks for confirmation by default.
     */
    public void checkSDStatus(){
        mRequestManager.request(ACTION_SYSTEM_QUERY_SD_CARD_ISSUE, HttpRequestSystem.getQuerySdCardIssueUrl());
    }

    public void checkSDStatus(boolean isAutoOTA){
        mIsAutoOTA = isAutoOTA;
        mRequestManager.request(ACTION_SYSTEM_QUERY_SD_CARD_ISSUE, HttpRequestSystem.getQuerySdCardIssueUrl());
    }

    @Override
    public void requestFinish(int action, String responseString) {
        Log.d(TAG, "requestFinish action = " + action + ", response = " + responseString);

        HttpResponseCommand response = new HttpResponseCommand(responseString);

        // Replies carrying any other action id are ignored.
        if(action == ACTION_SYSTEM_QUERY_SD_CARD_ISSUE) {
            HttpResponseSystem systemResponse = new HttpResponseSystem(responseString);
            String issueType = systemResponse.getSdCardIssueType();
            // "00" is the only issue type that lets the update proceed; any other value, null
            // included, goes to the issue dialog.
            if("00".equals(issueType)) {
                if(mIsAutoOTA){
                    AutoOTAUpgrading();
                } else {
                    updateDVRFirmware();
                }
            } else {
                showIssueTypeDialog(issueType);
            }
        }
    }

    private void showIssueTypeDialog(String issueType) {
        if(mUpdateDVRFirmwareDialog != null) {
            mUpdateDVRFirmwareDialog.dismiss();
            mUpdateDVRFirmwareDialog = null;
        }

        String msg = DVRService.getSDIssueTypeString(mActivity, issueType);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setPositiveButton(mCtx.getResources().getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(R.string.DVRupdate);
        builder.setMessage(msg);
        mUpdateDVRFirmwareDialog = builder.create();
        mUpdateDVRFirmwareDialog.show();
    }

    @Override
    public void requestFail(int action, String responseString) {

    }

    /**
     * 詢問是否更新韌體
     */
    public void updateDVRFirmware() {
        Log.d(TAG, "updateDVRFirmware");

        if(mUpdateDVRFirmwareDialog != null) {
            mUpdateDVRFirmwareDialog.dismiss();
            mUpdateDVRFirmwareDialog = null;
        }

        String msg = "";
        Log.d(TAG, "updateDVRFirmware, DVR_VERSION = " + DVRInitialCommunication.DVR_VERSION);
        Log.d(TAG, "updateDVRFirmware, mCurrentVersion = " + DVRServerDataManager.getInstance(mCtx.getApplicationContext()).getDVRStyleServerVersionFromMac());
        // The RY24 model uses a fixed message. Other models fill $1$ with the DVR's reported
        // version and $2$ with the firmware version label.
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            msg = mCtx.getResources().getString(R.string.ota_dialog_update_confirm_msg);
        } else {
            msg = mCtx.getResources().getString(R.string.dvr_update_confirm_msg)
                    .replace("$1$", DVRInitialCommunication.DVR_VERSION)
                    .replace("$2$", mCtx.getResources().getString(R.string.dvr_firmware_version));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);
        builder.setTitle(R.string.DVRupdate);
        builder.setMessage(msg);
        // The positive button carries the cancel label and only closes the dialog; the negative
        // button, labeled start, begins the update. This confirmation dialog has no dismiss
        // listener, so closing it ends nothing.
        builder.setPositiveButton(mCtx.getResources().getString(R.string.gallery_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(mCtx.getResources().getString(R.string.dvr_update_start), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // showUpgradingDialog dismisses this listener-less confirmation dialog before
                // creating the progress one, so no end broadcast fires at this step.
                showUpgradingDialog();
                mUpdateDVRFirmwareThread = new UpdateDVRFirmwareThread(mCtx, DVRUpdateManager.this);
                new Thread(mUpdateDVRFirmwareThread).start();
            }
        });
        mUpdateDVRFirmwareDialog = builder.create();
        mUpdateDVRFirmwareDialog.show();
    }

    /**
     * 顯示更新韌體中
     */
    private void showUpgradingDialog(){
        if(mUpdateDVRFirmwareDialog != null) {
            mUpdateDVRFirmwareDialog.dismiss();
            mUpdateDVRFirmwareDialog = null;
        }

        String msg = mCtx.getResources().getString(R.string.dvr_update_uploading);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);
        builder.setTitle(R.string.dvr_update_uploading_title);
        builder.setMessage(msg);
        mUpdateDVRFirmwareDialog = builder.create();
        // Any way the progress dialog closes, dismissDialog included, counts as the end of the
        // update.
        mUpdateDVRFirmwareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onUpgradeEnded();
            }
        });

        // Showing a dialog on a finishing activity throws. The upload thread is still started by
        // the caller, and its callbacks end the update.
        mUpgradingDialogNotShown = mActivity.isFinishing();
        if (!mActivity.isFinishing()) {
            mUpdateDVRFirmwareDialog.show();
        }
    }

    /**
     * Stops the worker and reports its result. With no thread, or with updateResult false, the
     * failure action is broadcast, so each call sends exactly one of the two actions.
     */
    private void onUpgradeEnded() {
        if (mUpdateDVRFirmwareThread != null) {
            mUpdateDVRFirmwareThread.stop(true);
            Log.d(TAG, "mUpdateDVRFirmwareThread.updateResult = " + mUpdateDVRFirmwareThread.updateResult);
        }

        if (mUpdateDVRFirmwareThread != null && mUpdateDVRFirmwareThread.updateResult) {

            ReceiverBroadcastController.sendBroadcast(mActivity, "com.privomex.jetcam2.update");
        } else {
            ReceiverBroadcastController.sendBroadcast(mActivity, "com.privomex.jetcam2.updatefail");
        }
    }

    /**
     * 自動韌體更新，不再詢問
     */
    private void AutoOTAUpgrading() {
        // Same start sequence as the confirmation's start button, without asking first.
        showUpgradingDialog();

        mUpdateDVRFirmwareThread = new UpdateDVRFirmwareThread(mCtx, this);
        new Thread(mUpdateDVRFirmwareThread).start();
    }

    /**
     * If the progress dialog is showing, this dismissal also runs onUpgradeEnded through its
     * listener.
     */
    public void dismissDialog() {
        if(mUpdateDVRFirmwareDialog != null && mUpdateDVRFirmwareDialog.isShowing()) {
            mUpdateDVRFirmwareDialog.dismiss();
            mUpdateDVRFirmwareDialog = null;
        }
    }

    @Override
    public void updateDialogDismiss(){
        // Called from the update thread; the dialog work is posted to the main looper because UI
        // changes must happen there.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // Dismissing fires the listener that runs onUpgradeEnded. The field is not
                // cleared, so a later call finds the dialog not showing and does nothing unless
                // the flag is set.
                if(mUpdateDVRFirmwareDialog != null && mUpdateDVRFirmwareDialog.isShowing())
                    mUpdateDVRFirmwareDialog.dismiss();
                else if (mUpgradingDialogNotShown) {
                    mUpgradingDialogNotShown = false;
                    onUpgradeEnded();
                }
            }
        });
    }

    @Override
    public void uploadFail() {
        // Handled like updateDialogDismiss: onUpgradeEnded reports the failure from updateResult,
        // not this callback directly.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (mUpdateDVRFirmwareDialog != null && mUpdateDVRFirmwareDialog.isShowing()) {
                    mUpdateDVRFirmwareDialog.dismiss();
                } else if (mUpgradingDialogNotShown) {
                    mUpgradingDialogNotShown = false;
                    onUpgradeEnded();
                }
            }
        });
    }
}
