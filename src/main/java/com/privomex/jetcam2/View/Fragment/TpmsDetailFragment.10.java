package com.privomex.jetcam2.View.Fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.android.material.slider.RangeSlider;
import com.privomex.jetcam2.Adapter.TpmsListAdapter;
import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.Tpms.SensorDataFromBLE;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.ArrayList;

public class TpmsDetailFragment extends Fragment implements FragmentLifecycle {

    private String TAG = getClass().getSimpleName();

    private TextView mTxtPressureLower;
    private TextView mTxtPressureUpper;
    private TextView mTxtTempLower;
    private TextView mTxtTempUpper;

    // range slider for temperature
    public static float TEMPERATURE_LIMIT_LOWER = -40;
    public static float TEMPERATURE_LIMIT_UPPER = 86;
    private RangeSlider mSeekBarTemp;
    /**
     * These defaults match the reset values in restorePressureAndTemp and lie inside the -40..86
     * slider range.
     */
    private float mCurrentTemperatureUpper = 80;
    private float mCurrentTemperatureLower = -5;

    private Dialog mAppReminderByHighlightDialog;
    private TpmsListAdapter mTpmsListAdapter;
    private ArrayList<TpmsVehicleData> mTpmsVehicleData;
    /**
     * This is static, so the selected position is shared by every instance and outlives a
     * recreated fragment.
     */
    private static int mCurrentVehiclePosition = 0;
    private TpmsVehicleData mCurrentTpmsVehicle;

    // front or rear tire display mode
    public static int TIRE_LIST_FRONT = 0;
    public static int TIRE_LIST_REAR = 1;
    private int CURRENT_TIRE_FRONT_REAR = TIRE_LIST_FRONT;

    // vehicle list type
    public static int VEHICLE_LIST_TYPE = 1001;

    // depressurization check object
    private ArrayList<SensorDataFromBLE> mFLDepressurizationList;
    private ArrayList<SensorDataFromBLE> mFRDepressurizationList;
    private ArrayList<SensorDataFromBLE> mRLDepressurizationList;
    private ArrayList<SensorDataFromBLE> mRRDepressurizationList;
    private boolean isFLCalledPressureRapidRelief = false;
    private boolean isFRCalledPressureRapidRelief = false;
    private boolean isRLCalledPressureRapidRelief = false;
    private boolean isRRCalledPressureRapidRelief = false;

    // notification event dialog
    private Dialog mNotificationDialog;
    private Dialog mDeleteVehicleDialog;
    private ArrayList<Integer> mTireEvents = new ArrayList<>();

    private boolean mRequestingPermission = false;

    private void updatePressureText(float upper, float lower) {
        // Both updates are posted to the views so the text is set on the UI thread. Each Runnable
        // reads mCurrentTpmsVehicle when it runs, not when it is posted, so it uses the unit of
        // whichever vehicle is current at that moment.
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

    private String textPressureUnit(int pressureUnit) {
        String textUnit;
        // 1, 2 and 3 pick kPa, bar and kg/cm2. Every other value, including 0 and negatives, falls
        // to psi.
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

    private void updateTireTemperatureRange(boolean isRear, int unit) {
        Log.d(TAG, "updateTireTemperatureLimit, isRear = " + isRear + ", unit = " + unit);
        // The slider range is set before the stored bounds are applied, because a RangeSlider
        // value outside valueFrom..valueTo fails its validation.
        updateTireTemperatureLimit(unit);
        if (isRear) {
            mCurrentTemperatureUpper = mCurrentTpmsVehicle.rearTireTemperatureUpper;
            mCurrentTemperatureLower = mCurrentTpmsVehicle.rearTireTemperatureLower;
        } else {
            mCurrentTemperatureUpper = mCurrentTpmsVehicle.frontTireTemperatureUpper;
            mCurrentTemperatureLower = mCurrentTpmsVehicle.frontTireTemperatureLower;
        }
        // Both values come from the vehicle's stored bounds for the chosen side, so they must lie
        // within -40..86.
        mSeekBarTemp.setValues(mCurrentTemperatureUpper, mCurrentTemperatureLower);
        updateTempText(mCurrentTemperatureUpper, mCurrentTemperatureLower);
    }

    private void updateTireTemperatureLimit(int unit) {
        Log.d(TAG, "updatePressureLimitByUnit");
        mSeekBarTemp.setValueFrom(TEMPERATURE_LIMIT_LOWER);
        mSeekBarTemp.setValueTo(TEMPERATURE_LIMIT_UPPER);
    }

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
        // Only 1 selects Fahrenheit. Any other value shows Celsius.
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
     * Only the side currently shown (front or rear) is reset. The other side keeps its bounds.
     */
    private void restorePressureAndTemp() {

        // default bounds: temperature 80 / -5, pressure 331 / 193
        if (CURRENT_TIRE_FRONT_REAR == TIRE_LIST_FRONT) {
            // vehicleId is parsed on every call, so a non-numeric id throws NumberFormatException
            // before any bound is written.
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

        // The service writes come first, and the range refreshes below read the bounds back from
        // mCurrentTpmsVehicle.
        updateVehicleDataList(false, false);
        updateTirePressureRange(CURRENT_TIRE_FRONT_REAR == TIRE_LIST_REAR, mCurrentTpmsVehicle.pressureUnit);
        updateTireTemperatureRange(CURRENT_TIRE_FRONT_REAR == TIRE_LIST_REAR, mCurrentTpmsVehicle.temperatureUnit);
    }

    private void hideKeyBoard(View view) {
        // getActivity() is null once the fragment is detached, which makes this call throw.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setmCurrentVehiclePosition(int mCurrentVehiclePosition) {
        TpmsDetailFragment.mCurrentVehiclePosition = mCurrentVehiclePosition;
    }

    public static int getmCurrentVehiclePosition() {
        return mCurrentVehiclePosition;
    }

    /**
     * The vehicle is removed in the service and its sensor countdown and notification pauses are
     * stopped before the list, page name and adapter are refreshed.
     */
    private void deleteVehicle() {
        TpmsManagerService.sInstance.deleteVehicle(Long.parseLong(mCurrentTpmsVehicle.vehicleId));
        TpmsManagerService.sInstance.stopCheckSensorCountDown();
        TpmsManagerService.sInstance.cancelAllNotificationPause();
        updateVehicleDataList(true, false);
        updateVehicleNameInPage();
        // The adapter gets the new list before notifyDataSetChanged so it redraws from the current
        // data.
        mTpmsListAdapter.updateListAndType(VEHICLE_LIST_TYPE, mTpmsVehicleData);
        initInfoView();
        mTpmsListAdapter.notifyDataSetChanged();
    }

    private void showDeleteVehicleDialog() {
        // The dialog is cached while it is open. Both buttons clear the field, so the next call
        // builds a new one with the current vehicle name.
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
            // The dialog is not cancelable, so only a button closes it, and both buttons reset the
            // cached field.
            mDeleteVehicleDialog.setCancelable(false);
        }
        if (!mDeleteVehicleDialog.isShowing()) {
            mDeleteVehicleDialog.show();
        }
    }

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
     * If a dialog is already cached, the events passed in a later call are ignored, and the list
     * from the first call is paused on click.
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
     * Each call starts the four lists empty and clears every rapid-relief flag.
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

    private void exportReport() {
        Uri exportUri = TpmsManagerService.sInstance.getExportDBUri(Long.parseLong(mCurrentTpmsVehicle.vehicleId));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        Log.d(TAG, "exportReport, uri = " + exportUri);
        shareIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
        startActivity(Intent.createChooser(shareIntent, "share to"));
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // The callback is unregistered first, so the service stops calling into a stopped fragment
        // before the check state is cleared.
        TpmsManagerService.sInstance.unregisterCallBack(callBack);
        cancelDePressureCheck();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * The pending handler messages with these four codes are removed, so no queued check runs
     * after the fragment stops.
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
        mCheckDePressureHandler.removeMessages(1101);
        mCheckDePressureHandler.removeMessages(1102);
        mCheckDePressureHandler.removeMessages(1103);
        mCheckDePressureHandler.removeMessages(1104);
    }

    private void showHighLightDialog() {
        if (mAppReminderByHighlightDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.dialog_app_highlight_remind_title);
            builder.setMessage(R.string.dialog_app_highlight_remind_msg);
            Log.d(TAG, "showHighLightDialog, mIsAppHasForceUpdate = " + DVRServerDataManager.mIsAppHasForceUpdate);
            // When a forced update is flagged, there is no "later" button, so the only way out is
            // OK, which stores the agreement.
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
            // The dismiss listener runs for either button, so the permission check always follows
            // the reminder.
            mAppReminderByHighlightDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mAppReminderByHighlightDialog = null;
                    checkNearbyPermission();
                }
            });
        }
        if (!mAppReminderByHighlightDialog.isShowing()) {
            // Showing is posted to the main looper and skipped if the activity is finishing.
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

    private void checkNearbyPermission() {
        try {
            // BLUETOOTH_SCAN is a runtime permission only from Android 12 (S). Below that, nothing
            // is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    mRequestingPermission = true;
                    // The request goes through the activity, so its result arrives in the
                    // activity's onRequestPermissionsResult with code 105.
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.BLUETOOTH_SCAN},
                            105);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onResumeFragment() {
        Log.d(TAG, "onResumeFragment TPMS Fragment");
        // The reminder and the permission check run only when getFirstWelcome is false.
        if (!TpmsManagerService.sInstance.getFirstWelcome()) {
            // for highlight remind
            Log.d(TAG, "onResumeFragment TPMS not first come");
            SharedPreferences sharedPreferences = requireContext().getApplicationContext().getSharedPreferences(DVRInitialCommunication.PREF_HIGHLIGHT_REMIND, Context.MODE_PRIVATE);
            boolean IsHighlightRemindAgree = sharedPreferences.getBoolean(DVRInitialCommunication.KEY_HIGHLIGHT_REMIND, false);
            Log.d(TAG, "onResumeFragment IsHighlightRemindAgree = " + IsHighlightRemindAgree);
            // Without stored agreement, the reminder is shown, and it runs the permission check
            // when it is dismissed. Otherwise the check runs at once.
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

    private void notifyAddSensor() {
        // These action strings must match the receivers listening for them.
        ReceiverBroadcastController.sendBroadcast(requireContext(), "com.privomex.jetcam2.tpms.add_sensor");
    }

    private void notifyChangeVehicle() {
        ReceiverBroadcastController.sendBroadcast(requireContext(), "com.privomex.jetcam2.tpms.change_vehicle");
    }

    private void notifyChangeUnit() {
        ReceiverBroadcastController.sendBroadcast(requireContext(), "com.privomex.jetcam2.tpms.change_unit");
    }


}
