/*
 * SQLite store, in dvrData.db, for three tables: file records listed from the camera, raw g-sensor
 * text keyed by file name, and Wi-Fi passwords keyed by BSSID. onCreate builds the current schema.
 * onUpgrade brings older databases forward by adding the folder_type column and the wifi table.
 * Insert and update methods open the writable database per call, catch SQLException and report
 * failure as -1 or false. Single-value lookups close their own cursors, while methods that return
 * a Cursor leave closing it to the caller.
 */
package com.privomex.jetcam2.DVRStatus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DVRDatabaseHelper extends SQLiteOpenHelper {
    public final static String TAG = "DVRDatabaseHelper";
    private final static boolean DEBUG = true;

    private final static String DB_NAME = "dvrData.db";
    /**
     * Passed to SQLiteOpenHelper through the default constructor; raising it makes existing
     * databases run onUpgrade with their stored version as oldVersion.
     */
    private static int DB_VERSION = 3;
    public final static String TABLE_MAIN = "main";
    public final static String TABLE_G_SENSOR_DATA = "g_sensor_data";
    public final static String TABLE_WIFI = "wifi";

    /**
     * Values stored in file_dir and matched by getFiles, getVideos, isFileExist and
     * getEmptyGSensorDataFiles.
     */
    public final static int DIR_REGULAR = 0;
    public final static int DIR_CRASHING = 1;
    public final static int DIR_MANUAL = 2;
    public final static int DIR_USER_SAVE = 3;
    public final static int DIR_PHOTO = 4;
    public final static int DIR_PARKING = 5;
    // rY24 camera
    public final static int DIR_RY24_NORMAL = 0;
    /**
     * These values equal DIR_CRASHING, DIR_USER_SAVE, DIR_PHOTO and DIR_PARKING (and RY24 normal
     * equals DIR_REGULAR), so a stored file_dir alone does not tell which set wrote it; value 2
     * has no RY24 counterpart.
     */
    public final static int DIR_RY24_EVENT = 1;
    public final static int DIR_RY24_SHARE = 3;
    public final static int DIR_RY24_PHOTO = 4;
    public final static int DIR_RY24_PARKING = 5;

    /**
     * Stored in file_type; getVideos filters on FILE_TYPE_VIDEO and getAllPhotos on
     * FILE_TYPE_PHOTO.
     */
    public final static int FILE_TYPE_NONE = 0;
    public final static int FILE_TYPE_VIDEO = 1;
    public final static int FILE_TYPE_PHOTO = 2;

    public final static String COLUMN_ID = "id";
    public final static String COLUMN_FILE_DIR = "file_dir";
    public final static String COLUMN_FILE_NAME_SHORT = "file_name_short";
    public final static String COLUMN_FILE_NAME_LONG = "file_name_long";
    public final static String COLUMN_FILE_TYPE = "file_type";
    public final static String COLUMN_FILE_SIZE = "file_size";
    public final static String COLUMN_FILE_CREATED_TIME = "file_created_time";
    public final static String COLUMN_FILE_LOCAL_ADDRESS = "file_local_add";
    public final static String COLUMN_FILE_CAMERA_SOURCE = "file_camera_source";
    public final static String COLUMN_G_SENSOR_DATA_DOWNLOADED = "g_data_dw";
    public final static String COLUMN_VIDEO_LAST_PLAY_TIME = "video_last_play_time";
    public final static String COLUMN_FILE_RESPONSE_INDEX = "file_index";
    public final static String COLUMN_FOLDER_TYPE = "folder_type";

    public final static String COLUMN_G_SENSOR_FILE_NAME = "g_data_file_name";
    public final static String COLUMN_G_SENSOR_DATA_RAW = "g_data_raw";

    /**
     * Stored in file_camera_source by insertFile.
     */
    public static final int CAMERA_SOURCE_NONE = 0;
    public static final int CAMERA_SOURCE_MAIN = 1;
    public static final int CAMERA_SOURCE_SUB = 2;

    public static final String COLUMN_BSSID = "bssid";
    public static final String COLUMN_PW = "password";

    /**
     * Uses the fixed file name and DB_VERSION; the second constructor hands any name, factory and
     * version straight to SQLiteOpenHelper.
     */
    public DVRDatabaseHelper(Context context) {
        this(context, DB_NAME, null, DB_VERSION);
    }

    public DVRDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private String createTableMain() {
        // Fresh databases get folder_type here, so only databases created at an older version need
        // the ALTER in onUpgrade. The created time and file_index are TEXT, while the size, dir
        // and flags are INTEGER.
        return "CREATE TABLE " + TABLE_MAIN + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_FILE_DIR + " INTEGER,"
                + COLUMN_FILE_NAME_SHORT + " TEXT,"
                + COLUMN_FILE_NAME_LONG + " TEXT,"
                + COLUMN_FILE_TYPE + " INTEGER,"
                + COLUMN_FILE_SIZE + " INTEGER,"
                + COLUMN_FILE_CREATED_TIME + " TEXT,"
                + COLUMN_FILE_LOCAL_ADDRESS + " TEXT,"
                + COLUMN_FILE_CAMERA_SOURCE + " INTEGER,"
                + COLUMN_G_SENSOR_DATA_DOWNLOADED + " INTEGER,"
                + COLUMN_VIDEO_LAST_PLAY_TIME + " INTEGER,"
                + COLUMN_FILE_RESPONSE_INDEX + " TEXT,"
                + COLUMN_FOLDER_TYPE + " INTEGER" + ")";
    }

    private String createTableGSensorData() {
        return "CREATE TABLE " + TABLE_G_SENSOR_DATA + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_G_SENSOR_FILE_NAME + " TEXT,"
                + COLUMN_G_SENSOR_DATA_RAW + " TEXT" + ")";
    }

    private String createTableWifi() {
        return "CREATE TABLE " + TABLE_WIFI + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_BSSID + " TEXT,"
                + COLUMN_PW + " TEXT" + ")";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this once, when the database file has no version yet. Because the
        // SQLException is swallowed, a failed CREATE still lets the helper record the version, and
        // onCreate will not run again for that file.
        Log.d(TAG, "onCreate, create tables");
        try {
            db.execSQL(createTableMain());
            db.execSQL(createTableGSensorData());
            db.execSQL(createTableWifi());
        }
        catch (SQLException e) {
            Log.e(TAG, "onCreate, create table fail!!!");
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: from version 1, the code adds folder_type and then creates the wifi table; from
        // version 2, only the column is added. Both statements share one try block, so an
        // exception in the ALTER skips the table creation.
        Log.d(TAG, "onUpgrade, oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        try {
            if (oldVersion < DB_VERSION) {
                db.execSQL("ALTER TABLE " + TABLE_MAIN + " ADD COLUMN " + COLUMN_FOLDER_TYPE + " INTEGER;");
            }
            if (oldVersion < 2) {
                db.execSQL(createTableWifi());
            }
        } catch (SQLException e) {
            Log.e(TAG, "onUpgrade fail!");
            e.printStackTrace();
        }
    }

    public long insertFile(int dir, String name_s, String name_l, int type, long size, String createdTime, int cameraSrc, String responseIndex,
                           int folderType) {
        if (DEBUG) {
            Log.v(TAG, "insertFile, shortName:" + name_s + ", longName:" + name_l
                    + ", fileType:" + type + ", size:" + size + ", createdTime:" + createdTime + ", cameraSrc:" + cameraSrc + ", responseIndex:" + responseIndex);
        }

        // db.insert itself returns -1 on failure without throwing, and the catch covers
        // exceptions, so -1 means not inserted either way; otherwise the value is the new row id.
        SQLiteDatabase db = getWritableDatabase();
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_DIR, dir);
            values.put(COLUMN_FILE_NAME_SHORT, name_s);
            values.put(COLUMN_FILE_NAME_LONG, name_l);
            values.put(COLUMN_FILE_TYPE, type);
            values.put(COLUMN_FILE_SIZE, size);
            values.put(COLUMN_FILE_CREATED_TIME, createdTime);
            values.put(COLUMN_FILE_CAMERA_SOURCE, cameraSrc);
            // Every new row starts with the g-sensor flag at 0, which makes it match
            // getEmptyGSensorDataFiles until another writer changes the flag. The local address is
            // left NULL until updateFileLocalAddress sets it.
            values.put(COLUMN_G_SENSOR_DATA_DOWNLOADED, 0);
            values.put(COLUMN_VIDEO_LAST_PLAY_TIME, 0);
            values.put(COLUMN_FILE_RESPONSE_INDEX, responseIndex);
            values.put(COLUMN_FOLDER_TYPE, folderType);
            result = db.insert(TABLE_MAIN, null, values);
        }catch (SQLException e) {
            Log.e(TAG, "insertVideo, insert new file fail.");
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    public boolean updateFileResponseIndex(long id, String responseIndex, int folderType) {
        SQLiteDatabase db = getWritableDatabase();
        int result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_RESPONSE_INDEX, responseIndex);
            values.put(COLUMN_FOLDER_TYPE, folderType);
            // The id is a long concatenated into the WHERE clause as a number. The method returns
            // true only when at least one row changed, so an unknown id gives false.
            result = db.update(TABLE_MAIN, values, COLUMN_ID + "=" + id, null);
        } catch (SQLException e) {
            Log.e(TAG, "updateFileResponseIndex, fail.");
            e.printStackTrace();
            return false;
        }
        return (result > 0) ? true : false;
    }

    /**
     * Returns null for a null file. Otherwise it returns a buffer sized to file.length() and
     * filled by one read call; an exception leaves the buffer as it stood and still returns it.
     */
    private byte[] getFileBinary(File file) {
        byte[] buf = null;
        if (file == null) {
            return buf;
        }
        int length = (int) file.length();
        buf = new byte[length];
        BufferedInputStream bis;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(buf, 0, length);
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buf;
    }

    /**
     * Same pattern as updateFileResponseIndex, setting only the local path column of the row with
     * this id.
     */
    public boolean updateFileLocalAddress(int id, String localAddr) {
        SQLiteDatabase db = getWritableDatabase();
        int result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILE_LOCAL_ADDRESS, localAddr);
            result = db.update(TABLE_MAIN, values, COLUMN_ID + "=" + id, null);
        } catch (SQLException e) {
            Log.e(TAG, "updateFileLocalAddress, fail.");
            e.printStackTrace();
            return false;
        }
        return (result > 0) ? true : false;
    }

    public boolean insertGSensorDataByHttpResponse(String fileName, String dataRaw) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Removing earlier rows for the same file name first keeps at most one g-sensor entry
            // per name when all writes go through this method. The delete runs outside the
            // transaction below.
            int result = db.delete(TABLE_G_SENSOR_DATA, COLUMN_G_SENSOR_FILE_NAME + "=?", new String[]{String.valueOf(fileName)});
            if (result > 0) {
                Log.d(TAG, "insertGSensorDataByHttpResponse, remove old g sensor data successfully");
            }
        } catch (SQLException e) {
            Log.e(TAG, "insertGSensorDataByHttpResponse, fail.");
            e.printStackTrace();
            return false;
        }

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_G_SENSOR_FILE_NAME, fileName);
            values.put(COLUMN_G_SENSOR_DATA_RAW, dataRaw);
            long id = db.insert(TABLE_G_SENSOR_DATA, null, values);
            // Marked successful whether or not insert returned a row id, so endTransaction
            // commits, and the method returns true even when id < 0. Only an SQLException skips
            // this line, and then endTransaction rolls back and false is returned.
            db.setTransactionSuccessful();
            if (id >= 0) {
                Log.e(TAG, "insertGSensorDataByHttpResponse, success.");
            } else {
                Log.e(TAG, "insertGSensorDataByHttpResponse, fail, id < 0");
            }
        } catch (SQLException e) {
            Log.e(TAG, "insertGSensorDataByHttpResponse, fail.");
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public String getGSensorDataOfHttpResponse(String fileName) {
        String result = null;
        Cursor cursor = null;
        // An empty or null name returns null before the database is opened, the same as a name
        // with no row.
        if (TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "getGSensorDataOfHttpResponse, fileName is invalid, please check!!");
            return null;
        }
        String selection = COLUMN_G_SENSOR_FILE_NAME + "=?";

        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_G_SENSOR_DATA, null, selection, new String[]{fileName}, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(COLUMN_G_SENSOR_DATA_RAW);
                // If several rows share the name, only the first returned row's raw text is used.
                result = cursor.getString(index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    public Cursor getAllFiles() {
        SQLiteDatabase db = getReadableDatabase();
        // Returns an open cursor over every row of main; the caller must close it, as
        // checkAndRemoveNoExistFile does.
        Cursor cursor = db.query(TABLE_MAIN, null, null, null, null, null, null, null);
        return cursor;
    }

    public long isFileExist(int dir, String longName) {
        long result = -1;
        Cursor cursor = null;
        if (TextUtils.isEmpty(longName)) {
            Log.e(TAG, "isFileExist, longName is invalid, please check!!");
            return -1;
        }
        // The dir is concatenated as an integer, and the long name is bound as a ? argument. The
        // id is read with getInt, widened to long, and is -1 when no row matches.
        String selection = COLUMN_FILE_DIR + "=" + dir + " AND "
                + COLUMN_FILE_NAME_LONG + "=?";

        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_MAIN, null, selection, new String[]{longName}, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(COLUMN_ID);
                result = cursor.getInt(index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    public long isFileExist(String longName) {
        long result = -1;
        Cursor cursor = null;
        if (TextUtils.isEmpty(longName)) {
            Log.e(TAG, "isFileExist, longName is invalid, please check!!");
            return -1;
        }
        // Matches the long name in any dir and returns the first row's id, so the same name stored
        // under two dirs yields only one of them.
        String selection = COLUMN_FILE_NAME_LONG + "=?";

        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_MAIN, null, selection, new String[]{longName}, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(COLUMN_ID);
                result = cursor.getInt(index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    public Cursor getFiles(int dir) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = COLUMN_FILE_DIR + "=" + dir;
        // Sorted by the long-name text in descending order, for example FILE_0002 before
        // FILE_0001; the caller closes the cursor.
        Cursor cursor = db.query(TABLE_MAIN, null, selection, null, null, null, COLUMN_FILE_NAME_LONG + " DESC", null);
        return cursor;
    }

    public Cursor getVideos(int dir) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = COLUMN_FILE_TYPE + "=" + FILE_TYPE_VIDEO
                + " AND "
                + COLUMN_FILE_DIR + "=" + dir;
        // No ORDER BY is given, so the row order is whatever SQLite returns.
        Cursor cursor = db.query(TABLE_MAIN, null, selection, null, null, null, null, null);
        return cursor;
    }

    public Cursor getAllPhotos() {
        SQLiteDatabase db = getReadableDatabase();
        String selection = COLUMN_FILE_TYPE + "=" + FILE_TYPE_PHOTO;
        Cursor cursor = db.query(TABLE_MAIN, null, selection, null, null, null, null, null);
        return cursor;
    }

    public Cursor getEmptyGSensorDataFiles(int dir) {
        SQLiteDatabase db = getReadableDatabase();
        // Selects rows in the dir whose g-sensor flag is still 0, which includes every row just
        // added by insertFile.
        String selection = COLUMN_FILE_DIR + "=" + dir + " AND " + COLUMN_G_SENSOR_DATA_DOWNLOADED + "=" + 0;
        Cursor cursor = db.query(TABLE_MAIN, null, selection, null, null, null, null, null);
        return cursor;
    }

    public String getFileName(int id) {
        SQLiteDatabase db = getReadableDatabase();
        String filename = null;
        String selection = COLUMN_ID + "=" + id;
        // Returns the long name of the row with this id, or null when none exists.
        Cursor cursor = db.query(TABLE_MAIN, null, selection, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            filename = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME_LONG));
        }

        if (cursor != null) cursor.close();

        return filename;
    }

    /**
     * Check db file record, remove no exist files from db
     * @param idList file id list
     */
    public void checkAndRemoveNoExistFile(ArrayList<Long> idList) {
        // idList holds the ids to keep, and every row of main whose id is not in it is deleted one
        // at a time. Example: with rows 1, 2 and 3 and idList [1, 3], only row 2 is deleted and
        // removedCount ends at 1. An empty list deletes every row, and a null list throws at
        // size().
        Log.d(TAG, "checkAndRemoveNoExistFile, id list size=" + idList.size());

        Cursor cursor = getAllFiles();
        if (cursor != null && cursor.moveToFirst()) {
            Log.d(TAG, "checkAndRemoveNoExistFile, current file in db count=" + cursor.getCount());
            int removedCount = 0;
            long id;
            do {
                id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                Log.d(TAG, "checkAndRemoveNoExistFile, check id:" + id);
                // id autoboxes to Long, so contains compares by value through Long.equals. Each
                // row costs a linear scan of the list.
                if (idList.contains(id)) {
                    Log.d(TAG, "checkAndRemoveNoExistFile, find id in set, continue");
                    continue;
                }

                int result = -1;
                SQLiteDatabase db = getWritableDatabase();
                try {
                    result = db.delete(TABLE_MAIN, COLUMN_ID + "=" + id, null);
                    if (result > 0) {
                        removedCount++;
                        Log.d(TAG, "checkAndRemoveNoExistFile, 1delete id:" + id + " success");
                    }
                    else {
                        Log.e(TAG, "checkAndRemoveNoExistFile, 1delete id:" + id + " fail");
                    }
                }
                catch (SQLException e) {
                    Log.e(TAG, "checkAndRemoveNoExistFile, 2delete id:" + id + " fail");
                    e.printStackTrace();
                }

                Log.d(TAG, "checkAndRemoveNoExistFile, removedCount:" + removedCount);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    public HashMap<String, String> getWifiPwByBssidList(ArrayList<String> bssidList) {
        HashMap<String, String> pwMap = new HashMap<>();
        Cursor cursor = null;

        // One ? placeholder per BSSID, so a list of three builds "bssid IN (?,?,?)" and toArray
        // supplies the three values in order.
        StringBuilder selection = new StringBuilder(COLUMN_BSSID + " IN (?");
        for (int i = 1; i < bssidList.size(); i++) {
            selection.append(",?");
        }
        selection.append(")");

        try {
            String[] values = bssidList.toArray(new String[bssidList.size()]);
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_WIFI, null, selection.toString(), values, null, null, null, null);
            // Every matching row is read, so the map holds one entry per stored BSSID.
            while (cursor != null && cursor.moveToNext()) {
                pwMap.put(cursor.getString(cursor.getColumnIndex(COLUMN_BSSID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PW)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // BSSIDs with no stored row are simply absent from the returned map.
        return pwMap;
    }

    public void insertOrUpdateWifi(String bssid, String password) {
        ArrayList<String> bssidList = new ArrayList<>();
        bssidList.add(bssid);
        HashMap<String, String> wifiAgainst = getWifiPwByBssidList(bssidList);
        // With a one-element list, the map has at most one key, so size 1 means the BSSID is
        // already stored. The update then rewrites the password of every row with that BSSID.
        if (wifiAgainst.size() == 1) {
            // update existing record
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_PW, password);
                db.update(TABLE_WIFI, values, COLUMN_BSSID + "=?", new String[]{bssid});
            } catch (SQLException e) {
                Log.e(TAG, "insertOrUpdateWifi, fail to update.");
                e.printStackTrace();
            }
            return;
        }

        // insert new record
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_BSSID, bssid);
            values.put(COLUMN_PW, password);
            SQLiteDatabase db = getWritableDatabase();
            db.insert(TABLE_WIFI, null, values);
        } catch (SQLException e) {
            Log.e(TAG, "insertOrUpdateWifi, fail to insert.");
            e.printStackTrace();
        }
    }

    public void deleteWifi(String bssid) {
        try {
            String selection = COLUMN_BSSID + "=?";
            SQLiteDatabase db = getWritableDatabase();
            // Deletes every row with this BSSID. Because any Exception is caught, a failure is
            // only printed.
            int result = db.delete(TABLE_WIFI, selection, new String[]{bssid});
            Log.d(TAG, "deleteWifi, result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
