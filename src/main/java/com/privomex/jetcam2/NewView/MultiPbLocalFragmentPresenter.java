/*
 * Lists the files for the current filter from the phone's download folder, newest name first. It
 * drives a list or grid wall over them and switches between browse and edit mode. Thumbnails come
 * from a FIFO queue of LoadLocalBitmapTask: adapters queue tasks through mAddTaskListener, and
 * scroll and first-layout callbacks start or trim the queue. A new task starts only when the
 * previous one has finished or been cancelled. The edit and selection methods work on the adapters
 * that refreshPhotoWall builds, so it must run first.
 */
package com.privomex.jetcam2.NewView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.GlobalApp.GlobalInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Phone-side twin of MultiPbDVRFragmentPresenter: backs the wall of the recordings and photos
 * downloaded to StorageUtil.getDownloadPathByFilter. Thumbnails are decoded from the files
 * themselves (a video's is the ".JPG" the download put beside it) into the local-file cache, which
 * is keyed by file name.
 */
public class MultiPbLocalFragmentPresenter extends BasePresenter
        implements MultiPbPhotoWallGridAdapterNew.Callback,
        MultiPbPhotoWallListAdapterNew.Callback {
    private String TAG = MultiPbLocalFragmentPresenter.class.getSimpleName();
    private Activity activity;
    private MultiPbFragmentView mMultiPbLocalFragmentView;
    public OperationMode operationMode;
    /**
     * refreshPhotoWall replaces this list outright; positions passed in by the adapters index into
     * it.
     */
    private List<MultiPbDVRFileInfo> mLocalFileList;
    /**
     * Set again by every setAdapter; the first load-once call with visible items clears it, so the
     * queue is started once per adapter.
     */
    private boolean isFirstEnterThisActivity = true;
    private MultiPbPhotoWallGridAdapterNew mPhotoWallGridAdapter;
    private MultiPbPhotoWallListAdapterNew mPhotoWallListAdapter;
    private LruCache<String, Bitmap> mLruCache;
    /**
     * First visible position from the last scroll callback; a newly built grid scrolls back to it.
     */
    private int visiblePosition = 0;
    private LoadBitmapQueue<LoadLocalBitmapTask> mLoadBitmapTaskList;
    /**
     * The task started last; null when none is running, which is what lets executeNextTask start
     * another.
     */
    private LoadLocalBitmapTask mLoadBitmapTask;
    /**
     * Name and id of the file last opened in browse mode, read back by the player side.
     */
    private String mLocalVideoName;
    private int mFileId;
    private Callback mCallback;

    /**
     * View mode 0 is list mode, any other value grid mode; filters are those of
     * StorageUtil.getDownloadPathByFilter, 3 being photos.
     */
    public interface Callback {
        /**
         * disableRewind is true for the first file and disableForward for the last.
         */
        void beListModeAndPlayingVideoLocal(int photoPosition, MultiPbDVRFileInfo currentPlayingFileInfo, boolean disableRewind, boolean disableForward);

        int getMultiPbLocalFragmentViewMode();

        int getMultiPbLocalFragmentViewFilter();
    }

    public MultiPbLocalFragmentPresenter(Activity activity, Callback cb) {
        super(activity);
        this.activity = activity;
        mLocalFileList = new ArrayList<>();
        this.operationMode = OperationMode.MODE_BROWSE;
        mLoadBitmapTaskList = new LoadBitmapQueue<LoadLocalBitmapTask>();
        // Shared through GlobalInfo, so thumbnails decoded here are visible to anyone else holding
        // that cache.
        mLruCache = GlobalInfo.getInstance().mLruCacheForLocalFiles;
        mCallback = cb;
    }

    public void setView(MultiPbFragmentView view) {
        this.mMultiPbLocalFragmentView = view;
        // Loads saved settings into AppInfo before the view is filled.
        initCfg();
    }

    public List<MultiPbDVRFileInfo> getFileList() {
        return mLocalFileList;
    }

    public LruCache<String, Bitmap> getExistedLruCache() {
        return mLruCache;
    }

    /**
     * The thumbnail of the file from the local-file cache, null on a miss.
     */
    public Bitmap getBitmapFromLruCache(MultiPbDVRFileInfo file) {
        return mLruCache.get(file.fileName);
    }

    public String getLocalVideoName() {
        return mLocalVideoName;
    }

    public int getLocalFileId() {
        return mFileId;
    }

    /**
     * Files of the current filter's folder, newest name first like the DVR list: photos for the
     * photo filter, videos for the others.
     */
    private List<MultiPbDVRFileInfo> getLocalFileListFromStorage() {
        int viewFilter = mCallback.getMultiPbLocalFragmentViewFilter();
        int dir;
        // Filters 0 and 1 keep their number, 2 to 4 map to 3 to 5, and any other filter gives -1.
        // The value is only stored in each file info.
        switch (viewFilter) {
            case 0:
                dir = 0;
                break;
            case 1:
                dir = 1;
                break;
            case 2:
                dir = 3;
                break;
            case 3:
                dir = 4;
                break;
            case 4:
                dir = 5;
                break;
            default:
                dir = -1;
                break;
        }
        // Filter 3 keeps type 2, which LoadLocalBitmapTask decodes directly. Every other filter
        // keeps type 1 and shows the JPG stored beside the file.
        int type = viewFilter == 3 ? 2 : 1;
        List<String> names = new ArrayList<>();
        File[] files = new File(StorageUtil.getDownloadPathByFilter(activity, viewFilter)).listFiles();
        // listFiles gives null when the folder is missing or unreadable; the result is then an
        // empty list.
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && DVRDatabaseManager.getFileTypeFromName(file.getName()) == type) {
                    names.add(file.getName());
                }
            }
        }
        // Descending string order, so names "A", "C", "B" come out as "C", "B", "A".
        Collections.sort(names, Collections.<String>reverseOrder());
        List<MultiPbDVRFileInfo> list = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            // The id is the position after sorting, so id 0 is the newest name.
            list.add(new MultiPbDVRFileInfo(i, dir, type, names.get(i)));
        }
        Log.d(TAG, "getLocalFileListFromStorage, filter:" + viewFilter + ", fileList size:" + list.size());
        return list;
    }

    private OnAddTaskListener mAddTaskListener = new OnAddTaskListener() {
        public void addTask(int position, ImageView imageView) {
            // The file info is taken at queue time, so the task keeps its file even if the list is
            // replaced later.
            mLoadBitmapTaskList.offer(new LoadLocalBitmapTask(mLocalFileList.get(position), imageView));
            executeNextTask();
        }
    };

    /**
     * Grid mode builds the list adapter too, so the player's list finds one in either mode.
     */
    private void setAdapter() {
        operationMode = OperationMode.MODE_BROWSE;
        // Reset so gridViewLoadOnceThumbnails starts the queue again for the new adapter.
        isFirstEnterThisActivity = true;
        // Built in both modes, unlike the grid adapter, which exists only once grid mode has been
        // used.
        mPhotoWallListAdapter = new MultiPbPhotoWallListAdapterNew(activity,
                mLocalFileList, null, mLruCache, mAddTaskListener, this, true);
        if (mCallback.getMultiPbLocalFragmentViewMode() != 0) {
            mMultiPbLocalFragmentView.setGridViewVisibility(View.VISIBLE);
            mMultiPbLocalFragmentView.setListViewVisibility(View.GONE);
            mPhotoWallGridAdapter = new MultiPbPhotoWallGridAdapterNew(activity,
                    mLocalFileList, mCallback.getMultiPbLocalFragmentViewFilter(), null, mLruCache, mAddTaskListener, this);
            mMultiPbLocalFragmentView.setGridViewAdapter(mPhotoWallGridAdapter);
            mMultiPbLocalFragmentView.setGridViewSelection(visiblePosition);
        } else {
            mMultiPbLocalFragmentView.setGridViewVisibility(View.GONE);
            mMultiPbLocalFragmentView.setListViewVisibility(View.VISIBLE);
        }
        mMultiPbLocalFragmentView.setListViewAdapter(mPhotoWallListAdapter);
    }

    public void refreshPhotoWall() {
        Log.i(TAG, "refreshPhotoWall");
        // Queued and running loads for the old list are dropped before it is replaced.
        clearTaskList();
        mLocalFileList = getLocalFileListFromStorage();
        if (mLocalFileList.size() > 0) {
            mMultiPbLocalFragmentView.setNoContentTxvVisibility(View.GONE, 1);
            setAdapter();
        } else {
            mMultiPbLocalFragmentView.setGridViewVisibility(View.GONE);
            mMultiPbLocalFragmentView.setListViewVisibility(View.GONE);
            // An empty folder shows the no-content text and no adapter is built, so the old
            // adapters stay.
            mMultiPbLocalFragmentView.setNoContentTxvVisibility(View.VISIBLE, 1);
        }
    }

    public void listViewLoadThumbnails(int scrollState, int firstVisibleItem, int visibleItemCount) {
        // Only trims the queue; no task is started from the list's scroll callback.
        visiblePosition = firstVisibleItem;
        // At most visibleItemCount loads stay pending, so rows scrolled away are not decoded.
        while (mLoadBitmapTaskList.size() > visibleItemCount) {
            mLoadBitmapTaskList.remove();
        }
    }

    public void listViewLoadOnceThumbnails(int firstVisibleItem, int visibleItemCount) {
        // Unlike the grid version, this clears the flag but starts no task.
        if (isFirstEnterThisActivity && visibleItemCount > 0) {
            isFirstEnterThisActivity = false;
        }
    }

    public void gridViewLoadThumbnails(int scrollState, int firstVisibleItem, int visibleItemCount) {
        visiblePosition = firstVisibleItem;
        // New loads start only once scrolling stops, not during a fling.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            executeNextTask();
        }
    }

    public void gridViewLoadOnceThumbnails(int firstVisibleItem, int visibleItemCount) {
        if (mLocalFileList.size() <= 0) {
            return;
        }
        if (isFirstEnterThisActivity && visibleItemCount > 0) {
            executeNextTask();
            isFirstEnterThisActivity = false;
        }
    }

    public void listViewEnterEditMode(int clickPosition) {
        // Needs browse mode and a list adapter; the long-pressed row becomes the first selected
        // item.
        if (operationMode == OperationMode.MODE_BROWSE && mPhotoWallListAdapter != null) {
            operationMode = OperationMode.MODE_EDIT;
            mMultiPbLocalFragmentView.changeMultiPbMode(operationMode);
            mPhotoWallListAdapter.changeSelectionState(clickPosition);
            mMultiPbLocalFragmentView.setVideoSelectNumText(mPhotoWallListAdapter.getSelectedCount());
        }
    }

    public void gridViewEnterEditMode(int clickPosition) {
        if (operationMode == OperationMode.MODE_BROWSE && mPhotoWallGridAdapter != null) {
            operationMode = OperationMode.MODE_EDIT;
            mMultiPbLocalFragmentView.changeMultiPbMode(operationMode);
            mPhotoWallGridAdapter.changeSelectionState(clickPosition);
            mMultiPbLocalFragmentView.setVideoSelectNumText(mPhotoWallGridAdapter.getSelectedCount());
        }
    }

    public void quitEditMode() {
        if (operationMode == OperationMode.MODE_EDIT) {
            operationMode = OperationMode.MODE_BROWSE;
            mMultiPbLocalFragmentView.changeMultiPbMode(operationMode);
            // Picks the adapter by the current view mode, as selection and getSelectedList do.
            if (mCallback.getMultiPbLocalFragmentViewMode() == 0) {
                mPhotoWallListAdapter.quitEditMode();
            } else {
                mPhotoWallGridAdapter.quitEditMode();
            }
        }
    }

    /**
     * In browse mode this only stops the pending thumbnail loads; in edit mode it toggles the row.
     */
    public void listViewSelectOrCancelOnce(int clickPosition) {
        if (operationMode == OperationMode.MODE_BROWSE) {
            clearTaskList();
        } else {
            mPhotoWallListAdapter.changeSelectionState(clickPosition);
            mMultiPbLocalFragmentView.setVideoSelectNumText(mPhotoWallListAdapter.getSelectedCount());
        }
    }

    /**
     * In browse mode the file opens in the player, otherwise its selection toggles.
     */
    public void selectOrCancelOnce(int clickPosition) {
        MultiPbDVRFileInfo file = mLocalFileList.get(clickPosition);
        Log.d(TAG, "selectOrCancelOnce, position=" + clickPosition + ", file:" + file.fileName);
        if (operationMode == OperationMode.MODE_BROWSE) {
            mLocalVideoName = file.fileName;
            mFileId = file.getFileId();
            // With 5 files, position 0 disables rewind and position 4 disables forward; a single
            // file disables both.
            mCallback.beListModeAndPlayingVideoLocal(clickPosition, file, clickPosition == 0, clickPosition == mLocalFileList.size() - 1);
        } else if (mCallback.getMultiPbLocalFragmentViewMode() == 0) {
            mPhotoWallListAdapter.changeSelectionState(clickPosition);
            mMultiPbLocalFragmentView.setVideoSelectNumText(mPhotoWallListAdapter.getSelectedCount());
        } else {
            mPhotoWallGridAdapter.changeSelectionState(clickPosition);
            mMultiPbLocalFragmentView.setVideoSelectNumText(mPhotoWallGridAdapter.getSelectedCount());
        }
    }

    @Override
    public OperationMode getOperationMode() {
        return operationMode;
    }

    public void selectOrCancelAll(boolean isSelectAll) {
        // Select all and clear all are ignored outside edit mode.
        if (operationMode == OperationMode.MODE_BROWSE) {
            return;
        }
        int num;
        if (mCallback.getMultiPbLocalFragmentViewMode() == 0) {
            if (isSelectAll) {
                mPhotoWallListAdapter.selectAllItems();
            } else {
                mPhotoWallListAdapter.cancelAllSelections();
            }
            num = mPhotoWallListAdapter.getSelectedCount();
        } else {
            if (isSelectAll) {
                mPhotoWallGridAdapter.selectAllItems();
            } else {
                mPhotoWallGridAdapter.cancelAllSelections();
            }
            num = mPhotoWallGridAdapter.getSelectedCount();
        }
        mMultiPbLocalFragmentView.setVideoSelectNumText(num);
    }

    public List<MultiPbDVRFileInfo> getSelectedList() {
        if (mCallback.getMultiPbLocalFragmentViewMode() == 0) {
            // Null when the adapter for the current mode has not been built.
            return mPhotoWallListAdapter == null ? null : mPhotoWallListAdapter.getSelectedList();
        } else {
            return mPhotoWallGridAdapter == null ? null : mPhotoWallGridAdapter.getCheckedItemsList();
        }
    }

    private void executeNextTask() {
        // Nothing starts while a task is running; the running task's onPostExecute starts the next
        // one.
        if (mLoadBitmapTask == null && mLoadBitmapTaskList.size() > 0) {
            mLoadBitmapTask = mLoadBitmapTaskList.poll();
            mLoadBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void clearTaskList() {
        mLoadBitmapTaskList.clear();
        // cancel(true) stops onPostExecute from running, so the field is cleared here or the queue
        // would stall.
        if (mLoadBitmapTask != null) {
            mLoadBitmapTask.cancel(true);
            mLoadBitmapTask = null;
        }
    }

    /**
     * The power of two to pass as inSampleSize so the decoded picture keeps at most
     * maxNumOfPixels pixels (-1: no limit) and, when minSideLength is not -1, its shorter side
     * stays at least minSideLength.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int sampleSize = 1;
        // With a 1920x1080 picture and a 250000-pixel limit: size 1 gives 2073600, size 2 gives
        // 518400, size 4 gives 129600. The loop stops and returns 4.
        while (maxNumOfPixels != -1 && (w / sampleSize) * (h / sampleSize) > maxNumOfPixels
                && (minSideLength == -1 || Math.min(w, h) / (sampleSize * 2) >= minSideLength)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Decodes one file's thumbnail into the cache and shows it on the row still bound to that
     * file. Runs one at a time; each end starts the next queued task.
     */
    class LoadLocalBitmapTask extends AsyncTask<String, Integer, Bitmap> {
        private final MultiPbDVRFileInfo fileInfo;
        private final ImageView imageView;
        private final String folder;

        LoadLocalBitmapTask(MultiPbDVRFileInfo info, ImageView imageView) {
            this.fileInfo = info;
            this.imageView = imageView;
            // The folder is fixed when the task is made, from the filter in use at that time.
            this.folder = StorageUtil.getDownloadPathByFilter(activity, mCallback.getMultiPbLocalFragmentViewFilter());
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // A cached thumbnail skips decoding entirely.
            Bitmap bitmap = mLruCache.get(fileInfo.fileName);
            if (bitmap != null) {
                return bitmap;
            }
            // A video "0001.MP4" looks for "0001.JPG": the last four characters are replaced.
            String picName = fileInfo.type == 2 ? fileInfo.fileName
                    : fileInfo.fileName.substring(0, fileInfo.fileName.length() - 4) + ".JPG";
            String path = new File(folder, picName).getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // First pass fills only outWidth and outHeight, so the sample size can be chosen
            // before any pixels are allocated.
            BitmapFactory.decodeFile(path, options);
            int pixel = MultiPbDVRFragmentPresenter.DECODE_PIXEL;
            options.inSampleSize = computeSampleSize(options, -1, pixel * pixel);
            options.inJustDecodeBounds = false;
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "LoadLocalBitmapTask, OutOfMemoryError!! err:" + e.getMessage());
                // After an out-of-memory error the bitmap stays null, and the shared decode size
                // is switched to the OOM value for all later decodes.
                MultiPbDVRFragmentPresenter.DECODE_PIXEL = MultiPbDVRFragmentPresenter.DECODE_PIXEL_OOM;
            }
            // If another load cached this name meanwhile, the existing entry is kept.
            if (bitmap != null && mLruCache.get(fileInfo.fileName) == null) {
                mLruCache.put(fileInfo.fileName, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The view is set only if its tag is still this file info object; a recycled row bound
            // to another file keeps its picture.
            if (result != null && !result.isRecycled() && imageView.getTag() == fileInfo) {
                imageView.setImageBitmap(result);
            }
            // Clearing the running task comes before executeNextTask, which would otherwise refuse
            // to start the next one.
            mLoadBitmapTask = null;
            executeNextTask();
        }
    }
}
