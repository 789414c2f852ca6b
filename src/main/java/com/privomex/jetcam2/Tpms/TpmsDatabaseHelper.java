/*
 * Keeps tire-pressure monitoring data in a local SQLite database with three tables: vehicles with
 * per-axle temperature and pressure limits, a unit code and a model code; sensors that link a
 * sensor id to a vehicle and a wheel position; and timestamped readings. SQLiteOpenHelper runs
 * onCreate to build the tables the first time the database is opened, and each data method opens
 * the database itself, so callers only need to construct the helper. Write methods catch
 * exceptions around their writes and return success as a boolean, or the new row id for vehicles.
 * Query methods return an open Cursor that the caller must close. The tables are linked only by
 * matching vehicle id and sensor id values, because the schema declares no foreign keys.
 */
package com.privomex.jetcam2.Tpms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * SQLiteOpenHelper caches the database it opens, so the repeated getWritableDatabase and
 * getReadableDatabase calls in these methods reuse one connection instead of reopening the file
 * each time.
 */
public class TpmsDatabaseHelper extends SQLiteOpenHelper {

    public static final String TAG = "TpmsDatabaseHelper";
    /**
     * File name the one-argument constructor passes to SQLiteOpenHelper, which places the file in
     * the app's database directory.
     */
    private static final String DB_NAME = "tpmsData.db";
    /**
     * Schema version handed to SQLiteOpenHelper. onUpgrade does nothing, so raising this number on
     * its own leaves existing tables and rows as they are.
     */
    private static int DB_VERSION = 1;


    /**
     * Kept from construction. Its only use is to show the duplicate-sensor toast in
     * insertOrUpdateSensorData.
     */
    private Context      mContext;

    /*
     ***************************************************************
     *                             Public
     ***************************************************************
     */
    public static final String TABLE_VEHICLE = "vehicle";
    /**
     * onCreate uses these table names when it builds the schema, and every query uses them too.
     * onCreate runs only when the database file is first created, so a renamed table appears only
     * on new installs.
     */
    public static final String TABLE_SENSOR  = "sensor";
    public static final String TABLE_REPORT  = "report";

    /**
     *  [column]
     *  id:                         id
     *  veh_name:                   [TEXT] vehicle name
     *  temp_unit:                  [INTEGER] temperature degree unit
     */
    public static final String COLUMN_ID                            = "id";
    /**
     * The bound columns below are declared TEXT. With SQLite's TEXT affinity, the ints and longs
     * written by insertVehicle and the update methods are stored as text, so a value written as 80
     * reads back through getString as "80".
     */
    public static final String COLUMN_VEHICLE_NAME                  = "veh_name";
    public static final String COLUMN_FRONT_TIRE_TEMPERATURE_UPPER_BOUND = "temp_f_u_bound";
    public static final String COLUMN_FRONT_TIRE_TEMPERATURE_LOWER_BOUND = "temp_f_l_bound";
    public static final String COLUMN_REAR_TIRE_TEMPERATURE_UPPER_BOUND = "temp_r_u_bound";
    public static final String COLUMN_REAR_TIRE_TEMPERATURE_LOWER_BOUND = "temp_r_l_bound";
    public static final String COLUMN_FRONT_TIRE_PRESSURE_UPPER_BOUND = "pressure_f_u_bound";
    public static final String COLUMN_FRONT_TIRE_PRESSURE_LOWER_BOUND = "pressure_f_l_bound";
    public static final String COLUMN_REAR_TIRE_PRESSURE_UPPER_BOUND = "pressure_r_u_bound";
    public static final String COLUMN_REAR_TIRE_PRESSURE_LOWER_BOUND = "pressure_r_l_bound";
    /**
     * These two columns hold the integer unit codes defined below, not unit names.
     */
    public static final String COLUMN_TIRE_PRESSURE_UNIT       = "pressure_unit";
    public static final String COLUMN_TIRE_TEMPERATURE_UNIT     = "temp_unit";
    public static final String COLUMN_VEHICLE_MODEL                 = "vehicle_model";

    public static final String COLUMN_FRONT_TIRE_TEMPERATURE_BOUND = "temp_f_bound";
    public static final String COLUMN_REAR_TIRE_TEMPERATURE_BOUND = "temp_r_bound";

    /**
     * Temperature unit codes for temp_unit: 0 is Celsius and also the default for new vehicles,
     * and 1 is Fahrenheit.
     */
    public static final int TEMPERATURE_DEGREE_UNIT_DEFAULT     = 0;
    public static final int TEMPERATURE_DEGREE_UNIT_C           = 0;
    public static final int TEMPERATURE_DEGREE_UNIT_F           = 1;
    /**
     * Pressure unit codes for pressure_unit, from 0 to 3. Code 0 (PSI) is the default written for
     * new vehicles.
     */
    public static final int PRESSURE_DEGREE_UNIT_DEFAULT = 0;
    public static final int PRESSURE_DEGREE_UNIT_PSI = 0;
    public static final int PRESSURE_DEGREE_UNIT_KPA = 1;
    public static final int PRESSURE_DEGREE_UNIT_BAR = 2;
    public static final int PRESSURE_DEGREE_UNIT_KGCM2 = 3;
    /**
     * insertVehicle writes the lower and upper temperature defaults, -5 and 80, into both front
     * and rear bound columns, together with temperature unit code 0.
     */
    public static final int TEMPERATURE_BOUND_DEFAULT = 80;
    /**
     * Worked out once at class initialisation by passing 80.0F to SensorDataFromBLE.degreeCToF.
     */
    public static final int TEMPERATURE_BOUND_DEFAULT_F = SensorDataFromBLE.degreeCToF(80.0F);
    public static final int TEMPERATURE_LOWER_BOUND_DEFAULT = -5;
    public static final int TEMPERATURE_UPPER_BOUND_DEFAULT = 80;
    /**
     * insertVehicle writes these two strings unchanged into all four pressure bound columns of a
     * new vehicle.
     */
    public static final String PRESSURE_LOWER_BOUND_DEFAULT = "193";
    public static final String PRESSURE_UPPER_BOUND_DEFAULT = "331";
    /**
     * Each unit-specific default is made by parsing the base string with Float.valueOf, passing
     * the float to the matching SensorDataFromBLE converter, and turning the result back into text
     * with String.valueOf. All six are computed when the class loads.
     */
    public static final String PRESSURE_LOWER_BOUND_DEFAULT_PSI = String.valueOf(SensorDataFromBLE.
            kpaToPsi(Float.valueOf(PRESSURE_LOWER_BOUND_DEFAULT)));
    public static final String PRESSURE_UPPER_BOUND_DEFAULT_PSI = String.valueOf(SensorDataFromBLE.
            kpaToPsi(Float.valueOf(PRESSURE_UPPER_BOUND_DEFAULT)));
    public static final String PRESSURE_LOWER_BOUND_DEFAULT_BAR = String.valueOf(SensorDataFromBLE.
            kpaToBar(Float.valueOf(PRESSURE_LOWER_BOUND_DEFAULT)));
    public static final String PRESSURE_UPPER_BOUND_DEFAULT_BAR = String.valueOf(SensorDataFromBLE.
            kpaToBar(Float.valueOf(PRESSURE_UPPER_BOUND_DEFAULT)));
    public static final String PRESSURE_LOWER_BOUND_DEFAULT_KGCM2 = String.valueOf(SensorDataFromBLE.
            kpaToKgCm2(Float.valueOf(PRESSURE_LOWER_BOUND_DEFAULT)));
    public static final String PRESSURE_UPPER_BOUND_DEFAULT_KGCM2 = String.valueOf(SensorDataFromBLE.
            kpaToKgCm2(Float.valueOf(PRESSURE_UPPER_BOUND_DEFAULT)));

    /**
     * Vehicle model codes stored in vehicle_model. insertVehicle writes VEHICLE_MODEL_DEFAULT,
     * which is code 0.
     */
    public static final int VEHICLE_MODEL_SEDAN = 0; // 轿车
    public static final int VEHICLE_MODEL_SUV   = 1; // SUV
    public static final int VEHICLE_MODEL_WAGON = 2;
    public static final int VEHICLE_MODEL_DEFAULT = VEHICLE_MODEL_SEDAN;

    /**
     *  [column]
     *  sensor_id:                  [TEXT] sensor id (hex)
     *  sensor_pos:                 [INTEGER] sensor position
     */
    public static final String COLUMN_VEHICLE_ID                    = "veh_id";
    /**
     * Every lookup matches sensor_id as text with plain "=", which SQLite compares
     * case-sensitively by default. Ids that differ only in letter case or padding therefore count
     * as different sensors.
     */
    public static final String COLUMN_SENSOR_ID                     = "sensor_id";
    public static final String COLUMN_SENSOR_POSITION               = "sensor_pos";
    /**
     * Holds SENSOR_WORK_N (0) or SENSOR_WORK_Y (1). insertOrUpdateSensorData resets it to 0
     * whenever a sensor is inserted or re-paired, and updateSensorWork sets it to 1.
     */
    public static final String COLUMN_SENSOR_WORKING               = "sensor_working";

    /**
     *  [column]
     *  sensor_pos:                  [INTEGER] 0 - front left
     *                                         1 - front right
     *                                         2 - rear left
     *                                         3 - rear right
     */
    public static final int POSITION_FRONT_LEFT = 0;
    /**
     * These position codes go into sensor_pos. insertOrUpdateSensorData treats each
     * vehicle-and-position pair as one slot.
     */
    public static final int POSITION_FRONT_RIGHT = 1;
    public static final int POSITION_REAR_LEFT = 2;
    public static final int POSITION_REAR_RIGHT = 3;


    /**
     *  [column]
     *  veh_id:                     [INTEGER] vehicle id
     *  sensor_id:                  [TEXT] sensor id (hex)
     *  report_time:                [TEXT] report time
     *  sensor_temp:                [TEXT] sensor temperature
     *  sensor_pressure:            [TEXT] sensor pressure
     *  sensor_battery:             [TEXT] sensor battery
     */
    public static final String COLUMN_REPORT_TIME                    = "report_time";
    /**
     * All reading columns are TEXT and store exactly the strings insertReport receives. No unit
     * conversion or parsing happens here.
     */
    public static final String COLUMN_SENSOR_TEMPERATURE            = "sensor_temp";
    public static final String COLUMN_SENSOR_PRESSURE               = "sensor_pressure";
    public static final String COLUMN_SENSOR_BATTERY                = "sensor_battery";

    /**
     * The default work flag equals SENSOR_WORK_N, so a newly paired sensor is marked as not
     * working until updateSensorWork runs.
     */
    public static final int SENSOR_WORK_DEFAULT = 0;
    public static final int                SENSOR_WORK_N            = 0;
    public static final int                SENSOR_WORK_Y     = 1;

    /*
     ***************************************************************
     *                             Public functions
     ***************************************************************
     */
    public TpmsDatabaseHelper(Context context) {
        // Opens tpmsData.db at DB_VERSION with the default cursor factory.
        this(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The constructor does not create or open the file. That happens on the first
     * getWritableDatabase or getReadableDatabase call, which also triggers onCreate for a new
     * file.
     */
    public TpmsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate, create tables");

        // Tables are created in the order vehicle, sensor, report. An SQLException on one table is
        // logged, the remaining statements are skipped, and onCreate still returns normally.
        try {
            db.execSQL(createTableVehicle());
            db.execSQL(createTableSensor());
            db.execSQL(createTableReport());
        } catch(SQLException sqlEx) {
            Log.e(TAG, "onCreate, create table fail!!!");
            sqlEx.printStackTrace();
        }

    }

    /**
     * Empty body, so a version change keeps the existing schema and data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {

    }

    /**
     * Returns the id from db.insert, which is -1 if the insert fails. The starting value of -1
     * also covers an SQLException. Every new row gets the default bounds, the default unit codes
     * and the default model. In an empty table, AUTOINCREMENT gives the first vehicle id 1.
     */
    public long insertVehicle(String vehicleName) {
        Log.v(TAG, "insertVehicle, vehicleName:" + vehicleName);
        long vehicleId = -1;
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_VEHICLE_NAME, vehicleName);
            values.put(COLUMN_FRONT_TIRE_TEMPERATURE_UPPER_BOUND, TEMPERATURE_UPPER_BOUND_DEFAULT);
            values.put(COLUMN_FRONT_TIRE_TEMPERATURE_LOWER_BOUND, TEMPERATURE_LOWER_BOUND_DEFAULT);
            values.put(COLUMN_REAR_TIRE_TEMPERATURE_UPPER_BOUND, TEMPERATURE_UPPER_BOUND_DEFAULT);
            values.put(COLUMN_REAR_TIRE_TEMPERATURE_LOWER_BOUND, TEMPERATURE_LOWER_BOUND_DEFAULT);
            values.put(COLUMN_FRONT_TIRE_PRESSURE_UPPER_BOUND, PRESSURE_UPPER_BOUND_DEFAULT);
            values.put(COLUMN_FRONT_TIRE_PRESSURE_LOWER_BOUND, PRESSURE_LOWER_BOUND_DEFAULT);
            values.put(COLUMN_REAR_TIRE_PRESSURE_UPPER_BOUND, PRESSURE_UPPER_BOUND_DEFAULT);
            values.put(COLUMN_REAR_TIRE_PRESSURE_LOWER_BOUND, PRESSURE_LOWER_BOUND_DEFAULT);
            values.put(COLUMN_TIRE_PRESSURE_UNIT, PRESSURE_DEGREE_UNIT_DEFAULT);
            values.put(COLUMN_TIRE_TEMPERATURE_UNIT, TEMPERATURE_DEGREE_UNIT_DEFAULT);
            values.put(COLUMN_VEHICLE_MODEL, VEHICLE_MODEL_DEFAULT);
            vehicleId = db.insert(TABLE_VEHICLE, null, values);
            Log.v(TAG, "insertVehicle, vehicleId:" + vehicleId);
        } catch(SQLException sqlEx) {
            Log.e(TAG, "insertVideo, insert new file fail.");
            sqlEx.printStackTrace();
        }
        return vehicleId;
    }

    /**
     * Returns every vehicle row with all columns in unspecified order. The caller owns the cursor
     * and must close it.
     */
    public Cursor getAllVehicleData() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_VEHICLE, null, null, null, null, null, null, null);
        return cursor;
    }

    /**
     * String plus char plus long builds a clause such as "id=5". Because id is the primary key,
     * the cursor holds at most one row. The caller closes it.
     */
    public Cursor getVehicleData(long vehicleId) {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = COLUMN_ID + '=' + vehicleId;
        Cursor cursor = db.query(TABLE_VEHICLE, null, whereClause, null, null, null, null, null);
        return cursor;
    }

    /**
     * Returns every sensor row across all vehicles. The caller closes the cursor.
     */
    public Cursor getAllSensorData() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_SENSOR, null, null, null, null, null, null, null);
        return cursor;
    }

    /**
     * Queries the whole sensor table and uses only the row count. The cursor is closed here, and
     * an empty table returns false.
     */
    public boolean anySensorDataExist() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_SENSOR, null, null, null, null, null, null, null);
        boolean anySensorExist = (cursor != null && cursor.getCount() > 0);
        if (cursor != null)
            cursor.close();
        return anySensorExist;
    }

    /**
     * Shared update pattern: true only when at least one row matched. An unknown id returns false
     * without any error, and an SQLException is logged and also returns false.
     */
    public boolean updateVehicleName(long vehicleId, String vehicleName) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_VEHICLE_NAME, vehicleName);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateVehicleName, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Changes only the unit code. The stored bound numbers keep their values, so the caller must
     * convert them if the unit change should affect them.
     */
    public boolean updateVehiclePressureUnit(long vehicleId, int pressureUnit) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_TIRE_PRESSURE_UNIT, pressureUnit);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateVehicleName, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Like updateVehiclePressureUnit, this rewrites only the code and leaves the temperature bound
     * columns unchanged.
     */
    public boolean updateVehicleTemperatureUnit(long vehicleId, int temperatureUnit) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_TIRE_TEMPERATURE_UNIT, temperatureUnit);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateVehicleName, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * The bound arrives as a long and is stored as text in the TEXT column. Only whole numbers can
     * be written through this and the other temperature bound setters.
     */
    public boolean updateFrontTireTemperatureUpperBound(long vehicleId, long temperatureBound) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FRONT_TIRE_TEMPERATURE_UPPER_BOUND, temperatureBound);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateFrontTireTemperatureBound, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }
    /**
     * Same update pattern as updateFrontTireTemperatureUpperBound, applied to the front lower
     * bound column.
     */
    public boolean updateFrontTireTemperatureLowerBound(long vehicleId, long temperatureBound) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FRONT_TIRE_TEMPERATURE_LOWER_BOUND, temperatureBound);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateFrontTireTemperatureBound, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Same update pattern, applied to the rear upper temperature bound.
     */
    public boolean updateRearTireTemperatureUpperBound(long vehicleId, long temperatureBound) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_REAR_TIRE_TEMPERATURE_UPPER_BOUND, temperatureBound);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateRearTireTemperatureBound, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Same update pattern, applied to the rear lower temperature bound.
     */
    public boolean updateRearTireTemperatureLowerBound(long vehicleId, long temperatureBound) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_REAR_TIRE_TEMPERATURE_LOWER_BOUND, temperatureBound);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateRearTireTemperatureBound, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Pressure bounds also arrive as longs, so fractional limits such as those in bar cannot be
     * stored through these setters, whatever the vehicle's unit code.
     */
    public boolean updateFrontTirePressureUpperBound(long vehicleId, long pressureBound) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FRONT_TIRE_PRESSURE_UPPER_BOUND, pressureBound);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateFrontTirePressureUpperBound, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Same update pattern as updateFrontTirePressureUpperBound, applied to the front lower
     * pressure bound.
     */
    public boolean updateFrontTirePressureLowerBound(long vehicleId, long pressureBound) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FRONT_TIRE_PRESSURE_LOWER_BOUND, pressureBound);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateFrontTirePressureUpperBound, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Same update pattern, applied to the rear upper pressure bound.
     */
    public boolean updateRearTirePressureUpperBound(long vehicleId, long pressureBound) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_REAR_TIRE_PRESSURE_UPPER_BOUND, pressureBound);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateRearTirePressureUpperBound, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Same update pattern, applied to the rear lower pressure bound.
     */
    public boolean updateRearTirePressureLowerBound(long vehicleId, long pressureBound) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_REAR_TIRE_PRESSURE_LOWER_BOUND, pressureBound);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateRearTirePressureLowerBound, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Stores the model code as given. Nothing checks it against the three defined model codes.
     */
    public boolean updateVehicleModel(long vehicleId, int vehicleModel) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_VEHICLE_MODEL, vehicleModel);
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.update(TABLE_VEHICLE, values, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateVehicleModel, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Removes only the vehicle row and returns true if one was deleted. Sensor and report rows
     * with this veh_id stay in place, and deleteSensorByVehicleId removes the sensor rows
     * separately.
     */
    public boolean deleteVehicle(long vehicleId) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            String whereClause = COLUMN_ID + "=" + vehicleId;
            updateResult = db.delete(TABLE_VEHICLE, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateRearTirePressureLowerBound, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Returns all sensor rows whose veh_id matches, in unspecified order. The caller closes the
     * cursor.
     */
    public Cursor getSensorDataByVehicleId(long vehicleId) {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = COLUMN_VEHICLE_ID + '=' + vehicleId;
        Cursor cursor = db.query(TABLE_SENSOR, null, whereClause, null, null, null, null, null);
        return cursor;
    }

    /**
     * The id is passed as a bound argument rather than concatenated, so quotes or other SQL
     * characters in it are matched literally.
     */
    public Cursor getSensorDataBySensorId(String sensorId) {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause =  COLUMN_SENSOR_ID + "=?";
        String whereArgs[] = {sensorId};
        Cursor cursor = db.query(TABLE_SENSOR, null, whereClause, whereArgs, null, null, null, null);
        return cursor;
    }

    /**
     * Checks all vehicles, not just one, so a sensor id can be paired to at most one vehicle as
     * long as this check runs before writes. The cursor is closed before returning.
     */
    public boolean checkNewSensorIdIsExist(String newSensorId) {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause =  COLUMN_SENSOR_ID + "=?";
        String whereArgs[] = {newSensorId};
        Cursor cursor = db.query(TABLE_SENSOR, null, whereClause, whereArgs, null, null, null, null);
        boolean result = (cursor != null && cursor.getCount() > 0);
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Pairs newSensorId with a vehicle slot in three steps. First, it rejects an id already in use
     * anywhere. Second, it clears whatever occupies the target slot. Third, it either rewrites the
     * row of the old sensorId or inserts a fresh row. Example: vehicle 1 holds "A" at position 2,
     * and the call passes sensorId "A", newSensorId "B", position 2. Step two deletes A's row, so
     * step three finds no "A" and inserts (1, "B", 2, 0).
     */
    public boolean insertOrUpdateSensorData(long vehicleId, String sensorId, String newSensorId, int sensorPosition) {
        Log.v(TAG, "insertSensorData, vehicleId:" + vehicleId + ", sensorId:" + sensorId + ", newSensorId:" + newSensorId + ", sensorPosition:" + sensorPosition);

        // This check runs before any write, so a duplicate id shows the toast and leaves the
        // sensor table unchanged.
        if (checkNewSensorIdIsExist(newSensorId))  {
            MyToast.show(mContext, mContext.getResources().getString(R.string.tpms_sensor_exist));
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();

        // 判断 vehicle_id + sensor_position 是否已经存在, 存在的话,
        // 则删除原有的
        String[] vehicleIdColumns = new String[] { String.valueOf(vehicleId), String.valueOf(sensorPosition) };
        // Both values are bound as text. SQLite applies the INTEGER affinity of veh_id and
        // sensor_pos to the comparison, so "1" matches the stored 1.
        Cursor vehicleIdCursor = db.query(TABLE_SENSOR, null ,
                COLUMN_VEHICLE_ID + "=? AND " + COLUMN_SENSOR_POSITION + "=?",
                vehicleIdColumns, null, null, null);
        // Deletes every row in the target slot, whatever sensor id it holds, so the slot is free
        // for the update or insert that follows. A failed delete closes the cursor and returns
        // false before any other write.
        if (vehicleIdCursor.getCount() > 0) {
            Log.i(TAG, "insertOrUpdateSensorData, same vehicleId + sensorPosition exists, deleting old record.");
            try {
                db.delete(TABLE_SENSOR, COLUMN_VEHICLE_ID + "=? AND " + COLUMN_SENSOR_POSITION + "=?", vehicleIdColumns);
            } catch(SQLException sqlEx) {
                Log.e(TAG, "insertOrUpdateSensorData, failed to delete old sensorPosition.");
                sqlEx.printStackTrace();
                vehicleIdCursor.close();
                return false;
            }
        }
        vehicleIdCursor.close();

        String sensorIdWhereClause = COLUMN_SENSOR_ID + "=?";
        String sensorIdWhereArgs[] = { sensorId };

        boolean isSensorExists = false;
        SQLiteDatabase readDb = getReadableDatabase();
        // A null old sensorId skips the lookup and leads to the insert branch. That is how a
        // sensor is paired to an empty slot for the first time.
        Cursor cursor = sensorId == null ? null
                : readDb.query(TABLE_SENSOR, null, COLUMN_SENSOR_ID + "=?", sensorIdWhereArgs, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0)
            isSensorExists = true;
        if (cursor != null)
            cursor.close();
        // Update branch, for example: "A" sits at (1, 0) and the call is sensorId "A", newSensorId
        // "B", position 3 with slot (1, 3) empty. Every row with sensor_id "A" is rewritten to
        // vehicle 1, position 3, id "B", and its working flag is reset to 0.
        if (isSensorExists)  {
            // 传感器已经存在,更新
            Log.i(TAG, "insertOrUpdateSensorData, update sensor data.");
            int updateResult = 0;
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_VEHICLE_ID, vehicleId);
                values.put(COLUMN_SENSOR_POSITION, sensorPosition);
                values.put(COLUMN_SENSOR_ID, newSensorId);
                values.put(COLUMN_SENSOR_WORKING, SENSOR_WORK_DEFAULT);
                updateResult = db.update(TABLE_SENSOR, values, sensorIdWhereClause, sensorIdWhereArgs);
            } catch (SQLException sqlEx) {
                Log.e(TAG, "insertOrUpdateSensorData, update fail.");
                sqlEx.printStackTrace();
                return false;
            }
            return updateResult > 0;
        } else {
            Log.i(TAG, "insertOrUpdateSensorData, insert sensor data.");
            // 传感器不存在
            long insertResult = 0;
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_VEHICLE_ID, vehicleId);
                values.put(COLUMN_SENSOR_ID, newSensorId);
                values.put(COLUMN_SENSOR_POSITION, sensorPosition);
                values.put(COLUMN_SENSOR_WORKING, SENSOR_WORK_DEFAULT);
                insertResult = db.insert(TABLE_SENSOR, null, values);
            } catch(SQLException sqlEx) {
                Log.e(TAG, "insertOrUpdateSensorData, insert fail.");
                sqlEx.printStackTrace();
                return false;
            }
            return insertResult > 0;
        }
    }

    /**
     * Sets the working flag to 1 on every row with this id. String.valueOf turns a null id into
     * the text "null", which matches only a row stored with that literal id. Returns false when no
     * row matched.
     */
    public boolean updateSensorWork(String sensorId) {
        Log.v(TAG, "updateSensorWork, sensorId:" + sensorId);
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SENSOR_WORKING, SENSOR_WORK_Y);
            String whereClause = COLUMN_SENSOR_ID + "=?";
            String whereArgs[] = { String.valueOf(sensorId) };
            updateResult = db.update(TABLE_SENSOR, values, whereClause, whereArgs);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateSensorWork, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Moves a sensor without touching any other sensor already at newSensorPosition for that
     * vehicle, so swapping two sensors needs two calls. Unlike insertOrUpdateSensorData, this can
     * leave two rows in one slot.
     */
    public boolean changeSensorIdPosition(String sensorId, int newSensorPosition) {
        Log.v(TAG, "changeSensorIdPosition, sensorId:" + sensorId + ", newSensorPosition:" + newSensorPosition);
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SENSOR_POSITION, newSensorPosition);
            String whereClause = COLUMN_SENSOR_ID + "=?";
            String whereArgs[] = { String.valueOf(sensorId) };
            updateResult = db.update(TABLE_SENSOR, values, whereClause, whereArgs);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "changeSensorIdPosition, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Deletes every sensor row with this id and returns true if any was removed. Report rows
     * carrying the id stay in the report table.
     */
    public boolean deleteSensorId(String sensorId) {
        Log.v(TAG, "changeSensorIdPosition, sensorId:" + sensorId);
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            String whereClause = COLUMN_SENSOR_ID + "=?";
            String whereArgs[] = { String.valueOf(sensorId) };
            updateResult = db.delete(TABLE_SENSOR, whereClause, whereArgs);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "changeSensorIdPosition, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Returns false both on an SQLException and when the vehicle had no sensors, because the
     * result is the deleted row count.
     */
    public boolean deleteSensorByVehicleId(long vehicleId) {
        SQLiteDatabase db = getWritableDatabase();
        int updateResult = 0;
        try {
            String whereClause = COLUMN_VEHICLE_ID + "=" + vehicleId;
            updateResult = db.delete(TABLE_SENSOR, whereClause, null);
        } catch (SQLException sqlEx) {
            Log.e(TAG, "updateRearTirePressureLowerBound, fail.");
            sqlEx.printStackTrace();
            return false;
        }
        return updateResult > 0;
    }

    /**
     * Every reading is stored as the caller's string without checks. Any exception, not only
     * SQLException, is logged and returns false, and db.insert's -1 failure code also yields
     * false.
     */
    public boolean insertReport(long vehicleId, String sensorId, String reportTime,
                               String sensorTemperature, String sensorPressure, String sensorBattery) {
        Log.d(TAG, "insertReport");
        SQLiteDatabase db = getWritableDatabase();
        long insertResult = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_VEHICLE_ID, vehicleId);
            values.put(COLUMN_SENSOR_ID, sensorId);
            values.put(COLUMN_REPORT_TIME, reportTime);
            values.put(COLUMN_SENSOR_TEMPERATURE, sensorTemperature);
            values.put(COLUMN_SENSOR_PRESSURE, sensorPressure);
            values.put(COLUMN_SENSOR_BATTERY, sensorBattery);
            insertResult = db.insert(TABLE_REPORT, null, values);
        } catch (Exception e) {
            Log.e(TAG, "insertReport, insert db fail");
            e.printStackTrace();
            return false;
        }
        return insertResult > 0;

    }

    /**
     * The cutoff is exactly three days before the device's current time, taken from getOldDate(3).
     * Rows are removed when report_time sorts before it as text. SQLite reads the double-quoted
     * value as a string literal because no column has that name. Returns false also when nothing
     * was old enough to delete.
     */
    public boolean delete3daysAgoReport(String nowTime) {
        Log.d(TAG, "delete3daysAgoReport, dateTime = " + nowTime);
        SQLiteDatabase db = getWritableDatabase();
        int deleteResult = 0;
        try {
            String whereClause = COLUMN_REPORT_TIME + "<\"" + getOldDate(3) + "\"";
            deleteResult = db.delete(TABLE_REPORT, whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return deleteResult > 0;

    }

    /**
     * Steps the day-of-month back by day, keeping the current time of day. The default Calendar is
     * lenient, so on the 2nd of a month with day 3 the field becomes -1 and rolls back into the
     * last days of the previous month. The "yyyy-MM-dd HH:mm:ss" format sorts as text in time
     * order only if report_time is stored in the same layout.
     */
    public static String getOldDate(int day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH,c.get(Calendar.DAY_OF_MONTH) - day);
        String dayBefore = sdf.format(c.getTime());
        return dayBefore;
    }

    /**
     * Returns all report rows for a vehicle with no ORDER BY, so the row order is whatever SQLite
     * returns. The caller closes the cursor.
     */
    public Cursor getReportFromVehicleId(long vehicleId) {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = COLUMN_VEHICLE_ID + "=" + vehicleId;
        Cursor cursor = db.query(TABLE_REPORT, null, whereClause, null, null, null, null, null);
        return cursor;
    }

     /*
     ***************************************************************
     *                             Private
     ***************************************************************
     */

    private String createTableVehicle() {
        // The vehicle table stores bounds as TEXT and codes as INTEGER. AUTOINCREMENT stops SQLite
        // from reusing ids of deleted vehicles, so an old vehicle id left in sensor or report rows
        // never points to a newer vehicle.
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_VEHICLE).append('(')
                .append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(COLUMN_VEHICLE_NAME).append(" TEXT,")
                .append(COLUMN_FRONT_TIRE_TEMPERATURE_UPPER_BOUND).append(" TEXT,")
                .append(COLUMN_FRONT_TIRE_TEMPERATURE_LOWER_BOUND).append(" TEXT,")
                .append(COLUMN_REAR_TIRE_TEMPERATURE_UPPER_BOUND).append(" TEXT,")
                .append(COLUMN_REAR_TIRE_TEMPERATURE_LOWER_BOUND).append(" TEXT,")
                .append(COLUMN_FRONT_TIRE_PRESSURE_UPPER_BOUND).append(" TEXT,")
                .append(COLUMN_FRONT_TIRE_PRESSURE_LOWER_BOUND).append(" TEXT,")
                .append(COLUMN_REAR_TIRE_PRESSURE_UPPER_BOUND).append(" TEXT,")
                .append(COLUMN_REAR_TIRE_PRESSURE_LOWER_BOUND).append(" TEXT,")
                .append(COLUMN_TIRE_PRESSURE_UNIT).append(" INTEGER,")
                .append(COLUMN_TIRE_TEMPERATURE_UNIT).append(" INTEGER,")
                .append(COLUMN_VEHICLE_MODEL).append(" INTEGER")
                .append(')');

        return sb.toString();
    }

    /**
     * No UNIQUE constraint covers sensor_id or the veh_id and sensor_pos pair. Those rules hold
     * only through the checks in insertOrUpdateSensorData and checkNewSensorIdIsExist.
     */
    private String createTableSensor() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_SENSOR).append('(')
                .append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(COLUMN_VEHICLE_ID).append(" INTEGER,")
                .append(COLUMN_SENSOR_ID).append(" TEXT,")
                .append(COLUMN_SENSOR_POSITION).append(" INTEGER,")
                .append(COLUMN_SENSOR_WORKING).append(" INTEGER")
                .append(')');
        return sb.toString();
    }

    /**
     * Report rows repeat veh_id and sensor_id as plain values, so they outlive deleted vehicles
     * and sensors. report_time is TEXT, and delete3daysAgoReport compares it as a string.
     */
    private String createTableReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_REPORT).append('(')
                .append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(COLUMN_VEHICLE_ID).append(" INTEGER,")
                .append(COLUMN_SENSOR_ID).append(" TEXT,")
                .append(COLUMN_REPORT_TIME).append(" TEXT,")
                .append(COLUMN_SENSOR_TEMPERATURE).append(" TEXT,")
                .append(COLUMN_SENSOR_PRESSURE).append(" TEXT,")
                .append(COLUMN_SENSOR_BATTERY).append(" TEXT")
                .append(')');
        return sb.toString();
    }
}
