/*
 * Runs as an Android service that takes tyre-sensor readings from TpmsMonitor and checks each one
 * in a background CheckSensorDataFromBLETask. The results come back through checkComplete, which
 * passes them to every registered listener. For known sensors on the default vehicle, it also
 * passes them to TpmsNotificationManager. A Handler message raises a no-data notification about
 * three minutes after a countdown starts. The service also wraps TpmsDatabaseHelper for vehicle,
 * sensor and report rows, exports reports as CSV, and keeps mute, enabled, welcome and per-event
 * pause state in SharedPreferences. onCreate builds the notification manager, power listener and
 * Bluetooth receiver. onStartCommand then registers for readings and starts scanning when its
 * conditions hold.
 */
package com.privomex.jetcam2.Tpms;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.NewView.StorageUtil;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Implements three callback interfaces: TpmsMonitor delivers raw readings, the check task reports
 * validated results, and the power listener reports charger changes, which are only logged here.
 */
public class TpmsManagerService extends Service implements TpmsMonitor.Callback, CheckSensorDataFromBLETask.CallBack, TpmsPhonePowerStateListener.CallBackPower {

    public static final String TAG = "TpmsManagerService";

    /**
     * The same binder instance is returned to every client that binds.
     */
    private LocalBinder mLocalBinder = new LocalBinder();
    /**
     * Built at field initialisation with the service as its callback target; onDestroy sets it to
     * null, so methods that use it are only valid while the service is alive.
     */
    private TpmsMonitor mTpmsMonitor = new TpmsMonitor(this);
    /**
     * Shared by all data methods below; each query method in this class closes the cursor it
     * obtains.
     */
    private TpmsDatabaseHelper mTpmsDb = new TpmsDatabaseHelper(this);
    /**
     * Created and registered in onCreate, unregistered in onDestroy through unregisterBleReceiver.
     */
    private BluetoothListenerReceiver mBluetoothReceiver;
    private IntentFilter mBLEFilter;
    /**
     * Single slot: registering replaces the previous callback, and it is called from the
     * MUTE_COUNT_DOWN branch of mHandler.
     */
    private MuteCallback mMuteCallback;
    /**
     * check complete 監控狀態Listener
     */
    private ArrayList<CallBack> mCallBackList = new ArrayList<>();
    /**
     * TPMS 的 Notification Manager
     */
    private TpmsNotificationManager mTpmsNotificationManager;
    /**
     * Bluetooth 狀態監控
     */
    private BleStatusCallback mBleCallback;
    /**
     * 開機後時間內所有sensor id的set
     */
    private HashSet<String> mSensorIdSet = new HashSet<>();
    /**
     * Value is in milliseconds, 15 * 60 * 1000 = 900000, and is meant as a sendMessageDelayed
     * delay.
     */
    public static final int MUTE_COUNT_DOWN_SECOND = 15 * 60 * 1000; // 15 min
    /**
     * Milliseconds as well, 3 * 60 * 1000 = 180000; used as the delay before the no-data message
     * is handled.
     */
    public static final int SENSOR_NO_DATA_COUNT_DOWN_SECOND = 3 * 60 * 1000; // 3 min
    /**
     * The two what codes handled by mHandler; stopCheckSensorCountDown and checkComplete look up
     * pending messages by the second one.
     */
    public static final int MUTE_COUNT_DOWN = 101;
    public static final int SENSOR_NO_DATA_COUNT_DOWN = 102;
    /**
     * The three persisted sound states, stored as an int under KEY_MUTE in the PREF_TPMS_TTS file.
     */
    public static final int MUTE_SOUND_ON = 0;
    public static final int MUTE_SOUND_OFF = 1;
    public static final int NOTIFICATION_OFF_15 = 2;
    public static final String KEY_MUTE = "mute";
    /**
     * In-memory copy of the persisted sound state, loaded in onCreate and changed only through
     * setMuteType.
     */
    private int mMuteType = 0;
    /**
     * When true, checkComplete cancels a pending no-data countdown instead of starting one;
     * updateNotificationTiresStatus resets it to false.
     */
    public boolean mSensorNoDataCalled = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * both message types are handled on that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MUTE_COUNT_DOWN){
                // Restores sound, persisting MUTE_SOUND_ON, and then calls the mute callback
                // without a null check, so one must be registered when this message is handled.
                setMuteType(MUTE_SOUND_ON);
                mMuteCallback.isCountdownFinish();
            }

            if (msg.what == SENSOR_NO_DATA_COUNT_DOWN){
                // obj holds the reading passed to startCheckSensorCountDown when the countdown was
                // scheduled.
                SensorDataFromBLE sensorData = (SensorDataFromBLE) msg.obj;
                Log.d(TAG,"SENSOR_NO_DATA_COUNT_DOWN ,sensorData = " + sensorData.id);
                // Only MUTE_SOUND_ON lets the notice through, so MUTE_SOUND_OFF and
                // NOTIFICATION_OFF_15 both suppress it; nothing reschedules the countdown here, so
                // each scheduled message yields at most one notice.
                if (mTpmsNotificationManager != null && mMuteType == MUTE_SOUND_ON){
                    mTpmsNotificationManager.sensorNoDataNotification(sensorData);
                }
            }
        }
    };
    private TpmsPhonePowerStateListener mTpmsPhonePowerStateListener;
    /**
     * Keys in the PREF_TPMS_ENABLED file: KEY_ALL holds the master switch and KEY_BY_POWER the
     * power-state switch.
     */
    private static final String KEY_ALL = "all";
    private static final String KEY_BY_POWER = "by_power";
    private static final String PREF_TPMS_ENABLED = "tpms_enabled";

    /**
     * Public, static and not final; these are the values the getters return while nothing has been
     * stored yet.
     */
    public static boolean TPMS_ENABLED_BY_POWER_STATE_DEFAULT = true;
    public static boolean TPMS_ENABLED_DEFAULT  =   true;
    // vehicle data
    public static final String KEY_DEFAULT_VEHICLE = "default_vehicle";
    public static final String PREF_TPMS_VEHICLE = "tpms_vehicle";
    /**
     * Returned by getDefaultVehicle until setCurrentDefaultVehicle stores an id; checkComplete
     * compares it as a string with a reading's vehicleId.
     */
    public static final String DEFAULT_VEHICLE = "0";
    public static final String PREF_TPMS_TTS = "tpms_tts";
    public static final String PREF_TPMS_NOTIFICATION = "tpms_notification";
    public static final String PREF_TPMS_WELCOME = "tpms_welcome";
    /**
     * Prefix for pause-time keys in PREF_TPMS_NOTIFICATION; appending event index 5 gives the key
     * TPMS_5.
     */
    public static final String TPMS_NOTIFICATION_SP_TITLE_KEY = "TPMS_";
    public static final String TPMS_WELCOME_FIRST_PAGE = "tpms_welcome_first";

    /**
     * Assigned in onCreate, giving static access to the running instance.
     */
    public static TpmsManagerService sInstance; // for other components to access this service

    public static final String ACTION_ADD_TPMS_SENSOR  =   "com.privomex.jetcam2.tpms.add_sensor";
    public static final String ACTION_CHANGE_TPMS_VEHICLE  =   "com.privomex.jetcam2.tpms.change_vehicle";
    public static final String ACTION_CHANGE_TPMS_UNIT  =   "com.privomex.jetcam2.tpms.change_unit";

    /**
     * 註冊監控 check complete Callback
     */
    public void registerCallBack(CallBack callBack) {
        // Duplicates are allowed, and each registration receives its own call per checked reading.
        mCallBackList.add(callBack);
    }

    /**
     * 不註冊監控 check complete Callback
     */
    public void unregisterCallBack(CallBack callBack) {
        // ArrayList.remove drops only the first equal entry; on an empty list the guard just logs
        // a warning instead of calling remove.
        if (!mCallBackList.isEmpty()) {
            mCallBackList.remove(callBack);
        }else {
            Log.w(TAG,"mCallBackList is Empty");
        }
    }

    /**
     * 註冊監控 藍芽 狀態用的Callback
     */
    public void registerBleCallback(BleStatusCallback bleCallback){
        // Only one Bluetooth listener is kept; a new registration replaces the old one.
        mBleCallback = bleCallback;
    }

    /**
     * 不註冊監控 藍芽狀態用的Callback
     */
    public void unregisterCallback(){
        mBleCallback = null;
    }

    /**
     * 不註冊監控 Bluetooth Receiver
     */
    public void unregisterBleReceiver(){
        if (mBluetoothReceiver != null){
            ReceiverBroadcastController.unregisterReceiver(this, mBluetoothReceiver);
        }
    }

    /**
     * 註冊監控 Notification 靜音狀況的Callback
     */
    public void registerMuteCallback(MuteCallback muteCallback){
        mMuteCallback = muteCallback;
    }


    /**
     * 不註冊監控 Notification 靜音狀況的Callback
     */
    public void unregisterMuteCallback(){
        mMuteCallback = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Published before any other setup, so sInstance is set even while the rest of onCreate is
        // still running.
        sInstance = this;

        // Restores the last saved sound state, falling back to MUTE_SOUND_ON when none has been
        // written.
        mMuteType = getSharedPreferences(PREF_TPMS_TTS, Context.MODE_PRIVATE).getInt(KEY_MUTE, MUTE_SOUND_ON);
        mTpmsNotificationManager = new TpmsNotificationManager(this);
        // Each service creation starts with every tyre shown as normal in the notification
        // manager.
        mTpmsNotificationManager.resetAllTireNormal();

        mTpmsPhonePowerStateListener = new TpmsPhonePowerStateListener(this,this);

        mBLEFilter = new IntentFilter();
        mBLEFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothReceiver = new BluetoothListenerReceiver();
        // The filter carries only ACTION_STATE_CHANGED, so the receiver sees nothing but adapter
        // on/off transitions.
        ReceiverBroadcastController.registerReceiver(this, mBluetoothReceiver, mBLEFilter);

        // Lets the app's resume tracking tell the service whether the main screen is showing,
        // which decides where notification taps lead.
        MyApplication.getInstance().registerResumeCallback(mActivityChangeCallback);
    }



    private MyApplication.ActivityChangeCallback mActivityChangeCallback = new MyApplication.ActivityChangeCallback() {
        @Override
        public void MainResume(boolean resume) {
           // Forwards the resume flag to changeNotificationIntent, which skips the update once the
           // notification manager is gone.
           changeNotificationIntent(resume);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind, Thread ID: " + Thread.currentThread().getId());
        return mLocalBinder;
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder.
         */
        TpmsManagerService getService() {
            return TpmsManagerService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Runs on every start request, not only the first.
        mTpmsMonitor.registerCallback(this);
        // Scanning starts only when the enabled preference is on, sensor rows exist and fine
        // location permission is granted.
        checkIsFirstDataAndStartScan();
        // Sent whenever any sensor row exists, even when TPMS is disabled or scanning did not
        // start.
        isTPMSExistAndSendReadyNotification();
        // With START_NOT_STICKY the system does not recreate the service after killing it unless a
        // new start intent arrives.
        return START_NOT_STICKY;
    }

    public void checkIsFirstDataAndStartScan(){
        // The master switch read from KEY_ALL is checked first; when off, neither the database nor
        // the permission is consulted.
        if (!getTpmsEnabled()) {
            Log.w(TAG, "checkIsFirstDataAndStartScan, TPMS is disabled.");
            return;
        }
        if (!mTpmsDb.anySensorDataExist()){
            Log.d(TAG,"checkIsFirstDataAndStartScan, no sensor data.");
        }else {
            // Without fine location permission the method returns silently and the monitor stays
            // stopped until a later call.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                Log.d(TAG,"checkIsFirstDataAndStartScan, start monitor TPMS");
                mTpmsMonitor.start();
            }
        }
    }

    public void isTPMSExistAndSendReadyNotification(){
        if (!mTpmsDb.anySensorDataExist()){
            Log.d(TAG,"isTPMSExistAndSendReadyNotification, no sensor data.");
        }else {
            if (mTpmsNotificationManager != null){
                mTpmsNotificationManager.sendTPMSReadyNotification();
            }
        }
    }

    public void reStartMonitor(){
        Log.d(TAG,"reStartMonitor");
        // Unlike checkIsFirstDataAndStartScan, this only needs a sensor row to exist; it does not
        // check the enabled switch or the location permission.
        if (mTpmsDb.anySensorDataExist()){
            mTpmsMonitor.start();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Teardown stops scanning first, so no further readings reach receivingSensorData, and
        // then releases the notification and power helpers and the Bluetooth listener.
        if (mTpmsMonitor != null) {
            mTpmsMonitor.stop();
            mTpmsMonitor = null;
        }

        if (mTpmsNotificationManager != null){
            mTpmsNotificationManager.destroy();
            mTpmsNotificationManager = null;
        }
        if (mTpmsPhonePowerStateListener != null){
            mTpmsPhonePowerStateListener.destroy();
            mTpmsPhonePowerStateListener = null;
        }
        unregisterCallback();
        unregisterBleReceiver();
    }

    /**
     * 持續掃描的 sensor data 於此method接收，交由 CheckSensorDataFromBLETask 進行資料驗證
     * @param data {@link TpmsMonitor}
     */
    @Override
    public void receivingSensorData(final SensorDataFromBLE data) {
        // A new task is created for each reading and run on the shared thread pool, so several
        // readings can be checked at once and their checkComplete calls need not arrive in reading
        // order.
        CheckSensorDataFromBLETask task = new CheckSensorDataFromBLETask(mTpmsDb, data, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 重取已配對的sensorId的list
     */
    public void refreshSensorIdList(){
        // Cleared before rebuilding, so a null or empty cursor leaves the set empty.
        mSensorIdSet.clear();
        Cursor cursor = mTpmsDb.getAllSensorData();
        if (cursor != null && cursor.moveToFirst()){
            do {
                // Stores the veh_id column of each sensor row; equal values collapse into one set
                // entry.
                String id = cursor.getString(cursor.getColumnIndex("veh_id"));
                mSensorIdSet.add(id);
            }while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        for (String id:mSensorIdSet){
            Log.d(TAG,"id=" + id);
        }
    }

    public void changeDefaultVehicle(int pos){
        mTpmsDb.getAllVehicleData();
    }


    public int getMuteType(){
        return mMuteType;
    }
    /**
     * 寫入 mute 狀態並存於 SharedPreferences。
     * @param setType mute 狀態
     */
    public void setMuteType(int setType){
        Log.d(TAG,"setMuteType, muteType = " + setType);

        // apply() writes asynchronously, and the field is set right after, so getMuteType returns
        // the new value at once.
        getSharedPreferences(PREF_TPMS_TTS, Context.MODE_PRIVATE).edit().putInt(KEY_MUTE ,setType).apply();

        mMuteType = setType;
    }

    /**
     * 設定 mute Notification 狀況，若靜音則為靜音的Icon，反之
     * 為喇叭的Icon
     * @return Icon id
     */
    public int setMuteIcon(){
        Log.d(TAG,"setMuteIcon, mMuteType = " + mMuteType);
        // Only MUTE_SOUND_OFF selects the mute icon; both MUTE_SOUND_ON and NOTIFICATION_OFF_15
        // get the speaker icon.
        if (mMuteType == TpmsManagerService.MUTE_SOUND_OFF){
            return R.drawable.ic_icon_mute;
        }else {
            return R.drawable.ic_icon_speaker;
        }
    }

    /**
     * 開機後， mute 此時狀態若靜音15分鐘 則切換為不靜音狀態
     */
    public void firstCheckNotificationStatus(){
        // A saved 15-minute silence is not carried into a new session; it becomes MUTE_SOUND_ON,
        // and the new value is persisted.
        if (mMuteType == NOTIFICATION_OFF_15){
            Log.d(TAG,"firstCheckNotificationStatus, notification status is stop15");
            setMuteType(MUTE_SOUND_ON);
        }
    }

    /**
     * 紀錄當前選擇的vehicle id
     */
    public void setCurrentDefaultVehicle(String vehicleId){
        Log.d(TAG,"setCurrentDefaultVehicle, vehicleId = " + vehicleId);
        getSharedPreferences(PREF_TPMS_VEHICLE, Context.MODE_PRIVATE).edit().putString(KEY_DEFAULT_VEHICLE, vehicleId).apply();
    }
    /**
     * 取得當前預設的車輛id
     */
    public String getDefaultVehicle(){
        // Returns DEFAULT_VEHICLE, "0", until a vehicle id has been stored.
        return getSharedPreferences(PREF_TPMS_VEHICLE, Context.MODE_PRIVATE).getString(KEY_DEFAULT_VEHICLE,DEFAULT_VEHICLE);
    }

    /**
     * 開始三分鐘累計 時間內 若無sensor data值則跳出提醒通知
     * @param vehicleId 當前預設車子 sensor data.
     */
    public void startCheckSensorCountDown(SensorDataFromBLE vehicleId){
        Log.d(TAG,"startCheckSensorCountDown, " + vehicleId.id);
        // Each call posts a fresh message, so repeated calls stack several pending countdowns;
        // checkComplete guards against this with hasMessages.
        Message message = new Message();
        message.what = SENSOR_NO_DATA_COUNT_DOWN;
        message.obj = vehicleId;
        // The reading rides in obj and is what the handler reports as having no data once 180000
        // ms have passed.
        mHandler.sendMessageDelayed(message , SENSOR_NO_DATA_COUNT_DOWN_SECOND);
    }

    /**
     * 取消三分鐘累計 檢查
     */
    public void stopCheckSensorCountDown(){
        // Removes every pending SENSOR_NO_DATA_COUNT_DOWN message, whatever reading it carries.
        mHandler.removeMessages(SENSOR_NO_DATA_COUNT_DOWN);
    }

    public long insertVehicle(String vehicleName){
        return mTpmsDb.insertVehicle(vehicleName);
    }

    public void updateVehicleName(long id,String vehicleName){
        mTpmsDb.updateVehicleName(id, vehicleName);
    }

    public void updateVehiclePressureUnit(long id,int unit){
        mTpmsDb.updateVehiclePressureUnit(id, unit);
    }

    public void updateVehicleTemperatureUnit(long id,int unit){
        mTpmsDb.updateVehicleTemperatureUnit(id, unit);
    }
    public void updateFrontTireTemperatureUpperBound(long id,long upperBound){
        mTpmsDb.updateFrontTireTemperatureUpperBound(id ,upperBound);
    }
    public void updateFrontTireTemperatureLowerBound(long id,long lowerBound){
        mTpmsDb.updateFrontTireTemperatureLowerBound(id ,lowerBound);
    }
    public void updateFrontTirePressureLowerBound(long id,long lowerBound){
        mTpmsDb.updateFrontTirePressureLowerBound(id ,lowerBound);
    }
    public void updateFrontTirePressureUpperBound(long id,long upperBound){
        mTpmsDb.updateFrontTirePressureUpperBound(id ,upperBound);
    }
    public void insertOrUpdateSensorData(long vehicleId,String id,String name,int pos){
        mTpmsDb.insertOrUpdateSensorData(vehicleId, id, name, pos);
        // Sensor changes that add, alter or remove rows rebuild mSensorIdSet right after the
        // database write.
        refreshSensorIdList();
    }
    public void updateSensorWorded(String sensorId){
        mTpmsDb.updateSensorWork(sensorId);
        refreshSensorIdList();
    }
    public void changeSensorIdPosition(String sensorId,int pos){
        mTpmsDb.changeSensorIdPosition(sensorId, pos);
    }

    public void updateRearTireTemperatureUpperBound(long id,long upperBound){
        mTpmsDb.updateRearTireTemperatureUpperBound(id ,upperBound);
    }
    public void updateRearTireTemperatureLowerBound(long id,long lowerBound){
        mTpmsDb.updateRearTireTemperatureLowerBound(id ,lowerBound);
    }
    public void updateRearTirePressureLowerBound(long id,long lowerBound){
        mTpmsDb.updateRearTirePressureLowerBound(id ,lowerBound);
    }
    public void updateVehicleModel(long id,int model){
        mTpmsDb.updateVehicleModel(id,model);
    }
    public void updateRearTirePressureUpperBound(long id,long upperBound){
        mTpmsDb.updateRearTirePressureUpperBound(id ,upperBound);
    }

    public void deleteSensor(String sensorId){
        mTpmsDb.deleteSensorId(sensorId);
        refreshSensorIdList();
    }

    public void deleteVehicle(long vehicleId){
        // The vehicle row is deleted first, then its sensor rows, then the cached set is rebuilt.
        mTpmsDb.deleteVehicle(vehicleId);
        mTpmsDb.deleteSensorByVehicleId(vehicleId);
        refreshSensorIdList();
    }

    public void insertReport(long vehicleId,String item1,String item2,String item3,String item4,String item5){
        mTpmsDb.insertReport(vehicleId,item1,item2,item3,item4,item5);
    }

    public boolean anySensorExist(){
       return mTpmsDb.anySensorDataExist();
    }
    public boolean getVehiclePosSensorExist(long vehicleId,int pos){
        // Returns true on the first sensor row at pos; it returns false when the cursor is null or
        // empty or no row matches.
        boolean isExist = false;
        Cursor cursor = mTpmsDb.getSensorDataByVehicleId(vehicleId);
        if (cursor != null && cursor.moveToFirst()){
            do {
                int sensorPos = cursor.getInt(cursor.getColumnIndex("sensor_pos"));
                if (sensorPos == pos){
                    isExist = true;
                    break;
                }
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return isExist;
    }

    public boolean getVehicleSensorWork(long vehicleId,int pos){
        // Returns false unless some row at pos has sensor_working equal to 1; positions with no
        // rows also give false.
        boolean isWork = false;
        Cursor cursor = mTpmsDb.getSensorDataByVehicleId(vehicleId);
        if (cursor != null && cursor.moveToFirst()){
            do {
                int sensorPos = cursor.getInt(cursor.getColumnIndex("sensor_pos"));
                if (sensorPos == pos){
                    // keep looking at further sensors on this position until one is working
                    if (cursor.getInt(cursor.getColumnIndex("sensor_working")) == 1) {
                        isWork = true;
                        break;
                    }
                }
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return isWork;
    }
    public String getVehiclePosSensorId(long vehicleId,int pos){
        // Starts as the empty string, which is what callers get when no sensor sits at pos.
        String sensorId = "";
        Cursor cursor = mTpmsDb.getSensorDataByVehicleId(vehicleId);
        if (cursor != null && cursor.moveToFirst()){
            do {
                int sensorPos = cursor.getInt(cursor.getColumnIndex("sensor_pos"));
                if (sensorPos == pos){
                    // Only the first row at the position is used; later rows with the same
                    // position are never read.
                    sensorId = cursor.getString(cursor.getColumnIndex("sensor_id"));
                    break;
                }
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return sensorId;
    }

    public ArrayList<String> getCurrentVehicleAllSensorId(long vehicleId){

        // One entry per sensor row in cursor order; duplicates are kept.
        ArrayList<String> posArray = new ArrayList<>();
        Cursor cursor = mTpmsDb.getSensorDataByVehicleId(vehicleId);
        if (cursor != null && cursor.moveToFirst()){
            do {
                posArray.add(cursor.getString(cursor.getColumnIndex("sensor_id")));
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return posArray;
    }

    public ArrayList<Integer> getCurrentVehicleAllSensorPosition(long vehicleId){

        // Same walk as getCurrentVehicleAllSensorId but collects positions;
        // updateNotificationTiresStatus builds its tyre map from this list.
        ArrayList<Integer> posArray = new ArrayList<>();
        Cursor cursor = mTpmsDb.getSensorDataByVehicleId(vehicleId);
        if (cursor != null && cursor.moveToFirst()){
            do {
                posArray.add(cursor.getInt(cursor.getColumnIndex("sensor_pos")));
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return posArray;
    }

    public Uri getExportDBUri(long vId){
        Log.d(TAG,"getExportDBUri, vehicleId = " + vId);
        // The cache directory comes from StorageUtil and is created when missing.
        File dir = new File(StorageUtil.getCachePathByFilter(getApplicationContext(),5));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Fixed file name: FileWriter truncates an existing file, so each export replaces the
        // previous one.
        File file = new File(dir,"Log.csv");
        Log.d(TAG,"getExportDBUri, file.getAbsolutePath() = " + file.getAbsolutePath());
        try {
            file.createNewFile();
            CSVWriter csvWriter = new CSVWriter(new FileWriter(file));
            Cursor curCSV = mTpmsDb.getReportFromVehicleId(vId);
            // The first CSV row holds the report query's column names.
            csvWriter.writeNext(curCSV.getColumnNames());
            while (curCSV.moveToNext()) {
                // Reads columns 0 to 6 by index, so the report query must return at least seven
                // columns; getString also returns numeric columns as text.
                String arrStr[] = {curCSV.getString(0), curCSV.getString(1),curCSV.getString(2),curCSV.getString(3),
                        curCSV.getString(4),curCSV.getString(5),curCSV.getString(6)};
                csvWriter.writeNext(arrStr);
            }
            csvWriter.close();
            curCSV.close();
            Log.d(TAG,"getExportDBUri, export finish");

        } catch (Exception sqlEx) {
            // Any failure is only logged; the URI below is still returned, and the file may then
            // hold the header alone, some of the rows, or nothing.
            Log.e(TAG, sqlEx.getMessage(), sqlEx);
            sqlEx.printStackTrace();
        }

        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared for the app.
        Uri uri = FileProvider.getUriForFile(MyApplication.getContext()
                , MyApplication.getContext().getPackageName() + ".provider", file);
        return uri;
    }

    public void delete3dayAgoReport(String dateTime){
        mTpmsDb.delete3daysAgoReport(dateTime);
    }


    public ArrayList<TpmsVehicleData> getAllVehicle(){
        // Builds one TpmsVehicleData per vehicle row; temperature bounds are read as int, pressure
        // bounds as float and the id as a string.
        ArrayList<TpmsVehicleData> vehicleDatas = new ArrayList<>();
        Cursor cursor = mTpmsDb.getAllVehicleData();
        if (cursor != null && cursor.moveToFirst()){
            do {
                String vId = cursor.getString(cursor.getColumnIndex("id"));
                String vName = cursor.getString(cursor.getColumnIndex("veh_name"));
                int tempFrUpperBound = cursor.getInt(cursor.getColumnIndex("temp_f_u_bound"));
                int tempFrLowerBound = cursor.getInt(cursor.getColumnIndex("temp_f_l_bound"));
                int tempReUpperBound = cursor.getInt(cursor.getColumnIndex("temp_r_u_bound"));
                int tempReLowerBound = cursor.getInt(cursor.getColumnIndex("temp_r_l_bound"));

                float pressureFrUpperBound = cursor.getFloat(cursor.getColumnIndex("pressure_f_u_bound"));
                float pressureFrLowerBound = cursor.getFloat(cursor.getColumnIndex("pressure_f_l_bound"));

                float pressureReUpperBound = cursor.getFloat(cursor.getColumnIndex("pressure_r_u_bound"));
                float pressureReLowerBound = cursor.getFloat(cursor.getColumnIndex("pressure_r_l_bound"));

                int pressureUnit = cursor.getInt(cursor.getColumnIndex("pressure_unit"));
                int tempUnit = cursor.getInt(cursor.getColumnIndex("temp_unit"));

                vehicleDatas.add(new TpmsVehicleData(vId,vName,
                        tempFrUpperBound,tempFrLowerBound,tempReUpperBound,tempReLowerBound,
                        pressureFrUpperBound,pressureFrLowerBound,pressureReUpperBound,pressureReLowerBound,
                        pressureUnit,tempUnit));
            }while (cursor.moveToNext());
        }
        if (cursor != null){
            cursor.close();
        }

        Log.d(TAG,"getAllVehicle, vehicleDatas.size = " + vehicleDatas.size());
        return vehicleDatas;
    }

    /**
     * 不相同車輛無法show通知 將兩個heep mapping一致
     * @param prevPos 車輛 id
     */
    public void updateNotificationTiresStatus(String prevPos){
        Log.d(TAG, "updateNotificationTiresStatus, vehicleId = " + prevPos);
        // Pending no-data countdowns carry a reading from the previous vehicle, so they are
        // removed before the switch.
        stopCheckSensorCountDown();
        // The tyre status map is emptied before being refilled for the vehicle now selected.
        mTpmsNotificationManager.clearAllTireStatusMap();
        // prevPos must be a decimal number that fits in an int, or Integer.parseInt throws
        // NumberFormatException.
        int vehicleId = Integer.parseInt(prevPos);
        long vId = Long.parseLong(prevPos);
        ArrayList<Integer> posArray = getCurrentVehicleAllSensorPosition(vId);
        // A vehicle with no sensors returns here, before mSensorNoDataCalled is reset.
        if (posArray.size() < 1) return;
        for (int pos:posArray){
            // Adds one map entry per sensor position; a vehicle with sensors at positions 0 and 3
            // gets two entries.
            mTpmsNotificationManager.updateVehicleAllTireStatusMap(vehicleId, pos);
        }

        //Reset SENSOR_NO_DATA toast
        mSensorNoDataCalled = false;
    }


    /**
     * 依是否在app內切換通知點擊的 PendingIntent。
     * @param isMainResume 是否當前在app內。
     */
    public void changeNotificationIntent(boolean isMainResume){
        Log.d(TAG,"changeNotificationIntent, isMainResume = " + isMainResume);
        if (mTpmsNotificationManager != null) {
            // Skipped once onDestroy has released the notification manager.
            mTpmsNotificationManager.updatePendingIntent(isMainResume);
        }
    }
    /**
     * 緊急洩壓，提醒通知 直接show在notification bar上。
     * @param sensorDataFromBLE sensor data.
     */
    public void sendPressureRapidReliefNotification(SensorDataFromBLE sensorDataFromBLE){
        Log.d(TAG,"sendPressureRapidReliefNotification, sensorDataFromBLE.sensorPos = " + sensorDataFromBLE.sensorPos);
        if (mTpmsNotificationManager != null) {
            // Goes straight to the notification manager; nothing here checks the sound state or
            // the pause flags.
            mTpmsNotificationManager.sendNotificationPressureRapidReliefError(sensorDataFromBLE);
        }
    }

    /**
     * 取得通知button點擊事件之發生時間
     * @param position 哪顆輪胎哪項狀況。
     * @return 發生時間，未紀錄則為0
     */
    public long getNotificationEventPauseTime(int position){
        SharedPreferences sh = getSharedPreferences(PREF_TPMS_NOTIFICATION, Context.MODE_PRIVATE);
        // Position 5 gives key TPMS_5; a key never written yields 0.
        String pos = TPMS_NOTIFICATION_SP_TITLE_KEY + position;
        long time = sh.getLong(pos,0);
        Log.d(TAG,"getNotificationEventPauseTime, key = " + pos + ", eventTime = " + time);
        return time;
    }

    /**
     * 紀錄通知button點擊事件之發生時間
     * @param position 哪顆輪胎哪項狀況。
     */
    public void setNotificationEventPauseTime(int position){
        SharedPreferences sh = getSharedPreferences(PREF_TPMS_NOTIFICATION, Context.MODE_PRIVATE);
        String pos = TPMS_NOTIFICATION_SP_TITLE_KEY + position;
        // The stored value is wall-clock time in milliseconds since the epoch.
        long time = System.currentTimeMillis();
        Log.d(TAG,"setNotificationEventPauseTime, key = " + pos + ", time = " + time);
        sh.edit().putLong(pos,time).apply();
    }

    /**
     * 取得當前是否在welcome page的數值
     * @return TRUE為welcome page
     */
    public boolean getFirstWelcome(){
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_TPMS_WELCOME, Context.MODE_PRIVATE);
        // Returns true until setFirstWelcome writes a value.
        boolean welcomeFirst = sharedPreferences.getBoolean(TPMS_WELCOME_FIRST_PAGE, true);
        Log.d(TAG,"getFirstWelcome, key = " + TPMS_WELCOME_FIRST_PAGE + ", first = " + welcomeFirst);
        return welcomeFirst;
    }
    /**
     * 紀錄當前是否在welcome page
     * @param firstCome 是否首次訪問。
     */
    public void setFirstWelcome(boolean firstCome){
        SharedPreferences sh = getSharedPreferences(PREF_TPMS_WELCOME, Context.MODE_PRIVATE);
        long time = System.currentTimeMillis();
        Log.d(TAG,"setFirstWelcome, key = " + TPMS_WELCOME_FIRST_PAGE + ", firstCome = " + firstCome);
        sh.edit().putBoolean(TPMS_WELCOME_FIRST_PAGE,firstCome).apply();
    }

    /**
     * Refresh 所有通知Pause 狀況
     */
    public void cancelAllNotificationPause(){
        Log.d(TAG,"cancelAllNotificationPause");
        // Resets all sixteen static pause flags: four event kinds for each of the four tyres.
        TpmsNotificationManager.isPauseFLPressureNotification = false;
        TpmsNotificationManager.isPauseFLTemperatureNotification = false;
        TpmsNotificationManager.isPauseFLBatteryNotification = false;
        TpmsNotificationManager.isPauseFLRapidPressureNotification = false;
        TpmsNotificationManager.isPauseFRPressureNotification = false;
        TpmsNotificationManager.isPauseFRTemperatureNotification = false;
        TpmsNotificationManager.isPauseFRBatteryNotification = false;
        TpmsNotificationManager.isPauseFRRapidPressureNotification = false;
        TpmsNotificationManager.isPauseRLPressureNotification = false;
        TpmsNotificationManager.isPauseRLTemperatureNotification = false;
        TpmsNotificationManager.isPauseRLBatteryNotification = false;
        TpmsNotificationManager.isPauseRLRapidPressureNotification = false;
        TpmsNotificationManager.isPauseRRPressureNotification = false;
        TpmsNotificationManager.isPauseRRTemperatureNotification = false;
        TpmsNotificationManager.isPauseRRBatteryNotification = false;
        TpmsNotificationManager.isPauseRRRapidPressureNotification = false;

        // Reset notification pause time data
        getSharedPreferences(PREF_TPMS_NOTIFICATION, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * 針對單顆輪胎的 Notification Pause 做取消動作
     * @param tirePosition 0.FL 1.FR 2.RL 3.RR
     */
    public void cancelOneTireNotificationPause(int tirePosition){
        Log.d(TAG,"cancelAllNotificationPause, tirePosition = " + tirePosition);
        SharedPreferences sh = getSharedPreferences(PREF_TPMS_NOTIFICATION, Context.MODE_PRIVATE);

        // Tyre t owns event indexes 4t to 4t+3; for tyre 2 (RL) the keys TPMS_8 to TPMS_11 are
        // removed. Positions other than 0 to 3 change nothing.
        if (tirePosition == 0) {
            TpmsNotificationManager.isPauseFLPressureNotification = false;
            TpmsNotificationManager.isPauseFLTemperatureNotification = false;
            TpmsNotificationManager.isPauseFLBatteryNotification = false;
            TpmsNotificationManager.isPauseFLRapidPressureNotification = false;
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 0).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 1).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 2).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 3).apply();

        }else if (tirePosition == 1) {
            TpmsNotificationManager.isPauseFRPressureNotification = false;
            TpmsNotificationManager.isPauseFRTemperatureNotification = false;
            TpmsNotificationManager.isPauseFRBatteryNotification = false;
            TpmsNotificationManager.isPauseFRRapidPressureNotification = false;
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 4).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 5).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 6).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 7).apply();

        }else if (tirePosition == 2) {
            TpmsNotificationManager.isPauseRLPressureNotification = false;
            TpmsNotificationManager.isPauseRLTemperatureNotification = false;
            TpmsNotificationManager.isPauseRLBatteryNotification = false;
            TpmsNotificationManager.isPauseRLRapidPressureNotification = false;
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 8).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 9).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 10).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 11).apply();

        }else if (tirePosition == 3) {
            TpmsNotificationManager.isPauseRRPressureNotification = false;
            TpmsNotificationManager.isPauseRRTemperatureNotification = false;
            TpmsNotificationManager.isPauseRRBatteryNotification = false;
            TpmsNotificationManager.isPauseRRRapidPressureNotification = false;
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 12).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 13).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 14).apply();
            sh.edit().remove(TpmsManagerService.TPMS_NOTIFICATION_SP_TITLE_KEY + 15).apply();

        }
    }

    /**
     * 暫停對應事件位置的 Notification
     * @param tpmsEvent 哪顆輪胎哪項狀況。
     */
    public void pauseNotification(int tpmsEvent){
        Log.d(TAG,"pauseNotification, tpmsevent = " + tpmsEvent);
        // Event index is tyre * 4 + kind, where kind 0 is pressure, 1 temperature, 2 battery and 3
        // rapid pressure; event 9 = 2 * 4 + 1 pauses RL temperature. Indexes outside 0 to 15 are
        // ignored. Only the flag is set here; the pause time is recorded separately by
        // setNotificationEventPauseTime.
        switch (tpmsEvent){
            case 0:
                TpmsNotificationManager.isPauseFLPressureNotification = true;
                break;
            case 1:
                TpmsNotificationManager.isPauseFLTemperatureNotification = true;
                break;
            case 2:
                TpmsNotificationManager.isPauseFLBatteryNotification = true;
                break;
            case 3:
                TpmsNotificationManager.isPauseFLRapidPressureNotification = true;
                break;
            case 4:
                TpmsNotificationManager.isPauseFRPressureNotification = true;
                break;
            case 5:
                TpmsNotificationManager.isPauseFRTemperatureNotification = true;
                break;
            case 6:
                TpmsNotificationManager.isPauseFRBatteryNotification = true;
                break;
            case 7:
                TpmsNotificationManager.isPauseFRRapidPressureNotification = true;
                break;
            case 8:
                TpmsNotificationManager.isPauseRLPressureNotification = true;
                break;
            case 9:
                TpmsNotificationManager.isPauseRLTemperatureNotification = true;
                break;
            case 10:
                TpmsNotificationManager.isPauseRLBatteryNotification = true;
                break;
            case 11:
                TpmsNotificationManager.isPauseRLRapidPressureNotification = true;
                break;
            case 12:
                TpmsNotificationManager.isPauseRRPressureNotification = true;
                break;
            case 13:
                TpmsNotificationManager.isPauseRRTemperatureNotification = true;
                break;
            case 14:
                TpmsNotificationManager.isPauseRRBatteryNotification = true;
                break;
            case 15:
                TpmsNotificationManager.isPauseRRRapidPressureNotification = true;
                break;
            default:break;
        }
    }

    /**
     * check complete 所有sensor data內容監控來源。
     * @param sensorData      {@link TpmsManagerService#receivingSensorData(SensorDataFromBLE)}.
     * @param highTemperature 溫度過高
     * @param lowTemperature  溫度過低
     * @param highPressure    胎壓過高
     * @param lowPressure     胎壓過低
     */
    @Override
    public void checkComplete(final SensorDataFromBLE sensorData, final boolean highTemperature,
                              final boolean lowTemperature, final boolean highPressure, final boolean lowPressure) {
        Log.i(TAG, "checkComplete, sensorData:\n" + sensorData.toString());
        Log.i(TAG, "checkComplete, highTemperature: " + highTemperature + ", lowTemperature:" + lowTemperature + ", highPressure:" + highPressure + ", lowPressure:" + lowPressure);
        // Listeners hear every checked reading, including unknown sensors and other vehicles,
        // before any filtering; a listener must not register or unregister during this loop, since
        // the for-each would throw ConcurrentModificationException.
        for (CallBack callBack: mCallBackList){
            callBack.receivingSensorDataAlsoCheckComplete(sensorData, highTemperature, lowTemperature, highPressure, lowPressure);
        }

        // After onDestroy the notification manager is null, so notification and countdown handling
        // stop while listeners are still called.
        if (mTpmsNotificationManager != null) {
            // Readings from sensor ids not stored in the database stop here.
            if (!mTpmsDb.checkNewSensorIdIsExist(sensorData.id)){
                Log.d(TAG,"checkComplete, sensor Id is not exist in db");
                return;
            }
            // The numeric vehicleId is turned into a string and compared with the stored default
            // id, so only the selected vehicle drives notifications and countdowns.
            if (String.valueOf(sensorData.vehicleId).equals(getDefaultVehicle())) {
                Log.d(TAG, "checkComplete, sensorData.vehicleId = " + sensorData.vehicleId + ", mSensorNoDataCalled = " + mSensorNoDataCalled + ", SENSOR_NO_DATA_COUNT_DOWN? = " + mHandler.hasMessages(TpmsManagerService.SENSOR_NO_DATA_COUNT_DOWN));
                // Example: the first reading at time T schedules a message for T + 180000 ms;
                // later readings see hasMessages true and do not push it back, so the message
                // fires three minutes after T unless something removes it.
                if (!mSensorNoDataCalled) {
                    if (!mHandler.hasMessages(TpmsManagerService.SENSOR_NO_DATA_COUNT_DOWN)) {
                        startCheckSensorCountDown(sensorData);
                    }
                } else {
                    // Once mSensorNoDataCalled is true, each reading for the default vehicle
                    // removes any pending no-data countdown instead of starting one.
                    mHandler.removeMessages(TpmsManagerService.SENSOR_NO_DATA_COUNT_DOWN);
                }

                Log.d(TAG, "checkComplete, mMuteType = " + mMuteType);
                // Tyre status and alerts are handed over only after the sensor and vehicle checks
                // above have passed.
                mTpmsNotificationManager.handleCheckCompleteData(sensorData, highTemperature, lowTemperature, highPressure, lowPressure);
            }

        }
    }

    public boolean isCharging(){
        // Reads the listener's field directly, so this is only valid between onCreate and
        // onDestroy.
        return mTpmsPhonePowerStateListener.mIsCharging;
    }

    public void setTpmsEnabled(boolean check){
        SharedPreferences pref = getSharedPreferences(PREF_TPMS_ENABLED, Context.MODE_PRIVATE);
        // commit() writes synchronously and blocks the caller, unlike the apply() calls elsewhere
        // in this class.
        pref.edit().putBoolean(KEY_ALL, check).commit();
    }

    public boolean getTpmsEnabled(){
        SharedPreferences pref = getSharedPreferences(PREF_TPMS_ENABLED, Context.MODE_PRIVATE);
        // Falls back to TPMS_ENABLED_DEFAULT when the key has never been written.
        return pref.getBoolean(KEY_ALL, TPMS_ENABLED_DEFAULT);
    }

    public void setTpmsEnabledByPowerState(boolean check){
        SharedPreferences pref = getSharedPreferences(PREF_TPMS_ENABLED, Context.MODE_PRIVATE);
        pref.edit().putBoolean(KEY_BY_POWER, check).commit();
    }

    public boolean getTpmsEnabledByPowerState(){
        SharedPreferences pref = getSharedPreferences(PREF_TPMS_ENABLED, Context.MODE_PRIVATE);
        // Falls back to TPMS_ENABLED_BY_POWER_STATE_DEFAULT when the key has never been written.
        return pref.getBoolean(KEY_BY_POWER, TPMS_ENABLED_BY_POWER_STATE_DEFAULT);
    }

    /**
     * 檢查通知權限是否已開啟
     * @return 通知是否已開啟
     */
    public boolean checkNotificationPermission(){
        // Reports whether the app's notifications are enabled in system settings.
        boolean isEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        Log.d(TAG,"checkNotificationPermission, areNotificationsEnabled = " + isEnabled);
        return isEnabled;
    }
    @Override
    public void onPowerConnected() {
        // Only logs; power changes do not start or stop monitoring in this class.
        Log.v(TAG, "onPowerConnected");
    }

    @Override
    public void onPowerDisConnected() {
        Log.v(TAG, "onPowerDisConnected");
    }

    public class BluetoothListenerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"BluetoothListenerReceiver");
            String action = intent.getAction();
            // The switch is on the action string, and the registered filter only admits
            // ACTION_STATE_CHANGED.
            switch (action){
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra yields 0, which matches neither STATE_OFF nor STATE_ON.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    // Only the settled off and on states are forwarded; the turning-on and
                    // turning-off states fall to default and are ignored, as is any state when no
                    // listener is registered.
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF://ble已关闭
                            Log.d(TAG,"ble close");
                            if (mBleCallback != null){
                                Log.d(TAG,"ble close, start");
                                mBleCallback.bleStatus(false);
                            }
                            break;
                        case BluetoothAdapter.STATE_ON://ble已开启
                            Log.d(TAG,"ble open");
                            if (mBleCallback != null){
                                Log.d(TAG,"ble open, start");
                                mBleCallback.bleStatus(true);
                            }
                            break;
                        default:
                            break;

                    }

                    break;
            }
        }
    }

    /**
     * 靜音倒數結束時的 Callback
     */
    public abstract interface MuteCallback{
        /**
         * Called on the handler's thread when a MUTE_COUNT_DOWN message is handled, after the
         * sound state has been set back to MUTE_SOUND_ON.
         */
        public abstract void isCountdownFinish();
    }

    /**
     * sensor data 檢查完成時觸發
     */
    public interface CallBack{
        /**
         * Called once per registration for each reading that finishes checking, before the
         * database and default-vehicle filters are applied.
         */
        public abstract void receivingSensorDataAlsoCheckComplete(final SensorDataFromBLE sensorData, final boolean highTemperature,
                                                                final boolean lowTemperature, final boolean highPressure, final boolean lowPressure);
    }

    /**
     * Bluetooth 狀態改變監控
     */
    public interface BleStatusCallback{
        /**
         * Receives true when the adapter reaches STATE_ON and false when it reaches STATE_OFF.
         */
        public abstract void bleStatus(boolean isOpen);
    }
}
