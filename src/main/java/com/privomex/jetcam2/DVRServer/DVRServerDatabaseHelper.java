/*
 * Keeps a local SQLite database with one table of DVR devices looked up by MAC and one table of
 * packages looked up by MAC or by MAC joined with package type. SQLiteOpenHelper calls onCreate to
 * build both tables when the file is first opened, and calls onUpgrade to add the columns that
 * schema versions 2 to 4 introduced to older files. Each public method opens the database through
 * getReadableDatabase or getWritableDatabase, runs a single statement and leaves the database
 * open. Write methods catch exceptions thrown while building or running the statement and report
 * failure as -1 or false, while query methods hand back open cursors that the caller must close.
 */
package com.privomex.jetcam2.DVRServer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privomex.jetcam2.Log.Log;

public class DVRServerDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Changing the file name makes the app open a new, empty database instead of migrating the old
     * one.
     */
    private static final String DB_NAME = "DVRServer.db";
    /**
     * Raising this number triggers onUpgrade on existing installs, so every increase needs a
     * matching oldVersion branch there and the same column in the create statement.
     */
    private static final int DB_VERSION = 4;

    private String TAG = getClass().getSimpleName();
    private Context mContext;

    public static final String TABLE_DVR_DEVICES = "DVR_DEVICES";
    public static final String TABLE_DVR_PACKAGE = "DVR_PACKAGE";
    /**
     * Both tables use this autoincrement key, and the methods that take a deviceId filter on it.
     */
    public static final String COLUMN_ID = "id";

    /*----- DVR DEVICE_ TABLE -----*/
    public static final String COLUMN_DEVICE_SSID = "dvr_ssid";
    public static final String COLUMN_DEVICE_MODEL = "dvr_model";
    public static final String COLUMN_DEVICE_FIRST_SETTING = "dvr_first_setting";
    public static final String COLUMN_DEVICE_OFFLINE_DOWNLOAD = "dvr_offline_download";
    public static final String COLUMN_DEVICE_MAC = "dvr_mac";
    /**
     * expired_at, sync_info_time and dvr_pb_key were added by schema versions 2, 3 and 4
     * respectively.
     */
    public static final String COLUMN_DEVICE_EXPIRED_DATE = "expired_at";
    public static final String COLUMN_DEVICE_SYNC_INFO_TIME = "sync_info_time";
    public static final String COLUMN_DEVICE_PUBLIC_KEY = "dvr_pb_key";

    /*----- DVR PACKAGE_ TABLE -----*/
    public static final String COLUMN_PACKAGE_KEY = "package_key";
    public static final String COLUMN_PACKAGE_MAC = "package_dvr_mac";
    public static final String COLUMN_PACKAGE_ID = "package_id";
    public static final String COLUMN_PACKAGE_TYPE = "package_type";
    public static final String COLUMN_PACKAGE_VERSION_ID = "package_version";
    public static final String COLUMN_PACKAGE_DESCRIPTION = "package_description";
    public static final String COLUMN_PACKAGE_RELEASE = "package_release";


    /*----- CONSTANTS -----*/
    public static final int FIRST_SETTING_NOT_FINISH = 0;
    public static final int FIRST_SETTING_FINISH = 1;

    /**
     * Here 0 means offline download is allowed, the opposite polarity of the first-setting pair,
     * so compare against these constants rather than reading the column as a boolean.
     */
    public static final int CAN_OFFLINE_DOWNLOAD = 0;
    public static final int CAN_NOT_OFFLINE_DOWNLOAD = 1;


    /**
     * Lets callers choose another file, cursor factory or version, and keeps the context.
     */
    public DVRServerDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
        mContext = context;
    }

    public DVRServerDatabaseHelper(Context context)
    {
        // The usual entry point, which opens DB_NAME at DB_VERSION.
        this(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet and builds the full current schema, so
     * fresh installs never pass through onUpgrade. A failure is printed, not rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try{
            db.execSQL(createDVRDeviceTable());
            db.execSQL(createDVRPackageTable());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The branches are separate ifs, not else-ifs, so they run cumulatively: a version 1 file gets
     * all three ALTERs in order, while oldVersion 2 to newVersion 4 runs only the last two. All
     * branches share one try, so a failing ALTER logs and skips the branches after it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade, oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        try {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + TABLE_DVR_DEVICES + " ADD COLUMN " + COLUMN_DEVICE_EXPIRED_DATE + " STRING;");
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + TABLE_DVR_DEVICES + " ADD COLUMN " + COLUMN_DEVICE_SYNC_INFO_TIME + " STRING;");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE " + TABLE_DVR_DEVICES + " ADD COLUMN " + COLUMN_DEVICE_PUBLIC_KEY + " STRING;");
            }
        }
        catch (SQLException e) {
            Log.e(TAG, "onUpgrade fail!");
            e.printStackTrace();
        }
    }

    /**
     * Already includes the three migrated columns, so a column added here must also get an
     * onUpgrade branch, or existing installs will lack it.
     */
    private String createDVRDeviceTable()
    {
        String SQL =  "CREATE TABLE "
                + TABLE_DVR_DEVICES
                + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_DEVICE_SSID + " TEXT,"
                + COLUMN_DEVICE_MAC + " TEXT,"
                + COLUMN_DEVICE_MODEL + " TEXT,"
                + COLUMN_DEVICE_FIRST_SETTING + " INTEGER,"
                + COLUMN_DEVICE_OFFLINE_DOWNLOAD + " INTEGER,"
                + COLUMN_DEVICE_EXPIRED_DATE + " TEXT, "
                + COLUMN_DEVICE_SYNC_INFO_TIME + " TEXT, "
                + COLUMN_DEVICE_PUBLIC_KEY + " TEXT"
                + ")";

        return SQL;
    }

    /**
     * package_key has no UNIQUE constraint, so inserting the same MAC and type twice stores two
     * rows, and a later update by key changes both.
     */
    private String createDVRPackageTable()
    {
        String SQL =  "CREATE TABLE "
                + TABLE_DVR_PACKAGE
                + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_PACKAGE_KEY + " TEXT,"
                + COLUMN_PACKAGE_MAC + " TEXT,"
                + COLUMN_PACKAGE_ID + " TEXT,"
                + COLUMN_PACKAGE_TYPE + " TEXT,"
                + COLUMN_PACKAGE_VERSION_ID + " TEXT,"
                + COLUMN_PACKAGE_DESCRIPTION + " TEXT,"
                + COLUMN_PACKAGE_RELEASE + " TEXT"
                + ")";

        return SQL;
    }

    /**
     * Returns true when at least one row has this MAC. The cursor is closed before returning, so
     * no resource outlives the call.
     */
    public boolean checkDeviceInDB(String mac) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = COLUMN_DEVICE_MAC + "=?";
        String selectionArgs[] = {mac};

        Cursor cursor = db.query(TABLE_DVR_DEVICES, null, selection, selectionArgs, null, null, null, null);
        boolean exists = (cursor != null && cursor.getCount() > 0);
        if (cursor != null)
            cursor.close();
        return exists;
    }

    /**
     * Same check as checkDeviceInDB, made against the package table's MAC column.
     */
    public boolean checkPackageInDB(String mac) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = COLUMN_PACKAGE_MAC + "=?";
        String selectionArgs[] = {mac};

        Cursor cursor = db.query(TABLE_DVR_PACKAGE, null, selection, selectionArgs, null, null, null, null);
        boolean exists = (cursor != null && cursor.getCount() > 0);
        if (cursor != null)
            cursor.close();
        return exists;
    }

    /**
     * Each new row starts with offline download disabled, an empty expiry string and the sync time
     * from DVRServerDataManager.getCurrentSyncTime. The MAC is not checked for duplicates, so
     * callers use checkDeviceInDB first. Returns the new row id, or -1 when the insert fails or
     * throws.
     */
    public long insertDevice(String ssid, String mac, String model, int firstSetting, String publicKey) {
        Log.d(TAG, "insertDevice");
        SQLiteDatabase db = getWritableDatabase();
        long deviceId = -1;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_DEVICE_SSID, ssid);
            contentValues.put(COLUMN_DEVICE_MAC, mac);
            contentValues.put(COLUMN_DEVICE_MODEL, model);
            contentValues.put(COLUMN_DEVICE_FIRST_SETTING, firstSetting);
            contentValues.put(COLUMN_DEVICE_OFFLINE_DOWNLOAD, CAN_NOT_OFFLINE_DOWNLOAD);
            contentValues.put(COLUMN_DEVICE_EXPIRED_DATE, "");
            contentValues.put(COLUMN_DEVICE_SYNC_INFO_TIME, DVRServerDataManager.getCurrentSyncTime());
            contentValues.put(COLUMN_DEVICE_PUBLIC_KEY, publicKey);

            deviceId = db.insert(TABLE_DVR_DEVICES, null, contentValues);
            Log.d(TAG, "insertDevice, deviceId = " + deviceId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Despite the variable name, the result is the number of rows deleted, so 0 means no row had
     * the MAC; -1 appears only when an exception is caught.
     */
    public long deleteDevice(String mac)
    {
        Log.d(TAG, "deleteDevice");
        SQLiteDatabase db = getWritableDatabase();
        long deviceId = -1;
        try {
            deviceId = db.delete(TABLE_DVR_DEVICES, COLUMN_DEVICE_MAC + "=?", new String[]{mac});
            Log.d(TAG, "deleteDevice, Id = " + deviceId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Builds the package key from mac + type and returns the new row id, or -1 on failure.
     */
    public long insertPackage(String mac, String id, String type, String version, String description, String release) {
        Log.d(TAG, "insertDevice");
        SQLiteDatabase db = getWritableDatabase();
        long deviceId = -1;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_PACKAGE_KEY, mac + type);
            contentValues.put(COLUMN_PACKAGE_MAC, mac);
            contentValues.put(COLUMN_PACKAGE_ID, id);
            contentValues.put(COLUMN_PACKAGE_TYPE, type);
            contentValues.put(COLUMN_PACKAGE_VERSION_ID, version);
            contentValues.put(COLUMN_PACKAGE_DESCRIPTION, description);
            contentValues.put(COLUMN_PACKAGE_RELEASE, release);

            deviceId = db.insert(TABLE_DVR_PACKAGE, null, contentValues);
            Log.d(TAG, "insertDevice, deviceId = " + deviceId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Overwrites version, description and release on every row with this key, and returns true
     * when at least one row matched.
     */
    public boolean updatePackageData(String packageKey, String version, String description, String release)
    {
        Log.d(TAG, "updatePackageData");
        SQLiteDatabase db = getWritableDatabase();
        int updateRows = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_PACKAGE_VERSION_ID, version);
            contentValues.put(COLUMN_PACKAGE_DESCRIPTION, description);
            contentValues.put(COLUMN_PACKAGE_RELEASE, release);
            String where = COLUMN_PACKAGE_KEY + "=?";
            updateRows = db.update(TABLE_DVR_PACKAGE, contentValues, where, new String[]{packageKey});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return (updateRows > 0) ? true : false;
    }

    /**
     * Same as updatePackageData but leaves the release column unchanged.
     */
    public boolean updatePackageDataNoRelease(String packageKey, String version, String description)
    {
        Log.d(TAG, "updatePackageData");
        SQLiteDatabase db = getWritableDatabase();
        int updateRows = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_PACKAGE_VERSION_ID, version);
            contentValues.put(COLUMN_PACKAGE_DESCRIPTION, description);
            String where = COLUMN_PACKAGE_KEY + "=?";
            updateRows = db.update(TABLE_DVR_PACKAGE, contentValues, where, new String[]{packageKey});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return (updateRows > 0) ? true : false;
    }

    /**
     * The id is a long concatenated into the where clause, so the filter is numeric and has no
     * bound arguments. Returns true when the row exists.
     */
    public boolean updateDeviceSsid(long deviceId, String ssid)
    {
        SQLiteDatabase db = getWritableDatabase();
        int updateRows = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_DEVICE_SSID, ssid);
            updateRows = db.update(TABLE_DVR_DEVICES, contentValues, COLUMN_ID + "=" + deviceId, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return (updateRows > 0) ? true : false;
    }

    /**
     * Targets the row by id; updateDeviceExpiredAtByMac does the same by MAC.
     */
    public boolean updateDeviceExpiredAt(long deviceId, String expireAt)
    {
        SQLiteDatabase db = getWritableDatabase();
        int updateRows = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_DEVICE_EXPIRED_DATE, expireAt);
            updateRows = db.update(TABLE_DVR_DEVICES, contentValues, COLUMN_ID + "=" + deviceId, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return (updateRows > 0) ? true : false;
    }

    /**
     * Updates every row with this MAC, and returns false when none match.
     */
    public boolean updateDeviceExpiredAtByMac(String mac, String expireAt)
    {
        SQLiteDatabase db = getWritableDatabase();
        int updateRows = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_DEVICE_EXPIRED_DATE, expireAt);
            updateRows = db.update(TABLE_DVR_DEVICES, contentValues, COLUMN_DEVICE_MAC + "=?", new String[]{mac});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return (updateRows > 0) ? true : false;
    }

    /**
     * Replaces the stored public key on every row with this MAC.
     */
    public boolean updateDevicePbKey(String mac, String pubKey)
    {
        SQLiteDatabase db = getWritableDatabase();
        int updateRows = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_DEVICE_PUBLIC_KEY, pubKey);
            updateRows = db.update(TABLE_DVR_DEVICES, contentValues, COLUMN_DEVICE_MAC + "=?", new String[]{mac});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return (updateRows > 0) ? true : false;
    }

    /**
     * The value is not validated; callers are expected to pass FIRST_SETTING_FINISH or
     * FIRST_SETTING_NOT_FINISH.
     */
    public boolean updateFirstUsed(long deviceId, int firstUsed)
    {
        Log.d(TAG, "updateFirstUsed, id = " + deviceId);
        SQLiteDatabase db = getWritableDatabase();
        boolean result = false;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_DEVICE_FIRST_SETTING, firstUsed);
            result = (db.update(TABLE_DVR_DEVICES, contentValues, COLUMN_ID + "=" + deviceId, null) > 0) ? true : false;
            Log.d(TAG, "updateFirstUsed result = " + result);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * MAC-based variant of updateFirstUsed, true when at least one row changed.
     */
    public boolean updateFirstUsedByMac(String mac, int firstUsed)
    {
        Log.d(TAG, "updateFirstUsedByMac, mac = " + mac);
        SQLiteDatabase db = getWritableDatabase();
        boolean result = false;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_DEVICE_FIRST_SETTING, firstUsed);
            result = (db.update(TABLE_DVR_DEVICES, contentValues, COLUMN_DEVICE_MAC + "=?", new String[]{mac}) > 0) ? true : false;
            Log.d(TAG, "updateFirstUsedByMac result = " + result);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Expects CAN_OFFLINE_DOWNLOAD or CAN_NOT_OFFLINE_DOWNLOAD, and is not validated.
     */
    public boolean updateOfflineDownload(long deviceId, int offlineDownload)
    {
        SQLiteDatabase db = getWritableDatabase();
        int updateRows = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_DEVICE_OFFLINE_DOWNLOAD, offlineDownload);
            updateRows = db.update(TABLE_DVR_DEVICES, contentValues, COLUMN_ID + "=" + deviceId, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return (updateRows > 0) ? true : false;
    }

    /**
     * Returns every column of every device row in no guaranteed order, and the caller must close
     * the cursor.
     */
    public Cursor getAllDevice()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(TABLE_DVR_DEVICES, null, null, null, null, null, null, null);
    }

    /**
     * Returns all package rows for the MAC, typically one per type; the caller closes the cursor.
     */
    public Cursor getPackageByMac(String mac)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = COLUMN_PACKAGE_MAC + "=?";
        String selectionArgs[] = {mac};

        return db.query(TABLE_DVR_PACKAGE, null, selection, selectionArgs, null, null, null, null);
    }

    /**
     * Returns the count of package rows removed for the MAC, or -1 only when an exception is
     * caught.
     */
    public long deletePackages(String macAddress)
    {
        Log.d(TAG, "deleteDevice");
        SQLiteDatabase db = getWritableDatabase();
        long rowsDeleted = -1;
        try {
            rowsDeleted = db.delete(TABLE_DVR_PACKAGE, COLUMN_PACKAGE_MAC + "=?", new String[]{macAddress});
            Log.d(TAG, "deleteDevice, rowsDeleted = " + rowsDeleted);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rowsDeleted;
    }

    /**
     * Despite the name, returns full device rows for the MAC, from which the caller reads the
     * first-setting column.
     */
    public Cursor getIsFirstSetByMac(String mac)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = COLUMN_DEVICE_MAC + "=?";
        String selectionArgs[] = {mac};

        return db.query(TABLE_DVR_DEVICES, null, selection, selectionArgs, null, null, null, null);
    }

    /**
     * Stamps the current sync time on every row with this MAC.
     */
    public boolean updateDeviceSyncTimeByMac(String mac)
    {
        Log.d(TAG, "updateDeviceSyncTimeByMac, mac = " + mac);
        SQLiteDatabase db = getWritableDatabase();
        boolean result = false;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_DEVICE_SYNC_INFO_TIME, DVRServerDataManager.getCurrentSyncTime());
            result = (db.update(TABLE_DVR_DEVICES, contentValues, COLUMN_DEVICE_MAC + "=?", new String[]{mac}) > 0) ? true : false;
            Log.d(TAG, "updateFirstUsedByMac result = " + result);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs the same query as getIsFirstSetByMac, returning full rows from which the caller reads
     * sync_info_time.
     */
    public Cursor getDVRSyncTimeByMac(String mac)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = COLUMN_DEVICE_MAC + "=?";
        String selectionArgs[] = {mac};

        return db.query(TABLE_DVR_DEVICES, null, selection, selectionArgs, null, null, null, null);
    }


}
