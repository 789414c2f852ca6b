/*
 * Runs the portrait live-view screen for the connected camera device: live preview, record and
 * snapshot buttons, front/rear camera switching, zoom and a tyre-pressure panel. PreviewPresenter
 * drives the screen through the PreviewView setters, and HTTP replies come back to requestFinish
 * and requestFail, sorted by the ACTION_* code sent with each request. Every camera switch and
 * preview restart goes through ShowLoadingViewHandler: show the loading layout, start the preview
 * after a delay, then hide the loading layout. On the RY24 model the preview is a
 * NewPortraitPreview rebuilt on each restart; other models keep one PortraitPreview and switch
 * cameras by HTTP command. Rotation runs in two steps: onConfigurationChanged stops the preview
 * and sets a flag, and the global layout listener restarts it. The static RY24_CURRENT_CAM and
 * mIsRecording fields carry camera and recording state between calls.
 */
package com.privomex.jetcam2.View.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.privomex.jetcam2.Adapter.SettingListAdapter;
import com.privomex.jetcam2.AppDialog.AppDialog;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.ExtendComponent.PortraitPreview;
import com.privomex.jetcam2.ExtendComponent.ZoomView;
import com.privomex.jetcam2.HttpApi.HttpRequestCommand;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpResponseCommand;
import com.privomex.jetcam2.HttpApiValidation.HttpApiValidationCategoryActivity;
import com.privomex.jetcam2.Listener.OnDecodeTimeListener;
import com.privomex.jetcam2.Log.AppLog;
import com.privomex.jetcam2.NewView.NewPortraitPreview;
import com.privomex.jetcam2.Presenter.PreviewPresenter;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.SystemInfo.SystemInfo;
import com.privomex.jetcam2.Tools.MainLooperHandler;
import com.privomex.jetcam2.Tpms.SensorDataFromBLE;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.PreviewView;

import java.util.ArrayList;

/**
 * The class is at once the presenter's view, its preview-state listener, the pager's lifecycle
 * target and the HTTP callback, so all of those callers reach this one instance.
 */
@SuppressLint("NonConstantResourceId")
public class PortraitPreviewFragment extends Fragment implements PreviewView, View.OnClickListener, PreviewView.PreviewState, FragmentLifecycle, HttpRequestManager.requestCallback {

    private static final String TAG = "PortraitPreviewFragment";

    /**
     * Request codes given to mRequestManager.request; the manager hands each code back to
     * requestFinish or requestFail, which use it to pick how the reply is handled.
     */
    private static final int ACTION_GET_DISPLAY_CAMERA = 500;
    private static final int ACTION_SNAPSHOT_RESPONSE = 100;
    private static final int ACTION_SWITCH_MAIN = 200;
    private static final int ACTION_SWITCH_SUB = 201;

    /**
     * Values stored in RY24_CURRENT_CAM; initRY24Preview mirrors the preview horizontally only for
     * RY24_REAR_CAM.
     */
    public static final int RY24_FRONT_CAM = 0;
    public static final int RY24_REAR_CAM = 1;

    private PreviewPresenter mPresenter;
    private ImageView mCameraSwitchBtn;
    private ImageView mStartCaptureBtn;
    private TextView mRecordingStateTv;
    private TextView mNotSupportPreviewTv;
    private PopupWindow pvModePopupWindow;
    private RadioButton captureRadioBtn;
    private RadioButton videoRadioBtn;
    private RadioButton timepLapseRadioBtn;
    private ListView mSettingList;
    private ImageView mWhiteBalanceImg;
    private ImageView mWifiStrengthImg;
    private Button mValidationBtn;
    private ImageView mTimeLapseImg;
    private ImageView mBurstImg;
    private ImageView mBatteryStatusImg;
    private ImageView mPVImg;
    private ImageView mCarModeImg;
    private ImageView mSlowMotionImg;
    private TextView mRecordingTv;
    private RadioGroup mRadio;
    private RelativeLayout mPreviewLayout;
    private ImageView mShutter;

    private ZoomView mZoomView;

    private Context mContext;

    private View contentView;

    private AnimationSet animationSet;

    private int mCurrentMode = 0;

    private ShowLoadingViewHandler mShowLoadingViewHandler;

    private RelativeLayout mLoadingLayout;

    private RadioButton mFrontCamera;
    private RadioButton mBackCamera;

    private ImageView mRotateTest;

    private RelativeLayout mBlackLayout;

    /**
     * Computed once, when the class is first loaded, from DVRService's static fields. onResume and
     * the portrait branch of onConfigurationChanged read it to decide whether the shutter is
     * shown.
     */
    public static boolean mIsRecording = DVRService.DVR_INITIAL_COMMUNICATION_SUCCESS && "11".equals(DVRService.CURRENT_DVR_MODE);

    private HttpRequestManager mRequestManager;

    /**
     * Static, so the selected camera outlives any single fragment instance. onClick,
     * getDisplayCameraResponse and initRY24Preview(true) write it; initRY24Preview reads it to
     * choose the camera and the mirroring.
     */
    public static int RY24_CURRENT_CAM = RY24_FRONT_CAM;

    private ImageView mChangeCamera;

    private PortraitPreview mPreview;

    private Guideline mPreviewGuideLineTop;

    private Guideline mPreviewGuideLineBottom;

    /**
     * Created when the fragment object is built, so it posts to the looper of the thread that
     * constructs the fragment. It schedules mEnableShutterRunnable alone.
     */
    private Handler mEnableShutterHandler = new Handler();
    /**
     * Re-enables the shutter and restores its normal icon. Every delayed re-enable posts this
     * single instance, so removeCallbacks can cancel any pending one.
     */
    private Runnable mEnableShutterRunnable = new Runnable() {
        @Override
        public void run() {
            mShutter.setEnabled(true);
            mShutter.setImageResource(R.drawable.ic_icon_shutter);
        }
    };

    private NewPortraitPreview mNewPreview;

    /**
     * Set by onConfigurationChanged and cleared by the global layout listener, which restarts the
     * preview only once the new layout has been measured.
     */
    private boolean mOnConfigurationChanged = false;
    /**
     * Portrait height of the preview layout, saved on each switch to landscape and used to rebuild
     * the portrait layout params. It holds 0 until a landscape change has been seen.
     */
    private int mPreviewVerticalHeight;

    private LinearLayout mTpmsLayout;
    private TextView mTextFLValue;
    private ImageView mImageFL;
    private TextView mTextFRValue;
    private ImageView mImageFR;
    private TextView mTextRLValue;
    private ImageView mImageRL;
    private TextView mTextRRValue;
    private ImageView mImageRR;
    private TextView mTpmsUnit;
    private ArrayList<TpmsVehicleData> mTpmsVehicleData;
    /**
     * Chosen in initTpmsSetting. It filters incoming sensor data by vehicle id and picks the
     * pressure unit for the text and the label.
     */
    private TpmsVehicleData mCurrentTpmsVehicle;


    private MainLooperHandler mUIHandler;



    /**
     * Looks up every view and builds the mode popup and the HTTP manager. It also installs the
     * listeners that connect clicks, keys and layout passes to the rest of the class. It runs
     * before mShowLoadingViewHandler and mPresenter exist (see onCreateView), so it may reach them
     * only through callbacks that fire later.
     */
    private void initUI(View view) {
        mPreviewLayout = view.findViewById(R.id.new_preview);
        mPreview = view.findViewById(R.id.camera_preview);
        // The RY24 model swaps the layout's PortraitPreview for a NewPortraitPreview.
        // isFirstOpen=true resets the camera to front.
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            initRY24Preview(true);
        }

        // Finishes a rotation started in onConfigurationChanged. Once the resized layout has been
        // laid out, the preview restarts, and only once per change because the flag is cleared
        // here.
        mPreviewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mOnConfigurationChanged) {
                    Log.i(TAG, "onGlobalLayout, ConfigurationChanged!");
                    Log.i(TAG, "onGlobalLayout, getViewPageCurrentPosition = " + MainActivity.getViewPageCurrentPosition());
                    // Position 0 of the activity's pager holds this live page; while another page
                    // shows, the flag stays set and the restart waits for a later layout pass on
                    // page 0.
                    if (MainActivity.getViewPageCurrentPosition() == 0) {
                        mOnConfigurationChanged = false;
                        if(DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                            // RY24 restarts 300 ms after layout by rebuilding its preview through
                            // MSG_SHOW_PREVIEW_RY24_ROTATE. That path skips the loading view.
                            mShowLoadingViewHandler.sendEmptyMessageDelayed(MSG_SHOW_PREVIEW_RY24_ROTATE, 300);
                        } else {
                            startMPreview();
                        }
                    }
                }
            }
        });
        mPreviewGuideLineTop = view.findViewById(R.id.guideline_3);
        mPreviewGuideLineBottom = view.findViewById(R.id.guideline_7);

        mCameraSwitchBtn = view.findViewById(R.id.camera_switch);
        mStartCaptureBtn = view.findViewById(R.id.capture_button);
        mWhiteBalanceImg = view.findViewById(R.id.wb_status);
        mWifiStrengthImg = view.findViewById(R.id.wifi_status);
        mValidationBtn = view.findViewById(R.id.validation_activity_btn);
        mBurstImg = view.findViewById(R.id.burst_status);
        mBatteryStatusImg = view.findViewById(R.id.battery_status);
        mTimeLapseImg = view.findViewById(R.id.timelapse_mode);
        mSlowMotionImg = view.findViewById(R.id.slow_motion);
        mCarModeImg = view.findViewById(R.id.car_mode);
        mRecordingTv = view.findViewById(R.id.recording_time);
        mPVImg = view.findViewById(R.id.function_switch);
        mRecordingStateTv = view.findViewById(R.id.recording);
        mNotSupportPreviewTv = view.findViewById(R.id.not_support_preview_txv);
        mSettingList = view.findViewById(R.id.setup_menu_listView);
        mZoomView = view.findViewById(R.id.zoom_view);

        mFrontCamera = view.findViewById(R.id.front);
        mBackCamera = view.findViewById(R.id.back);
        mShutter = view.findViewById(R.id.shutter);

        mRotateTest = view.findViewById(R.id.rotate_test);

        animationSet = new AnimationSet(true);

        mLoadingLayout = view.findViewById(R.id.loading_layout);

        mBlackLayout = view.findViewById(R.id.black_layout);

        mRadio = view.findViewById(R.id.toggle);

        mChangeCamera = view.findViewById(R.id.camera_change);

        // Content of the capture/video/time-lapse mode popup. It is inflated with no parent, so it
        // has no measured height until first shown; showPopupWindow works around this.
        contentView = LayoutInflater.from(getContext())
                .inflate(R.layout.camer_mode_switch_layout, null);

        pvModePopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that touches outside the window can dismiss it, together
        // with setOutsideTouchable below.
        pvModePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        pvModePopupWindow.setFocusable(true);
        pvModePopupWindow.setOutsideTouchable(true);
        captureRadioBtn = contentView.findViewById(R.id.capture_radio);
        videoRadioBtn = contentView.findViewById(R.id.video_radio);
        timepLapseRadioBtn = contentView.findViewById(R.id.timeLapse_radio);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        mRequestManager = new HttpRequestManager(this);
        // Only non-RY24 models ask the device which camera is displayed; the answer comes to
        // getDisplayCameraResponse and sets the radio buttons and RY24_CURRENT_CAM.
        if (DVRInitialCommunication.mDvrModel != DVRInitialCommunication.DVR_MODEL.RY24) {
            mRequestManager.request(ACTION_GET_DISPLAY_CAMERA, HttpRequestCommand.getDisplayCamera());
        }
        // Runs while the popup content has focus. The back key dismisses the popup if it is
        // showing.
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                AppLog.d(TAG, "contentView onKey");
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    AppLog.d("AppStart", "contentView back");
                    if (pvModePopupWindow != null && pvModePopupWindow.isShowing()) {
                        AppLog.d("AppStart", "dismiss pvModePopupWindow");
                        pvModePopupWindow.dismiss();
                    }
                }

                // Returns true for every key, so the popup content consumes all keys, not just
                // back.
                return true;
            }
        });

        //--------Tpms ui init---------
        mTpmsLayout = view.findViewById(R.id.tpms_layout);
        mTextFLValue = view.findViewById(R.id.tv_fl_tire);
        mImageFL = view.findViewById(R.id.iv_fl_tire);
        mTextFRValue = view.findViewById(R.id.tv_fr_tire);
        mImageFR = view.findViewById(R.id.iv_fr_tire);
        mTextRLValue = view.findViewById(R.id.tv_rl_tire);
        mImageRL = view.findViewById(R.id.iv_rl_tire);
        mTextRRValue = view.findViewById(R.id.tv_rr_tire);
        mImageRR = view.findViewById(R.id.iv_rr_tire);
        mTpmsUnit = view.findViewById(R.id.tpms_unit);
        // Shows or hides the TPMS panel and subscribes to sensor data; the views above must
        // already be bound.
        notifyLiveTpmsOpen();

        setOnClickListener();
    }

    /**
     * Builds a fresh NewPortraitPreview for the RY24 model and adds it to mPreviewLayout, hiding
     * the PortraitPreview behind a black background. Callers other than initUI clear
     * mPreviewLayout first (the SHOW_PREVIEW message, or onConfigurationChanged before the rotate
     * message), so only one new preview is attached.
     */
    private void initRY24Preview(boolean isFirstOpen) {
        mPreview.setVisibility(View.GONE);
        mPreviewLayout.setBackgroundColor(0xFF000000);
        // Drops the old preview's callback so its stop or show events no longer send
        // MSG_HIDE_LOADING_VIEW once it is replaced.
        if (mNewPreview != null) {
            mNewPreview.unregisterCallback();
        }
        Log.d(TAG, "initRY24Preview, isFirstOpen = " + isFirstOpen);
        if(isFirstOpen) {
            RY24_CURRENT_CAM = RY24_FRONT_CAM;
            // The icon change is posted to the main looper rather than applied directly.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mChangeCamera.setImageResource((R.drawable.ic_btn_live_front));
                }
            });
        }
        // Built with the application context rather than the activity.
        mNewPreview = new NewPortraitPreview(getActivity().getApplicationContext());
        // The loading view is hidden when the new preview reports video showing or stopped,
        // instead of the fixed 500 ms delay used for PortraitPreview.
        mNewPreview.registerCallback(new NewPortraitPreview.PreviewCallback() {
            @Override
            public void onVoutShowing() {
                mShowLoadingViewHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
            }

            @Override
            public void onStop() {
                mShowLoadingViewHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mNewPreview.setLayoutParams(params);
        Log.d(TAG, "initRY24Preview, RY24_CURRENT_CAM = " + RY24_CURRENT_CAM);
        // The rear camera is mirrored by flipping the view horizontally; the front camera keeps
        // scale 1.
        if(RY24_CURRENT_CAM == RY24_REAR_CAM) {
            Log.d(TAG, "initRY24Preview, mRearCamMirroring = " + SettingsFragment.mRearCamMirroring);
            mNewPreview.setScaleX(-1F);
        }

        mNewPreview.setCurrentCam(RY24_CURRENT_CAM);
        mPreviewLayout.addView(mNewPreview);
    }

    /**
     * Same entry as reInitPreviewView: SHOW_LOADING_VIEW leads, one second later, to SHOW_PREVIEW,
     * which rebuilds the RY24 preview.
     */
    public void reInitRY24Preview() {
        mShowLoadingViewHandler.sendEmptyMessage(SHOW_LOADING_VIEW);
    }

    private void setOnClickListener() {
        mValidationBtn.setOnClickListener(this);
        mCameraSwitchBtn.setOnClickListener(this);
        mStartCaptureBtn.setOnClickListener(this);
        captureRadioBtn.setOnClickListener(this);
        videoRadioBtn.setOnClickListener(this);
        timepLapseRadioBtn.setOnClickListener(this);
        mPVImg.setOnClickListener(this);

        mFrontCamera.setOnClickListener(this);
        mBackCamera.setOnClickListener(this);
        mShutter.setOnClickListener(this);

        mRotateTest.setOnClickListener(this);

        // Zoom buttons go straight to the presenter; the seek bar listener below has empty
        // callbacks, so dragging the bar sends no zoom command from here.
        mZoomView.setZoomInOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.zoomIn();
            }
        });

        mZoomView.setZoomOutOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.zoomOut();
            }
        });

        mZoomView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mChangeCamera.setOnClickListener(this);

    }


    /**
     * Tpms Functions Section.
     * */
    private TpmsManagerService.CallBack mTpmsValueCallback = new TpmsManagerService.CallBack() {
        // Runs for each sensor reading the TPMS service has checked. Readings for other vehicles
        // are dropped; positions 0 to 3 update the FL, FR, RL and RR views, and any other position
        // is ignored.
        @Override
        public void receivingSensorDataAlsoCheckComplete(SensorDataFromBLE sensorData,
                                                         boolean isTireOverPressure, boolean isTireLowPressure,
                                                         boolean isTireStatusAbnormal, boolean isSensorLostDetermined) {
            // Compares as text: the sensor's vehicleId is turned into a String before matching the
            // stored vehicle's id.
            if (!mCurrentTpmsVehicle.vehicleId.equals(String.valueOf(sensorData.vehicleId)) ) {
                return;
            }
            // A tyre counts as OK only when the battery is not low and none of the over-pressure,
            // low-pressure, abnormal or sensor-lost flags is set; any one of them turns it red.
            updateTireStatus(sensorData.sensorPos, !sensorData.lowBattery && !isTireOverPressure && !isTireLowPressure
                    && !isTireStatusAbnormal && !isSensorLostDetermined);
            // The value text starts hidden after notifyChangeTpmsVehicle and appears with the
            // first reading for that tyre.
            if (sensorData.sensorPos == 0) {
                mTextFLValue.setVisibility(View.VISIBLE);
                mTextFLValue.setText(outputPressureValueByUnit(sensorData));
            } else if (sensorData.sensorPos == 1) {
                mTextFRValue.setVisibility(View.VISIBLE);
                mTextFRValue.setText(outputPressureValueByUnit(sensorData));
            } else if (sensorData.sensorPos == 2) {
                mTextRLValue.setVisibility(View.VISIBLE);
                mTextRLValue.setText(outputPressureValueByUnit(sensorData));
            } else if (sensorData.sensorPos == 3) {
                mTextRRValue.setVisibility(View.VISIBLE);
                mTextRRValue.setText(outputPressureValueByUnit(sensorData));
            }
        }
    };
    /**
     * Sets one tyre's icon and text color from allOK. It needs mContext, set in onViewCreated, to
     * resolve colors; before that the update is only logged and skipped.
     */
    private void updateTireStatus(int tirePosition, boolean allOK) {

        if (mContext != null) {
            Log.d(TAG, "updateTireStatus, position = " + tirePosition + ", isAllOk = " + allOK);
            if (tirePosition == 0) {
                if (!allOK) {
                    mImageFL.setImageResource(R.drawable.ic_icon_live_tpms_abnormal);
                    mTextFLValue.setTextColor(ContextCompat.getColor(mContext, R.color.red_color_volvo_style));
                } else {
                    mImageFL.setImageResource(R.drawable.ic_icon_live_tpms_normal);
                    mTextFLValue.setTextColor(ContextCompat.getColor(mContext, R.color.blue_color_volvo_style));
                }
            } else if (tirePosition == 1) {
                if (!allOK) {
                    mImageFR.setImageResource(R.drawable.ic_icon_live_tpms_abnormal);
                    mTextFRValue.setTextColor(ContextCompat.getColor(mContext, R.color.red_color_volvo_style));
                } else {
                    mImageFR.setImageResource(R.drawable.ic_icon_live_tpms_normal);
                    mTextFRValue.setTextColor(ContextCompat.getColor(mContext, R.color.blue_color_volvo_style));
                }
            } else if (tirePosition == 2) {
                if (!allOK) {
                    mImageRL.setImageResource(R.drawable.ic_icon_live_tpms_abnormal);
                    mTextRLValue.setTextColor(ContextCompat.getColor(mContext, R.color.red_color_volvo_style));
                } else {
                    mImageRL.setImageResource(R.drawable.ic_icon_live_tpms_normal);
                    mTextRLValue.setTextColor(ContextCompat.getColor(mContext, R.color.blue_color_volvo_style));
                }
            } else if (tirePosition == 3) {
                if (!allOK) {
                    mImageRR.setImageResource(R.drawable.ic_icon_live_tpms_abnormal);
                    mTextRRValue.setTextColor(ContextCompat.getColor(mContext, R.color.red_color_volvo_style));
                } else {
                    mImageRR.setImageResource(R.drawable.ic_icon_live_tpms_normal);
                    mTextRRValue.setTextColor(ContextCompat.getColor(mContext, R.color.blue_color_volvo_style));
                }
            }
        } else {
            Log.d(TAG, "updateTireStatus Fail, mContext is null ");
        }
    }
    /**
     * Formats the pressure in the current vehicle's unit. kPa and psi are cast to int, so the
     * fraction is dropped: 32.9 psi shows as "32". Bar and kg/cm2 are printed through
     * String.valueOf without the cast.
     */
    private String outputPressureValueByUnit(SensorDataFromBLE sensorData) {
        String unitValue;
        // 1 = kPa, 2 = bar, 3 = kg/cm2, anything else = psi
        if (mCurrentTpmsVehicle.pressureUnit == 1) {
            unitValue = String.valueOf((int)sensorData.pressureKpa);
        } else if (mCurrentTpmsVehicle.pressureUnit == 2) {
            unitValue = String.valueOf(sensorData.pressureBar);
        } else if (mCurrentTpmsVehicle.pressureUnit == 3) {
            unitValue = String.valueOf(sensorData.pressureKgCm2);
        } else {
            unitValue = String.valueOf((int)(sensorData.pressurePsi));
        }
        return unitValue;
    }
    /**
     * Loads all vehicles and picks the current one, then sets the unit label. With a default id,
     * the last vehicle whose id matches wins; if none matches, mCurrentTpmsVehicle keeps its
     * previous value. With an empty default id the first vehicle is used, so the list must not be
     * empty.
     */
    private void initTpmsSetting() {
        mTpmsVehicleData = TpmsManagerService.sInstance.getAllVehicle();
        String lastVehicleId = TpmsManagerService.sInstance.getDefaultVehicle();
        Log.d(TAG, "initData, lastVehicleId = " + lastVehicleId);
        if(!lastVehicleId.equals("")) {
            for (TpmsVehicleData d:mTpmsVehicleData) {
                Log.d(TAG, "initData, data.vehicleName = " + d.vehicleName);
                if (d.vehicleId.equals(lastVehicleId)) {
                    mCurrentTpmsVehicle = d;
                }
            }
        } else {
            mCurrentTpmsVehicle = mTpmsVehicleData.get(0);
        }
        // Uses the same unit codes as outputPressureValueByUnit, so the label and the values
        // agree; any code other than 1, 2 or 3 falls to psi.
        if (mCurrentTpmsVehicle.pressureUnit == 1) {
            mTpmsUnit.setText(getResources().getString(R.string.tpms_pressure_kpa));
        } else if (mCurrentTpmsVehicle.pressureUnit == 2) {
            mTpmsUnit.setText(getResources().getString(R.string.tpms_pressure_bar));
        } else if (mCurrentTpmsVehicle.pressureUnit == 3) {
            mTpmsUnit.setText(getResources().getString(R.string.tpms_pressure_kgcm2));
        } else {
            mTpmsUnit.setText(getResources().getString(R.string.tpms_pressure_psi));
        }
    }
    /**
     * The callback is registered only when a sensor exists; onStop unregisters it.
     */
    public void notifyLiveTpmsOpen() {
        if (TpmsManagerService.sInstance.anySensorExist()) {
            mTpmsLayout.setVisibility(View.VISIBLE);
            TpmsManagerService.sInstance.registerCallBack(mTpmsValueCallback);
            initTpmsSetting();
        } else {
            mTpmsLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Called when the selected vehicle changes. It hides all four values and resets icons to
     * normal so the previous vehicle's readings don't linger until the new vehicle's data arrives.
     */
    public void notifyChangeTpmsVehicle() {
        mTextFLValue.setVisibility(View.INVISIBLE);
        mImageFL.setImageResource(R.drawable.ic_icon_live_tpms_normal);
        mTextFRValue.setVisibility(View.INVISIBLE);
        mImageFR.setImageResource(R.drawable.ic_icon_live_tpms_normal);
        mTextRLValue.setVisibility(View.INVISIBLE);
        mImageRL.setImageResource(R.drawable.ic_icon_live_tpms_normal);
        mTextRRValue.setVisibility(View.INVISIBLE);
        mImageRR.setImageResource(R.drawable.ic_icon_live_tpms_normal);
        initTpmsSetting();
    }
    /**
     * A unit change only needs the vehicle and label reloaded; each value is reformatted when its
     * next reading arrives.
     */
    public void notifyChangeTpmsUnit() {
        initTpmsSetting();
    }
    /**
     * End Tpms Functions Section.
     */


    @Override
    public void onClick(View v) {
        // Handles every button registered in setOnClickListener. While the device reports a camera
        // issue, any click only shows the quit dialog.
        if (DVRService.CURRENT_DVR_HAS_CAMERA_ISSUE) {
            AppDialog.showDialogQuit(getContext(), R.string.message_reconnect_failed);
            return;
        }
        switch (v.getId()) {
            case (R.id.capture_button):
                mPresenter.startOrStopCapture();
                break;
            case(R.id.validation_activity_btn):
                Intent autoTestIntent = new Intent(getActivity(), HttpApiValidationCategoryActivity.class);
                getActivity().startActivity(autoTestIntent);
                break;
            // The front and back radio buttons stop playback, show the loading view and send the
            // display-style command. The preview restarts one second later through the handler
            // whether or not the reply has arrived.
            case (R.id.front):
                RY24_CURRENT_CAM = RY24_FRONT_CAM;
                mPreview.stopPlaying();
                mShowLoadingViewHandler.sendEmptyMessage(SHOW_LOADING_VIEW);
                mRequestManager.request(ACTION_SWITCH_MAIN, HttpRequestCommand.setDisplayPreviewStyle(true));
                break;
            case (R.id.back):
                RY24_CURRENT_CAM = RY24_REAR_CAM;
                mPreview.stopPlaying();
                mShowLoadingViewHandler.sendEmptyMessage(SHOW_LOADING_VIEW);
                mRequestManager.request(ACTION_SWITCH_SUB, HttpRequestCommand.setDisplayPreviewStyle(false));
                break;
            // Replays the shutter sound with a fresh MediaPlayer. The previous one is released
            // first so players don't pile up across rapid clicks; create can return null, which is
            // checked before starting.
            case (R.id.shutter):
                if (stillCaptureStartBeep != null) {
                    stillCaptureStartBeep.release();
                }
                stillCaptureStartBeep = MediaPlayer.create(getContext(), R.raw.captureshutter02);
                if (stillCaptureStartBeep != null) {
                    stillCaptureStartBeep.start();
                }
                // The reply goes to requestFinish under ACTION_SNAPSHOT_RESPONSE, which may show a
                // toast and re-enable the shutter.
                mRequestManager.request(ACTION_SNAPSHOT_RESPONSE, HttpRequestCommand.getSnapShotMarkUrl(false, ""));
                // RY24 keeps the shutter disabled until requestFinish or requestFail re-enables
                // it. Other models re-enable it after a fixed 1000 ms, whatever the reply.
                if(DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    disableShutter();
                } else {
                    disableShutter(1000);
                }
                break;
            // Toggles between cameras. Non-RY24 models switch by HTTP command; RY24 needs no
            // command because the loading flow rebuilds NewPortraitPreview with the new
            // RY24_CURRENT_CAM. The button icon is updated right away in both cases.
            case (R.id.camera_change):
                if (RY24_CURRENT_CAM == RY24_FRONT_CAM) {
                    RY24_CURRENT_CAM = RY24_REAR_CAM;
                    mPreview.stopPlaying();
                    mShowLoadingViewHandler.sendEmptyMessage(SHOW_LOADING_VIEW);
                    if (DVRInitialCommunication.mDvrModel != DVRInitialCommunication.DVR_MODEL.RY24) {
                        mRequestManager.request(ACTION_SWITCH_SUB, HttpRequestCommand.setDisplayPreviewStyle(false));
                    }
                    mChangeCamera.setImageResource(R.drawable.ic_btn_live_back);
                } else {
                    RY24_CURRENT_CAM = RY24_FRONT_CAM;
                    mPreview.stopPlaying();
                    mShowLoadingViewHandler.sendEmptyMessage(SHOW_LOADING_VIEW);
                    if (DVRInitialCommunication.mDvrModel != DVRInitialCommunication.DVR_MODEL.RY24) {
                        mRequestManager.request(ACTION_SWITCH_MAIN, HttpRequestCommand.setDisplayPreviewStyle(true));
                    }
                    mChangeCamera.setImageResource(R.drawable.ic_btn_live_front);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, TAG + " onCreateView");
        // mUIHandler is created before initUI and mShowLoadingViewHandler after it. Calls into
        // either must therefore happen after onCreateView returns, as the layout and preview
        // callbacks do.
        mUIHandler = new MainLooperHandler();
        View v =
            inflater.inflate(R.layout.fragment_preview_portrait,container, false);
        initUI(v);
        setHasOptionsMenu(false);
        mPresenter = new PreviewPresenter(getActivity());
        mPresenter.setView(this);
        mPresenter.setPreviewStateListener(this);
        mShowLoadingViewHandler = new ShowLoadingViewHandler();
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mContext stays null until here; updateTireStatus checks for that.
        mContext = requireContext();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Lets the presenter push its current state into the views each time the fragment starts.
        mPresenter.initUI();
    }

    @Override
    public void onResume() {
        Log.d(TAG, TAG + " onResume");
        super.onResume();
        // Re-applies the recording state on every resume, from the static flag.
        changeRecordingStatus(mIsRecording);
        mPreview.startCheckingPlaying();
    }

    @Override
    public void onStop() {
        Log.d(TAG, TAG + " onStop");
        super.onStop();
        // Playback is stopped only if it is running. The TPMS callback is unregistered so sensor
        // data stops updating a stopped fragment.
        if(mPreview.isPlaying()){
            mPreview.stopPlaying();
        }
        if (mTpmsValueCallback != null) {
            TpmsManagerService.sInstance.unregisterCallBack(mTpmsValueCallback);
        }
    }

    /**
     * Removes every child of the preview layout, including an attached NewPortraitPreview.
     */
    public void releasePreviewAllViews() {
        if(null != mPreviewLayout){
            mPreviewLayout.removeAllViews();
        }
    }

    /**
     * Starts the loading, delayed start and hide sequence of ShowLoadingViewHandler.
     */
    public void reInitPreviewView(){
        mShowLoadingViewHandler.sendEmptyMessage(SHOW_LOADING_VIEW);
    }

    /**
     * Covers the preview area with the black layout until hideBlackScreen is called.
     */
    public void showBlackScreenToHideVLC() {
        mBlackLayout.setVisibility(View.VISIBLE);
    }

    public void hideBlackScreen() {
        mBlackLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, TAG + " onDestroy");
        // Releases the shutter-sound player and nulls it so a later release in onClick doesn't hit
        // a released instance.
        if (stillCaptureStartBeep != null) {
            stillCaptureStartBeep.release();
            stillCaptureStartBeep = null;
        }
        if (mPresenter != null) {
            mPresenter.releaseBeeps();
        }
        super.onDestroy();
    }

    @Override
    public void setPreviewVisibility(int visibility) {
        mPreview.setVisibility(visibility);
    }

    @Override
    public void setWbStatusVisibility(int visibility) {
        mWhiteBalanceImg.setVisibility(visibility);
    }

    @Override
    public void setBurstStatusVisibility(int visibility) {
        mBurstImg.setVisibility(visibility);
    }

    @Override
    public void setWifiStatusVisibility(int visibility) {
        mWifiStrengthImg.setVisibility(visibility);
    }

    @Override
    public void setWifiIcon(int resId) {
        mWifiStrengthImg.setBackgroundResource(resId);
    }

    @Override
    public void setBatteryStatusVisibility(int visibility) {
        mBatteryStatusImg.setVisibility(visibility);
    }

    @Override
    public void setBatteryIcon(int resId) {
        mBatteryStatusImg.setBackgroundResource(resId);
    }

    @Override
    public void settimeLapseModeVisibility(int visibility) {
        mTimeLapseImg.setVisibility(visibility);
    }

    @Override
    public void settimeLapseModeIcon(int resId) {
        mTimeLapseImg.setBackgroundResource(resId);
    }

    @Override
    public void setSlowMotionVisibility(int visibility) {
        mSlowMotionImg.setVisibility(visibility);
    }

    @Override
    public void setCarModeVisibility(int visibility) {
        mCarModeImg.setVisibility(visibility);
    }

    @Override
    public void setRecordingTimeVisibility(int visibility) {
        mRecordingTv.setVisibility(visibility);
    }

    @Override
    public void setCaptureBtnBackgroundResource(final int resId) {
        // Unlike the other setters, which touch their view directly, this one applies the change
        // through mUIHandler.runOnUiThread.
        mUIHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStartCaptureBtn.setImageResource(resId);
            }
        });
    }

    @Override
    public void setRecordingTime(String recordingTime) {
        mRecordingTv.setText(recordingTime);
    }

    @Override
    public void setBurstStatusIcon(int resId) {
        mBurstImg.setBackgroundResource(resId);
    }

    @Override
    public void setWbStatusIcon(int resId) {
        mWhiteBalanceImg.setBackgroundResource(resId);
    }

    @Override
    public void setUpsideVisibility(int visibility) {
        // Drives the same mCarModeImg as setCarModeVisibility, so whichever of the two is called
        // last decides its visibility.
        mCarModeImg.setVisibility(visibility);
    }

    @Override
    public void startMPreview() {
        Log.e(TAG,"startMPreview!!!!");

        // Makes the PortraitPreview visible first. On RY24 the rebuild in initRY24Preview hides it
        // again.
        if (mPreview.getVisibility() != View.VISIBLE) {
            mPreview.setVisibility(View.VISIBLE);
        }
        // Nothing starts until DVRService reports that initial communication succeeded. RY24 goes
        // through the loading flow; other models start playing at once.
        if (DVRService.DVR_INITIAL_COMMUNICATION_SUCCESS) {
            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                reInitPreviewView();
            } else {
                mPreview.startPlaying();
            }
        }
    }

    @Override
    public void requestFinish(int requestAction, String responseMsg) {
        Log.d(TAG, "http requestFinish action = " + requestAction + ", response = " + responseMsg);
        // Sorts HTTP replies by the request code they were sent with. ACTION_SWITCH_MAIN and
        // ACTION_SWITCH_SUB replies are only logged.
        if (ACTION_GET_DISPLAY_CAMERA == requestAction) {
            getDisplayCameraResponse(responseMsg);
        } else if (requestAction == ACTION_SNAPSHOT_RESPONSE) {
            HttpResponseCommand httpResponseCommand = new HttpResponseCommand(responseMsg);
            String snapshotResponse = httpResponseCommand.getSnapShotMarkSuccess();
            // A "02" reply shows the busy toast and re-arms the shutter for 2000 ms, cancelling
            // any pending re-enable. It returns before the error-type check.
            if (snapshotResponse.equals("02")) {
                MyToast.show(getActivity(), R.string.snapshot_busy);
                disableShutter(2000);
                return;
            } else if ((snapshotResponse.equals("01") || snapshotResponse.equals("00")) && DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                enableShutter(500);
            }
            // Maps the failure type to a toast; types not listed show nothing.
            String snapShotMarkFailingErrorType = httpResponseCommand.getSnapShotMarkFailingErrorType();
            switch (snapShotMarkFailingErrorType) {
                case "01":
                    MyToast.show(getActivity(), R.string.sd_is_not_ready);
                    break;
                case "02":
                case "05":
                case "06":
                    MyToast.show(getActivity(), R.string.snapshot_error);
                    break;
                case "03":
                    MyToast.show(getActivity(),  R.string.dialog_sd_card_is_full);
                    break;
                case "04":
                    MyToast.show(getActivity(), R.string.sd_error_files_too_many);
                    break;
            }
        }
    }


    @Override
    public void requestFail(int requestAction, String msg) {
        Log.d(TAG, "http requestFinish action = " + requestAction + ", errMsg = " + msg);
        // Only a failed RY24 snapshot is handled, with an error toast and a 500 ms re-enable;
        // failures of other requests are only logged.
        if (requestAction == ACTION_SNAPSHOT_RESPONSE && DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            MyToast.show(getActivity(), R.string.snapshot_error);
            enableShutter(500);
        }
    }

    /**
     * Parses the display-camera reply: the first character is dropped and the rest is cut into
     * two-character fields. Field 4 selects the camera: "00" means front, anything else rear.
     */
    public void getDisplayCameraResponse(String responseMsg) {
        Log.d(TAG, "getDisplayCameraResponse, response = " + responseMsg);
        // Has five slots, one per pair, so the trimmed reply fits up to ten characters. Field 4
        // must be filled, so at least ten characters are needed.
        String response[] = new String[5];

        responseMsg = responseMsg.substring(1);

        // Example: reply "Xaabbccdd01" becomes "aabbccdd01", giving fields
        // {"aa","bb","cc","dd","01"}. Field 4 is "01", so the back button is checked and the rear
        // camera is selected.
        for (int i = 0; i < (responseMsg.length() / 2); i++)
            response[i] = responseMsg.substring(i * 2, (i + 1) * 2);

        // Only "00" and "01" check a radio button; any other value leaves both unchecked but still
        // selects the rear camera below.
        mFrontCamera.setChecked("00".equals(response[4]));
        mBackCamera.setChecked("01".equals(response[4]));

        if (response[4].equals("00")) {
            RY24_CURRENT_CAM = RY24_FRONT_CAM;
            mChangeCamera.setImageResource(R.drawable.ic_btn_live_front);
        } else{
            RY24_CURRENT_CAM = RY24_REAR_CAM;
            mChangeCamera.setImageResource(R.drawable.ic_btn_live_back);
        }
    }

    @Override
    public void stopMPreview() {
        if (mPreview != null) {
            mPreview.stopPlaying();
        }
    }

    @Override
    public void setCaptureBtnEnability(boolean enabled) {
        mStartCaptureBtn.setEnabled(enabled);
    }

    @Override
    public void showZoomView() {
        mZoomView.startDisplay();
    }

    @Override
    public void setMaxZoomRate(int rate) {
        mZoomView.setMaxValue(rate);
    }

    @Override
    public int getZoomViewProgress() {
        return mZoomView.getProgress();
    }

    @Override
    public int getZoomViewMaxZoomRate() {
        // Returns the class constant ZoomView.MAX_VALUE; the rate passed to setMaxZoomRate goes to
        // the view instance's setMaxValue.
        return ZoomView.MAX_VALUE;
    }

    @Override
    public void updateZoomViewProgress(int progress) {
        mZoomView.updateZoomBarValue(progress);
    }

    @Override
    public void setSettingMenuListAdapter(SettingListAdapter settingListAdapter) {
        mSettingList.setAdapter(settingListAdapter);
    }

    @Override
    public int getSetupMainMenuVisibility() {
        return mSettingList.getVisibility();
    }

    @Override
    public void setSetupMainMenuVisibility(int visibility) {
        // Hides the activity's back arrow whatever visibility is passed.
        MainActivity.setBackArrowVisible(false);
        mSettingList.setVisibility(visibility);
    }

    @Override
    public void setSupportPreviewTxvVisibility(int visibility) {
        mNotSupportPreviewTv.setVisibility(visibility);
    }

    @Override
    public void setPvModeBtnBackgroundResource(int resId) {
        mPVImg.setImageResource(resId);
    }

    @Override
    public void showPopupWindow(int mode) {
        if (pvModePopupWindow != null) {
            int height = SystemInfo.getMetrics().heightPixels;
            int pvModePopupWindowHeight = contentView.getHeight();
            // The content has height 0 until the popup has been shown and measured, so five times
            // the mode button's height is used as an estimate.
            if (pvModePopupWindowHeight == 0) {
                pvModePopupWindowHeight = mPVImg.getHeight() * 5;
            }
            // The negative y offset moves the drop-down above the button: with a 48 px button and
            // an unmeasured popup, the offset is -(48 + 240) = -288.
            pvModePopupWindow.showAsDropDown(mPVImg, 0, -mPVImg.getHeight() - pvModePopupWindowHeight);
        }
    }

    @Override
    public void setTimepLapseRadioBtnVisibility(int visibility) {
        timepLapseRadioBtn.setVisibility(visibility);
    }

    @Override
    public void setCaptureRadioBtnVisibility(int visibility) {
        captureRadioBtn.setVisibility(visibility);
    }

    @Override
    public void setVideoRadioBtnVisibility(int visibility) {
        videoRadioBtn.setVisibility(visibility);
    }

    @Override
    public void setTimepLapseRadioChecked(boolean isChecked) {
        timepLapseRadioBtn.setChecked(isChecked);
    }

    @Override
    public void setCaptureRadioBtnChecked(boolean isChecked) {
        captureRadioBtn.setChecked(isChecked);
    }

    @Override
    public void setVideoRadioBtnChecked(boolean isChecked) {
        videoRadioBtn.setChecked(isChecked);
    }

    @Override
    public void dismissPopupWindow() {
        if (pvModePopupWindow != null && pvModePopupWindow.isShowing()) {
            pvModePopupWindow.dismiss();
        }
    }

    @Override
    public void setCameraSwitchLayoutVisibility(int visibility) {
        mCameraSwitchBtn.setVisibility(visibility);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_preview,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint({"NonConstantResourceId", "InflateParams"})
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPreviewModeChanged(int previewMode) {
    }

    @Override
    public void onPauseFragment() {
        // Runs when the pager leaves this page; a camera issue only shows the quit dialog and
        // stops there.
        if (DVRService.CURRENT_DVR_HAS_CAMERA_ISSUE)  {
            AppDialog.showDialogQuit(getContext(), R.string.message_reconnect_failed);
            return;
        }
        // Closes the settings list so it isn't left open on return.
        if (getSetupMainMenuVisibility() == View.VISIBLE) {
            setSetupMainMenuVisibility(View.GONE);
        }
        if (mUIHandler != null) {
            mUIHandler.removeCallbacks(null);
        }
    }

    @Override
    public void changeRecordingStatus(boolean visibility) {
        Log.d(TAG, "changeRecordingStatus visible= " + visibility);
        // Returns early when the recording label already matches, so icons are only reset on an
        // actual change.
        int visible = visibility ? View.VISIBLE : View.GONE;
        if (mRecordingStateTv.getVisibility() == visible) {
            return;
        }
        mRecordingStateTv.setVisibility(visible);
        // The shutter is shown only while recording; the capture button shows pause while
        // recording and the record icon otherwise.
        mShutter.setVisibility(visible);
        if (visibility) {
            mStartCaptureBtn.setImageResource(R.drawable.ic_icon_pause);
        } else {
            mStartCaptureBtn.setImageResource(R.drawable.ic_icon_recording);
        }
    }

    @Override
    public void onResumeFragment() {
        // Unlike onPauseFragment, the dialog here doesn't end the method, since nothing follows.
        if (DVRService.CURRENT_DVR_HAS_CAMERA_ISSUE) {
            AppDialog.showDialogQuit(getContext(), R.string.message_reconnect_failed);
        }
    }

    /**
     * These PreviewView callbacks, through setDecodeTimeLayoutVisibility, are left empty, so
     * presenter calls to them change nothing on this screen.
     */
    @Override
    public void setDelayCaptureTextTime(String time) {

    }

    @Override
    public void setDelayCaptureLayoutVisibility(int visibility) {

    }

    @Override
    public void setYouTubeLiveLayoutVisibility(int visible) {

    }

    @Override
    public void setYouTubeBtnTxv(int resId) {

    }

    @Override
    public void setBackBtnVisibility(boolean visible) {
    }

    @Override
    public void setSettingBtnVisible(boolean visible) {
    }

    @Override
    public void setActionBarTitle(int titleRes) {
    }

    @Override
    public void setPreviewInfo(String info) {

    }

    @Override
    public void setDecodeTimeTxv(String decodeTime) {

    }

    @Override
    public void setDecodeInfo(String info) {

    }

    @Override
    public void setAutoDownloadBitmap(Bitmap bitmap) {

    }

    @Override
    public void setAutoDownloadVisibility(int visibility) {

    }

    @Override
    public void setOnDecodeTimeListener(OnDecodeTimeListener listener) {

    }

    @Override
    public void setDecodeTimeLayoutVisibility(int visibility) {

    }

    public void onReConnected() {
        Log.d(TAG, "onReConnected");
        // mRequestManager is created in initUI, so a reconnect before the view exists does
        // nothing.
        if (mRequestManager == null) {
            return;
        }
        // Non-RY24 models re-read the displayed camera and restart playback; RY24 does neither
        // here.
        if (DVRInitialCommunication.mDvrModel != DVRInitialCommunication.DVR_MODEL.RY24) {
            mRequestManager.request(ACTION_GET_DISPLAY_CAMERA, HttpRequestCommand.getDisplayCamera());
            mPreview.restartPlaying();
        }
        // The recording indicator follows DVRService.CURRENT_DVR_MODE being "11", the same test
        // used to initialise mIsRecording.
        if (DVRService.CURRENT_DVR_MODE.equals("11")) {
            changeRecordingStatus(true);
        } else {
            changeRecordingStatus(false);
        }
    }

    /*
    * Shutter Disable Action
    * */
    private void disableShutter(int type) {
        // Disables the shutter and re-enables it after type milliseconds. Removing the pending
        // runnable first means a new call restarts the timer: a 1000 ms disable at t=0 followed by
        // a busy reply at t=200 re-enables at t=2200.
        mShutter.setEnabled(false);
        mShutter.setImageResource(R.drawable.ic_icon_shutter_disable);
        mEnableShutterHandler.removeCallbacks(mEnableShutterRunnable);
        mEnableShutterHandler.postDelayed(mEnableShutterRunnable, type);
    }

    /**
     * Leaves the shutter disabled with no timer; only enableShutter or a later timed disable turns
     * it back on.
     */
    private void disableShutter() {
        mShutter.setEnabled(false);
        mShutter.setImageResource(R.drawable.ic_icon_shutter_disable);
    }

    private void enableShutter(int type) {
        // Cancels any pending re-enable and schedules one after type milliseconds, without
        // touching the current enabled state.
        mEnableShutterHandler.removeCallbacks(mEnableShutterRunnable);
        mEnableShutterHandler.postDelayed(mEnableShutterRunnable, type);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged, Live, newConfig = " + newConfig);
        // Acts only while the live page (pager position 0) is current; then the preview is stopped
        // and the flag makes the global layout listener restart it after the new layout.
        if (MainActivity.getViewPageCurrentPosition() == 0) {
            stopMPreview();
            mOnConfigurationChanged = true;
            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                // The RY24 NewPortraitPreview is removed here because the rotate message rebuilds
                // it with initRY24Preview(false), which doesn't clear the layout itself.
                mPreviewLayout.removeAllViews();
            }
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { /*横屏*/
                mChangeCamera.setVisibility(View.GONE);
                mStartCaptureBtn.setVisibility(View.GONE);
                mShutter.setVisibility(View.GONE);
                // The portrait height is saved before the params are replaced with full-screen
                // ones, so the portrait branch can restore it.
                mPreviewVerticalHeight = mPreviewLayout.getLayoutParams().height;
                Log.d(TAG, "onConfigurationChanged, Live, params.height = " + mPreviewVerticalHeight);
                mPreviewLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
                mLoadingLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else { /*竖屏*/
                mChangeCamera.setVisibility(View.VISIBLE);
                mStartCaptureBtn.setVisibility(View.VISIBLE);
                // The shutter returns only while mIsRecording is set, matching
                // changeRecordingStatus.
                if (mIsRecording) {
                    mShutter.setVisibility(View.VISIBLE);
                } else {
                    mShutter.setVisibility(View.GONE);
                }
                // Rebuilds the portrait constraints, with the preview between the two guidelines
                // and pinned to the parent's sides, since the landscape params replaced the
                // layout's originals.
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mPreviewVerticalHeight);
                params.topToTop = mPreviewGuideLineTop.getId();
                params.bottomToTop = mPreviewGuideLineBottom.getId();
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                params.horizontalBias = 1;
                params.verticalBias = 0;
                mPreviewLayout.setLayoutParams(params);
                // The loading layout is pinned to the preview layout on all four sides at the same
                // height, so it covers exactly the preview.
                ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mPreviewVerticalHeight);
                p.topToTop = mPreviewLayout.getId();
                p.bottomToBottom = mPreviewLayout.getId();
                p.startToStart = mPreviewLayout.getId();
                p.endToEnd = mPreviewLayout.getId();
                mLoadingLayout.setLayoutParams(p);
            }
        }
    }


    /**
     * Message codes for ShowLoadingViewHandler.
     */
    private final static int SHOW_LOADING_VIEW = 0;
    private final static int SHOW_PREVIEW = 1;
    private final static int MSG_HIDE_LOADING_VIEW = 2;
    private final static int MSG_SHOW_PREVIEW_RY24_ROTATE = 3;
    /**
     * Current shutter-sound player; replaced on each shutter click and released in onDestroy.
     */
    private MediaPlayer stillCaptureStartBeep;
    /**
     * Runs the preview restart sequence on the thread that creates it (onCreateView).
     * SHOW_LOADING_VIEW blocks the camera buttons and queues SHOW_PREVIEW; SHOW_PREVIEW starts the
     * preview; MSG_HIDE_LOADING_VIEW unblocks the buttons.
     */
    private class ShowLoadingViewHandler extends Handler {
        /**
         * Delays in milliseconds: loading view to preview start, and preview start to hiding the
         * loading view for non-RY24 models.
         */
        public static final int LOADING_VIEW_PERIOD = 1000;
        public static final int LOADING_VIEW_DISABLE_TIME = 500;

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case SHOW_PREVIEW:
                    Log.d(TAG, "show preview");
                    // RY24 clears the layout and builds a new preview; its callback sends
                    // MSG_HIDE_LOADING_VIEW when the video shows or stops.
                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                        mPreviewLayout.removeAllViews();
                        initRY24Preview(false);
                    } else {
                        mPreview.startPlaying();
                        // Non-RY24 models get no such callback, so the loading view is hidden on a
                        // fixed 500 ms timer.
                        sendEmptyMessageDelayed(MSG_HIDE_LOADING_VIEW, LOADING_VIEW_DISABLE_TIME);
                    }
                    break;
                // The camera controls stay unclickable from here until MSG_HIDE_LOADING_VIEW, so a
                // second switch can't start a second sequence.
                case SHOW_LOADING_VIEW:
                    Log.d(TAG, "show loading view");
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mFrontCamera.setClickable(false);
                    mBackCamera.setClickable(false);
                    mChangeCamera.setClickable(false);
                    sendEmptyMessageDelayed(SHOW_PREVIEW, LOADING_VIEW_PERIOD);
                    break;
                case MSG_HIDE_LOADING_VIEW:
                    Log.d(TAG, "hide loading view");
                    mFrontCamera.setClickable(true);
                    mBackCamera.setClickable(true);
                    mChangeCamera.setClickable(true);
                    mLoadingLayout.setVisibility(View.GONE);
                    break;
                // Rotation path: rebuilds the RY24 preview without showing the loading view or
                // blocking the camera buttons.
                case MSG_SHOW_PREVIEW_RY24_ROTATE:
                    Log.d(TAG, "show preview 24 for rotate");
                    initRY24Preview(false);
                    break;
            }
        }
    }

    /**
     * Gesture callbacks with default double-tap handling.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event, which the detector needs before it will report
            // later taps such as a double tap.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }
    }
}
