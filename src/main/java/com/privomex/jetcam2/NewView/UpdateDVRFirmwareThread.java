/*
 * Pushes firmware and data files to a DVR over FTP, then asks the DVR over HTTP to apply them, and
 * reports the outcome through UpdateFirmwareCallback. run starts a worker thread that opens the
 * source streams. For non-RY24 models that is one bundled asset; for RY24 it is the key file plus
 * each cached package the server data manager lists as needing an update. The streams are uploaded
 * in list order, and on success one notify request is sent, chosen by
 * DVRService.WITCH_CAM_NEED_UPGRADE. A failed upload closes all streams and requests an FTP reset,
 * and the reset reply reopens every stream and resumes uploading at uploadedStreams. The stop flag
 * is polled before opening, before uploading and before notifying.
 */
package com.privomex.jetcam2.NewView;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseSystem;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.FTPUtils.FTPManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * run only launches a worker thread, and HTTP replies come back through requestFinish and
 * requestFail, which drive the retry and the final result.
 */
public class UpdateDVRFirmwareThread implements Runnable, HttpRequestManager.requestCallback{

    /**
     * Asset folder for non-RY24 firmware; the file opened inside it is named by mCurrentVersion,
     * and DVR_FIRMWARE_UPDATE_FILE_NAME is the name it gets on the DVR's FTP root.
     */
    private static final String LOCAL_DVR_FIRMWARE_UPDATE_FILE_DIR = "dvr_firmware";
    private static final String DVR_FIRMWARE_UPDATE_FILE_NAME = "SPHOST.BRN";

    private static final String LOCAL_RY24_DVR_FIRMWARE_UPDATE_FILE_DIR = "dvr_firmware_ry24";
    private static final String DVR_RY24_REAR_FIRMWARE_UPDATE_FILE_NAME = "SigmastarUpgradeTFTP.bin";
    private static final String DVR_RY24_FRONT_FIRMWARE_UPDATE_FILE_NAME = "SigmastarUpgradeSD.bin";

    /**
     * updateDialogDismiss is called on success, on stop and on most failures; uploadFail is called
     * only when the DVR answers a notify request with a nonzero OTA status.
     */
    public interface UpdateFirmwareCallback{
        void updateDialogDismiss();
        void uploadFail();
    }

    /**
     * Action codes are passed with each HTTP request and come back in requestFinish or requestFail
     * to select the handler.
     */
    private static final int ACTION_UPDATE = 1;
    private static final int ACTION_RESET_FTP = 2;
    private static final int ACTION_UPDATE_ONLY_MAP = 3;

    /**
     * Tags stored in DVRUpdateFileStream.mDVRCam; uploadFirmwarePkgToDVR maps each tag to the
     * remote file name the stream is written under.
     */
    public static int R600_CAM = 101;
    public static int RY24_KEY = 114;
    public static int RY24_REAR_CAM = 112;
    public static int RY24_FRONT_CAM = 111;
    public static int RY24_MAP = 113;
    public static int RY24_INTERVAL_SPEED_TEST = 115;

    /**
     * Compared against DVRService.WITCH_CAM_NEED_UPGRADE in notifyDVRStartUpdate to pick the
     * notify URL; UPDATE_R600_CAM_FIRMWARE has no branch of its own there and so falls to the
     * generic URL.
     */
    public static final int UPDATE_R600_CAM_FIRMWARE = 1001;

    public static final int UPDATE_RY24_ALL_CAM_FIRMWARE_NO_MAP = 1011;
    public static final int UPDATE_RY24_REAR_CAM_FIRMWARE_NO_MAP = 1012;
    public static final int UPDATE_RY24_FRONT_CAM_FIRMWARE_NO_MAP = 1013;

    public static final int UPDATE_RY24_ONLY_MAP = 1014;

    public static final int UPDATE_RY24_ALL_CAM_FIRMWARE_AND_MAP = 1015;
    public static final int UPDATE_RY24_REAR_CAM_FIRMWARE_AND_MAP = 1016;
    public static final int UPDATE_RY24_FRONT_CAM_FIRMWARE_AND_MAP = 1017;

    private String TAG = getClass().getSimpleName();

    /**
     * Set by cancel or stop(flag); it is only checked at the start of opening, uploading and
     * notifying, so an FTP upload already running is not interrupted.
     */
    private boolean stop = false;
    private UpdateFirmwareCallback mUpdateCallback;
    private Context mContext;
    /**
     * Only assigned for non-RY24 models, which are the only ones whose path reads it.
     */
    private String mCurrentVersion;

    private InputStream srcFileStream;
    /**
     * Rebuilt from scratch on every unzipFirmwarePkg call; its order is the upload order, and the
     * index uploadedStreams counts into it.
     */
    private ArrayList<DVRUpdateFileStream> srcFileStreams;
    /**
     * Set from the notify reply in requestFinish, or in requestFail for RY24; it is never reset
     * here, so it keeps its last value across runs.
     */
    public boolean updateResult = false;

    /**
     * Remaining FTP resets for the current file. It is restored to 3 after each successful upload,
     * so the limit applies to consecutive failures: 3, 2 and 1 each trigger a reset, and a fourth
     * straight failure, at 0, gives up.
     */
    private int tryResetDvrTimes = 3;

    /**
     * Leading streams of the list already uploaded in this update; a retry resumes after them.
     */
    private int uploadedStreams = 0;

    /**
     * Replies to every request made through this manager are delivered to requestFinish or
     * requestFail on this object.
     */
    private HttpRequestManager manager = new HttpRequestManager(this);
    private FTPManager ftpManager = new FTPManager();

    public void cancel(){
        stop = true;
    }

    /**
     * RY24 gets its packages from the server cache, so mCurrentVersion is read from resources only
     * for other models.
     */
    public UpdateDVRFirmwareThread(Context context, UpdateFirmwareCallback callback) {
        mUpdateCallback = callback;
        mContext = context;
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24){
            //RY24 --> Update map from server.
        } else {
            mCurrentVersion =  mContext.getResources().getString(R.string.dvr_firmware_version);
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "UpdateDVRFirmwareThread, run");
        // A fresh run uploads from the first stream, while retries re-enter through
        // unzipFirmwarePkg and keep the index they reached.
        uploadedStreams = 0;
        // Runs on a separate thread so run returns at once; every later step, including the
        // blocking FTP uploads, happens off the caller's thread.
        new Thread(){
            @Override
            public void run() {
                unzipFirmwarePkg();
            }
        }.start();
    }

    /**
     * Pairs an open stream with a tag; the tag alone decides the remote file name during upload.
     */
    public class DVRUpdateFileStream{
        public DVRUpdateFileStream(int cam, InputStream stream) {
            mDVRCam = cam;
            mStream = stream;
        }

        public int mDVRCam;
        public InputStream mStream;
    }

    private void unzipFirmwarePkg(){
        Log.d(TAG, "unzipFirmwarePkg");
        // A new list is needed because streams from a failed attempt were closed and cannot be
        // read again.
        srcFileStreams = new ArrayList<>();
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24){
            unzipRY24FirmwarePkg();
        }else {
            unzipR600FirmwarePkg();
        }
    }

    private void unzipR600FirmwarePkg(){
        Log.d(TAG, "unzipR600FirmwarePkg");
        if(stop){
            Log.e(TAG, "unzipR600FirmwarePkg, stop!");
            mUpdateCallback.updateDialogDismiss();
            return;
        }
        // For a resource value v, the asset opened is dvr_firmware/v.
        String strFileName = LOCAL_DVR_FIRMWARE_UPDATE_FILE_DIR +
                "/" + mCurrentVersion;
        srcFileStream = null;
        try{
            AssetManager am = mContext.getAssets();

            // The listing is used only for logging and for the empty-folder check below.
            String[] files=am.list(LOCAL_DVR_FIRMWARE_UPDATE_FILE_DIR);
            if(files!=null&&files.length>0) {
                for (String file:files) {
                    Log.e(TAG, "unzipR600FirmwarePkg, file="+file);
                }
            }

            if(files.length==0){
                //Don't have any dvr firmware update file
                Log.e(TAG, "unzipR600FirmwarePkg, cannot find dvr firmware update file in assets");
                mUpdateCallback.updateDialogDismiss();
                return;
            }

            DVRUpdateFileStream dvrUpdateFileStream = new DVRUpdateFileStream(R600_CAM, am.open(strFileName));
            srcFileStreams.add(dvrUpdateFileStream);
        }catch (Exception e){
            Log.e(TAG, "unzipR600FirmwarePkg, create FileInputStream fail");
        }

        if (!srcFileStreams.isEmpty()){
            uploadFirmwarePkgToDVR();
        }else {
            mUpdateCallback.updateDialogDismiss();
            return;
        }
    }

    private void unzipRY24FirmwarePkg(){
        Log.d(TAG, "unzipRY24FirmwarePkg");
        if(stop){
            Log.e(TAG, "unzipRY24FirmwarePkg, stop!");
            mUpdateCallback.updateDialogDismiss();
            return;
        }

        srcFileStream = null;
        try{
            // The key file is always added first, so it is at index 0 and is uploaded before any
            // package.
            String keyFileName = DVRServerDataManager.getInstance(mContext.getApplicationContext()).getCachePackageFolder() +
                    DVRServerDataManager.keyFilePath + DVRServerDataManager.OTA_FILE_KEY;

            FileInputStream fis = new FileInputStream(keyFileName);

            DVRUpdateFileStream dvrUpdateFileStream = new DVRUpdateFileStream(RY24_KEY, fis);
            srcFileStreams.add(dvrUpdateFileStream);

            // Each package path is the cache folder, type, version and fixed file name joined by
            // "/". Packages of any other type are skipped without error.
            for(com.privomex.jetcam2.DVRServer.model.Package needUpdatePkg:DVRServerDataManager.getInstance(mContext.getApplicationContext()).getNeedUpdatePackage()){
                if(needUpdatePkg.getType().equals(DVRServerDataManager.PACKAGE_TYPE_MAP)){
                    String file_name = DVRServerDataManager.getInstance(mContext).getCachePackageFolder() + "/"  + needUpdatePkg.getType() + "/" + needUpdatePkg.getVersion() + "/" + DVRServerDataManager.OTA_FILE_MAP;
                    fis = new FileInputStream(file_name);
                    dvrUpdateFileStream = new DVRUpdateFileStream(RY24_MAP, fis);
                    srcFileStreams.add(dvrUpdateFileStream);
                }else if(needUpdatePkg.getType().equals(DVRServerDataManager.PACKAGE_TYPE_FRONT_CGI)){
                    String file_name = DVRServerDataManager.getInstance(mContext).getCachePackageFolder() + "/"  + needUpdatePkg.getType() + "/" + needUpdatePkg.getVersion() + "/" + DVRServerDataManager.OTA_BIN_FRONT_CAM;
                    fis = new FileInputStream(file_name);
                    dvrUpdateFileStream = new DVRUpdateFileStream(RY24_FRONT_CAM, fis);
                    srcFileStreams.add(dvrUpdateFileStream);
                }else if(needUpdatePkg.getType().equals(DVRServerDataManager.PACKAGE_TYPE_REAR)){
                    String file_name = DVRServerDataManager.getInstance(mContext).getCachePackageFolder() + "/"  + needUpdatePkg.getType() + "/" + needUpdatePkg.getVersion() + "/" + DVRServerDataManager.OTA_BIN_REAR_CAM;
                    fis = new FileInputStream(file_name);
                    dvrUpdateFileStream = new DVRUpdateFileStream(RY24_REAR_CAM, fis);
                    srcFileStreams.add(dvrUpdateFileStream);
                }else if (needUpdatePkg.getType().equals(DVRServerDataManager.PACKAGE_TYPE_INTERVAL_SPEED_TEST)){
                    Log.d(TAG, "unzipRY24FirmwarePkg, add interval speed test package");
                    String file_name = DVRServerDataManager.getInstance(mContext).getCachePackageFolder() + "/"  + needUpdatePkg.getType() + "/" + needUpdatePkg.getVersion() + "/" + DVRServerDataManager.OTA_FILE_INTERVAL_SPEED_TEST;
                    fis = new FileInputStream(file_name);
                    dvrUpdateFileStream = new DVRUpdateFileStream(RY24_INTERVAL_SPEED_TEST, fis);
                    srcFileStreams.add(dvrUpdateFileStream);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "unzipRY24FirmwarePkg, create FileInputStream fail");
            closeSrcFileStreams();
            mUpdateCallback.updateDialogDismiss();
            return;
        }

        if (!srcFileStreams.isEmpty()){
            uploadFirmwarePkgToDVR();
        }else {
            mUpdateCallback.updateDialogDismiss();
        }

    }

    public void stop(boolean flag){
        stop = flag;
    }

    /**
     * A close failure is logged and the loop moves on, so every stream is attempted. The list
     * itself is not cleared; unzipFirmwarePkg replaces it.
     */
    private void closeSrcFileStreams(){
        if (srcFileStreams == null) return;
        for (DVRUpdateFileStream s : srcFileStreams) {
            try {
                s.mStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads every prepared stream in list order over FTP. On a failed upload it asks the DVR to
     * reset its FTP service and returns. The reset reply reopens the files after 500 ms and calls
     * this method again, and that call resumes from the stream that failed, so reaching the end of
     * the loop means every upload succeeded.
     */
    private void uploadFirmwarePkgToDVR(){

        Log.d(TAG, "uploadFirmwarePkgToDVR");
        if(stop) {
            Log.e(TAG, "uploadFirmwarePkgToDVR, stop!");
            closeSrcFileStreams();
            mUpdateCallback.updateDialogDismiss();
            return;
        }

        Log.d(TAG, "uploadFirmwarePkgToDVR, srcFileStreams.size = " + srcFileStreams.size());
        boolean result = false;
        // Resumes past streams already sent. For example, with key, map and front cam, a map
        // failure leaves uploadedStreams at 1, so after the reset the rebuilt list is uploaded
        // from index 1.
        for (int i = uploadedStreams; i < srcFileStreams.size(); i++) {
            DVRUpdateFileStream dvrUpdateFileStream = srcFileStreams.get(i);
            if (dvrUpdateFileStream.mDVRCam == RY24_FRONT_CAM){
                result = ftpManager.uploadFileToRoot(dvrUpdateFileStream.mStream, DVRServerDataManager.OTA_BIN_FRONT_CAM);
            }else if(dvrUpdateFileStream.mDVRCam == RY24_REAR_CAM){
                result = ftpManager.uploadFileToRoot(dvrUpdateFileStream.mStream, DVRServerDataManager.OTA_BIN_REAR_CAM);
            }else if(dvrUpdateFileStream.mDVRCam == RY24_MAP){
                result = ftpManager.uploadFileToRoot(dvrUpdateFileStream.mStream, DVRServerDataManager.OTA_FILE_MAP);
            }else if(dvrUpdateFileStream.mDVRCam == RY24_KEY){
                result = ftpManager.uploadFileToRoot(dvrUpdateFileStream.mStream, DVRServerDataManager.OTA_FILE_KEY);
            }else if(dvrUpdateFileStream.mDVRCam == RY24_INTERVAL_SPEED_TEST){
                result = ftpManager.uploadFileToRoot(dvrUpdateFileStream.mStream, DVRServerDataManager.OTA_FILE_INTERVAL_SPEED_TEST);
                Log.d(TAG, "uploadFirmwarePkgToDVR, upload interval speed test result = " + result);
            }else if(dvrUpdateFileStream.mDVRCam == R600_CAM){
                result = ftpManager.uploadFileToRoot(dvrUpdateFileStream.mStream, DVR_FIRMWARE_UPDATE_FILE_NAME);
            }
            if (result){
                Log.d(TAG, "uploadFirmwarePkgToDVR, uploadFileToRoot success!");
                tryResetDvrTimes = 3;
                // Counting each success here is what lets a retry after an FTP reset skip the
                // files already on the DVR.
                uploadedStreams++;
                continue;
            } else {
                if (tryResetDvrTimes > 0) {
                    Log.e(TAG, "uploadFirmwarePkgToDVR, fail, try to reset DVR ftp, tryResetDvrTimes=" + tryResetDvrTimes);
                    tryResetDvrTimes--;
                    // Streams are closed before the reset because the reply path reopens every
                    // file from the start rather than reusing these.
                    closeSrcFileStreams();
                    manager.request(ACTION_RESET_FTP, HttpRequestSystem.getResetDvrFtpUrl());
                    return;
                } else {
                    Log.e(TAG, "uploadFirmwarePkgToDVR, uploadFileToRoot fail!");
                    closeSrcFileStreams();
                    mUpdateCallback.updateDialogDismiss();
                    return;
                }
            }
        }
        closeSrcFileStreams();
        // result holds the outcome of the last upload in the loop, and the loop only runs to its
        // end when no upload failed.
        if (result){
            Log.d(TAG, "uploadFirmwarePkgToDVR, upload all success! ready to notify dvr update");
            notifyDVRStartUpdate();
        }

    }

    private void notifyDVRStartUpdate(){

        Log.d(TAG, "notifyDVRStartUpdate");

        if(stop){
            Log.e(TAG, "notifyDVRStartUpdate, stop!");
            mUpdateCallback.updateDialogDismiss();
            return;
        }

        // Mode 0 is Context.MODE_PRIVATE. Each missing key below contributes "0" to the joined
        // string.
        SharedPreferences sp = mContext.getSharedPreferences("DVR_Server", 0);
        Log.d(TAG, "notifyDVRStartUpdate, DVRService.WITCH_CAM_NEED_UPGRADE = " + DVRService.WITCH_CAM_NEED_UPGRADE);
        String sb;
        // The stored values are joined with "_". With only srcfilemd5_map set to m1, the result is
        // "m1_0_0", or "m1_0_0_0" when the speed-limit-zone check adds the fourth field.
        if (DVRServerDataManager.getInstance(mContext).isSpeedLimitZoneNeedAdd(DVRServerDataManager.getInstance(mContext).getCurrentCGIVersion())){
            sb = sp.getString("srcfilemd5_map", "0") + "_"
                    + sp.getString("srcfilemd5_f_cam", "0") + "_"
                    + sp.getString("srcfilemd5_r_cam", "0")
                    + "_" + sp.getString("srcfilemd5_interval_speed_test", "0");
        }else {
            sb = sp.getString("srcfilemd5_map", "0") + "_"
                    + sp.getString("srcfilemd5_f_cam", "0") + "_"
                    + sp.getString("srcfilemd5_r_cam", "0");
        }

        Log.d(TAG, "notifyDVRStartUpdate, sb = " + sb);

        // Each RY24 upgrade kind has its own notify URL carrying sb; all of these use
        // ACTION_UPDATE except the map-only case.
        if (DVRService.WITCH_CAM_NEED_UPGRADE == UPDATE_RY24_ALL_CAM_FIRMWARE_NO_MAP){
            manager.request(ACTION_UPDATE, HttpRequestSystem.getNotifyRY24DvrAllCamUpdateUrl(sb));
        }else if(DVRService.WITCH_CAM_NEED_UPGRADE == UPDATE_RY24_REAR_CAM_FIRMWARE_NO_MAP){
            manager.request(ACTION_UPDATE, HttpRequestSystem.getNotifyRY24DvrRearCamUpdateUrl(sb));
        }else if(DVRService.WITCH_CAM_NEED_UPGRADE == UPDATE_RY24_FRONT_CAM_FIRMWARE_NO_MAP){
            manager.request(ACTION_UPDATE, HttpRequestSystem.getNotifyRY24DvrFrontCamUpdateUrl(sb));
        }else if(DVRService.WITCH_CAM_NEED_UPGRADE == UPDATE_RY24_ALL_CAM_FIRMWARE_AND_MAP){
            manager.request(ACTION_UPDATE, HttpRequestSystem.getNotifyRY24MapAndAllCamUpdateUrl(sb));
        }else if(DVRService.WITCH_CAM_NEED_UPGRADE == UPDATE_RY24_REAR_CAM_FIRMWARE_AND_MAP){
            manager.request(ACTION_UPDATE, HttpRequestSystem.getNotifyRY24MapAndRearCamUpdateUrl(sb));
        }else if(DVRService.WITCH_CAM_NEED_UPGRADE == UPDATE_RY24_FRONT_CAM_FIRMWARE_AND_MAP){
            manager.request(ACTION_UPDATE, HttpRequestSystem.getNotifyRY24MapAndFrontCamUpdateUrl(sb));
        }else if(DVRService.WITCH_CAM_NEED_UPGRADE == UPDATE_RY24_ONLY_MAP){
            // Map-only uses its own action so that its reply is judged by OTA status alone in
            // requestFinish.
            manager.request(ACTION_UPDATE_ONLY_MAP, HttpRequestSystem.getNotifyRY24OnlyMapUpdateUrl(sb));
        }else {
            // Any other value, including UPDATE_R600_CAM_FIRMWARE, sends the generic notify URL
            // without sb.
            manager.request(ACTION_UPDATE, HttpRequestSystem.getNotifyDvrUpdateUrl());
        }


    }

    @Override
    public void requestFinish(int action, String response) {

        Log.d(TAG, "UpdateDVRFirmwareThread, requestFinish, action:" + action + ", response:" + response);
        // For RY24 a valid reply still needs an OTA status of 0 to count as success; for other
        // models any valid reply counts.
        if(action == ACTION_UPDATE){
            HttpResponseSystem resp = new HttpResponseSystem(response);
            if(resp.isRequestValid()){
                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24){
                    int status = resp.getOTAStatus();
                    Log.d(TAG, "UpdateDVRFirmwareThread, ACTION_UPDATE, status = " + status);
                    if (status != 0){
                        updateResult = false;
                        mUpdateCallback.uploadFail();
                    }else {
                        updateResult = true;
                        mUpdateCallback.updateDialogDismiss();
                    }
                }else {
                    updateResult = true;
                    mUpdateCallback.updateDialogDismiss();
                }
            }else {
                // An invalid reply only dismisses the dialog and leaves updateResult unchanged.
                mUpdateCallback.updateDialogDismiss();
            }
        }else if(action == ACTION_RESET_FTP){

            // The reset result is only logged; the retry below happens either way.
            HttpResponseSystem resp = new HttpResponseSystem(response);
            if(resp.isRequestValid()){
                Log.d(TAG, "ACTION_RESET_FTP, success");
            } else {
                Log.e(TAG, "ACTION_RESET_FTP, fail");
            }
            // The retry runs on a new thread after 500 ms, whether or not the reset reply was
            // valid. The stop flag is checked again when uploadFirmwarePkgToDVR starts.
            new Thread(){
                @Override
                public void run() {
                    try {
                        sleep(500);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    unzipFirmwarePkg();
                }
            }.start();

        }else if(action == ACTION_UPDATE_ONLY_MAP){
            HttpResponseSystem resp = new HttpResponseSystem(response);

            int status = resp.getOTAStatus();

            Log.d(TAG, "UpdateDVRFirmwareThread, ACTION_UPDATE_ONLY_MAP, status = " + status);

            if (status != 0){
                Log.d(TAG, "update map fail");
                updateResult = false;
                mUpdateCallback.uploadFail();
            }else {
                Log.d(TAG, "update map success");
                updateResult = true;
                mUpdateCallback.updateDialogDismiss();
            }
        }

    }

    @Override
    public void requestFail(int action, String errorMessage) {
        Log.e(TAG, "UpdateDVRFirmwareThread, update fail due to network error:" + errorMessage);
        // A network failure on the FTP reset or the map-only notify ends the update without a
        // retry.
        if(action != ACTION_UPDATE){
            mUpdateCallback.updateDialogDismiss();
            return;
        }

        // On RY24 a network failure on the notify request is recorded as a successful update; for
        // other models updateResult is left as it was.
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24){
            updateResult = true;
        }
        mUpdateCallback.updateDialogDismiss();

    }

}
