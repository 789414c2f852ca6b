/*
 * Shows the app and DVR firmware versions, an LED indicator guide list, and runs the DVR firmware
 * update from this screen. The update flow is a chain of steps. An update button click sends an SD
 * card query, and the HTTP callback either opens a confirmation dialog or shows an SD issue
 * message. Confirming shows a non-cancelable progress dialog and starts UpdateDVRFirmwareThread on
 * a new thread. Its updateDialogDismiss callback closes that dialog, and the dismiss listener
 * stops the worker. mUpdateDVRFirmwareDialog holds whichever dialog is current, and each step
 * dismisses it before replacing it. The LED guide uses three parallel arrays indexed by list
 * position, and lastLedIntroPosition records which row is currently animated.
 */
package com.privomex.jetcam2.View.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privomex.jetcam2.Adapter.LedIntroduceAdapter;
import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseSystem;
import com.privomex.jetcam2.Log.AppLog;
import com.privomex.jetcam2.NewView.UpdateDVRFirmwareThread;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as its own HTTP callback, update button click listener and firmware worker callback, so
 * responses, clicks and worker events all come back into this one instance.
 */
public class InfoFragment extends Fragment implements FragmentLifecycle, HttpRequestManager.requestCallback, View.OnClickListener, UpdateDVRFirmwareThread.UpdateFirmwareCallback {
    private final static String TAG = "InfoFragment";

    /**
     * Request code for the SD card issue query; requestFinish and requestFail switch on this same
     * value to recognise the response.
     */
    private final static int ACTION_SYSTEM_QUERY_SD_CARD_ISSUE = 0;
    private final static int ACTION_UPDATE = 1;
    private final static int ACTION_RESET_FTP = 2;
    private static final String LOCAL_DVR_FIRMWARE_UPDATE_FILE_DIR = "dvr_firmware";
    private static final String DVR_FIRMWARE_UPDATE_FILE_NAME = "SPHOST.BRN";

    /**
     * -1 means no row has been animated yet, and resetLastClickedItem returns early for it;
     * otherwise it is the list position whose GIF is playing.
     */
    private int lastLedIntroPosition = -1;
    /**
     * Set true by the LED guide button and cleared only by onPauseFragment; resetInfoFragment
     * switches the views back but leaves this flag as it is.
     */
    public boolean isLedIntroduceMode = false;

    private TextView tvAppVersion,tvLedIntroduceTitle,tvFWVersion;
    private Button  tvAppVersionUpdateBtn, tvFWVersionUpdateBtn, tvLicenseInfoBtn, ledIntroduceBtn;
    private ListView mListView;
    private ScrollView mScrowView;
    private HttpRequestManager mRequestManager;
    private ListAdapter mAdapter;

    /**
     * Target firmware version text that updateDVRFirmware puts in place of $2$ in the confirmation
     * message.
     */
    private String mCurrentVersion;
    /**
     * Single slot shared by the confirmation, SD issue, progress and result dialogs; code that
     * replaces it dismisses the old one first so only one stays on screen.
     */
    private Dialog mUpdateDVRFirmwareDialog;
    private UpdateDVRFirmwareThread mUpdateDVRFirmwareThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        // Only non-Volvo builds swap the three header images; Volvo builds keep the images set in
        // the layout.
        if(!MyApplication.isVolvoDVR) {
            ImageView iv = (ImageView) view.findViewById(R.id.image_led_introduce);
            iv.setImageResource(R.drawable.led_intro_jet);
            iv = (ImageView) view.findViewById(R.id.image_update_fw);
            iv.setImageResource(R.drawable.bg_img_local_album_jet);
            iv = (ImageView) view.findViewById(R.id.image_update_app);
            iv.setImageResource(R.drawable.bg_img_app_version_jet);
        }
        tvAppVersion = (TextView) view.findViewById(R.id.text_app_version);
        tvAppVersionUpdateBtn = (Button) view.findViewById(R.id.button_update_app);
        // The app update button is disabled and given no listener here, so it stays inert.
        tvAppVersionUpdateBtn.setEnabled(false);

        tvFWVersion = (TextView) view.findViewById(R.id.text_fw_version);
        tvFWVersionUpdateBtn = (Button) view.findViewById(R.id.update_dvr_firmware_btn);
        tvFWVersionUpdateBtn = (Button) view.findViewById(R.id.update_dvr_firmware_btn);
        mListView =(ListView)view.findViewById(R.id.led_introduce_list);
        // The list starts hidden and the scroll view shows the version info until the LED guide
        // button swaps them.
        mListView.setVisibility(View.GONE);
        mScrowView =(ScrollView)view.findViewById(R.id.info_layout);

        tvLedIntroduceTitle=(TextView)view.findViewById(R.id.txt_led_introduce_title);
        tvLedIntroduceTitle.setVisibility(View.GONE);
        ledIntroduceBtn=(Button)view.findViewById(R.id.led_introduce_button);
        // Enters LED guide mode by hiding the info scroll view and showing the title and list;
        // resetInfoFragment performs the reverse swap.
        ledIntroduceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLedIntroduceMode = true;
                mScrowView.setVisibility(View.GONE);
                tvLedIntroduceTitle.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.VISIBLE);
            }
        });

        mRequestManager = new HttpRequestManager(this);
        // The target version string depends on the DVR model detected during initial
        // communication.
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            mCurrentVersion = getResources().getString(R.string.dvr_ry24_firmware_version);
        } else {
            mCurrentVersion = getResources().getString(R.string.dvr_firmware_version);
        }

        //get app version
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                // A missing versionName is shown as the literal text "null", not left blank.
                String appversion = "App Version  " + (info.versionName == null ? "null" : info.versionName);
                tvAppVersion.setText(appversion);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.d(TAG, e.toString());
        }

        //get dvr version
        if (TextUtils.isEmpty(DVRInitialCommunication.DVR_VERSION)) {
            Log.e(TAG, "DVRInitialCommunication.DVR_VERSION is invalid!!");
            tvFWVersion.setText("Invalid");
        } else {
            tvFWVersion.setText("DVR Version  " + DVRInitialCommunication.DVR_VERSION);
            // DVR_NEED_UPDATE decides the button state; only the enabled case routes clicks to
            // this fragment's onClick, which starts the SD check.
            if (DVRInitialCommunication.DVR_NEED_UPDATE) {
                tvFWVersionUpdateBtn.setEnabled(true);
                tvFWVersionUpdateBtn.setText(R.string.update_to_the_latest_version);
                tvFWVersionUpdateBtn.setOnClickListener(this);
            } else {
                tvFWVersionUpdateBtn.setEnabled(false);
                tvFWVersionUpdateBtn.setText(R.string.update_to_the_latest_version_already);
                tvFWVersionUpdateBtn.setOnClickListener(null);
            }
        }
        // The same list position indexes the strings, the static images and
        // mLedIntroduceGifAssets, so the three arrays must stay the same length and order.
        mAdapter=new LedIntroduceAdapter(getContext(), mLedIntroduceStrings, mLedIntroduceImages);
        mListView.setAdapter((LedIntroduceAdapter) mAdapter);
        mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final GifImageView child= (GifImageView) view.findViewById(R.id.led_introduce_image);

                //check if we need to reset last clicked item
                resetLastClickedItem(lastLedIntroPosition,mListView);

                // Recorded even when the row has no GIF or loading fails, so the next tap resets
                // this row.
                lastLedIntroPosition=position;

                // An empty entry means the row has no animation and keeps its static image; for
                // example, position 2 loads "led_wireless_not_connected.gif" while position 3 does
                // nothing.
                if (!"".equals(mLedIntroduceGifAssets[position])) {
                    try {
                        // Decodes the GIF straight from the APK assets by file name; if decoding
                        // fails the trace is printed and the row keeps its static image.
                        child.setImageDrawable(new GifDrawable(getResources().getAssets(), mLedIntroduceGifAssets[position]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                }
        });
        return view;
    }

    /**
     * Finds the row view for the previous position and puts its static image back. Example: with
     * first visible position 3 and 5 children, rows 3..7 are on screen, so pos 5 maps to child 2.
     * Pos 10 is off screen, so the adapter builds a fresh detached view. Both callers pass
     * lastLedIntroPosition, which is also the index used for the image.
     */
    private void resetLastClickedItem(int pos, ListView listView) {
        final int ADPTER_NULL = -1;

        if (pos==ADPTER_NULL) {
            return; //no action for resetting
        }

        int firstListItemPosition = listView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        View view = null;

        // This is where we taking care of the views in prev position
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            // reset view in previous position
            view = listView.getAdapter().getView(pos,null,listView);

        } else {
            // reset view in previous position
            view = listView.getChildAt(pos - firstListItemPosition);

        }

        // 抓到 previous position item 設定回預設狀態
        final GifImageView imgView = (GifImageView)view.findViewById(R.id.led_introduce_image);
        imgView.setImageResource(mLedIntroduceImages[lastLedIntroPosition]);
    }

    public boolean isLedIntroduceMode(){
        return isLedIntroduceMode;
    }
    /**
     * Called from onResumeFragment; returns to the info view and stops the last animated row, but
     * keeps lastLedIntroPosition so a later reset targets the same row.
     */
    public void resetInfoFragment() {
        //check if we need to reset last clicked item
        resetLastClickedItem(lastLedIntroPosition,mListView);

        tvLedIntroduceTitle.setVisibility(View.GONE);
        mScrowView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");

        // Closing a dialog still on screen keeps it from outliving the fragment; clearing the
        // field lets the null checks elsewhere treat it as gone.
        if(mUpdateDVRFirmwareDialog!=null) {
            mUpdateDVRFirmwareDialog.dismiss();
            mUpdateDVRFirmwareDialog = null;
        }
    }

    @Override
    public void onPauseFragment() {
        // Only the mode flag is cleared here; the views stay in LED mode until onResumeFragment
        // calls resetInfoFragment.
        isLedIntroduceMode = false;
    }

    @Override
    public void onResumeFragment() {
        resetInfoFragment();
    }

    @Override
    public void requestFinish(int i, String s) {
        // Only the SD card query response is handled; other request codes fall through with no
        // effect.
        switch (i) {
            case ACTION_SYSTEM_QUERY_SD_CARD_ISSUE:
                HttpResponseSystem responseSystem = new HttpResponseSystem(s);
                String issueType = responseSystem.getSdCardIssueType();
                // Issue type "00" moves on to the update confirmation. Any other value closes the
                // current dialog and shows the text from DVRService.getSDIssueTypeString with a
                // single OK button.
                if ("00".equals(issueType)) {
                    updateDVRFirmware();
                } else {
                    if (mUpdateDVRFirmwareDialog != null) {
                        mUpdateDVRFirmwareDialog.dismiss();
                        mUpdateDVRFirmwareDialog = null;
                    }

                    String issueMsg = DVRService.getSDIssueTypeString(getActivity(), issueType);

                    AlertDialog.Builder dialBuilder = new AlertDialog.Builder(getActivity());
                    dialBuilder.setPositiveButton(getResources().getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialBuilder.setTitle(R.string.DVRupdate);
                    dialBuilder.setMessage(issueMsg);
                    mUpdateDVRFirmwareDialog = dialBuilder.create();
                    mUpdateDVRFirmwareDialog.show();
                }

                break;
        }
    }

    @Override
    public void requestFail(int i, String s) {
        // A failed SD query is only logged; no dialog appears and the button remains clickable for
        // another try.
        switch (i) {
            case ACTION_SYSTEM_QUERY_SD_CARD_ISSUE:
                Log.e(TAG, "requestFail, ACTION_SYSTEM_QUERY_SD_CARD_ISSUE, errMsg:" + s);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the DVR update button has this fragment as its listener, and only when an update is
        // needed.
        switch (v.getId()) {
            case R.id.update_dvr_firmware_btn:
                checkSDStatus();
                break;
        }
    }

    public void checkSDStatus() {
        // Sends the SD card check first; the update dialog appears only once requestFinish
        // receives the answer.
        mRequestManager.request(ACTION_SYSTEM_QUERY_SD_CARD_ISSUE, HttpRequestSystem.getQuerySdCardIssueUrl());
    }

    public void updateDVRFirmware() {
        Log.d(TAG, "updateDVRFirmware");
        if (mUpdateDVRFirmwareDialog != null) {
            mUpdateDVRFirmwareDialog.dismiss();
            mUpdateDVRFirmwareDialog = null;
        }

        String msg = getResources().getString(R.string.dvr_update_confirm_msg);
        // Fills the message template: $1$ becomes the DVR's current version and $2$ the target
        // from mCurrentVersion, so "from $1$ to $2$" reads with both versions filled in.
        msg = msg.replace("$1$", DVRInitialCommunication.DVR_VERSION);
        msg = msg.replace("$2$", mCurrentVersion);

        AlertDialog.Builder dialBuilder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialBuilder.setCancelable(false);
        dialBuilder.setTitle(R.string.DVRupdate);
        dialBuilder.setMessage(msg);
        // The positive button carries the cancel label and just dismisses; the negative button
        // carries the start label and begins the update.
        dialBuilder.setPositiveButton(getResources().getString(R.string.gallery_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialBuilder.setNegativeButton(getResources().getString(R.string.dvr_update_start), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog is shown before the worker starts. It dismisses the
                // confirmation dialog and installs the dismiss listener that stops the worker, so
                // that listener is in place before the worker runs.
                showUpgradingDialog();
                mUpdateDVRFirmwareThread = new UpdateDVRFirmwareThread(getContext(), InfoFragment.this);
                // The upload runs on its own Thread so the UI thread is not blocked; results
                // return through the UpdateFirmwareCallback methods.
                new Thread(mUpdateDVRFirmwareThread).start();
            }
        });
        mUpdateDVRFirmwareDialog = dialBuilder.create();
        mUpdateDVRFirmwareDialog.show();
    }

    private void showUpgradingDialog() {
        // Relies on the confirmation dialog still being stored; without one no progress dialog is
        // shown.
        if (mUpdateDVRFirmwareDialog == null) {
            Log.e(TAG, "showUpgradingDialog, mConfirmUpdateDVRFirmwareDialog is invalid");
            return;
        }

        mUpdateDVRFirmwareDialog.dismiss();

        String text = getResources().getString(R.string.dvr_update_uploading);
        AlertDialog.Builder dialBuilder = new AlertDialog.Builder(getActivity());
        // No buttons and not cancelable, so this dialog closes only by a dismiss() call from
        // updateDialogDismiss or onDestroy.
        dialBuilder.setCancelable(false);
        dialBuilder.setTitle(R.string.dvr_update_uploading_title);
        dialBuilder.setMessage(text);

        mUpdateDVRFirmwareDialog = dialBuilder.create();
        // Any dismissal runs this, whether from updateDialogDismiss or from onDestroy. It stops
        // the worker and broadcasts "com.privomex.jetcam2.update".
        mUpdateDVRFirmwareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // stop(true) is sent to the worker on dismissal, and its updateResult is logged.
                if(mUpdateDVRFirmwareThread!=null) {
                    mUpdateDVRFirmwareThread.stop(true);
                    Log.d(TAG, "mUpdateDVRFirmwareThread.updateResult=" + mUpdateDVRFirmwareThread.updateResult);
                }

                // Notify listeners to update UI
                ReceiverBroadcastController.sendBroadcast(getActivity(), "com.privomex.jetcam2.update");
            }
        });
        mUpdateDVRFirmwareDialog.show();
    }

    /**
     * Needs both a current dialog and a worker. A successful result shows HTML-formatted text with
     * no buttons and cannot be cancelled; a failure shows plain text with an OK button.
     */
    private void showUpdateResultDialog() {
        if (mUpdateDVRFirmwareDialog == null) {
            Log.e(TAG, "mUpdateDVRFirmwareDialog, mUpdateDVRFirmwareDialog is invalid");
            return;
        }

        if (mUpdateDVRFirmwareThread == null) {
            Log.e(TAG, "showUpdateResultDialog, mUpdateDVRFirmwareThread is invalid");
            return;
        }

        CharSequence text;
        AlertDialog.Builder dialBuilder = new AlertDialog.Builder(getActivity());
        if (mUpdateDVRFirmwareThread.updateResult) {
            text = Html.fromHtml(getResources().getString(R.string.dvr_update_success));
            dialBuilder.setCancelable(false);
        } else {
            text = getResources().getString(R.string.dvr_update_fail);
            dialBuilder.setPositiveButton(getResources().getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        dialBuilder.setTitle(R.string.DVRupdate);
        dialBuilder.setMessage(text);
        mUpdateDVRFirmwareDialog = dialBuilder.create();
        mUpdateDVRFirmwareDialog.show();
    }

    @Override
    public void updateDialogDismiss() {
        mUpdateDVRFirmwareDialog.dismiss();
    }

    @Override
    public void uploadFail() {
    }

    /**
     * Static image per list row, also used by resetLastClickedItem to restore a row. It has 17
     * entries, parallel to mLedIntroduceStrings and mLedIntroduceGifAssets.
     */
    int [] mLedIntroduceImages ={
            0,
            R.drawable.ic_led_wireless_connected,
            R.drawable.ic_led_wireless_connected,
            R.drawable.ic_led_recording,
            R.drawable.ic_led_recording,
            R.drawable.ic_led_recording,
            R.drawable.ic_led_recording,
            R.drawable.ic_led_sdcard_error,
            R.drawable.ic_led_sdcard_error,
            R.drawable.ic_led_sdcard_error,
            R.drawable.ic_led_over_temp,
            R.drawable.ic_led_gsensor_error,
            0,
            R.drawable.ic_led_front_recording,
            R.drawable.ic_led_front_recording,
            R.drawable.ic_led_front_recording,
            R.drawable.ic_led_front_recording };

    /**
     * Text resource for each of the 17 rows, in the same order as the image and GIF arrays.
     */
    int [] mLedIntroduceStrings ={
            R.string.led_introduction_on_dvr,
            R.string.led_introduction_dvr_wireless_connected,
            R.string.led_introduction_dvr_wireless_unconnected,
            R.string.led_introduction_recording,
            R.string.led_introduction_stop_recording,
            R.string.led_introduction_firmware_update,
            R.string.led_introduction_firmeare_udpate_success,
            R.string.led_introduction_firmeare_update_fail,
            R.string.led_introduction_sd_card_error,
            R.string.led_introduction_dvr_abnormal,
            R.string.led_introduction_over_temperature_protection,
            R.string.led_introduction_gsensor_error,
            R.string.led_introduction_front_lens_led_indicator,
            R.string.led_introduction_front_lens_recording,
            R.string.led_introduction_front_lens_stop_recording,
            R.string.led_introduction_front_lens_other_errors,
            R.string.led_introduction_front_lens_over_temperature_protection};

    // refer to item sequence
    String [] mLedIntroduceGifAssets =
            {"","",
            "led_wireless_not_connected.gif",
            "","led_stop_record.gif",
            "led_updating.gif",
            "led_update_complete.gif",
                    "led_update_fail.gif",
             "","led_abnormal.gif",
    "led_over_temp.gif",
            "","","","led_front_stop_record.gif",
            "led_front_others_abnormal.gif","led_front_over_temp.gif" };

        }
