package com.privomex.jetcam2.View.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.Adapter.TpmsListAdapter;
import com.privomex.jetcam2.Tpms.SensorDataFromBLE;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.Tpms.TpmsTireInfoView;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.ArrayList;

public class TpmsDetailFragment extends Fragment implements FragmentLifecycle {

    private String TAG = getClass().getSimpleName();
    private ArrayList<TpmsVehicleData> mTpmsVehicleData;
    private TpmsVehicleData mCurrentTpmsVehicle;
    /**
     * Static, so the selected vehicle position is shared by every instance of this fragment and
     * outlives any single one.
     */
    private static int mCurrentVehiclePosition;
    private TpmsListAdapter mTpmsListAdapter;
    
    private TpmsTireInfoView mTpmsTireInfoViewFL;
    private TpmsTireInfoView mTpmsTireInfoViewFR;
    private TpmsTireInfoView mTpmsTireInfoViewRL;
    private TpmsTireInfoView mTpmsTireInfoViewRR;
    

    private EditText mEditSensorId;

    /**
     * Type codes passed by TpmsListAdapter to tell which list a click came from.
     */
    public static int VEHICLE_LIST_TYPE = 1001;
    public static int SENSOR_LIST_TYPE = 1002;
    public static int TIRE_SETTING_TYPE = 1003;


    /**
     * Values of CURRENT_TIRE_FRONT_REAR, which also match the front and rear positions in the tire
     * settings list.
     */
    public static int TIRE_LIST_FRONT = 0;
    public static int TIRE_LIST_REAR = 1;
    private int mCurrentTirePosition = 0;
    private int CURRENT_TIRE_FRONT_REAR = TIRE_LIST_FRONT;



    private TextView mTextBleStatus;
    private ImageView mImageMute;


    private TpmsListAdapter.TpmsAdapterCallback tpmsAdapterCallback = new TpmsListAdapter.TpmsAdapterCallback() {
        @Override
        public void onClick(int type, int position) {
            Log.d(TAG, "tpmsAdapterCallback onclick, type = " + type + ", position = " + position);
            if(type == VEHICLE_LIST_TYPE){
                mCurrentVehiclePosition = position;
                // The position must be a valid index into mTpmsVehicleData, or get throws.
                mCurrentTpmsVehicle = mTpmsVehicleData.get(position);
                TpmsManagerService.sInstance.setCurrentDefaultVehicle(mCurrentTpmsVehicle.vehicleId);

                //Notification
                TpmsManagerService.sInstance.cancelAllNotificationPause();
                TpmsManagerService.sInstance.updateNotificationTiresStatus(mCurrentTpmsVehicle.vehicleId);


                updateVehicleNameInPage();
                // The false calls here match the front branch of the tire settings and the true
                // calls match the rear, so both axles are refreshed for the newly selected
                // vehicle.
                updateTirePressureRange(false, mCurrentTpmsVehicle.pressureUnit);
                updateTireTemperatureRange(false, mCurrentTpmsVehicle.temperatureUnit);
                updateTirePressureRange(true, mCurrentTpmsVehicle.pressureUnit);
                updateTireTemperatureRange(true, mCurrentTpmsVehicle.temperatureUnit);
                // Runs after the vehicle and its ranges are set, so the tire views are rebuilt
                // from the new vehicle.
                initInfoView();

                notifyChangeVehicle();
            }else if(type == SENSOR_LIST_TYPE){
                // Positions 0 to 3 map to FL, FR, RL and RR. Any other position is still stored,
                // but the sensor field is left unchanged.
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
                if(position == TIRE_LIST_FRONT){
                    // The front and rear positions reload the ranges from the current vehicle's
                    // units. mCurrentTpmsVehicle must already be set, or the unit lookup throws.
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

            // Runs after every click, whatever the type, so the list redraws with the new
            // selection.
            mTpmsListAdapter.notifyDataSetChanged();
        }
    };




    private ArrayList<SensorDataFromBLE> mFLDepressurizationList;
    private ArrayList<SensorDataFromBLE> mFRDepressurizationList;
    private ArrayList<SensorDataFromBLE> mRLDepressurizationList;
    private ArrayList<SensorDataFromBLE> mRRDepressurizationList;


    /**
     * These stay true after a notification until that tire's pressure rises or its list holds
     * fewer than two readings.
     */
    private boolean isFLCalledPressureRapidRelief = false;
    private boolean isFRCalledPressureRapidRelief = false;
    private boolean isRLCalledPressureRapidRelief = false;
    private boolean isRRCalledPressureRapidRelief = false;

    // Compares the last two readings of a tire and flags a rapid pressure drop
    private Handler mCheckDePressureHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The message codes 1101, 1102, 1103 and 1104 select the FL, FR, RL and RR lists and
            // views. The same checks repeat for each tire.
            if(msg.what == 1101){
                if(mFLDepressurizationList.size() >= 2){
                    SensorDataFromBLE sensorDataA, sensorDataB;
                    sensorDataA = mFLDepressurizationList.get(mFLDepressurizationList.size()-2);
                    sensorDataB = mFLDepressurizationList.get(mFLDepressurizationList.size()-1);
                    // Two readings count as close only when their timestamps differ by less than
                    // 5000; a wider gap can never raise the warning.
                    long diff = (sensorDataB.timestamp - sensorDataA.timestamp);
                    if(diff < 5000){
                        double diffPressure = sensorDataA.pressureKpa - sensorDataB.pressureKpa;
                        // A drop of at least 15 kPa between the last two readings raises the
                        // warning, e.g. 230 kPa then 212 kPa is a drop of 18. A drop of 14.9 kPa
                        // does not.
                        if(diffPressure >= 15.0) {
                            mTpmsTireInfoViewFL.updateDepressurization(true);
                            // The notification goes out once per drop; the flag blocks repeats
                            // until a rise or a short list resets it.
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
                        if(sensorDataB.pressureKpa > sensorDataA.pressureKpa){
                            isFLCalledPressureRapidRelief = false;
                            mTpmsTireInfoViewFL.updateDepressurization(false);
                        }
                    }
                }else{
                    isFLCalledPressureRapidRelief = false;
                    mTpmsTireInfoViewFL.updateDepressurization(false);
                }

                // Removes one oldest reading per message once the list exceeds 10 entries, so the
                // history stays near ten readings as long as one reading arrives per message.
                if(mFLDepressurizationList.size() > 10)
                    mFLDepressurizationList.remove(0);
            }else if(msg.what == 1102){
                if(mFRDepressurizationList.size() >= 2){
                    SensorDataFromBLE sensorDataA, sensorDataB;
                    sensorDataA = mFRDepressurizationList.get(mFRDepressurizationList.size()-2);
                    sensorDataB = mFRDepressurizationList.get(mFRDepressurizationList.size()-1);
                    long diff = (sensorDataB.timestamp - sensorDataA.timestamp);
                    if(diff < 5000){
                        double diffPressure = sensorDataA.pressureKpa - sensorDataB.pressureKpa;
                        if(diffPressure >= 15.0){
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
            }else if(msg.what == 1103){
                if(mRLDepressurizationList.size() >= 2){
                    SensorDataFromBLE sensorDataA, sensorDataB;
                    sensorDataA = mRLDepressurizationList.get(mRLDepressurizationList.size()-2);
                    sensorDataB = mRLDepressurizationList.get(mRLDepressurizationList.size()-1);
                    long diff = (sensorDataB.timestamp - sensorDataA.timestamp);
                    if(diff < 5000){
                        double diffPressure = sensorDataA.pressureKpa - sensorDataB.pressureKpa;
                        if(diffPressure >= 15.0){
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
            else if(msg.what == 1104){
                if(mRRDepressurizationList.size() >= 2){
                    SensorDataFromBLE sensorDataA, sensorDataB;
                    sensorDataA = mRRDepressurizationList.get(mRRDepressurizationList.size()-2);
                    sensorDataB = mRRDepressurizationList.get(mRRDepressurizationList.size()-1);
                    long diff = (sensorDataB.timestamp - sensorDataA.timestamp);
                    if(diff < 5000){
                        double diffPressure = sensorDataA.pressureKpa - sensorDataB.pressureKpa;
                        if(diffPressure >= 15.0){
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



    private TpmsManagerService.BleStatusCallback bleStatusCallback = new TpmsManagerService.BleStatusCallback() {
        @Override
        public void bleStatus(boolean isBleConnected) {
            // The status text is visible only while BLE is disconnected.
            if(!isBleConnected){
                mTextBleStatus.setVisibility(View.VISIBLE);
            }else{
                mTextBleStatus.setVisibility(View.GONE);
            }

        }
    };


    private TpmsManagerService.MuteCallback muteCallback = new TpmsManagerService.MuteCallback() {
        @Override
        public void isCountdownFinish() {
            Log.d(TAG, "isCountdownFinish");
            // Skipped while mImageMute is unset, since the countdown can finish when no view is
            // bound.
            if(mImageMute != null) {
                mImageMute.setImageResource(TpmsManagerService.sInstance.setMuteIcon());

            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
