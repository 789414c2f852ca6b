package com.privomex.jetcam2.View.Fragment;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.slider.RangeSlider;
import com.privomex.jetcam2.Adapter.TpmsListAdapter;
import com.privomex.jetcam2.Tools.QRCodeScanner;
import com.privomex.jetcam2.Tpms.SensorDataFromBLE;
import com.privomex.jetcam2.Tpms.TpmsTireInfoView;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.ArrayList;

/**
 * Tire pressure monitoring screen. Sensor data, views and alert flags are held once for each of
 * the four positions FL, FR, RL and RR.
 */
public class TpmsDetailFragment extends Fragment implements FragmentLifecycle {

    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private String TAG = this.getClass().getSimpleName();

    private static final int checkTimer = 1000;
    private static final int compareTime = 5000;
    private static final double dePressureRange = 15;

    /**
     * 90 * 1000 = 90000 ms, which is 90 seconds.
     */
    private static final int waitMs = 90 * 1000;

    /**
     * Event codes: the leading digits give the kind (101x, 102x, 103x, 110x) and the last digit
     * gives the tire, 1 = FL, 2 = FR, 3 = RL, 4 = RR. For example, 1023 is NO_DATA for RL. Keep
     * every code distinct.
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
    private static final int CHECK_PRESSURE_FL = 1101;
    private static final int CHECK_PRESSURE_FR = 1102;
    private static final int CHECK_PRESSURE_RL = 1103;
    private static final int CHECK_PRESSURE_RR = 1104;

    private static int CHANGE_TIRE_SELECT_ONE = 1;
    private static int CHANGE_TIRE_SELECT_TWO = 2;
    public static int TIRE_EXCHANGE_TOP = 0;
    public static int TIRE_EXCHANGE_BOTTOM = 1;
    public static int TIRE_EXCHANGE_LEFT = 2;
    public static int TIRE_EXCHANGE_RIGHT = 3;
    public static int TIRE_EXCHANGE_FL_RR = 4;
    public static int TIRE_EXCHANGE_FR_RL = 5;
    public static int TIRE_LIST_FRONT = 0;
    public static int TIRE_LIST_REAR = 1;
    /**
     * Static, so this index is shared by every instance of this fragment and survives the fragment
     * being recreated.
     */
    private static int mCurrentVehiclePosition = 0;
    public static String DEFAULT_VEHICLE = "My Volvo Car";
    public static float PRESSURE_LIMIT_UPPER = 638;
    public static float PRESSURE_LIMIT_LOWER = 1;
    public static float TEMPERATURE_LIMIT_UPPER = 86;
    public static float TEMPERATURE_LIMIT_LOWER = -40;
    public static float TEMPERATURE_LIMIT = 120;

    /**
     * The values do not follow the declaration order: SENSOR_LIST_TYPE is 1002 and
     * TIRE_SETTING_TYPE is 1003.
     */
    public static int VEHICLE_LIST_TYPE = 1001;
    public static int TIRE_SETTING_TYPE = 1003;
    public static int SENSOR_LIST_TYPE = 1002;

    /**
     * Request code returned with the permission result so that the camera request can be told
     * apart.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    private Dialog mNearbyPermissionDialog;
    private Dialog mAppReminderByHighlightDialog;

    /**
     * These per-tire lists stay null until they are assigned.
     */
    private ArrayList<SensorDataFromBLE> mFLDepressurizationList;
    private ArrayList<SensorDataFromBLE> mFRDepressurizationList;
    private ArrayList<SensorDataFromBLE> mRLDepressurizationList;
    private ArrayList<SensorDataFromBLE> mRRDepressurizationList;

    private ArrayList<TpmsVehicleData> mTpmsVehicleData;

    private int mCurrentTirePosition = 0;

    private Dialog mNotificationDialog;

    private float mCurrentPressureUpper = 100, mCurrentPressureLower = 0;
    private float mCurrentTemperatureUpper = 80, mCurrentTemperatureLower = -5;
    /**
     * Starts equal to TEMPERATURE_LIMIT, 120.
     */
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
    private TpmsVehicleData mCurrentTpmsVehicle;
    private TpmsTireInfoView mTpmsTireInfoViewFL, mTpmsTireInfoViewFR, mTpmsTireInfoViewRL, mTpmsTireInfoViewRR;
    private TpmsListAdapter mTpmsListAdapter;
    private ArrayList<String> mSettingList, mTireList;

    private Guideline mGuideVer25, mGuideVer35, mGuideVer65, mGuideVer75, mGuideHor15,
            mGuideHor20, mGuideHor55, mGuideHor90;

    private int mChangeTireCount = 0;
    /**
     * Starts as an empty string, not null.
     */
    private String mOriSensorId = "";

    private int mTpmsNotificationOpen = 0;
    /**
     * Created with the fragment, so it is empty rather than null before any event is added.
     */
    private ArrayList<Integer> mTireEvents = new ArrayList<>();

    private boolean isDome = false;

    private boolean mIsExChangeTire = false;
    private boolean mIsMute = false;

    private ProcessCameraProvider mProcessCameraProvider;
    private PreviewView mPreview;

    private boolean mScanningQrCode = false;
    private QRCodeScanner mQrCodeScanner;
    private boolean mRequestingPermission = false;

    /**
     * Starts on the front list, TIRE_LIST_FRONT = 0.
     */
    private int CURRENT_TIRE_FRONT_REAR = TIRE_LIST_FRONT;

    private int mTireChangeCenterPosition = 0;
    /**
     * One flag per tire position. All start false.
     */
    private boolean isFLCalledPressureRapidRelief = false;
    private boolean isFRCalledPressureRapidRelief = false;
    private boolean isRLCalledPressureRapidRelief = false;
    private boolean isRRCalledPressureRapidRelief = false;
    private boolean mScanned = false;

}
