package com.privomex.jetcam2.View.Fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.Tpms.TpmsTireInfoView;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.ArrayList;

public class TpmsDetailFragment extends Fragment implements FragmentLifecycle {

    private ImageView mImageCar;
    private TpmsVehicleData mCurrentTpmsVehicle; // 현재 선택된 차량 데이터
    private ArrayList<TpmsVehicleData> mTpmsVehicleData;
    private ImageView mImageSetting;
    private ImageView mImageMute;
    private ImageView mImageAddVehicle;
    private TextView mTpmsPageTitle;

    private TextView mChangeTireCommand;
    private ImageView mTpmsCloseChangeTire;

    private TpmsTireInfoView mTpmsTireInfoViewFL;
    private TpmsTireInfoView mTpmsTireInfoViewFR;
    private TpmsTireInfoView mTpmsTireInfoViewRL;
    private TpmsTireInfoView mTpmsTireInfoViewRR;

    /**
     * The branches for tires 1 to 3 in checkTireList use the literals 1 and 2 instead of these
     * fields, so both must keep these values.
     */
    private static int CHANGE_TIRE_SELECT_ONE = 1;
    private static int CHANGE_TIRE_SELECT_TWO = 2;
    /**
     * Number of tires currently marked for swapping, from 0 to 2.
     */
    private int mChangeTireCount = 0;
    private ImageView mImageTireChangeTop;
    private ImageView mImageTireChangeBottom;
    private ImageView mImageTireChangeRight;
    private ImageView mImageTireChangeLeft;
    private ImageView mImageTireChangeCenter;
    private Guideline mGuideVer25, mGuideVer35, mGuideVer65, mGuideVer75;
    private Guideline mGuideHor15, mGuideHor20, mGuideHor55, mGuideHor90;
    private boolean isDome = false;
    /**
     * True while the swap screen is shown. Set by initInfoViewChangeTire and cleared by
     * initInfoView.
     */
    private boolean mIsExChangeTire = false;

    /**
     * Restores the normal monitoring screen. The header icons come back, swap controls and guide
     * lines are hidden, and all four tires return to the normal layout. Each tire's panel is then
     * chosen from the vehicle's sensor state.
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
        setupViewChangeGuideLine(false, 0);
        setupViewChangeGuideLine(false, 1);
        setupViewChangeGuideLine(false, 2);
        setupViewChangeGuideLine(false, 3);

        initVehicleListAddDelete();
        // With isDome set, every tire shows values, and neither units nor sensor state are read
        // from a vehicle.
        if(isDome){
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

            // Sensor state is read per position index, 0 to 3 being FL, FR, RL, RR. vehicleId must
            // parse as a long, or Long.parseLong throws NumberFormatException.
            if (TpmsManagerService.sInstance.getVehiclePosSensorExist(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0)) {
                mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                mTpmsTireInfoViewFL.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0));
                // Handler codes end in the position index plus one: 1011, 1021 and 1031 belong to
                // FL, the codes ending in 2 to FR, in 3 to RL, and in 4 to RR. Pending 1011 and
                // 1021 for this tire are removed first, so an earlier one cannot run after the
                // message sent below.
                mDataTypeHandler.removeMessages(1011);
                mDataTypeHandler.removeMessages(1021);
                if (TpmsManagerService.sInstance.getVehicleSensorWork(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0)) {
                    mDataTypeHandler.sendEmptyMessage(1031);
                } else {
                    mDataTypeHandler.sendEmptyMessage(1011);
                }
            } else {
                // With no sensor at this position, its pending messages are cancelled so no status
                // update lands on a tire that now shows the add-sensor prompt.
                mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
                mTpmsTireInfoViewFL.setSensorIdText("");
                mDataTypeHandler.removeMessages(1011);
                mDataTypeHandler.removeMessages(1021);
            }

            if (TpmsManagerService.sInstance.getVehiclePosSensorExist(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 1)) {
                mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                mTpmsTireInfoViewFR.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 1));
                mDataTypeHandler.removeMessages(1012);
                mDataTypeHandler.removeMessages(1022);
                if (TpmsManagerService.sInstance.getVehicleSensorWork(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 1)) {
                    mDataTypeHandler.sendEmptyMessage(1032);
                } else {
                    mDataTypeHandler.sendEmptyMessage(1012);
                }
            } else {
                mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
                mTpmsTireInfoViewFR.setSensorIdText("");
                mDataTypeHandler.removeMessages(1012);
                mDataTypeHandler.removeMessages(1022);
            }

            if (TpmsManagerService.sInstance.getVehiclePosSensorExist(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 2)) {
                mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                mTpmsTireInfoViewRL.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 2));
                mDataTypeHandler.removeMessages(1013);
                mDataTypeHandler.removeMessages(1023);
                if (TpmsManagerService.sInstance.getVehicleSensorWork(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 2)) {
                    mDataTypeHandler.sendEmptyMessage(1033);
                } else {
                    mDataTypeHandler.sendEmptyMessage(1013);
                }
            } else {
                mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
                mTpmsTireInfoViewRL.setSensorIdText("");
                mDataTypeHandler.removeMessages(1013);
                mDataTypeHandler.removeMessages(1023);
            }

            if (TpmsManagerService.sInstance.getVehiclePosSensorExist(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 3)) {
                mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                mTpmsTireInfoViewRR.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 3));
                mDataTypeHandler.removeMessages(1014);
                mDataTypeHandler.removeMessages(1024);
                if (TpmsManagerService.sInstance.getVehicleSensorWork(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 3)) {
                    mDataTypeHandler.sendEmptyMessage(1034);
                } else {
                    mDataTypeHandler.sendEmptyMessage(1014);
                }
            } else {
                mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
                mTpmsTireInfoViewRR.setSensorIdText("");
                mDataTypeHandler.removeMessages(1014);
                mDataTypeHandler.removeMessages(1024);
            }
        } else {
            mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
            mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
            mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);
            mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_ADD_SENSOR);

            mTpmsTireInfoViewFL.setSensorIdText("");
            mTpmsTireInfoViewFR.setSensorIdText("");
            mTpmsTireInfoViewRL.setSensorIdText("");
            mTpmsTireInfoViewRR.setSensorIdText("");
        }
        updateUnitSettingView();
    }

    /**
     * Switches to the tire-swap screen. position is the tire that opened it and starts
     * pre-selected, which is why the count starts at CHANGE_TIRE_SELECT_ONE. Only the index equal
     * to position gets true below, so it is expected to be 0 to 3.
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
     * Places one tire panel. isChage true selects the swap layout and false the normal one.
     * position 0 to 3 is FL, FR, RL, RR, and any other value changes nothing. A fresh LayoutParams
     * is built on every call, so any constraint not set here is dropped from the view.
     */
    public void setupViewChangeGuideLine(boolean isChage, int position) {
        if(isChage) {
            // Swap layout: width fills its constraints and height wraps content. The front and
            // rear panels on each side are tied to each other vertically, between mGuideHor15 and
            // the parent bottom. They are kept outside mGuideVer25 on the left and mGuideVer75 on
            // the right.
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
            // Normal layout: both sizes are 0, so each panel fills a cell bounded by guidelines.
            // The front row sits between mGuideHor20 and mGuideHor55, the rear row between
            // mGuideHor55 and mGuideHor90. The left column runs up to mGuideVer35 and the right
            // column from mGuideVer65.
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
     * The five swap guide images are shown only on the swap screen.
     */
    private void showHideChangeLine(boolean isShow) {
        mImageTireChangeTop.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mImageTireChangeBottom.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mImageTireChangeRight.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mImageTireChangeLeft.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mImageTireChangeCenter.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles a tap on a tire in the swap screen. tireId uses the same 0 to 3 order as the layout
     * positions. mChangeTireCount must equal the number of tire views whose isSelectToChange() is
     * true, and it stays between 0 and 2. Below two selected, a tap toggles that tire. At two,
     * tapping a selected tire deselects it, and tapping an unselected one starts over with only
     * that tire selected. Example: FL selected (count 1), tap RR gives 2, then tap RL gives 1 with
     * only RL selected. Any other tireId changes nothing but still refreshes the view.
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
        updateViewToChangeTire();
    }

}
