/*
 * Shows the device-manager page for saved DVR devices: the selected device's name, firmware
 * versions, MAC, map version and map expiry, plus buttons for firmware update, map subscription
 * and sync. syncDeviceData loads the saved list from DVRServerDataManager and moves the default
 * device to the top. initView then wires the picker list and the swipe-to-delete helper and calls
 * refreshData, which fills the top block and calls enableUpdateBtn. mSelectDevice is the device on
 * screen and mTempSelectDevice is the pending choice in the picker overlay; OK commits it as the
 * new default. The update, sync and delete dialogs can start DVRConnectionErrorActivity and finish
 * the host activity.
 */
package com.privomex.jetcam2.View.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRServer.model.DVRDevice;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.Log.Log;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.DVRUpdateManager;
import com.privomex.jetcam2.Tools.WifiControllerV2;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

public class DevicesFragment extends Fragment implements View.OnClickListener, FragmentLifecycle {
    private String TAG = this.getClass().getSimpleName();

    private Context mCtx;
    private LinearLayout mMapInfoLayout;
    private LinearLayout mBtnRefresh;
    private ConstraintLayout mNameLayout;
    private TextView mTvSSIDName;
    private Button mBtnOtherDevice;
    private TextView mTvFWVersion;
    private TextView mTvMacId;
    private Button mBtnUpdateFW;
    private TextView mTvDVRNotSync;
    private TextView mTvMapVersion;
    private TextView mTvMapExpirationDate;
    private Button mBtnSubscription;
    private RelativeLayout mDialogLayout;
    private RecyclerView mDeviceList;
    private Button mDialogBtnCancel;
    private TextView mAppVersion;
    private Button mDialogBtnOK;

    private DeviceAdapter mDeviceAdapter;

    /**
     * mSelectDevice is the device shown in the top block and, after syncDeviceData or OK, the
     * saved default. mTempSelectDevice is the row ticked in the picker; it only becomes
     * mSelectDevice when OK is pressed, and Cancel resets it.
     */
    private DVRDevice mSelectDevice,mTempSelectDevice;

    /**
     * Holds the list from getDevices, reversed with the default device moved to index 0. The
     * adapter and the delete flow index straight into it, so adapter positions and list indexes
     * must stay equal.
     */
    private ArrayList<DVRDevice> mDevices;
    private SwipeToDeleteCallback mItemTouchHelper;

    /**
     * Each dialog is built once and kept in its field until one of its own buttons clears it. The
     * sync dialog and the new-app-version dialog share mDeviceSyncDialog.
     */
    private Dialog mDownloadOTABinDialog,mDeviceSyncDialog,mDeleteCheckDialog;
    /**
     * mDVROffline comes from the constructor and drives the layout and the update button.
     * mIsLocalCreate is set by setLauncherPageIsLocalCreate and picks which update flow onClick
     * runs.
     */
    private boolean mIsLocalCreate = false,mDVROffline;
    private boolean mIsAutoOTA = false;
    private ArrayList<com.privomex.jetcam2.DVRServer.model.Package> mNeedUpdatePackage;

    public DevicesFragment() {
        mDVROffline = false;
    }

    /**
     * With dvrOffline true, the name block keeps its full height and the other-device button stays
     * visible. The refresh button is hidden, and the update button is judged from local OTA files
     * and the local database.
     */
    public DevicesFragment(boolean dvrOffline) {
        mDVROffline = dvrOffline;
    }

    public void setmIsOAutoOTA(boolean isOTA) {
        this.mIsAutoOTA = isOTA;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views and listeners are bound before syncDeviceData and initView, because refreshData
        // writes into these fields.
        View v = inflater.inflate(R.layout.fragment_devices, container, false);

        mNameLayout = v.findViewById(R.id.layout_name);
        mTvSSIDName = v.findViewById(R.id.tv_ssid);
        mBtnOtherDevice = v.findViewById(R.id.btn_other_device);
        mBtnOtherDevice.setOnClickListener(this);
        mTvFWVersion = v.findViewById(R.id.tv_fw_version);
        mTvMacId = v.findViewById(R.id.tv_dvr_mac);
        mBtnUpdateFW = v.findViewById(R.id.btn_fw_update);
        mTvDVRNotSync = v.findViewById(R.id.text_dvr_sync_type);

        mTvMapVersion = v.findViewById(R.id.tv_speed_version);
        mTvMapExpirationDate = v.findViewById(R.id.tv_expiry_date);
        mBtnSubscription = v.findViewById(R.id.btn_subscription);
        mBtnSubscription.setOnClickListener(this);
        mBtnRefresh = v.findViewById(R.id.btn_refresh);
        mBtnRefresh.setOnClickListener(this);

        mMapInfoLayout = v.findViewById(R.id.map_info_layout);

        mDialogLayout = v.findViewById(R.id.dialog_layout);
        mDeviceList = v.findViewById(R.id.rv_device_list);
        mDialogBtnCancel = v.findViewById(R.id.btn_cancel);
        mDialogBtnCancel.setOnClickListener(this);
        mDialogBtnOK = v.findViewById(R.id.btn_ok);
        mDialogBtnOK.setOnClickListener(this);

        mAppVersion = v.findViewById(R.id.tv_app_info);

        mCtx = getContext();
        try {
            // The string resource carries a $1$ placeholder that is replaced with the app's
            // versionName. If the package lookup fails, the placeholder is replaced with an empty
            // string so the raw token is not shown.
            PackageInfo pInfo = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 0);
            String version = pInfo.versionName;
            mAppVersion.setText(getContext().getResources().getString(R.string.devices_app_info_title).replace("$1$",version));

        } catch (Exception e) {
            mAppVersion.setText(getContext().getResources().getString(R.string.devices_app_info_title).replace("$1$",""));
            e.printStackTrace();
        }

        // Must run before initView: the adapter reads mDevices, and initView only calls
        // refreshData once mSelectDevice has been set here.
        syncDeviceData();

        initView();

        return v;
    }

    /**
     * Fills mDevices and, when it is not empty, sets both mSelectDevice and mTempSelectDevice to
     * the default device. If no saved MAC matches, they take the first device after reversal. With
     * a null or empty list, both stay unset and only an error is logged.
     */
    private void syncDeviceData() {
        Log.d(TAG, "syncDeviceData");
        mDevices = DVRServerDataManager.getInstance(requireActivity().getApplicationContext()).getDevices();

        if (mDevices == null || mDevices.size() == 0) {// exception handle - there are not any device
            Log.e(TAG, "mDevices getDevices Exception");
        } else {// default settings or set default device

            // Reverses the stored order, so the last device returned by getDevices comes first.
            Collections.reverse(mDevices);

            int defaultIndex = 0;// default index set

            // Scans the whole list without breaking, so if several entries match the default MAC,
            // the last one wins. The index comes from indexOf, which returns the first element
            // equal to the device.
            for(DVRDevice device:mDevices){
                int index = mDevices.indexOf(device);
                if(device.getMac().equals(DVRServerDataManager.getInstance(requireActivity().getApplicationContext()).getDefaultDVR())){
                    Log.d(TAG,"device has match default, set select device");
                    defaultIndex = index;
                }
            }

            Log.d(TAG,"syncDeviceData, defaultIndex = " + defaultIndex);

            // Example: the reversed list is [C, B, A] and the default is B at index 1. Removing
            // index 1 leaves [C, A], and inserting B at 0 gives [B, C, A]. With no match, index 0
            // is removed and put back, so the order is unchanged.
            mDevices.add(0, mDevices.remove(defaultIndex)); // move default device to top of list
            mSelectDevice = mDevices.get(0); // get first device data

            Log.d(TAG, "mDevices.size() = " + mDevices.size());
            // init temp select device
            mTempSelectDevice = mSelectDevice;
        }
    }

    /**
     * Sets up a vertical picker list, attaches the left-swipe delete helper, and shrinks the name
     * block when online.
     */
    private void initView() {
        mDeviceList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mDeviceAdapter = new DeviceAdapter();
        mDeviceList.setAdapter(mDeviceAdapter);

        // The callback is created here, while the fragment is attached, because its background
        // colour field calls getResources when it is constructed.
        mItemTouchHelper = new SwipeToDeleteCallback();
        new ItemTouchHelper(mItemTouchHelper).attachToRecyclerView(mDeviceList);

        // Online, only the connected device is shown, so the other-device button is removed and
        // the name block takes its shorter, button-less height from dimens.
        if(!mDVROffline) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mNameLayout.getLayoutParams();
            layoutParams.height = (int) requireActivity().getApplicationContext().getResources().getDimension(R.dimen.device_page_top_block_gone_button_height);
            mNameLayout.setLayoutParams(layoutParams);

            mBtnOtherDevice.setVisibility(View.GONE);
        }

        // Needs mSelectDevice, which syncDeviceData sets before this point when a device exists.
        if (mSelectDevice != null) refreshData();
    }

    /**
     * Redraws the top block from mSelectDevice and then re-evaluates the update button. It is
     * called again after a picker OK and after each delete dialog OK, so it must work for any
     * device in mDevices.
     */
    private void refreshData() {

        // Posted to the UI thread so callers on other threads can use it. getActivity must not be
        // null at call time.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvSSIDName.setText(mSelectDevice.getSsid());
                String fwVersion = "";
                String backVersion = "";
                String backVersion2 = "";
                String dateVersion = "";
                // Each package type fills one field, and a later package of the same type
                // overwrites an earlier one. A type that is missing leaves its field as an empty
                // string.
                for (com.privomex.jetcam2.DVRServer.model.Package pack : mSelectDevice.getFromInfoPackages()) {
                    if (Objects.equals(pack.getType(), DVRServerDataManager.PACKAGE_TYPE_FRONT_CGI)){
                        // The front CGI version may hold two parts joined by '+'. For example,
                        // "1.2+3.4" gives fwVersion "1.2" and backVersion "3.4". Without a '+',
                        // the whole string becomes fwVersion.
                        String[] front = pack.getVersion().split("\\+");
                        if (front.length > 1) {
                            fwVersion = front[0];
                            backVersion = front[1];
                        } else {
                            fwVersion = pack.getVersion();
                        }
                    } else if (Objects.equals(pack.getType(), DVRServerDataManager.PACKAGE_TYPE_REAR)) {
                        backVersion2 = pack.getVersion();
                    } else if (Objects.equals(pack.getType(), DVRServerDataManager.PACKAGE_TYPE_MAP)){
                        dateVersion = pack.getVersion();
                    }
                }

                // The subscription button's visibility is only changed when the device has an
                // expiry value; otherwise it keeps its previous state.
                String mapExpirationDate = "";
                if (mSelectDevice.getExpired_at() != null) {
                    mapExpirationDate = mSelectDevice.getExpired_at();
                    // Keeps only the first 10 characters, the yyyy-MM-dd part, so a longer
                    // timestamp string can be parsed by isExpire and shown as a date.
                    if (mapExpirationDate.length() > 10) {
                        mapExpirationDate = mapExpirationDate.substring(0, 10);
                    }
                    if (isExpire(mapExpirationDate)) { // map expiration date is expire or not
                        mBtnSubscription.setVisibility(View.VISIBLE);
                    } else {
                        mBtnSubscription.setVisibility(View.GONE);
                    }
                }


                // The order is front, rear, then the part after '+'. For example, front "1.2+3.4"
                // and rear "5.6" give "1.2,5.6,3.4". With no rear package it gives "1.2,,3.4".
                String fw = fwVersion + "," + backVersion2 + "," + backVersion;

                mTvFWVersion.setText(requireContext().getResources().getString(R.string.devices_manager_dvr_version).replace("$1$", fw));
                mTvMacId.setText(mSelectDevice.getMac());

                if (Objects.equals(mSelectDevice.getModel(), DVRInitialCommunication.RY24Thailand)) {//Model - RY24, do not show map info
                    mMapInfoLayout.setVisibility(View.GONE);
                } else {
                    mMapInfoLayout.setVisibility(View.VISIBLE);

                    // When no map package or expiry value was found, the text shows "NA" in place
                    // of the placeholder.
                    if (!dateVersion.equals("")) {
                        mTvMapVersion.setText(requireContext().getResources().getString(R.string.devices_manager_speed_version_title).replace("$1$", dateVersion));
                    } else {
                        mTvMapVersion.setText(requireContext().getResources().getString(R.string.devices_manager_speed_version_title).replace("$1$", "NA"));
                    }

                    if (!mapExpirationDate.equals("")) {
                        mTvMapExpirationDate.setText(requireContext().getResources().getString(R.string.devices_dvr_speed_expiry_date).replace("$1$", mapExpirationDate));
                    } else {
                        mTvMapExpirationDate.setText(requireContext().getResources().getString(R.string.devices_dvr_speed_expiry_date).replace("$1$", "NA"));
                    }

                    // Refresh visibility is only set inside the map branch, so for the model that
                    // hides map info it keeps its previous state.
                    if (mDVROffline) { // offline mode, no refresh button
                        mBtnRefresh.setVisibility(View.GONE);
                    } else {
                        mBtnRefresh.setVisibility(View.VISIBLE);
                    }
                }
                enableUpdateBtn();
            }
        });
    }

    /**
     * Asks DVRServerDataManager whether the server has a newer version than the local database
     * holds for mSelectDevice.
     */
    private boolean checkNeedUpgradeByLocalData() {
        return DVRServerDataManager.getInstance(getContext()).isNewVersionFromServerAndLocalDB(mSelectDevice);
    }

    /**
     * Sets the update button's text, enabled state and listener together, so a disabled button
     * never keeps this fragment as its click listener.
     */
    private void enableUpdateBtn() {
        if (mDVROffline) {//offline
            mTvDVRNotSync.setVisibility(View.VISIBLE);
            // Offline, when this device's OTA folder exists, the button shows the update text, but
            // it is only enabled when the server version is newer than the folder's files.
            if(DVRServerDataManager.getInstance(getContext()).checkOTAFolderExist(mSelectDevice.getMac())) {// OTA bin folder of this device exists
                mBtnUpdateFW.setText(getString(R.string.devices_manager_dvr_fw_update));
                boolean checkNewVersion = DVRServerDataManager.getInstance(getContext()).checkNewVersionFromServerAndFolderFile(mSelectDevice.getMac(), mSelectDevice.getModel());
                if(checkNewVersion) {
                    mBtnUpdateFW.setEnabled(true);
                    mBtnUpdateFW.setOnClickListener(this);
                }else{
                    mBtnUpdateFW.setEnabled(false);
                    mBtnUpdateFW.setOnClickListener(null);
                }
            }else {
                // Offline with no OTA folder, the comparison falls back to the local database, and
                // the button text follows the result.
                boolean needUpgrade = checkNeedUpgradeByLocalData();
                if (needUpgrade) {// download directly
                    mBtnUpdateFW.setText(getString(R.string.devices_manager_dvr_fw_update));
                } else {
                    mBtnUpdateFW.setText(getString(R.string.devices_manager_dvr_fw_no_update));
                }
                mBtnUpdateFW.setEnabled(needUpgrade);
                mBtnUpdateFW.setOnClickListener(needUpgrade ? this : null);
            }

        } else {// online
            // Online, the button is enabled only when DVRService has flagged that an upgrade is
            // needed and the shown device is the one currently connected.
            if (DVRService.DVR_INITIAL_COMMUNICATION_DVR_NEED_UPGRADE &&
                    this.mSelectDevice.getMac().equals(DVRServerDataManager.getInstance(getContext()).getCurrentDeviceMac())) {
                mBtnUpdateFW.setText(getString(R.string.devices_manager_dvr_fw_update));
                mBtnUpdateFW.setEnabled(true);
                mBtnUpdateFW.setOnClickListener(this);
            } else {
                mBtnUpdateFW.setText(getString(R.string.devices_manager_dvr_fw_no_update));
                mBtnUpdateFW.setEnabled(false);
                mBtnUpdateFW.setOnClickListener(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; each id matches a listener set in onCreateView or
        // enableUpdateBtn.
        if (v.getId() == R.id.btn_other_device) {
            mDialogLayout.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.btn_fw_update) {
            // This branch uses mIsLocalCreate, not mDVROffline. The update only proceeds for the
            // connected device: with an OTA folder it goes to the SD card check, and without one
            // it offers the download dialog.
            if(!mIsLocalCreate){// online
                if(mSelectDevice.getMac().equals(DVRServerDataManager.getInstance(mCtx.getApplicationContext()).getCurrentDeviceMac())){
                    boolean isOtaFolderExist = DVRServerDataManager.getInstance(mCtx.getApplicationContext()).checkOTAFolderExist();
                    // normal update flow
                    if(isOtaFolderExist) {
                        new DVRUpdateManager(getContext(), getActivity()).checkSDStatus();
                    }else {// no ota bin exist, will show download bin and do re-download flow
                        showDownloadOTABinDialog(false);
                    }
                }else{// selected device is not the connected one
                    MyToast.show(mCtx, getString(R.string.devices_button_offline_msg));
                }
            }else{// local open update flow
                Log.d(TAG,"btn update click, pbkey = " + mSelectDevice.getPbKey());
                // Local flow: the download dialog is offered only when the device has a pbKey and
                // no OTA folder for its MAC exists yet. Otherwise a toast is shown.
                if(mSelectDevice.getPbKey() != null && !DVRServerDataManager.getInstance(mCtx.getApplicationContext()).checkOTAFolderExist(mSelectDevice.getMac())) {// device has a key and no ota bin folder yet
                    showDownloadOTABinDialog(false);
                }else{
                    MyToast.show(mCtx, getString(R.string.devices_button_offline_download_fail_msg));
                }
            }


        } else if (v.getId() == R.id.btn_cancel) {
            // Cancel throws away the picker choice and rebinds the rows, so the tick goes back to
            // the shown device.
            mDialogLayout.setVisibility(View.GONE);
            mTempSelectDevice = mSelectDevice;
            mDeviceAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.btn_ok) {
            // OK commits the picker choice, stores its MAC as the default DVR so the next
            // syncDeviceData puts it first, and then redraws the top block.
            mSelectDevice = mTempSelectDevice;
            DVRServerDataManager.getInstance(requireActivity().getApplicationContext()).setDefaultDVR(mSelectDevice.getMac());
            refreshData();
            mDialogLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.btn_subscription) {
            showHasNewAppVersionDialog();
        } else if (v.getId() == R.id.btn_refresh) {
            showCheckToDoSyncDialog();
        }

    }

    /**
     * Returns true only when the yyyy-MM-dd string parses to a moment before now; a parse failure
     * returns false. The parsed value is midnight at the start of that day in the default time
     * zone, so on the expiry day itself it already counts as expired.
     */
    private boolean isExpire(String mapExpirationDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date expireDate = format.parse(mapExpirationDate);
            Date currentData = new Date();
            Log.d(TAG, "isExpire, mapExpirationDate = " + mapExpirationDate);
            Log.d(TAG, "isExpire, today = " + currentData.toString());
            Log.d(TAG, "isExpire, targetDate = " + expireDate.toString());

            if (expireDate != null) {
                if (expireDate.before(currentData)) {
                    Log.d(TAG, "isExpire, true");
                    return true;
                } else {
                    Log.d(TAG, "isExpire, false");
                    return false;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lets the host ask whether the device-picker overlay is open.
     */
    public boolean isShowOtherDevice() {
        return mDialogLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the picker overlay without touching mTempSelectDevice, so the tick it held is kept for
     * the next time the picker opens.
     */
    public void setOtherDeviceDialogDismiss() {
        mDialogLayout.setVisibility(View.GONE);
    }

    /**
     * Selects the local update path in onClick, shows the local-download message in the OTA
     * dialog, and is passed to DVRConnectionErrorActivity as the offline-download extra.
     */
    public void setLauncherPageIsLocalCreate(boolean isOffline){
        mIsLocalCreate = isOffline;
    }

    @Override
    public void onPauseFragment() {

    }

    @Override
    public void onResumeFragment() {
        Log.d(TAG, "onResumeFragment");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the kept sync dialog so the next call builds a new one.
        mDeviceSyncDialog = null;
    }

    /**
     * Binds the picker rows straight from mDevices. It reads mTempSelectDevice for the tick, so
     * mTempSelectDevice must be set whenever the list has rows.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(mCtx).inflate(R.layout.item_device_list, parent ,false);
            return new DeviceAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceAdapter.ViewHolder holder, int position) {

            // The row is ticked when its MAC equals the pending choice. Comparing by MAC keeps the
            // tick right even when the two objects differ.
            if (mDevices.get(position).getMac().equals(mTempSelectDevice.getMac())) {
                holder.mImageIsSelect.setVisibility(View.VISIBLE);
            } else {
                holder.mImageIsSelect.setVisibility(View.INVISIBLE);
            }

            holder.mTextDevice.setText(mDevices.get(position).getSsid());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than the bound position, which can
                    // go stale after a delete. Rebinding all rows moves the tick to the new
                    // choice.
                    int position = holder.getAdapterPosition();
                    mTempSelectDevice = mDevices.get(position);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDevices.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView mTextDevice;
            private ImageView mImageIsSelect;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                mTextDevice = itemView.findViewById(R.id.tv_device);
                mImageIsSelect = itemView.findViewById(R.id.iv_device_select);
            }

        }
    }

    /**
     * Waits 1000 ms on the main thread, then offers the re-download dialog unless an SD card error
     * dialog was shown in the last 5000 ms. For example, if the error dialog was shown 3000 ms
     * earlier, the offer is skipped.
     */
    public void showReDownloadDialog() {

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                long currentTime = System.currentTimeMillis();
                if(currentTime - MainActivity.LAST_SD_CARD_ERROR_DIALOG_SHOWED_TIME < 5000){ //UX - just show SD card error dialog
                    Log.d(TAG,"showReDownloadDialog, just show SD card error dialog, skip!");
                }else {
                    Log.d(TAG, "showReDownloadDialog");
                    showDownloadOTABinDialog(true);
                }
                // Resets the timestamp in both branches, so only the first re-download offer after
                // an SD card error dialog is suppressed.
                MainActivity.LAST_SD_CARD_ERROR_DIALOG_SHOWED_TIME = 0;
            }
        }, 1000);
    }
    /**
     * Shows an OK/Cancel dialog; OK leaves this screen and starts the update flow in
     * DVRConnectionErrorActivity. isReDownload only changes the title and message on the online
     * path; the local path always shows the new-version text and the update message.
     */
    private void showDownloadOTABinDialog(boolean isReDownload) {

        // Records the target device with the data manager before the dialog appears, so the update
        // flow started by OK can tell which device to act on.
        DVRServerDataManager.getInstance(requireContext().getApplicationContext()).setManagerPageSelectDevice(mSelectDevice);


        if (getActivity() != null) {
            // The dialog is kept until it is cancelled. Calls made while it is kept reuse it with the
            // title and message from its build, whatever isReDownload is.
            if (mDownloadOTABinDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

                if (mIsLocalCreate) {

                    builder.setTitle(getResources().getString(R.string.ota_dialog_title));

                    CharSequence charSequence = TextUtils.concat(getResources().getString(R.string.new_ota_text_has_new_version),"\n\n",
                            DVRServerDataManager.getInstance(getContext()).getUpdateMsg(true));
                    if (charSequence != null) {
                        android.util.Log.d(TAG, "showDVRWarningDialog, charSequence = " + charSequence);
                        builder.setMessage(charSequence);
                    }
                } else {
                    if (isReDownload) {
                        builder.setTitle(getResources().getString(R.string.ota_dialog_redownload_title));
                        builder.setMessage(R.string.ota_dialog_redownload_msg);
                    } else {
                        builder.setTitle(getResources().getString(R.string.ota_dialog_title));
                        builder.setMessage(R.string.ota_dialog_message);
                    }
                }

                // OK stops DVRService, forgets the Wi-Fi network and then launches the error
                // activity, which finishes the host activity. The kept dialog field is not cleared
                // here.
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt)
                    {
                        paramDialogInterface.dismiss();
                        //stop dvr service
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), DVRService.class));
                        //forget device
                        WifiControllerV2.getInstance(getActivity().getApplicationContext()).forgetWifi(false);

                        //go to DVRConnectionErrorActivity for the update flow
                        launcherErrorActivity();

                    }

                });
                // Cancel dismisses and clears the field, so the next call builds the dialog again
                // with the current title and message.
                builder.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt)
                    {
                        mDownloadOTABinDialog.dismiss();
                        mDownloadOTABinDialog = null;
                    }

                });

                mDownloadOTABinDialog = builder.create();
                // Not cancelable, so it can only be closed with its two buttons, and both of them
                // handle the kept field.
                mDownloadOTABinDialog.setCancelable(false);
            }

            if (!mDownloadOTABinDialog.isShowing()) {
                mDownloadOTABinDialog.show();

            }

        } else {
            Log.e(TAG,"showDownloadOTABinDialog fail, activity is null");
        }


    }

    /**
     * Asks the user to confirm a sync; OK opens DVRConnectionErrorActivity in the query-device
     * flow. Both buttons clear mDeviceSyncDialog before acting, so later calls rebuild it.
     */
    private void showCheckToDoSyncDialog(){
        Log.d(TAG,"showCheckToDoSyncDialog");
        if(mDeviceSyncDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

            LayoutInflater factory = getLayoutInflater();
            View dialogView = factory.inflate(R.layout.device_sync_dialog, null);
            builder.setView(dialogView);

            TextView messageText = dialogView.findViewById(R.id.tv_message);
            ImageView messageIcon = dialogView.findViewById(R.id.iv_icon);
            TextView messageTextBottom = dialogView.findViewById(R.id.tv_message_bottom);

            messageText.setText(R.string.devices_dvr_sync_dialog_msg_offline); // change dialog message
            messageText.setVisibility(View.VISIBLE);
            messageIcon.setVisibility(View.GONE);
            messageTextBottom.setVisibility(View.GONE);


            Button mBtnCancel = dialogView.findViewById(R.id.btn_cancel);
            Button mBtnOk = dialogView.findViewById(R.id.btn_ok);

            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeviceSyncDialog.dismiss();
                    mDeviceSyncDialog = null;
                }
            });

            mBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeviceSyncDialog.dismiss();
                    mDeviceSyncDialog = null;
                    // The field is cleared first, because the launch finishes the host activity.
                    launcherErrorActivityForQueryDevice();
                }
            });

            mDeviceSyncDialog = builder.create();
            mDeviceSyncDialog.setCancelable(false);

        }

        if(!mDeviceSyncDialog.isShowing()){
            mDeviceSyncDialog.show();
        }

    }

    /**
     * Uses the same sync layout with the new-app-version message; OK opens the store page for this
     * app. It shares mDeviceSyncDialog with showCheckToDoSyncDialog.
     */
    private void showHasNewAppVersionDialog(){
        Log.d(TAG,"showHasNewAppVersionDialog");
        if(mDeviceSyncDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

            LayoutInflater factory = getLayoutInflater();
            View dialogView = factory.inflate(R.layout.device_sync_dialog, null);
            builder.setView(dialogView);

            TextView messageText = dialogView.findViewById(R.id.tv_message);
            ImageView messageIcon = dialogView.findViewById(R.id.iv_icon);
            TextView messageTextBottom = dialogView.findViewById(R.id.tv_message_bottom);

            messageText.setText(R.string.devices_dvr_sync_dialog_msg_new_app_version); // change dialog message
            messageText.setVisibility(View.VISIBLE);
            messageIcon.setVisibility(View.GONE);
            messageTextBottom.setVisibility(View.GONE);


            Button mBtnCancel = dialogView.findViewById(R.id.btn_cancel);
            Button mBtnOk = dialogView.findViewById(R.id.btn_ok);

            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeviceSyncDialog.dismiss();
                    mDeviceSyncDialog = null;
                }
            });

            mBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeviceSyncDialog.dismiss();
                    mDeviceSyncDialog = null;
                    openAppInPlayStore();
                }
            });

            mDeviceSyncDialog = builder.create();
            mDeviceSyncDialog.setCancelable(false);

        }

        if(!mDeviceSyncDialog.isShowing()){
            mDeviceSyncDialog.show();
        }

    }

    /**
     * Confirms deleting the swiped row. The position is captured by the OK listener when the
     * dialog is built, and both buttons clear the field, so each swipe after a closed dialog gets
     * a new dialog bound to its own row.
     */
    private void showDeviceDeleteCheckDialog(int position) {
        Log.d(TAG, "showDeviceDeleteCheckDialog, selectPosition = " + position);

        if (mDeleteCheckDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

            LayoutInflater factory = getLayoutInflater();
            final View dialogView = factory.inflate(R.layout.device_delete_dialog, null);
            builder.setView(dialogView);

            Button mBtnCancel = dialogView.findViewById(R.id.btn_cancel);
            Button mBtnOk = dialogView.findViewById(R.id.btn_ok);

            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteCheckDialog.dismiss();
                    mDeleteCheckDialog = null;
                    // Rebinding is what brings the swiped-away row back into view when the delete
                    // is cancelled.
                    mDeviceAdapter.notifyDataSetChanged();
                }
            });

            mBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteCheckDialog.dismiss();
                    mDeleteCheckDialog = null;

                    if (mDevices != null && mDevices.size() != 0) {

                        Log.d(TAG, "showDeviceDeleteCheckDialog, mDevices.size() = " + mDevices.size());

                        // At least one device must remain. While initial communication with a DVR
                        // has finished, the connected device cannot be deleted; otherwise any row
                        // can be.
                        if (mDevices.size() > 1) { // must devices more than one

                            if (DVRService.DVR_INITIAL_COMMUNICATION_FINISH) {// device is connecting

                                if(!mDevices.get(position).getMac().equals(DVRServerDataManager.getInstance(requireActivity().getApplicationContext()).getCurrentDeviceMac())){
                                    doDeleteDevice(position);
                                }else{
                                    MyToast.show(mCtx, getResources().getString(R.string.devices_dialog_delete_connecting_msg));
                                }

                            } else {
                                doDeleteDevice(position);
                            }

                        } else {
                            MyToast.show(mCtx, getResources().getString(R.string.devices_dialog_delete_only_one_msg));
                        }
                    }
                    // Runs on every OK outcome, including a refused delete, so the swiped row is
                    // redrawn or removed. refreshData then shows any new selection that
                    // doDeleteDevice made.
                    mDeviceAdapter.notifyDataSetChanged();
                    refreshData();
                }
            });

            mDeleteCheckDialog = builder.create();
            mDeleteCheckDialog.setCancelable(false);

        }

        if (!mDeleteCheckDialog.isShowing()) {
            mDeleteCheckDialog.show();
        }
    }

    /**
     * Removes the device's server-side record, its packages and its saved Wi-Fi entry, then drops
     * it from mDevices. Callers guarantee that more than one device exists, so the list is never
     * empty afterwards. Any exception is logged and swallowed, which can leave the list and the
     * stores out of step.
     */
    private void doDeleteDevice(int position){
        try {
            if (mDevices == null || mDevices.size() == 0) {
                Log.d(TAG, "doDeleteDevice, mDevices is null or size 0");
                return;
            }

            String mac = mDevices.get(position).getMac();
            Log.d(TAG, "doDeleteDevice, mac = " + mac);

            boolean isDeleteDefault = mac.equals(DVRServerDataManager.getInstance(requireActivity().getApplicationContext()).getDefaultDVR());
            Log.d(TAG, "doDeleteDevice, isDeleteDefault = " + isDeleteDefault);

            // delete local data of server device
            DVRServerDataManager.getInstance(requireActivity().getApplicationContext()).deleteDevice(mac);
            DVRServerDataManager.getInstance(requireActivity().getApplicationContext()).deletePackagesByMac(mac);
            DVRDatabaseManager dbManager = new DVRDatabaseManager(mCtx, null);
            // The Wi-Fi table is keyed by the MAC after formatMacAddress, not the raw MAC string.
            dbManager.deleteWifi(DVRDatabaseManager.formatMacAddress(mac));

            // init view data
            mDevices.remove(position);
            // When the default was deleted, the new first device becomes the default, the shown
            // device and the picker choice together, keeping all three in step.
            if(isDeleteDefault) {
                DVRServerDataManager.getInstance(requireActivity().getApplicationContext()).setDefaultDVR(mDevices.get(0).getMac());
                mTempSelectDevice = mDevices.get(0);
                mSelectDevice = mDevices.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "doDeleteDevice, delete device exception");
        }

    }

    /**
     * Tries the market: scheme first. If no app can handle it, ActivityNotFoundException falls
     * through to the web store page for the same package name.
     */
    public void openAppInPlayStore() {
        final String appName = mCtx.getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appName)));
        }
    }

    /**
     * Starts the update flow with the offline-download extra from mIsLocalCreate, then finishes
     * the host activity if it is not already finishing.
     */
    private void launcherErrorActivity() {

        Intent intent = new Intent(getActivity(), DVRConnectionErrorActivity.class);

        // FLAG_ACTIVITY_NO_HISTORY keeps the error activity out of the back stack once the user
        // leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setAction(DVRServerDataManager.IS_QUERY_UPDATE_FLOW);
        intent.putExtra(DVRConnectionErrorActivity.INTENT_OFFLINE_DOWNLOAD_KEY,mIsLocalCreate);
        startActivity(intent);
        Activity activity = getActivity();
        if( activity != null && !activity.isFinishing()){
            activity.finish();
        }
    }

    /**
     * The same update-flow launch without the offline-download extra, for callers outside this
     * fragment.
     */
    public void launcherErrorActivityForSkipDialog() {
        Log.d(TAG, "launcherErrorActivityForSkipDialog");
        Intent intent = new Intent(getActivity(), DVRConnectionErrorActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setAction(DVRServerDataManager.IS_QUERY_UPDATE_FLOW);
        startActivity(intent);
        Activity activity = getActivity();
        if( activity != null && !activity.isFinishing()){
            activity.finish();
        }
    }

    /**
     * The same launch as the update flow, but with the query-device action, used by the sync
     * dialog.
     */
    private void launcherErrorActivityForQueryDevice() {

        Intent intent = new Intent(getActivity(), DVRConnectionErrorActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setAction(DVRServerDataManager.IS_QUERY_DEVICE_FLOW);
        startActivity(intent);
        Activity activity = getActivity();
        if( activity != null && !activity.isFinishing()){
            activity.finish();
        }
    }

    /**
     * Allows left swipes only and no drag, paints a red delete strip behind the row, and hands
     * each swipe to the confirm dialog instead of deleting at once.
     */
    private class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

        /**
         * The colour comes from a resource at construction, so the fragment must be attached when
         * the callback is created.
         */
        private final ColorDrawable background = new ColorDrawable(getResources().getColor(R.color.red_color_volvo_style, null));

        public SwipeToDeleteCallback() {
            // 0 disables drag directions; LEFT is the only swipe direction.
            super(0, ItemTouchHelper.LEFT);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // Returning false refuses every move, so rows cannot be reordered.
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // The position is read at swipe time; mDevices is only changed after the user
            // confirms.
            int position = viewHolder.getAdapterPosition();

            Log.d(TAG, "SwipeToDeleteCallback, onSwiped, position = " + position);

            showDeviceDeleteCheckDialog(position);

        }


        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            Log.d(TAG,"onSelectedChanged");
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            // Draws only during a swipe, and only for a leftward offset. super.onChildDraw, which
            // moves the row, is also called only in that case.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;

                Log.d(TAG, "onChildDraw, dX = " + dX);

                if (dX < 0) { // swept left
                    // The strip runs from the row's right edge back by the swipe distance. For
                    // example, with the right edge at 1080 px and dX of -300, it covers 780 to
                    // 1080 px.
                    background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(),
                            itemView.getRight(), itemView.getBottom());
                    background.draw(c);

                    Paint textPaint = new Paint();
                    textPaint.setColor(Color.WHITE);
                    textPaint.setTextSize(dpToPx(16));

                    String text = getResources().getString(R.string.deivces_list_delete);
                    float textWidth = textPaint.measureText(text);
                    // The text is right-aligned 16 dp inside the row's right edge. At density 2,
                    // that is 32 px in from the edge, less the text width.
                    float textX = itemView.getRight() - textWidth - dpToPx(16);
                    // Adding half the text size to the row's middle puts the baseline low enough
                    // that the text sits roughly centred vertically.
                    float textY = itemView.getTop() + (itemView.getHeight() / 2) + (textPaint.getTextSize() / 2);

                    c.drawText(text, textX, textY, textPaint);

                    // Called after the strip and the text are drawn, so the moved row is drawn on
                    // top of them.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            Log.d(TAG,"clearView");

        }

        /**
         * Float conversion from the display density, for example 16 dp at density 2 gives 32.0 px.
         */
        private float dpToPx(float dp) {
            return dp * getResources().getDisplayMetrics().density;
        }

    }

    /**
     * Uses the same density conversion through TypedValue, then truncates the result to an int
     * pixel count.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

}
