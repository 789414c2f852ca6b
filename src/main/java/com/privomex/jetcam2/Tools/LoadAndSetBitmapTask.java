/*
 * Loads one DVR file's thumbnail, or its full-size photo, on a background thread and shows it in
 * an ImageView. It looks first in the shared in-memory LruCache, then for a JPEG under the app
 * cache directory, and only then downloads from the DVR. doInBackground builds the cache key and
 * file and picks the download method. onPostExecute sets the bitmap only if the view's tag still
 * names the same file id. On failure it asks the DVR over HTTP to reset its FTP service and then
 * has the TaskCallback start a new task with one fewer retry.
 */
package com.privomex.jetcam2.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.GlobalApp.GlobalInfo;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseSystem;
import com.privomex.jetcam2.NewView.MultiPbDVRFileInfo;
import com.privomex.jetcam2.NewView.MultiPbLocalFragmentPresenter;

import java.io.File;

public class LoadAndSetBitmapTask extends AsyncTask<String, Integer, Bitmap> implements HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback {

    private String TAG = this.getClass().getSimpleName();

    /**
     * Action code sent with the reset request and matched in requestFinish and requestFail to
     * recognise its answer.
     */
    static final int ACTION_RESET_FTP = 2;
    /**
     * DECODE_PIXEL is a static shared by every task: it is squared into the pixel budget for
     * computeSampleSize, e.g. 128*128 = 16384 normally and 32*32 = 1024 after an OutOfMemoryError;
     * nothing here raises it again.
     */
    public static final int DECODE_PIXEL_NORMAL = 128;
    public static final int DECODE_PIXEL_OOM = 32;
    public static int DECODE_PIXEL = DECODE_PIXEL_NORMAL;
    /**
     * Appended to the id so a full-size photo and the thumbnail of the same file get different
     * cache keys and file names, e.g. id 57 gives "57_R" and "57_R.JPG".
     */
    private String fileIdRealSizeTag = "_R";

    MultiPbDVRFileInfo fileInfo;
    ImageView imageView;
    /**
     * FTP resets still allowed for this file; onPostExecute lowers it before each reset and the
     * value is handed to the replacement task.
     */
    int tryResetDvrTimes;

    HttpRequestManager mRequestManager;
    private DVRDatabaseManager mDVRDatabaseManager;
    private Context mCtx;
    private LruCache<String, Bitmap> mLruCache;
    private boolean isRY24PhotoReal = false;

    /**
     * Lets the owner of the task queue learn when this task is done, when it must be restarted
     * after a reset, and when full-size loading starts or stops.
     */
    public interface TaskCallback {
        void currentTaskFinish();

        void retryTask(MultiPbDVRFileInfo fileInfo, ImageView imageView, int tryResetDvrTimes, boolean isRY24PhotoReal);

        void clearTaskList();

        void isLoading(boolean is);
    }

    private TaskCallback callback;

    /**
     * Used for a fresh request, which starts with three reset retries.
     */
    public LoadAndSetBitmapTask(MultiPbDVRFileInfo fileInfo, ImageView imageView, Context ctx, TaskCallback callback, boolean isRealPhoto) {
        this.fileInfo = fileInfo;
        this.imageView = imageView;
        this.mCtx = ctx;
        this.tryResetDvrTimes = 3;
        mRequestManager = new HttpRequestManager(this);
        mDVRDatabaseManager = new DVRDatabaseManager(this.mCtx.getApplicationContext(), this);
        mLruCache = GlobalInfo.getInstance().mLruCache;
        this.callback = callback;
        this.isRY24PhotoReal = isRealPhoto;
    }

    /**
     * Used by retries, so the count already spent carries over to the new task.
     */
    public LoadAndSetBitmapTask(MultiPbDVRFileInfo fileInfo, ImageView imageView, int tryResetDvrTimes, Context ctx, TaskCallback callback, boolean isRealPhoto) {
        this.fileInfo = fileInfo;
        this.imageView = imageView;
        this.tryResetDvrTimes = tryResetDvrTimes;
        this.mCtx = ctx;
        mRequestManager = new HttpRequestManager(this);
        mDVRDatabaseManager = new DVRDatabaseManager(this.mCtx.getApplicationContext(), this);
        mLruCache = GlobalInfo.getInstance().mLruCache;
        this.callback = callback;
        this.isRY24PhotoReal = isRealPhoto;
    }

    /**
     * The params are not used. Returns null when no cache hit, stored file or download yields a
     * bitmap, and that null sends onPostExecute down the reset-and-retry path.
     */
    @Override
    protected Bitmap doInBackground(String... params) {
        String fileId;

        if (isRY24PhotoReal) {
            fileId = String.valueOf(fileInfo.id) + fileIdRealSizeTag;
            // Only full-size loads report loading state, and this call is made on the worker
            // thread.
            callback.isLoading(true);
        } else {
            fileId = String.valueOf(fileInfo.id);
        }
        int fileDir = fileInfo.dir;
        String fileName = fileInfo.fileName;
        Log.d(TAG, "doInBackground, fileId:" + fileId + ", dir:" + fileDir + ", fileName:" + fileName);
        Log.d(TAG, "doInBackground, mLruCache.size() = " + mLruCache.size());

        // A memory hit skips both the disk and the network.
        Bitmap bm = getBitmapFromLruCache(fileId);
        if (bm != null) {
            Log.d(TAG, "doInBackground bm != null");
            return bm;
        }


        // The file is cacheDir/<dir path>/<fileId>.JPG, so thumbnails and full-size copies of one
        // file are kept apart on disk as well.
        String parentFilePath = mCtx.getApplicationContext().getCacheDir().getPath() + "/" + DVRDatabaseManager.getDirPath(fileDir);
        String cachePicName = fileId + ".JPG";
        Log.d(TAG, "LoadAndSetBitmapTask, parentFilePath:" + parentFilePath + ", cachePicNamePath:" + cachePicName);
        File cachePicFile = new File(parentFilePath, cachePicName);

        //快取存在
        if (cachePicFile.exists()) {
            Log.d(TAG, "LoadAndSetBitmapTask, cache pic exist.");
            Bitmap bitmap = addBitmapToLruCacheByFile(fileId, cachePicFile);
            if (bitmap == null) {
                Log.d(TAG, "LoadAndSetBitmapTask, cache pic is invalid, remove it !!");
                // An unreadable file is removed so that the retried task downloads it again; this
                // task still returns null without downloading.
                cachePicFile.delete();
            }
            return bitmap;
        } else {
            Log.e(TAG, "LoadAndSetBitmapTask, cache pic not exist.");
        }

        boolean downloadResult;

        //快取不存在則下載快取
        // File type 1: video
        if (DVRDatabaseManager.getFileTypeFromName(fileName) == 1) {
            // RY24 units are fetched over HTTP, and every other model goes through the non-HTTP
            // download methods.
            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                downloadResult = mDVRDatabaseManager.downloadVideoThumbnailToCacheByHttp(fileName, cachePicFile);
            } else {
                downloadResult = mDVRDatabaseManager.downloadVideoThumbnailToCache(fileName, cachePicFile);
            }
        } else {
            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                downloadResult = mDVRDatabaseManager.downloadPhotoToCacheByHttp(fileName, cachePicFile, false);
            } else {
                downloadResult = mDVRDatabaseManager.downloadPhotoToCache(fileName, cachePicFile);
            }
        }

        if (downloadResult) {
            Log.d(TAG, "LoadAndSetBitmapTask, download file");
            return addBitmapToLruCacheByFile(fileId, cachePicFile);
        } else {
            Log.e(TAG, "LoadAndSetBitmapTask, download pic to cache fail.");
            // bm is null here because the memory lookup above missed.
            return bm;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    /**
     * Decodes in two passes. The first reads only the bounds so that computeSampleSize can pick
     * inSampleSize for the DECODE_PIXEL budget. Full-size photos ignore those options and decode
     * at full resolution. An OutOfMemoryError yields null and lowers the budget for later decodes.
     */
    private Bitmap addBitmapToLruCacheByFile(String fileId, File localFile) {
        if (!localFile.exists()) {
            Log.e(TAG, "addBitmapToLruCacheByFile, local file doesn't exist!!");
            return null;
        }
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        //只取得圖片資訊
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localFile.getPath(), options);
        options.inSampleSize = MultiPbLocalFragmentPresenter.computeSampleSize(options, -1,
                DECODE_PIXEL * DECODE_PIXEL);
        options.inJustDecodeBounds = false;
        try {
            if (isRY24PhotoReal) { // Original Photo
                bitmap = BitmapFactory.decodeFile(localFile.getPath());

            } else { // Thumbnail
                bitmap = BitmapFactory.decodeFile(localFile.getPath(), options);
            }

        } catch (java.lang.OutOfMemoryError ooMemError) {
            Log.e(TAG, "addBitmapToLruCacheByFile, OutOfMemoryError!! err:" + ooMemError.getMessage());
            // Makes every later thumbnail decode use the smaller 32-pixel budget.
            DECODE_PIXEL = DECODE_PIXEL_OOM;
        }

        if (bitmap != null) {
            addBitmapToLruCache(fileId, bitmap);
        }
        return bitmap;
    }

    /**
     * Runs on the UI thread once doInBackground returns. The key is rebuilt the same way so it can
     * be compared with the view's tag.
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        String fileId;
        if (isRY24PhotoReal) {
            fileId = String.valueOf(fileInfo.id) + fileIdRealSizeTag;
        } else {
            fileId = String.valueOf(fileInfo.id);
        }

        if (result != null) { // Load success
            Log.d(TAG, "[" + fileId + "]" + " onPostExecute, setImageBitmap of " + fileInfo.fileName);
            Log.d(TAG, "[" + fileId + "]" + " onPostExecute, fileInfo.id = " + String.valueOf(fileInfo.id));
            Log.d(TAG, "[" + fileId + "]" + " onPostExecute, result = " + result);
            String imageViewTagId;

            if (isRY24PhotoReal) {
                // The manager tags the view with the MultiPbDVRFileInfo last requested for it. If
                // a recycled view now shows another file, the ids differ and this stale result is
                // not set.
                imageViewTagId = String.valueOf(((MultiPbDVRFileInfo)imageView.getTag()).id) + fileIdRealSizeTag;
            } else {
                imageViewTagId = String.valueOf(((MultiPbDVRFileInfo)imageView.getTag()).id);
            }

            Log.d(TAG, "[" + fileId + "]" + " onPostExecute, TagId = " + imageViewTagId);
            if (imageView != null && !result.isRecycled()) {
                if (fileId.equals(imageViewTagId)) {
                    Log.d(TAG, "[" + fileId + "]" + " onPostExecute, set bitmap success");
                    callback.isLoading(false);
                    imageView.setImageBitmap(result);
                } else {
                    Log.d(TAG, "[" + fileId + "]" + " onPostExecute, id is wrong, imageView TagId=" + imageViewTagId);
                }
            } else {
                Log.d(TAG, "[" + fileId + "]" + " set bitmap fail!!!");
            }
            // Reached whether or not the bitmap was shown, so the queue always moves on after a
            // successful load.
            callback.currentTaskFinish();
        } else { // Load fail
            Log.d(TAG, "[" + fileId + "]" + " onPostExecute, bitmap is null");
            // Starting from 3, a file that keeps failing gets three resets and four load attempts:
            // the counts go 3→2, 2→1 and 1→0 with a reset each time, and the task with 0 then
            // finishes.
            if (tryResetDvrTimes > 0) {
                Log.e(TAG, "LoadAndSetBitmapTask, try to reset DVR ftp, tryResetDvrTimes=" + tryResetDvrTimes);
                tryResetDvrTimes--;
                // The answer arrives through requestFinish or requestFail, and both start the
                // retry.
                mRequestManager.request(ACTION_RESET_FTP, HttpRequestSystem.getResetDvrFtpUrl());
            } else if (tryResetDvrTimes == 0) {
                Log.e(TAG, "LoadAndSetBitmapTask, tryResetDvrTimes is 0! Skip downloading this thumbnail");
                if (isRY24PhotoReal) {
                    callback.isLoading(false);
                }
                callback.currentTaskFinish();
            }
        }

    }

    /**
     * The retry is started even when the reset response is not valid.
     */
    @Override
    public void requestFinish(int action, String response) {
        Log.e(TAG, "LoadAndSetBitmapTask, requestFinish, action:" + action + ", response:" + response);
        switch (action) {
            case ACTION_RESET_FTP:
                HttpResponseSystem http = new HttpResponseSystem(response);
                if (http.isRequestValid()) {
                    Log.d(TAG, "ACTION_RESET_FTP, success");
                } else {
                    Log.e(TAG, "ACTION_RESET_FTP, fail");
                }

                // The count passed on has already been lowered in onPostExecute.
                callback.retryTask(fileInfo, imageView, tryResetDvrTimes, isRY24PhotoReal);
                break;
        }
    }

    @Override
    public void requestFail(int action, String errorMessage) {
        Log.e(TAG, "LoadAndSetBitmapTask, requestFail, action:" + action + ", errMsg:" + errorMessage);
        if (action == ACTION_RESET_FTP) {
            // Retries whether or not the reset request went through.
            callback.retryTask(fileInfo, imageView, tryResetDvrTimes, isRY24PhotoReal);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Cache
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public Bitmap getBitmapFromLruCache(String key) {
        // Returns null on a miss, which callers treat as not cached.
        Log.d(TAG, "getBitmapFromLruCache fileId = " + key);
        return mLruCache.get(key);
    }

    protected void addBitmapToLruCache(String key, Bitmap bitmap) {
        // The first bitmap stored for a key is kept, and a later one for the same key is not put
        // in. Null bitmaps and empty keys are skipped.
        if (getBitmapFromLruCache(key) == null) {
            Log.d(TAG, "addBitmapToLruCache getBitmapFromLruCache(fileId) check : " + getBitmapFromLruCache(key));
            if (bitmap != null && !key.equals("")) {
                Log.d(TAG, "addBitmapToLruCache file id=" + key);
                Log.d(TAG, "addBitmapToLruCache bitmap=" + bitmap);
                mLruCache.put(key, bitmap);
                Log.d(TAG, "addBitmapToLruCache, Test getBitmapFromLruCache(fileId) = " + getBitmapFromLruCache(key));
            }
        }
    }

    /**
     * Both database update callbacks are required by the interface and do nothing here.
     */
    @Override
    public void UpdateVideoThumbnailCompleteOne(long timeSec) {

    }

    @Override
    public void UpdatePhotoCompleteOne(long timeSec) {

    }
}
