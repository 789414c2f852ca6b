/*
 * Shows the dash camera's setting dialogs and turns each confirmed choice into an HTTP request,
 * then reacts to the reply. showSettingDialog is the entry point. It stores the activity, builds a
 * new HttpRequestManager that reports back to this object, and picks a dialog or a direct request
 * by string resource id. Each request carries an integer action tag, and requestFinish and
 * requestFail switch on that tag to show toasts, close the progress dialog, send follow-up
 * requests (on RY24, SSID then password then reboot) and notify the optional
 * OptionSettingCallback. The request manager, the pending Wi-Fi values, the completion listener
 * and the lazily made singleton are static and shared by the static dialogs, so a
 * showSettingDialog call must come before the static Wi-Fi dialog is used. Two dialogs only change
 * local preferences (download size limit and storage location) and then call the completion
 * listener.
 */
package com.privomex.jetcam2.Setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privomex.jetcam2.AppDialog.AppDialog;
import com.privomex.jetcam2.AppInfo.AppInfo;
import com.privomex.jetcam2.AppInfo.AppSharedPreferences;
import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.GlobalApp.GlobalInfo;
import com.privomex.jetcam2.HttpApi.HttpRequestCommand;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseCommand;
import com.privomex.jetcam2.HttpApi.HttpResponseSetting;
import com.privomex.jetcam2.HttpApiValidation.HttpApiValidationCategoryActivity;
import com.privomex.jetcam2.Listener.OnSettingCompleteListener;
import com.privomex.jetcam2.Log.AppLog;
import com.privomex.jetcam2.NewView.StorageUtil;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Fragment.SettingsFragment;

import java.lang.reflect.Field;
import java.util.regex.Pattern;


/**
 * Implements the request manager's callback, so every request started through mRequestManager ends
 * in requestFinish or requestFail on the instance that built that manager.
 */
public class OptionSetting implements HttpRequestManager.requestCallback {

    private static final String TAG = "OptionSetting";
    /**
     * Action tags are passed to request() and handed back to the result methods to choose a
     * branch. They only need to differ from each other and from the literal tags -1 and 4 used
     * below. The format tag is public so a registered callback can recognise it.
     */
    private static final int SETTING_RESET_TO_DEFAULT = 1000;
    private static final int ACTION_SET_WIFI_SSID = 1001;
    private static final int ACTION_SET_WIFI_PASSWORD = 1002;
    private static final int ACTION_GET_WIFI_SSID = 1003;
    private static final int ACTION_GET_WIFI_PASSWORD = 1004;
    private static final int ACTION_GSENSOR_CALIBRATION = 1005;
    private static final int ACTION_REBOOT = 1006;
    private static final int ACTION_RTC_TIME_SYNC = 1007;
    public  static final int ACTION_FORMATTING_SDCARD = 1008;

    /**
     * Static, and replaced on every showSettingDialog call. Static code such as
     * showCameraConfigurationDialog therefore uses the manager made last, and its results go to
     * the instance that made it.
     */
    private static HttpRequestManager mRequestManager;
    /**
     * On RY24 the password to apply is kept here between the SSID request and its reply, so
     * requestFinish can send it afterwards. It is also the value stored against the BSSID once the
     * password is set.
     */
    public static String mWifiPW = "";
    /**
     * Name sent in the last SSID change, written into the saved device record once that request
     * succeeds on RY24.
     */
    public static String mNewSSID = "";
    /**
     * BSSID of the phone's Wi-Fi connection, read when Set is pressed. It is the key for the saved
     * Wi-Fi entry that is inserted or deleted after a password change.
     */
    public static String mCurrentWifiBssid = "";

    /**
     * Activity from the latest showSettingDialog call. Result handlers use it for toasts and
     * dialogs, and getWifiBssid reads it from the singleton.
     */
    private Activity context;
    private Toast mToast;

    /**
     * Optional observer of request start and end. Every use checks it for null first.
     */
    private OptionSettingCallback mCallback;
    private static OptionSetting optionSetting = null;
    /**
     * Static, so the listener set through any instance is the one called. The dialogs call it
     * without a null check, so it must be registered before they are confirmed.
     */
    private static OnSettingCompleteListener onSettingCompleteListener ;

    /**
     * Builds the shared instance on first use with no locking. Later calls return the same object.
     */
    public static OptionSetting getInstance() {
        if (optionSetting == null) {
            optionSetting = new OptionSetting();
        }
        return optionSetting;
    }

    /**
     * On Yes this shows a progress dialog and starts a thread that posts back to a Handler. The
     * Handler is created on the clicking thread, which is the UI thread, so closing the progress
     * dialog and showing the success toast run there.
     */
    public static void showFormatConfirmDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.setting_format_desc);
        builder.setNegativeButton(R.string.setting_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final Handler handler = new Handler();
                MyProgressDialog.showProgressDialog(context, R.string.setting_format);
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                MyProgressDialog.closeProgressDialog();

                                MyToast.show(context, R.string.text_operation_success);
                            }
                        });
                    }
                }).start();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Builds the dialog from the app's current activity held in GlobalInfo, not from a passed
     * context. The listener receives the index of the tapped item in itemStringId.
     */
    public static void showOptionDialog(CharSequence title, final CharSequence[] itemStringId, int checkedItem, DialogInterface.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(GlobalInfo.getInstance().getCurrentApp());

        builder.setTitle(title)
                .setSingleChoiceItems(itemStringId, checkedItem, listener)
                .create();
        builder.show();

        builder.setCancelable(cancelable);

    }


    /**
     * Edits the auto-download size limit. The hint shows the current value. An empty field just
     * closes the dialog. Otherwise the text is parsed as a float, saved as a string under
     * "autoDownloadSizeLimit", mirrored in AppInfo, and the completion listener is called.
     */
    public static void showSetDownloadSizeLimitDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = View.inflate(context, R.layout.content_download_size_dialog, null);
        final EditText resetTxv = (EditText) dialogView.findViewById(R.id.download_size);
        resetTxv.setHint(""+ AppInfo.autoDownloadSizeLimit);
        builder.setTitle(R.string.setting_auto_download_size_limit);
        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(context.getResources().getString(R.string.action_save), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Empty input leaves the stored limit unchanged, and the listener is not called.
                if (resetTxv.getText().toString().equals("")) {
                    AppLog.d("3322", "ret dddddddddd" );

                    return;
                }

                float downloadSizeLimit = Float.parseFloat(resetTxv.getText().toString());
                // String.valueOf of a float always keeps a decimal part, so typing "12" stores
                // "12.0" and typing "12.5" stores "12.5".
                AppSharedPreferences.writeDataByName(context, "autoDownloadSizeLimit", String.valueOf(downloadSizeLimit));
                AppInfo.autoDownloadSizeLimit = downloadSizeLimit;
                onSettingCompleteListener.onOptionSettingComplete();
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.gallery_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The item list has one entry when no SD card is found and two when one is. The checked row is
     * 0 for a saved "InternalStorage" (also the default) and 1 for any other saved value.
     */
    public static void showStorageLocationDialog(final Context context) {

        CharSequence[] item;

        if (StorageUtil.sdCardExist(context)) {
            item = new CharSequence[]{ context.getResources().getString(R.string.setting_internal_storage),  context.getResources().getString(R.string.setting_sd_card_storage)};
        } else {
            item = new CharSequence[]{ context.getResources().getString(R.string.setting_internal_storage)};
        }

        String storageLocation =  context.getSharedPreferences("appData", context.MODE_PRIVATE).getString("storageLocation", "InternalStorage");
        showOptionDialog(
                context.getResources().getString(R.string.setting_storage_location),
                item, storageLocation.equals("InternalStorage") ? 0 : 1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 stores "InternalStorage" and any other row stores "SdCard". commit
                        // writes before returning, so the listener called below reads the new
                        // choice.
                        if (which == 0) {
                            SharedPreferences.Editor editor = context.getSharedPreferences("appData", Context.MODE_PRIVATE).edit();
                            editor.putString("storageLocation", "InternalStorage");
                            editor.commit();
                        } else {
                            SharedPreferences.Editor editor = context.getSharedPreferences("appData", Context.MODE_PRIVATE).edit();
                            editor.putString("storageLocation", "SdCard");
                            editor.commit();
                        }
                        dialog.dismiss();
                        onSettingCompleteListener.onOptionSettingComplete();
                        AppLog.d("tigertiger", "showStorageLocationDialog  storageLocation =" + which);
                    }
                }, true);


    }

    /**
     * Writes the static listener field, so the most recent registration from any instance replaces
     * the previous one.
     */
    public void addSettingCompleteListener(OnSettingCompleteListener listener) {
        this.onSettingCompleteListener = listener;
    }

    /**
     * The context and a fresh request manager are set before the switch. Every request started
     * from here, or later by static dialogs, therefore reports to this instance with this
     * activity. Several cases only log.
     */
    public void showSettingDialog(int actionId, Activity context) {

        this.context = context;
        mRequestManager = new HttpRequestManager(this);

        switch (actionId) {
            case R.string.setting_gsensor_sensitivity:
                Log.d(TAG, "setting_gsensor_sensitivity");
                break;
            case R.string.setting_image_size:
                Log.d(TAG, "setting_image_size");
                break;
            case R.string.setting_resolution:
                Log.d(TAG, "setting_picture_quality");
                break;
            case R.string.setting_capture_delay:
                Log.d(TAG, "setting_capture_delay");
                break;
            case R.string.title_awb:
                Log.d(TAG, "showWhiteBalanceOptionDialog =");
                break;
            case R.string.setting_video_size:
                Log.d(TAG, "setting_video_size");
                break;
            case R.string.setting_loop_record_time:
                Log.d(TAG, "setting_record_time");
                break;
            case R.string.setting_warning_voice:
                Log.d(TAG, "setting_warning_voice");

                break;
            case R.string.setting_gsensor_calibration:
                Log.d(TAG, "setting_gsensor_correction");
                showGSensorCorrectionDialog(context);
                break;
            case R.string.setting_sync_rtc_time:
                Log.d(TAG, "sync rtc time");
                // RTC sync is sent at once with no confirmation. Its result goes to the
                // ACTION_RTC_TIME_SYNC branches.
                mRequestManager.request(ACTION_RTC_TIME_SYNC, HttpRequestSetting.getRtcTimeUrl());
                break;
            case R.string.setting_validation:
                Log.d(TAG, "launch validation activity");
                Intent i = new Intent(context, HttpApiValidationCategoryActivity.class);
                context.startActivity(i);
                break;
            case R.string.setting_parking_record_time:
                Log.d(TAG, "setting_parking_record_time");
                break;
            case R.string.setting_parking_record_sensitivity:
                Log.d(TAG, "setting_parking_record_sensitivity");
                break;
            case R.string.setting_parking_mode_bypass_time:
                Log.d(TAG, "setting_parking_mode_bypass_time");
                break;

            case R.string.setting_set_wifi_ssid_and_password:
                showCameraConfigurationDialog(context);
                break;

            case R.string.setting_factory_setting:
                Log.d(TAG, "setting_factory_setting");
                showDefaultSettingDialog(context);
                break;
            case R.string.setting_date_time_update:
                Log.d(TAG, "setting_factory_setting");
                showDateTimeUpdateDialog(context);
                break;
            case R.string.setting_format:

                // RY24 skips the SD card problem check. Other models show the no-SD alert and
                // return without opening the format dialog when the service flag is set.
                if(DVRInitialCommunication.mDvrModel ==  DVRInitialCommunication.DVR_MODEL.RY24){
                    Log.d(TAG, "RY24 mode , sd card format");
                }else {
                    if (DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE) {
                        sdCardIsNotReadyAlert(context);
                        return;
                    }
                }
                Log.d(TAG, "setting_setting_format");
                showSDFormatDialog(context);
                break;
            case R.string.setting_auto_download_size_limit:
                showSetDownloadSizeLimitDialog(context);
                break;

            case R.string.settings_update_fw:
                // A firmware update is also blocked while the service reports an SD card problem.
                if (DVRService.CURRENT_DVR_HAS_SD_CARD_ISSUE) {
                    sdCardIsNotReadyAlert(context);
                    return;
                }
                AppLog.d(TAG, "updateFW ");
                showUpdateFWDialog(context);
                break;

            case R.string.setting_storage_location:
                AppLog.d(TAG, "showStorageLocationDialog");
                showStorageLocationDialog(context);

                break;

            case R.string.setting_title_auto_power_off:
                AppLog.d(TAG, "showAutoPowerOffDialog");

                break;
            case R.string.setting_title_exposure_compensation:
                AppLog.d(TAG, "showExposureCompensationDialog");

                break;
            case R.string.setting_title_fast_motion_movie:
                AppLog.d(TAG, "showFastMotionMovieDialog");

                break;
            case R.string.setting_title_video_file_length:
                AppLog.d(TAG, "showVideoFileLengthDialog");

                break;
        }

    }

    /**
     * Called from requestFinish after a successful reset, so it closes the progress dialog opened
     * by the confirm button. Dismissing the dialog any way, including OK, reloads the camera's
     * settings through SettingsFragment.
     */
    private void showDefaultSettingSuccessDialog(Context context) {

        MyProgressDialog.closeProgressDialog();

        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
        builder2.setMessage(R.string.setting_default_setting_success_msg);
        builder2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SettingsFragment.getDvrSettingsStatus();
            }

        });

        builder2.create().show();
    }

    /**
     * The button roles are swapped here. The positive slot is labelled no and does nothing, and
     * the negative slot is labelled yes and sends the reset.
     */
    private void showDefaultSettingDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.setting_default_setting_title);
        builder.setMessage(R.string.setting_default_setting_msg);

        builder.setPositiveButton(R.string.setting_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton(R.string.setting_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The request is sent first and the progress dialog shown after it. The success
                // dialog closes it, and requestFail closes it when the reset fails.
                mRequestManager.request(SETTING_RESET_TO_DEFAULT, HttpRequestSetting.getResetToDefaultUrl());
                MyProgressDialog.showProgressDialog(context, R.string.setting_default_setting);
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same swapped layout as the reset dialog. On yes, R600 with a registered callback first
     * reports settingRequestStart and shows a wait dialog. Every model then sends the format
     * request.
     */
    private void showSDFormatDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.setting_format_desc_title);
        builder.setMessage(R.string.setting_format_desc);

        builder.setPositiveButton(R.string.setting_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton(R.string.setting_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Only this path calls settingRequestStart. The matching settingRequestDone comes
                // from requestFinish on non-RY24 models, or from requestFail.
                if (DVRInitialCommunication.mDvrModel ==  DVRInitialCommunication.DVR_MODEL.R600 && mCallback != null) {
                    mCallback.settingRequestStart(ACTION_FORMATTING_SDCARD);
                    MyProgressDialog.showProgressDialog(context, R.string.setting_wait);
                }

                mRequestManager.request(ACTION_FORMATTING_SDCARD, HttpRequestSetting.getFormatSDCardUrl());
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The RTC request here is tagged 4, which no case in requestFinish or requestFail handles. A
     * success shows nothing, and a failure only reaches the callback's settingRequestDone(4).
     */
    private void showDateTimeUpdateDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.setting_date_time_update_msg);
        builder.setNegativeButton(R.string.setting_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                final Handler handler = new Handler();

                mRequestManager.request(4, HttpRequestSetting.getRtcTimeUrl());

            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The yes button sends the calibration request. Its reply is read in requestFinish as "01" or
     * "00".
     */
    private void showGSensorCorrectionDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.setting_calibration_gsensor_msg);

        builder.setPositiveButton(R.string.setting_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton(R.string.setting_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mRequestManager.request(ACTION_GSENSOR_CALIBRATION, HttpRequestSetting.getGSensorCalibrationConfigurationUrl());
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Sends no request itself. After confirmation it shows a progress dialog for 90000 ms (90
     * seconds), then closes it and shows the quit dialog with the close-app message.
     */
    public void showUpdateFWDialog(final Context context) {

        AppLog.i(TAG, "showUpdateFWDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.setting_updateFW_prompt);

        builder.setNegativeButton(R.string.setting_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyProgressDialog.showProgressDialog(context, R.string.settings_update_fw);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyProgressDialog.closeProgressDialog();
                        AppDialog.showDialogQuit(context, R.string.setting_updatefw_closeAppInfo);
                    }
                }, 90000);
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Static, yet it sends through the static mRequestManager and reads the BSSID through the
     * singleton's context. Both exist only after showSettingDialog has run, on the singleton for
     * the BSSID.
     */
    public static void showCameraConfigurationDialog(final Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.camera_name_password_set, null);

        TextView mTextTip = (TextView) promptsView.findViewById(R.id.text_tip);

        // RY24 allows names up to 21 characters and other models 15. The limit is substituted for
        // "$1$" in the title, so "… $1$ …" reads "… 15 …" on non-RY24 models.
        int maxLength;
        if(DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.R600)
            mTextTip.setVisibility(View.VISIBLE);
        else
            mTextTip.setVisibility(View.GONE);

        if(DVRInitialCommunication.mDvrModel ==  DVRInitialCommunication.DVR_MODEL.RY24)
            maxLength = 21;
        else
            maxLength = 15;

        TextView mTextTitle = (TextView) promptsView.findViewById(R.id.text_camera_name_title);
        String title = context.getResources().getString(R.string.camera_wifi_name);
        title = title.replace("$1$", String.valueOf(maxLength));
        mTextTitle.setText(title);

        final EditText cameraName = (EditText) promptsView.findViewById(R.id.camera_name);
        final EditText cameraPassword = (EditText) promptsView.findViewById(R.id.wifi_password);
        final EditText cameraPasswordConfirm = (EditText) promptsView.findViewById(R.id.wifi_password_confirmed);

        // The name field starts with the SSID last read into SettingsFragment. The password fields
        // start empty.
        String ssidName = SettingsFragment.mWifiSsid;
        String ssidPassword = SettingsFragment.mWifiPassword;

        Log.d(TAG, "showCameraConfigurationDialog, mWifiSsid = " + SettingsFragment.mWifiSsid);

        cameraName.setText(ssidName);

        // Cam Name Watcher
        cameraName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text longer than the limit is cut to its first maxLength characters, so pasting
                // 18 characters with a limit of 15 keeps the first 15. setText fires this watcher
                // again, and that second pass finds nothing to change, which ends the loop.
                if (s.length() > maxLength) {
                    String s1 = s.subSequence(0, maxLength).toString();
                    cameraName.setText(s1);
                    cameraName.setSelection(s1.length());

                }else {
                    // remove invalid  character from edittext
                    String ssidName = cameraName.getText().toString();
                    // Only letters, digits and underscore survive, so "my cam!" becomes "mycam".
                    // The cursor is moved to the end and a format error toast is shown.
                    String correctSsidName = Pattern.compile( "[^a-zA-Z0-9_]").matcher(ssidName).replaceAll("").trim();
                    if (!ssidName.equals(correctSsidName)) {
                        cameraName.setText(correctSsidName);
                        cameraName.setSelection(correctSsidName.length());
                        MyToast.show(context, context.getResources().getString(R.string.first_use_page_input_format_error_msg));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Password Watcher
        cameraPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String ssidPassword = cameraPassword.getText().toString();
                // Passwords allow only letters and digits, with no underscore. "ab_12" becomes
                // "ab12" and shows the format error toast.
                String correctSsidPassword = Pattern.compile( "[^a-zA-Z0-9]").matcher(ssidPassword).replaceAll("").trim();
                if (!ssidPassword.equals(correctSsidPassword)) {
                    cameraPassword.setText(correctSsidPassword);
                    cameraPassword.setSelection(correctSsidPassword.length());
                    MyToast.show(context, context.getResources().getString(R.string.first_use_page_input_format_error_msg));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Confirmed Password Watcher
        cameraPasswordConfirm.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String ssidPassword = cameraPasswordConfirm.getText().toString();
                // Same filter as the password field, so both fields can only hold comparable text.
                String correctSsidPassword = Pattern.compile( "[^a-zA-Z0-9]").matcher(ssidPassword).replaceAll("").trim();
                if (!ssidPassword.equals(correctSsidPassword)) {
                    cameraPasswordConfirm.setText(correctSsidPassword);
                    cameraPasswordConfirm.setSelection(correctSsidPassword.length());
                    MyToast.show(context, context.getResources().getString(R.string.first_use_page_input_format_error_msg));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.setting_set_wifi_ssid_and_password);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.setView(promptsView);
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.gallery_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The validation branches below set Dialog's private mShowing to false, so the
                // dismiss that follows a button click is ignored and the dialog stays open.
                // Setting it back to true here lets dismiss close the dialog. If reflection fails,
                // the stack trace is printed and the dialog behaves as usual.
                try {
                    Field field = dialog.getClass()
                            .getSuperclass().getDeclaredField(
                                    "mShowing" );
                    field.setAccessible( true );
                    field.set(dialog, true );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.camera_configuration_set, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {


                // Any empty field shows a toast, marks the dialog as not showing so it stays open,
                // and returns without sending anything.
                if (cameraName.getText().toString() == null || cameraName.getText().toString().equals("") ||
                        cameraPassword.getText().toString() == null || cameraPassword.getText().toString().equals("") ||
                        cameraPasswordConfirm.getText().toString() == null || cameraPasswordConfirm.getText().toString().equals("")) {
                    MyToast.show(context, R.string.dvr_set_ssid_pw_can_not_be_null);
                    try {
                        Field field = dialog.getClass()
                                .getSuperclass().getDeclaredField(
                                        "mShowing" );
                        field.setAccessible( true );
                        // 將mShowing變數設為false，表示對話框已關閉
                        field.set(dialog, false );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // The password and its confirmation must match exactly. If they differ, the dialog
                // stays open with a mismatch toast.
                if (!cameraPassword.getText().toString().equals(cameraPasswordConfirm.getText().toString())) {
                    MyToast.show(context, R.string.dvr_set_ssid_pw_confirm_pw_not_match);
                    try {
                        Field field = dialog.getClass()
                                .getSuperclass().getDeclaredField(
                                        "mShowing" );
                        field.setAccessible( true );
                        // 將mShowing變數設為false，表示對話框已關閉
                        field.set(dialog, false );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                String cameraNameString = cameraName.getText().toString();

                // The name must be 1 to 23 characters. The watcher above already caps typed input
                // at 15 or 21.
                if (cameraNameString.length() > 23 || cameraNameString.length() < 1) {
                    MyToast.show(context, R.string.camera_name_limit);
                    try {
                        Field field = dialog.getClass()
                                .getSuperclass().getDeclaredField(
                                        "mShowing" );
                        field.setAccessible( true );
                        // 將mShowing變數設為false，表示對話框已關閉
                        field.set(dialog, false );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Cleared before the length check, so a rejected password leaves mWifiPW empty.
                mWifiPW = "";
                String pwdString = cameraPassword.getText().toString();

                // Only 8 to 10 characters are accepted, so "abc12345" (8) passes and "abcdefghijk"
                // (11) is rejected.
                if (pwdString.length() > 10 || pwdString.length() < 8) {
                    MyToast.show(context, R.string.password_limit);
                    try {
                        Field field = dialog.getClass()
                                .getSuperclass().getDeclaredField(
                                        "mShowing" );
                        field.setAccessible( true );
                        // 將mShowing變數設為false，表示對話框已關閉
                        field.set(dialog, false );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }



                // Input is valid here, so mShowing is restored to true and the automatic dismiss
                // after this click closes the dialog.
                try {
                    Field field = dialog.getClass()
                            .getSuperclass().getDeclaredField(
                                    "mShowing" );
                    field.setAccessible( true );
                    field.set(dialog, true );
                } catch (Exception e) {
                    e.printStackTrace();
                }




                // Read before any request is sent. requestFinish uses it later as the key of the
                // saved Wi-Fi entry.
                mCurrentWifiBssid = OptionSetting.getInstance().getWifiBssid();

                // RY24 sends one request at a time. If the name changed, the SSID goes first and
                // requestFinish sends the password afterwards only if it differs. If the name is
                // unchanged, the password is sent straight away even when it is the same.
                if (DVRInitialCommunication.mDvrModel ==  DVRInitialCommunication.DVR_MODEL.RY24) {
                    mWifiPW = cameraPassword.getText().toString();

                    if(!SettingsFragment.mWifiSsid.equals(cameraName.getText().toString())) {
                        mNewSSID = cameraName.getText().toString();
                        mRequestManager.request(ACTION_SET_WIFI_SSID, HttpRequestSetting.getWifiSsidUrl(cameraName.getText().toString()));
                    } else {
                        mRequestManager.request(ACTION_SET_WIFI_PASSWORD, HttpRequestSetting.getWifiPasswordUrl(mWifiPW));
                    }
                } else {

                    // Other models send each changed value on its own, so one edit gives one
                    // request, two edits give two, and no edit gives none.
                    if (!SettingsFragment.mWifiSsid.equals(cameraName.getText().toString())) {
                        mNewSSID = cameraName.getText().toString();
                        mRequestManager.request(ACTION_SET_WIFI_SSID, HttpRequestSetting.getWifiSsidUrl(cameraName.getText().toString()));
                    }
                    if (!SettingsFragment.mWifiPassword.equals(cameraPassword.getText().toString())) {
                        mRequestManager.request(ACTION_SET_WIFI_PASSWORD, HttpRequestSetting.getWifiPasswordUrl(cameraPassword.getText().toString()));
                    }
                }
            }
        });

        AlertDialog dialog1 = builder.create();

        dialog1.show();
    }


    public void sdCardIsNotReadyAlert(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_no_sd);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void requestFinish(int action, String response) {

        // Handles successful replies by action tag. Tags -1 and 4 fall to default and do nothing.
        Log.d(TAG, "action = " + action + ", response = " + response);

        switch (action) {
            case SETTING_RESET_TO_DEFAULT:
                showDefaultSettingSuccessDialog(context);
                break;
            case ACTION_SET_WIFI_PASSWORD:
            case ACTION_SET_WIFI_SSID:
                // RY24 chain. A successful SSID change updates the current device's saved SSID,
                // then sends the password if it changed. A successful password change sends the
                // reboot (tag -1, never handled) and stores BSSID to password. Changing only the
                // name, with the same password, therefore sends no reboot.
                if(DVRInitialCommunication.mDvrModel ==  DVRInitialCommunication.DVR_MODEL.RY24) {

                    if (action == ACTION_SET_WIFI_SSID) {

                        DVRServerDataManager.getInstance(context.getApplicationContext()).updateDeviceSSID(DVRServerDataManager.getInstance(context.getApplicationContext()).getCurrentDeviceId(), mNewSSID);

                        if (!SettingsFragment.mWifiPassword.equals(mWifiPW)) {
                            mRequestManager.request(ACTION_SET_WIFI_PASSWORD, HttpRequestSetting.getWifiPasswordUrl(mWifiPW));
                        }
                    }
                    if (action == ACTION_SET_WIFI_PASSWORD) {
                        //reset password finish reboot dvr
                        Log.d(TAG, "reset password finish reboot dvr, mCurrentWifiBssid = " + mCurrentWifiBssid);
                        mRequestManager.request(-1, HttpRequestSystem.rebootDVRDevice());

                        // Uses the singleton's context rather than this object's, so the singleton
                        // must have shown a dialog first.
                        DVRDatabaseManager manager = new DVRDatabaseManager(OptionSetting.getInstance().context, null);
                        manager.insertOrUpdateWifi(mCurrentWifiBssid,mWifiPW);
                    }
                } else{
                    // Other models confirm the change and read both values back from the camera
                    // into SettingsFragment. A password change also reboots the camera and removes
                    // the saved entry for the captured BSSID.
                    MyToast.show(context.getApplicationContext(), R.string.dvr_set_ssid_set_done);

                    mRequestManager.request(ACTION_GET_WIFI_SSID, HttpRequestCommand.getWifiSsid());
                    mRequestManager.request(ACTION_GET_WIFI_PASSWORD, HttpRequestCommand.getWifiPassword());

                    if (action == ACTION_SET_WIFI_PASSWORD) {
                        //reset password finish reboot dvr
                        Log.d(TAG, "reset password finish reboot dvr, mCurrentWifiBssid = " + mCurrentWifiBssid);
                        mRequestManager.request(-1, HttpRequestSystem.rebootDVRDevice());

                        DVRDatabaseManager manager = new DVRDatabaseManager(OptionSetting.getInstance().context, null);
                        manager.deleteWifi(mCurrentWifiBssid);
                    }

                }
                break;
            case ACTION_GET_WIFI_SSID:
                // The SSID is trimmed before storing, while the password is stored as returned.
                // showCameraConfigurationDialog compares against these values.
                SettingsFragment.mWifiSsid = new HttpResponseCommand(response).getWifiSsid().trim();
                break;
            case ACTION_GET_WIFI_PASSWORD:
                SettingsFragment.mWifiPassword = new HttpResponseCommand(response).getWifiPassword();
                break;
            case ACTION_GSENSOR_CALIBRATION:
                // {"responseStatus":"01"} success
                // {"responseStatus":"00"} fail
                HttpResponseSetting httpResponseSetting = new HttpResponseSetting(response);
                // "01" means success and "00" means failure. Any other status shows no toast.
                if ("01".equals(httpResponseSetting.getResponseStatus())) {
                    MyToast.show(context, R.string.dvr_gsensor_calibration_success);
                } else if ("00".equals(httpResponseSetting.getResponseStatus())) {
                    MyToast.show(context, R.string.dvr_gsensor_calibration_fail);
                }
                break;
            case ACTION_RTC_TIME_SYNC:
                MyToast.show(context, R.string.setting_sync_rtc_time_success);
                break;
            case ACTION_FORMATTING_SDCARD:
                // RY24 only shows a success toast. Other models report completion through the
                // callback, which closes the R600 start that showSDFormatDialog reported.
                if(DVRInitialCommunication.mDvrModel ==  DVRInitialCommunication.DVR_MODEL.RY24){
                    MyToast.show(context, R.string.setting_format_sd_card_ry24_success);

                }else{
                    if( mCallback != null){
                       mCallback.settingRequestDone(action);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void requestFail(int action, String errMsg) {
        // Handles failed requests by action tag, then notifies the callback for every failed tag,
        // including tags no case handles.
        Log.d(TAG, "action = " + action + ", errMsg = " + errMsg);
        switch (action) {
            case SETTING_RESET_TO_DEFAULT:
                // Closes the progress dialog the reset confirmation opened, because the success
                // dialog that would close it never appears.
                MyProgressDialog.closeProgressDialog();
                break;
            case ACTION_SET_WIFI_PASSWORD:
            case ACTION_SET_WIFI_SSID:
                // A failed Wi-Fi change says so, and no reboot or stored password update follows.
                MyToast.show(context, R.string.dvr_set_ssid_set_fail);
                break;
            case ACTION_RTC_TIME_SYNC:
                MyToast.show(context, R.string.setting_sync_rtc_time_fail);
                break;
            case ACTION_FORMATTING_SDCARD:
                // Closes the wait dialog shown for R600 before the format request was sent.
                MyProgressDialog.closeProgressDialog();
                MyToast.show(context, R.string.setting_sync_rtc_time_fail);
                break;

            default:
                break;
        }

        // Failures always reach settingRequestDone when a callback is set. On success, only SD
        // format on non-RY24 models does.
        if( mCallback != null){
            mCallback.settingRequestDone(action);
        }

    }

    /**
     * Reads the current connection's BSSID through the singleton's stored activity. The platform
     * returns null when no network is connected.
     */
    private String getWifiBssid() {

        WifiManager mWifiManager = (WifiManager) OptionSetting.getInstance().context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info.getBSSID();
    }

    /**
     * settingRequestStart is called only for SD format on R600. settingRequestDone is called after
     * a non-RY24 format success and after any failed request.
     */
    public interface OptionSettingCallback {
        void settingRequestStart(int action);
        void settingRequestDone(int action);
    }
    /**
     * Replaces any earlier callback on this instance. Results are delivered to the instance whose
     * showSettingDialog built the current request manager, so register on that instance.
     */
    public void registerCallback(OptionSettingCallback callback) {
        mCallback = callback;
    }

}
