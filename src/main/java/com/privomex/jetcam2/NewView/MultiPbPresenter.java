/*
 * Drives the playback screen's two pages: one lists files on the DVR and the other lists files
 * already saved on the phone. It also runs the file operations started from those pages.
 * initViewpager builds the fragments and hands them to the view, and later calls send selection,
 * edit mode and refresh to the page that CURRENT_PAGE_POSITION names. Deleting or moving DVR files
 * goes through HTTP requests handled one file at a time by the inner Runnable classes, and their
 * progress dialogs restart a DVR sync when dismissed. A sync is started by broadcast and its
 * result comes back through mDVRSyncReceiver, which updates mDVRSyncState and triggers the page
 * refresh. Downloads run on new threads over FTP or HTTP, reporting through a notification or a
 * caller callback and broadcasting so the local page reloads.
 */
package com.privomex.jetcam2.NewView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyProgressDialog;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.GlobalApp.GlobalInfo;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestPlayback;
import com.privomex.jetcam2.HttpApi.HttpResponsePlayback;
import com.privomex.jetcam2.Listener.OnStatusChangedListener;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.FTPUtils.FTPManager;
import com.privomex.jetcam2.Tools.HttpDownloadManager;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.View.Interface.MultiPbView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The activity must be a FragmentActivity, because the constructor, release and initViewpager all
 * cast it to get the support FragmentManager. setView must be called before loadViewPage, since
 * initViewpager and the edit-mode listeners it installs use multiPbView.
 */
public class MultiPbPresenter extends BasePresenter {
    /**
     * Filter values for the local page. They share the numbers 4 and 5 with the DVR filters below,
     * so a filter int only means something together with the page it belongs to.
     */
    public static final int FRAGMENT_VIEW_FILTER_LOCAL_VIDEO = 4;
    public static final int FRAGMENT_VIEW_FILTER_LOCAL_PHOTO = 5;
    /**
     * View modes kept per page in mMultiPbDVRFragmentViewMode and mMultiPbLocalFragmentViewMode.
     */
    public static final int FRAGMENT_VIEW_MODE_LIST = 0;
    public static final int FRAGMENT_VIEW_MODE_GRID = 1;
    /**
     * DVR filter values. mMultiPbDVRFragmentViewFilter holds one of them and StorageUtil turns it
     * into the folder that downloads and copies go to. FRAGMENT_VIEW_FILTER_DVR_PHOTO also
     * switches off thumbnail fetching in the download methods.
     */
    public static final int FRAGMENT_VIEW_FILTER_DVR_REGULAR = 0;
    public static final int FRAGMENT_VIEW_FILTER_DVR_GEVENT = 1;
    public static final int FRAGMENT_VIEW_FILTER_DVR_USERSAVE = 2;
    public static final int FRAGMENT_VIEW_FILTER_DVR_PHOTO = 3;
    public static final int FRAGMENT_VIEW_FILTER_DVR_PARKING = 4;
    public static final int FRAGMENT_VIEW_FILTER_DVR_TEMP = 5;

    /**
     * Action codes passed to HttpRequestManager.request and handed back to requestFinish or
     * requestFail, so each callback can tell which request it is answering.
     */
    public static final int ACTION_DELETE_FILE = 0;
    public static final int ACTION_QUERY_G_SENSOR_DATA = 1;
    public static final int ACTION_MOVE_FILE_TO_SAVE_FOLDER = 2;

    /**
     * Name of the file a download thread is fetching, or null when none is. It is static, so every
     * download thread in the process writes the same field; each clears it when its loop ends, and
     * DownloadThread also clears it when its notification is dismissed.
     */
    public static String DOWNLOADING_FILE_NAME = null;

    /**
     * Sync state: DVRStartSync sets ONGOING, the sync receiver sets END on both done and fail, and
     * mDVRSyncSuccess tells which. refreshDVRFragment acts only on END together with success.
     */
    public static final int DVR_SYNC_NONE = 0;
    public static final int DVR_SYNC_ONGOING = 1;
    public static final int DVR_SYNC_END = 2;

    /**
     * A single notification id is reused for every DownloadThread update, so progress and the
     * final summary replace one notification instead of stacking. CHANNEL_ID_DOWNLOAD_FILE names
     * the channel created on API 26 and above.
     */
    public static final int NOTIFICATION_ID_DOWNLOAD = 1;
    public static final String CHANNEL_ID_DOWNLOAD_FILE = "volvo_app_dw_file";
    /**
     * Rebuilt on every initViewpager call.
     */
    PbViewPagerAdapter adapter;
    public int mMultiPbDVRFragmentViewMode = FRAGMENT_VIEW_MODE_LIST;
    public int mMultiPbLocalFragmentViewMode = FRAGMENT_VIEW_MODE_LIST;
    /**
     * Read by the download methods, the copy helpers and the download thread constructors at call
     * or construction time, so changing it later does not redirect a download already under way.
     */
    public int mMultiPbDVRFragmentViewFilter = FRAGMENT_VIEW_FILTER_DVR_REGULAR;
    /**
     * Used by DeleteLocalFileThread to find the folder whose files it deletes.
     */
    public int mMultiPbLocalFragmentViewFilter = 0;
    public int mDVRSyncState = DVR_SYNC_NONE;
    public boolean mDVRSyncSuccess = false;
    /**
     * Set to false when a TrimDownloadThread is built, then overwritten with each file's result,
     * so after the thread ends it holds the result of the last file only.
     */
    public boolean mProcessVideoSuccess = false;
    private static final String TAG = "MultiPbPresenter";
    private Activity activity;
    private FragmentManager fragmentManager;
    private Executor executor;
    private MultiPbView multiPbView;
    private MultiPbDVRFragment multiPbDVRFragment;
    private MultiPbLocalFragment multiPbLocalFragment;
    /**
     * Handed to the fragments when initViewpager creates them. mCallbackForPlayBackFragment
     * instead receives the refresh results.
     */
    private MultiPbDVRFragmentPresenter.Callback mCallbackTemp;
    private MultiPbLocalFragmentPresenter.Callback mCallbackLocalTemp;
    private Callback mCallbackForPlayBackFragment;
    /**
     * When true only the local page exists: no DVR fragment is created or added, and select,
     * quit-edit and refresh calls go to the local fragment.
     */
    private boolean mLaunchLocalPlayback = false;
    private int offset = 0;
    /**
     * Whether the last toggle selected everything. It is reset to false whenever a page leaves
     * edit mode, so the next toggle selects all again.
     */
    private boolean curSelectAll = false;
    private boolean isBitmapRecycled = false;
    /**
     * Non-null only between registerDVRSyncReceiver and unregisterDVRSyncReceiver.
     */
    private BroadcastReceiver mDVRSyncReceiver;
    /**
     * Sent after each file a download thread handles, so the local page can reload.
     * ACTION_NOTIFICATION_DOWNLOAD_STOP is the delete intent of the download notification.
     */
    public static final String ACTION_REFRESH_LOCAL_FRAGMENT = "refresh_loc_frag";
    public static final String ACTION_NOTIFICATION_DOWNLOAD_STOP = "action_dw_stop";

    /**
     * Each new presenter puts two new, empty bitmap caches into GlobalInfo. The three callbacks
     * are only stored here; the first two reach the fragments when initViewpager creates them.
     */
    public MultiPbPresenter(Activity activity, MultiPbDVRFragmentPresenter.Callback callback, MultiPbLocalFragmentPresenter.Callback callback2,
                            Callback callback3, boolean LaunchLocalPlayback) {
        super(activity);
        this.activity = activity;
        this.fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        this.executor = Executors.newSingleThreadExecutor();
        initLruCache();
        mCallbackTemp = callback;
        mCallbackLocalTemp = callback2;
        mCallbackForPlayBackFragment = callback3;
        mLaunchLocalPlayback = LaunchLocalPlayback;
        Log.d("Android_14", "MultiPbPresenter");
    }

    /**
     * Stores the view first, then runs initCfg from the base class.
     */
    public void setView(MultiPbView multiPbView) {
        this.multiPbView = multiPbView;
        this.initCfg();
    }

    /**
     * Does nothing when the DVR fragment has not been created, for example in local-only mode.
     */
    public void listViewSelectOrCancelOnce(int index){
        if(null != multiPbDVRFragment){
            multiPbDVRFragment.listViewSelectOrCancelOnce(index);
        }
    }

    /**
     * Unlike the adapter getters, this and the next two getters dereference the fragment directly.
     * They need initViewpager to have run, and no release(true) since then.
     */
    public List<MultiPbDVRFileInfo> getDVRFileList(){
        Log.d("Android_14", "getDVRFileList");
        return multiPbDVRFragment.getFileList();
    }

    public List<MultiPbDVRFileInfo> getLocalFileList(){
        return multiPbLocalFragment.getFileList();
    }

    /**
     * Returns the DVR fragment's cache, the same one DeleteDVRFileThread removes entries from.
     */
    public LruCache<String, Bitmap> getExistedLruCache(){
        return multiPbDVRFragment.getExistedLruCache();
    }

    /**
     * Returns null when the fragment does not exist, so callers must check.
     */
    public MultiPbPhotoWallListAdapterNew getDVRListAdapter(){
        Log.d("Android_14","getDVRListAdapter");
        if(null != this.multiPbDVRFragment)return this.multiPbDVRFragment.getListViewAdapter();
        return null;
    }

    public MultiPbPhotoWallListAdapterNew getLocalListAdapter(){
        if(null != this.multiPbLocalFragment)return this.multiPbLocalFragment.getListViewAdapter();
        return null;
    }

    /**
     * Public entry point that builds, or rebuilds, the pager and its listeners.
     */
    public void loadViewPage(){
        this.initViewpager();
    }

    /**
     * Each cache is sized at a quarter of the heap limit, measured in bytes because sizeOf returns
     * getByteCount. With a 256 MB limit each cache holds up to 64 MB of bitmaps, so the two
     * together may reach half the heap. Both caches recycle a bitmap as soon as it leaves the
     * cache, so nothing may draw a bitmap after its entry is gone.
     */
    private void initLruCache() {
        //get available memory space and set cacheMemory to 25% of memorySpace maxMemory
        int memorySpace = (int) (Runtime.getRuntime().maxMemory());
        int cacheMemory = memorySpace / 4;
        Log.d(TAG, "initLruCache cacheMemory=" + cacheMemory);
        // Cache for DVR-page bitmaps; DeleteDVRFileThread removes entries from it by
        // String.valueOf(id).
        GlobalInfo.getInstance().mLruCache = new LruCache<String, Bitmap>(cacheMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                Log.d("cacheMemory", " value.getByteCount()=" + value.getByteCount());
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (oldValue != null) {
                    Log.d("cacheMemory", "entryRemoved key=" + key);
                    oldValue.recycle();
                }

            }
        };

        // Same sizing and recycling rule for the local-file cache, which DeleteLocalFileThread
        // clears by file name.
        GlobalInfo.getInstance().mLruCacheForLocalFiles = new LruCache<String, Bitmap>(cacheMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                Log.d("cacheMemory", " value.getByteCount()=" + value.getByteCount());
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (oldValue != null) {
                    Log.d("cacheMemory", "entryRemoved key=" + key);
                    oldValue.recycle();
                }

            }
        };

    }

    /**
     * Empties only the DVR cache, with every bitmap recycled through entryRemoved. The local-file
     * cache is left as it is.
     */
    public void clearCache() {
        isBitmapRecycled = true;
        GlobalInfo.getInstance().mLruCache.evictAll();
    }

    /**
     * With true, removes both fragments in separate transactions and nulls the fields, so the next
     * initViewpager creates fresh ones. With false it does nothing.
     */
    public void release(boolean needRemoveFragment) {
        if (needRemoveFragment) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (null != multiPbLocalFragment) {

                fragmentManager.beginTransaction().remove(multiPbLocalFragment).commit();
                multiPbLocalFragment = null;
            }
            if (null != multiPbDVRFragment) {
                fragmentManager.beginTransaction().remove(multiPbDVRFragment).commit();
                multiPbDVRFragment = null;
            }
        }

    }

    /**
     * Reuses existing fragments but attaches new listeners on each call. The page order fixes the
     * indices used elsewhere: the DVR fragment is added first at index 0 and the local fragment
     * second at index 1. In local-only mode the local fragment is alone at index 0, which is why
     * selectOrCancel and quitEditMode check mLaunchLocalPlayback before CURRENT_PAGE_POSITION.
     */
    private void initViewpager() {
        Log.d("Android_14", "initViewpager, start");
        if (null == multiPbLocalFragment) {
            multiPbLocalFragment = new MultiPbLocalFragment();
            multiPbLocalFragment.setCallback(mCallbackLocalTemp);
        }
        // Edit-mode changes from the local page. The second argument 1 passed to
        // setEditLayoutVisible is that page's index.
        multiPbLocalFragment.setOperationListener(new OnStatusChangedListener() {
            @Override
            public void onEnterEditMode(OperationMode mode) {
                // Reads the fragment's current mode rather than the mode argument. Leaving edit
                // mode re-enables page swipes and tab clicks and resets the select-all icon and
                // curSelectAll. Entering edit mode disables swipes and tabs, so the user cannot
                // switch pages while a selection is open.
                if (multiPbLocalFragment.getOperationMode() == OperationMode.MODE_BROWSE) {
                    //set multiPbView
                    multiPbView.setViewPagerScanScroll(true);
                    multiPbView.setTabLayoutClickable(true);
                    multiPbView.setEditLayoutVisible(View.GONE, 1);
                    multiPbView.setSelectBtnIcon(R.drawable.ic_icon_select_all);
                    curSelectAll = false;
                    multiPbView.quitEditModeCallback();
                    Log.d(TAG, "multiPbPhotoFragment quit EditMode");
                } else {
                    multiPbView.setViewPagerScanScroll(false);
                    multiPbView.setTabLayoutClickable(false);
                    multiPbView.setEditLayoutVisible(View.VISIBLE, 1);
                    multiPbView.enterEditModeCallback();
                }
            }

            @Override
            public void onSelectedItemsCountChanged(int total) {
                // Fills the $1$ placeholder with the count; total 3 puts 3 in its place.
                String tmp = activity.getString(R.string.playback_selected_file);
                tmp = tmp.replace("$1$", String.valueOf(total));
                multiPbView.setSelectNumText(tmp);
            }

        });

        //local playback only, no need to show DVR fragment
        if (false == mLaunchLocalPlayback) {
            if (null == multiPbDVRFragment) {
                multiPbDVRFragment = new MultiPbDVRFragment();
                multiPbDVRFragment.setCallback(mCallbackTemp);
            }
            // Mirrors the local listener, using page index 0.
            multiPbDVRFragment.setOperationListener(new OnStatusChangedListener() {
                @Override
                public void onEnterEditMode(OperationMode mode) {
                    if (multiPbDVRFragment.getOperationMode() == OperationMode.MODE_BROWSE) {
                        //set multiPbView
                        multiPbView.setViewPagerScanScroll(true);
                        multiPbView.setTabLayoutClickable(true);
                        multiPbView.setEditLayoutVisible(View.GONE, 0);
                        multiPbView.setSelectBtnIcon(R.drawable.ic_icon_select_all);
                        curSelectAll = false;
                        multiPbView.quitEditModeCallback();
                        Log.d(TAG, "multiPbDVRFragment quit EditMode");
                    } else {
                        multiPbView.setViewPagerScanScroll(false);
                        multiPbView.setTabLayoutClickable(false);
                        multiPbView.setEditLayoutVisible(View.VISIBLE, 0);
                        multiPbView.enterEditModeCallback();
                    }
                }

                @Override
                public void onSelectedItemsCountChanged(int total) {
                    String tmp = activity.getString(R.string.playback_selected_file);
                    tmp = tmp.replace("$1$", String.valueOf(total));
                    multiPbView.setSelectNumText(tmp);
                }

            });
        }

        // A new adapter on each call. The order of the addFragment calls defines the page indices.
        FragmentManager fragmentManager1 = ((FragmentActivity) activity).getSupportFragmentManager();
        adapter = new PbViewPagerAdapter(fragmentManager1);
        if (false == mLaunchLocalPlayback) {
            adapter.addFragment(multiPbDVRFragment);
        }
        adapter.addFragment(multiPbLocalFragment);
        multiPbView.setViewPageAdapter(adapter);
        Log.d(TAG, "initViewpager, end");
    }

    /**
     * Flips curSelectAll first, then shows the icon for the opposite action (deselect-all after
     * selecting all) and applies the new value to the current page. In two-page mode a position
     * other than 0 or 1 changes only the icon and the flag.
     */
    public void selectOrCancel() {
        if (curSelectAll) {
            multiPbView.setSelectBtnIcon(R.drawable.ic_icon_select_all);
            curSelectAll = false;
        } else {
            multiPbView.setSelectBtnIcon(R.drawable.ic_icon_deselect_all);
            curSelectAll = true;
        }
        if (true == mLaunchLocalPlayback) {
            multiPbLocalFragment.select(curSelectAll);
        } else {
            if (PlayBackFragment.CURRENT_PAGE_POSITION == 1) {
                multiPbLocalFragment.select(curSelectAll);
            } else if (PlayBackFragment.CURRENT_PAGE_POSITION == 0) {
                multiPbDVRFragment.select(curSelectAll);
            }
        }
    }

    /**
     * Wraps one file in a list and asks for confirmation; $1$ in the message becomes 1. The
     * positive button carries the cancel label and only closes the dialog, while the negative
     * button starts DeleteDVRFileThread. Its run() is called directly in the click handler, so the
     * progress dialog shows and the first request goes out from that handler.
     */
    public void deleteDVRFile(MultiPbDVRFileInfo movefile) {
        final List<MultiPbDVRFileInfo> finalList;
        finalList = new ArrayList<>();
        finalList.add(movefile);

        if (finalList.size() <= 0) {
            MyToast.show(activity, R.string.gallery_no_file_selected);
            return;
        }
        Log.d(TAG, "deleteDVRFiles, delete files count=" + finalList.size());

        String message = activity.getResources().getString(R.string.gallery_delete_des);
        message = message.replace("$1$", String.valueOf(finalList.size()));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getResources().getString(R.string.gallery_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing, just close the dialog
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.gallery_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteDVRFileThread deleteDVRFileThread = new DeleteDVRFileThread(finalList);
                deleteDVRFileThread.run();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same single-file deletion without the confirmation dialog.
     */
    public void deleteDVRFileRY24Flow(MultiPbDVRFileInfo movefile) {
        final List<MultiPbDVRFileInfo> finalList;
        finalList = new ArrayList<>();
        finalList.add(movefile);

        if (finalList.size() <= 0) {
            MyToast.show(activity, R.string.gallery_no_file_selected);
            return;
        }
        Log.d(TAG, "deleteDVRFiles, delete files count=" + finalList.size());
        DeleteDVRFileThread deleteDVRFileThread = new DeleteDVRFileThread(finalList);
        deleteDVRFileThread.run();
    }

    /**
     * Needs the DVR fragment to exist.
     */
    public int getSelectedListSize() {
        return multiPbDVRFragment.getSelectedList().size();
    }

    /**
     * Deletes the DVR page's selection after confirmation; a null or empty selection only shows a
     * toast. The list from getSelectedList goes to the thread, which removes items from it as each
     * reply arrives.
     */
    public void deleteDVRFiles() {
        final List<MultiPbDVRFileInfo> finalList;
        finalList = multiPbDVRFragment.getSelectedList();
        if (null == finalList || finalList.size() <= 0) {
            MyToast.show(activity, R.string.gallery_no_file_selected);
            return;
        }
        Log.d(TAG, "deleteDVRFiles, delete files count=" + finalList.size());

        String message = activity.getResources().getString(R.string.gallery_delete_des);
        message = message.replace("$1$", String.valueOf(finalList.size()));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getResources().getString(R.string.gallery_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing, just close the dialog
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.gallery_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteDVRFileThread deleteDVRFileThread = new DeleteDVRFileThread(finalList);
                deleteDVRFileThread.run();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes the selection without confirmation.
     */
    public void deleteDVRFilesRY24Flow() {
        final List<MultiPbDVRFileInfo> finalList;
        finalList = multiPbDVRFragment.getSelectedList();
        if (null == finalList || finalList.size() <= 0) {
            MyToast.show(activity, R.string.gallery_no_file_selected);
            return;
        }
        Log.d(TAG, "deleteDVRFiles, delete files count=" + finalList.size());
        DeleteDVRFileThread deleteDVRFileThread = new DeleteDVRFileThread(finalList);
        deleteDVRFileThread.run();
    }

    /**
     * Deletes one local file after confirmation. DeleteLocalFileThread does all its file work
     * inside run(), here inside the click handler.
     */
    public void deleteLocalFile(MultiPbDVRFileInfo movefile) {
        final List<MultiPbDVRFileInfo> finalList;
        finalList = new ArrayList<>();
        finalList.add(movefile);

        if (finalList.size() <= 0) {
            MyToast.show(activity, R.string.gallery_no_file_selected);
            return;
        }
        Log.d(TAG, "deleteLocalFiles, delete files count=" + finalList.size());

        String message = activity.getResources().getString(R.string.gallery_delete_des);
        message = message.replace("$1$", String.valueOf(finalList.size()));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getResources().getString(R.string.gallery_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing, just close the dialog
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.gallery_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteLocalFileThread deleteLocalFileThread = new DeleteLocalFileThread(finalList);
                deleteLocalFileThread.run();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes the local page's selection after confirmation. The empty check here keeps
     * DeleteLocalFileThread's do-while from reading index 0 of an empty list.
     */
    public void deleteLocalFiles() {
        final List<MultiPbDVRFileInfo> finalList;
        finalList = multiPbLocalFragment.getSelectedList();
        if (null == finalList || finalList.size() <= 0) {
            MyToast.show(activity, R.string.gallery_no_file_selected);
            return;
        }
        Log.d(TAG, "deleteLocalFiles, delete files count=" + finalList.size());

        String message = activity.getResources().getString(R.string.gallery_delete_des);
        message = message.replace("$1$", String.valueOf(finalList.size()));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getResources().getString(R.string.gallery_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing, just close the dialog
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.gallery_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteLocalFileThread deleteLocalFileThread = new DeleteLocalFileThread(finalList);
                deleteLocalFileThread.run();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts a TrimDownloadThread on a new thread for one file. Type 1 marks a video, and only
     * then is the thumbnail fetched too. With downLoadInCacheMode the cache folder is emptied
     * before the download.
     */
    public void downloadTrimVideo(MultiPbDVRFileInfo movefile, FTPManager.CallbackToReportDLProgress callback, boolean downLoadInCacheMode) {
        List<MultiPbDVRFileInfo> fileList = new ArrayList<>();
        fileList.add(movefile);
        boolean downLoadVideo;
        downLoadVideo = movefile.type == 1;
        Log.d(TAG, "downloadTrimVideo, info.type = " + movefile.type);
        Log.d(TAG, "downloadTrimVideo, isVideo = " + downLoadVideo);
        Thread downLoadThread = new Thread(new TrimDownloadThread(fileList, downLoadVideo, callback, downLoadInCacheMode));
        downLoadThread.start();
    }

    /**
     * HTTP download of one file, always treated as a video, so its thumbnail is fetched after a
     * successful download.
     */
    public void downloadSingleByHttp(MultiPbDVRFileInfo movefile, HttpDownloadManager.HttpDownloadProgressCallback callback, boolean isDownloadCache) {
        List<MultiPbDVRFileInfo> fileList = new ArrayList<>();
        fileList.add(movefile);
        Thread downLoadThread = new Thread(new HttpDownloadThread(fileList, true, callback, isDownloadCache));
        downLoadThread.start();
    }

    /**
     * FTP download of the DVR selection, with progress shown in a notification. Only the photo
     * filter switches thumbnail fetching off; every other filter counts as video. Edit mode is
     * left whether or not anything was selected.
     */
    public void download() {
        final List<MultiPbDVRFileInfo> finalList;
        finalList = multiPbDVRFragment.getSelectedList();
        if (null == finalList || finalList.size() <= 0) {
            MyToast.show(activity, R.string.gallery_no_file_selected);
        } else {
            Log.d(TAG, "download, download files count=" + finalList.size());
            // The start toast puts the fixed folder text in place of $1$.
            MyToast.show(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.gallery_download_start).replace("$1$", "/DCIM/CamApp/"));
            boolean downLoadVideo = true;

            if (mMultiPbDVRFragmentViewFilter == FRAGMENT_VIEW_FILTER_DVR_PHOTO) {
                downLoadVideo = false;
            }

            Thread downLoadThread = new Thread(new DownloadThread(finalList, downLoadVideo));
            downLoadThread.start();
        }
        multiPbDVRFragment.quitEditMode();
    }

    /**
     * HTTP variant. Progress goes to mCallback, and files are written to the filter's download
     * folder, not to the cache.
     */
    public void download(HttpDownloadManager.HttpDownloadProgressCallback mCallback) {
        final List<MultiPbDVRFileInfo> finalList;
        finalList = multiPbDVRFragment.getSelectedList();
        if (null == finalList || finalList.size() <= 0) {
            MyToast.show(activity, R.string.gallery_no_file_selected);
        } else {
            Log.d(TAG, "download, download files count=" + finalList.size());
            MyToast.show(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.gallery_download_start).replace("$1$", "/DCIM/CamApp/"));
            boolean downLoadVideo = true;

            if (mMultiPbDVRFragmentViewFilter == FRAGMENT_VIEW_FILTER_DVR_PHOTO) {
                downLoadVideo = false;
            }

            Thread downLoadThread = new Thread(new HttpDownloadThread(finalList, downLoadVideo, mCallback, false));
            downLoadThread.start();
        }
        multiPbDVRFragment.quitEditMode();
    }

    /**
     * FTP variant that reports progress through mCallback instead of a notification. With nothing
     * selected it also closes MyProgressDialog.
     */
    public void download(FTPManager.CallbackToReportDLProgress mCallback) {
        final List<MultiPbDVRFileInfo> finalList;
        finalList = multiPbDVRFragment.getSelectedList();
        if (null == finalList || finalList.size() <= 0) {
            MyToast.show(activity, R.string.gallery_no_file_selected);
            MyProgressDialog.closeProgressDialog();
        } else {
            Log.d(TAG, "download, download files count=" + finalList.size());
            MyToast.show(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.gallery_download_start).replace("$1$", "/DCIM/CamApp/"));
            boolean downLoadVideo = true;

            Log.d(TAG, "download, mMultiPbDVRFragmentViewFilter = " + mMultiPbDVRFragmentViewFilter);

            if (mMultiPbDVRFragmentViewFilter == FRAGMENT_VIEW_FILTER_DVR_PHOTO) {
                downLoadVideo = false;
            }

            Thread downLoadThread = new Thread(new TrimDownloadThread(finalList, downLoadVideo, mCallback, false));
            downLoadThread.start();
        }
        multiPbDVRFragment.quitEditMode();
    }

    /**
     * Asks the DVR to move the selection into its save folder after confirmation. The singular
     * text is used only when the locale is neither China nor Taiwan and exactly one file is
     * selected. An English locale with 1 file gets dialog_moving_single, with 2 files
     * dialog_moving, and a Chinese locale always gets dialog_moving.
     */
    public void moveVideoToUserSaveDir() {
        final List<MultiPbDVRFileInfo> finalList;
        finalList = multiPbDVRFragment.getSelectedList();
        if (null == finalList || finalList.size() <= 0) {
            MyToast.show(activity, R.string.gallery_no_file_selected);
        } else {
            Log.d(TAG, "moveVideoToUserSaveDir, moving files count=" + finalList.size());
            Log.d(TAG, "moveVideoToUserSaveDir, Locale.getDefault()=" + Locale.getDefault());
            int tip = R.string.dialog_moving;
            if (!Locale.getDefault().equals(Locale.CHINA) && !Locale.getDefault().equals(Locale.TAIWAN)) {
                if (finalList.size() == 1) {
                    tip = R.string.dialog_moving_single;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(tip);
            builder.setPositiveButton(activity.getResources().getString(R.string.gallery_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing, just close the dialog
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(activity.getResources().getString(R.string.dialog_moving_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MoveVideoToUserSaveDirThread moveVideoToUserSaveDirThread = new MoveVideoToUserSaveDirThread(finalList);
                    moveVideoToUserSaveDirThread.run();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shows the moving-failed title with the too-many-files message and one OK button that closes
     * it.
     */
    private void showUserSaveFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_moving_failed);
        builder.setMessage(activity.getString(R.string.dialog_moving_failed_cause_file_too_many));
        builder.setPositiveButton(activity.getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same move without confirmation; the thread's run() starts at once.
     */
    public void moveVideoToUserSaveDirWithoutDialog() {
        final List<MultiPbDVRFileInfo> finalList;
        finalList = multiPbDVRFragment.getSelectedList();
        if (null == finalList || finalList.size() <= 0) {
            MyToast.show(activity, R.string.gallery_no_file_selected);
        } else {
            Log.d(TAG, "moveVideoToUserSaveDir, moving files count=" + finalList.size());
            MoveVideoToUserSaveDirThread moveVideoToUserSaveDirThread = new MoveVideoToUserSaveDirThread(finalList);
            moveVideoToUserSaveDirThread.run();
        }
    }

    /**
     * These getters delegate to the fragments and need them to exist.
     */
    public String getRtspUrl() {
        return multiPbDVRFragment.getRtspUrl();
    }

    public Bitmap getPhotoBitmap(MultiPbDVRFileInfo file) {
        return multiPbDVRFragment.getPhotoBitmap(file);
    }

    public Bitmap getLocalPhotoBitmap(MultiPbDVRFileInfo file) {
        return multiPbLocalFragment.getLocalPhotoBitmap(file);
    }

    public String getLocalVideoName() {
        return multiPbLocalFragment.getLocalVideoName();
    }

    public int getLocalFileId() {
        return multiPbLocalFragment.getLocalFileId();
    }

    /**
     * Only unregisters the sync receiver; fragments are removed separately through release.
     */
    public void onDestroy() {
        unregisterDVRSyncReceiver();
    }

    /**
     * In local-only mode only the local page is refreshed.
     */
    public void refreshFragment() {
        if (false == mLaunchLocalPlayback) {
            refreshDVRFragment();
        }
        refreshLocalFragment();
    }

    /**
     * Refreshes only after a finished, successful sync. During a sync or after a failure it only
     * logs, and the receiver calls it again when the done broadcast arrives.
     * RefreshDVRFragmentThread.run only posts the UI work to a Handler.
     */
    public void refreshDVRFragment() {
        Log.d(TAG, "refreshDVRFragment, mDVRSyncState=" + mDVRSyncState + ", mDVRSyncSuccess=" + mDVRSyncSuccess);
        if (mDVRSyncState == DVR_SYNC_END && mDVRSyncSuccess)
        {
            RefreshDVRFragmentThread refreshDVRFragmentThread = new RefreshDVRFragmentThread();
            refreshDVRFragmentThread.run();
        } else {
            Log.e(TAG, "refreshDVRFragment, DVR Sync fail or not finish!!");
        }
    }

    /**
     * Posts the local page refresh. Unlike the DVR refresh, it has no sync precondition.
     */
    public void refreshLocalFragment() {
        RefreshLocalFragmentThread refreshLocalFragmentThread = new RefreshLocalFragmentThread();
        refreshLocalFragmentThread.run();
    }

    /**
     * Clears both fragments' task lists, so both must exist.
     */
    public void clearTaskList() {
        multiPbLocalFragment.clearTaskList();
        multiPbDVRFragment.clearTaskList();
    }

    /**
     * Same routing as selectOrCancel, except that in two-page mode any position other than 0 goes
     * to the local page.
     */
    public void quitEditMode() {
        //playback
        if (true == mLaunchLocalPlayback) {
            multiPbLocalFragment.quitEditMode();
        } else {
            if (PlayBackFragment.CURRENT_PAGE_POSITION == 0) {
                multiPbDVRFragment.quitEditMode();
            } else {
                multiPbLocalFragment.quitEditMode();
            }
        }
    }

    /**
     * The receiver is registered before the sync broadcast is sent, so a quick done or fail reply
     * is not missed.
     */
    public void enterDVRFragment(){
        Log.d(TAG, "enterDVRFragment");
        registerDVRSyncReceiver();
        DVRStartSync();
    }

    /**
     * Skips the call when there is no DVR fragment, which lets DVRStartSync run in local-only
     * mode.
     */
    public void clearDVRFragment() {
        if (null != multiPbDVRFragment) {
            multiPbDVRFragment.clearDVRFragment();
        }
    }

    /**
     * Replaces any receiver already registered, so repeated enterDVRFragment calls leave exactly
     * one listening.
     */
    private void registerDVRSyncReceiver() {
        Log.d(TAG, "registerDVRSyncReceiver start");
        if (null != mDVRSyncReceiver) {
            unregisterDVRSyncReceiver();
        }

        mDVRSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "onReceive, action=" + action);
                // Done: marks the sync finished and successful, so refreshDVRFragment passes its
                // check and posts the page refresh.
                if ("jet.sync_done".equals(action))
                {
                    Log.i(TAG, "DVRSyncReceiver, onReceive, SYNC_DONE_ACTION, call refreshDVRFragment");
                    mDVRSyncState = DVR_SYNC_END;
                    mDVRSyncSuccess = true;
                    refreshDVRFragment();
                } else if ("jet.sync_fail".equals(action)) {
                    // Fail: the reason extra, or -1 when it is missing, goes to the empty-page
                    // text, and the callback is told the refresh failed.
                    int reason = intent.getIntExtra("reason", -1);
                    Log.i(TAG, "DVRSyncReceiver, onReceive, SYNC_FAIL_ACTION, reason:" + reason);
                    mDVRSyncState = DVR_SYNC_END;
                    mDVRSyncSuccess = false;
                    multiPbDVRFragment.setNoContentTxvVisibility(View.VISIBLE, reason);
                    mCallbackForPlayBackFragment.refreshDVRFragmentComplete(false);
                } else if ("jet.sync_busy".equals(action)) {
                    // Busy: only the empty-page text changes. The sync state stays as it was, so
                    // no refresh happens.
                    Log.i(TAG, "DVRSyncReceiver, onReceive, SYNC_BUSY_ACTION");
                    multiPbDVRFragment.setNoContentTxvVisibility(View.VISIBLE, 2);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("jet.sync_done");
        filter.addAction("jet.sync_fail");
        filter.addAction("jet.sync_busy");

        // Registration goes through ReceiverBroadcastController with the activity as context;
        // unregistration uses the same helper and context.
        ReceiverBroadcastController.registerReceiver(activity, mDVRSyncReceiver, filter);

        Log.d(TAG, "registerDVRSyncReceiver end");
    }

    /**
     * Does nothing when no receiver is registered. Nulling the field makes a second call do
     * nothing.
     */
    public void unregisterDVRSyncReceiver() {
        Log.d(TAG, "unregisterDVRSyncReceiver");
        if(null != mDVRSyncReceiver){
            ReceiverBroadcastController.unregisterReceiver(activity, mDVRSyncReceiver);
            mDVRSyncReceiver = null;
        }
    }

    /**
     * The grid-view calls need the fragments to exist, while the list-view variants below skip a
     * null fragment.
     */
    public void dvrFragmentGridViewEnterEditMode() {
        multiPbDVRFragment.gridViewEnterEditMode();
    }

    public void localFragmentGridViewEnterEditMode() {
        multiPbLocalFragment.gridViewEnterEditMode();
    }

    public void dvrFragmentListViewEnterEditMode() {
        if(null != multiPbDVRFragment)multiPbDVRFragment.listViewEnterEditMode();
    }

    public void localFragmentListViewEnterEditMode() {
        if(null != multiPbLocalFragment)multiPbLocalFragment.listViewEnterEditMode();
    }
    public OperationMode getDVRFragmentOperationMode() {
        return multiPbDVRFragment.getOperationMode();
    }

    public OperationMode getLocalFragmentOperationMode() {
        return multiPbLocalFragment.getOperationMode();
    }

    /**
     * Resets the state before clearing the DVR page and broadcasting the start request, so no
     * refresh can act on an old success while the new sync runs. Every dismissal of the delete and
     * move progress dialogs calls this.
     */
    private void DVRStartSync() {
        mDVRSyncState = DVR_SYNC_ONGOING;
        mDVRSyncSuccess = false;
        clearDVRFragment();
        Log.d(TAG, "DVRStartSync, send broadcast");
        ReceiverBroadcastController.sendBroadcast(activity, "com.privomex.jetcam2.startsync");
    }

    /**
     * On Wi-Fi loss, leaves edit mode and shows the empty-page text with reason -1.
     */
    public void wifiDisconnect() {
        multiPbDVRFragment.quitEditMode();
        multiPbDVRFragment.setNoContentTxvVisibility(View.VISIBLE, -1);
    }

    /**
     * Compares canonical paths, with a trailing separator added to the base. For folder /a/dl and
     * name ../x the file resolves to /a/x, which lacks the prefix /a/dl/, so it is rejected. The
     * separator also keeps /a/dl2/f from passing as inside /a/dl. Any IOException while resolving
     * counts as outside.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder, ".").getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies sourcePath into the current DVR filter's download folder under fileName, creating the
     * folder if needed, and leaves the source file in place. Opening the output stream truncates
     * an existing target. Failures are only printed, so the caller gets no result.
     */
    public void moveFileToGallery(Context context, String sourcePath, String fileName) {
        Log.d(TAG, "moveFileToGallery");
        Log.d(TAG, "moveFileToGallery, mMultiPbDVRFragmentViewFilter = " + mMultiPbDVRFragmentViewFilter);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            File sourceFile = new File(sourcePath);
            File folder = new File(StorageUtil.getDownloadPathByFilter(context, mMultiPbDVRFragmentViewFilter));
            if (!folder.exists()) {
                Log.d(TAG, "moveFileToGallery, dvr app folder not exist, doing mk = " + folder.mkdirs());
            }
            File targetFile = new File(StorageUtil.getDownloadPathByFilter(context, mMultiPbDVRFragmentViewFilter), fileName);
            if (!targetFile.exists()) {
                Log.d(TAG, "moveFileToGallery, createFile = " + targetFile.createNewFile() + ", targetFile = " + targetFile.getAbsolutePath());
            }
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(targetFile);
            inChannel = fis.getChannel();
            outChannel = fos.getChannel();
            inChannel.transferTo(0L, inChannel.size(), outChannel);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing a stream also closes its channel, so the isOpen checks skip a second close
            // of the channels.
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
                if (inChannel != null && inChannel.isOpen()) inChannel.close();
                if (outChannel != null && outChannel.isOpen()) outChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same copy as moveFileToGallery, into the same filter folder.
     */
    public void moveThumbnailFileToGallery(Context context, String sourcePath, String fileName) {
        Log.d(TAG, "moveThumbnailFileToGallery");
        Log.d(TAG, "moveThumbnailFileToGallery, mMultiPbDVRFragmentViewFilter = " + mMultiPbDVRFragmentViewFilter);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            File sourceFile = new File(sourcePath);
            File folder = new File(StorageUtil.getDownloadPathByFilter(context, mMultiPbDVRFragmentViewFilter));
            if (!folder.exists()) {
                Log.d(TAG, "moveThumbnailFileToGallery, dvr app folder not exist, doing mk = " + folder.mkdirs());
            }
            File targetFile = new File(StorageUtil.getDownloadPathByFilter(context, mMultiPbDVRFragmentViewFilter), fileName);
            if (!targetFile.exists()) {
                Log.d(TAG, "moveThumbnailFileToGallery, createFile = " + targetFile.createNewFile() + ", targetFile = " + targetFile.getAbsolutePath());
            }
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(targetFile);
            inChannel = fis.getChannel();
            outChannel = fos.getChannel();
            inChannel.transferTo(0L, inChannel.size(), outChannel);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
                if (inChannel != null && inChannel.isOpen()) inChannel.close();
                if (outChannel != null && outChannel.isOpen()) outChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the caller's thread: run() shows the progress dialog and sends the request for the
     * first file, and requestFinish sends the next one. Files are therefore moved one at a time
     * from the head of fileList. The bar's maximum is the starting list size.
     */
    public class MoveVideoToUserSaveDirThread implements Runnable, HttpRequestManager.requestCallback {
        private static final int MOVING_RETRY_DEFAULT_TIMES = 20;
        private static final int MOVING_RETRY_PERIOD = 500;
        private HttpRequestManager manager;
        private List<MultiPbDVRFileInfo> fileList;
        private ProgressDialog progressDialog;
        /**
         * Set by dismissal or failure; moveFile checks it before each request.
         */
        private boolean stop = false;
        /**
         * Retries left for the current file while the DVR answers that it is still busy; reset to
         * 20 after each success.
         */
        private int movingTryTimes = MOVING_RETRY_DEFAULT_TIMES;

        public MoveVideoToUserSaveDirThread(List<MultiPbDVRFileInfo> fileList) {
            this.fileList = fileList;
            this.manager = new HttpRequestManager(this);
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setMax(this.fileList.size());
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setTitle(activity.getApplicationContext().getString(R.string.dialog_moving_ongoing));
            // Every dismissal, whether after the last file, a failure or a network error, stops
            // the chain and starts a DVR sync so the DVR page reloads its list.
            this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    stop = true;
                    DVRStartSync();
                }
            });
        }

        @Override
        public void run() {
            Log.d(TAG, "MoveVideoToUserSaveDirThread, run");
            multiPbDVRFragment.quitEditMode();
            progressDialog.show();
            moveFile();
        }

        /**
         * Checks stop before each request, so a dismissed dialog ends the chain. An empty
         * responseIndex on the head file also ends the whole job.
         */
        private void moveFile() {
            if (stop) {
                Log.e(TAG, "MoveVideoToUserSaveDirThread, stop!");
                progressDialog.dismiss();
                return;
            }
            MultiPbDVRFileInfo f = fileList.get(0);
            Log.d(TAG, "MoveVideoToUserSaveDirThread, f.responseIndex:" + f.responseIndex + ", f.fileName:" + f.fileName);
            if (TextUtils.isEmpty(f.responseIndex)) {
                Log.e(TAG, "MoveVideoToUserSaveDirThread, f.responseIndex is invalid!!!");
                progressDialog.dismiss();
                return;
            }
            String httpRequest;
            // RY24 builds the request from directory and file name; other models build it from
            // responseIndex.
            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                httpRequest = HttpRequestPlayback.getMoveFileToSaveFolderUrlV2(f.dir, f.fileName);
            } else {
                httpRequest = HttpRequestPlayback.getMoveFileToSaveFolderUrl(f.responseIndex);
            }

            Log.d(TAG, "MoveVideoToUserSaveDirThread, httpRequest:" + httpRequest);
            manager.request(ACTION_MOVE_FILE_TO_SAVE_FOLDER, httpRequest);
        }

        @Override
        public void requestFinish(int action, String response) {
            // Result codes branch this way: 01 drops the head file and resets the retries; 00 and
            // 03 stop the job and show a cause dialog; 02 waits and repeats the request for the
            // same file.
            HttpResponsePlayback hrp = new HttpResponsePlayback(response);
            switch (action) {
                case ACTION_MOVE_FILE_TO_SAVE_FOLDER:
                    int id = fileList.get(0).id;
                    String result = hrp.getMoveFileToSaveFolderResult();
                    if ("01".equals(result)) {
                        Log.d(TAG, "MoveVideoToUserSaveDirThread, move file success");
                        MyToast.show(activity, activity.getString(R.string.dialog_moving_success));
                        fileList.remove(0);
                        movingTryTimes = MOVING_RETRY_DEFAULT_TIMES;
                    } else if ("00".equals(result)) {
                        Log.e(TAG, "MoveVideoToUserSaveDirThread, move file fail");
                        MyToast.show(activity, activity.getString(R.string.dialog_moving_failed));
                        stop = true;
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.dialog_moving_failed);
                        String error = hrp.getMoveFileToSaveFolderError();
                        String message = "";
                        // Error 01 maps to too-many-files for RY24 and to no-memory otherwise; 02
                        // names the head file in the already-exists text; 03 means too many files;
                        // anything else shows the cancel text.
                        if ("01".equals(error)) {
                            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24)
                                message = activity.getString(R.string.dialog_moving_failed_cause_file_too_many);
                            else
                                message = activity.getString(R.string.dialog_moving_failed_cause_no_memory);
                        } else if ("02".equals(error)) {
                            message = activity.getString(R.string.dialog_moving_failed_cause_file_already_exist);
                            message = message.replace("$1$", fileList.get(0).fileName);
                        } else if ("03".equals(error)) {
                            message = activity.getString(R.string.dialog_moving_failed_cause_file_too_many);
                        } else {
                            Log.e(TAG, "MoveVideoToUserSaveDirThread, requestFinish, unexpected error:" + error);
                            message = activity.getString(R.string.dialog_moving_cancel);
                        }
                        builder.setMessage(message);
                        builder.setPositiveButton(activity.getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return;
                    } else if ("02".equals(result)) {
                        Log.d(TAG, "MoveVideoToUserSaveDirThread, DVR is still moving previous file, retry after 500 ms");
                        // The budget allows 20 waits of 500 ms, about 10 seconds in all, and the
                        // 21st busy reply ends the job. Thread.sleep blocks whichever thread
                        // delivers this callback.
                        if (movingTryTimes == 0) {
                            MyToast.show(activity, activity.getString(R.string.dialog_moving_failed));
                            stop = true;
                            progressDialog.dismiss();
                            return;
                        } else {
                            movingTryTimes--;
                            try {
                                Thread.sleep(MOVING_RETRY_PERIOD);
                            } catch (InterruptedException e) {
                                Log.e(TAG, "MoveVideoToUserSaveDirThread, fail to sleep before retry");
                            }
                        }
                    }else if("03".equals(result)) {
                        // Same stop-and-explain path as result 00.
                        Log.e(TAG, "MoveVideoToUserSaveDirThread, DVR still moving previous file, retry after 500 ms");
                        stop = true;
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.dialog_moving_failed);
                        String error = hrp.getMoveFileToSaveFolderError();
                        String message = "";
                        if ("01".equals(error)) {
                            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24)
                                message = activity.getString(R.string.dialog_moving_failed_cause_file_too_many);
                            else
                                message = activity.getString(R.string.dialog_moving_failed_cause_no_memory);
                        } else if ("02".equals(error)) {
                            message = activity.getString(R.string.dialog_moving_failed_cause_file_already_exist);
                            message = message.replace("$1$", fileList.get(0).fileName);
                        } else if ("03".equals(error)) {
                            message = activity.getString(R.string.dialog_moving_failed_cause_file_too_many);
                        } else {
                            Log.e(TAG, "MoveVideoToUserSaveDirThread, requestFinish, unexpected error:" + error);
                            message = activity.getString(R.string.dialog_moving_cancel);
                        }
                        builder.setMessage(message);
                        builder.setPositiveButton(activity.getString(R.string.dvr_warning_dialog_ok_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return;
                    }

                    break;
            }

            // Reached after a success or a retry. With files left, the bar advances and the next
            // request goes out; otherwise the dialog is dismissed, which triggers the sync.
            if (fileList.size() > 0) {
                progressDialog.incrementProgressBy(1);
                moveFile();
            } else {
                progressDialog.dismiss();
            }
        }

        @Override
        public void requestFail(int action, String errMsg) {
            stop = true;
            Log.e(TAG, "MoveVideoToUserSaveDirThread, move file fail due to network error:" + errMsg);
            MyToast.show(activity.getApplicationContext(), "Network error, stop moving files!");
            progressDialog.dismiss();
        }
    }

    /**
     * Deletes DVR files one request at a time, using the same callback chain as the move job.
     */
    public class DeleteDVRFileThread implements Runnable, HttpRequestManager.requestCallback {
        private HttpRequestManager manager;
        private List<MultiPbDVRFileInfo> fileList;
        private ProgressDialog progressDialog;
        /**
         * Set on dismissal or network failure and checked before each request.
         */
        boolean stop = false;

        public DeleteDVRFileThread(List<MultiPbDVRFileInfo> fileList) {
            this.fileList = fileList;
            this.manager = new HttpRequestManager(this);
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setMax(this.fileList.size());
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setTitle(activity.getApplicationContext().getString(R.string.dialog_deleting));
            // As with moving, closing the dialog stops the chain and re-syncs the DVR list.
            this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    stop = true;
                    DVRStartSync();
                }
            });
        }

        @Override
        public void run() {
            Log.d(TAG, "DeleteDVRFileThread, run");
            multiPbDVRFragment.quitEditMode();
            progressDialog.show();
            deleteFile();
        }

        private void deleteFile() {
            if (stop) {
                Log.e(TAG, "DeleteDVRFileThread, stop!");
                progressDialog.dismiss();
                return;
            }
            MultiPbDVRFileInfo f = fileList.get(0);
            Log.d(TAG, "DeleteDVRFileThread, f.fileName:" + f.fileName);
            String httpRequest;

            // RY24 uses the V2 delete URL; both forms take the directory and file name.
            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                httpRequest = HttpRequestPlayback.getFileDeleteUrlV2(f.dir, f.fileName);
            } else {
                httpRequest = HttpRequestPlayback.getFileDeleteUrl(f.dir, f.fileName);
            }

            manager.request(ACTION_DELETE_FILE, httpRequest);
        }

        @Override
        public void requestFinish(int action, String response) {
            switch (action) {
                case ACTION_DELETE_FILE:
                    // The cache key is read and the head removed before the result is checked, so
                    // a file whose deletion failed is skipped, not retried. On success the DVR
                    // cache drops String.valueOf(id), which recycles that bitmap.
                    String deletedFilePath = String.valueOf(fileList.get(0).id);
                    fileList.remove(0);
                    HttpResponsePlayback hrp = new HttpResponsePlayback(response);
                    String result = hrp.getFileDeleteResult();
                    if (result.equals("01")) {
                        Log.d(TAG, "DeleteDVRFileThread, delete file success");
                        multiPbDVRFragment.getExistedLruCache().remove(deletedFilePath);
                    } else {
                        Log.d(TAG, "DeleteDVRFileThread, delete file fail");
                    }
                    break;
            }

            // Pauses 100 ms between delete requests.
            try {
                int sleepSeconds = 0;
                Log.d(TAG, "DeleteFileThread, sleep " + sleepSeconds + " seconds to do next deletion");
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e(TAG, "DeleteFileThread, fail to sleep " + 0 + " seconds");
            }

            // Progress counts handled files. When the list is empty the dialog is dismissed, which
            // starts a sync.
            if (fileList.size() > 0) {
                progressDialog.incrementProgressBy(1);
                deleteFile();
            } else {
                progressDialog.dismiss();
            }
        }

        @Override
        public void requestFail(int action, String errMsg) {
            stop = true;
            Log.e(TAG, "DeleteDVRFileThread, delete file fail due to network error:" + errMsg);
            MyToast.show(activity.getApplicationContext(), "Network error, stop deleting files!");
            progressDialog.dismiss();
        }
    }

    /**
     * Deletes phone files in one loop inside run(), with no network, and refreshes the local page
     * when its progress dialog closes.
     */
    public class DeleteLocalFileThread implements Runnable {
        private List<MultiPbDVRFileInfo> fileList;
        private ProgressDialog progressDialog;

        public DeleteLocalFileThread(List<MultiPbDVRFileInfo> fileList) {
            this.fileList = fileList;

            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setMax(this.fileList.size());
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setTitle(activity.getApplicationContext().getString(R.string.dialog_deleting));
            this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    multiPbLocalFragment.refreshPhotoWall();
                }
            });
        }

        @Override
        public void run() {
            Log.d(TAG, "DeleteLocalFileThread, run");
            multiPbLocalFragment.quitEditMode();
            progressDialog.show();
            deleteFile();
        }

        private void deleteFile() {
            // The folder is resolved once, from mMultiPbLocalFragmentViewFilter at deletion time.
            String localPath = StorageUtil.getDownloadPathByFilter(activity, mMultiPbLocalFragmentViewFilter);
            String path;
            // The do-while reads index 0 before testing the size, so the list must hold at least
            // one file.
            do {
                MultiPbDVRFileInfo f = fileList.get(0);
                String fileName = f.fileName;
                path = localPath + "/" + fileName;
                Log.d(TAG, "DeleteLocalFileThread, start deleting file:" + path);
                File file = new File(path);
                if (file.delete()) {
                    Log.d(TAG, "DeleteLocalFileThread, successfully delete file:" + path);
                    // Local cache entries are removed by file name, while the DVR cache is cleared
                    // by id.
                    multiPbLocalFragment.getExistedLruCache().remove(fileName);
                    if (f.type == 1) {
                        // A video's thumbnail has the same base name with .JPG: the last four
                        // characters are cut, so CLIP01.MP4 becomes CLIP01.JPG. A name shorter
                        // than four characters makes substring throw.
                        String thumbnailName = fileName.substring(0, fileName.length() - 4) + ".JPG";
                        String thumbnailPath = localPath + "/" + thumbnailName;
                        file = new File(thumbnailPath);
                        if (file.delete()) {
                            Log.d(TAG, "DeleteLocalFileThread, successfully delete file's thumbnail:" + thumbnailPath);
                        } else {
                            Log.e(TAG, "DeleteLocalFileThread, fail to delete file's thumbnail:" + thumbnailPath);
                        }
                    }
                } else {
                    Log.e(TAG, "DeleteLocalFileThread, fail to delete file:" + path);
                }
                // Progress advances whether or not the delete succeeded.
                progressDialog.incrementProgressBy(1);
                fileList.remove(0);
            } while (fileList.size() > 0);
            progressDialog.dismiss();
        }
    }

    /**
     * Downloads the list over FTP on its own thread. For each file it fetches sensor data first
     * and, after a successful video download, the thumbnail. Progress is shown in one ongoing
     * notification that the user can swipe away to stop.
     */
    public class DownloadThread implements Runnable, HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback, FTPManager.CallbackToReportDLProgress {

        /**
         * Set by the notification delete receiver and checked by the loop between files.
         */
        private boolean userDismissNotificationToStop = false;
        private List<MultiPbDVRFileInfo> fileList;
        private boolean downLoadVideo;
        private int totalDwCount;
        private int totalDwCountProgress;
        private int dwCount = 0;
        private int failCount = 0;
        private String downLoadPath;
        private MultiPbDVRFileInfo currentQueryingFileInfo;
        private Context context;
        private HttpRequestManager httpRequestManager;
        private DVRDatabaseManager dvrDatabaseManager;
        private FTPManager ftpManager;
        private NotificationManager notiManager;
        private NotificationCompat.Builder bu;
        private BroadcastReceiver receiver;

        public DownloadThread(List<MultiPbDVRFileInfo> fileList, boolean downLoadVideo) {
            this.context = activity.getApplicationContext();
            this.httpRequestManager = new HttpRequestManager(this);
            this.dvrDatabaseManager = new DVRDatabaseManager(context, this);
            this.fileList = fileList;
            this.downLoadVideo = downLoadVideo;
            // Fixed at construction; the progress maximum is this count times 100.
            this.totalDwCount = fileList.size();
            Log.d(TAG, "DownloadThread, totalDwCount=" + totalDwCount);
            this.totalDwCountProgress = 0;
            // The target folder is fixed by the DVR filter at construction time.
            this.downLoadPath = StorageUtil.getDownloadPathByFilter(context, mMultiPbDVRFragmentViewFilter);
            this.ftpManager = new FTPManager();

            this.notiManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from API 26; on older releases NotificationCompat
            // ignores the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "DownloadThread, api level >= 26");
                CharSequence appName = context.getResources().getString(R.string.channel_download_file);
                String description = context.getResources().getString(R.string.channel_download_file_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel chan = new NotificationChannel(CHANNEL_ID_DOWNLOAD_FILE, appName, importance);
                chan.setDescription(description);
                notiManager.createNotificationChannel(chan);
            }
            this.bu = new NotificationCompat.Builder(activity, CHANNEL_ID_DOWNLOAD_FILE);
            String notiMessage = activity.getResources().getString(R.string.gallery_download_notification_message).replace("$1$", String.valueOf(fileList.size()));
            this.bu.setContentTitle(activity.getApplicationContext().getString(R.string.gallery_download)).setContentText(notiMessage).setSmallIcon(R.drawable.ic_icon_dvr);
            // Dismissing the notification broadcasts ACTION_NOTIFICATION_DOWNLOAD_STOP, which
            // registerNotificationDeleteReceiver listens for. API 31 and later require a
            // mutability flag, here FLAG_IMMUTABLE.
            if(Build.VERSION.SDK_INT >= 31){//new for Android API 31
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_NOTIFICATION_DOWNLOAD_STOP), PendingIntent.FLAG_IMMUTABLE);
                this.bu.setDeleteIntent(pendingIntent);
            }else{
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_NOTIFICATION_DOWNLOAD_STOP), PendingIntent.FLAG_IMMUTABLE);
                this.bu.setDeleteIntent(pendingIntent);
            }
        }

        @Override
        public void run() {

            Log.d(TAG, "DownloadThread, run");
            // Counters are reset so that each run starts from zero.
            dwCount = 0;
            totalDwCountProgress = 0;
            failCount = 0;
            registerNotificationDeleteReceiver();
            // The maximum is totalDwCount × 100 and each handled file adds 100, so with 3 files
            // the bar spans 0 to 300.
            bu.setProgress(this.totalDwCount * 100, dwCount, false);
            bu.setOngoing(true);
            bu.setOnlyAlertOnce(true);
            notiManager.notify(NOTIFICATION_ID_DOWNLOAD, bu.build());
            // The stop flag is checked only between files; the receiver also tells FTPManager to
            // stop, so a running transfer can end early.
            do {
                if (userDismissNotificationToStop) {
                    Log.e(TAG, "DownloadThread, stop!!");
                    break;
                }
                // downloadFile receives this thread as its progress callback, so updateProgress
                // below drives the notification.
                boolean res = downloadFile(this);
                Log.d(TAG, "DownloadThread, run, res=" + res);

                if (res == false) {
                    failCount++;
                } else {
                    if (downLoadVideo)
                        downloadFileThumbnail();
                }
                // Sent after each file, success or not, so the local page picks up new files as
                // they arrive.
                ReceiverBroadcastController.sendBroadcast(context, ACTION_REFRESH_LOCAL_FRAGMENT);
                // The progress base moves by 100 for each handled file regardless of the result,
                // while dwCount counts successes and failCount failures.
                totalDwCountProgress += 100;
                fileList.remove(0);
                if (res) dwCount++;
            } while (fileList.size() > 0);
            DOWNLOADING_FILE_NAME = null;

            // After a normal finish, the ongoing notification is cancelled and replaced by a
            // dismissible summary with the success and failure counts in $1$ and $2$. After a user
            // stop, the receiver has already shown a toast instead.
            if (!userDismissNotificationToStop) {
                Log.d(TAG, "DownloadThread, finish");
                //do the last update
                unregisterNotificationDeleteReceiver();
                notiManager.cancel(NOTIFICATION_ID_DOWNLOAD);
                bu.setOngoing(false);
                bu.setOnlyAlertOnce(false);
                bu.setProgress(0, 0, false);
                String notiMessage = context.getString(R.string.download_progress).replace("$1$", String.valueOf(dwCount)).replace("$2$", String.valueOf(failCount));
                bu.setContentText(notiMessage);
                notiManager.notify(NOTIFICATION_ID_DOWNLOAD, bu.build());
            }
        }

        /**
         * Queries sensor data, publishes the name in DOWNLOADING_FILE_NAME and rejects names that
         * resolve outside the download folder, then hands the transfer to FTPManager.
         */
        private boolean downloadFile(FTPManager.CallbackToReportDLProgress callback) {
            MultiPbDVRFileInfo f = fileList.get(0);

            requestGSensorData(f);

            DOWNLOADING_FILE_NAME = f.fileName;

            // The remote path is the DVR directory path for f.dir followed by the file name.
            String remotePath = DVRDatabaseManager.getDirPath(f.dir) + f.fileName;

            Log.d(TAG, "downloadFile, downLoadPath:" + downLoadPath);
            File localFile = new File(downLoadPath, f.fileName);
            if (!isInsideFolder(downLoadPath, localFile)) {
                Log.e(TAG, "downloadFile, invalid file name:" + f.fileName);
                return false;
            }
            return ftpManager.downloadFile(remotePath, localFile, callback);
        }

        /**
         * The thumbnail name is derived as in DeleteLocalFileThread. The remote file comes from
         * the DVR thumbnail folder, and run() ignores the result.
         */
        private boolean downloadFileThumbnail() {
            MultiPbDVRFileInfo f = fileList.get(0);
            String thumbnailName = f.fileName.substring(0, f.fileName.length() - 4) + ".JPG";
            String remotePath = DVRDatabaseManager.getVideoThumbnailDirPath() + "/" + thumbnailName;
            File localFile = new File(downLoadPath, thumbnailName);
            if (!isInsideFolder(downLoadPath, localFile)) {
                Log.e(TAG, "downloadFileThumbnail, invalid file name:" + thumbnailName);
                return false;
            }
            return ftpManager.downloadFile(remotePath, localFile);
        }

        private void registerNotificationDeleteReceiver() {
            // On dismissal it sets the flag the loop checks, stops the FTP transfer and clears
            // DOWNLOADING_FILE_NAME. It then toasts the counts if fewer than all files succeeded,
            // and unregisters itself.
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    userDismissNotificationToStop = true;
                    Log.i(TAG, "DownloadThread, onReceive, notification is dismissed.");
                    ftpManager.setStopDownload(true);
                    DOWNLOADING_FILE_NAME = null;
                    if(dwCount < totalDwCount){
                        MyToast.show(context, context.getString(R.string.download_progress).replace("$1$", String.valueOf(dwCount)).replace("$2$", String.valueOf(failCount)));
                    }
                    unregisterNotificationDeleteReceiver();
                }
            };
            IntentFilter intentFilter = new IntentFilter(ACTION_NOTIFICATION_DOWNLOAD_STOP);
            ReceiverBroadcastController.registerReceiver(context, this.receiver, intentFilter);
        }

        /**
         * Does nothing before the receiver has been registered.
         */
        private void unregisterNotificationDeleteReceiver() {
            if (null != this.receiver) {
                ReceiverBroadcastController.unregisterReceiver(context, this.receiver);
            }
        }

        /**
         * Records the file in currentQueryingFileInfo before sending, because requestFinish passes
         * that field's file name to insertGSensorDataByHttpResponse. The Runnable runs directly on
         * the calling thread.
         */
        public void requestGSensorData(MultiPbDVRFileInfo f) {
            this.currentQueryingFileInfo = f;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "requestGSensorData");
                    httpRequestManager.request(ACTION_QUERY_G_SENSOR_DATA, HttpRequestPlayback.queryFileUdataInformationUrlv2(currentQueryingFileInfo.dir, currentQueryingFileInfo.fileName));
                }
            };

            r.run();
        }

        /**
         * Stores the raw response as sensor data for the file recorded in currentQueryingFileInfo.
         */
        public void requestFinish(int action, String response) {
            switch (action) {
                case ACTION_QUERY_G_SENSOR_DATA:
                    Log.e(TAG, "requestFinish, ACTION_QUERY_G_SENSOR_DATA, response:" + response);
                    dvrDatabaseManager.insertGSensorDataByHttpResponse(currentQueryingFileInfo.fileName, response);
                    break;
            }
        }

        /**
         * A sensor-data failure is only logged; the file download goes on.
         */
        public void requestFail(final int action, final String errMsg) {
            switch (action) {
                case ACTION_QUERY_G_SENSOR_DATA:
                    Log.e(TAG, "requestFail, ACTION_QUERY_G_SENSOR_DATA, errMsg:" + errMsg);
                    break;
            }
        }

        @Override
        public void updateProgress(int cur) {
            int max = totalDwCount * 100;

            cur += totalDwCountProgress;
            Log.d(TAG, "updateProgress, max=" + max + ", curProgress=" + cur);

            bu.setProgress(max, cur, false);
            notiManager.notify(NOTIFICATION_ID_DOWNLOAD, bu.build());
        }

        /**
         * This thread uses DVRDatabaseManager only to store sensor data, so these UpdateCallback
         * methods have no work.
         */
        public void UpdatePhotoCompleteOne(long id) {

        }

        public void UpdateVideoThumbnailCompleteOne(long id) {

        }
    }

    /**
     * FTP download that reports progress to a caller callback instead of a notification,
     * optionally into an emptied cache folder. It can be stopped by the
     * ACTION_TRIM_MODE_STOP_DOWNLOAD broadcast, and it fetches each thumbnail before its video.
     */
    public class TrimDownloadThread implements Runnable, HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback, FTPManager.CallbackToReportDLProgress {

        private boolean userDismissNotificationToStop = false;
        private List<MultiPbDVRFileInfo> fileList;
        private boolean downLoadVideo;
        private int totalDwCount;
        private int totalDwCountProgress;
        private int dwCount = 0;
        private int failCount = 0;
        private String downLoadPath;
        private MultiPbDVRFileInfo currentQueryingFileInfo;
        private Context context;
        private HttpRequestManager httpRequestManager;
        private DVRDatabaseManager dvrDatabaseManager;
        private FTPManager ftpManager;
        private NotificationManager notiManager;
        private NotificationCompat.Builder bu;
        private BroadcastReceiver receiver;
        private FTPManager.CallbackToReportDLProgress mCallback;
        private boolean mIsDownloadCache;

        private MultiPbDVRFileInfo multiPbDVRFileInfo;

        public TrimDownloadThread(List<MultiPbDVRFileInfo> fileList, boolean downLoadVideo, FTPManager.CallbackToReportDLProgress callback, boolean downLoadInCacheMode) {
            this.context = activity.getApplicationContext();
            this.httpRequestManager = new HttpRequestManager(this);
            this.dvrDatabaseManager = new DVRDatabaseManager(context, this);

            // Cleared at construction, so readers do not see the previous job's result before this
            // job finishes its first file.
            mProcessVideoSuccess = false;

            mCallback = callback;
            this.fileList = fileList;
            this.downLoadVideo = downLoadVideo;
            this.totalDwCount = fileList.size();
            Log.d(TAG, "TrimDownloadThread, totalDwCount=" + totalDwCount);
            this.totalDwCountProgress = 0;
            this.mIsDownloadCache = downLoadInCacheMode;

            // Cache mode: makes sure the cache folder exists and deletes every file already in it,
            // so only this download's files remain there.
            if (mIsDownloadCache) {
                this.downLoadPath = StorageUtil.getCachePathByFilter(context, 5);
                File tempFolder = new File(this.downLoadPath);
                if (!tempFolder.exists()) {
                    boolean res = tempFolder.mkdirs();
                    Log.d(TAG, "TrimDownloadThread, tempFolder = " + tempFolder + ", not exist, mkdis : " + res);
                }
                File[] filesInCache;
                if (tempFolder.isDirectory()) {
                    filesInCache = tempFolder.listFiles();

                    for (File file : filesInCache) {
                        Log.d(TAG, "TrimDownloadThread, file = " + file.getAbsolutePath());
                        boolean delete = file.delete();
                        Log.d(TAG, "delete = " + delete);
                    }
                }
            } else {
                // Normal mode: uses the filter's download folder, created if missing, and deletes
                // nothing.
                this.downLoadPath = StorageUtil.getDownloadPathByFilter(context, mMultiPbDVRFragmentViewFilter);

                File downLoadFolder = new File(this.downLoadPath);
                if (!downLoadFolder.exists()) {
                    boolean res = downLoadFolder.mkdirs();
                    Log.d(TAG, "TrimDownloadThread, is not cache, tempFolder = " + downLoadFolder + ", not exist, mkdis : " + res);
                }
            }

            Log.d(TAG, "TrimDownloadThread, downLoadPath=" + downLoadPath);

            this.ftpManager = new FTPManager();
        }

        @Override
        public void run() {
            Log.d(TAG, "TrimDownloadThread, run");
            registerReceiver();
            // The thumbnail comes first and its result is ignored. Only the video result sets
            // mProcessVideoSuccess and, on success, moves the progress base by 100, so after a
            // failed file the next file's progress starts from the same base.
            do {
                if (downLoadVideo) {
                    downloadFileThumbnail();
                }

                mProcessVideoSuccess = downloadFile();
                Log.d(TAG, "TrimDownloadThread, run, mProcessVideoSuccess=" + mProcessVideoSuccess);
                if (mProcessVideoSuccess) {

                    totalDwCountProgress += 100;
                }

                fileList.remove(0);
            } while (fileList.size() > 0);
            // Clears the shared name and stops listening for the stop broadcast.
            DOWNLOADING_FILE_NAME = null;
            unregisterNotificationDeleteReceiver();
        }

        private boolean downloadFile() {
            MultiPbDVRFileInfo f = fileList.get(0);

            requestGSensorData(f);

            DOWNLOADING_FILE_NAME = f.fileName;
            String remotePath;
            // RY24 takes the path from HttpRequestManager.getRY24Dir; other models join the
            // directory path and the file name.
            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24)
                remotePath = HttpRequestManager.getRY24Dir(f);
            else
                remotePath = DVRDatabaseManager.getDirPath(f.dir) + f.fileName;

            Log.d(TAG, "downloadFile, remotePath:" + remotePath);
            Log.d(TAG, "downloadFile, downLoadPath:" + downLoadPath);
            File localFile = new File(downLoadPath, f.fileName);
            if (!isInsideFolder(downLoadPath, localFile)) {
                Log.e(TAG, "downloadFile, invalid file name:" + f.fileName);
                return false;
            }
            // Passes this as the callback, so updateProgress forwards to mCallback.
            return ftpManager.downloadFile(remotePath, localFile, this);
        }

        private boolean downloadFileThumbnail() {
            MultiPbDVRFileInfo f = fileList.get(0);
            String thumbnailName = f.fileName.substring(0, f.fileName.length() - 4) + ".JPG";

            String remotePath = "";
            if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                // RY24 keeps rear and other thumbnails in separate folders. Names containing
                // either rear constant select the false variant; all others select the true one.
                if (f.fileName.contains(DVRService.DVR_RY24_NORMAL_VIDEO_REAR) || f.fileName.contains(DVRService.DVR_RY24_PARKING_VIDEO_REAR))
                    remotePath = DVRDatabaseManager.getRY24VideoThumbnailDirPath(false) + "/" + thumbnailName;
                else
                    remotePath = DVRDatabaseManager.getRY24VideoThumbnailDirPath(true) + "/" + thumbnailName;
            } else {
                remotePath = DVRDatabaseManager.getVideoThumbnailDirPath() + "/" + thumbnailName;
            }

            File localFile = null;

            // In cache mode the thumbnail name gets PlayBackFragment.mTrimFileTitle and an
            // underscore as a prefix: title T and CLIP01.MP4 give T_CLIP01.JPG. Otherwise it keeps
            // the bare thumbnail name.
            localFile = mIsDownloadCache ? new File(downLoadPath, PlayBackFragment.mTrimFileTitle + "_" + thumbnailName) : new File(downLoadPath, thumbnailName);
            if (!isInsideFolder(downLoadPath, localFile)) {
                Log.e(TAG, "downloadFileThumbnail, invalid file name:" + thumbnailName);
                return false;
            }
            Log.d(TAG, "downloadFileThumbnail, remotePath = " + remotePath);
            return ftpManager.downloadFile(remotePath, localFile);
        }

        public void requestGSensorData(MultiPbDVRFileInfo f) {
            this.currentQueryingFileInfo = f;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "requestGSensorData");
                    httpRequestManager.request(ACTION_QUERY_G_SENSOR_DATA, HttpRequestPlayback.queryFileUdataInformationUrlv2(currentQueryingFileInfo.dir, currentQueryingFileInfo.fileName));
                }
            };

            r.run();
        }

        public void requestFinish(int action, String response) {
            switch (action) {
                case ACTION_QUERY_G_SENSOR_DATA:
                    Log.e(TAG, "requestFinish, ACTION_QUERY_G_SENSOR_DATA, response:" + response);
                    dvrDatabaseManager.insertGSensorDataByHttpResponse(currentQueryingFileInfo.fileName, response);
                    break;
            }
        }

        public void requestFail(final int action, final String errMsg) {
            switch (action) {
                case ACTION_QUERY_G_SENSOR_DATA:
                    Log.e(TAG, "requestFail, ACTION_QUERY_G_SENSOR_DATA, errMsg:" + errMsg);
                    break;
            }
        }


        /**
         * Nulls the field, so the receiver's own call and the end of run() do not both unregister.
         */
        private void unregisterNotificationDeleteReceiver() {
            if (null != this.receiver) {
                ReceiverBroadcastController.unregisterReceiver(context, this.receiver);
                this.receiver = null;
            }
        }

        @Override
        public void updateProgress(int cur) {
            int max = totalDwCount * 100;
            cur += totalDwCountProgress;
            Log.d(TAG, "TrimDownloadThread, updateProgress, max=" + max + ", totalDwCountProgress = " + totalDwCountProgress + ", curProgress=" + cur);

            mCallback.updateProgress(cur);
        }

        private void registerReceiver() {
            // run() keeps no stop flag of its own, so ending early relies on FTPManager's stop
            // setting.
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopDownload();
                    unregisterNotificationDeleteReceiver();
                }
            };
            IntentFilter intentFilter = new IntentFilter(PlayBackFragment.ACTION_TRIM_MODE_STOP_DOWNLOAD);
            ReceiverBroadcastController.registerReceiver(context, this.receiver, intentFilter);
        }


        public void stopDownload() {
            Log.d(TAG, "ftp stop download");
            this.ftpManager.setStopDownload(true);
        }

        public void UpdatePhotoCompleteOne(long id) {

        }

        public void UpdateVideoThumbnailCompleteOne(long id) {

        }
    }

    /**
     * HTTP counterpart of DownloadThread, with the same per-file loop, counters and refresh
     * broadcast. Progress goes to the caller's callback through HttpDownloadManager, sensor-data
     * replies are only logged, and the stop broadcast is the trim-mode one.
     */
    public class HttpDownloadThread implements Runnable, HttpRequestManager.requestCallback, HttpDownloadManager.HttpDownloadProgressCallback, DVRDatabaseManager.UpdateCallback {

        private List<MultiPbDVRFileInfo> fileList;
        private boolean downLoadVideo;
        private int totalDwCount;
        private int totalDwCountProgress;
        private int dwCount = 0;
        private int failCount = 0;
        private String downLoadPath;
        private MultiPbDVRFileInfo currentQueryingFileInfo;
        private Context context;
        private HttpRequestManager httpRequestManager;
        private DVRDatabaseManager dvrDatabaseManager;
        private HttpDownloadManager mHttpDWManager;

        private BroadcastReceiver receiver;
        private HttpDownloadManager.HttpDownloadProgressCallback mCallback;

        public HttpDownloadThread(List<MultiPbDVRFileInfo> fileList, boolean downLoadVideo, HttpDownloadManager.HttpDownloadProgressCallback callback, boolean downLoadInCacheMode) {
            this.context = activity.getApplicationContext();
            this.httpRequestManager = new HttpRequestManager(this);
            this.mHttpDWManager = new HttpDownloadManager();
            this.dvrDatabaseManager = new DVRDatabaseManager(context, this);
            this.fileList = fileList;
            this.mCallback = callback;
            this.downLoadVideo = downLoadVideo;
            this.totalDwCount = fileList.size();
            Log.d(TAG, "HttpDownloadThread, totalDwCount=" + totalDwCount);
            this.totalDwCountProgress = 0;

            // Cache mode empties the cache folder first; otherwise files go to the filter's
            // download folder, which is not created here.
            if (downLoadInCacheMode) {
                this.downLoadPath = StorageUtil.getCachePathByFilter(context, 5);
                File tempFolder = new File(this.downLoadPath);
                if (!tempFolder.exists()) {
                    boolean res = tempFolder.mkdirs();
                    Log.d(TAG, "HttpDownloadThread, tempFolder = " + tempFolder + ", not exist, mkdis : " + res);
                }
                File[] filesInCache;
                if (tempFolder.isDirectory()) {
                    filesInCache = tempFolder.listFiles();

                    for (File file : filesInCache) {
                        Log.d(TAG, "HttpDownloadThread, file = " + file.getAbsolutePath());
                        boolean delete = file.delete();
                        Log.d(TAG, "delete = " + delete);
                    }
                }
            } else {
                this.downLoadPath = StorageUtil.getDownloadPathByFilter(context, mMultiPbDVRFragmentViewFilter);
            }
        }

        @Override
        public void run() {

            dwCount = 0;
            totalDwCountProgress = 0;
            failCount = 0;
            // Registered before the loop, so a stop broadcast during the first file is caught.
            registerReceiver();
            boolean res = false;
            do {
                res = downloadFile(this);
                Log.d(TAG, "DownloadThread, run, res=" + res);

                if (res == false) {
                    failCount++;
                } else {

                    if (downLoadVideo)
                        downloadFileThumbnail();

                }
                ReceiverBroadcastController.sendBroadcast(context, ACTION_REFRESH_LOCAL_FRAGMENT);
                // As in DownloadThread, the base grows by 100 per handled file, and the counters
                // split successes from failures.
                totalDwCountProgress += 100;
                fileList.remove(0);
                if (res) dwCount++;
            } while (fileList.size() > 0);
            DOWNLOADING_FILE_NAME = null;
            unregisterNotificationDeleteReceiver();
        }

        private boolean downloadFile(HttpDownloadManager.HttpDownloadProgressCallback callback) {
            MultiPbDVRFileInfo f = fileList.get(0);

            requestGSensorData(f);

            DOWNLOADING_FILE_NAME = f.fileName;

            // HttpRequestManager builds the download URL from the directory and file name.
            String remotePath = HttpRequestManager.getRY24HttpDownloadFromFileName(f.dir, f.fileName);

            Log.d(TAG, "downloadFile, remotePath:" + remotePath);
            Log.d(TAG, "downloadFile, downLoadPath:" + downLoadPath);
            File localFile = new File(downLoadPath, f.fileName);
            if (!isInsideFolder(downLoadPath, localFile)) {
                Log.e(TAG, "downloadFile, invalid file name:" + f.fileName);
                return false;
            }
            // The transfer reports to mCallback, the callback given to the constructor.
            return mHttpDWManager.downloadFile(remotePath, localFile, mCallback);
        }

        private boolean downloadFileThumbnail() {
            MultiPbDVRFileInfo f = fileList.get(0);
            String thumbnailName = f.fileName.substring(0, f.fileName.length() - 4) + ".JPG";
            String remotePath = DVRDatabaseManager.getVideoThumbnailDirPath() + "/" + thumbnailName;
            File localFile = new File(downLoadPath, thumbnailName);
            if (!isInsideFolder(downLoadPath, localFile)) {
                Log.e(TAG, "downloadFileThumbnail, invalid file name:" + thumbnailName);
                return false;
            }
            // DVRDatabaseManager fetches the thumbnail over HTTP by the video's file name and
            // writes it to localFile.
            return dvrDatabaseManager.downloadVideoThumbnailToCacheByHttp(f.fileName, localFile);
        }

        public void requestGSensorData(MultiPbDVRFileInfo f) {
            this.currentQueryingFileInfo = f;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "requestGSensorData");
                    httpRequestManager.request(ACTION_QUERY_G_SENSOR_DATA, HttpRequestPlayback.queryFileUdataInformationUrlv2(currentQueryingFileInfo.dir, currentQueryingFileInfo.fileName));
                }
            };

            r.run();
        }

        /**
         * Only logs; this thread stores no sensor data.
         */
        public void requestFinish(int action, String response) {
            switch (action) {
                case ACTION_QUERY_G_SENSOR_DATA:
                    Log.e(TAG, "requestFinish, ACTION_QUERY_G_SENSOR_DATA, response:" + response);
                    break;
            }
        }

        public void requestFail(final int action, final String errMsg) {
        }

        @Override
        public void updateProgress(int cur) {
            // Computes the offset progress for the log only; progress reaches the caller through
            // mCallback.
            int max = totalDwCount * 100;
            cur += totalDwCountProgress;
            Log.d(TAG, "updateProgress, max=" + max + ", curProgress=" + cur);
        }

        /**
         * Sets HttpDownloadManager's stop flag; run() keeps no flag of its own.
         */
        public void stopDownload() {
            Log.d(TAG, "ftp stop download");
            this.mHttpDWManager.setStopDownload(true);
        }

        public void UpdatePhotoCompleteOne(long id) {

        }

        public void UpdateVideoThumbnailCompleteOne(long id) {

        }

        private void registerReceiver() {
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopDownload();
                    unregisterNotificationDeleteReceiver();
                }
            };
            IntentFilter intentFilter = new IntentFilter(PlayBackFragment.ACTION_TRIM_MODE_STOP_DOWNLOAD);
            ReceiverBroadcastController.registerReceiver(context, this.receiver, intentFilter);
        }

        private void unregisterNotificationDeleteReceiver() {
            if (null != this.receiver) {
                ReceiverBroadcastController.unregisterReceiver(context, this.receiver);
                this.receiver = null;
            }
        }
    }

    /**
     * run() only posts the UI work to a Handler. The no-argument Handler constructor binds it to
     * the Looper of the thread that built this object, so the refresh runs after the current
     * callback on that thread returns.
     */
    class RefreshDVRFragmentThread implements Runnable {
        private Handler handler = new Handler();
        public RefreshDVRFragmentThread() {
        }
        @Override
        public void run() {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Reloads the list, leaves edit mode, hides the edit bar for page 0 and
                    // reports success.
                    multiPbDVRFragment.refreshPhotoWall();
                    multiPbDVRFragment.quitEditMode();
                    multiPbView.setEditLayoutVisible(View.GONE, 0);
                    mCallbackForPlayBackFragment.refreshDVRFragmentComplete(true);
                }
            };
            handler.post(r); // add runnable into message Queue
        }
    }

    /**
     * Same posting pattern for the local page; it hides the edit bar for page 1.
     */
    class RefreshLocalFragmentThread implements Runnable {
        private Handler handler = new Handler();

        public RefreshLocalFragmentThread() {
        }

        @Override
        public void run() {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    multiPbLocalFragment.refreshPhotoWall();
                    multiPbLocalFragment.quitEditMode();
                    multiPbView.setEditLayoutVisible(View.GONE, 1);
                    mCallbackForPlayBackFragment.refreshLocalFragmentComplete();
                }
            };
            handler.post(r); // add runnable into message Queue
        }
    }

    /**
     * Receives refresh results: refreshDVRFragmentComplete gets true after a posted DVR refresh
     * and false when the sync fails, and refreshLocalFragmentComplete follows each posted local
     * refresh.
     */
    public interface Callback {
        void refreshDVRFragmentComplete(boolean success);

        void refreshLocalFragmentComplete();
    }
}
