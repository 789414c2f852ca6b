package com.privomex.jetcam2.View.Fragment;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.slider.RangeSlider;
import com.privomex.jetcam2.Adapter.TpmsListAdapter;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.Tpms.TpmsTireInfoView;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Shows one vehicle's four tire readings plus its vehicle, sensor, threshold, unit and
 * more-settings panels. Every action goes through TpmsManagerService.sInstance, which must already
 * exist before onCreateView runs.
 */
public class TpmsDetailFragment extends Fragment implements FragmentLifecycle {

    private String TAG = getClass().getSimpleName();

    private TextView mTpmsPageTitle;
    private ImageView mImageInfo;
    private TextView mTextVehicleName;
    private TextView mTextBleStatus;
    private ImageView mImageSetting;
    private ImageView mImageAddVehicle;

    private TpmsTireInfoView mTpmsTireInfoViewFL;
    private TpmsTireInfoView mTpmsTireInfoViewFR;
    private TpmsTireInfoView mTpmsTireInfoViewRL;
    private TpmsTireInfoView mTpmsTireInfoViewRR;

    private ImageView mImageCar;

    private RelativeLayout mTireStatusLayout;
    private ImageView mTireStatusFL;
    private ImageView mTireStatusFR;
    private ImageView mTireStatusRL;
    private ImageView mTireStatusRR;

    private ConstraintLayout mVehicleLayout;
    private ConstraintLayout mSensorLayout;
    private ConstraintLayout mTireSettingLayout;
    private ConstraintLayout mUnitSettingLayout;
    private ConstraintLayout mMoreSettingLayout;
    private ConstraintLayout mMainLayout;

    private EditText mEditVehicleName;
    private EditText mEditVehicleModel;

    private ImageButton mImageDeleteBtn;
    private ImageButton mImageAddBtn;

    private EditText mEditSensorId;
    private PreviewView mPreview;

    private RelativeLayout mChangeTire;
    private TextView mChangeTireCommand;
    private RangeSlider mSeekBarPressure;
    private TextView mTxtPressureLower;
    private TextView mTxtPressureUpper;
    private RangeSlider mSeekBarTemp;
    private TextView mTxtTempUpper;
    private TextView mTxtTempLower;
    private Button mBtnRestore;

    private ImageView mImageTireChangeTop;
    private ImageView mImageTireChangeBottom;
    private ImageView mImageTireChangeLeft;
    private ImageView mImageTireChangeRight;
    private ImageView mImageTireChangeCenter;

    private Button mBtnUnitC;
    private Button mBtnUnitF;
    private Button mBtnUnitKpa;
    private Button mBtnUnitPsi;
    private Button mBtnUnitBar;
    private Button mBtnUnitKgCm2;
    private Button mBtnUnitRestore;

    private ImageView mImageScanQrcode;

    private ImageView mImageMute;

    private ImageView mTpmsCloseChangeTire;

    private RelativeLayout mTpmsBottomLayout;
    private RecyclerView mBottomListView;
    private TpmsListAdapter mTpmsListAdapter;


    private TpmsVehicleData mCurrentTpmsVehicle;
    private int mCurrentTirePosition = 0;
    /**
     * Sensor id as it was before the user edited the field. It is the key that tells the service
     * which record to update or delete.
     */
    private String mOriSensorId = "";
    private ArrayList<Integer> mTireEvents = new ArrayList<>();

    private TextView mTextMoreVersion;

    private Guideline mGuideVer25;
    private Guideline mGuideVer75;
    private Guideline mGuideVer35;
    private Guideline mGuideVer65;
    private Guideline mGuideHor15;
    private Guideline mGuideHor20;
    private Guideline mGuideHor90;
    private Guideline mGuideHor55;

    private Button mBtnExport;
    private Button mResumeNotification;
    private PDFView mPdfView;
    private RelativeLayout mPdfLayout;

    private boolean mRequestingPermission = false;

    private RelativeLayout mWelcomePage;
    private Button mBtnGotIt;

    public static int TIRE_LIST_FRONT;


    /**
     * Copied from the static TIRE_LIST_FRONT when the fragment is constructed. Later assignments
     * to the static do not change this field.
     */
    private int CURRENT_TIRE_FRONT_REAR = TIRE_LIST_FRONT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_tpms_detail, container, false);
        mMainLayout = (ConstraintLayout) view.findViewById(R.id.tpms_main_layout);

        mImageInfo = (ImageView)  view.findViewById(R.id.image_tpms_info);
        mImageAddVehicle = (ImageView) view.findViewById(R.id.image_add_vehicle);
        mImageSetting = (ImageView) view.findViewById(R.id.image_tpms_setting);

        mImageMute = (ImageView) view.findViewById(R.id.image_mute);

        mTpmsPageTitle = (TextView) view.findViewById(R.id.txt_tpms_title);

        mTpmsTireInfoViewFL = (TpmsTireInfoView) view.findViewById(R.id.view_tire_fl);
        mTpmsTireInfoViewFR = (TpmsTireInfoView) view.findViewById(R.id.view_tire_fr);
        mTpmsTireInfoViewRL = (TpmsTireInfoView) view.findViewById(R.id.view_tire_bl);
        mTpmsTireInfoViewRR = (TpmsTireInfoView) view.findViewById(R.id.view_tire_br);

        // Position indices are 0 front-left, 1 front-right, 2 rear-left, 3 rear-right. Note that
        // the rear views use the "bl"/"br" ids.
        mTpmsTireInfoViewFL.setupTirePosition(0);
        mTpmsTireInfoViewFR.setupTirePosition(1);
        mTpmsTireInfoViewRL.setupTirePosition(2);
        mTpmsTireInfoViewRR.setupTirePosition(3);

        mTextVehicleName = (TextView) view.findViewById(R.id.text_vehicle_name);

        mMainLayout.setOnClickListener(onClickListener);
        mImageInfo.setOnClickListener(onClickListener);
        mImageAddVehicle.setOnClickListener(onClickListener);
        mImageSetting.setOnClickListener(onClickListener);
        mImageMute.setOnClickListener(onClickListener);
        mImageMute.setImageResource(TpmsManagerService.sInstance.setMuteIcon());

        mTpmsTireInfoViewFL.setOnClickListener(onClickListener);
        mTpmsTireInfoViewFR.setOnClickListener(onClickListener);
        mTpmsTireInfoViewRL.setOnClickListener(onClickListener);
        mTpmsTireInfoViewRR.setOnClickListener(onClickListener);

        mTpmsBottomLayout = (RelativeLayout) view.findViewById(R.id.layout_tpms_bottom_view);
        mTpmsBottomLayout.setOnClickListener(onClickListener);

        mBottomListView = (RecyclerView) view.findViewById(R.id.bottom_list_view);

        mTpmsCloseChangeTire = (ImageView) view.findViewById(R.id.image_change_tire_close);
        mTpmsCloseChangeTire.setOnClickListener(onClickListener);

        mChangeTireCommand = (TextView) view.findViewById(R.id.text_change_tire_command);

        mTextBleStatus = (TextView) view.findViewById(R.id.text_ble_status);

        mImageCar = (ImageView) view.findViewById(R.id.icon_vehicle);

        mTireStatusLayout = (RelativeLayout) view.findViewById(R.id.tire_status_layout);

        mTireStatusFL    = (ImageView) view.findViewById(R.id.image_tire_fl);
        mTireStatusFR = (ImageView) view.findViewById(R.id.image_tire_fr);
        mTireStatusRL  = (ImageView) view.findViewById(R.id.image_tire_rl);
        mTireStatusRR = (ImageView) view.findViewById(R.id.image_tire_rr);

        mVehicleLayout = (ConstraintLayout) view.findViewById(R.id.layout_vehicle);

        mEditVehicleName = (EditText)view.findViewById(R.id.edit_vehicle_name);

        mEditVehicleName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Parses vehicleId as a long, so a null mCurrentTpmsVehicle or a non-numeric id
                // throws here. Returning false leaves the DONE action unconsumed, so the default
                // IME handling still runs.
                if ((actionId == EditorInfo.IME_ACTION_DONE)) {

                    Log.d(TAG, "onEditorAction, mCurrentTpmsVehicle.vehicleId = " + mCurrentTpmsVehicle.vehicleId);
                    TpmsManagerService.sInstance.updateVehicleName(Long.parseLong(mCurrentTpmsVehicle.vehicleId),
                            mEditVehicleName.getText().toString());

                    // The name is stored first, so both the list and the page title read the new
                    // value.
                    updateVehicleDataList(false, false);
                    updateVehicleNameInPage();
                    mEditVehicleName.clearFocus();
                }
                return false;
            }
        });

        mEditVehicleModel = (EditText)view.findViewById(R.id.edit_vehicle_model);

        mImageAddBtn = (ImageButton)view.findViewById(R.id.image_add_btn);
        mImageAddBtn.setOnClickListener(onClickListener);

        mImageDeleteBtn = (ImageButton)view.findViewById(R.id.image_delete_btn);
        mImageDeleteBtn.setOnClickListener(onClickListener);

        mSensorLayout = (ConstraintLayout) view.findViewById(R.id.tire_sensor_layout);

        mEditSensorId = (EditText)view.findViewById(R.id.edit_sensor_id);
        mEditSensorId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String id = mEditSensorId.getText().toString();
                // Removes every character outside uppercase A-F and 0-9. Lowercase letters are
                // dropped too, e.g. "1a2B" becomes "12B".
                String result = Pattern.compile("[^A-F0-9]").matcher(id).replaceAll("").trim();

                // setText fires this watcher again. On that second pass the text already matches
                // the filtered result, so this branch is skipped and the recursion stops.
                if(!id.equals(result)){
                    mEditSensorId.setText(result);
                    // Puts the cursor back at the end, because setText moves it to the start.
                    mEditSensorId.setSelection(result.length());
                    Toast.makeText(getContext(), getResources().getString(R.string.tpms_sensor_id_format_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEditSensorId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE)) {
                    String id = v.getText().toString();


                    Log.d(TAG, "onEditorAction, id = " + id);
                    mEditSensorId.setText(v.getText().toString());
                    // Scanning is checked and started before the sensor record is written.
                    TpmsManagerService.sInstance.checkIsFirstDataAndStartScan();

                    // An empty id deletes the sensor that was there before the edit. A non-empty
                    // id replaces mOriSensorId with the new id at the current tire position.
                    if (!v.getText().toString().equals("")) {
                        TpmsManagerService.sInstance.insertOrUpdateSensorData(Long.parseLong(mCurrentTpmsVehicle.vehicleId),
                                mOriSensorId, id, mCurrentTirePosition);

                        notifyAddSensor();
                    } else {
                        TpmsManagerService.sInstance.deleteSensor(mOriSensorId);
                    }
                    // After any sensor change, the monitor is restarted and this tire's
                    // notification pause is cleared. The notification is then refreshed before the
                    // tire views are rebuilt.
                    TpmsManagerService.sInstance.reStartMonitor();
                    TpmsManagerService.sInstance.cancelOneTireNotificationPause(mCurrentTirePosition);
                    TpmsManagerService.sInstance.updateNotificationTiresStatus(mCurrentTpmsVehicle.vehicleId);

                    initInfoView();
                }
                return false;
            }
        });
        mEditSensorId.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs on every touch event, so it holds the field's text from the last touch
                // before typing began. Returning false lets the EditText still take focus and
                // place the cursor.
                mOriSensorId = mEditSensorId.getText().toString();
                Log.d(TAG, "onTouch, mOriSensorId" + mOriSensorId);
                return false;
            }
        });

        mImageScanQrcode = (ImageView)view.findViewById(R.id.image_qrcode_btn);
        mImageScanQrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click mImageScanQrcode");
                // Without the camera permission, the scan starts only after the user grants it.
                // The grant result comes back to the activity with request code 104.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                    scanFromFragment();

                } else {
                    mRequestingPermission = true;
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CAMERA},
                            104);
                }
            }
        });

        mChangeTire = (RelativeLayout) view.findViewById(R.id.change_tire_layout);
        mChangeTire.setOnClickListener(onClickListener);

        mTireSettingLayout = (ConstraintLayout) view.findViewById(R.id.tire_setting_layout);

        mSeekBarPressure = (RangeSlider) view.findViewById(R.id.seekbar_pressure);
        mSeekBarPressure.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(RangeSlider slider) {

            }

            @Override
            public void onStopTrackingTouch(RangeSlider slider) {
                // Thresholds are saved only when the thumb is released. During the drag only the
                // labels change.
                for (Float value : slider.getValues()) {
                    Log.d(TAG, "onStopTrackingTouch, pressure = " + value);
                }

                try{
                    // Index 0 is treated as the lower bound and index 1 as the upper. longValue
                    // truncates, e.g. 32.9 is saved as 32.
                    if(CURRENT_TIRE_FRONT_REAR == TIRE_LIST_FRONT){
                        // If the upper-bound call throws, the lower bound has already been saved.
                        // In that case the list refresh below is skipped.
                        TpmsManagerService.sInstance.updateFrontTirePressureLowerBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(0).longValue());
                        TpmsManagerService.sInstance.updateFrontTirePressureUpperBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(1).longValue());
                    } else{
                        TpmsManagerService.sInstance.updateRearTirePressureLowerBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(0).longValue());
                        TpmsManagerService.sInstance.updateRearTirePressureUpperBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(1).longValue());
                    }

                    // Refreshes the cached vehicle data so it reflects the new bounds.
                    updateVehicleDataList(false, false);
                } catch(Exception e){
                    Log.d(TAG, "onStopTrackingTouch, pressure update fail,  values size = " + slider.getValues().size());
                    e.printStackTrace();
                }
            }
        });
        mSeekBarPressure.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                try{
                    // Called on every value step. Arguments are passed as (upper, lower).
                    updatePressureText(slider.getValues().get(1), slider.getValues().get(0));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        mTxtPressureLower = (TextView) view.findViewById(R.id.txt_pressure_lower);
        mTxtPressureUpper = (TextView) view.findViewById(R.id.txt_pressure_upper);

        mSeekBarTemp = (RangeSlider) view.findViewById(R.id.seekBar_temp);
        mSeekBarTemp.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(RangeSlider slider) {

            }

            @Override
            public void onStopTrackingTouch(RangeSlider slider) {
                for (Float value : slider.getValues()) {
                    Log.d(TAG, "onStopTrackingTouch, pressure = " + value);
                }

                try{
                    // Same rules as the pressure slider: index 0 is the lower bound, index 1 the
                    // upper, and both are truncated to long on release.
                    if(CURRENT_TIRE_FRONT_REAR == TIRE_LIST_FRONT){
                        TpmsManagerService.sInstance.updateFrontTireTemperatureLowerBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(0).longValue());
                        TpmsManagerService.sInstance.updateFrontTireTemperatureUpperBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(1).longValue());
                    } else{
                        TpmsManagerService.sInstance.updateRearTireTemperatureLowerBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(0).longValue());
                        TpmsManagerService.sInstance.updateRearTireTemperatureUpperBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(1).longValue());
                    }

                    updateVehicleDataList(false, false);
                } catch(Exception e){
                    Log.d(TAG, "onStopTrackingTouch, pressure update fail,  values size = " + slider.getValues().size());
                    e.printStackTrace();
                }
            }
        });
        mSeekBarTemp.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                try{
                    // Arguments are passed as (upper, lower), as for pressure.
                    updateTempText(slider.getValues().get(1), slider.getValues().get(0));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        mTxtTempUpper = (TextView) view.findViewById(R.id.txt_temp_upper);
        mTxtTempLower = (TextView) view.findViewById(R.id.txt_temp_lower);

        mBtnRestore = (Button) view.findViewById(R.id.btn_restore);
        mBtnRestore.setOnClickListener(onClickListener);

        mImageTireChangeTop = (ImageView) view.findViewById(R.id.image_tire_exchange_top);
        mImageTireChangeBottom = (ImageView) view.findViewById(R.id.image_tire_exchange_bottom);
        mImageTireChangeLeft = (ImageView) view.findViewById(R.id.image_tire_exchange_left);
        mImageTireChangeRight = (ImageView) view.findViewById(R.id.image_tire_exchange_right);
        mImageTireChangeCenter = (ImageView) view.findViewById(R.id.image_tire_exchange_center);

        mImageTireChangeTop.setOnClickListener(onClickListener);
        mImageTireChangeBottom.setOnClickListener(onClickListener);
        mImageTireChangeLeft.setOnClickListener(onClickListener);
        mImageTireChangeRight.setOnClickListener(onClickListener);
        mImageTireChangeCenter.setOnClickListener(onClickListener);

        mUnitSettingLayout = (ConstraintLayout) view.findViewById(R.id.unit_setting_layout);

        mBtnUnitC = (Button) view.findViewById(R.id.btn_unit_c);
        mBtnUnitF = (Button) view.findViewById(R.id.btn_unit_f);

        mBtnUnitKpa = (Button) view.findViewById(R.id.btn_unit_kpa);
        mBtnUnitPsi = (Button) view.findViewById(R.id.btn_unit_psi);
        mBtnUnitBar = (Button) view.findViewById(R.id.btn_unit_bar);
        mBtnUnitKgCm2 = (Button) view.findViewById(R.id.btn_unit_kgcm2);

        mBtnUnitRestore = (Button) view.findViewById(R.id.btn_unit_restore);

        mBtnUnitC.setOnClickListener(onClickListener);
        mBtnUnitF.setOnClickListener(onClickListener);
        mBtnUnitKpa.setOnClickListener(onClickListener);
        mBtnUnitPsi.setOnClickListener(onClickListener);
        mBtnUnitBar.setOnClickListener(onClickListener);
        mBtnUnitKgCm2.setOnClickListener(onClickListener);
        mBtnUnitRestore.setOnClickListener(onClickListener);

        mMoreSettingLayout = (ConstraintLayout) view.findViewById(R.id.more_setting_layout);

        mBtnExport = (Button) view.findViewById(R.id.btn_export_report);
        mBtnExport.setOnClickListener(onClickListener);

        mResumeNotification = (Button) view.findViewById(R.id.btn_resume_notification);
        mResumeNotification.setOnClickListener(onClickListener);

        mTextMoreVersion = (TextView) view.findViewById(R.id.txt_more_version);
        PackageInfo pInfo = null;
        try {
            // Looks up this app's own package to show its version name in the more-settings panel.
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.tpms_app_version));
        sb.append("\n");
        sb.append(pInfo.versionName);
        mTextMoreVersion.setText(sb.toString());

        mGuideVer25 = (Guideline) view.findViewById(R.id.gl_ver_25);
        mGuideVer75 = (Guideline) view.findViewById(R.id.gl_ver_75);
        mGuideVer35 = (Guideline) view.findViewById(R.id.gl_ver_35);
        mGuideVer65 = (Guideline) view.findViewById(R.id.gl_ver_65);
        mGuideHor15 = (Guideline) view.findViewById(R.id.gl_hor_15);
        mGuideHor20 = (Guideline) view.findViewById(R.id.gl_hor_20);
        mGuideHor90 = (Guideline) view.findViewById(R.id.gl_hor_90);
        mGuideHor55 = (Guideline) view.findViewById(R.id.gl_hor_55);

        mPdfView = (PDFView) view.findViewById(R.id.pdf_view);

        mPdfLayout = (RelativeLayout) view.findViewById(R.id.layout_pdf);

        mWelcomePage = (RelativeLayout) view.findViewById(R.id.welcome_page);
        mBtnGotIt = (Button)view.findViewById(R.id.btn_welcome_ok);
        mBtnGotIt.setOnClickListener(onClickListener);

        mPreview = (PreviewView) view.findViewById(R.id.previewView);


        // Horizontal bottom list. Adapter events are delivered through tpmsAdapterCallback.
        mTpmsListAdapter = new TpmsListAdapter(getContext());
        mTpmsListAdapter.registerCallback(tpmsAdapterCallback);

        mBottomListView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mBottomListView.setAdapter(mTpmsListAdapter);

        // The status text is made visible only when Bluetooth is off at view creation. This method
        // never hides it.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
            mTextBleStatus.setVisibility(View.VISIBLE);
        }

        // Registered each time the view is created. The callbacks refer to this fragment's fields.
        TpmsManagerService.sInstance.registerCallBack(callBack);
        TpmsManagerService.sInstance.registerBleCallback(bleStatusCallback);
        TpmsManagerService.sInstance.registerMuteCallback(muteCallback);

        updateDePressure();

        Log.d(TAG, "getSimpleName = " + getActivity().getClass().getSimpleName());

        Intent intent = getActivity().getIntent();
        Log.d(TAG, "intent = " + intent);
        // Replaces the empty list from the field initializer. It becomes null when the activity
        // was not started from a tire notification, and the dialog is shown only when the extra is
        // present.
        mTireEvents = intent.getIntegerArrayListExtra("tpms_notification_id_click");

        if(mTireEvents != null){
            Log.d(TAG, "mTireEvents.size = " + mTireEvents.size());
            showNotificationDialog();
        }

        // Until the welcome page has been seen, it stays visible and initData is not called here.
        if(!TpmsManagerService.sInstance.getFirstWelcome()){
            mWelcomePage.setVisibility(View.GONE);
            initData();
        }

        return view;
    }

}
