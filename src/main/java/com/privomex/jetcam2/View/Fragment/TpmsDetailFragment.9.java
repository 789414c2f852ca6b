package com.privomex.jetcam2.View.Fragment;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.material.slider.RangeSlider;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tpms.SensorDataFromBLE;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.Tpms.TpmsTireInfoView;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.ArrayList;

public class TpmsDetailFragment extends Fragment implements FragmentLifecycle {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = this.getClass().getSimpleName();

    // default definition
    public static int TIRE_LIST_FRONT = 0;
    /**
     * These are the fixed slider bounds applied by updatePressureLimitByUnit.
     */
    public static float PRESSURE_LIMIT_UPPER = 638f;
    public static float PRESSURE_LIMIT_LOWER = 1f;

    private int mCurrentTirePosition = 0;
    /**
     * Static, so the selected vehicle index is shared by every instance of this fragment and
     * survives the fragment being recreated. It must stay below the size of mTpmsVehicleData, or
     * the get in updateCurrentVehicleData throws IndexOutOfBoundsException.
     */
    private static int mCurrentVehiclePosition = 0;
    private float mCurrentPressureUpper = 100;
    private float mCurrentPressureLower = 0;
    private boolean mIsExChangeTire = false;
    /**
     * Starts on the front tires. leaveTpmsPage sets it back to front.
     */
    private int CURRENT_TIRE_FRONT_REAR = TIRE_LIST_FRONT;

    private RelativeLayout mTpmsBottomLayout;
    private TextView mTextVehicleName;
    private Button mBtnUnitKpa;
    private Button mBtnUnitBar;
    private Button mBtnUnitPsi;
    private Button mBtnUnitF;
    private Button mBtnUnitC;
    private Button mBtnUnitKgCm2;
    private EditText mEditVehicleName;
    private RangeSlider mSeekBarPressure;
    private RelativeLayout mTireStatusLayout;
    private ImageView mTireStatusFL;
    private ImageView mTireStatusFR;
    private ImageView mTireStatusRL;
    private ImageView mTireStatusRR;

    private TpmsTireInfoView mTpmsTireInfoViewFL;
    private TpmsTireInfoView mTpmsTireInfoViewFR;
    private TpmsTireInfoView mTpmsTireInfoViewRL;
    private TpmsTireInfoView mTpmsTireInfoViewRR;
    private ArrayList<TpmsVehicleData> mTpmsVehicleData;

    private SensorDataFromBLE mCurrentSensorDataFL = null;
    private SensorDataFromBLE mCurrentSensorDataFR = null;
    private SensorDataFromBLE mCurrentSensorDataRL = null;
    private SensorDataFromBLE mCurrentSensorDataRR = null;
    private TpmsVehicleData mCurrentTpmsVehicle = null;

    // pressure unit: 0 = psi, 1 = kPa, 2 = bar, 3 = kg/cm2
    private void updateViewPressureValue(int unit) {
        mTpmsTireInfoViewFL.setupPressureUnit(unit);
        mTpmsTireInfoViewFR.setupPressureUnit(unit);
        mTpmsTireInfoViewRL.setupPressureUnit(unit);
        mTpmsTireInfoViewRR.setupPressureUnit(unit);

        // Units other than 0 to 3 only change the unit label on the four views and leave the shown
        // values as they were. A tire with no sensor data yet keeps its current text.
        switch (unit) {
            case 0:
                if(mCurrentSensorDataFL != null) {
                    // psi and kPa are truncated to whole numbers by the int cast, so 32.9 psi
                    // shows "32". Bar and kg/cm2 keep their decimals.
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

    private void restoreUnit() {
        Log.d(TAG, "restoreUnit");
        // Resets both stored units to 0 (Celsius and psi) in the service. The list is then
        // reloaded so that mCurrentTpmsVehicle carries the new unit fields before
        // updateUnitSettingView reads them. Long.parseLong throws NumberFormatException if
        // vehicleId is not a decimal number.
        TpmsManagerService.sInstance.updateVehicleTemperatureUnit(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0);
        TpmsManagerService.sInstance.updateVehiclePressureUnit(Long.parseLong(mCurrentTpmsVehicle.vehicleId), 0);
        // update data
        updateVehicleDataList(false, false);
        updateViewPressureValue(0);
        updateViewTemperatureValue(0);
        // update setting
        updateUnitSettingView();
    }

    private void updateUnitSettingView() {
        // Exactly one temperature button and one pressure button carry the highlight drawable.
        // Unknown unit values highlight Celsius and psi.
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

    public void backToInfoMode() {
        initInfoView();
    }

    public void leaveTpmsPage() {
        // The bottom panel is hidden so it is not still open when the page is shown again.
        if (mTpmsBottomLayout.getVisibility() == View.VISIBLE) {
            mTpmsBottomLayout.setVisibility(View.GONE);
        }

        // Leaving while in tire-exchange mode returns the page to info mode, so the next visit
        // does not open in that mode.
        if (mIsExChangeTire) {
            initInfoView();
        }

        hideKeyBoard(getView());

        // reset these variables after leaving
        CURRENT_TIRE_FRONT_REAR = TIRE_LIST_FRONT;
        mCurrentTirePosition = 0;

        if (mTpmsVehicleData != null && !mTpmsVehicleData.isEmpty()) {
            // mCurrentTirePosition was just set to 0, so this always selects the first vehicle in
            // the list and makes it the service's default vehicle.
            mCurrentTpmsVehicle = mTpmsVehicleData.get(mCurrentTirePosition);
            TpmsManagerService.sInstance.setCurrentDefaultVehicle(mCurrentTpmsVehicle.vehicleId);
        }
    }

    private String batteryStatus(boolean isLow) {
        return isLow ? "Low" : "Normal";
    }

    private void updateTireStatus(int position, boolean isAllOk) {
        Log.d(TAG, "updateTireStatus, position = " + position + ", isAllOk = " + isAllOk);
        // Positions 0 to 3 map to FL, FR, RL, RR. Any other position leaves every indicator
        // unchanged.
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

    private void setTireStatusDefault() {
        mTireStatusFL.setImageResource(R.drawable.ic_icon_tire_status_start);
        mTireStatusFR.setImageResource(R.drawable.ic_icon_tire_status_start);
        mTireStatusRL.setImageResource(R.drawable.ic_icon_tire_status_start);
        mTireStatusRR.setImageResource(R.drawable.ic_icon_tire_status_start);
    }

    private void setTireStatusDefault(int position) {
        Log.d(TAG, "setTireStatusDefault, position = " + position);
        // Same position mapping as updateTireStatus. Out-of-range positions are ignored.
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

    private void hideTireStatus(boolean isHide) {
        if (isHide) {
            mTireStatusLayout.setVisibility(View.GONE);
        } else {
            // Showing the layout resets all four indicators to the start icon, so red or green
            // from an earlier vehicle is not left on screen.
            mTireStatusLayout.setVisibility(View.VISIBLE);
            setTireStatusDefault();
        }
    }

    private String outputPressureValueByUnit(SensorDataFromBLE sensorDataFromBLE) {
        // Any pressureUnit other than 1, 2 or 3 falls back to psi, the same default that
        // updateUnitSettingView highlights.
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
        // temperatureUnit 1 means Fahrenheit, and every other value shows Celsius.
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

    private void updateCurrentVehicleData() {
        Log.d(TAG, "updateCurrentVehicleData, mCurrentVehiclePosition = " + mCurrentVehiclePosition);
        // Also makes this vehicle the service's default, so later service calls act on the same
        // vehicle.
        mCurrentTpmsVehicle = mTpmsVehicleData.get(mCurrentVehiclePosition);
        TpmsManagerService.sInstance.setCurrentDefaultVehicle(mCurrentTpmsVehicle.vehicleId);
    }

    private void updateVehicleDataList(boolean isNewAdded, boolean isRenamed) {
        // The service's list replaces the local one, so getAllVehicle must not return null. With
        // an empty list, mCurrentTpmsVehicle keeps its previous value.
        mTpmsVehicleData = TpmsManagerService.sInstance.getAllVehicle();
        Log.d(TAG, "updateVehicleDataList, mTpmsVehicleData.size = " + mTpmsVehicleData.size());

        if (isNewAdded && mTpmsVehicleData.size() > 0) {
            // A newly added vehicle is taken to be the last entry. For example, with 3 vehicles
            // the selection moves to index 2.
            mCurrentVehiclePosition = mTpmsVehicleData.size() - 1;
        }

        // On a rename the current vehicle object is kept and not re-read from the refreshed list,
        // so the selection does not move.
        if (mTpmsVehicleData.size() > 0 && !isRenamed) {
            updateCurrentVehicleData();
        }

        if (isNewAdded) {
            // The service refreshes its tire-status notification for the newly selected vehicle.
            TpmsManagerService.sInstance.updateNotificationTiresStatus(mCurrentTpmsVehicle.vehicleId);
        }
    }

    private void updateTirePressureRange(boolean isRear, int unit) {
        Log.d(TAG, "updateTirePressureRange, isRear = " + isRear + ", unit = " + unit);
        // RangeSlider rejects values outside its valueFrom..valueTo, so the bounds must be set
        // before setValues below. The stored vehicle limits must lie within 1 to 638.
        updatePressureLimitByUnit(unit);
        // Rear tires use the vehicle's rear limits and all others use the front limits. The chosen
        // pair is cached in mCurrentPressureUpper and mCurrentPressureLower.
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
     * The slider bounds are always PRESSURE_LIMIT_LOWER..PRESSURE_LIMIT_UPPER, which is 1 to 638,
     * whatever unit is passed in.
     */
    private void updatePressureLimitByUnit(int unit) {
        Log.d(TAG, "updatePressureLimitByUnit");
        mSeekBarPressure.setValueFrom(PRESSURE_LIMIT_LOWER);
        mSeekBarPressure.setValueTo(PRESSURE_LIMIT_UPPER);
    }
}
