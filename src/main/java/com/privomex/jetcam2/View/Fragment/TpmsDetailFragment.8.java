package com.privomex.jetcam2.View.Fragment;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.Tpms.TpmsTireInfoView;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

/**
 * Detail screen for one vehicle's four tires, including a mode where the user picks two tires to
 * swap and the matching exchange line is highlighted.
 */
public class TpmsDetailFragment extends Fragment implements FragmentLifecycle
{
    private String TAG = this.getClass().getSimpleName();

    private TpmsTireInfoView mTpmsTireInfoViewFL;
    private TpmsTireInfoView mTpmsTireInfoViewFR;
    private TpmsTireInfoView mTpmsTireInfoViewRL;
    private TpmsTireInfoView mTpmsTireInfoViewRR;
    private ImageView mImageTireChangeTop, mImageTireChangeBottom, mImageTireChangeRight, mImageTireChangeLeft, mImageTireChangeCenter;
    private TextView mChangeTireCommand;

    private RelativeLayout mPdfLayout;

    /**
     * Group codes passed to updateChangeLine; any other value, such as -1, draws no highlighted
     * line.
     */
    public static int TIRE_EXCHANGE_TOP = 0;
    public static int TIRE_EXCHANGE_BOTTOM = 1;
    public static int TIRE_EXCHANGE_LEFT = 2;
    public static int TIRE_EXCHANGE_RIGHT = 3;
    public static int TIRE_EXCHANGE_FL_RR = 4;
    public static int TIRE_EXCHANGE_FR_RL = 5;

    private boolean mIsExChangeTire = false;
    /**
     * Set to a diagonal group code only when a diagonal pair is selected; reset to 0 on every
     * selection update.
     */
    private int mTireChangeCenterPosition = 0;
    private TpmsVehicleData mCurrentTpmsVehicle;

    public boolean isExChangeTireMode(){return mIsExChangeTire;}

    /**
     * Maps the current tire selection to one exchange line. Pairs are checked in a fixed order and
     * the first match wins, so with three or four tires selected the top pair beats the bottom
     * pair, which beats the sides, which beat the diagonals.
     */
    private void updateViewToChangeTire(){
        Log.d(TAG, "updateViewToChangeTire, mTpmsTireInfoViewFL.isSelectToChange() = " + mTpmsTireInfoViewFL.isSelectToChange());
        Log.d(TAG, "updateViewToChangeTire, mTpmsTireInfoViewFR.isSelectToChange() = " + mTpmsTireInfoViewFR.isSelectToChange());
        Log.d(TAG, "updateViewToChangeTire, mTpmsTireInfoViewRL.isSelectToChange() = " + mTpmsTireInfoViewRL.isSelectToChange());
        Log.d(TAG, "updateViewToChangeTire, mTpmsTireInfoViewRR.isSelectToChange() = " + mTpmsTireInfoViewRR.isSelectToChange());
        // Reset before matching so a diagonal code from an earlier selection does not survive a
        // non-diagonal one.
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
            // Fewer than two tires selected reaches here and clears every line.
            updateChangeLine(-1);
        }
    }

    /**
     * Posts to the TextView's queue, so the text changes after the current UI task finishes, not
     * during it.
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
     * Exactly one of the five exchange images gets its enabled drawable and is clickable. The
     * other four are reset every time, so a line highlighted by an earlier selection never stays
     * active.
     */
    private void updateChangeLine(final int group){
        Log.d(TAG, "updateChangeLine, group = " + group);
        // Drawables and clickability must change on the UI thread, since selection updates may
        // arrive from elsewhere.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Assumes two tires are selected. The no-match branch below posts false
                // afterwards, and the later post runs last, so the one-tire prompt is what stays
                // on screen.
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
     * Redraws each tire after a swap and reads its sensor id again from the service by position. A
     * sensor moved by the exchange then shows under its new wheel.
     */
    private void updateChangeTireResult(){
        // Positions: 0 = FL, 1 = FR, 2 = RL, 3 = RR
        mTpmsTireInfoViewFL.setupTireChangeView(mTpmsTireInfoViewFL.isSelectToChange());
        // vehicleId is stored as a string, but the service is keyed by long. Long.parseLong throws
        // NumberFormatException if vehicleId is not a decimal number.
        mTpmsTireInfoViewFL.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0));

        mTpmsTireInfoViewFR.setupTireChangeView(mTpmsTireInfoViewFR.isSelectToChange());
        mTpmsTireInfoViewFR.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 1));

        mTpmsTireInfoViewRL.setupTireChangeView(mTpmsTireInfoViewRL.isSelectToChange());
        mTpmsTireInfoViewRL.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 2));

        mTpmsTireInfoViewRR.setupTireChangeView(mTpmsTireInfoViewRR.isSelectToChange());
        mTpmsTireInfoViewRR.setSensorIdText(TpmsManagerService.sInstance.getVehiclePosSensorId(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 3));

        // Paused notifications are cancelled before the status is rebuilt, so alerts come from the
        // new sensor-to-position mapping.
        TpmsManagerService.sInstance.cancelAllNotificationPause();
        TpmsManagerService.sInstance.updateNotificationTiresStatus(mCurrentTpmsVehicle.vehicleId);
    }

    /**
     * Only VISIBLE counts as showing; both INVISIBLE and GONE return false.
     */
    public boolean isPDFShowing(){return mPdfLayout.getVisibility() == View.VISIBLE;}

    public void closePDFView(){showTPMSPdf(false);}

    /**
     * The new unit is saved in the service first, so the data list reloaded next already carries
     * it. Then the values, the unit selector and both range settings are redrawn in that unit.
     */
    private void setupTemperatureUnit(int unit){
        Log.d(TAG, "setupTemperatureUnit, unit = " + unit);
        TpmsManagerService.sInstance.updateVehicleTemperatureUnit(Long.parseLong(mCurrentTpmsVehicle.vehicleId), unit);
        updateVehicleDataList(false, false);
        updateViewTemperatureValue(unit);
        updateUnitSettingView();
        // Both range settings, false and true, are refreshed so neither keeps numbers in the old
        // unit.
        updateTireTemperatureRange(false, unit);
        updateTireTemperatureRange(true, unit);
    }

    /**
     * Same order as setupTemperatureUnit: save to the service, reload, redraw, then refresh both
     * ranges. It ends by calling notifyChangeUnit.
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
}
