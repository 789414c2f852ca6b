/*
 * Presents the DVR's recorded files as a grid or a list of thumbnails and handles browsing,
 * multi-selection and playback clicks on them. A file list is read from DVRDatabaseManager for the
 * host's current filter, reordered in refreshPhotoWall and handed to adapters that setAdapter
 * builds fresh each time. The adapters request thumbnails through an add-task listener; those
 * tasks wait in a queue and run one at a time, with mLoadAndSetBitmapTask marking the running one,
 * and each finished task starts the next. A thumbnail comes from the shared LruCache, else from a
 * JPG in the app cache directory, else from a download off the DVR, retried after FTP resets.
 * setView must be called before anything that touches the view, and the SD card receiver is
 * registered as soon as the presenter is built.
 */
package com.privomex.jetcam2.NewView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.GlobalApp.GlobalInfo;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseSystem;
import com.privomex.jetcam2.SystemInfo.SystemInfo;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The presenter is also the callback target for its own adapters and database manager, so
 * selection changes and database updates arrive back here.
 */
public class MultiPbDVRFragmentPresenter extends BasePresenter
        implements DVRDatabaseManager.UpdateCallback,
        MultiPbPhotoWallGridAdapterNew.Callback,
        MultiPbPhotoWallListAdapterNew.Callback{
    private String TAG = MultiPbDVRFragmentPresenter.class.getSimpleName();
    private Activity activity;
    private MultiPbFragmentView mMultiPbDVRFragmentView;
    /**
     * Starts in MODE_BROWSE; only the enter-edit-mode methods switch it to MODE_EDIT, and only
     * quitEditMode and setAdapter switch it back.
     */
    public OperationMode operationMode;
    /**
     * Replaced wholesale by refreshPhotoWall; adapters built earlier keep the old list until
     * setAdapter builds new ones over the new list.
     */
    private List<MultiPbDVRFileInfo> mDVRFileList;
    /**
     * Set by setAdapter and cleared on the first onScroll that reports visible items, so
     * gridViewLoadOnceThumbnails starts the loading queue once per adapter build.
     */
    private boolean isFirstEnterThisActivity = true;
    private MultiPbPhotoWallGridAdapterNew mPhotoWallGridAdapter;
    private MultiPbPhotoWallListAdapterNew mPhotoWallListAdapter;
    private LruCache<String, Bitmap> mLruCache;
    /**
     * Last first-visible index from a scroll callback; setAdapter restores the grid to it, so a
     * rebuild keeps the scroll place.
     */
    private int visiblePosition = 0;
    /**
     * Starts at -1 so the first onScroll always counts as a change of top row.
     */
    private int topVisiblePosition = -1;
    //存放将使用的LoadAndSetBitmapTask
    private LoadBitmapQueue<LoadAndSetBitmapTask> mLoadAndSetBitmapTaskList;
    private boolean isSelectAll = false;
    //取图片时 DECODE_PIXEL 的预设像素 (缩小截取图片的像素减少内存 若供给不足再用)
    public static int DECODE_PIXEL = 128;
    /**
     * DECODE_PIXEL squared is the target pixel count for sampling, 128 * 128 = 16384 pixels per
     * normal thumbnail.
     */
    public static final int DECODE_PIXEL_NORMAL = 128;
    /**
     * After an OutOfMemoryError the target drops to 32 * 32 = 1024 pixels; the field is static, so
     * every presenter instance decodes smaller from then on.
     */
    public static final int DECODE_PIXEL_OOM = 32;
    private int width;
    private DVRDatabaseManager mDVRDatabaseManager;
    /**
     * Created on the constructing thread, so posts from the Timer thread run there, which the
     * dialog calls need.
     */
    private Handler handler;
    private String mRtspUrl;
    /**
     * Saved on a browse-mode click; in this class it is only read for logging.
     */
    private int mFileId;
    private BroadcastReceiver mSDCardReceiver;
    private static final int MAX_GET_FILE_NUM = 800;

    /**
     * The task now running, or null when the loader is idle; executeNextTask starts a new task
     * only while this is null.
     */
    private LoadAndSetBitmapTask mLoadAndSetBitmapTask;

    private Callback mCallback;

    /**
     * Implemented by the host; view mode 0 is treated throughout as list mode and any other value
     * as grid mode.
     */
    public interface Callback {
        /**
         * 設定目前為列表模式並開始播放影片
         * @param thisFileInfo
         * @param clickPosition
         * @param isTop
         * @param isBottom
         */
        void beListModeAndPlayingVideo(MultiPbDVRFileInfo thisFileInfo, int clickPosition, boolean isTop, boolean isBottom);

        /**
         * 取得 MultiPb DVRFragmentView 網格模式 或 列表模式
         * @return MultiPbDVRFragmentMode
         */
        int getMultiPbDVRFragmentViewMode();

        /**
         * 取得 MultiPb DVRFragmentView Filter Function
         * @return selected filter
         */
        int getMultiPbDVRFragmentViewFilter();
    }

    /**
     * Builds the presenter but not its view; setView has to follow before any method that uses
     * mMultiPbDVRFragmentView.
     */
    public MultiPbDVRFragmentPresenter(Activity activity, Callback cb){
        super(activity);
        mDVRFileList = new ArrayList<>();
        this.operationMode = OperationMode.MODE_BROWSE;

        this.activity = activity;
        mLoadAndSetBitmapTaskList = new LoadBitmapQueue<LoadAndSetBitmapTask>();

        // The LruCache comes from the GlobalInfo singleton, so thumbnails cached here are shared
        // with every other holder of that cache and outlive this presenter.
        mLruCache = GlobalInfo.getInstance().mLruCache;

        handler = new Handler();

        // The database manager gets the application context and reports thumbnail and photo
        // updates back through UpdateCallback.
        mDVRDatabaseManager = new DVRDatabaseManager(activity.getApplicationContext(), this);
        // Init mCallback.
        mCallback = cb;
        // Registered at construction, so SD card broadcasts can arrive before setView; the
        // receiver touches the view, so the view must be set by then.
        registerSDCardReceiver();
    }

    public void setView(MultiPbFragmentView view) {
        this.mMultiPbDVRFragmentView = view;
        initCfg();
    }

    public List<MultiPbDVRFileInfo> getFileList(){
        return mDVRFileList;
    }

    public LruCache<String, Bitmap> getExistedLruCache() {
        return mLruCache;
    }

    /**
     * Maps the host's filter index to a database directory number: 0 and 1 pass through, 2 asks
     * for directory 3, 3 for 4, 4 for 5, and any other filter for -1. Directory 2 is never
     * requested through this method.
     */
    public List<MultiPbDVRFileInfo> getDVRFileList(){
        int dir;
        int viewFilter = mCallback.getMultiPbDVRFragmentViewFilter();
        // Map the view filter to the database directory type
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
        List<MultiPbDVRFileInfo> list = mDVRDatabaseManager.getDVRFileList(dir);
        Log.d(TAG, "getDVRFileList, dir:" + dir + ", fileList size:" + list.size());
        return  list;
    }

    /**
     * The count is fetched twice from the database manager, once for the log and once for the
     * return value.
     */
    public int getDVRUserSaveFileCount(){
        int fileCount = mDVRDatabaseManager.getDVRUserSaveFileCount();
        Log.d(TAG, "getDVRUserSaveFileCount, count = " + fileCount);
        return  mDVRDatabaseManager.getDVRUserSaveFileCount();
    }

    /**
     * Rebuilds the wall first and then shows the loading dialog; this method does not close it.
     */
    public void loadVideoWall() {
        Log.d(TAG, "loadVideoWall");
        refreshPhotoWall();
        MyProgressDialog.showProgressDialog(activity, "Loading...");
    }

    /**
     * Resets to browse mode and the first-entry flag, then builds new adapters over the current
     * mDVRFileList. In grid mode both a grid and a list adapter are built and set, with the list
     * view hidden; in list mode only the list adapter is built.
     */
    public void setAdapter() {
        operationMode = OperationMode.MODE_BROWSE;
        isFirstEnterThisActivity = true;

        // Mode 0 is the list view, any other mode is the grid view.
        if (mCallback.getMultiPbDVRFragmentViewMode() != 0) {
            width = SystemInfo.getMetrics().widthPixels;

            mMultiPbDVRFragmentView.setGridViewVisibility(View.VISIBLE);
            mMultiPbDVRFragmentView.setListViewVisibility(View.GONE);

            mPhotoWallGridAdapter = new MultiPbPhotoWallGridAdapterNew(activity,
                    mDVRFileList, width, mLruCache, null,
                    new OnAddTaskListener() {
                        // Each add-task call wraps the file at that list position and its
                        // ImageView in a new task, queues it and tries to start the queue; with a
                        // task running, it just waits.
                        public void addTask(int position, ImageView imageView) {
                        LoadAndSetBitmapTask task = new LoadAndSetBitmapTask(mDVRFileList.get(position), imageView);
                        mLoadAndSetBitmapTaskList.offer(task);
                        executeNextTask();
                        }
                    }, MultiPbDVRFragmentPresenter.this);

            mMultiPbDVRFragmentView.setGridViewAdapter(mPhotoWallGridAdapter);
            // Restores the last scroll place recorded by a scroll callback.
            mMultiPbDVRFragmentView.setGridViewSelection(visiblePosition);
            mPhotoWallListAdapter = new MultiPbPhotoWallListAdapterNew(activity,
                    mDVRFileList, mLruCache, null,
                    new OnAddTaskListener() {
                        public void addTask(int position, ImageView imageView) {
                            LoadAndSetBitmapTask task = new LoadAndSetBitmapTask(mDVRFileList.get(position), imageView);
                            mLoadAndSetBitmapTaskList.offer(task);
                            executeNextTask();
                        }
                    }, MultiPbDVRFragmentPresenter.this, false);

            mMultiPbDVRFragmentView.setListViewAdapter(mPhotoWallListAdapter);

        } else {
            mMultiPbDVRFragmentView.setGridViewVisibility(View.GONE);
            mMultiPbDVRFragmentView.setListViewVisibility(View.VISIBLE);
            mPhotoWallListAdapter = new MultiPbPhotoWallListAdapterNew(activity,
                    mDVRFileList, mLruCache, null,
                    new OnAddTaskListener() {
                        public void addTask(int position, ImageView imageView) {
                            LoadAndSetBitmapTask task = new LoadAndSetBitmapTask(mDVRFileList.get(position), imageView);
                            mLoadAndSetBitmapTaskList.offer(task);
                            executeNextTask();
                        }
                    }, MultiPbDVRFragmentPresenter.this, false);

            mMultiPbDVRFragmentView.setListViewAdapter(mPhotoWallListAdapter);
        }
    }

    /**
     * Hides both views and shows the no-content text, with code -1 when the DVR network state is
     * not CONNECTED and 0 when it is.
     */
    public void clearDVRFragment() {
        mMultiPbDVRFragmentView.setGridViewVisibility(View.GONE);
        mMultiPbDVRFragmentView.setListViewVisibility(View.GONE);
        // A disconnected DVR shows a different message than an empty file list.
        if (DVRService.NET_STATE != NetworkInfo.State.CONNECTED) {
            mMultiPbDVRFragmentView.setNoContentTxvVisibility(View.VISIBLE, -1);
        } else {
            mMultiPbDVRFragmentView.setNoContentTxvVisibility(View.VISIBLE, 0);
        }
    }

    /**
     * Reloads the list for the current filter, swaps neighbouring entries whose names match up to
     * their last five characters, then shows the adapters or the no-content text with code 1.
     */
    public void refreshPhotoWall () {
        Log.i(TAG, "refreshPhotoWall");
        Log.i("Android_14", "refreshPhotoWall");
        mDVRFileList = getDVRFileList();
        try {
           //timeline 圖片最後sort 會造成有些圖時間先後順序不同，做保護先暫時ry catch  去check時間
            if (mDVRFileList.size() >= 2) {
                for (int i = 0; i < mDVRFileList.size() - 1; i++) {
                    MultiPbDVRFileInfo info1 = mDVRFileList.get(i);
                    MultiPbDVRFileInfo info2 = mDVRFileList.get(i + 1);

                    if (info1.fileName.substring(0, info1.fileName.length() - 5).equals(
                            info2.fileName.substring(0, info2.fileName.length() - 5))) {
                        mDVRFileList.add(i, info2);
                        mDVRFileList.remove(i + 2);
                        i = i + 1;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshPhotoWall, try to reorder mDVRFileList fail:" + e.getMessage());
        }

        // A non-empty list rebuilds the adapters before notifying the one for the current mode; an
        // empty list hides both views.
        if (mDVRFileList != null && mDVRFileList.size() > 0) {
            mMultiPbDVRFragmentView.setNoContentTxvVisibility(View.GONE, 1);
            setAdapter();
            if (mCallback.getMultiPbDVRFragmentViewMode() == 0) {
                if (mPhotoWallListAdapter != null){
                    mPhotoWallListAdapter.notifyDataSetChanged();
                }
            }else {
                if (mPhotoWallGridAdapter != null){
                    mPhotoWallGridAdapter.notifyDataSetChanged();
                }
            }
        } else {
            mMultiPbDVRFragmentView.setGridViewVisibility(View.GONE);
            mMultiPbDVRFragmentView.setListViewVisibility(View.GONE);
            mMultiPbDVRFragmentView.setNoContentTxvVisibility(View.VISIBLE, 1);
        }
    }

    /**
     * Records the first visible row, then drops queued tasks until no more remain than rows on
     * screen; both scroll states do the same trimming. With 10 tasks queued and 6 rows visible, 4
     * are dropped.
     */
    public void listViewLoadThumbnails(int scrollState, int firstVisibleItem, int visibleItemCount){
        Log.d(TAG, "onScrollStateChanged");
        visiblePosition = firstVisibleItem;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Log.d(TAG, "onScrollStateChanged firstVisibleItem="+firstVisibleItem+" visibleItemCount="+visibleItemCount);
            while (mLoadAndSetBitmapTaskList.size() > visibleItemCount) {
                mLoadAndSetBitmapTaskList.remove();// 如果可视的item过少除去没有等待执行的异步任务开头的部分
            }
        }else{
            while (mLoadAndSetBitmapTaskList.size() > visibleItemCount) {
                mLoadAndSetBitmapTaskList.remove();// 如果可视的item过少除去没有等待执行的异步任务开头的部分
            }
        }
    }
    /**
     * The top row's date is read only for the log. Unlike the grid version, this clears the
     * first-entry flag without starting the queue.
     */
    public void listViewLoadOnceThumbnails(int firstVisibleItem, int visibleItemCount){
        Log.d(TAG, "onScroll firstVisibleItem=" + firstVisibleItem);
        if(mDVRFileList==null||mDVRFileList.size()<=0)
            return;
        //get the year and month
        if (firstVisibleItem != topVisiblePosition && mDVRFileList.size() > 0) {
            topVisiblePosition = firstVisibleItem;
            String strDate = mDVRFileList.get(firstVisibleItem).getFileDate();
            Log.d(TAG, "fileDate="+strDate);
        }

        if (isFirstEnterThisActivity && visibleItemCount > 0) {// 判断是否是第一次进入
            isFirstEnterThisActivity = false;
        }
    }

    /**
     * While scrolling, nothing new starts; the queue is only kicked once the grid comes to rest.
     */
    public void gridViewLoadThumbnails(int scrollState, int firstVisibleItem, int visibleItemCount){
        Log.d(TAG, "onScrollStateChanged scrollState=" + scrollState);

        visiblePosition = firstVisibleItem;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Log.d(TAG, "onScrollStateChanged firstVisibleItem="+firstVisibleItem+" visibleItemCount="+visibleItemCount);
            executeNextTask();
        }
    }
    /**
     * Starts the queue once, on the first scroll callback after setAdapter that reports visible
     * cells, so the first screen of thumbnails loads without the user scrolling.
     */
    public void gridViewLoadOnceThumbnails(int firstVisibleItem, int visibleItemCount){
        Log.d(TAG, "onScroll firstVisibleItem=" + firstVisibleItem + " visibleItemCount="+visibleItemCount);
        if(mDVRFileList==null||mDVRFileList.size()<=0)
            return;
        if (isFirstEnterThisActivity && visibleItemCount > 0) {// 判断是否是第一次进入
            executeNextTask();
            isFirstEnterThisActivity = false;
        }
    }

    /**
     * Redirect to another activity.
     * @param context
     * @param clazz redirect destination
     * @param clickPosition
     */
    public void redirectToAnotherActivity(Context context, Class<?> clazz, int clickPosition) {
        Intent intent = new Intent();
        // The path passed on is the cache directory root plus the file name, without the
        // per-directory subfolder that thumbnails are cached in.
        intent.putExtra("curfilePath", new File(context.getCacheDir(),mDVRFileList.get(clickPosition).fileName).getPath());
        Log.i(TAG, "intent:start redirectToAnotherActivity class ="+clazz.getName());
        intent.setClass(context, clazz);
        context.startActivity(intent);
    }

    public void listViewEnterEditMode(int clickPosition){
        // A long click in browse mode enters edit mode and selects the clicked row at once; in
        // edit mode it does nothing.
        if (operationMode == OperationMode.MODE_BROWSE) {
            operationMode = OperationMode.MODE_EDIT;
            mMultiPbDVRFragmentView.changeMultiPbMode(operationMode);
            mPhotoWallListAdapter.changeSelectionState(clickPosition);
            mMultiPbDVRFragmentView.setVideoSelectNumText(mPhotoWallListAdapter.getSelectedCount());
        }
    }
    /**
     * Long click to enter edit mode
     * @param clickPosition
     */
    public void gridViewEnterEditMode(int clickPosition){
        if (operationMode == OperationMode.MODE_BROWSE) {
            operationMode = OperationMode.MODE_EDIT;
            mMultiPbDVRFragmentView.changeMultiPbMode(operationMode);
            mPhotoWallGridAdapter.changeSelectionState(clickPosition);
            mMultiPbDVRFragmentView.setVideoSelectNumText(mPhotoWallGridAdapter.getSelectedCount());
        }
    }

    /**
     * Back from edit mode
     */
    public void quitEditMode() {
        // The adapter left to leave edit mode is picked by the host's current view mode, so it
        // should be the one that entered it.
        if (operationMode == OperationMode.MODE_EDIT) {
            operationMode = OperationMode.MODE_BROWSE;
            mMultiPbDVRFragmentView.changeMultiPbMode(operationMode);
            if (mCallback.getMultiPbDVRFragmentViewMode() == 0) {
                mPhotoWallListAdapter.quitEditMode();
            } else {
                mPhotoWallGridAdapter.quitEditMode();
            }
        }
    }

    /**
     * If in browse mode, stop loading thumbnails and show a loading dialog for a while,
     * else selectOrCancelOnce listItem
     * @param clickPosition
     */
    public void listViewSelectOrCancelOnce(int clickPosition) {
        Log.d(TAG, "listViewSelectOrCancelOnce position="+clickPosition+" operationMode="+operationMode);
        // In browse mode a click stops every thumbnail load and shows a loading dialog that closes
        // itself after 3000 ms.
        if (operationMode == OperationMode.MODE_BROWSE) {
            clearTaskList();
            if (mLoadAndSetBitmapTask != null) {
                boolean res = mLoadAndSetBitmapTask.cancel(true);
                Log.d(TAG, "mLoadAndSetBitmapTask cancel res="+res);

            }
            Timer timer = new Timer();
            // The Timer fires on its own thread, so the dialog close is posted to the handler, and
            // the timer is cancelled so its thread ends after this one run.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MyProgressDialog.closeProgressDialog();
                        }
                    });
                    timer.cancel();
                }
            }, 3000);
            MyProgressDialog.showProgressDialog(activity, "Loading...");
        } else {
            mPhotoWallListAdapter.changeSelectionState(clickPosition);
            mMultiPbDVRFragmentView.setVideoSelectNumText(mPhotoWallListAdapter.getSelectedCount());
        }
    }

    /**
     * If in browse mode, start playing the selected file, else selectOrCancelOnce the item
     * @param clickPosition
     */
    public void selectOrCancelOnce(int clickPosition) {
        Log.d(TAG, "selectOrCancelOnce, position=" + clickPosition);
        // In browse mode the stream URL is built by the RY24 helper for that model and by the
        // general helper otherwise, from the file's directory and name, and the file goes to the
        // host to play.
        if (operationMode == OperationMode.MODE_BROWSE) {
            Log.d(TAG, "selectOrCancelOnce, start playing video or view photo, selected file dir:"
                    + mDVRFileList.get(clickPosition).dir);
            Log.d(TAG, "selectOrCancelOnce, start playing video or view photo, selected file name:"
                    + mDVRFileList.get(clickPosition).fileName);

            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                mRtspUrl = HttpRequestManager.getRY24RtspUrlFromFileName(mDVRFileList.get(clickPosition).dir,
                        mDVRFileList.get(clickPosition).fileName);
            } else {
                mRtspUrl = HttpRequestManager.getRtspUrlFromFileName(mDVRFileList.get(clickPosition).dir,
                        mDVRFileList.get(clickPosition).fileName);
            }

            mFileId = mDVRFileList.get(clickPosition).getFileId();

            // Flags tell the host whether the clicked file is the first or last one; with 5 files
            // a click on position 4 gives isTop false and isBottom true.
            boolean isTop = clickPosition == 0;
            boolean isBottom = clickPosition == mDVRFileList.size() - 1;

            mCallback.beListModeAndPlayingVideo(mDVRFileList.get(clickPosition), clickPosition, isTop, isBottom);
        } else {
            Log.d(TAG, "selectOrCancelOnce, edit mode, selected file name:"
                    + mDVRFileList.get(clickPosition).fileName);
            if (mCallback.getMultiPbDVRFragmentViewMode() == 0) {
                mPhotoWallListAdapter.changeSelectionState(clickPosition);
                mMultiPbDVRFragmentView.setVideoSelectNumText(mPhotoWallListAdapter.getSelectedCount());
            } else {
                mPhotoWallGridAdapter.changeSelectionState(clickPosition);
                mMultiPbDVRFragmentView.setVideoSelectNumText(mPhotoWallGridAdapter.getSelectedCount());
            }
        }
    }

    @Override
    public OperationMode getOperationMode() {
        return operationMode;
    }

    /**
     * @param isSelectAll
     * For outside calling.
     */
    public void selectOrCancelAll(boolean isSelectAll) {
        // Ignored in browse mode; in edit mode the count shown comes from the adapter after the
        // change, not from the list size.
        if (operationMode == OperationMode.MODE_BROWSE) {
            return;
        } else {
            if (isSelectAll) {
                int num = 0;
                if (mCallback.getMultiPbDVRFragmentViewMode() == 0) {
                    mPhotoWallListAdapter.selectAllItems();
                    num = mPhotoWallListAdapter.getSelectedCount();
                } else {
                    mPhotoWallGridAdapter.selectAllItems();
                    num = mPhotoWallGridAdapter.getSelectedCount();
                }
                mMultiPbDVRFragmentView.setVideoSelectNumText(num);
            } else {
                int num = 0;
                if (mCallback.getMultiPbDVRFragmentViewMode() == 0) {
                    mPhotoWallListAdapter.cancelAllSelections();
                    num = mPhotoWallListAdapter.getSelectedCount();
                } else {
                    mPhotoWallGridAdapter.cancelAllSelections();
                    num = mPhotoWallGridAdapter.getSelectedCount();
                }
                mMultiPbDVRFragmentView.setVideoSelectNumText(num);
            }
        }
    }

    /**
     * @return selected list
     */
    public List<MultiPbDVRFileInfo> getSelectedList() {
        // List mode asks the list adapter for getSelectedList and grid mode asks the grid adapter
        // for getCheckedItemsList.
        if (mCallback.getMultiPbDVRFragmentViewMode() == 0) {
            return mPhotoWallListAdapter.getSelectedList();
        } else {
            return mPhotoWallGridAdapter.getCheckedItemsList();
        }
    }

    /**
     * Override for DVRDatabaseUpdateCallback.
     */
    @Override
    public void UpdateVideoThumbnailCompleteOne(long fileId) {
        // Only logged; a finished database update does not refresh the wall here.
        Log.d(TAG, "UpdateVideoThumbnailCompleteOne, fileId:" + fileId);
    }

    /**
     * Override for DVRDatabaseUpdateCallback.
     */
    @Override
    public void UpdatePhotoCompleteOne(long fileId) {
        Log.d(TAG, "UpdatePhotoCompleteOne, fileId:" + fileId);
    }

    public String getRtspUrl() {
        return mRtspUrl;
    }

    /**
     * Returns the full-size cached JPG for the file if one exists under cacheDir/dirPath/id.JPG,
     * decoded as ARGB_8888 without sampling; otherwise the sampled thumbnail in the LruCache for
     * that id, which may be null.
     */
    public Bitmap getPhotoBitmap(MultiPbDVRFileInfo file) {
        if (file != null) {
            int fileId = file.id;
            Log.d(TAG, "getPhotoBitmap, fileId:" + fileId + ", mFileId:" + mFileId);

            int dir = file.dir;
            String parentFilePath = activity.getApplicationContext().getCacheDir().getPath() +
                    "/" + DVRDatabaseManager.getDirPath(dir);
            String cachePicName = fileId + ".JPG";
            Log.d(TAG, "getPhotoBitmap, parentFilePath:" + parentFilePath + ", cachePicNamePath:" + cachePicName);

            File localCachePic = new File(parentFilePath, cachePicName);
            if (localCachePic.exists()) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeFile(localCachePic.getPath(), opt);
            } else {
                return getBitmapFromLruCache(String.valueOf(file.id));
            }
        } else {
            Log.e(TAG, "getPhotoBitmap, error, file shouldn't be null");
            return null;
        }
    }

    /**
     * Starts the queue head only when no task is running; a running task calls this again from
     * onPostExecute or requestFail, so the queue drains one task at a time. With an empty queue it
     * drops a handle left by a cancelled task, so a later offer can start again.
     */
    private void executeNextTask(){
        if ((mLoadAndSetBitmapTaskList != null && mLoadAndSetBitmapTaskList.size() > 0)) {
            Log.d(TAG, "executeNextTask");
            if (mLoadAndSetBitmapTask == null) {
                Log.d(TAG, "executeNextTask, poll a task to execute");
                mLoadAndSetBitmapTask = mLoadAndSetBitmapTaskList.poll();
                mLoadAndSetBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.w(TAG, "executeNextTask, mLoadAndSetBitmapTask is not null~");
            }
        }else{
            Log.d(TAG, "executeNextTask, no task");
            if (mLoadAndSetBitmapTask != null && mLoadAndSetBitmapTask.isCancelled()) {
                mLoadAndSetBitmapTask = null;
            }
        }
    }

    public Bitmap getBitmapFromLruCache(String key){
        Log.d(TAG, "getBitmapFromLruCache fileId = " + key);
        return mLruCache.get(key);
    }

    /**
     * The first bitmap stored for a key is kept; later ones for the same key are dropped, as are
     * null bitmaps and empty keys.
     */
    protected void addBitmapToLruCache(String key, Bitmap value){
        if(getBitmapFromLruCache(key)==null){
            if (value != null && !key.equals("")){
                Log.d("test", "addBitmapToLruCache file id="+key);
                Log.d("test", "addBitmapToLruCache bitmap="+value);
                mLruCache.put(key, value);
            }
        }
    }

    /**
     * Clear task list
     */
    public void clearTaskList(){
        Log.d(TAG, "clearTaskList");
        if ((mLoadAndSetBitmapTaskList != null && mLoadAndSetBitmapTaskList.size() > 0)) {
            Log.d(TAG, "clearTaskList,  size="+mLoadAndSetBitmapTaskList.size());
            mLoadAndSetBitmapTaskList.clear();
        }

        if (mLoadAndSetBitmapTask != null) {
            boolean res = mLoadAndSetBitmapTask.cancel(true);
            Log.d(TAG, "clearTaskList cancel mLoadAndSetBitmapTask, res="+res);
            mLoadAndSetBitmapTask = null;
        }
    }

    /**
     * The sdcarderror action hides the list view and shows no-content code -6; the sdcardworking
     * action hides the message and asks the database manager to resync the file list.
     */
    public void registerSDCardReceiver() {
        Log.d(TAG, "registerSDCardReceiver");
        Log.d("Android_14", "registerSDCardReceiver, start");
        mSDCardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Android_14", "registerSDCardReceiver, onReceive  intent.getAction = " + intent.getAction());
                Log.d(TAG, "registerSDCardReceiver, onReceive, intent.getAction = " + intent.getAction());
                if (intent.getAction().equals("com.privomex.jetcam2.sdcarderror")) {
                    mMultiPbDVRFragmentView.setListViewVisibility(View.GONE);
                    mMultiPbDVRFragmentView.setNoContentTxvVisibility(View.VISIBLE, -6);
                } else {
                    Log.d(TAG, "registerSDCardReceiver, onReceive, reSyncDVRFileList");
                    mMultiPbDVRFragmentView.setNoContentTxvVisibility(View.GONE, 1);
                    mDVRDatabaseManager.reSyncDVRFileList();
                }
            }
        };
        IntentFilter it = new IntentFilter();
        it.addAction("com.privomex.jetcam2.sdcarderror");
        it.addAction("com.privomex.jetcam2.sdcardworking");
        ReceiverBroadcastController.registerReceiver(activity.getApplicationContext(), this.mSDCardReceiver, it);
    }

    /**
     * Loads one thumbnail off the main thread and puts it into its ImageView, resetting the DVR's
     * FTP service and retrying when the load yields nothing.
     */
    class LoadAndSetBitmapTask extends AsyncTask<String, Integer, Bitmap> implements HttpRequestManager.requestCallback {
        MultiPbDVRFileInfo fileInfo;
        ImageView imageView;
        HttpRequestManager mRequestManager;
        final static int ACTION_RESET_FTP = 2;
        /**
         * Reset attempts left; a new task starts with 3, and each retry task inherits the count
         * after one is used.
         */
        int tryResetDvrTimes;

        public LoadAndSetBitmapTask(MultiPbDVRFileInfo info, ImageView imageView){
            this.fileInfo=info;
            this.imageView=imageView;
            this.tryResetDvrTimes = 3;
            mRequestManager = new HttpRequestManager(this);
        }

        public LoadAndSetBitmapTask(MultiPbDVRFileInfo info, ImageView imageView, int tryResetDvrTimes){
            this.fileInfo=info;
            this.imageView=imageView;
            this.tryResetDvrTimes=tryResetDvrTimes;
            mRequestManager = new HttpRequestManager(this);
        }

        /**
         * Tries, in order, the LruCache, the cached JPG file and a download into that file,
         * decoding the file through addBitmapToLruCacheByFile. Any failure returns null, which
         * onPostExecute treats as a reason to reset and retry.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            String fileId = String.valueOf(fileInfo.id);
            int fileDir = fileInfo.dir;
            String fileName = fileInfo.fileName;
            Log.d(TAG, "doInBackground, fileId:"+fileId+", dir:"+fileDir+", fileName:"+fileName);

            Bitmap bitmap = getBitmapFromLruCache(fileId);
            if(bitmap != null){
                return bitmap;
            }

            String parentFilePath = activity.getApplicationContext().getCacheDir().getPath() +
                    "/" + DVRDatabaseManager.getDirPath(fileDir);
            String cachePicNamePath = fileId + ".JPG";
            Log.d(TAG, "LoadAndSetBitmapTask, parentFilePath:" + parentFilePath + ", cachePicNamePath:" + cachePicNamePath);

            File localCachePic = new File(parentFilePath, cachePicNamePath);
            if (localCachePic.exists()) {
                Log.d(TAG, "LoadAndSetBitmapTask, cache pic exist.");
                // A cache file that exists but will not decode is deleted, so the next attempt
                // downloads it again instead of failing on the same file.
                Bitmap bm = addBitmapToLruCacheByFile(fileId, localCachePic);
                if (bm == null) {
                    Log.d(TAG, "LoadAndSetBitmapTask, cache pic is invalid, remove it !!");
                    localCachePic.delete();
                }
                return bm;
            } else {
                Log.e(TAG, "LoadAndSetBitmapTask, cache pic not exist.");
                // File type 1 is a video, anything else is handled as a photo.
                if (DVRDatabaseManager.getFileTypeFromName(fileName) == 1) {
                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                        if (mDVRDatabaseManager.downloadVideoThumbnailToCacheByHttp(fileName, localCachePic)) {
                            Log.d(TAG, "LoadAndSetBitmapTask, download file");
                            return addBitmapToLruCacheByFile(fileId, localCachePic);
                        } else {
                            Log.e(TAG, "LoadAndSetBitmapTask, download pic to cache fail.");
                            // bitmap is still null here, since a cache hit returned earlier.
                            return bitmap;
                        }
                    }else {
                        if (mDVRDatabaseManager.downloadVideoThumbnailToCache(fileName, localCachePic)) {
                            Log.d(TAG, "LoadAndSetBitmapTask, download file");
                            return addBitmapToLruCacheByFile(fileId, localCachePic);
                        } else {
                            Log.e(TAG, "LoadAndSetBitmapTask, download pic to cache fail.");
                            return bitmap;
                        }
                    }

                } else {
                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                        if (mDVRDatabaseManager.downloadPhotoToCacheByHttp(fileName, localCachePic, true)) {
                            Log.d(TAG, "LoadAndSetBitmapTask, download file");
                            return addBitmapToLruCacheByFile(fileId, localCachePic);
                        } else {
                            Log.e(TAG, "LoadAndSetBitmapTask, download pic to cache fail.");
                            return bitmap;
                        }
                    }else {
                        if (mDVRDatabaseManager.downloadPhotoToCache(fileName, localCachePic)) {
                            Log.d(TAG, "LoadAndSetBitmapTask, download file");
                            return addBitmapToLruCacheByFile(fileId, localCachePic);
                        } else {
                            Log.e(TAG, "LoadAndSetBitmapTask, download pic to cache fail.");
                            return bitmap;
                        }
                    }
                }
            }
        }

        /**
         * Decodes twice: a bounds-only pass reads the image size, then a full pass decodes at the
         * sample size computed for DECODE_PIXEL squared pixels. Only a non-null result goes into
         * the LruCache under fileId.
         */
        private Bitmap addBitmapToLruCacheByFile(String fileId, File file) {
            if (!file.exists()) {
                Log.e(TAG, "addBitmapToLruCacheByFile, local file doesn't exist!!");
                return null;
            }

            Bitmap bitmap = null;
            // decode the local cache, then put into mLruCache
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            // calculate the sample size
            options.inSampleSize = MultiPbLocalFragmentPresenter.computeSampleSize(options, -1, DECODE_PIXEL*DECODE_PIXEL);
            options.inJustDecodeBounds = false;
            // decode the sampled bitmap, then return
            try {
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "addBitmapToLruCacheByFile, OutOfMemoryError!! err:"+ e.getMessage());
                DECODE_PIXEL = DECODE_PIXEL_OOM;
            }

            if (bitmap != null) {
                addBitmapToLruCache(fileId, bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            return;
        }

        @Override
        protected void onPostExecute(Bitmap result){
            int fileId = fileInfo.id;
            if(result != null){
                Log.d(TAG, "["+fileId+"] onPostExecute, setImageBitmap of "+fileInfo.fileName);

                if(imageView != null && !result.isRecycled()){
                    if (fileInfo.id == ((MultiPbDVRFileInfo) imageView.getTag()).id){
                        Log.d(TAG, "["+fileId+"] onPostExecute, set bitmap success");
                        imageView.setImageBitmap(result);
                    }else{
                        Log.d(TAG, "["+fileId+"] onPostExecute, id is wrong, imageView fileId="+((MultiPbDVRFileInfo) imageView.getTag()).id);
                    }
                }else{
                    Log.d(TAG, "["+fileId+"] set bitmap fail!!!");
                }
                // Frees the slot and starts the next queued task whether or not the bitmap was
                // shown.
                mLoadAndSetBitmapTask = null;
                executeNextTask();
            }else{
                Log.d(TAG, "["+fileId+"] onPostExecute, bitmap is null");
                // On a null result the slot stays held while an FTP reset is requested, so the
                // queue pauses until requestFinish or requestFail. Starting from 3, a file gets up
                // to four load attempts and three resets before being skipped.
                if (tryResetDvrTimes > 0) {
                    Log.e(TAG, "LoadAndSetBitmapTask, try to reset DVR ftp, tryResetDvrTimes=" + tryResetDvrTimes);
                    tryResetDvrTimes--;
                    mRequestManager.request(ACTION_RESET_FTP, HttpRequestSystem.getResetDvrFtpUrl());
                } else if (tryResetDvrTimes == 0) {
                    Log.e(TAG, "LoadAndSetBitmapTask, tryResetDvrTimes is 0! Skip downloading this thumbnail");
                    mLoadAndSetBitmapTask = null;
                    executeNextTask();
                }
            }
        }

        @Override
        public void requestFinish(int action, String response)
        {
            Log.e(TAG, "LoadAndSetBitmapTask, requestFinish, action:"+action+", response:"+response);
            switch (action) {
                case ACTION_RESET_FTP:
                    HttpResponseSystem resp = new HttpResponseSystem(response);
                    if (resp.isRequestValid()) {
                        Log.d(TAG, "ACTION_RESET_FTP, success");
                    } else {
                        Log.e(TAG, "ACTION_RESET_FTP, fail");
                    }

                    // Retry the same thumbnail with the remaining reset attempts.
                    mLoadAndSetBitmapTask = new LoadAndSetBitmapTask(fileInfo, imageView, tryResetDvrTimes);
                    mLoadAndSetBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        }

        @Override
        public void requestFail(int action, String errMsg) {
            Log.e(TAG, "LoadAndSetBitmapTask, requestFail, action:"+action+", errMsg:"+errMsg);
            switch (action) {
                case ACTION_RESET_FTP:
                    mLoadAndSetBitmapTask = null;
                    executeNextTask();
                    break;
            }
        }
    }

}
