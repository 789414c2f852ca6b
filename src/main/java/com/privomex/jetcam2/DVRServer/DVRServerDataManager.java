/*
 * Keeps the app's view of the DVRs known to the server: the signed-in connection, the latest app
 * and DVR package versions, the devices stored in DVRServer.db, and OTA files cached per device
 * MAC. Each public start method begins one of three flows (init, device sync, update). Control
 * then moves through RetrofitManager answers, which are posted to the main handler and routed by
 * mFlow. Each step re-arms a 20-second watchdog, and if it fires, the running flow reports no
 * network. The update flow ends on a worker thread that downloads packages. mFlowId lets that
 * thread notice when a newer flow has replaced its own.
 */
package com.privomex.jetcam2.DVRServer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privomex.jetcam2.DVRServer.model.AppVersionInfo;
import com.privomex.jetcam2.DVRServer.model.DVRDevice;
import com.privomex.jetcam2.DVRServer.model.DVRInformation;
import com.privomex.jetcam2.DVRServer.model.Device;
import com.privomex.jetcam2.DVRServer.model.Download;
import com.privomex.jetcam2.DVRServer.model.LatestPackage;
import com.privomex.jetcam2.DVRServer.model.LatestPackages;
import com.privomex.jetcam2.DVRServer.model.Package;
import com.privomex.jetcam2.DVRServer.model.UpdateFile;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.NewView.DVRConnectionErrorActivity;
import com.privomex.jetcam2.Tools.HttpDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Cloud sync, OTA packages and the known DVRs (DVRServer.db). Server answers are handled on the
 * main thread; a flow that gets no answer within SERVER_TIMEOUT reports "no network".
 */
public class DVRServerDataManager {
    private static final String TAG = "DVRServerDataManager";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DVRServerDataManager mInstance;

    public static final String ACTION_AUTO_OTA = "com.privomex.jetcam2.auto_ota";
    public static final String IS_QUERY_UPDATE_FLOW = "com.privomex.jetcam2.query_update";
    public static final String IS_QUERY_DEVICE_FLOW = "com.privomex.jetcam2.query_device";
    /**
     * These are the two values passed to DeviceInitialCallback.onInitialResult.
     */
    public static final int APP_NEED_UPGRADE = 1;
    private static final int APP_UP_TO_DATE = 0;

    public static final String PACKAGE_TYPE_FRONT_CGI = "front_cgi";
    public static final String PACKAGE_TYPE_REAR = "rear";
    public static final String PACKAGE_TYPE_MAP = "map";
    public static final String PACKAGE_TYPE_INTERVAL_SPEED_TEST = "interval_speed_test";

    /* file names the DVR expects at its FTP root; the cache keeps the same names */
    public static final String OTA_FILE_KEY = "ota.key";
    public static final String OTA_FILE_MAP = "map.bin";
    public static final String OTA_BIN_FRONT_CAM = "front_cam.bin";
    public static final String OTA_BIN_REAR_CAM = "rear_cam.bin";
    public static final String OTA_FILE_INTERVAL_SPEED_TEST = "interval_speed_test.bin";
    public static final String keyFilePath = "/key/";
    /**
     * An empty marker file in a device's cache folder. checkOTAFolderExist treats the folder as
     * complete only when this file is present.
     */
    private static final String OTA_CHECK_VERSION_FILE = "ota_check_version";
    /* type, file name, SharedPreferences key of the source MD5 sent to the DVR */
    private static final String[][] OTA_TYPES = {
            {PACKAGE_TYPE_MAP, OTA_FILE_MAP, "srcfilemd5_map"},
            {PACKAGE_TYPE_FRONT_CGI, OTA_BIN_FRONT_CAM, "srcfilemd5_f_cam"},
            {PACKAGE_TYPE_REAR, OTA_BIN_REAR_CAM, "srcfilemd5_r_cam"},
            {PACKAGE_TYPE_INTERVAL_SPEED_TEST, OTA_FILE_INTERVAL_SPEED_TEST, "srcfilemd5_interval_speed_test"}};
    /**
     * This preferences file holds the default DVR's MAC and the per-type source MD5 values written
     * after a download.
     */
    private static final String PREF_NAME = "DVR_Server";
    private static final String PREF_DEFAULT_DVR = "default_dvr_mac";
    /* first CGI version that takes the interval speed test MD5 in the update command */
    private static final String SPEED_LIMIT_ZONE_CGI_VERSION = "1.0.3";
    /**
     * Milliseconds. Every monitor() call restarts this full period.
     */
    private static final long SERVER_TIMEOUT = 20000;

    public static String mAndroidOS;
    public static String mAndroidMobileModel;
    public static String mAppVersion;
    public static boolean mIsEngineerMode = false;
    public static boolean mIsSQAEngineerMode = false;
    /**
     * These static flags are set here: the app flag by checkAppVersion, the DVR flag by
     * isNewVersionFromServer and the camera flag by setCurrentDevice. Other classes read them.
     */
    public static boolean mIsAppHasForceUpdate = false;
    public static boolean mIsDVRHasForceUpdate = false;
    public static boolean mIsDVRCamAbnormal = false;

    public interface DeviceInitialCallback {
        void onInitialResult(int result);
        void onSyncNoNetwork();
    }

    public interface DeviceSyncCallback {
        void onSuccess();
        void onSyncNoNetwork();
    }

    public interface DownloadCallback {
        void onNoNetwork();
        void updateProgress(int progress);
        void onDownloadFail(int errorCode);
        void onDownloadFinish();
        void onServerResponseError(int responseCode);
    }

    /**
     * mFlow holds one of these. FLOW_NONE makes the server answers below ignore their results,
     * except that fail and serverError still read it.
     */
    private static final int FLOW_NONE = 0, FLOW_INIT = 1, FLOW_DEVICE = 2, FLOW_UPDATE = 3;

    private final Context mContext;
    private final DVRServerDatabaseHelper mDB;
    /**
     * Bound to the main looper. Every server answer and the watchdog run here, so the flow state
     * changes on one thread; only download() runs elsewhere.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the download thread reads it to see whether its flow is still running.
     */
    private volatile int mFlow = FLOW_NONE;
    /**
     * Raised by each startFlow. A download thread keeps the value it started with and stops
     * reporting once the two differ.
     */
    private volatile int mFlowId;
    /**
     * Lets an init flow send at most one result. syncLatestPackage may already send
     * APP_NEED_UPGRADE, so the later finishSync or fail is then silent.
     */
    private boolean mInitResultSent;
    private boolean mAppNeedUpgrade;
    private ArrayList<DVRDevice> mSyncDevices = new ArrayList<>();
    /**
     * The number of synced devices still waiting for an onSyncing answer. finishSync runs only
     * once it is zero or below.
     */
    private int mSyncLeft;
    /**
     * The downloader of the file currently being fetched. fail() tells it to stop.
     */
    private HttpDownloadManager mDownloader;

    private DeviceInitialCallback mInitCallback;
    private DeviceSyncCallback mSyncCallback;
    private volatile DownloadCallback mDWCallback;

    private LatestPackages mLatestPackage;
    private DVRInformation mCurrentDevice = new DVRInformation();
    private DVRDevice mManagerPageSelectDevice;
    /**
     * The device the update flow works on. mTargetMac outlives the flow, so the marker and cleanup
     * calls use the same folder, and those calls then clear it.
     */
    private DVRDevice mTarget;
    private String mTargetMac;
    private String mCurrentSSID;
    private String mCurrentDVRBSSID;
    private String mCurrentDVRConnectPW;

    /**
     * Fires SERVER_TIMEOUT after the last monitor() call if no step re-armed it, and ends the
     * running flow as "no network".
     */
    private final Runnable mNoNetworkRunnable = () -> {
        Log.w(TAG, "server timeout, flow = " + mFlow);
        fail();
    };

    /**
     * If versionName cannot be read, mAppVersion stays null. compareVersion ranks null lowest, so
     * any server app version with digits then counts as an upgrade.
     */
    private DVRServerDataManager(Context context) {
        mContext = context;
        mDB = new DVRServerDatabaseHelper(context);
        mAndroidOS = Build.VERSION.RELEASE;
        mAndroidMobileModel = Build.MODEL;
        try {
            mAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the application context, so the long-lived instance holds no reference to an
     * activity.
     */
    public static DVRServerDataManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DVRServerDataManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Locale.US keeps the digits and separators in ASCII whatever the phone's language is.
     */
    public static String getCurrentSyncTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /*----- callbacks -----*/
    public void registerInitCallback(DeviceInitialCallback callback) { mInitCallback = callback; }
    public void unregisterInitCallback() { mInitCallback = null; }
    public void registerDeviceSyncCallback(DeviceSyncCallback callback) { mSyncCallback = callback; }
    public void registerDWCallback(DownloadCallback callback) { mDWCallback = callback; }
    public void unregisterDWCallback() { mDWCallback = null; }

    /*----- server flows -----*/

    /** Session, latest app/DVR packages, then every known device; one result to the init callback. */
    public void initialDVRDeviceManager() {
        // Cleared first so that an upgrade found by an earlier init run does not decide this run's
        // result.
        mAppNeedUpgrade = false;
        startFlow(FLOW_INIT);
    }

    public void startQueryDevice() {
        startFlow(FLOW_DEVICE);
    }

    public void startQueryUpdate() {
        startUpdateFlow(currentAsDevice());
    }

    public void startQueryUpdateOfflineFlow() {
        // Uses the device picked on the manager page if there is one, and otherwise the connected
        // DVR as built from its reported versions.
        startUpdateFlow(mManagerPageSelectDevice != null ? mManagerPageSelectDevice : currentAsDevice());
    }

    /**
     * Only cancels the watchdog; mFlow stays as it is, so a late server answer is still handled.
     */
    public void stopMonitorInternet() {
        mHandler.removeCallbacks(mNoNetworkRunnable);
    }

    private void startUpdateFlow(DVRDevice device) {
        mTarget = device;
        mTargetMac = device.getMac();
        startFlow(FLOW_UPDATE);
    }

    /**
     * The order matters. The id and flow are set before the connect, so any answer is routed to
     * this flow. The watchdog is armed before createConnect, so a connect that never answers still
     * ends in fail().
     */
    private void startFlow(int flow) {
        Log.d(TAG, "startFlow " + flow);
        mFlowId++;
        mFlow = flow;
        mInitResultSent = false;
        RetrofitManager.getInstance(mContext).registerCallback(mServerCallback);
        monitor();
        RetrofitManager.getInstance(mContext).createConnect();
    }

    /**
     * Removing first keeps at most one pending timeout, and each step gets the whole period again.
     */
    private void monitor() {
        mHandler.removeCallbacks(mNoNetworkRunnable);
        mHandler.postDelayed(mNoNetworkRunnable, SERVER_TIMEOUT);
    }

    private void endFlow() {
        mFlow = FLOW_NONE;
        mHandler.removeCallbacks(mNoNetworkRunnable);
    }

    /**
     * mFlow is read before endFlow resets it to FLOW_NONE, so the report goes to the callback of
     * the flow that failed. A download in progress is told to stop first.
     */
    private void fail() {
        int flow = mFlow;
        endFlow();
        if (mDownloader != null) {
            mDownloader.setStopDownload(true);
        }
        if (flow == FLOW_INIT && mInitCallback != null && !mInitResultSent) {
            mInitResultSent = true;
            mInitCallback.onSyncNoNetwork();
        } else if (flow == FLOW_DEVICE && mSyncCallback != null) {
            mSyncCallback.onSyncNoNetwork();
        } else if (flow == FLOW_UPDATE && mDWCallback != null) {
            mDWCallback.onNoNetwork();
        }
    }

    /**
     * Only the update flow reports server errors. In the init or device flow the error is ignored,
     * and the still-armed watchdog later ends that flow through fail().
     */
    private void serverError(int code) {
        if (mFlow != FLOW_UPDATE) return;
        endFlow();
        if (mDWCallback != null) {
            mDWCallback.onServerResponseError(code);
        }
    }

    private void sendInitResult(int result) {
        if (mInitCallback != null && !mInitResultSent) {
            mInitResultSent = true;
            mInitCallback.onInitialResult(result);
        }
    }

    /**
     * An empty list finishes at once, without any server call. Otherwise the watchdog is re-armed
     * and every device is sent to the server; the answers come back through onSyncing and
     * onSyncFinish.
     */
    private void sync(ArrayList<DVRDevice> devices) {
        mSyncDevices = devices;
        mSyncLeft = devices.size();
        if (devices.isEmpty()) {
            finishSync();
            return;
        }
        monitor();
        RetrofitManager.getInstance(mContext).syncStart(devices);
    }

    /**
     * In the update flow, a finished sync leads to the download request instead of ending. It
     * collects the ids of server packages newer than the target's own versions.
     */
    private void finishSync() {
        int flow = mFlow;
        if (flow == FLOW_UPDATE) {
            ArrayList<Integer> ids = new ArrayList<>();
            if (mTarget.getFromServerPackages() != null) {
                for (Package p : mTarget.getFromServerPackages()) {
                    if (isNewer(p.getType(), p.getVersion(), mTarget.getFromInfoPackages())) {
                        ids.add(Integer.parseInt(p.getPackage_id()));
                    }
                }
            }
            Log.d(TAG, "finishSync, packages to download = " + ids);
            // If no server package is newer, the flow ends through onServerResponseError(200), and
            // no download is requested.
            if (ids.isEmpty()) {
                serverError(200);
                return;
            }
            int[] pk = new int[ids.size()];
            for (int i = 0; i < pk.length; i++) pk[i] = ids.get(i);
            monitor();
            RetrofitManager.getInstance(mContext).startDownloadFlow(mTarget.getMac(), pk, mTarget.getFromInfoPackages());
            return;
        }
        // The init and device flows end here. The init result is skipped if an early
        // APP_NEED_UPGRADE was already sent.
        endFlow();
        if (flow == FLOW_INIT) {
            sendInitResult(mAppNeedUpgrade ? APP_NEED_UPGRADE : APP_UP_TO_DATE);
        } else if (flow == FLOW_DEVICE && mSyncCallback != null) {
            mSyncCallback.onSuccess();
        }
    }

    /* RetrofitManager may answer on an OkHttp thread; every answer is handled on the main thread */
    private final RetrofitManager.ServerConnectCallback mServerCallback = new RetrofitManager.ServerConnectCallback() {
        @Override
        public void onConnectSuccess() {
            // Routes the connect by flow. Init first asks for the latest versions, the device flow
            // syncs every stored device, and the update flow syncs only the target.
            mHandler.post(() -> {
                if (mFlow == FLOW_INIT) {
                    monitor();
                    RetrofitManager.getInstance(mContext).getLatestDVRVersion();
                } else if (mFlow == FLOW_DEVICE) {
                    sync(getDevices());
                } else if (mFlow == FLOW_UPDATE) {
                    ArrayList<DVRDevice> list = new ArrayList<>();
                    list.add(mTarget);
                    sync(list);
                }
            });
        }

        @Override
        public void onNoNetworkToConnectServer() {
            mHandler.post(() -> fail());
        }

        @Override
        public void syncLatestPackage(final LatestPackages packages) {
            // Non-null packages are always stored, even outside init, so the version checks use
            // them. Only the init flow continues. It sends APP_NEED_UPGRADE at once if needed and
            // still syncs the devices afterward.
            mHandler.post(() -> {
                if (packages != null) {
                    mLatestPackage = packages;
                }
                if (mFlow != FLOW_INIT) return;
                checkAppVersion();
                if (mAppNeedUpgrade) {
                    sendInitResult(APP_NEED_UPGRADE);
                }
                sync(getDevices());
            });
        }

        @Override
        public void onSyncing(final String mac, final Device serverDevice) {
            // Stores the server's expiry date in the DB and gives the server's package list to
            // every synced device with that MAC. finishSync later compares these lists.
            mHandler.post(() -> {
                mSyncLeft--;
                mDB.updateDeviceExpiredAtByMac(mac, serverDevice.getExpired_at());
                for (DVRDevice d : mSyncDevices) {
                    if (mac.equals(d.getMac())) d.setFromServerPackage(serverDevice.getPackages());
                }
            });
        }

        @Override
        public void onSyncFinish(ArrayList<DVRDevice> status) {
            // RetrofitManager reports the finish after the last answer
            mHandler.post(() -> {
                // A finish only counts after every onSyncing answer, and only while a flow is
                // running. A finish that arrives after a timeout is dropped.
                if (mSyncLeft <= 0 && mFlow != FLOW_NONE) finishSync();
            });
        }

        @Override
        public void onNeedUpdateDB(DVRDevice status) {
        }

        @Override
        public void downloadUpdateFile(final UpdateFile updateFile) {
            // Ignored outside the update flow. The flow id and MAC are read here on the main
            // thread, before the worker thread starts, so the worker can tell whether a later flow
            // has replaced this one.
            mHandler.post(() -> {
                if (mFlow != FLOW_UPDATE) return;
                monitor();
                final int id = mFlowId;
                final String mac = mTargetMac;
                new Thread(() -> download(updateFile, mac, id)).start();
            });
        }

        @Override
        public void onResponseError(final int code) {
            mHandler.post(() -> serverError(code));
        }

        @Override
        public void onQueryUpdateFail() {
            // Takes the same path as an HTTP error 200, so only the update flow reports it.
            onResponseError(200);
        }
    };

    /**
     * An upgrade is needed when the latest Android version is above mAppVersion. Example: app
     * 2.1.0 and latest 2.2.0 give true. It is forced if that release is flagged, or if the forced
     * version (say 2.1.5) is also above the app version.
     */
    private void checkAppVersion() {
        AppVersionInfo android = mLatestPackage == null ? null : mLatestPackage.getAndroid();
        mAppNeedUpgrade = android != null && android.getLatest() != null
                && compareVersion(android.getLatest().getVersion(), mAppVersion) > 0;
        mIsAppHasForceUpdate = mAppNeedUpgrade && (android.getLatest().isForce_update()
                || (android.getForced() != null && compareVersion(android.getForced().getVersion(), mAppVersion) > 0));
        Log.d(TAG, "checkAppVersion, need = " + mAppNeedUpgrade + ", forced = " + mIsAppHasForceUpdate);
    }

    /** Runs on its own thread: every package into the cache folder of mac, then the key and the MD5s. */
    private void download(UpdateFile updateFile, String mac, int id) {
        // The device's whole cache folder is deleted before downloading, so packages never mix
        // with an earlier download. The MD5 removals wait in the editor until apply().
        File folder = packageFolder(mac);
        deleteFolder(folder);
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        for (String[] t : OTA_TYPES) editor.remove(t[2]);
        ArrayList<Download> downloads = updateFile.getDownloads();
        final int count = downloads.size();
        // A one-element array, so the anonymous callback can hand back the error code it receives.
        final int[] issue = new int[1];
        for (int i = 0; i < count; i++) {
            Download d = downloads.get(i);
            String[] type = otaType(d.getType());
            // A type not listed in OTA_TYPES is not downloaded, but it still counts in count and
            // in i.
            if (type == null) continue;
            // Each file owns 100 units of progress, so file i starts at i * 100.
            final int done = i * 100;
            final int flowId = id;
            mDownloader = new HttpDownloadManager();
            File target = new File(folder, d.getType() + "/" + d.getVersion() + "/" + type[1]);
            // The boolean result decides success. On failure, issue[0] holds the error code the
            // callback passed to downloadResult.
            boolean ok = mDownloader.downloadFileNoSSL(new DownloadFile(d.getBin(), target, d.getChecksum()),
                    new HttpDownloadManager.HttpOTADownloadProgressCallback() {
                        @Override
                        public void updateProgress(int progress) {
                            DownloadCallback cb = mDWCallback;
                            // Progress from an older or ended flow is dropped. Each accepted
                            // update re-arms the watchdog, so a slow download that keeps
                            // progressing does not time out.
                            if (flowId == mFlowId && mFlow == FLOW_UPDATE && cb != null) {
                                monitor();
                                // Example: 4 files, the third file (i = 2) at 50% gives (200 + 50)
                                // / 4 = 62. The cap at 99 leaves 100 to downloadEnd.
                                cb.updateProgress(Math.min(99, (done + progress) / count));
                            }
                        }

                        @Override
                        public void downloadResult(boolean result, int errorCode) {
                            issue[0] = errorCode;
                        }
                    });
            // Checked after every file. If a newer flow started or this one ended, for example
            // through a timeout, the thread returns without any report.
            if (id != mFlowId || mFlow != FLOW_UPDATE) return;
            if (!ok) {
                downloadEnd(false, issue[0]);
                return;
            }
            editor.putString(type[2], d.getSrcFileMd5());
        }
        // The key from the server is stored as UTF-8 in <folder>/key/ota.key, next to the package
        // folders.
        File key = new File(folder.getPath() + keyFilePath + OTA_FILE_KEY);
        key.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(key)) {
            out.write(updateFile.getKey().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            downloadEnd(false, HttpDownloadManager.DOWNLOAD_FAIL_DOWNLOAD_EXCEPTION);
            return;
        }
        // The MD5 changes are committed only after every file and the key were written; then the
        // flow reports success.
        editor.apply();
        downloadEnd(true, 0);
    }

    /**
     * The flow is ended before reporting. Only this method sends progress 100, and it does so just
     * before onDownloadFinish.
     */
    private void downloadEnd(boolean ok, int errorCode) {
        Log.d(TAG, "downloadEnd, ok = " + ok + ", errorCode = " + errorCode);
        endFlow();
        DownloadCallback cb = mDWCallback;
        if (cb == null) return;
        if (ok) {
            cb.updateProgress(100);
            cb.onDownloadFinish();
        } else {
            cb.onDownloadFail(errorCode);
        }
    }

    /*----- current DVR -----*/
    public void setCurrentDevice(DVRInformation info) {
        mCurrentDevice = info;
        // The camera is marked abnormal when either the front or the rear firmware version is
        // empty. Both getters must return non-null.
        mIsDVRCamAbnormal = info.getSwFrontVersion().isEmpty() || info.getSwRearVersion().isEmpty();
    }

    public String getCurrentDeviceSSID() { return mCurrentDevice.getSsid(); }
    public String getCurrentDeviceMac() { return mCurrentDevice.getMac(); }
    public String getCurrentDeviceModel() { return mCurrentDevice.getModel(); }
    public String getCurrentCGIVersion() { return mCurrentDevice.getSwCGIVersion(); }

    /**
     * The stored row id of the connected DVR, or -1 if its MAC is not in the DB.
     */
    public long getCurrentDeviceId() {
        String id = column(mDB.getIsFirstSetByMac(getCurrentDeviceMac()), DVRServerDatabaseHelper.COLUMN_ID);
        return id == null ? -1 : Long.parseLong(id);
    }

    public void setmCurrentSSID(String ssid) { mCurrentSSID = ssid; }
    public String getmCurrentSSID() { return mCurrentSSID; }
    public void setmCurrentDVRBSSID(String bssid) { mCurrentDVRBSSID = bssid; }
    public String getmCurrentDVRBSSID() { return mCurrentDVRBSSID; }
    public void setmCurrentDVRConnectPW(String pw) { mCurrentDVRConnectPW = pw; }
    public String getmCurrentDVRConnectPW() { return mCurrentDVRConnectPW; }

    public LatestPackages getmLatestPackage() { return mLatestPackage; }

    public void setManagerPageSelectDevice(DVRDevice device) { mManagerPageSelectDevice = device; }

    /**
     * Compares the digit groups as numbers. For example, CGI 1.0.10 is at least 1.0.3 because 10 >
     * 3, although a plain string comparison would order them the other way.
     */
    public boolean isSpeedLimitZoneNeedAdd(String cgiVersion) {
        return compareVersion(cgiVersion, SPEED_LIMIT_ZONE_CGI_VERSION) >= 0;
    }

    /** True when the server has a newer package than the connected DVR; also decides the forced flag. */
    public boolean isNewVersionFromServer() {
        ArrayList<Package> current = infoPackages(mCurrentDevice);
        ArrayList<LatestPackage> need = newerPackages(latestPackages(getCurrentDeviceModel(), false), current);
        // The DVR update counts as forced when the model's forced list has a package newer than
        // the DVR, or when any newer package from the normal list is flagged as a forced update.
        mIsDVRHasForceUpdate = !newerPackages(latestPackages(getCurrentDeviceModel(), true), current).isEmpty();
        for (LatestPackage p : need) {
            if (p.isForce_update()) mIsDVRHasForceUpdate = true;
        }
        return !need.isEmpty();
    }

    public boolean isNewVersionFromServerAndLocalDB(DVRDevice device) {
        // Compares against the versions stored in the DB for that MAC, not the live DVR, so it
        // works for a device that is not connected.
        return !newerPackages(latestPackages(device.getModel(), false), dbPackages(device.getMac())).isEmpty();
    }

    /** Notes of the newer server packages in the phone's language, one per line. */
    public String getUpdateMsg(boolean isManagerPage) {
        String model = getCurrentDeviceModel();
        ArrayList<Package> current = infoPackages(mCurrentDevice);
        if (isManagerPage && mManagerPageSelectDevice != null) {
            model = mManagerPageSelectDevice.getModel();
            current = dbPackages(mManagerPageSelectDevice.getMac());
        }
        // The phone's country picks the note: Taiwan uses the TW text, China the CN text, and
        // every other country English. Empty notes are skipped, so the result can be "".
        String country = Locale.getDefault().getCountry();
        StringBuilder sb = new StringBuilder();
        for (LatestPackage p : newerPackages(latestPackages(model, false), current)) {
            String msg = country.equals(Locale.TAIWAN.getCountry()) ? p.getTw_msg()
                    : country.equals(Locale.CHINA.getCountry()) ? p.getCn_msg() : p.getEn_msg();
            if (msg == null || msg.isEmpty()) continue;
            if (sb.length() > 0) sb.append("\n");
            sb.append(msg);
        }
        return sb.toString();
    }

    /*----- DVRServer.db -----*/
    public boolean checkDeviceInDB() {
        return mDB.checkDeviceInDB(getCurrentDeviceMac());
    }

    /**
     * True once any device row exists, whatever its MAC.
     */
    public boolean isOnceConnectedToRy24Device() {
        Cursor c = mDB.getAllDevice();
        boolean once = c.getCount() > 0;
        c.close();
        return once;
    }

    /**
     * The device starts as "first setting not finished"; updatePackages then stores its current
     * versions.
     */
    public void insertDevice(String ssid) {
        mDB.insertDevice(ssid, getCurrentDeviceMac(), getCurrentDeviceModel(),
                DVRServerDatabaseHelper.FIRST_SETTING_NOT_FINISH, mCurrentDevice.getPublicKey());
        updatePackages();
    }

    /** Stores the connected DVR's versions as its packages. */
    public void updatePackages() {
        String mac = getCurrentDeviceMac();
        for (Package p : infoPackages(mCurrentDevice)) {
            // The row is looked up by MAC plus type. A new package row is inserted only when the
            // update reports that no row was changed.
            if (!mDB.updatePackageDataNoRelease(mac + p.getType(), p.getVersion(), p.getDescription())) {
                mDB.insertPackage(mac, p.getId(), p.getType(), p.getVersion(), p.getDescription(), p.getNewest_released());
            }
        }
    }

    public void updateDeviceSSID(long deviceId, String ssid) {
        mDB.updateDeviceSsid(deviceId, ssid);
    }

    public void updateDVRSyncTimeByMac() {
        mDB.updateDeviceSyncTimeByMac(getCurrentDeviceMac());
    }

    public void updateDVRPbKey() {
        mDB.updateDevicePbKey(getCurrentDeviceMac(), mCurrentDevice.getPublicKey());
    }

    public void updateFirstUsed() {
        mDB.updateFirstUsedByMac(getCurrentDeviceMac(), DVRServerDatabaseHelper.FIRST_SETTING_FINISH);
    }

    public boolean isFinishFirstSetByMac() {
        String first = column(mDB.getIsFirstSetByMac(getCurrentDeviceMac()), DVRServerDatabaseHelper.COLUMN_DEVICE_FIRST_SETTING);
        // column() returns text, so the finish constant is turned into a string before comparing.
        // A missing row gives false.
        return String.valueOf(DVRServerDatabaseHelper.FIRST_SETTING_FINISH).equals(first);
    }

    public String getDVRSyncTime(String mac) {
        return column(mDB.getDVRSyncTimeByMac(mac), DVRServerDatabaseHelper.COLUMN_DEVICE_SYNC_INFO_TIME);
    }

    /**
     * The front_cgi version stored in the DB for the connected DVR, or null if none is stored.
     */
    public String getDVRStyleServerVersionFromMac() {
        return versionOf(dbPackages(getCurrentDeviceMac()), PACKAGE_TYPE_FRONT_CGI);
    }

    public void deleteDevice(String mac) {
        mDB.deleteDevice(mac);
    }

    public void deletePackagesByMac(String mac) {
        mDB.deletePackages(mac);
    }

    /**
     * Each device gets its stored packages attached, which finishSync and the version checks
     * compare with the server's lists.
     */
    public ArrayList<DVRDevice> getDevices() {
        ArrayList<DVRDevice> devices = new ArrayList<>();
        Cursor c = mDB.getAllDevice();
        while (c.moveToNext()) {
            DVRDevice d = new DVRDevice();
            d.setId(c.getString(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_ID)));
            d.setSsid(c.getString(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_DEVICE_SSID)));
            d.setMac(c.getString(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_DEVICE_MAC)));
            d.setModel(c.getString(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_DEVICE_MODEL)));
            d.setIsFirstSetting(c.getInt(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_DEVICE_FIRST_SETTING)));
            d.setCanOfflineDownload(c.getInt(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_DEVICE_OFFLINE_DOWNLOAD)));
            d.setExpired_at(c.getString(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_DEVICE_EXPIRED_DATE)));
            d.setPbKey(c.getString(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_DEVICE_PUBLIC_KEY)));
            d.setFromInfoPackage(dbPackages(d.getMac()));
            devices.add(d);
        }
        c.close();
        return devices;
    }

    public String getDefaultDVR() {
        // Returns "" when no default has been saved.
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_DEFAULT_DVR, "");
    }

    public void setDefaultDVR() {
        setDefaultDVR(getCurrentDeviceMac());
    }

    public void setDefaultDVR(String mac) {
        mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PREF_DEFAULT_DVR, mac).apply();
    }

    /*----- OTA cache: <cache>/OTA_<mac>/<type>/<version>/<file>, key under keyFilePath -----*/
    public String getCachePackageFolder() {
        return packageFolder(getCurrentDeviceMac()).getPath();
    }

    /** A folder counts once its download completed (the check-version file exists). */
    public boolean checkOTAFolderExist() {
        return checkOTAFolderExist(getCurrentDeviceMac());
    }

    public boolean checkOTAFolderExist(String mac) {
        // A folder that has package files but no marker counts as not downloaded.
        return new File(packageFolder(mac), OTA_CHECK_VERSION_FILE).exists();
    }

    /**
     * Uses targetMac(), so the marker goes into the folder of the device the update flow
     * downloaded for. Clearing mTargetMac makes later calls fall back to the connected DVR.
     */
    public void createNewFileForOTACheckVersionFile() {
        File file = new File(packageFolder(targetMac()), OTA_CHECK_VERSION_FILE);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mTargetMac = null;
    }

    public void checkFileExistAndDelete() {
        deleteFolder(packageFolder(targetMac()));
        mTargetMac = null;
    }

    /** Downloaded packages newer than what the connected DVR runs; they also decide the OTA type (cameras, map). */
    public ArrayList<Package> getNeedUpdatePackage() {
        // Downloaded versions are compared with the versions the connected DVR reports, not with
        // the DB.
        ArrayList<Package> need = new ArrayList<>();
        ArrayList<Package> current = infoPackages(mCurrentDevice);
        boolean front = false, rear = false, map = false;
        for (Package p : folderPackages(getCurrentDeviceMac(), false)) {
            if (!isNewer(p.getType(), p.getVersion(), current)) continue;
            need.add(p);
            front |= PACKAGE_TYPE_FRONT_CGI.equals(p.getType());
            rear |= PACKAGE_TYPE_REAR.equals(p.getType());
            map |= PACKAGE_TYPE_MAP.equals(p.getType()) || PACKAGE_TYPE_INTERVAL_SPEED_TEST.equals(p.getType());
        }
        if (!need.isEmpty()) {
            // The code is picked from the combination found. For example, front and rear with a
            // map or speed-test package give 1015, rear alone without one gives 1012, and no
            // camera package gives 1014. The value is also saved to preferences.
            DVRService.WITCH_CAM_NEED_UPGRADE = front && rear ? (map ? 1015 : 1011) : front ? (map ? 1017 : 1013) : rear ? (map ? 1016 : 1012) : 1014;
            mContext.getSharedPreferences(DVRConnectionErrorActivity.PREF_OTA_UPDATE_NAME, Context.MODE_PRIVATE).edit()
                    .putInt(DVRConnectionErrorActivity.PREF_OTA_UPDATE_TYPE_KEY, DVRService.WITCH_CAM_NEED_UPGRADE).apply();
        }
        return need;
    }

    public boolean checkOTAFileVersionIsNeedUpgrade() {
        // The marker must exist, and at least one downloaded package must be newer than the DVR.
        return checkOTAFolderExist() && !getNeedUpdatePackage().isEmpty();
    }

    /** Keeps only the newest downloaded version of each type. */
    public void checkOldPackageAndDelete() {
        // Called only for the deleting side effect; the returned list is discarded.
        folderPackages(getCurrentDeviceMac(), true);
    }

    /** The DVR already runs every downloaded package: the folder goes. */
    public void checkNewVersionFromDVRAndFolderFileToDelete() {
        File folder = packageFolder(getCurrentDeviceMac());
        // Also runs when the marker is missing, so an unfinished download whose versions the DVR
        // already has is removed as well.
        if (folder.exists() && getNeedUpdatePackage().isEmpty()) {
            Log.d(TAG, "checkNewVersionFromDVRAndFolderFileToDelete, delete " + folder);
            deleteFolder(folder);
        }
    }

    /**
     * Drops the folder when the server has a newer version of a downloaded type; otherwise true if a
     * downloaded package is newer than the version stored for the device.
     */
    public boolean checkNewVersionFromServerAndFolderFile(String mac, String model) {
        ArrayList<Package> folder = folderPackages(mac, false);
        for (LatestPackage p : latestPackages(model, false)) {
            // Only types that were downloaded are checked. A newer server version of any of them
            // discards the whole folder, so the method returns false.
            if (versionOf(folder, p.getType()) != null && isNewer(p.getType(), p.getVersion(), folder)) {
                Log.d(TAG, "checkNewVersionFromServerAndFolderFile, server has newer " + p.getType());
                deleteFolder(packageFolder(mac));
                return false;
            }
        }
        // Otherwise the folder is compared with the DB versions. A type missing from the DB makes
        // any downloaded version count as newer.
        ArrayList<Package> stored = dbPackages(mac);
        for (Package p : folder) {
            if (isNewer(p.getType(), p.getVersion(), stored)) return true;
        }
        return false;
    }

    /*----- helpers -----*/
    private String targetMac() {
        // The update flow's MAC if it is set, otherwise the connected DVR's MAC.
        return mTargetMac != null ? mTargetMac : getCurrentDeviceMac();
    }

    private File packageFolder(String mac) {
        // Colons are removed, so 12:34:56:78:9A:BC maps to OTA_123456789ABC inside the app's cache
        // folder.
        return new File(mContext.getCacheDir(), "OTA_" + mac.replace(":", ""));
    }

    /**
     * Deletes depth first, because File.delete only removes empty folders. listFiles is null for a
     * plain file or a missing path, which ends the recursion.
     */
    private static void deleteFolder(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) deleteFolder(c);
        }
        file.delete();
    }

    private static String[] otaType(String type) {
        for (String[] t : OTA_TYPES) {
            if (t[0].equals(type)) return t;
        }
        return null;
    }

    /** The newest complete version folder of each type; with deleteOld the others are removed. */
    private ArrayList<Package> folderPackages(String mac, boolean deleteOld) {
        ArrayList<Package> list = new ArrayList<>();
        for (String[] t : OTA_TYPES) {
            // A missing type folder gives null and is skipped.
            File[] versions = new File(packageFolder(mac), t[0]).listFiles();
            if (versions == null) continue;
            File newest = null;
            for (File v : versions) {
                // A version folder counts only if it holds that type's file. Among those, the
                // highest name by compareVersion wins: 1.10 is newer than 1.9.
                if (new File(v, t[1]).exists() && (newest == null || compareVersion(v.getName(), newest.getName()) > 0)) newest = v;
            }
            for (File v : versions) {
                // With deleteOld, every other folder goes too, including incomplete ones. If no
                // folder is complete, all of them are removed.
                if (deleteOld && v != newest) deleteFolder(v);
            }
            if (newest != null) {
                Package p = new Package();
                p.setType(t[0]);
                p.setVersion(newest.getName());
                list.add(p);
            }
        }
        return list;
    }

    private DVRDevice currentAsDevice() {
        DVRDevice d = new DVRDevice();
        d.setSsid(getCurrentDeviceSSID());
        d.setMac(getCurrentDeviceMac());
        d.setModel(getCurrentDeviceModel());
        d.setPbKey(mCurrentDevice.getPublicKey());
        d.setFromInfoPackage(infoPackages(mCurrentDevice));
        return d;
    }

    /** The DVR's versions as packages; front firmware and CGI travel as "front+cgi". */
    private static ArrayList<Package> infoPackages(DVRInformation info) {
        ArrayList<Package> list = new ArrayList<>();
        // Front firmware 1.2 with CGI 1.0.3 becomes "1.2+1.0.3", which compareVersion reads as
        // 1,2,1,0,3. Without a CGI version, only the front version is used.
        String front = info.getSwCGIVersion().isEmpty() ? info.getSwFrontVersion() : info.getSwFrontVersion() + "+" + info.getSwCGIVersion();
        String[][] versions = {{PACKAGE_TYPE_FRONT_CGI, front}, {PACKAGE_TYPE_REAR, info.getSwRearVersion()},
                {PACKAGE_TYPE_MAP, info.getMapVersion()}, {PACKAGE_TYPE_INTERVAL_SPEED_TEST, info.getSpeedLimitZoneVersion()}};
        for (String[] v : versions) {
            // Types with an empty version are left out. isNewer then treats any server version of
            // that type as newer.
            if (v[1] == null || v[1].isEmpty()) continue;
            Package p = new Package();
            p.setType(v[0]);
            p.setVersion(v[1]);
            list.add(p);
        }
        return list;
    }

    private ArrayList<Package> dbPackages(String mac) {
        ArrayList<Package> list = new ArrayList<>();
        Cursor c = mDB.getPackageByMac(mac);
        while (c.moveToNext()) {
            list.add(new Package(c.getString(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_PACKAGE_ID)),
                    c.getString(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_PACKAGE_TYPE)),
                    c.getString(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_PACKAGE_VERSION_ID)),
                    c.getString(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_PACKAGE_DESCRIPTION)),
                    c.getString(c.getColumnIndexOrThrow(DVRServerDatabaseHelper.COLUMN_PACKAGE_RELEASE))));
        }
        c.close();
        return list;
    }

    private static String column(Cursor c, String column) {
        // Reads the first row only and returns null when there is none. The cursor is closed in
        // both cases.
        String value = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        c.close();
        return value;
    }

    private ArrayList<LatestPackage> latestPackages(String model, boolean forced) {
        ArrayList<LatestPackage> list = null;
        if (mLatestPackage != null) {
            // The model matching RY24Thailand uses its own pair of lists, normal and forced.
            boolean thai = DVRInitialCommunication.RY24Thailand.equals(model);
            list = forced ? (thai ? mLatestPackage.getRy24_thai_force() : mLatestPackage.getRy24_force())
                    : (thai ? mLatestPackage.getRy24_thai() : mLatestPackage.getRy24());
        }
        // Never returns null. With no server data the list is empty, so nothing counts as newer.
        return list == null ? new ArrayList<LatestPackage>() : list;
    }

    private static ArrayList<LatestPackage> newerPackages(ArrayList<LatestPackage> latest, ArrayList<Package> current) {
        ArrayList<LatestPackage> newer = new ArrayList<>();
        for (LatestPackage p : latest) {
            if (isNewer(p.getType(), p.getVersion(), current)) newer.add(p);
        }
        return newer;
    }

    private static boolean isNewer(String type, String version, ArrayList<Package> current) {
        // If current has no package of this type, versionOf gives null, and any version with
        // digits counts as newer.
        return compareVersion(version, versionOf(current, type)) > 0;
    }

    private static String versionOf(ArrayList<Package> packages, String type) {
        if (packages != null) {
            for (Package p : packages) {
                // The first package of the type wins if the list holds more than one.
                if (type.equals(p.getType())) return p.getVersion();
            }
        }
        return null;
    }

    /** Compares the digit groups in order ("1.2+1.0.3" has 1,2,1,0,3); a missing group is lowest. */
    private static int compareVersion(String a, String b) {
        // Leading non-digits are cut before splitting. "v1.2+1.0.3" becomes 1,2,1,0,3, and null
        // becomes no groups at all.
        String[] x = a == null ? new String[0] : a.replaceAll("^\\D+", "").split("\\D+");
        String[] y = b == null ? new String[0] : b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing or empty group counts as -1. Example: 1.2 against 1.2.0 compares -1 with
            // 0, so 1.2 is lower.
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : -1;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : -1;
            if (p != q) return p > q ? 1 : -1;
        }
        return 0;
    }
}
