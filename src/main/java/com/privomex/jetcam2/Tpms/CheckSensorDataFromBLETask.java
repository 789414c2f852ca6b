/*
 * Runs in the background to attach a tire sensor reading to its wheel position and vehicle from
 * the database, then checks its temperature and pressure against that vehicle's front or rear
 * limits. doInBackground fills in the shared SensorDataFromBLE object and sets four alarm flags
 * held as fields. onPostExecute then passes the same object and those flags to the CallBack on the
 * UI thread. When the sensor or vehicle row is missing, built-in defaults apply: position 0,
 * vehicle 0, pressure 193 to 331 and temperature -5 to 80.
 */
package com.privomex.jetcam2.Tpms;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.privomex.jetcam2.View.Fragment.TpmsDetailFragment;

import java.util.Locale;

/**
 * 轮胎监控器的传感器数据检查任务
 */
public class CheckSensorDataFromBLETask  extends AsyncTask{
    private final static String TAG = CheckSensorDataFromBLETask.class.getSimpleName();
    /**
     * When true, the wheel position comes from the fixed id table in getFakeSensorPosition instead
     * of the database row, while the vehicle lookup still uses the database veh_id.
     */
    private boolean FAKE_SENSOR_ID = false;

    private TpmsDatabaseHelper mTpmsDatabaseHelper;
    private SensorDataFromBLE mSensorDataFromBLE;
    private boolean mTemperatureOk = false;
    /**
     * These alarm flags start false and are only ever set to true in doInBackground, then read in
     * onPostExecute, so one instance reports a single check.
     */
    private boolean mHighPressure = false;
    private boolean mLowPressure = false;
    private boolean mHighTemperature = false;
    private boolean mLowTemperature = false;
    private CallBack mCallBack;

    public CheckSensorDataFromBLETask(TpmsDatabaseHelper tpmsDatabaseHelper, SensorDataFromBLE sensorDataFromBLE, CallBack callBack){
        this.mTpmsDatabaseHelper = tpmsDatabaseHelper; // 数据库帮助类
        this.mSensorDataFromBLE = sensorDataFromBLE; // 蓝牙收到的传感器数据
        mCallBack = callBack;
    }


    @Override
    protected Object doInBackground(Object[] objects) {
        Log.d(TAG, "doInBackground, start, sensor id=" + mSensorDataFromBLE.id);
        // Upper-cases the id with a locale-independent rule before looking it up, so the device
        // language cannot change the letters.
        String sensorid = mSensorDataFromBLE.id.toUpperCase(Locale.ROOT); // 从接收到的新数据中提取的新ID。

        Log.d(TAG, "doInBackground, start, sensorid=" + sensorid);

        // 1、在传感器表里根据sensor_id找到这个数据的所在的sensor_pos
        int vehId = 0;
        // If the sensor is not found, these stay 0, so the reading is treated as position 0 of
        // vehicle 0 and marked not working.
        int sensorWork = 0;
        int sensorPos = 0; // 轮胎在车上的位置
        Cursor cursorSensor = mTpmsDatabaseHelper.getSensorDataBySensorId(sensorid);

        // Only the first matching row is read.
        if(cursorSensor != null && cursorSensor.moveToFirst()) {
            vehId = cursorSensor.getInt(cursorSensor.getColumnIndex("veh_id"));
            sensorPos = cursorSensor.getInt(cursorSensor.getColumnIndex("sensor_pos"));
            sensorWork = cursorSensor.getInt(cursorSensor.getColumnIndex("sensor_working"));
            Log.d(TAG, "doInBackground, vehicleId=" + vehId + ", sensorPos=" + sensorPos + ", sensorWork=" + sensorWork);
        }else{
            Log.w(TAG, "doInBackground, cannot find this sensor in DB");
        }

        // The cursor is closed whether or not a row was found.
        if(cursorSensor != null){
            cursorSensor.close();
        }

        if(FAKE_SENSOR_ID){ // 仅用于内部测试
            sensorPos = getFakeSensorPosition(mSensorDataFromBLE.id);
            Log.d(TAG, "doInBackground, getFakeSensorPosition=" + sensorPos);
        }

        // 将数据存入数据对象中：位置
        mSensorDataFromBLE.setSensorPos(sensorPos);//设置传感器位置
        // Only a stored value of 1 counts as working, so the default 0 gives false.
        mSensorDataFromBLE.setSensorWorked(sensorWork);//设置工作状态

        // 2、在车辆表里根据veh_id来搜索到veh_name
        String vehicleName = TpmsDetailFragment.DEFAULT_VEHICLE;
        // Fallback limits used when the vehicle row is missing; "193" parses to 193.0.
        float pressureLowerBoundF = Float.valueOf("193");
        float pressureUpperBoundF = Float.valueOf("331");
        float pressureLowerBoundR = Float.valueOf("193");
        float pressureUpperBoundR = Float.valueOf("331");
        float temperatureLowerBoundF = -5.0F;
        float temperatureUpperBoundF = 80.0F;
        float temperatureLowerBoundR = -5.0F;
        float temperatureUpperBoundR = 80.0F;

        Cursor cursorVehicle = mTpmsDatabaseHelper.getVehicleData(vehId);  //根据vehid获取车辆在数据库中的数据
        if(cursorVehicle != null && cursorVehicle.moveToFirst()) {
            vehicleName = cursorVehicle.getString(cursorVehicle.getColumnIndex("veh_name")); // 如果找到了，从数据库查出车辆的名字
            // Limits are stored as text, so a non-numeric or null column throws here and the task
            // fails before any check.
            pressureLowerBoundF = Float.valueOf(cursorVehicle.getString(cursorVehicle.getColumnIndex("pressure_f_l_bound")));  // 前轮气压下界
            pressureUpperBoundF = Float.valueOf(cursorVehicle.getString(cursorVehicle.getColumnIndex("pressure_f_u_bound")));
            temperatureLowerBoundF = Float.valueOf(cursorVehicle.getString(cursorVehicle.getColumnIndex("temp_f_l_bound")));
            temperatureUpperBoundF = Float.valueOf(cursorVehicle.getString(cursorVehicle.getColumnIndex("temp_f_u_bound")));

            pressureLowerBoundR = Float.valueOf(cursorVehicle.getString(cursorVehicle.getColumnIndex("pressure_r_l_bound")));  // 后轮气压下界
            pressureUpperBoundR = Float.valueOf(cursorVehicle.getString(cursorVehicle.getColumnIndex("pressure_r_u_bound")));
            temperatureLowerBoundR = Float.valueOf(cursorVehicle.getString(cursorVehicle.getColumnIndex("temp_r_l_bound")));
            temperatureUpperBoundR = Float.valueOf(cursorVehicle.getString(cursorVehicle.getColumnIndex("temp_r_u_bound")));

        }else{
            Log.w(TAG, "doInBackground, cannot find this vehicle in DB");
        }

        if(cursorVehicle != null){
            cursorVehicle.close();
        }

        Log.d(TAG, "doInBackground, vehicleName=" + vehicleName);

        // 将数据存入数据对象中：车辆名字
        mSensorDataFromBLE.setVehicle(vehId, vehicleName); // 根据vehid设置车辆名称


        // 3、验证其他字段
        switch (sensorPos) {
            // Positions 0 and 1 use the front limits and 2 and 3 the rear. The comparisons are
            // strict, so a value equal to a limit passes: with the default lower pressure 193, a
            // reading of 193 is not low but 192.9 is.
            case 0: // 左前
            case 1: // 右前
                Log.d(TAG, "doInBackground, temperatureLowerBoundF=" + temperatureLowerBoundF + ", temperatureUpperBoundF=" + temperatureUpperBoundF
                        + ", pressureLowerBoundF=" + pressureLowerBoundF + ", pressureUpperBoundF=" + pressureUpperBoundF);
                // Limits are compared with the raw values, not the converted units, so they must
                // be in the same units as pressureOri and temperatureOri.
                if (mSensorDataFromBLE.temperatureOri > temperatureUpperBoundF) {
                    Log.e(TAG, "doInBackground, temperature is too high: " + mSensorDataFromBLE.temperatureOri);
                    mHighTemperature = true;
                }

                if (mSensorDataFromBLE.temperatureOri < temperatureLowerBoundF) {
                    Log.e(TAG, "doInBackground, temperature is too low: " + mSensorDataFromBLE.temperatureOri);
                    mLowTemperature = true;
                }

                if (mSensorDataFromBLE.pressureOri < pressureLowerBoundF) {
                    Log.e(TAG, "doInBackground, pressure is too low: " + mSensorDataFromBLE.pressureOri);
                    mLowPressure = true;
                }

                if (mSensorDataFromBLE.pressureOri > pressureUpperBoundF) {
                    Log.e(TAG, "doInBackground, pressure is too high: " + mSensorDataFromBLE.pressureOri);
                    mHighPressure = true;
                }

                break;

            case 2: // 左后
            case 3: // 右后
                Log.d(TAG, "doInBackground, temperatureLowerBoundR=" + temperatureLowerBoundR + ", temperatureUpperBoundR=" + temperatureUpperBoundR
                        + ", pressureLowerBoundR=" + pressureLowerBoundR + ", pressureUpperBoundR=" + pressureUpperBoundR);

                if (mSensorDataFromBLE.temperatureOri > temperatureUpperBoundR) {
                    Log.e(TAG, "doInBackground, temperature is too high: " + mSensorDataFromBLE.temperatureOri);
                    mHighTemperature = true;
                }

                if (mSensorDataFromBLE.temperatureOri < temperatureLowerBoundR) {
                    Log.e(TAG, "doInBackground, temperature is too low: " + mSensorDataFromBLE.temperatureOri);
                    mLowTemperature = true;
                }

                if (mSensorDataFromBLE.pressureOri < pressureLowerBoundR) {
                    Log.e(TAG, "doInBackground, pressure is too low: " + mSensorDataFromBLE.pressureOri);
                    mLowPressure = true;
                }

                if (mSensorDataFromBLE.pressureOri > pressureUpperBoundR) {
                    Log.e(TAG, "doInBackground, pressure is too high: " + mSensorDataFromBLE.pressureOri);
                    mHighPressure = true;
                }

                break;

            // Any position outside 0 to 3 skips every check, so all four flags stay false.
            default:
                Log.e(TAG, "unexpected position!!!");
        }

        // The result is not used; the outcome travels through the fields and the shared data
        // object.
        return null;
    }

    /**
     * try: id=00B60 --> position=0
     */
    private int getFakeSensorPosition(String id){
        // The match ignores case, and an unknown id falls through to 0, the same position as
        // "00B60".
        int fakeSensorPosition = 0;

        if("00B60".equalsIgnoreCase(id)) fakeSensorPosition = 0;
        else if("0BBBB".equalsIgnoreCase(id)) fakeSensorPosition = 1;
        else if("1CCCC".equalsIgnoreCase(id)) fakeSensorPosition = 2;
        else if("1DDDD".equalsIgnoreCase(id)) fakeSensorPosition = 3;

        return fakeSensorPosition;
    }


    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // The callback is optional; when it is null the results are only logged.
        if(null != mCallBack)
            mCallBack.checkComplete(mSensorDataFromBLE, mHighTemperature, mLowTemperature, mHighPressure, mLowPressure);

    }

    /**
     * Receives the enriched reading together with the four alarm flags once the check finishes.
     */
    public interface CallBack{
        void checkComplete(SensorDataFromBLE sensorDataFromBLE, boolean highTemp, boolean lowTemp, boolean highPre, boolean lowPre);
    }

}
