package com.privomex.jetcam2.View.Fragment;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.Tpms.SensorDataFromBLE;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.Tpms.TpmsTireInfoView;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.ArrayList;

/**
 * Shows live readings for the four tires of mCurrentTpmsVehicle and falls back to a status view
 * after 90 s without data for a tire.
 */
public class TpmsDetailFragment extends Fragment implements FragmentLifecycle {
    private String TAG = getClass().getSimpleName();

    private TpmsTireInfoView mTpmsTireInfoViewFL, mTpmsTireInfoViewFR, mTpmsTireInfoViewRL, mTpmsTireInfoViewRR;

    private SensorDataFromBLE mCurrentSensorDataFL, mCurrentSensorDataFR, mCurrentSensorDataRL, mCurrentSensorDataRR;

    private TpmsVehicleData mCurrentTpmsVehicle;

    private boolean mIsExChangeTire = false;
    private ArrayList<SensorDataFromBLE> mFLDepressurizationList, mFRDepressurizationList, mRLDepressurizationList, mRRDepressurizationList;
    /**
     * Receives each reading after its threshold checks. It updates the matching tire's view and
     * restarts that tire's silence timeout.
     */
    private TpmsManagerService.CallBack callBack = new TpmsManagerService.CallBack() {
        @Override
        public void receivingSensorDataAlsoCheckComplete(SensorDataFromBLE sensorDataFromBLE, boolean tempHigh, boolean tempVeryHigh, boolean pressureHigh, boolean pressureVeryHigh) {
            if (sensorDataFromBLE != null) {
                Log.d(TAG,"receivingSensorDataAlsoCheckComplete, sensor id = " + sensorDataFromBLE.id);
                Log.d(TAG,"receivingSensorDataAlsoCheckComplete, sensor sensorPos = " + sensorDataFromBLE.sensorPos);


                // While tire exchange is active, readings are dropped entirely: no report is
                // written, no view changes and no timeout is reset.
                if (mIsExChangeTire == false) {

                    Log.d(TAG,"receivingSensorDataAlsoCheckComplete, sensor vehicleId = " + sensorDataFromBLE.vehicleId);
                    // mCurrentTpmsVehicle must be set before the first reading arrives, since it
                    // is dereferenced here without a check.
                    Log.d(TAG,"receivingSensorDataAlsoCheckComplete, mCurrentTpmsVehicle.vehicleId = " + mCurrentTpmsVehicle.vehicleId);

                    // The match is textual: the stored id must be written exactly as
                    // String.valueOf renders the sensor's id, or the reading is ignored.
                    if (mCurrentTpmsVehicle.vehicleId.equals(String.valueOf(sensorDataFromBLE.vehicleId))) {
                        // The report and the status update happen before the position checks. A
                        // reading with a sensorPos outside 0 to 3 is still stored, but no view or
                        // timeout changes.
                        TpmsManagerService.sInstance.insertReport(Long.parseLong(mCurrentTpmsVehicle.vehicleId), sensorDataFromBLE.id, sensorDataFromBLE.formatDate,
                                String.valueOf(sensorDataFromBLE.temperatureOri), String.valueOf(sensorDataFromBLE.pressureOri), batteryStatus(sensorDataFromBLE.lowBattery));

                        // The tire counts as OK only if no temperature or pressure flag is set and
                        // the battery is not low; for example, pressureHigh alone marks it not OK.
                        updateTireStatus(sensorDataFromBLE.sensorPos, !(tempHigh || tempVeryHigh || pressureHigh || pressureVeryHigh || sensorDataFromBLE.lowBattery));

                        // Positions 0, 1, 2 and 3 are FL, FR, RL and RR, which is one less than
                        // the last digit of the handler codes.
                        if (sensorDataFromBLE.sensorPos == 0) {
                            mCurrentSensorDataFL = sensorDataFromBLE;
                            mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                            mTpmsTireInfoViewFL.updateTemperatureOK(tempHigh, tempVeryHigh);
                            mTpmsTireInfoViewFL.updatePressureOK(pressureHigh, pressureVeryHigh);
                            mTpmsTireInfoViewFL.updateSensorValue(outputPressureValueByUnit(sensorDataFromBLE), outputTemperatureValueByUnit(sensorDataFromBLE));
                            mTpmsTireInfoViewFL.updateBattery(sensorDataFromBLE.lowBattery);

                            TpmsManagerService.sInstance.updateSensorWorded(sensorDataFromBLE.id);

                            // The reading is appended before the check message is queued, so the
                            // check runs with this value already in the list.
                            mFLDepressurizationList.add(sensorDataFromBLE);
                            mCheckDePressureHandler.sendEmptyMessage(1101);

                            // reset message and wait for no work again
                            mDataTypeHandler.removeMessages(1011);
                            // All three codes for this tire must be cleared, not only the one
                            // reposted below. Each timeout reschedules itself, so a leftover one
                            // would keep flipping the tire back to a fallback state while fresh
                            // readings arrive.
                            mDataTypeHandler.removeMessages(1021);
                            mDataTypeHandler.removeMessages(1031);

                            // Only one timeout is armed. A sensor that has worked before falls
                            // back to NO_DATA after 90 s (90000 ms) of silence; one that has not
                            // falls back to NO_WORK. The 103x code is cleared but never rearmed
                            // here, so a reading ends the not-near state.
                            if (sensorDataFromBLE.sensorWorked) {
                                mDataTypeHandler.sendEmptyMessageDelayed(1021, 90000L);
                            } else {
                                mDataTypeHandler.sendEmptyMessageDelayed(1011, 90000L); // 90 second
                            }
                        }
                        if (sensorDataFromBLE.sensorPos == 1) {
                            mCurrentSensorDataFR = sensorDataFromBLE;
                            mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_VALUE);
                            mTpmsTireInfoViewFR.updateTemperatureOK(tempHigh, tempVeryHigh);
                            mTpmsTireInfoViewFR.updatePressureOK(pressureHigh, pressureVeryHigh);
                            mTpmsTireInfoViewFR.updateSensorValue(outputPressureValueByUnit(sensorDataFromBLE), outputTemperatureValueByUnit(sensorDataFromBLE));
                            mTpmsTireInfoViewFR.updateBattery(sensorDataFromBLE.lowBattery);

                            TpmsManagerService.sInstance.updateSensorWorded(sensorDataFromBLE.id);

                            mFRDepressurizationList.add(sensorDataFromBLE);
                            mCheckDePressureHandler.sendEmptyMessage(1102);

                            // reset message and wait for no work again
                            mDataTypeHandler.removeMessages(1012);
                            mDataTypeHandler.removeMessages(1022);
                            mDataTypeHandler.removeMessages(1032);

                            if (sensorDataFromBLE.sensorWorked) {
                                mDataTypeHandler.sendEmptyMessageDelayed(1022, 90000L);
                            } else {
                                mDataTypeHandler.sendEmptyMessageDelayed(1012, 90000L);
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
                            mCheckDePressureHandler.sendEmptyMessage(1103);

                            // reset message and wait for no work again
                            mDataTypeHandler.removeMessages(1013);
                            mDataTypeHandler.removeMessages(1023);
                            mDataTypeHandler.removeMessages(1033);

                            if (sensorDataFromBLE.sensorWorked) {
                                mDataTypeHandler.sendEmptyMessageDelayed(1023, 90000L);
                            } else {
                                mDataTypeHandler.sendEmptyMessageDelayed(1013, 90000L);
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
                            mCheckDePressureHandler.sendEmptyMessage(1104);

                            // reset message and wait for no work again
                            mDataTypeHandler.removeMessages(1014);
                            mDataTypeHandler.removeMessages(1024);
                            mDataTypeHandler.removeMessages(1034);

                            if (sensorDataFromBLE.sensorWorked) {
                                mDataTypeHandler.sendEmptyMessageDelayed(1024, 90000L);
                            } else {
                                mDataTypeHandler.sendEmptyMessageDelayed(1014, 90000L);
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
        // A Handler built without a looper binds to the looper of the thread that creates the
        // fragment, so every timeout below runs on that thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1011) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_WORK);
                }
                // Reposting itself re-applies the state every 90 s until the next reading for this
                // tire removes the message. In exchange-tire mode the timer keeps running and only
                // the view update is skipped.
                mDataTypeHandler.sendEmptyMessageDelayed(1011, 90000L);

            } else if (msg.what == 1012) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_WORK);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(1012, 90000L);

            } else if (msg.what == 1013) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_WORK);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(1013, 90000L);

            } else if (msg.what == 1014) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_WORK);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(1014, 90000L);

            } else if (msg.what == 1021) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_DATA);
                    // Only the no-data timeout resets the tire status; the no-work and not-near
                    // timeouts change the view alone.
                    setTireStatusDefault(0);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(1021, 90000L);

            } else if (msg.what == 1022) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_DATA);
                    setTireStatusDefault(1);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(1022, 90000L);

            } else if (msg.what == 1023) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_DATA);
                    setTireStatusDefault(2);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(1023, 90000L);

            } else if (msg.what == 1024) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_DATA);
                    setTireStatusDefault(3);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(1024, 90000L);

            } else if (msg.what == 1031) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_NEAR);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(1031, 90000L);

            } else if (msg.what == 1032) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewFR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_NEAR);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(1032, 90000L);

            } else if (msg.what == 1033) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRL.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_NEAR);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(1033, 90000L);

            } else if (msg.what == 1034) {
                if (isExChangeTireMode() == false) {
                    mTpmsTireInfoViewRR.setupInfoView(TpmsTireInfoView.TPMS_INFO_TYPE_NO_NEAR);
                }
                mDataTypeHandler.sendEmptyMessageDelayed(1034, 90000L);
            }
        }
    };

}
