/*
 * Runs a tire-pressure screen for one selected vehicle. Checked readings arrive through the
 * registered TpmsManagerService.CallBack. Each reading is stored as a report row, shown in one of
 * four TpmsTireInfoView widgets, and appended to a per-tire list that mCheckDePressureHandler
 * scans for rapid pressure drops. mDataTypeHandler keeps a repeating delayed status message for
 * each tire; a fresh reading removes and reschedules it, so a silent tire falls back to a no-work,
 * no-data or not-near view. Vehicle, sensor, threshold and unit actions write through
 * TpmsManagerService.sInstance and then redraw from what the service returns, reloading the
 * vehicle list first where a vehicle field changed. initData must run before the list and vehicle
 * handlers because it sets mCurrentTpmsVehicle, mTireList and mSettingList, and onStart must run
 * before readings arrive because it creates the drop lists that onStop sets to null.
 */
package com.privomex.jetcam2.View.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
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
import com.google.common.util.concurrent.ListenableFuture;
import com.privomex.jetcam2.Adapter.TpmsListAdapter;
import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.QRCodeScanner;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.Tpms.SensorDataFromBLE;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.Tpms.TpmsTireInfoView;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Tire pressure monitoring screen. Sensor data, views and alert flags are held once for each of
 * the four positions FL, FR, RL and RR.
 *
 * Shows live readings for the four tires of mCurrentTpmsVehicle and falls back to a status view
 * after 90 s without data for a tire.
 *
 * Shows one vehicle's four tire readings plus its vehicle, sensor, threshold, unit and
 * more-settings panels. Every action goes through TpmsManagerService.sInstance, which must already
 * exist before onCreateView runs.
 *
 * Detail screen for one vehicle's four tires, including a mode where the user picks two tires to
 * swap and the matching exchange line is highlighted.
 */
public class TpmsDetailFragment extends Fragment implements FragmentLifecycle {

    /**
     * Log tag; it holds the runtime simple class name, so a subclass would log under its own name.
     */
    private String TAG = this.getClass().getSimpleName();

    private static final int checkTimer = 1000;
    /**
     * Gap limit compared against the timestamp difference of a tire's last two readings; a
     * pressure fall only counts as rapid when that difference is below 5000.
     */
    private static final int compareTime = 5000;
    /**
     * Minimum fall in pressureKpa between the last two readings that flags a rapid drop. Example:
     * 240 to 225 is a fall of 15 and triggers, while 240 to 226 is 14 and does not.
     */
    private static final double dePressureRange = 15;

    /**
     * Delay of 90 000 ms before a tire's status message fires; each accepted reading removes and
     * resends the message, so the status view appears only after 90 s without data for that tire.
     */
    private static final int waitMs = 90 * 1000;

    /**
     * Status codes for mDataTypeHandler. The handler branch for each code posts the same code
     * again after waitMs, so once started a code keeps firing until it is removed.
     */
    private static final int NO_WORK_FL = 1011;
    private static final int NO_WORK_FR = 1012;
    private static final int NO_WORK_RL = 1013;
    private static final int NO_WORK_RR = 1014;
    private static final int NO_DATA_FL = 1021;
    private static final int NO_DATA_FR = 1022;
    private static final int NO_DATA_RL = 1023;
    private static final int NO_DATA_RR = 1024;
    private static final int NO_NEAR_FL = 1031;
    private static final int NO_NEAR_FR = 1032;
    private static final int NO_NEAR_RL = 1033;
    private static final int NO_NEAR_RR = 1034;
    /**
     * Codes for mCheckDePressureHandler, sent at once after each reading is appended to the
     * matching depressurization list.
     */
    private static final int CHECK_PRESSURE_FL = 1101;
    private static final int CHECK_PRESSURE_FR = 1102;
    private static final int CHECK_PRESSURE_RL = 1103;
    private static final int CHECK_PRESSURE_RR = 1104;

    /**
     * Selection counts for exchange mode. checkTireList treats CHANGE_TIRE_SELECT_TWO as the
     * ceiling, and mChangeTireCount starts at CHANGE_TIRE_SELECT_ONE because
     * initInfoViewChangeTire preselects one tire.
     */
    private static int CHANGE_TIRE_SELECT_ONE = 1;
    private static int CHANGE_TIRE_SELECT_TWO = 2;
    /**
     * Group codes passed to updateChangeLine: top pairs FL and FR, bottom RL and RR, left FL and
     * RL, right FR and RR. The two diagonal codes are also stored in mTireChangeCenterPosition so
     * the center button knows which pair to swap.
     */
    public static int TIRE_EXCHANGE_TOP = 0;
    public static int TIRE_EXCHANGE_BOTTOM = 1;
    public static int TIRE_EXCHANGE_LEFT = 2;
    public static int TIRE_EXCHANGE_RIGHT = 3;
    public static int TIRE_EXCHANGE_FL_RR = 4;  //0: FL, 1: FR, 2: RL, 3: RR
    public static int TIRE_EXCHANGE_FR_RL = 5;
    /**
     * Positions in mSettingList and values of CURRENT_TIRE_FRONT_REAR; the current value decides
     * whether slider drags and restores write the front or the rear bounds.
     */
    public static int TIRE_LIST_FRONT = 0;
    public static int TIRE_LIST_REAR = 1;
    /**
     * Index of the selected vehicle in mTpmsVehicleData. It is static, so it is shared by every
     * instance and survives fragment recreation, and setmCurrentVehiclePosition can set it before
     * the list is loaded.
     */
    private static int mCurrentVehiclePosition = 0;
    /**
     * Name given to each vehicle inserted by the add button, and by addDefaultVehicle when no
     * vehicle exists yet.
     */
    public static String DEFAULT_VEHICLE = "My Volvo Car";
    /**
     * Range of the pressure slider. updatePressureLimitByUnit applies it for every unit, because
     * slider values stay on the kPa scale and only the labels are converted.
     */
    public static float PRESSURE_LIMIT_UPPER = 638;
    public static float PRESSURE_LIMIT_LOWER = 1;
    /**
     * Upper end of the temperature slider range, applied by updateTireTemperatureLimit; slider
     * values are degrees Celsius and updateTempText converts them for the labels.
     */
    public static float TEMPERATURE_LIMIT_UPPER = 86;
    // range slider for temperature
    public static float TEMPERATURE_LIMIT_LOWER = -40;
    public static float TEMPERATURE_LIMIT = 120;

    /**
     * Content types for mTpmsListAdapter. The adapter reports the type back with each click, and
     * setupBottomViewLayout uses it to choose which panel to show.
     */
    public static int VEHICLE_LIST_TYPE = 1001;
    public static int TIRE_SETTING_TYPE = 1003;
    public static int SENSOR_LIST_TYPE = 1002;

    private static final int REQUEST_CAMERA_PERMISSION = 201;

    private Dialog mNearbyPermissionDialog;
    /**
     * Cached reminder dialog. showHighLightDialog builds it only while the field is null, and its
     * dismiss listener sets it back to null, so a fresh dialog is built for the next showing.
     */
    private Dialog mAppReminderByHighlightDialog;

    /**
     * These per-tire lists stay null until they are assigned.
     */
    // depressurization check object
    private ArrayList<SensorDataFromBLE> mFLDepressurizationList;
    private ArrayList<SensorDataFromBLE> mFRDepressurizationList;
    private ArrayList<SensorDataFromBLE> mRLDepressurizationList;
    private ArrayList<SensorDataFromBLE> mRRDepressurizationList;

    /**
     * Vehicle list returned by TpmsManagerService.getAllVehicle, replaced on each
     * updateVehicleDataList call; it stays null until that first runs, so initData must come
     * before vehicle-list clicks.
     */
    private ArrayList<TpmsVehicleData> mTpmsVehicleData;

    /**
     * Tire index, 0 FL, 1 FR, 2 RL, 3 RR, that sensor id edits, QR scans and single-tire pause
     * cancelling act on; set by tire clicks and by the sensor list.
     */
    private int mCurrentTirePosition = 0;

    // notification event dialog
    private Dialog mNotificationDialog;

    /**
     * Bounds last loaded into the sliders by updateTirePressureRange and
     * updateTireTemperatureRange; each load overwrites them, so these initial values only matter
     * before the first load.
     */
    private float mCurrentPressureUpper = 100, mCurrentPressureLower = 0;
    private float mCurrentTemperatureUpper = 80, mCurrentTemperatureLower = -5;
    private float mCurrentTemperatureRange = 120;

    private ConstraintLayout mMainLayout, mVehicleLayout, mMoreSettingLayout,
            mSensorLayout, mTireSettingLayout, mUnitSettingLayout;
    private RelativeLayout mTireStatusLayout, mWelcomePage, mPdfLayout, mChangeTire;
    private PDFView mPdfView;

    private ImageView mImageCar, mImageInfo, mImageTireChangeCenter,
            mImageTireChangeTop, mImageTireChangeBottom, mImageTireChangeLeft,
            mImageTireChangeRight, mImageMute, mImageAddVehicle, mImageScanQrcode,
            mTireStatusFL, mTireStatusFR, mTireStatusRL, mTireStatusRR,
            mImageSetting, mTpmsCloseChangeTire;
    private RecyclerView mBottomListView;
    private ImageButton mImageDeleteBtn, mImageAddBtn;
    private EditText mEditVehicleName, mEditVehicleModel, mEditSensorId;
    private RelativeLayout mTpmsBottomLayout;
    private TextView mTextVehicleName, mTpmsPageTitle, mChangeTireCommand, mTextMoreVersion,
            mTextBleStatus, mTxtPressureUpper, mTxtPressureLower, mTxtTempUpper, mTxtTempLower;
    private Button mResumeNotification, mBtnUnitBar, mBtnUnitKgCm2, mBtnUnitPsi, mBtnUnitKpa,
            mBtnUnitC, mBtnUnitF, mBtnGotIt, mBtnRestore, mBtnUnitRestore, mBtnExport;
    private Dialog mDeleteVehicleDialog;

    private RangeSlider mSeekBarPressure, mSeekBarTemp;

    private SensorDataFromBLE mCurrentSensorDataFL, mCurrentSensorDataFR, mCurrentSensorDataRL, mCurrentSensorDataRR;
    /**
     * Set by initData, by vehicle-list clicks and by updateCurrentVehicleData. Most handlers pass
     * its vehicleId to Long.parseLong, so it must hold a vehicle with a numeric id before they
     * run.
     */
    private TpmsVehicleData mCurrentTpmsVehicle; // 현재 선택된 차량 데이터
    // TPMS Setting Variables
    private TpmsTireInfoView mTpmsTireInfoViewFL, mTpmsTireInfoViewFR, mTpmsTireInfoViewRL, mTpmsTireInfoViewRR;
    /**
     * One adapter serves the vehicle, sensor and setting lists; updateListAndType swaps its
     * content, and the callback receives the matching type with each click.
     */
    private TpmsListAdapter mTpmsListAdapter;
    /**
     * Both lists are built in initData: mTireList holds the four tire labels in position order 0
     * to 3, and mSettingList holds front, rear, unit and more-setting labels in the order the
     * setting callback expects.
     */
    private ArrayList<String> mSettingList, mTireList;

    private Guideline mGuideVer25, mGuideVer35, mGuideVer65, mGuideVer75, mGuideHor15,
            mGuideHor20, mGuideHor55, mGuideHor90;

    /**
     * Number of tires picked in exchange mode, kept by checkTireList; it rises to
     * CHANGE_TIRE_SELECT_TWO, and picking a third tire restarts the selection at one.
     */
    private int mChangeTireCount = 0;
    /**
     * Sensor id shown before an edit, captured when the id field is touched or just before a QR
     * insert; it is passed with the new id so the service can replace or delete the old sensor.
     */
    private String mOriSensorId = "";

    private int mTpmsNotificationOpen = 0;
    /**
     * Notification event ids from the activity intent. onCreateView overwrites this list with the
     * intent extra, which is null when the intent does not carry it, and the notification dialog
     * pauses each id.
     */
    private ArrayList<Integer> mTireEvents = new ArrayList<>();

    private boolean isDemo = false;

    /**
     * True while the exchange layout is shown. Tire clicks then pick tires instead of opening the
     * sensor panel, incoming readings are dropped, and status messages leave the views alone.
     */
    private boolean mIsExChangeTire = false;
    private boolean mIsMute = false;

    private ProcessCameraProvider mProcessCameraProvider;
    private PreviewView mPreview;

    /**
     * True from scanFromFragment until closeQRCodeScan or a camera setup failure; the provider
     * listener checks it after the provider resolves, so a scan closed in between binds no camera.
     */
    private boolean mScanningQrCode = false;
    private QRCodeScanner mQrCodeScanner;
    /**
     * Set when a camera or Bluetooth scan permission request is made; the host reads it through
     * requestingPermission and clears it with requestingPermissionReset.
     */
    private boolean mRequestingPermission = false;

    /**
     * Copied from the static TIRE_LIST_FRONT when the fragment is constructed. Later assignments
     * to the static do not change this field.
     *
     * Starts on the front tires. leaveTpmsPage sets it back to front.
     */
    private int CURRENT_TIRE_FRONT_REAR = TIRE_LIST_FRONT;

    /**
     * Diagonal pair for the center exchange button: TIRE_EXCHANGE_FL_RR, TIRE_EXCHANGE_FR_RL, or 0
     * when no diagonal is picked. The center click treats any value other than FL_RR as the FR and
     * RL pair.
     */
    private int mTireChangeCenterPosition = 0;
    /**
     * Per-tire latches so one rapid-drop notification is sent per drop; each is cleared when
     * pressure rises again, when the tire has fewer than two readings, or by updateDePressure.
     */
    private boolean isFLCalledPressureRapidRelief = false;
    private boolean isFRCalledPressureRapidRelief = false;
    private boolean isRLCalledPressureRapidRelief = false;
    private boolean isRRCalledPressureRapidRelief = false;
    /**
     * Set after the first valid QR id; later camera frames are closed unread, so one scan inserts
     * one sensor.
     */
    private boolean mScanned = false;


    /**
     * Single click handler for the screen, dispatched on view id. Panel buttons toggle
     * mTpmsBottomLayout: a click while it is hidden fills the adapter and shows the matching
     * panel, and a click while it is shown hides it and the keyboard.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.image_tpms_info) {
                // While the bottom panel is open the info button only closes it; the user guide
                // toggles only when the panel is hidden.
                if (mTpmsBottomLayout.getVisibility() != View.VISIBLE) {
                    if (!isPDFShowing()) {
                        showTPMSPdf(true);
                    } else {
                        showTPMSPdf(false);
                    }
                } else {
                    hideKeyBoard(v);
                    mTpmsBottomLayout.setVisibility(View.GONE);
                }

            } else if (v.getId() == R.id.image_add_vehicle) {
                if (mTpmsBottomLayout.getVisibility() != View.VISIBLE) {
                    mTpmsBottomLayout.setVisibility(View.VISIBLE);
                    // The vehicle panel shows mTpmsVehicleData, so initData must have run before
                    // this click.
                    mTpmsListAdapter.updateListAndType(VEHICLE_LIST_TYPE, mTpmsVehicleData);
                    mTpmsListAdapter.notifyDataSetChanged();
                    setupBottomViewLayout(VEHICLE_LIST_TYPE);
                } else {
                    hideKeyBoard(v);
                    mTpmsBottomLayout.setVisibility(View.GONE);
                }

            } else if (v.getId() == R.id.image_tpms_setting) {
                if (mTpmsBottomLayout.getVisibility() != View.VISIBLE) {
                    mTpmsBottomLayout.setVisibility(View.VISIBLE);
                    // The setting panel reopens on the front-tire page: the adapter selects
                    // position 0, CURRENT_TIRE_FRONT_REAR is reset to match, and the sliders are
                    // loaded with the front bounds.
                    mTpmsListAdapter.updateListAndType(TIRE_SETTING_TYPE, mSettingList);
                    mTpmsListAdapter.setSelectPosition(0);
                    CURRENT_TIRE_FRONT_REAR = TIRE_LIST_FRONT;
                    mTpmsListAdapter.notifyDataSetChanged();
                    updateTirePressureRange(false, mCurrentTpmsVehicle.pressureUnit);
                    updateTireTemperatureRange(false, mCurrentTpmsVehicle.temperatureUnit);
                    setupBottomViewLayout(TIRE_SETTING_TYPE);
                } else {
                    hideKeyBoard(v);
                    mTpmsBottomLayout.setVisibility(View.GONE);
                }
            } else if (v.getId() == R.id.view_tire_fl) {
                // In exchange mode a tire click toggles that tire's pick instead of opening the
                // sensor panel; indexes are 0 FL, 1 FR, 2 RL, 3 RR.
                if(mIsExChangeTire) {
                    checkTireList(0);
                } else {
                    if (mTpmsBottomLayout.getVisibility() != View.VISIBLE) {
                        mTpmsBottomLayout.setVisibility(View.VISIBLE);
                        mTpmsListAdapter.updateListAndType(SENSOR_LIST_TYPE, mTireList);
                        mTpmsListAdapter.setSelectPosition(0);
                        // Records the tire that a later id edit or QR scan writes to, then copies
                        // that tire's current id into the edit field.
                        mCurrentTirePosition = 0;
                        mTpmsListAdapter.notifyDataSetChanged(); // update selection
                        mEditSensorId.setText(mTpmsTireInfoViewFL.getSensorIdText());
                        setupBottomViewLayout(SENSOR_LIST_TYPE);
                    } else {
                        hideKeyBoard(v);
                        mTpmsBottomLayout.setVisibility(View.GONE);
                    }
                }
            } else if (v.getId() == R.id.view_tire_fr) {
                if (mIsExChangeTire) {
                    checkTireList(1);
                } else {
                    if (mTpmsBottomLayout.getVisibility() != View.VISIBLE) {
                        mTpmsBottomLayout.setVisibility(View.VISIBLE);
                        mTpmsListAdapter.updateListAndType(SENSOR_LIST_TYPE, mTireList);
                        mTpmsListAdapter.setSelectPosition(1);
                        mCurrentTirePosition = 1;
                        mTpmsListAdapter.notifyDataSetChanged(); // update selection
                        mEditSensorId.setText(mTpmsTireInfoViewFR.getSensorIdText());
                        setupBottomViewLayout(SENSOR_LIST_TYPE);
                    } else {
                        hideKeyBoard(v);
                        mTpmsBottomLayout.setVisibility(View.GONE);
                    }
                }
            } else if (v.getId() == R.id.view_tire_bl) {
                if(mIsExChangeTire) {
                    checkTireList(2);
                } else {
                    if (mTpmsBottomLayout.getVisibility() != View.VISIBLE) {
                        mTpmsBottomLayout.setVisibility(View.VISIBLE);
                        mTpmsListAdapter.updateListAndType(SENSOR_LIST_TYPE, mTireList);
                        mTpmsListAdapter.setSelectPosition(2);
                        mCurrentTirePosition = 2;
                        mTpmsListAdapter.notifyDataSetChanged(); // update selection
                        mEditSensorId.setText(mTpmsTireInfoViewRL.getSensorIdText());
                        setupBottomViewLayout(SENSOR_LIST_TYPE);
                    } else {
                        hideKeyBoard(v);
                        mTpmsBottomLayout.setVisibility(View.GONE);
                    }
                }
            } else if (v.getId() == R.id.view_tire_br) {
                if(mIsExChangeTire) {
                    checkTireList(3);
                } else {
                    if (mTpmsBottomLayout.getVisibility() != View.VISIBLE) {
                        mTpmsBottomLayout.setVisibility(View.VISIBLE);
                        mTpmsListAdapter.updateListAndType(SENSOR_LIST_TYPE, mTireList);
                        mTpmsListAdapter.setSelectPosition(3);
                        mCurrentTirePosition = 3;
                        mTpmsListAdapter.notifyDataSetChanged(); // update selection
                        mEditSensorId.setText(mTpmsTireInfoViewRR.getSensorIdText());
                        setupBottomViewLayout(SENSOR_LIST_TYPE);
                    } else {
                        hideKeyBoard(v);
                        mTpmsBottomLayout.setVisibility(View.GONE);
                    }
                }
            } else if (v.getId() == R.id.tpms_main_layout) {
                //Hiding bottom layout
                if (mTpmsBottomLayout.getVisibility() != View.GONE) {
                    hideKeyBoard(v);
                    mTpmsBottomLayout.setVisibility(View.GONE);
                }

            } else if (v.getId() == R.id.image_add_btn) {
                //Add vehicle
                Log.d(TAG, "Add Vehicle");
                // Inserts a vehicle with the default name, then reloads the list with isNewAdded
                // true, which makes the last entry of the returned list current and refreshes its
                // notification status.
                TpmsManagerService.sInstance.insertVehicle(DEFAULT_VEHICLE);
                updateVehicleDataList(true, false);
                updateVehicleNameInPage();
                mTpmsListAdapter.updateListAndType(VEHICLE_LIST_TYPE, mTpmsVehicleData);
                // initInfoView redraws the tires for the new current vehicle and rechecks whether
                // add and delete stay clickable for the new count.
                initInfoView();
                mTpmsListAdapter.notifyDataSetChanged(); // update list

            } else if (v.getId() == R.id.btn_restore) {
                restorePressureAndTemp();

            } else if (v.getId() == R.id.change_tire_layout) {
                // Entering exchange mode closes any open panel first, then preselects the tire
                // last chosen in the sensor panel.
                if (mTpmsBottomLayout.getVisibility() == View.VISIBLE) {
                    mTpmsBottomLayout.setVisibility(View.GONE);
                }
                initInfoViewChangeTire(mCurrentTirePosition);

            } else if (v.getId() == R.id.image_tire_exchange_top) {
                // FL <-> FR
                Log.d(TAG, "onClick, ChangeTire, mTireChangeCenterPosition");
                // Swapping FL and FR: each non-empty id is moved to the other position, so a tire
                // without a sensor moves nothing. Example: FL holding id A and FR empty issues one
                // move, A to position 1.
                if (!mTpmsTireInfoViewFL.getSensorIdText().equals("")) {
                    String sensorID = mTpmsTireInfoViewFL.getSensorIdText();
                    // The second argument is the destination index: 0 FL, 1 FR, 2 RL, 3 RR.
                    TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 1);
                }
                if (!mTpmsTireInfoViewFR.getSensorIdText().equals("")) {
                    String sensorID = mTpmsTireInfoViewFR.getSensorIdText();
                    TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 0);
                }

                // Both moves are issued before the list refresh; updateChangeTireResult then
                // rereads the ids of all four positions from the service.
                TpmsManagerService.sInstance.refreshSensorIdList();
                updateChangeTireResult();

            } else if (v.getId() == R.id.image_tire_exchange_bottom) {
                // RL <-> RR
                Log.d(TAG, "onClick, ChangeTire, mTireChangeCenterPosition");
                // RL and RR trade positions 2 and 3 in the same way.
                if (!mTpmsTireInfoViewRL.getSensorIdText().equals("")) {
                    String sensorID = mTpmsTireInfoViewRL.getSensorIdText();
                    TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 3);
                }
                if (!mTpmsTireInfoViewRR.getSensorIdText().equals("")) {
                    String sensorID = mTpmsTireInfoViewRR.getSensorIdText();
                    TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 2);
                }
                TpmsManagerService.sInstance.refreshSensorIdList();
                updateChangeTireResult();

            } else if (v.getId() == R.id.image_tire_exchange_left) {
                // FL <-> RL
                Log.d(TAG, "onClick, ChangeTire, mTireChangeCenterPosition");
                // FL and RL trade positions 0 and 2.
                if (!mTpmsTireInfoViewFL.getSensorIdText().equals("")) {
                    String sensorID = mTpmsTireInfoViewFL.getSensorIdText();
                    TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 2);
                }
                if (!mTpmsTireInfoViewRL.getSensorIdText().equals("")) {
                    String sensorID = mTpmsTireInfoViewRL.getSensorIdText();
                    TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 0);
                }

                TpmsManagerService.sInstance.refreshSensorIdList();
                updateChangeTireResult();

            } else if (v.getId() == R.id.image_tire_exchange_right) {
                //RR -> FR / FR -> RR
                Log.d(TAG, "onClick, ChangeTire, mTireChangeCenterPosition");
                // FR and RR trade positions 1 and 3.
                if (!mTpmsTireInfoViewFR.getSensorIdText().equals("")) {
                    String sensorID = mTpmsTireInfoViewFR.getSensorIdText();
                    TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 3);
                }
                if (!mTpmsTireInfoViewRR.getSensorIdText().equals("")) {
                    String sensorID = mTpmsTireInfoViewRR.getSensorIdText();
                    TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 1);
                }
                TpmsManagerService.sInstance.refreshSensorIdList();
                updateChangeTireResult();

            } else if (v.getId() == R.id.image_tire_exchange_center) {
                // FL <-> RR or FR <-> RL
                Log.d(TAG, "onClick, ChangeTire, mTireChangeCenterPosition = " + mTireChangeCenterPosition);
                // Only the diagonal stored by updateViewToChangeTire is swapped; any other stored
                // value takes the FR and RL branch, positions 1 and 2.
                if (mTireChangeCenterPosition == TIRE_EXCHANGE_FL_RR) {
                    if (!mTpmsTireInfoViewFL.getSensorIdText().equals("")) {
                        String sensorID = mTpmsTireInfoViewFL.getSensorIdText();
                        TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 3);
                    }
                    if (!mTpmsTireInfoViewRR.getSensorIdText().equals("")) {
                        String sensorID = mTpmsTireInfoViewRR.getSensorIdText();
                        TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 0);
                    }
                } else {
                    if (!mTpmsTireInfoViewFR.getSensorIdText().equals("")) {
                        String sensorID = mTpmsTireInfoViewFR.getSensorIdText();
                        TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 2);
                    }
                    if (!mTpmsTireInfoViewRL.getSensorIdText().equals("")) {
                        String sensorID = mTpmsTireInfoViewRL.getSensorIdText();
                        TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 1);
                    }
                }

                TpmsManagerService.sInstance.refreshSensorIdList();
                updateChangeTireResult();

            } else if (v.getId() == R.id.image_change_tire_close) {
                //Back to TPMS Main Page
                initInfoView();

            } else if (v.getId() == R.id.btn_unit_c) {
                // Unit codes passed on: temperature 0 Celsius and 1 Fahrenheit; pressure 0 psi, 1
                // kPa, 2 bar, 3 kg/cm2, matching returnPressureValueByUnit and textPressureUnit.
                setupTemperatureUnit(0);
            } else if (v.getId() == R.id.btn_unit_f) {
                setupTemperatureUnit(1);
            } else if (v.getId() == R.id.btn_unit_kpa) {
                setupPressureUnit(1);
            } else if (v.getId() == R.id.btn_unit_psi) {
                setupPressureUnit(0);
            } else if (v.getId() == R.id.btn_unit_bar) {
                setupPressureUnit(2);
            } else if (v.getId() == R.id.btn_unit_kgcm2) {
                setupPressureUnit(3);
            } else if (v.getId() == R.id.btn_unit_restore) {
                // Restore sets both units back to code 0, psi and Celsius.
                restoreUnit();
            } else if (v.getId() == R.id.image_delete_btn) {
                Log.d(TAG, "Delete Vehicle");
                showDeleteVehicleDialog();
            } else if (v.getId() == R.id.btn_export_report) {
                Log.d(TAG, "Export Report");
                exportReport();
            } else if (v.getId() == R.id.image_mute) {
                // Mute toggles only between types 0 and 1; any other type reported by the service
                // is left unchanged, and the icon is refreshed from the service in every case.
                if (TpmsManagerService.sInstance.getMuteType() == 0) {//disable -> mute
                    TpmsManagerService.sInstance.setMuteType(1); //mute
                } else if (TpmsManagerService.sInstance.getMuteType() == 1){
                    TpmsManagerService.sInstance.setMuteType(0); //disable
                }
                mImageMute.setImageResource(TpmsManagerService.sInstance.setMuteIcon());
            } else if (v.getId() == R.id.btn_resume_notification) {
                TpmsManagerService.sInstance.cancelAllNotificationPause();
                MyToast.show(getContext(), getResources().getString(R.string.tpms_set_resume_all_success));
            } else if (v.getId() == R.id.btn_welcome_ok) {
                // The welcome confirmation is stored first, so later onCreateView calls skip the
                // page and call initData directly.
                TpmsManagerService.sInstance.setFirstWelcome(false);
                mWelcomePage.setVisibility(View.GONE);
                // Check the highlight reminder, then the nearby permission
                if (getActivity() != null) {
                    Activity nowActivity = getActivity();
                    // This block runs only in a host whose class is named MainActivity; initData
                    // runs the same check for a host named TPMSActivity, so in either host the
                    // reminder check runs once after the welcome page closes.
                    if (nowActivity.getClass().getSimpleName().equals("MainActivity")) {
                        SharedPreferences pref = requireContext().getApplicationContext().getSharedPreferences(DVRInitialCommunication.PREF_HIGHLIGHT_REMIND, Context.MODE_PRIVATE);
                        boolean data = pref.getBoolean(DVRInitialCommunication.KEY_HIGHLIGHT_REMIND, false);
                        // An agreed reminder leads straight to the Bluetooth scan permission
                        // check; otherwise the reminder dialog shows, and its dismiss listener
                        // runs that check afterwards.
                        if (data) {
                            checkNearbyPermission();
                        } else {
                            showHighLightDialog();
                        }
                    }
                }

                // Vehicles are loaded and the tires drawn only after the welcome page closes;
                // onCreateView calls initData itself when the welcome flag is already cleared.
                initData();

            }
        }
    };

    /**
     * Receives each reading after the service's threshold checks; the four flags are those results
     * for this reading. It is registered in onStart and removed in onStop, so readings only reach
     * the screen while it is started.
     */
    private TpmsManagerService.CallBack callBack = new TpmsManagerService.CallBack() {
        @Override
        public void receivingSensorDataAlsoCheckComplete(SensorDataFromBLE sensorDataFromBLE, boolean tempHigh, boolean tempVeryHigh, boolean pressureHigh, boolean pressureVeryHigh) {
            if (sensorDataFromBLE != null) {
                Log.d(TAG,"receivingSensorDataAlsoCheckComplete, sensor id = " + sensorDataFromBLE.id);
                Log.d(TAG,"receivingSensorDataAlsoCheckComplete, sensor sensorPos = " + sensorDataFromBLE.sensorPos);


                // During tire exchange a reading is dropped entirely: no report row, no view
                // update and no timer reset.
                if (mIsExChangeTire == false) {

                    Log.d(TAG,"receivingSensorDataAlsoCheckComplete, sensor vehicleId = " + sensorDataFromBLE.vehicleId);
                    Log.d(TAG,"receivingSensorDataAlsoCheckComplete, mCurrentTpmsVehicle.vehicleId = " + mCurrentTpmsVehicle.vehicleId);

                    // Readings from other vehicles' sensors are ignored; vehicleId is compared as
                    // text because the current vehicle keeps it as a String.
                    if (mCurrentTpmsVehicle.vehicleId.equals(String.valueOf(sensorDataFromBLE.vehicleId))) {
                        // Each accepted reading is stored as a report row with its original
                        // temperature and pressure values and a Low or Normal battery text.
                        TpmsManagerService.sInstance.insertReport(Long.parseLong(mCurrentTpmsVehicle.vehicleId), sensorDataFromBLE.id, sensorDataFromBLE.formatDate,
                                String.valueOf(sensorDataFromBLE.temperatureOri), String.valueOf(sensorDataFromBLE.pressureOri), batteryStatus(sensorDataFromBLE.lowBattery));

                        // The status icon turns red if any threshold flag or the low battery flag
                        // is set, and green otherwise.
                        updateTireStatus(sensorDataFromBLE.sensorPos, !(tempHigh || tempVeryHigh || pressureHigh || pressureVeryHigh || sensorDataFromBLE.lowBattery));

                        // The four position blocks differ only in the fields they touch: show the
                        // values, keep the reading, append it to the drop list and restart the
                        // tire's silence timer.
                        if (sensorDataFromBLE.sensorPos == 0) {
                            mCurrentSensorDataFL = sensorDataFromBLE;
                            mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                            mTpmsTireInfoViewFL.updateTemperatureOK(tempHigh, tempVeryHigh);
                            mTpmsTireInfoViewFL.updatePressureOK(pressureHigh, pressureVeryHigh);
                            mTpmsTireInfoViewFL.updateSensorValue(outputPressureValueByUnit(sensorDataFromBLE), outputTemperatureValueByUnit(sensorDataFromBLE));
                            mTpmsTireInfoViewFL.updateBattery(sensorDataFromBLE.lowBattery);

                            TpmsManagerService.sInstance.updateSensorWorded(sensorDataFromBLE.id);

                            // Appending needs the list created in onStart; the check itself runs
                            // later as a separate message, after this reading is already in the
                            // list.
                            mFLDepressurizationList.add(sensorDataFromBLE);
                            mCheckDePressureHandler.sendEmptyMessage(CHECK_PRESSURE_FL);

                            // reset message and wait for no work again
                            mDataTypeHandler.removeMessages(NO_WORK_FL);
                            mDataTypeHandler.removeMessages(NO_DATA_FL);
                            mDataTypeHandler.removeMessages(NO_NEAR_FL);

                            // A working sensor falls back to no-data after 90 s of silence, a
                            // sensor reported as not working falls back to no-work. Example:
                            // readings every 30 s keep pushing the message back, so neither state
                            // appears.
                            if (sensorDataFromBLE.sensorWorked) {
                                mDataTypeHandler.sendEmptyMessageDelayed(NO_DATA_FL, waitMs);
                            } else {
                                mDataTypeHandler.sendEmptyMessageDelayed(NO_WORK_FL, waitMs); // 90 second
                            }
                        }
                        // The FR, RL and RR blocks follow the FL pattern with their own fields and
                        // codes.
                        if (sensorDataFromBLE.sensorPos == 1) {
                            mCurrentSensorDataFR = sensorDataFromBLE;
                            mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                            mTpmsTireInfoViewFR.updateTemperatureOK(tempHigh, tempVeryHigh);
                            mTpmsTireInfoViewFR.updatePressureOK(pressureHigh, pressureVeryHigh);
                            mTpmsTireInfoViewFR.updateSensorValue(outputPressureValueByUnit(sensorDataFromBLE), outputTemperatureValueByUnit(sensorDataFromBLE));
                            mTpmsTireInfoViewFR.updateBattery(sensorDataFromBLE.lowBattery);

                            TpmsManagerService.sInstance.updateSensorWorded(sensorDataFromBLE.id);

                            mFRDepressurizationList.add(sensorDataFromBLE);
                            mCheckDePressureHandler.sendEmptyMessage(CHECK_PRESSURE_FR);

                            // reset message and wait for no work again
                            mDataTypeHandler.removeMessages(NO_WORK_FR);
                            mDataTypeHandler.removeMessages(NO_DATA_FR);
                            mDataTypeHandler.removeMessages(NO_NEAR_FR);

                            if (sensorDataFromBLE.sensorWorked) {
                                mDataTypeHandler.sendEmptyMessageDelayed(NO_DATA_FR, waitMs);
                            } else {
                                mDataTypeHandler.sendEmptyMessageDelayed(NO_WORK_FR, waitMs);
                            }
                        }
                        if (sensorDataFromBLE.sensorPos == 2) {
                            mCurrentSensorDataRL = sensorDataFromBLE;
                            mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                            mTpmsTireInfoViewRL.updateTemperatureOK(tempHigh, tempVeryHigh);
                            mTpmsTireInfoViewRL.updatePressureOK(pressureHigh, pressureVeryHigh);
                            mTpmsTireInfoViewRL.updateSensorValue(outputPressureValueByUnit(sensorDataFromBLE), outputTemperatureValueByUnit(sensorDataFromBLE));
                            mTpmsTireInfoViewRL.updateBattery(sensorDataFromBLE.lowBattery);

                            TpmsManagerService.sInstance.updateSensorWorded(sensorDataFromBLE.id);

                            mRLDepressurizationList.add(sensorDataFromBLE);
                            mCheckDePressureHandler.sendEmptyMessage(CHECK_PRESSURE_RL);

                            // reset message and wait for no work again
                            mDataTypeHandler.removeMessages(NO_WORK_RL);
                            mDataTypeHandler.removeMessages(NO_DATA_RL);
                            mDataTypeHandler.removeMessages(NO_NEAR_RL);

                            if (sensorDataFromBLE.sensorWorked) {
                                mDataTypeHandler.sendEmptyMessageDelayed(NO_DATA_RL, waitMs);
                            } else {
                                mDataTypeHandler.sendEmptyMessageDelayed(NO_WORK_RL, waitMs);
                            }
                        }
                        if (sensorDataFromBLE.sensorPos == 3) {
                            mCurrentSensorDataRR = sensorDataFromBLE;
                            mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                            mTpmsTireInfoViewRR.updateTemperatureOK(tempHigh, tempVeryHigh);
                            mTpmsTireInfoViewRR.updatePressureOK(pressureHigh, pressureVeryHigh);
                            mTpmsTireInfoViewRR.updateSensorValue(outputPressureValueByUnit(sensorDataFromBLE), outputTemperatureValueByUnit(sensorDataFromBLE));
                            mTpmsTireInfoViewRR.updateBattery(sensorDataFromBLE.lowBattery);

                            TpmsManagerService.sInstance.updateSensorWorded(sensorDataFromBLE.id);

                            mRRDepressurizationList.add(sensorDataFromBLE);
                            mCheckDePressureHandler.sendEmptyMessage(CHECK_PRESSURE_RR);

                            // reset message and wait for no work again
                            mDataTypeHandler.removeMessages(NO_WORK_RR);
                            mDataTypeHandler.removeMessages(NO_DATA_RR);
                            mDataTypeHandler.removeMessages(NO_NEAR_RR);

                            if (sensorDataFromBLE.sensorWorked) {
                                mDataTypeHandler.sendEmptyMessageDelayed(NO_DATA_RR, waitMs);
                            } else {
                                mDataTypeHandler.sendEmptyMessageDelayed(NO_WORK_RR, waitMs);
                            }
                        }
                    }
                }
            }
        }
    };

    // Message codes: 101x = sensor not working, 102x = no data, 103x = not near vehicle;
    // the last digit is the tire (1 = FL, 2 = FR, 3 = RL, 4 = RR).
    private Handler mDataTypeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Each status message posts itself again after waitMs, so the state is redrawn every
            // 90 s until a reading or initInfoView removes it. In exchange mode the view is left
            // alone but the message still repeats, so the state returns after exchange mode ends.
            if (msg.what == NO_WORK_FL) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_WORK);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_WORK_FL, waitMs);

            } else if (msg.what == NO_WORK_FR) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_WORK);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_WORK_FR, waitMs);

            } else if (msg.what == NO_WORK_RL) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_WORK);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_WORK_RL, waitMs);

            } else if (msg.what == NO_WORK_RR) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_WORK);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_WORK_RR, waitMs);

            } else if (msg.what == NO_DATA_FL) {
                // No-data also resets that tire's status icon to the start image; no-work and
                // not-near leave the icon as it is.
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_DATA);
                    setTireStatusDefault(0);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_DATA_FL, waitMs);

            } else if (msg.what == NO_DATA_FR) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_DATA);
                    setTireStatusDefault(1);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_DATA_FR, waitMs);

            } else if (msg.what == NO_DATA_RL) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_DATA);
                    setTireStatusDefault(2);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_DATA_RL, waitMs);

            } else if (msg.what == NO_DATA_RR) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_DATA);
                    setTireStatusDefault(3);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_DATA_RR, waitMs);

            } else if (msg.what == NO_NEAR_FL) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_NEAR);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_NEAR_FL, waitMs);

            } else if (msg.what == NO_NEAR_FR) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_NEAR);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_NEAR_FR, waitMs);

            } else if (msg.what == NO_NEAR_RL) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_NEAR);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_NEAR_RL, waitMs);

            } else if (msg.what == NO_NEAR_RR) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_NEAR);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(NO_NEAR_RR, waitMs);
            }
        }
    };


    /**
     * Handles clicks in the shared bottom list; type is the content the adapter held when clicked,
     * and the adapter is redrawn at the end to show the new selection.
     */
    private TpmsListAdapter.TpmsAdapterCallback tpmsAdapterCallback = new TpmsListAdapter.TpmsAdapterCallback() {
        @Override
        public void onClick(int type, int position) {
            Log.d(TAG, "tpmsAdapterCallback onclick, type = " + type + ", position = " + position);
            if(type == VEHICLE_LIST_TYPE){
                // Picking a vehicle makes it the service default, clears all paused notifications
                // and rebuilds notification status for it before the screen is redrawn and a
                // change broadcast is sent.
                mCurrentVehiclePosition = position;
                mCurrentTpmsVehicle = mTpmsVehicleData.get(position);
                TpmsManagerService.sInstance.setCurrentDefaultVehicle(mCurrentTpmsVehicle.vehicleId);

                //Notification
                TpmsManagerService.sInstance.cancelAllNotificationPause();
                TpmsManagerService.sInstance.updateNotificationTiresStatus(mCurrentTpmsVehicle.vehicleId);


                updateVehicleNameInPage();
                updateTirePressureRange(false, mCurrentTpmsVehicle.pressureUnit);
                updateTireTemperatureRange(false, mCurrentTpmsVehicle.temperatureUnit);
                updateTirePressureRange(true, mCurrentTpmsVehicle.pressureUnit);
                updateTireTemperatureRange(true, mCurrentTpmsVehicle.temperatureUnit);
                initInfoView();

                notifyChangeVehicle();
            }else if(type == SENSOR_LIST_TYPE){
                // A sensor-list pick retargets later id edits to that tire and shows its current
                // id; a position outside 0 to 3 changes the target but leaves the field text.
                mCurrentTirePosition = position;
                if(position == 0) //FL
                    mEditSensorId.setText(mTpmsTireInfoViewFL.getSensorIdText());
                else if(position == 1) //FR
                    mEditSensorId.setText(mTpmsTireInfoViewFR.getSensorIdText());
                else if(position == 2) //RL
                    mEditSensorId.setText(mTpmsTireInfoViewRL.getSensorIdText());
                else if(position == 3) //RR
                    mEditSensorId.setText(mTpmsTireInfoViewRR.getSensorIdText());
            }else if(type == TIRE_SETTING_TYPE){
                // Setting positions: 0 front, 1 rear, 2 unit page, 3 or any higher value the more
                // page. Front and rear also reload the sliders with that axle's bounds and record
                // which axle slider writes go to.
                if(position == TIRE_LIST_FRONT){
                    CURRENT_TIRE_FRONT_REAR = TIRE_LIST_FRONT;
                    updateTirePressureRange(false, mCurrentTpmsVehicle.pressureUnit);
                    updateTireTemperatureRange(false, mCurrentTpmsVehicle.temperatureUnit);
                    setupTireSettingViewIsUnit(CURRENT_TIRE_FRONT_REAR);
                }else if(position == TIRE_LIST_REAR){
                    CURRENT_TIRE_FRONT_REAR = TIRE_LIST_REAR;
                    updateTirePressureRange(true, mCurrentTpmsVehicle.pressureUnit);
                    updateTireTemperatureRange(true, mCurrentTpmsVehicle.temperatureUnit);
                    setupTireSettingViewIsUnit(CURRENT_TIRE_FRONT_REAR);
                }else if(position == 2)
                    setupTireSettingViewIsUnit(2);
                else
                    setupTireSettingViewIsUnit(3);
            }

            mTpmsListAdapter.notifyDataSetChanged();
        }
    };

    // Compares the last two readings of a tire and flags a rapid pressure drop
    private Handler mCheckDePressureHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Each branch compares the last two readings A and B. If B came less than compareTime
            // after A and pressure fell by at least dePressureRange kPa, the tire is flagged and
            // one notification sent. Example: A 230 kPa, B 212 kPa shortly after gives 18, so the
            // flag is set. A rise clears the flag; a smaller drop or an equal reading leaves the
            // state unchanged.
            if(msg.what == CHECK_PRESSURE_FL){
                // With fewer than two readings nothing can be compared, so the flag and the latch
                // are cleared.
                if(mFLDepressurizationList.size() >= 2){
                    SensorDataFromBLE sensorDataA, sensorDataB;
                    sensorDataA = mFLDepressurizationList.get(mFLDepressurizationList.size()-2);
                    sensorDataB = mFLDepressurizationList.get(mFLDepressurizationList.size()-1);
                    long diff = (sensorDataB.timestamp - sensorDataA.timestamp);
                    if(diff < compareTime){
                        double diffPressure = sensorDataA.pressureKpa - sensorDataB.pressureKpa;
                        if(diffPressure >= dePressureRange) {
                            mTpmsTireInfoViewFL.updateDepressurization(true);
                            if(!isFLCalledPressureRapidRelief) {
                                TpmsManagerService.sInstance.sendPressureRapidReliefNotification(sensorDataB);
                                isFLCalledPressureRapidRelief = true;
                            }
                        }
                        else if(sensorDataB.pressureKpa > sensorDataA.pressureKpa){
                            isFLCalledPressureRapidRelief = false;
                            mTpmsTireInfoViewFL.updateDepressurization(false);
                        }
                    }else{
                        // Readings farther apart than compareTime are not flagged, but a rise
                        // still clears an earlier flag.
                        if(sensorDataB.pressureKpa > sensorDataA.pressureKpa){
                            isFLCalledPressureRapidRelief = false;
                            mTpmsTireInfoViewFL.updateDepressurization(false);
                        }
                    }
                }else{
                    isFLCalledPressureRapidRelief = false;
                    mTpmsTireInfoViewFL.updateDepressurization(false);
                }

                // Drops the oldest entry once the list passes ten; with one append and one check
                // per reading, the list settles at ten readings.
                if(mFLDepressurizationList.size() > 10)
                    mFLDepressurizationList.remove(0);
            }else if(msg.what == CHECK_PRESSURE_FR){
                // FR, RL and RR repeat the FL check with their own list, latch and view.
                if(mFRDepressurizationList.size() >= 2){
                    SensorDataFromBLE sensorDataA, sensorDataB;
                    sensorDataA = mFRDepressurizationList.get(mFRDepressurizationList.size()-2);
                    sensorDataB = mFRDepressurizationList.get(mFRDepressurizationList.size()-1);
                    long diff = (sensorDataB.timestamp - sensorDataA.timestamp);
                    if(diff < compareTime){
                        double diffPressure = sensorDataA.pressureKpa - sensorDataB.pressureKpa;
                        if(diffPressure >= dePressureRange){
                            mTpmsTireInfoViewFR.updateDepressurization(true);
                            if(!isFRCalledPressureRapidRelief) {
                                TpmsManagerService.sInstance.sendPressureRapidReliefNotification(sensorDataB);
                                isFRCalledPressureRapidRelief = true;
                            }
                        }
                        else if(sensorDataB.pressureKpa > sensorDataA.pressureKpa){
                            isFRCalledPressureRapidRelief = false;
                            mTpmsTireInfoViewFR.updateDepressurization(false);
                        }
                    }else{
                        if(sensorDataB.pressureKpa > sensorDataA.pressureKpa){
                            isFRCalledPressureRapidRelief = false;
                            mTpmsTireInfoViewFR.updateDepressurization(false);
                        }
                    }
                }else{
                    isFRCalledPressureRapidRelief = false;
                    mTpmsTireInfoViewFR.updateDepressurization(false);
                }

                if(mFRDepressurizationList.size() > 10)
                    mFRDepressurizationList.remove(0);
            }else if(msg.what == CHECK_PRESSURE_RL){
                if(mRLDepressurizationList.size() >= 2){
                    SensorDataFromBLE sensorDataA, sensorDataB;
                    sensorDataA = mRLDepressurizationList.get(mRLDepressurizationList.size()-2);
                    sensorDataB = mRLDepressurizationList.get(mRLDepressurizationList.size()-1);
                    long diff = (sensorDataB.timestamp - sensorDataA.timestamp);
                    if(diff < compareTime){
                        double diffPressure = sensorDataA.pressureKpa - sensorDataB.pressureKpa;
                        if(diffPressure >= dePressureRange){
                            mTpmsTireInfoViewRL.updateDepressurization(true);
                            if(!isRLCalledPressureRapidRelief) {
                                TpmsManagerService.sInstance.sendPressureRapidReliefNotification(sensorDataB);
                                isRLCalledPressureRapidRelief = true;
                            }
                        }
                        else if(sensorDataB.pressureKpa > sensorDataA.pressureKpa){
                            isRLCalledPressureRapidRelief = false;
                            mTpmsTireInfoViewRL.updateDepressurization(false);
                        }
                    }else{
                        if(sensorDataB.pressureKpa > sensorDataA.pressureKpa){
                            isRLCalledPressureRapidRelief = false;
                            mTpmsTireInfoViewRL.updateDepressurization(false);
                        }
                    }
                }else{
                    isRLCalledPressureRapidRelief = false;
                    mTpmsTireInfoViewRL.updateDepressurization(false);
                }

                if(mRLDepressurizationList.size() > 10)
                    mRLDepressurizationList.remove(0);

            }
            else if(msg.what == CHECK_PRESSURE_RR){
                if(mRRDepressurizationList.size() >= 2){
                    SensorDataFromBLE sensorDataA, sensorDataB;
                    sensorDataA = mRRDepressurizationList.get(mRRDepressurizationList.size()-2);
                    sensorDataB = mRRDepressurizationList.get(mRRDepressurizationList.size()-1);
                    long diff = (sensorDataB.timestamp - sensorDataA.timestamp);
                    if(diff < compareTime){
                        double diffPressure = sensorDataA.pressureKpa - sensorDataB.pressureKpa;
                        if(diffPressure >= dePressureRange){
                            mTpmsTireInfoViewRR.updateDepressurization(true);
                            if(!isRRCalledPressureRapidRelief) {
                                TpmsManagerService.sInstance.sendPressureRapidReliefNotification(sensorDataB);
                                isRRCalledPressureRapidRelief = true;
                            }
                        }
                        else if(sensorDataB.pressureKpa > sensorDataA.pressureKpa){
                            isRRCalledPressureRapidRelief = false;
                            mTpmsTireInfoViewRR.updateDepressurization(false);
                        }
                    }else{
                        if(sensorDataB.pressureKpa > sensorDataA.pressureKpa){
                            isRRCalledPressureRapidRelief = false;
                            mTpmsTireInfoViewRR.updateDepressurization(false);
                        }
                    }
                }else{
                    isRRCalledPressureRapidRelief = false;
                    mTpmsTireInfoViewRR.updateDepressurization(false);
                }

                if(mRRDepressurizationList.size() > 10)
                    mRRDepressurizationList.remove(0);
            }
        }
    };



    /**
     * Shows the Bluetooth warning text while the service reports no connection and hides it on
     * reconnect; onCreateView sets the first state from the adapter.
     */
    private TpmsManagerService.BleStatusCallback bleStatusCallback = new TpmsManagerService.BleStatusCallback() {
        @Override
        public void bleStatus(boolean isBleConnected) {
            if(!isBleConnected){
                mTextBleStatus.setVisibility(View.VISIBLE);
            }else{
                mTextBleStatus.setVisibility(View.GONE);
            }

        }
    };


    /**
     * Called when the service's mute countdown ends; the icon is refreshed from the service, and
     * the null check covers a call before the views are bound.
     */
    private TpmsManagerService.MuteCallback muteCallback = new TpmsManagerService.MuteCallback() {
        @Override
        public void isCountdownFinish() {
            Log.d(TAG, "isCountdownFinish");
            if(mImageMute != null) {
                mImageMute.setImageResource(TpmsManagerService.sInstance.setMuteIcon());

            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, binds the views and listeners, registers the Bluetooth and mute
     * callbacks and handles a notification intent. Loading data is left to initData, which runs
     * here only when the welcome page was already confirmed.
     */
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

        // Each tire view is told its position 0 to 3, the same index used in the service calls.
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
        // Reading the icon here requires TpmsManagerService.sInstance to exist already.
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
                // On Done the typed name is saved for the current vehicle, the list is reloaded,
                // and both name fields show the stored name. Returning false lets the editor's
                // default Done handling run as well.
                if ((actionId == EditorInfo.IME_ACTION_DONE)) {

                    Log.d(TAG, "onEditorAction, mCurrentTpmsVehicle.vehicleId = " + mCurrentTpmsVehicle.vehicleId);
                    TpmsManagerService.sInstance.updateVehicleName(Long.parseLong(mCurrentTpmsVehicle.vehicleId),
                            mEditVehicleName.getText().toString());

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
                // Removes any character other than upper-case A to F and digits as the user types.
                // Example: 1a2G becomes 12 and shows the format toast; setText re-enters this
                // watcher, but the cleaned text equals its own result, so it stops after one pass.
                String id = mEditSensorId.getText().toString();
                String result = Pattern.compile("[^A-F0-9]").matcher(id).replaceAll("").trim();

                if(!id.equals(result)){
                    mEditSensorId.setText(result);
                    // setText moves the cursor, so it is put back at the end of the cleaned id.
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
                // On Done a non-empty id is inserted for the current tire in place of
                // mOriSensorId, while an empty field deletes the old sensor instead. Either way
                // monitoring restarts, the tire's notification pause is cancelled, notification
                // status is rebuilt and the tires are redrawn.
                if ((actionId == EditorInfo.IME_ACTION_DONE)) {
                    String id = v.getText().toString();


                    Log.d(TAG, "onEditorAction, id = " + id);
                    mEditSensorId.setText(v.getText().toString());
                    TpmsManagerService.sInstance.checkIsFirstDataAndStartScan();

                    if (!v.getText().toString().equals("")) {
                        TpmsManagerService.sInstance.insertOrUpdateSensorData(Long.parseLong(mCurrentTpmsVehicle.vehicleId),
                                mOriSensorId, id, mCurrentTirePosition);

                        notifyAddSensor();
                    } else {
                        TpmsManagerService.sInstance.deleteSensor(mOriSensorId);
                    }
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
                // Captures the id before any typing, so the Done handler knows which sensor it
                // replaces; returning false keeps normal touch handling.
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
                // Starts the QR scan when camera permission is held; otherwise it requests the
                // permission with request code 104 and sets mRequestingPermission, and the scan is
                // not started here.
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
        // Slider writes happen when a drag ends: value 0 goes to the lower bound and value 1 to
        // the upper bound, both truncated to long, for the axle in CURRENT_TIRE_FRONT_REAR.
        mSeekBarPressure.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(RangeSlider slider) {

            }

            @Override
            public void onStopTrackingTouch(RangeSlider slider) {
                for (Float value : slider.getValues()) {
                    Log.d(TAG, "onStopTrackingTouch, pressure = " + value);
                }

                // Any failure here, such as fewer than two values or a non-numeric vehicle id, is
                // caught and logged, and the writes not yet made are skipped.
                try{
                    if(CURRENT_TIRE_FRONT_REAR == TIRE_LIST_FRONT){
                        TpmsManagerService.sInstance.updateFrontTirePressureLowerBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(0).longValue());
                        TpmsManagerService.sInstance.updateFrontTirePressureUpperBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(1).longValue());
                    } else{
                        TpmsManagerService.sInstance.updateRearTirePressureLowerBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(0).longValue());
                        TpmsManagerService.sInstance.updateRearTirePressureUpperBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), slider.getValues().get(1).longValue());
                    }

                    // Reloads so mCurrentTpmsVehicle carries the new bounds for the next slider
                    // load.
                    updateVehicleDataList(false, false);
                } catch(Exception e){
                    Log.d(TAG, "onStopTrackingTouch, pressure update fail,  values size = " + slider.getValues().size());
                    e.printStackTrace();
                }
            }
        });
        // Labels follow the drag live; value 1 is passed as upper and value 0 as lower.
        mSeekBarPressure.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                try{
                    updatePressureText(slider.getValues().get(1), slider.getValues().get(0));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        mTxtPressureLower = (TextView) view.findViewById(R.id.txt_pressure_lower);
        mTxtPressureUpper = (TextView) view.findViewById(R.id.txt_pressure_upper);

        mSeekBarTemp = (RangeSlider) view.findViewById(R.id.seekBar_temp);
        // The temperature slider follows the pressure slider pattern with the temperature bounds.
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
        // The version label is the app version text, a newline, then versionName from the package
        // manager.
        PackageInfo pInfo = null;
        try {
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


        // The adapter and the horizontal list are set up before any content exists; each panel
        // fills the adapter when it opens.
        mTpmsListAdapter = new TpmsListAdapter(getContext());
        mTpmsListAdapter.registerCallback(tpmsAdapterCallback);

        mBottomListView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mBottomListView.setAdapter(mTpmsListAdapter);

        // The first Bluetooth warning state comes from the adapter at creation time; later changes
        // arrive through bleStatusCallback.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
            mTextBleStatus.setVisibility(View.VISIBLE);
        }

        // Registered each time the view is created. The callbacks refer to this fragment's fields.
        // The data callback is registered in onStart, paired with onStop.
        TpmsManagerService.sInstance.registerBleCallback(bleStatusCallback);
        TpmsManagerService.sInstance.registerMuteCallback(muteCallback);

        Log.d(TAG, "getSimpleName = " + getActivity().getClass().getSimpleName());

        // A notification tap passes event ids in the intent; when they are present, the pause
        // dialog is shown over this screen.
        Intent intent = getActivity().getIntent();
        Log.d(TAG, "intent = " + intent);
        mTireEvents = intent.getIntegerArrayListExtra("tpms_notification_id_click");

        if(mTireEvents != null){
            Log.d(TAG, "mTireEvents.size = " + mTireEvents.size());
            showNotificationDialog();
        }

        if(!TpmsManagerService.sInstance.getFirstWelcome()){
            mWelcomePage.setVisibility(View.GONE);
            initData();
        }

        return view;
    }

    /**
     * Starts a camera preview with a QR analyzer. The camera provider arrives asynchronously on
     * the main executor; the listener then builds a preview and a keep-latest analyzer, unbinds
     * earlier use cases and binds both to the activity's lifecycle. The preview view is shown at
     * once, before the camera is bound.
     */
    public void scanFromFragment() {
        mScanningQrCode = true;
        mScanned = false;
        mQrCodeScanner = new QRCodeScanner();

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext());
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    mProcessCameraProvider = cameraProviderFuture.get();
                    // closeQRCodeScan may have run while the provider was loading; in that case
                    // nothing is bound.
                    if (!mScanningQrCode) {
                        return;
                    }

                    Preview mPreviewScanQRCode = new Preview.Builder().build();
                    mPreviewScanQRCode.setSurfaceProvider(mPreview.getSurfaceProvider());
                    // Keep-only-latest discards frames that arrive while one is being analyzed, so
                    // scanning does not queue a backlog.
                    ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build();
                    imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(requireContext()), new ImageAnalysis.Analyzer() {
                        @Override
                        public void analyze(@NonNull ImageProxy image) {
                            // After a valid scan, later frames are closed at once; each ImageProxy
                            // must be closed before the analyzer receives the next frame.
                            if (mScanned) {
                                image.close();
                                return;
                            }
                            mQrCodeScanner.scanImageProxy(image, new QRCodeScanner.QRCodeScanCallback() {
                                @Override
                                public void onQRCodeScanned(String scannedSensorId) {
                                    // A valid id closes the scan and is inserted for
                                    // mCurrentTirePosition in place of the id that tire's view
                                    // showed, followed by a monitor restart, the tire's pause
                                    // cancel and a redraw. An invalid result shows a format toast
                                    // and scanning continues.
                                    if (TpmsDetailFragment.isValidQRCode(scannedSensorId)) {
                                        mScanned = true;
                                        closeQRCodeScan();
                                        image.close();

                                        // Position 3, and any value other than 0 to 2, reads the
                                        // RR id.
                                        mOriSensorId = mCurrentTirePosition == 0 ? mTpmsTireInfoViewFL.getSensorIdText()
                                                : mCurrentTirePosition == 1 ? mTpmsTireInfoViewFR.getSensorIdText()
                                                : mCurrentTirePosition == 2 ? mTpmsTireInfoViewRL.getSensorIdText()
                                                : mTpmsTireInfoViewRR.getSensorIdText();
                                        mEditSensorId.setText(scannedSensorId);
                                        TpmsManagerService.sInstance.checkIsFirstDataAndStartScan();
                                        TpmsManagerService.sInstance.insertOrUpdateSensorData(Long.parseLong(mCurrentTpmsVehicle.vehicleId),
                                                mOriSensorId, scannedSensorId, mCurrentTirePosition);
                                        notifyAddSensor();
                                        TpmsManagerService.sInstance.reStartMonitor();
                                        TpmsManagerService.sInstance.cancelOneTireNotificationPause(mCurrentTirePosition);
                                        initInfoView();
                                    } else {
                                        MyToast.show(getContext(), getResources().getString(R.string.tpms_sensor_qrcode_format_error));
                                    }
                                }

                                @Override
                                public void onScanFailed(Exception e) {
                                }
                            });
                        }
                    });
                    // unbindAll removes earlier bindings, a previous scan's included, before the
                    // back camera is bound.
                    CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                    mProcessCameraProvider.unbindAll();
                    mProcessCameraProvider.bindToLifecycle(requireActivity(), cameraSelector, mPreviewScanQRCode, imageAnalysis);
                } catch (Exception e) {
                    MyToast.show(getContext(), getResources().getString(R.string.tpms_sensor_qrcode_format_error));
                    // The flag is cleared, so scanningQrCode() reports false after a setup
                    // failure.
                    scanningQrCodeReset();
                    Log.e(TAG, "scanFromFragment, camera setup failed", e);
                }
            }
        }, ContextCompat.getMainExecutor(requireContext()));

        mPreview.setVisibility(View.VISIBLE);
    }

    /**
     * If mProcessCameraProvider is not set yet, the pending setup in scanFromFragment sees the
     * cleared flag and binds nothing.
     */
    public void closeQRCodeScan() {
        // Clearing the flag first stops a pending provider listener from binding; a camera already
        // bound is unbound here.
        scanningQrCodeReset();
        if (mProcessCameraProvider != null) {
            mProcessCameraProvider.unbindAll();
        }
        mPreview.setVisibility(View.GONE);
    }

    /**
     * Accepts exactly five characters from upper-case A to E and digits. Example: 1A2B3 passes,
     * while 1A2B and 1a2b3 fail.
     */
    public static boolean isValidQRCode(String scannedSensorId) {
        // 定義條碼規則的正規表達式
        String regex = "^[A-E0-9]{5}$";
        Pattern pattern = Pattern.compile(regex);

        // 驗證條碼是否符合規則
        return pattern.matcher(scannedSensorId).matches();
    }

    /**
     * State accessors for the host; it reads these flags and clears them through the reset methods
     * below.
     */
    public boolean scanningQrCode() {
        return mScanningQrCode;
    }

    public boolean requestingPermission() {
        return mRequestingPermission;
    }

    public void scanningQrCodeReset() {
        mScanningQrCode = false;
    }

    public void requestingPermissionReset() {
        mRequestingPermission = false;
    }

    /**
     * Converts a kPa value for the labels: 0 psi, 2 bar and 3 kg/cm2 through SensorDataFromBLE,
     * while 1 and unknown codes truncate to whole kPa. Example: 250.7 with unit 1 returns 250.0,
     * which prints with a trailing .0.
     */
    private double returnPressureValueByUnit(int mUnit, float dataByKpa) {
        double returnValue;
        switch (mUnit) {
            case 0:
                returnValue = SensorDataFromBLE.kpaToPsi(dataByKpa);
                break;
            case 1:
                returnValue = (int) dataByKpa;
                break;
            case 2:
                returnValue = SensorDataFromBLE.kpaToBar(dataByKpa);
                break;
            case 3:
                returnValue = SensorDataFromBLE.kpaToKgCm2(dataByKpa);
                break;
            default:
                returnValue = (int) dataByKpa;
                break;
        }
        return returnValue;
    }

    /**
     * Converts a Celsius value: unit 1 goes through degreeCToF, other codes truncate toward zero.
     * Example: -5.9 with unit 0 gives -5.
     */
    private int returnTemperatureValueByUnit(int mUnit, float dataByC) {
        int returnValue;
        switch (mUnit) {
            case 0:
                returnValue = (int) dataByC;
                break;
            case 1:
                returnValue = SensorDataFromBLE.degreeCToF(dataByC);
                break;
            default:
                returnValue = (int) dataByC;
                break;
        }
        return returnValue;
    }

    /**
     * Showing loads the guide into mPdfView each time; hiding restores the title for the current
     * mode and recycles the view, so the document is loaded again on the next show.
     */
    private void showTPMSPdf(boolean isShow) {
        if (isShow) {
            mTpmsPageTitle.setText(getResources().getString(R.string.tpms_user_guide));
            mPdfLayout.setVisibility(View.VISIBLE);
            initPdfView();
        } else {
            if (mIsExChangeTire) {
                mTpmsPageTitle.setText(getResources().getString(R.string.tpms_tire_adjustment));
            } else {
                mTpmsPageTitle.setText(getResources().getString(R.string.tpms_title));
            }
            mPdfLayout.setVisibility(View.GONE);
            recyclePdfView();
        }
    }

    /**
     * Loads the guide from the app's assets, starting on the first page with swiping enabled.
     */
    private void initPdfView() {
        mPdfView.fromAsset("VOLVO-TPMS-HD-20220802.pdf")
                .defaultPage(0)
                .enableSwipe(true)
                .load();
    }

    private void recyclePdfView() {
        mPdfView.recycle();
    }

    public void setWhereOpen(int mWhereOpen) {
        this.mTpmsNotificationOpen = mWhereOpen;
    }

    /**
     * Adds a back callback tied to the view lifecycle on each resume. Back closes the guide, then
     * the scanner, then the panel, one per press; with none open the callback disables itself and
     * passes the press to the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d(TAG, "Back pressed callback triggered");
                if (mPdfLayout.getVisibility() == View.VISIBLE) {
                    showTPMSPdf(false);
                } else if (mPreview.getVisibility() == View.VISIBLE) {
                    closeQRCodeScan();
                } else if (mTpmsBottomLayout.getVisibility() == View.VISIBLE) {
                    mTpmsBottomLayout.setVisibility(View.GONE);
                } else {
                    // Disabling first keeps the dispatcher from routing the forwarded press back
                    // to this callback.
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Shows one panel in the bottom layout: vehicle, sensor, or for any other type the tire
     * setting page; the unit and more pages are reached only through setupTireSettingViewIsUnit.
     */
    private void setupBottomViewLayout(int listType) {
        if (listType == VEHICLE_LIST_TYPE) {
            mVehicleLayout.setVisibility(View.VISIBLE);
            mSensorLayout.setVisibility(View.GONE);
            mTireSettingLayout.setVisibility(View.GONE);
            mUnitSettingLayout.setVisibility(View.GONE);
            mMoreSettingLayout.setVisibility(View.GONE);
        } else if (listType == SENSOR_LIST_TYPE) {
            mVehicleLayout.setVisibility(View.GONE);
            mSensorLayout.setVisibility(View.VISIBLE);
            mTireSettingLayout.setVisibility(View.GONE);
            mUnitSettingLayout.setVisibility(View.GONE);
            mMoreSettingLayout.setVisibility(View.GONE);
        } else {
            mVehicleLayout.setVisibility(View.GONE);
            mSensorLayout.setVisibility(View.GONE);
            mTireSettingLayout.setVisibility(View.VISIBLE);
            mUnitSettingLayout.setVisibility(View.GONE);
            mMoreSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the setting area: front or rear shows the threshold sliders, 2 the unit buttons,
     * anything else the more page. The vehicle and sensor panels are not touched.
     */
    private void setupTireSettingViewIsUnit(int switchSettingPage) {
        Log.d(TAG, "setupTireSettingViewIsUnit, switchSettingPage = " + switchSettingPage);
        if (switchSettingPage == TIRE_LIST_FRONT || switchSettingPage == TIRE_LIST_REAR) {
            mUnitSettingLayout.setVisibility(View.GONE);
            mTireSettingLayout.setVisibility(View.VISIBLE);
            mMoreSettingLayout.setVisibility(View.GONE);
        } else if (switchSettingPage == 2) {
            mUnitSettingLayout.setVisibility(View.VISIBLE);
            mTireSettingLayout.setVisibility(View.GONE);
            mMoreSettingLayout.setVisibility(View.GONE);
        } else {
            mUnitSettingLayout.setVisibility(View.GONE);
            mTireSettingLayout.setVisibility(View.GONE);
            mMoreSettingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the first vehicle when none exists, then reloads with isNewAdded true so it becomes
     * current.
     */
    private void addDefaultVehicle() {
        Log.d(TAG, "addDefaultVehicle");

        TpmsManagerService.sInstance.insertVehicle(DEFAULT_VEHICLE);
        updateVehicleDataList(true, false);
    }

    /**
     * Sets up the screen data: prunes old reports, loads vehicles, picks the current one, loads
     * the front slider bounds, builds the list labels and draws the tires. The views must be bound
     * and TpmsManagerService.sInstance must exist before this runs.
     */
    private void initData() {
        if (getActivity() != null) {
            if (getActivity().getClass().getSimpleName().equals("TPMSActivity")) {
                if (!TpmsManagerService.sInstance.getFirstWelcome()) {
                    SharedPreferences sharedPreferences = requireContext().getApplicationContext().getSharedPreferences(DVRInitialCommunication.PREF_HIGHLIGHT_REMIND, Context.MODE_PRIVATE);
                    boolean isHighlightRemindAgree = sharedPreferences.getBoolean(DVRInitialCommunication.KEY_HIGHLIGHT_REMIND, false);
                    Log.d(TAG, "initData, IsHighlightRemindAgree = " + isHighlightRemindAgree);
                    if (isHighlightRemindAgree) {
                        checkNearbyPermission();
                    } else {
                        showHighLightDialog();
                    }
                }
            }
        }
        // Old report rows are pruned by the service, which receives the formatted current time.
        TpmsManagerService.sInstance.delete3dayAgoReport(SensorDataFromBLE.timeFormat(System.currentTimeMillis()));
        // isRenamed true loads the list without touching the current vehicle; the selection below
        // decides it instead.
        updateVehicleDataList(false, true);
        String lastVehicleId = TpmsManagerService.sInstance.getDefaultVehicle();

        // Records the index of the stored default vehicle; if no entry matches, the static index
        // keeps its earlier value.
        for (int i = 0; i < mTpmsVehicleData.size(); i++) {
            if (mTpmsVehicleData.get(i).vehicleId.equals(lastVehicleId)) {
                mCurrentVehiclePosition = i;
            }
        }

        Log.d(TAG, "initData, mTpmsVehicleData.size = " + mTpmsVehicleData.size());
        // An empty stored id selects the first vehicle; a stored id matching no vehicle leaves
        // mCurrentTpmsVehicle as it was.
        if (mTpmsVehicleData.size() > 0) {
            lastVehicleId = TpmsManagerService.sInstance.getDefaultVehicle();
            Log.d(TAG, "initData, lastVehicleId = " + lastVehicleId);
            if (!lastVehicleId.equals("")) {
                for (TpmsVehicleData data : mTpmsVehicleData) {
                    Log.d(TAG, "initData, data.vehicleName = " + data.vehicleName);
                    if (data.vehicleId.equals(lastVehicleId)) {
                        mCurrentTpmsVehicle = data;
                    }
                }
            } else {
                mCurrentTpmsVehicle = mTpmsVehicleData.get(0);
            }
            updateVehicleNameInPage();
        } else {
            // With no vehicles, one is inserted and updateVehicleDataList makes it current.
            addDefaultVehicle();
            updateVehicleNameInPage();
        }
        Log.d(TAG, "initData, mCurrentTpmsVehicle.vehicleId = " + mCurrentTpmsVehicle.vehicleId);
        TpmsManagerService.sInstance.updateNotificationTiresStatus(mCurrentTpmsVehicle.vehicleId);
        updateTirePressureRange(false, mCurrentTpmsVehicle.pressureUnit);
        updateTireTemperatureRange(false, mCurrentTpmsVehicle.temperatureUnit);

        // Labels are rebuilt on each call, in the order the list callbacks expect for positions 0
        // to 3.
        mTireList = new ArrayList<>();
        mTireList.add(getResources().getString(R.string.tpms_tire_front_left));
        mTireList.add(getResources().getString(R.string.tpms_tire_front_right));
        mTireList.add(getResources().getString(R.string.tpms_tire_rear_left));
        mTireList.add(getResources().getString(R.string.tpms_tire_rear_right));
        mSettingList = new ArrayList<>();
        mSettingList.add(getResources().getString(R.string.tpms_fornt_tire));
        mSettingList.add(getResources().getString(R.string.tpms_rear_tire));
        mSettingList.add(getResources().getString(R.string.tpms_unit_setting));
        mSettingList.add(getResources().getString(R.string.tpms_more_setting));

        initInfoView();
    }

    /**
     * Limits the vehicle count: with five or more, adding is disabled; with fewer than two,
     * deleting is disabled; otherwise both work. Example: 5 vehicles disables add, 1 vehicle
     * disables delete.
     */
    private void initVehicleListAddDelete() {
        if(mTpmsVehicleData.size() > 4) {
            mImageAddBtn.setClickable(false);
            mImageDeleteBtn.setClickable(true);
        } else if(mTpmsVehicleData.size() < 2) {
            mImageAddBtn.setClickable(true);
            mImageDeleteBtn.setClickable(false);
        } else {
            mImageAddBtn.setClickable(true);
            mImageDeleteBtn.setClickable(true);
        }
    }

    /**
     * Resets to the normal tire view: leaves exchange mode, restores the title, icons, layout and
     * status icons, then redraws each tire from the service. A tire with a sensor shows its id and
     * gets an immediate status message, not-near if the sensor works and no-work otherwise,
     * repeating every waitMs until a reading replaces it; a tire without one shows the add-sensor
     * view and its messages are removed.
     */
    private void initInfoView() {
        mTpmsPageTitle.setText(getResources().getString(R.string.tpms_title));
        mImageSetting.setVisibility(View.VISIBLE);
        mImageMute.setVisibility(View.VISIBLE);
        mImageAddVehicle.setVisibility(View.VISIBLE);
        mTpmsCloseChangeTire.setVisibility(View.GONE);
        mChangeTireCommand.setVisibility(View.GONE);
        mImageCar.setImageDrawable(getResources().getDrawable(R.drawable.ic_volvo_xc60));
        mIsExChangeTire = false;
        showHideChangeLine(false);
        hideTireStatus(false);
        // Restores the four tire views to their normal constraints, undoing the exchange layout.
        setupViewChangeGuideLine(false, 0);
        setupViewChangeGuideLine(false, 1);
        setupViewChangeGuideLine(false, 2);
        setupViewChangeGuideLine(false, 3);

        initVehicleListAddDelete();
        // With isDemo set, every tire shows values, and neither units nor sensor state are read
        // from a vehicle.
        if(isDemo){
            mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
            mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
            mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
            mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
        } else if (mTpmsVehicleData.size() > 0) {
            mTpmsTireInfoViewFL.setupPressureUnit(mCurrentTpmsVehicle.pressureUnit);
            mTpmsTireInfoViewFR.setupPressureUnit(mCurrentTpmsVehicle.pressureUnit);
            mTpmsTireInfoViewRL.setupPressureUnit(mCurrentTpmsVehicle.pressureUnit);
            mTpmsTireInfoViewRR.setupPressureUnit(mCurrentTpmsVehicle.pressureUnit);

            mTpmsTireInfoViewFL.setupTemperatureUnit(mCurrentTpmsVehicle.temperatureUnit);
            mTpmsTireInfoViewFR.setupTemperatureUnit(mCurrentTpmsVehicle.temperatureUnit);
            mTpmsTireInfoViewRL.setupTemperatureUnit(mCurrentTpmsVehicle.temperatureUnit);
            mTpmsTireInfoViewRR.setupTemperatureUnit(mCurrentTpmsVehicle.temperatureUnit);

            if (TpmsManagerService.sInstance.getVehiclePosSensorExist(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0)) {
                mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                mTpmsTireInfoViewFL.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0));
                // Handler codes end in the position index plus one: 1011, 1021 and 1031 belong to
                // FL, the codes ending in 2 to FR, in 3 to RL, and in 4 to RR. Pending 1011, 1021
                // and 1031 for this tire are removed first, so an earlier one cannot run after the
                // message sent below.
                mDataTypeHandler.removeMessages(NO_WORK_FL);
                mDataTypeHandler.removeMessages(NO_DATA_FL);
                mDataTypeHandler.removeMessages(NO_NEAR_FL);
                if (TpmsManagerService.sInstance.getVehicleSensorWork(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0)) {
                    mDataTypeHandler.sendEmptyMessage(NO_NEAR_FL);
                } else {
                    mDataTypeHandler.sendEmptyMessage(NO_WORK_FL);
                }
            } else {
                mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
                mTpmsTireInfoViewFL.setSensorIdText("");
                mDataTypeHandler.removeMessages(NO_WORK_FL);
                mDataTypeHandler.removeMessages(NO_DATA_FL);
                mDataTypeHandler.removeMessages(NO_NEAR_FL);
            }

            if (TpmsManagerService.sInstance.getVehiclePosSensorExist(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 1)) {
                mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                mTpmsTireInfoViewFR.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 1));
                mDataTypeHandler.removeMessages(NO_WORK_FR);
                mDataTypeHandler.removeMessages(NO_DATA_FR);
                mDataTypeHandler.removeMessages(NO_NEAR_FR);
                if (TpmsManagerService.sInstance.getVehicleSensorWork(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 1)) {
                    mDataTypeHandler.sendEmptyMessage(NO_NEAR_FR);
                } else {
                    mDataTypeHandler.sendEmptyMessage(NO_WORK_FR);
                }
            } else {
                mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
                mTpmsTireInfoViewFR.setSensorIdText("");
                mDataTypeHandler.removeMessages(NO_WORK_FR);
                mDataTypeHandler.removeMessages(NO_DATA_FR);
                mDataTypeHandler.removeMessages(NO_NEAR_FR);
            }

            if (TpmsManagerService.sInstance.getVehiclePosSensorExist(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 2)) {
                mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                mTpmsTireInfoViewRL.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 2));
                mDataTypeHandler.removeMessages(NO_WORK_RL);
                mDataTypeHandler.removeMessages(NO_DATA_RL);
                mDataTypeHandler.removeMessages(NO_NEAR_RL);
                if (TpmsManagerService.sInstance.getVehicleSensorWork(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 2)) {
                    mDataTypeHandler.sendEmptyMessage(NO_NEAR_RL);
                } else {
                    mDataTypeHandler.sendEmptyMessage(NO_WORK_RL);
                }
            } else {
                mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
                mTpmsTireInfoViewRL.setSensorIdText("");
                mDataTypeHandler.removeMessages(NO_WORK_RL);
                mDataTypeHandler.removeMessages(NO_DATA_RL);
                mDataTypeHandler.removeMessages(NO_NEAR_RL);
            }

            if (TpmsManagerService.sInstance.getVehiclePosSensorExist(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 3)) {
                mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                mTpmsTireInfoViewRR.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 3));
                mDataTypeHandler.removeMessages(NO_WORK_RR);
                mDataTypeHandler.removeMessages(NO_DATA_RR);
                mDataTypeHandler.removeMessages(NO_NEAR_RR);
                if (TpmsManagerService.sInstance.getVehicleSensorWork(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 3)) {
                    mDataTypeHandler.sendEmptyMessage(NO_NEAR_RR);
                } else {
                    mDataTypeHandler.sendEmptyMessage(NO_WORK_RR);
                }
            } else {
                mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
                mTpmsTireInfoViewRR.setSensorIdText("");
                mDataTypeHandler.removeMessages(NO_WORK_RR);
                mDataTypeHandler.removeMessages(NO_DATA_RR);
                mDataTypeHandler.removeMessages(NO_NEAR_RR);
            }
        } else {
            // With no vehicles each tire shows the add-sensor view with an empty id.
            mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
            mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
            mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
            mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);

            mTpmsTireInfoViewFL.setSensorIdText("");
            mTpmsTireInfoViewFR.setSensorIdText("");
            mTpmsTireInfoViewRL.setSensorIdText("");
            mTpmsTireInfoViewRR.setSensorIdText("");
        }
        // Unit buttons are highlighted from the units stored on mCurrentTpmsVehicle.
        updateUnitSettingView();
    }

    /**
     * Enters exchange mode with the given tire preselected: hides the status icons and normal
     * toolbar icons, shows the close button and instructions, moves the tire views to the exchange
     * layout, shows the swap lines and lights any line the selection forms. With one tire picked
     * no line matches, so all lines start disabled.
     */
    private void initInfoViewChangeTire(int position) {
        hideTireStatus(true);
        mChangeTireCount = CHANGE_TIRE_SELECT_ONE;
        mIsExChangeTire = true;
        mTpmsPageTitle.setText(getResources().getString(R.string.tpms_tire_adjustment));
        mImageSetting.setVisibility(View.GONE);
        mImageMute.setVisibility(View.GONE);
        mImageAddVehicle.setVisibility(View.GONE);
        mTpmsCloseChangeTire.setVisibility(View.VISIBLE);
        mChangeTireCommand.setVisibility(View.VISIBLE);
        mImageCar.setImageDrawable(getResources().getDrawable(R.drawable.ic_tpms_car_disable));
        mTpmsTireInfoViewFL.setupTireChangeView(position == 0);
        setupViewChangeGuideLine(true, 0);
        mTpmsTireInfoViewFR.setupTireChangeView(position == 1);
        setupViewChangeGuideLine(true, 1);
        mTpmsTireInfoViewRL.setupTireChangeView(position == 2);
        setupViewChangeGuideLine(true, 2);
        mTpmsTireInfoViewRR.setupTireChangeView(position == 3);
        setupViewChangeGuideLine(true, 3);
        showHideChangeLine(true);
        updateViewToChangeTire();
    }

    /**
     * Rebuilds one tire view's constraints with a new LayoutParams, which replaces every earlier
     * constraint. Exchange layout: wrap-content height between the outer edge and mGuideVer25 or
     * mGuideVer75, rear views stacked under the front ones. Normal layout: zero width and height,
     * so each view fills the cell set by mGuideVer35, mGuideVer65 and the mGuideHor20, mGuideHor55
     * and mGuideHor90 guidelines.
     */
    public void setupViewChangeGuideLine(boolean isChage, int position) {
        if(isChage) {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.tpms_fragment_info_view_margin),
                    getResources().getDimensionPixelSize(R.dimen.tpms_fragment_info_view_margin),
                    getResources().getDimensionPixelSize(R.dimen.tpms_fragment_info_view_margin),
                    getResources().getDimensionPixelSize(R.dimen.tpms_fragment_info_view_margin));
            if(position == 0) {
                layoutParams.bottomToTop = mTpmsTireInfoViewRL.getId();
                layoutParams.endToEnd = mGuideVer25.getId();
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.topToBottom = mGuideHor15.getId();
                mTpmsTireInfoViewFL.setLayoutParams(layoutParams);
            }
            if(position == 1) {
                layoutParams.bottomToTop = mTpmsTireInfoViewRR.getId();
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToEnd = mGuideVer75.getId();
                layoutParams.topToBottom = mGuideHor15.getId();
                mTpmsTireInfoViewFR.setLayoutParams(layoutParams);
            }
            if(position == 2) {
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.endToStart = mGuideVer25.getId();
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.topToBottom = mTpmsTireInfoViewFL.getId();
                mTpmsTireInfoViewRL.setLayoutParams(layoutParams);
            }
            if(position == 3) {
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToStart = mGuideVer75.getId();
                layoutParams.topToBottom = mTpmsTireInfoViewFR.getId();
                mTpmsTireInfoViewRR.setLayoutParams(layoutParams);
            }
        } else {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0,0);
            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.tpms_fragment_info_view_margin),
                    getResources().getDimensionPixelSize(R.dimen.tpms_fragment_info_view_margin),
                    getResources().getDimensionPixelSize(R.dimen.tpms_fragment_info_view_margin),
                    getResources().getDimensionPixelSize(R.dimen.tpms_fragment_info_view_margin));
            if(position == 0) {
                layoutParams.bottomToTop = mGuideHor55.getId();
                layoutParams.endToEnd = mGuideVer35.getId();
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.topToBottom = mGuideHor20.getId();
                mTpmsTireInfoViewFL.setLayoutParams(layoutParams);
            }
            if(position == 1) {
                layoutParams.bottomToTop = mGuideHor55.getId();
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToEnd = mGuideVer65.getId();
                layoutParams.topToBottom = mGuideHor20.getId();
                mTpmsTireInfoViewFR.setLayoutParams(layoutParams);
            }
            if(position == 2) {
                layoutParams.bottomToTop = mGuideHor90.getId();
                layoutParams.endToStart = mGuideVer35.getId();
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.topToBottom = mGuideHor55.getId();
                mTpmsTireInfoViewRL.setLayoutParams(layoutParams);
            }
            if(position == 3) {
                layoutParams.bottomToTop = mGuideHor90.getId();
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToEnd = mGuideVer65.getId();
                layoutParams.topToBottom = mGuideHor55.getId();
                mTpmsTireInfoViewRR.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Shows or hides the five swap lines together; their images and clickability are set
     * separately by updateChangeLine.
     */
    private void showHideChangeLine(boolean isShow) {
        mImageTireChangeTop.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mImageTireChangeBottom.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mImageTireChangeRight.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mImageTireChangeLeft.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mImageTireChangeCenter.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles one tire in exchange mode. Under two picks a click adds or removes that tire; at two
     * picks, clicking a picked tire removes it, while clicking an unpicked one clears the others
     * and leaves only it picked with the count back at one. Example: FL and FR picked, click RL,
     * and only RL stays picked.
     */
    private void checkTireList(int tireId) {
        if(tireId == 0) {
            boolean isChange = mTpmsTireInfoViewFL.isSelectToChange();
            if(mChangeTireCount < CHANGE_TIRE_SELECT_TWO) {
                if(isChange) {
                    mChangeTireCount--;
                    mTpmsTireInfoViewFL.setupTireChangeView(false);
                } else {
                    mChangeTireCount++;
                    mTpmsTireInfoViewFL.setupTireChangeView(true);
                }
            } else {
                if(isChange) {
                    mChangeTireCount--;
                    mTpmsTireInfoViewFL.setupTireChangeView(false);
                } else {
                    mChangeTireCount = CHANGE_TIRE_SELECT_ONE;
                    mTpmsTireInfoViewFL.setupTireChangeView(true);
                    mTpmsTireInfoViewFR.setupTireChangeView(false);
                    mTpmsTireInfoViewRL.setupTireChangeView(false);
                    mTpmsTireInfoViewRR.setupTireChangeView(false);
                }
            }
        } else if(tireId == 1) {
            boolean isChange = mTpmsTireInfoViewFR.isSelectToChange();
            if(mChangeTireCount < 2) {
                if(isChange) {
                    mChangeTireCount--;
                    mTpmsTireInfoViewFR.setupTireChangeView(false);
                } else {
                    mChangeTireCount++;
                    mTpmsTireInfoViewFR.setupTireChangeView(true);
                }
            } else {
                if(isChange) {
                    mChangeTireCount--;
                    mTpmsTireInfoViewFR.setupTireChangeView(false);
                } else {
                    mChangeTireCount = 1;
                    mTpmsTireInfoViewFL.setupTireChangeView(false);
                    mTpmsTireInfoViewFR.setupTireChangeView(true);
                    mTpmsTireInfoViewRL.setupTireChangeView(false);
                    mTpmsTireInfoViewRR.setupTireChangeView(false);
                }
            }
        } else if(tireId == 2) {
            boolean isChange = mTpmsTireInfoViewRL.isSelectToChange();
            if(mChangeTireCount < 2) {
                if(isChange) {
                    mChangeTireCount--;
                    mTpmsTireInfoViewRL.setupTireChangeView(false);
                } else {
                    mChangeTireCount++;
                    mTpmsTireInfoViewRL.setupTireChangeView(true);
                }
            } else {
                if(isChange) {
                    mChangeTireCount--;
                    mTpmsTireInfoViewRL.setupTireChangeView(false);
                } else {
                    mChangeTireCount = 1;
                    mTpmsTireInfoViewFL.setupTireChangeView(false);
                    mTpmsTireInfoViewFR.setupTireChangeView(false);
                    mTpmsTireInfoViewRL.setupTireChangeView(true);
                    mTpmsTireInfoViewRR.setupTireChangeView(false);
                }
            }

        } else if(tireId == 3) {
            boolean isChange = mTpmsTireInfoViewRR.isSelectToChange();
            if(mChangeTireCount < 2) {
                if(isChange) {
                    mChangeTireCount--;
                    mTpmsTireInfoViewRR.setupTireChangeView(false);
                } else {
                    mChangeTireCount++;
                    mTpmsTireInfoViewRR.setupTireChangeView(true);
                }
            } else {
                if(isChange) {
                    mChangeTireCount--;
                    mTpmsTireInfoViewRR.setupTireChangeView(false);
                } else {
                    mChangeTireCount = 1;
                    mTpmsTireInfoViewFL.setupTireChangeView(false);
                    mTpmsTireInfoViewFR.setupTireChangeView(false);
                    mTpmsTireInfoViewRL.setupTireChangeView(false);
                    mTpmsTireInfoViewRR.setupTireChangeView(true);
                }
            }

        }
        // The swap line is recomputed after each toggle.
        updateViewToChangeTire();
    }

    public boolean isExChangeTireMode(){return mIsExChangeTire;}

    /**
     * Maps the picked pair to one swap line, tested in the order top, bottom, left, right, then
     * the two diagonals; the diagonals also store their code for the center button. No matching
     * pair, as with zero or one pick, disables every line.
     */
    private void updateViewToChangeTire(){
        Log.d(TAG, "updateViewToChangeTire, mTpmsTireInfoViewFL.isSelectToChange() = " + mTpmsTireInfoViewFL.isSelectToChange());
        Log.d(TAG, "updateViewToChangeTire, mTpmsTireInfoViewFR.isSelectToChange() = " + mTpmsTireInfoViewFR.isSelectToChange());
        Log.d(TAG, "updateViewToChangeTire, mTpmsTireInfoViewRL.isSelectToChange() = " + mTpmsTireInfoViewRL.isSelectToChange());
        Log.d(TAG, "updateViewToChangeTire, mTpmsTireInfoViewRR.isSelectToChange() = " + mTpmsTireInfoViewRR.isSelectToChange());
        mTireChangeCenterPosition = 0;

        if(mTpmsTireInfoViewFL.isSelectToChange() && mTpmsTireInfoViewFR.isSelectToChange()){
            updateChangeLine(TIRE_EXCHANGE_TOP);
        }else if(mTpmsTireInfoViewRL.isSelectToChange() && mTpmsTireInfoViewRR.isSelectToChange()){
            updateChangeLine(TIRE_EXCHANGE_BOTTOM);
        }else if(mTpmsTireInfoViewFL.isSelectToChange() && mTpmsTireInfoViewRL.isSelectToChange()){
            updateChangeLine(TIRE_EXCHANGE_LEFT);
        }else if(mTpmsTireInfoViewFR.isSelectToChange() && mTpmsTireInfoViewRR.isSelectToChange()){
            updateChangeLine(TIRE_EXCHANGE_RIGHT);
        }else if(mTpmsTireInfoViewFL.isSelectToChange() && mTpmsTireInfoViewRR.isSelectToChange()){
            mTireChangeCenterPosition = TIRE_EXCHANGE_FL_RR;
            updateChangeLine(mTireChangeCenterPosition);
        }else if(mTpmsTireInfoViewFR.isSelectToChange() && mTpmsTireInfoViewRL.isSelectToChange()){
            mTireChangeCenterPosition = TIRE_EXCHANGE_FR_RL;
            updateChangeLine(mTireChangeCenterPosition);
        }else{
            updateChangeLine(-1);
        }
    }

    /**
     * Posted to the label's queue; two selected shows the two-pick prompt, otherwise the one-pick
     * prompt.
     */
    private void updateChangeTireCommand(final boolean isSelectTwo){
        mChangeTireCommand.post(new Runnable() {
            @Override
            public void run() {
                if(isSelectTwo){
                    mChangeTireCommand.setText(getResources().getString(R.string.tpms_change_tire_command_two_select));
                }else{
                    mChangeTireCommand.setText(getResources().getString(R.string.tpms_change_tire_command_one_select));
                }
            }
        });
    }

    /**
     * Lights only the line for the given group and makes only that one clickable; any other value,
     * such as -1, shows all lines disabled with the one-pick prompt. The two-pick prompt is posted
     * first in every case and the fallback posts the one-pick prompt after it, so the later post
     * wins.
     */
    private void updateChangeLine(final int group){
        Log.d(TAG, "updateChangeLine, group = " + group);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateChangeTireCommand(true);
                if(group == TIRE_EXCHANGE_TOP){
                    mImageTireChangeTop.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h_enable));
                    mImageTireChangeBottom.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeCenter.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_cross_disable));
                    mImageTireChangeTop.setClickable(true);
                    mImageTireChangeBottom.setClickable(false);
                    mImageTireChangeRight.setClickable(false);
                    mImageTireChangeLeft.setClickable(false);
                    mImageTireChangeCenter.setClickable(false);
                }else if(group == TIRE_EXCHANGE_BOTTOM){
                    mImageTireChangeTop.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeBottom.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h_enable));
                    mImageTireChangeRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeCenter.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_cross_disable));
                    mImageTireChangeTop.setClickable(false);
                    mImageTireChangeBottom.setClickable(true);
                    mImageTireChangeRight.setClickable(false);
                    mImageTireChangeLeft.setClickable(false);
                    mImageTireChangeCenter.setClickable(false);
                }else if(group == TIRE_EXCHANGE_LEFT){
                    mImageTireChangeTop.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeBottom.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v_enable));
                    mImageTireChangeCenter.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_cross_disable));
                    mImageTireChangeTop.setClickable(false);
                    mImageTireChangeBottom.setClickable(false);
                    mImageTireChangeRight.setClickable(false);
                    mImageTireChangeLeft.setClickable(true);
                    mImageTireChangeCenter.setClickable(false);
                }else if(group == TIRE_EXCHANGE_RIGHT){
                    mImageTireChangeTop.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeBottom.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v_enable));
                    mImageTireChangeLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeCenter.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_cross_disable));
                    mImageTireChangeTop.setClickable(false);
                    mImageTireChangeBottom.setClickable(false);
                    mImageTireChangeRight.setClickable(true);
                    mImageTireChangeLeft.setClickable(false);
                    mImageTireChangeCenter.setClickable(false);
                }else if(group == TIRE_EXCHANGE_FL_RR){
                    mImageTireChangeTop.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeBottom.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeCenter.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_fl_rr));
                    mImageTireChangeTop.setClickable(false);
                    mImageTireChangeBottom.setClickable(false);
                    mImageTireChangeRight.setClickable(false);
                    mImageTireChangeLeft.setClickable(false);
                    mImageTireChangeCenter.setClickable(true);
                }else if(group == TIRE_EXCHANGE_FR_RL){
                    mImageTireChangeTop.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeBottom.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeCenter.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_fr_rl));
                    mImageTireChangeTop.setClickable(false);
                    mImageTireChangeBottom.setClickable(false);
                    mImageTireChangeRight.setClickable(false);
                    mImageTireChangeLeft.setClickable(false);
                    mImageTireChangeCenter.setClickable(true);
                }else{
                    mImageTireChangeTop.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeBottom.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_h));
                    mImageTireChangeRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_v));
                    mImageTireChangeCenter.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_tpms_exchange_cross_disable));
                    mImageTireChangeTop.setClickable(false);
                    mImageTireChangeBottom.setClickable(false);
                    mImageTireChangeRight.setClickable(false);
                    mImageTireChangeLeft.setClickable(false);
                    mImageTireChangeCenter.setClickable(false);
                    updateChangeTireCommand(false);
                }
            }
        });
    }

    /**
     * After a swap, rereads the four ids from the service by position while keeping each tire's
     * pick state, then clears paused notifications and rebuilds notification status because
     * sensors now sit at other positions.
     */
    private void updateChangeTireResult(){
        // Positions: 0 = FL, 1 = FR, 2 = RL, 3 = RR
        mTpmsTireInfoViewFL.setupTireChangeView(mTpmsTireInfoViewFL.isSelectToChange());
        mTpmsTireInfoViewFL.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0));

        mTpmsTireInfoViewFR.setupTireChangeView(mTpmsTireInfoViewFR.isSelectToChange());
        mTpmsTireInfoViewFR.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 1));

        mTpmsTireInfoViewRL.setupTireChangeView(mTpmsTireInfoViewRL.isSelectToChange());
        mTpmsTireInfoViewRL.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 2));

        mTpmsTireInfoViewRR.setupTireChangeView(mTpmsTireInfoViewRR.isSelectToChange());
        mTpmsTireInfoViewRR.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 3));

        TpmsManagerService.sInstance.cancelAllNotificationPause();
        TpmsManagerService.sInstance.updateNotificationTiresStatus(mCurrentTpmsVehicle.vehicleId);
    }

    public boolean isPDFShowing(){return mPdfLayout.getVisibility() == View.VISIBLE;}

    /**
     * Entry for the host to close the guide; it also recycles the PDF view.
     */
    public void closePDFView(){showTPMSPdf(false);}

    /**
     * Saves the unit for the current vehicle and reloads it so mCurrentTpmsVehicle carries the new
     * unit, then relabels readings, buttons and both slider ranges. The reload must come first,
     * because the later steps read the unit from that object.
     */
    private void setupTemperatureUnit(int unit){
        Log.d(TAG, "setupTemperatureUnit, unit = " + unit);
        TpmsManagerService.sInstance.updateVehicleTemperatureUnit(Long.parseLong(mCurrentTpmsVehicle.vehicleId), unit);
        updateVehicleDataList(false, false);
        updateViewTemperatureValue(unit);
        updateUnitSettingView();
        updateTireTemperatureRange(false, unit);
        updateTireTemperatureRange(true, unit);
    }

    /**
     * Follows the temperature version's order, then broadcasts that the unit changed so other
     * receivers can follow.
     */
    private void setupPressureUnit(int unit){
        Log.d(TAG, "setupPressureUnit, unit = " + unit);
        TpmsManagerService.sInstance.updateVehiclePressureUnit(Long.parseLong(mCurrentTpmsVehicle.vehicleId), unit);
        updateVehicleDataList(false, false);
        updateViewPressureValue(unit);
        updateUnitSettingView();
        updateTirePressureRange(false, unit);
        updateTirePressureRange(true, unit);
        notifyChangeUnit();
    }

    // pressure unit: 0 = psi, 1 = kPa, 2 = bar, 3 = kg/cm2
    private void updateViewPressureValue(int unit) {
        // Relabels each tire from its last stored reading; a tire with no reading yet only gets
        // the new unit. psi and kPa are truncated to whole numbers, while bar and kg/cm2 are shown
        // as stored.
        mTpmsTireInfoViewFL.setupPressureUnit(unit);
        mTpmsTireInfoViewFR.setupPressureUnit(unit);
        mTpmsTireInfoViewRL.setupPressureUnit(unit);
        mTpmsTireInfoViewRR.setupPressureUnit(unit);

        switch (unit) {
            case 0:
                if(mCurrentSensorDataFL != null) {
                    mTpmsTireInfoViewFL.updatePressureValueByChangeUnit(String.valueOf((int)mCurrentSensorDataFL.pressurePsi));
                }
                if(mCurrentSensorDataFR != null) {
                    mTpmsTireInfoViewFR.updatePressureValueByChangeUnit(String.valueOf((int)mCurrentSensorDataFR.pressurePsi));
                }
                if(mCurrentSensorDataRL != null) {
                    mTpmsTireInfoViewRL.updatePressureValueByChangeUnit(String.valueOf((int)mCurrentSensorDataRL.pressurePsi));
                }
                if(mCurrentSensorDataRR != null) {
                    mTpmsTireInfoViewRR.updatePressureValueByChangeUnit(String.valueOf((int)mCurrentSensorDataRR.pressurePsi));
                }
                break;
            case 1:
                if(mCurrentSensorDataFL != null) {
                    mTpmsTireInfoViewFL.updatePressureValueByChangeUnit(String.valueOf((int)mCurrentSensorDataFL.pressureKpa));
                }
                if(mCurrentSensorDataFR != null) {
                    mTpmsTireInfoViewFR.updatePressureValueByChangeUnit(String.valueOf((int)mCurrentSensorDataFR.pressureKpa));
                }
                if(mCurrentSensorDataRL != null) {
                    mTpmsTireInfoViewRL.updatePressureValueByChangeUnit(String.valueOf((int)mCurrentSensorDataRL.pressureKpa));
                }
                if(mCurrentSensorDataRR != null) {
                    mTpmsTireInfoViewRR.updatePressureValueByChangeUnit(String.valueOf((int)mCurrentSensorDataRR.pressureKpa));
                }
                break;
            case 2:
                if(mCurrentSensorDataFL != null) {
                    mTpmsTireInfoViewFL.updatePressureValueByChangeUnit(String.valueOf(mCurrentSensorDataFL.pressureBar));
                }
                if(mCurrentSensorDataFR != null) {
                    mTpmsTireInfoViewFR.updatePressureValueByChangeUnit(String.valueOf(mCurrentSensorDataFR.pressureBar));
                }
                if(mCurrentSensorDataRL != null) {
                    mTpmsTireInfoViewRL.updatePressureValueByChangeUnit(String.valueOf(mCurrentSensorDataRL.pressureBar));
                }
                if(mCurrentSensorDataRR != null) {
                    mTpmsTireInfoViewRR.updatePressureValueByChangeUnit(String.valueOf(mCurrentSensorDataRR.pressureBar));
                }
                break;
            case 3:
                if(mCurrentSensorDataFL != null) {
                    mTpmsTireInfoViewFL.updatePressureValueByChangeUnit(String.valueOf(mCurrentSensorDataFL.pressureKgCm2));
                }
                if(mCurrentSensorDataFR != null) {
                    mTpmsTireInfoViewFR.updatePressureValueByChangeUnit(String.valueOf(mCurrentSensorDataFR.pressureKgCm2));
                }
                if(mCurrentSensorDataRL != null) {
                    mTpmsTireInfoViewRL.updatePressureValueByChangeUnit(String.valueOf(mCurrentSensorDataRL.pressureKgCm2));
                }
                if(mCurrentSensorDataRR != null) {
                    mTpmsTireInfoViewRR.updatePressureValueByChangeUnit(String.valueOf(mCurrentSensorDataRR.pressureKgCm2));
                }
                break;
        }
    }

    // temperature unit: 0 = Celsius, 1 = Fahrenheit
    private void updateViewTemperatureValue(int unit) {
        // A tire with no reading yet keeps its text and only takes the new unit.
        mTpmsTireInfoViewFL.setupTemperatureUnit(unit);
        mTpmsTireInfoViewFR.setupTemperatureUnit(unit);
        mTpmsTireInfoViewRL.setupTemperatureUnit(unit);
        mTpmsTireInfoViewRR.setupTemperatureUnit(unit);

        switch (unit) {
            case 0:
                if(mCurrentSensorDataFL != null) {
                    mTpmsTireInfoViewFL.updateTemperatureValueByChangeUnit(mCurrentSensorDataFL.temperatureDegreeC);
                }
                if(mCurrentSensorDataFR != null) {
                    mTpmsTireInfoViewFR.updateTemperatureValueByChangeUnit(mCurrentSensorDataFR.temperatureDegreeC);
                }
                if(mCurrentSensorDataRL != null) {
                    mTpmsTireInfoViewRL.updateTemperatureValueByChangeUnit(mCurrentSensorDataRL.temperatureDegreeC);
                }
                if(mCurrentSensorDataRR != null) {
                    mTpmsTireInfoViewRR.updateTemperatureValueByChangeUnit(mCurrentSensorDataRR.temperatureDegreeC);
                }
                break;
            case 1:
                if(mCurrentSensorDataFL != null) {
                    mTpmsTireInfoViewFL.updateTemperatureValueByChangeUnit(mCurrentSensorDataFL.temperatureDegreeF);
                }
                if(mCurrentSensorDataFR != null) {
                    mTpmsTireInfoViewFR.updateTemperatureValueByChangeUnit(mCurrentSensorDataFR.temperatureDegreeF);
                }
                if(mCurrentSensorDataRL != null) {
                    mTpmsTireInfoViewRL.updateTemperatureValueByChangeUnit(mCurrentSensorDataRL.temperatureDegreeF);
                }
                if(mCurrentSensorDataRR != null) {
                    mTpmsTireInfoViewRR.updateTemperatureValueByChangeUnit(mCurrentSensorDataRR.temperatureDegreeF);
                }
                break;
        }
    }

    /**
     * Resets the current vehicle to code 0 for both units, psi and Celsius, then relabels the
     * readings and unit buttons.
     */
    private void restoreUnit() {
        Log.d(TAG, "restoreUnit");
        TpmsManagerService.sInstance.updateVehicleTemperatureUnit(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0);
        TpmsManagerService.sInstance.updateVehiclePressureUnit(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0);
        // update data
        updateVehicleDataList(false, false);
        updateViewPressureValue(0);
        updateViewTemperatureValue(0);
        // update setting
        updateUnitSettingView();
    }

    /**
     * Marks the selected unit buttons by background: temperature 1 is Fahrenheit and any other
     * code Celsius; pressure 1 kPa, 2 bar, 3 kg/cm2, and any other code psi.
     */
    private void updateUnitSettingView() {
        if (mCurrentTpmsVehicle.temperatureUnit == 1) {
            mBtnUnitC.setBackground(null);
            mBtnUnitF.setBackground(getResources().getDrawable(R.drawable.ic_icon_tpms_unit_button));
        } else {
            mBtnUnitF.setBackground(null);
            mBtnUnitC.setBackground(getResources().getDrawable(R.drawable.ic_icon_tpms_unit_button));
        }

        if (mCurrentTpmsVehicle.pressureUnit == 1) {
            mBtnUnitPsi.setBackground(null);
            mBtnUnitKpa.setBackground(getResources().getDrawable(R.drawable.ic_icon_tpms_unit_button));
            mBtnUnitBar.setBackground(null);
            mBtnUnitKgCm2.setBackground(null);
        } else if (mCurrentTpmsVehicle.pressureUnit == 2) {
            mBtnUnitPsi.setBackground(null);
            mBtnUnitKpa.setBackground(null);
            mBtnUnitBar.setBackground(getResources().getDrawable(R.drawable.ic_icon_tpms_unit_button));
            mBtnUnitKgCm2.setBackground(null);
        } else if (mCurrentTpmsVehicle.pressureUnit == 3) {
            mBtnUnitPsi.setBackground(null);
            mBtnUnitKpa.setBackground(null);
            mBtnUnitBar.setBackground(null);
            mBtnUnitKgCm2.setBackground(getResources().getDrawable(R.drawable.ic_icon_tpms_unit_button));
        } else {
            mBtnUnitPsi.setBackground(getResources().getDrawable(R.drawable.ic_icon_tpms_unit_button));
            mBtnUnitKpa.setBackground(null);
            mBtnUnitBar.setBackground(null);
            mBtnUnitKgCm2.setBackground(null);
        }
    }

    /**
     * Entry for the host to leave exchange mode and redraw the tires.
     */
    public void backToInfoMode() {
        initInfoView();
    }

    /**
     * Called by the host when the screen is left: closes the panel, leaves exchange mode, hides
     * the keyboard and resets the axle and tire picks, so the next visit starts on the front axle
     * and FL.
     */
    public void leaveTpmsPage() {
        if (mTpmsBottomLayout.getVisibility() == View.VISIBLE) {
            mTpmsBottomLayout.setVisibility(View.GONE);
        }

        if (mIsExChangeTire) {
            initInfoView();
        }

        hideKeyBoard(getView());

        // reset these variables after leaving
        CURRENT_TIRE_FRONT_REAR = TIRE_LIST_FRONT;
        mCurrentTirePosition = 0;

        if (mTpmsVehicleData != null && !mTpmsVehicleData.isEmpty()) {
            // Keeps the selected vehicle and makes it the service's default vehicle.
            mCurrentTpmsVehicle = mTpmsVehicleData.get(mCurrentVehiclePosition);
            TpmsManagerService.sInstance.setCurrentDefaultVehicle(mCurrentTpmsVehicle.vehicleId);
        }
    }

    /**
     * Battery text stored in each report row.
     */
    private String batteryStatus(boolean isLow) {
        return isLow ? "Low" : "Normal";
    }

    /**
     * Sets the small status icon for position 0 to 3: red when anything is out of range, green
     * otherwise; other positions are ignored.
     */
    private void updateTireStatus(int position, boolean isAllOk) {
        Log.d(TAG, "updateTireStatus, position = " + position + ", isAllOk = " + isAllOk);
        if (position == 0) {
            if (!isAllOk) {
                mTireStatusFL.setImageResource(R.drawable.ic_icon_tire_status_red);
            } else {
                mTireStatusFL.setImageResource(R.drawable.ic_icon_tire_status_green);
            }
        } else if (position == 1) {
            if (!isAllOk) {
                mTireStatusFR.setImageResource(R.drawable.ic_icon_tire_status_red);
            } else {
                mTireStatusFR.setImageResource(R.drawable.ic_icon_tire_status_green);
            }
        } else if (position == 2) {
            if (!isAllOk) {
                mTireStatusRL.setImageResource(R.drawable.ic_icon_tire_status_red);
            } else {
                mTireStatusRL.setImageResource(R.drawable.ic_icon_tire_status_green);
            }
        } else if (position == 3) {
            if (!isAllOk) {
                mTireStatusRR.setImageResource(R.drawable.ic_icon_tire_status_red);
            } else {
                mTireStatusRR.setImageResource(R.drawable.ic_icon_tire_status_green);
            }
        }
    }

    /**
     * Resets the four icons to the start image; used whenever the status layout is shown again.
     */
    private void setTireStatusDefault() {
        mTireStatusFL.setImageResource(R.drawable.ic_icon_tire_status_start);
        mTireStatusFR.setImageResource(R.drawable.ic_icon_tire_status_start);
        mTireStatusRL.setImageResource(R.drawable.ic_icon_tire_status_start);
        mTireStatusRR.setImageResource(R.drawable.ic_icon_tire_status_start);
    }

    private void setTireStatusDefault(int position) {
        Log.d(TAG, "setTireStatusDefault, position = " + position);
        if (position == 0) {
            mTireStatusFL.setImageResource(R.drawable.ic_icon_tire_status_start);
        } else if (position == 1) {
            mTireStatusFR.setImageResource(R.drawable.ic_icon_tire_status_start);
        } else if (position == 2) {
            mTireStatusRL.setImageResource(R.drawable.ic_icon_tire_status_start);
        } else if (position == 3) {
            mTireStatusRR.setImageResource(R.drawable.ic_icon_tire_status_start);
        }
    }

    /**
     * Hidden in exchange mode; showing it again also resets each icon to start, so earlier red or
     * green states are not kept.
     */
    private void hideTireStatus(boolean isHide) {
        if (isHide) {
            mTireStatusLayout.setVisibility(View.GONE);
        } else {
            mTireStatusLayout.setVisibility(View.VISIBLE);
            setTireStatusDefault();
        }
    }

    /**
     * Picks the reading's field for the vehicle's pressure unit; psi and kPa are truncated, e.g.
     * 32.8 psi shows 32, while bar and kg/cm2 keep their stored form.
     */
    private String outputPressureValueByUnit(SensorDataFromBLE sensorDataFromBLE) {
        if (mCurrentTpmsVehicle.pressureUnit == 1) {
            return String.valueOf((int) sensorDataFromBLE.pressureKpa);
        } else if (mCurrentTpmsVehicle.pressureUnit == 2) {
            return String.valueOf(sensorDataFromBLE.pressureBar);
        } else if (mCurrentTpmsVehicle.pressureUnit == 3) {
            return String.valueOf(sensorDataFromBLE.pressureKgCm2);
        } else {
            return String.valueOf((int) sensorDataFromBLE.pressurePsi);
        }
    }

    private int outputTemperatureValueByUnit(SensorDataFromBLE sensorDataFromBLE) {
        if (mCurrentTpmsVehicle.temperatureUnit == 1) {
            return sensorDataFromBLE.temperatureDegreeF;
        } else {
            return sensorDataFromBLE.temperatureDegreeC;
        }
    }

    private void updateVehicleNameInPage() {
        mEditVehicleName.setText(mCurrentTpmsVehicle.vehicleName);
        mTextVehicleName.setText(mCurrentTpmsVehicle.vehicleName);
    }

    /**
     * Makes the entry at the static index current and the service default; the index must lie
     * within the freshly loaded list.
     */
    private void updateCurrentVehicleData() {
        Log.d(TAG, "updateCurrentVehicleData, mCurrentVehiclePosition = " + mCurrentVehiclePosition);
        mCurrentTpmsVehicle = mTpmsVehicleData.get(mCurrentVehiclePosition);
        TpmsManagerService.sInstance.setCurrentDefaultVehicle(mCurrentTpmsVehicle.vehicleId);
    }

    /**
     * Reloads the vehicles from the service. isNewAdded moves the selection to the last entry and
     * refreshes its notification status; unless isRenamed is set, the entry at
     * mCurrentVehiclePosition becomes current. Example: three vehicles with isNewAdded true
     * selects index 2; deleteVehicle passes true too, so after a delete the last remaining vehicle
     * is selected.
     */
    private void updateVehicleDataList(boolean isNewAdded, boolean isRenamed) {
        mTpmsVehicleData = TpmsManagerService.sInstance.getAllVehicle();
        Log.d(TAG, "updateVehicleDataList, mTpmsVehicleData.size = " + mTpmsVehicleData.size());

        if (isNewAdded && mTpmsVehicleData.size() > 0) {
            mCurrentVehiclePosition = mTpmsVehicleData.size() - 1;
        }

        if (mTpmsVehicleData.size() > 0 && !isRenamed) {
            updateCurrentVehicleData();
        }

        if (isNewAdded) {
            TpmsManagerService.sInstance.updateNotificationTiresStatus(mCurrentTpmsVehicle.vehicleId);
        }
    }

    /**
     * Resets the slider range, then loads the chosen axle's stored bounds, on the kPa scale the
     * label conversion expects, into the slider and its labels.
     */
    private void updateTirePressureRange(boolean isRear, int unit) {
        Log.d(TAG, "updateTirePressureRange, isRear = " + isRear + ", unit = " + unit);
        updatePressureLimitByUnit(unit);
        if (isRear) {
            mCurrentPressureUpper = mCurrentTpmsVehicle.rearTirePressureUpper;
            mCurrentPressureLower = mCurrentTpmsVehicle.rearTirePressureLower;
        } else {
            mCurrentPressureUpper = mCurrentTpmsVehicle.frontTirePressureUpper;
            mCurrentPressureLower = mCurrentTpmsVehicle.frontTirePressureLower;
        }
        Log.d(TAG, "updateTirePressureRange, mCurrentPressureUpper = " + mCurrentPressureUpper + ", mCurrentPressureLower = " + mCurrentPressureLower);

        mSeekBarPressure.setValues(mCurrentPressureUpper, mCurrentPressureLower);
        updatePressureText(mCurrentPressureUpper, mCurrentPressureLower);
    }

    /**
     * Applies the fixed slider range; the unit argument does not change it because slider values
     * stay on the kPa scale for every unit.
     */
    private void updatePressureLimitByUnit(int unit) {
        Log.d(TAG, "updatePressureLimitByUnit");
        mSeekBarPressure.setValueFrom(PRESSURE_LIMIT_LOWER);
        mSeekBarPressure.setValueTo(PRESSURE_LIMIT_UPPER);
    }

    /**
     * Each label is posted to its TextView's queue and reads the unit when it runs, so a unit
     * saved before then is shown. Example: 250 with unit 1 shows 250.0 followed by the kPa label.
     */
    private void updatePressureText(float upper, float lower) {
        mTxtPressureLower.post(new Runnable() {
            @Override
            public void run() {
                mTxtPressureLower.setText(returnPressureValueByUnit(mCurrentTpmsVehicle.pressureUnit, lower) + textPressureUnit(mCurrentTpmsVehicle.pressureUnit));
            }
        });
        mTxtPressureUpper.post(new Runnable() {
            @Override
            public void run() {
                mTxtPressureUpper.setText(returnPressureValueByUnit(mCurrentTpmsVehicle.pressureUnit, upper) + textPressureUnit(mCurrentTpmsVehicle.pressureUnit));
            }
        });
    }

    /**
     * Unit label for a pressure code; codes other than 1, 2 and 3 get psi.
     */
    private String textPressureUnit(int pressureUnit) {
        String textUnit;
        switch (pressureUnit) {
            default:
                textUnit = getResources().getString(R.string.tpms_pressure_psi);
                break;
            case 1:
                textUnit = getResources().getString(R.string.tpms_pressure_kpa);
                break;
            case 2:
                textUnit = getResources().getString(R.string.tpms_pressure_bar);
                break;
            case 3:
                textUnit = getResources().getString(R.string.tpms_pressure_kgcm2);
                break;
        }
        return textUnit;
    }

    /**
     * Resets the slider range, then loads the chosen axle's stored Celsius bounds into the slider
     * and its labels.
     */
    private void updateTireTemperatureRange(boolean isRear, int unit) {
        Log.d(TAG, "updateTireTemperatureLimit, isRear = " + isRear + ", unit = " + unit);
        updateTireTemperatureLimit(unit);
        if (isRear) {
            mCurrentTemperatureUpper = mCurrentTpmsVehicle.rearTireTemperatureUpper;
            mCurrentTemperatureLower = mCurrentTpmsVehicle.rearTireTemperatureLower;
        } else {
            mCurrentTemperatureUpper = mCurrentTpmsVehicle.frontTireTemperatureUpper;
            mCurrentTemperatureLower = mCurrentTpmsVehicle.frontTireTemperatureLower;
        }
        mSeekBarTemp.setValues(mCurrentTemperatureUpper, mCurrentTemperatureLower);
        updateTempText(mCurrentTemperatureUpper, mCurrentTemperatureLower);
    }

    private void updateTireTemperatureLimit(int unit) {
        Log.d(TAG, "updatePressureLimitByUnit");
        mSeekBarTemp.setValueFrom(TEMPERATURE_LIMIT_LOWER);
        mSeekBarTemp.setValueTo(TEMPERATURE_LIMIT_UPPER);
    }

    /**
     * Shows each bound converted to the vehicle's unit and truncated toward zero. Example: upper
     * 80 with unit 0 shows 80 followed by the Celsius label.
     */
    private void updateTempText(float upper, float lower) {
        mTxtTempUpper.post(new Runnable() {
            @Override
            public void run() {
                mTxtTempUpper.setText(returnTemperatureValueByUnit(mCurrentTpmsVehicle.temperatureUnit, upper) + textTemperatureUnit(mCurrentTpmsVehicle.temperatureUnit));
            }
        });

        mTxtTempLower.post(new Runnable() {
            @Override
            public void run() {
                mTxtTempLower.setText(returnTemperatureValueByUnit(mCurrentTpmsVehicle.temperatureUnit, lower) + textTemperatureUnit(mCurrentTpmsVehicle.temperatureUnit));
            }
        });
    }

    private String textTemperatureUnit(int temperatureUnit) {
        String textUnit;
        switch (temperatureUnit) {
            case 1:
                textUnit = getResources().getString(R.string.tpms_temperature_F);
                break;
            default:
                textUnit = getResources().getString(R.string.tpms_temperature_C);
                break;
        }
        return textUnit;
    }

    /**
     * Writes default bounds only for the axle in CURRENT_TIRE_FRONT_REAR, then reloads the vehicle
     * and redraws that axle's sliders. The pressure defaults are on the kPa scale the slider uses.
     */
    private void restorePressureAndTemp() {

        // default bounds: temperature 80 / -5, pressure 331 / 193
        if (CURRENT_TIRE_FRONT_REAR == TIRE_LIST_FRONT) {
            TpmsManagerService.sInstance.updateFrontTireTemperatureUpperBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 80);
            TpmsManagerService.sInstance.updateFrontTireTemperatureLowerBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), -5);
            TpmsManagerService.sInstance.updateFrontTirePressureUpperBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 331L);
            TpmsManagerService.sInstance.updateFrontTirePressureLowerBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 193L);
        } else {
            TpmsManagerService.sInstance.updateRearTireTemperatureUpperBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 80);
            TpmsManagerService.sInstance.updateRearTireTemperatureLowerBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), -5);
            TpmsManagerService.sInstance.updateRearTirePressureUpperBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 331L);
            TpmsManagerService.sInstance.updateRearTirePressureLowerBound(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 193L);
        }

        updateVehicleDataList(false, false);
        updateTirePressureRange(CURRENT_TIRE_FRONT_REAR == TIRE_LIST_REAR, mCurrentTpmsVehicle.pressureUnit);
        updateTireTemperatureRange(CURRENT_TIRE_FRONT_REAR == TIRE_LIST_REAR, mCurrentTpmsVehicle.temperatureUnit);
    }

    /**
     * Hides the soft keyboard for the window that holds view; the view must be attached to a
     * window and the fragment to an activity.
     */
    private void hideKeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Static, so the selection can be set before this fragment loads its list;
     * updateCurrentVehicleData and leaveTpmsPage index the list with it.
     */
    public static void setmCurrentVehiclePosition(int mCurrentVehiclePosition) {
        TpmsDetailFragment.mCurrentVehiclePosition = mCurrentVehiclePosition;
    }

    public static int getmCurrentVehiclePosition() {
        return mCurrentVehiclePosition;
    }

    /**
     * Deletes the current vehicle, stops the service's sensor countdown and clears paused
     * notifications, then reloads with isNewAdded true so the last remaining vehicle becomes
     * current and redraws the name, list and tires.
     */
    private void deleteVehicle() {
        TpmsManagerService.sInstance.deleteVehicle(Long.parseLong(mCurrentTpmsVehicle.vehicleId));
        TpmsManagerService.sInstance.stopCheckSensorCountDown();
        TpmsManagerService.sInstance.cancelAllNotificationPause();
        updateVehicleDataList(true, false);
        updateVehicleNameInPage();
        mTpmsListAdapter.updateListAndType(VEHICLE_LIST_TYPE, mTpmsVehicleData);
        initInfoView();
        mTpmsListAdapter.notifyDataSetChanged();
    }

    /**
     * The dialog is built once per showing: both buttons set the field back to null, so the next
     * request rebuilds it with the then-current vehicle name. setCancelable(false) stops back and
     * outside touches from closing it.
     */
    private void showDeleteVehicleDialog() {
        if (mDeleteVehicleDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(String.format(getResources().getString(R.string.tpms_delete_vehicle_msg), mCurrentTpmsVehicle.vehicleName));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "showDeleteVehicleDialog, delete click");
                    deleteVehicle();
                    mDeleteVehicleDialog = null;
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mDeleteVehicleDialog = null;
                }
            });
            mDeleteVehicleDialog = builder.create();
            mDeleteVehicleDialog.setCancelable(false);
        }
        if (!mDeleteVehicleDialog.isShowing()) {
            mDeleteVehicleDialog.show();
        }
    }

    /**
     * Asks the user to confirm seen alerts; confirming pauses each event id in mTireEvents in the
     * service. Exceptions, such as requireActivity failing while the fragment is detached, are
     * logged and no dialog appears. A dialog already built keeps the action it was created with.
     */
    public void showNotificationDialog() {
        try {
            if (mNotificationDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setMessage(getResources().getString(R.string.tpms_notification_pause_dialog_title));
                builder.setPositiveButton(getResources().getString(R.string.tpms_notification_dialog_saw), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 在這裡設定pause功能
                        if (mTireEvents.size() > 0) {
                            for (int i = 0; i < mTireEvents.size(); i++) {
                                TpmsManagerService.sInstance.setNotificationEventPauseTime(mTireEvents.get(i));
                            }
                        }
                        dialog.dismiss();
                        mNotificationDialog = null;
                    }
                });
                mNotificationDialog = builder.create();
                mNotificationDialog.setCancelable(false);
            }
            if (!mNotificationDialog.isShowing()) {
                mNotificationDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "showNotificationDialog, too fast!!! Activity not ready");
        }
    }

    /**
     * Same dialog with the caller's event list. While a dialog from either overload exists, a new
     * call only shows it again, so the ids bound when it was built are the ones paused.
     */
    public void showNotificationDialog(ArrayList<Integer> events) {
        try {
            if (mNotificationDialog == null) {
                Log.e(TAG, "showNotificationDialog");
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setMessage(getResources().getString(R.string.tpms_notification_pause_dialog_title));
                builder.setPositiveButton(getResources().getString(R.string.tpms_notification_dialog_saw), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 在這裡設定pause功能
                        if (events.size() > 0) {
                            for (int i = 0; i < events.size(); i++) {
                                TpmsManagerService.sInstance.setNotificationEventPauseTime(events.get(i));
                            }
                        }
                        dialog.dismiss();
                        mNotificationDialog = null;
                    }
                });
                mNotificationDialog = builder.create();
                mNotificationDialog.setCancelable(false);
            }
            if (!mNotificationDialog.isShowing()) {
                mNotificationDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "showNotificationDialog, too fast!!! Activity not ready");
        }
    }

    /**
     * Creates fresh drop lists and clears the latches; called from onStart so readings after a
     * restart are not compared with readings from before the stop.
     */
    private void updateDePressure() {
        // depressurization check
        mFLDepressurizationList = new ArrayList<>();
        mFRDepressurizationList = new ArrayList<>();
        mRLDepressurizationList = new ArrayList<>();
        mRRDepressurizationList = new ArrayList<>();

        isFLCalledPressureRapidRelief = false;
        isFRCalledPressureRapidRelief = false;
        isRLCalledPressureRapidRelief = false;
        isRRCalledPressureRapidRelief = false;
    }

    /**
     * Shares the service's export file for the current vehicle through a chooser as text; the
     * receiving app reads the URI from EXTRA_STREAM.
     */
    private void exportReport() {
        Uri exportUri = TpmsManagerService.sInstance.getExportDBUri(Long.parseLong(mCurrentTpmsVehicle.vehicleId));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        Log.d(TAG, "exportReport, uri = " + exportUri);
        shareIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
        startActivity(Intent.createChooser(shareIntent, "share to"));
    }

    /**
     * The lists are created before the callback is registered, so the first reading finds its
     * list.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateDePressure();
        TpmsManagerService.sInstance.registerCallBack(callBack);
    }

    /**
     * Unregisters first, then drops the lists and pending drop checks; status messages in
     * mDataTypeHandler keep running until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        TpmsManagerService.sInstance.unregisterCallBack(callBack);
        cancelDePressureCheck();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        mDataTypeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Nulls each list after clearing it, so any append before the next onStart would fail; this is
     * why onStop unregisters the data callback before calling here.
     */
    private void cancelDePressureCheck() {
        if (mFLDepressurizationList != null) {
            mFLDepressurizationList.clear();
            mFLDepressurizationList = null;
        }
        if (mFRDepressurizationList != null) {
            mFRDepressurizationList.clear();
            mFRDepressurizationList = null;
        }
        if (mRLDepressurizationList != null) {
            mRLDepressurizationList.clear();
            mRLDepressurizationList = null;
        }
        if (mRRDepressurizationList != null) {
            mRRDepressurizationList.clear();
            mRRDepressurizationList = null;
        }
        mCheckDePressureHandler.removeMessages(CHECK_PRESSURE_FL);
        mCheckDePressureHandler.removeMessages(CHECK_PRESSURE_FR);
        mCheckDePressureHandler.removeMessages(CHECK_PRESSURE_RL);
        mCheckDePressureHandler.removeMessages(CHECK_PRESSURE_RR);
    }

    /**
     * Builds the reminder once per showing: the later button exists only when no forced update is
     * flagged, and OK stores agreement. Any dismissal clears the field and runs the Bluetooth
     * permission check, so the check follows the reminder either way. Showing is posted to the
     * main looper and skipped if the activity is finishing.
     */
    private void showHighLightDialog() {
        if (mAppReminderByHighlightDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.dialog_app_highlight_remind_title);
            builder.setMessage(R.string.dialog_app_highlight_remind_msg);
            Log.d(TAG, "showHighLightDialog, mIsAppHasForceUpdate = " + DVRServerDataManager.mIsAppHasForceUpdate);
            if (!DVRServerDataManager.mIsAppHasForceUpdate) {
                builder.setNegativeButton(R.string.dialog_app_highlight_remind_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            builder.setPositiveButton(getResources().getString(R.string.dialog_app_highlight_remind_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // update share preference
                    requireContext().getApplicationContext().getSharedPreferences(DVRInitialCommunication.PREF_HIGHLIGHT_REMIND, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(DVRInitialCommunication.KEY_HIGHLIGHT_REMIND, true)
                            .apply();
                    dialog.dismiss();
                }
            });
            mAppReminderByHighlightDialog = builder.create();
            mAppReminderByHighlightDialog.setCancelable(false);
            mAppReminderByHighlightDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mAppReminderByHighlightDialog = null;
                    checkNearbyPermission();
                }
            });
        }
        if (!mAppReminderByHighlightDialog.isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // 更新 UI 元素
                    if (!requireActivity().isFinishing()) {
                        mAppReminderByHighlightDialog.show();
                    }
                }
            });
        }

    }

    /**
     * On Android 12 and later, requests BLUETOOTH_SCAN with request code 105 when it is not
     * granted and sets mRequestingPermission; older versions make no request here. Failures, such
     * as a detached fragment, are only logged.
     */
    private void checkNearbyPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    mRequestingPermission = true;
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.BLUETOOTH_SCAN},
                            105);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Called by the host when this page becomes current; after the welcome page it shows the
     * reminder until agreed, then checks Bluetooth scan permission on each call.
     */
    @Override
    public void onResumeFragment() {
        Log.d(TAG, "onResumeFragment TPMS Fragment");
        if (!TpmsManagerService.sInstance.getFirstWelcome()) {
            // for highlight remind
            Log.d(TAG, "onResumeFragment TPMS not first come");
            SharedPreferences sharedPreferences = requireContext().getApplicationContext().getSharedPreferences(DVRInitialCommunication.PREF_HIGHLIGHT_REMIND, Context.MODE_PRIVATE);
            boolean IsHighlightRemindAgree = sharedPreferences.getBoolean(DVRInitialCommunication.KEY_HIGHLIGHT_REMIND, false);
            Log.d(TAG, "onResumeFragment IsHighlightRemindAgree = " + IsHighlightRemindAgree);
            if (!IsHighlightRemindAgree) {
                showHighLightDialog();
            } else {
                checkNearbyPermission();
            }
        }
    }

    @Override
    public void onPauseFragment() {
    }

    /**
     * Broadcasts through ReceiverBroadcastController so other screens can react; each action
     * string must match the one its receivers listen for.
     */
    private void notifyAddSensor() {
        ReceiverBroadcastController.sendBroadcast(requireContext(), "com.privomex.jetcam2.tpms.add_sensor");
    }

    private void notifyChangeVehicle() {
        ReceiverBroadcastController.sendBroadcast(requireContext(), "com.privomex.jetcam2.tpms.change_vehicle");
    }

    private void notifyChangeUnit() {
        ReceiverBroadcastController.sendBroadcast(requireContext(), "com.privomex.jetcam2.tpms.change_unit");
    }

}
