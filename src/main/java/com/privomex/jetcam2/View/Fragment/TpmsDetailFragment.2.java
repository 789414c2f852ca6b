package com.privomex.jetcam2.View.Fragment;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.Adapter.TpmsListAdapter;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.Tpms.TpmsTireInfoView;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.ArrayList;

public class TpmsDetailFragment extends Fragment implements FragmentLifecycle {
    private String TAG = this.getClass().getSimpleName();

    // Define type of Tpms List
    public static int VEHICLE_LIST_TYPE = 1001;
    public static int SENSOR_LIST_TYPE = 1002;
    public static int TIRE_SETTING_TYPE = 1003;
    public static String DEFAULT_VEHICLE = "My Volvo Car";

    // Define FrontRear Tire Setting Type
    public static int TIRE_LIST_FRONT;
    /**
     * Tire positions 0 to 3 are the ones passed to setSelectPosition, checkTireList and
     * changeSensorIdPosition. 4 lies outside that range, so it can never be mistaken for a tire.
     */
    public static int TIRE_EXCHANGE_FL_RR = 4;  //0: FL, 1: FR, 2: RL, 3: RR

    private ArrayList<TpmsVehicleData> mTpmsVehicleData;
    private TpmsListAdapter mTpmsListAdapter;
    private TpmsVehicleData mCurrentTpmsVehicle;
    private RelativeLayout mTpmsBottomLayout;
    private int mCurrentTirePosition = 0;
    private EditText mEditSensorId;
    private boolean mIsExChangeTire = false;
    private int CURRENT_TIRE_FRONT_REAR = TIRE_LIST_FRONT;
    private int mTireChangeCenterPosition = 0;
    private ImageView mImageMute;
    private RelativeLayout mWelcomePage;
    private ArrayList<String> mTireList;
    private ArrayList<String> mSettingList;

    // TPMS Setting Variables
    private TpmsTireInfoView mTpmsTireInfoViewFL;
    private TpmsTireInfoView mTpmsTireInfoViewFR;
    private TpmsTireInfoView mTpmsTireInfoViewRL;
    private TpmsTireInfoView mTpmsTireInfoViewRR;


    private View.OnClickListener onClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Outside the sheet the info button toggles the PDF. While the sheet is open it only
            // closes the sheet.
            if (v.getId() == R.id.image_tpms_info) {
                // A second tap closes the sheet. A tap on a different button while the sheet is
                // open also only closes it, so the user must tap again to switch lists.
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
                    mTpmsListAdapter.updateListAndType(TIRE_SETTING_TYPE, mSettingList);
                    // Selection and front/rear state are reset on every open. The ranges then come
                    // from the current vehicle's units, so mCurrentTpmsVehicle must be non-null
                    // here.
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
                // In tire exchange mode a tap only reports the tire index to checkTireList and
                // never opens the sensor sheet.
                if(mIsExChangeTire) {
                    checkTireList(0);
                } else {
                    if (mTpmsBottomLayout.getVisibility() != View.VISIBLE) {
                        mTpmsBottomLayout.setVisibility(View.VISIBLE);
                        mTpmsListAdapter.updateListAndType(SENSOR_LIST_TYPE, mTireList);
                        mTpmsListAdapter.setSelectPosition(0);
                        // Records which tire the sheet edits. change_tire_layout later starts
                        // exchange mode from this index.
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
                // Every added vehicle gets the same default name, so names are not unique.
                TpmsManagerService.sInstance.insertVehicle(DEFAULT_VEHICLE);
                // Reloads the vehicle list first so the adapter below receives the list that
                // already holds the new vehicle.
                updateVehicleDataList(true, false);
                updateVehicleNameInPage();
                mTpmsListAdapter.updateListAndType(VEHICLE_LIST_TYPE, mTpmsVehicleData);
                initInfoView();
                mTpmsListAdapter.notifyDataSetChanged(); // update list

            } else if (v.getId() == R.id.btn_restore) {
                restorePressureAndTemp();

            } else if (v.getId() == R.id.change_tire_layout) {
                if (mTpmsBottomLayout.getVisibility() == View.VISIBLE) {
                    mTpmsBottomLayout.setVisibility(View.GONE);
                }
                // Starts from the last tire opened in the sensor sheet, or 0 (FL) if none was
                // opened.
                initInfoViewChangeTire(mCurrentTirePosition);

            } else if (v.getId() == R.id.image_tire_exchange_top) {
                // FL <-> FR
                Log.d(TAG, "onClick, ChangeTire, mTireChangeCenterPosition");
                // Both sensors are reassigned before refreshSensorIdList runs, so the swap lands
                // in one refresh. A tire showing no sensor ID is skipped, and the other sensor
                // then moves alone into that position.
                if (!mTpmsTireInfoViewFL.getSensorIdText().equals("")) {
                    String sensorID = mTpmsTireInfoViewFL.getSensorIdText();
                    TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 1);
                }
                if (!mTpmsTireInfoViewFR.getSensorIdText().equals("")) {
                    String sensorID = mTpmsTireInfoViewFR.getSensorIdText();
                    TpmsManagerService.sInstance.changeSensorIdPosition(sensorID, 0);
                }

                TpmsManagerService.sInstance.refreshSensorIdList();
                updateChangeTireResult();

            } else if (v.getId() == R.id.image_tire_exchange_bottom) {
                // RL <-> RR
                Log.d(TAG, "onClick, ChangeTire, mTireChangeCenterPosition");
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
                // The default of 0 does not equal TIRE_EXCHANGE_FL_RR (4), so this button swaps FR
                // and RL unless the center position has been set to 4 elsewhere.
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
                // Temperature unit codes: Celsius 0, Fahrenheit 1.
                setupTemperatureUnit(0);
            } else if (v.getId() == R.id.btn_unit_f) {
                setupTemperatureUnit(1);
            } else if (v.getId() == R.id.btn_unit_kpa) {
                // Pressure unit codes do not follow button order: psi 0, kPa 1, bar 2, kg/cm² 3.
                setupPressureUnit(1);
            } else if (v.getId() == R.id.btn_unit_psi) {
                setupPressureUnit(0);
            } else if (v.getId() == R.id.btn_unit_bar) {
                setupPressureUnit(2);
            } else if (v.getId() == R.id.btn_unit_kgcm2) {
                setupPressureUnit(3);
            } else if (v.getId() == R.id.btn_unit_restore) {
                restoreUnit();
            } else if (v.getId() == R.id.image_delete_btn) {
                Log.d(TAG, "Delete Vehicle");
                showDeleteVehicleDialog();
            } else if (v.getId() == R.id.btn_export_report) {
                Log.d(TAG, "Export Report");
                exportReport();
            } else if (v.getId() == R.id.image_mute) {
                // Only states 0 and 1 toggle. Any other mute type is left as it is, but the icon
                // is refreshed anyway.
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
                // The welcome flag is cleared before anything else, so the page is not shown again
                // even if the checks below fail.
                TpmsManagerService.sInstance.setFirstWelcome(false);
                mWelcomePage.setVisibility(View.GONE);
                // Check the highlight reminder, then the nearby permission
                if (getActivity() != null) {
                    Activity nowActivity = getActivity();
                    // Matches by simple class name, so only a host activity named exactly
                    // "MainActivity" runs the highlight and nearby-permission checks.
                    if (nowActivity.getClass().getSimpleName().equals("MainActivity")) {
                        SharedPreferences pref = requireContext().getApplicationContext().getSharedPreferences(DVRInitialCommunication.PREF_HIGHLIGHT_REMIND, Context.MODE_PRIVATE);
                        boolean data = pref.getBoolean(DVRInitialCommunication.KEY_HIGHLIGHT_REMIND, false);
                        // Once the highlight reminder has been seen, the nearby permission check
                        // runs. Otherwise the highlight dialog is shown first.
                        if (data) {
                            checkNearbyPermission();
                        } else {
                            showHighLightDialog();
                        }
                    }
                }

                // Runs for every host activity, whether or not the checks above ran.
                initData();

            }
        }
    };
}
