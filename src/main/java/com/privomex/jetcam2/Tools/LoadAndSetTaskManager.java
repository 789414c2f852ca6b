/*
 * Runs bitmap load tasks one at a time. New requests go into a LoadBitmapQueue, and the single
 * current-task slot decides whether the next one may start. The task callback clears the slot when
 * a task finishes and pulls the next task, while retries skip the queue through the second
 * startTask overload. Every request tags its ImageView with the requested file info, which tasks
 * compare against to skip stale views. clearTaskList drops queued work and cancels the running
 * task.
 */
package com.privomex.jetcam2.Tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.privomex.jetcam2.NewView.LoadBitmapQueue;
import com.privomex.jetcam2.NewView.MultiPbDVRFileInfo;

public class LoadAndSetTaskManager {

    private String TAG = this.getClass().getSimpleName();

    private Context context;
    /**
     * The running task, or null when idle; executeNextTask starts something only while this is
     * null.
     */
    private LoadAndSetBitmapTask mLoadAndSetBitmapTask;
    private LoadBitmapQueue<LoadAndSetBitmapTask> mLoadAndSetBitmapTaskList;

    public interface LoadTaskCallback {
        void isLoading(boolean is);
    };
    private LoadTaskCallback mLoadingCallback;

    private LoadAndSetBitmapTask.TaskCallback taskCallback = new LoadAndSetBitmapTask.TaskCallback() {
        @Override
        public void currentTaskFinish() {
            // Must be cleared first, or executeNextTask would see a busy slot and start nothing.
            mLoadAndSetBitmapTask = null;
            executeNextTask();
        }

        @Override
        public void retryTask(MultiPbDVRFileInfo fileInfo, ImageView imageView, int tryResetDvrTimes, boolean isRY24PhotoReal) {
            // A retry bypasses the queue and takes the current slot directly. Queued tasks wait
            // until its retry chain finishes. If the view was meanwhile requested for another
            // file, the retry is dropped and the queue moves on.
            if (imageView.getTag() != fileInfo) {
                mLoadAndSetBitmapTask = null;
                executeNextTask();
                return;
            }
            startTask(fileInfo, imageView, tryResetDvrTimes, isRY24PhotoReal);
        }

        @Override
        public void clearTaskList() {

        }

        @Override
        public void isLoading(boolean is) {
            if (mLoadingCallback != null) {
                mLoadingCallback.isLoading(is);
            }
        }
    };

    public void setLoadingListener(LoadTaskCallback callback) {
        mLoadingCallback = callback;
    }

    public LoadAndSetTaskManager(Context ctx) {
        this.context =ctx;
        mLoadAndSetBitmapTaskList = new LoadBitmapQueue<>();
    }

    /**
     * Tagging the view on every request makes the latest request for a view win, which the tasks
     * check before setting a bitmap.
     */
    public void startTask(MultiPbDVRFileInfo fileInfo, ImageView imageView, boolean isRealPhoto) {
        Log.d(TAG, "startTask");
        LoadAndSetBitmapTask apt = new LoadAndSetBitmapTask(fileInfo, imageView, context, taskCallback, isRealPhoto);
        mLoadAndSetBitmapTaskList.offer(apt);
        imageView.setTag(fileInfo);

        executeNextTask();
    }

    /**
     * Takes the current slot without queueing or checking it, because retryTask calls this only in
     * place of the task that just failed.
     */
    public void startTask(MultiPbDVRFileInfo fileInfo, ImageView imageView, int tryResetDvrTimes, boolean isRY24PhotoReal) {
        Log.d(TAG, "startTask");
        mLoadAndSetBitmapTask = new LoadAndSetBitmapTask(fileInfo, imageView, tryResetDvrTimes, context, taskCallback, isRY24PhotoReal);
        imageView.setTag(fileInfo);
        mLoadAndSetBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void executeNextTask() {
        if (mLoadAndSetBitmapTaskList != null && mLoadAndSetBitmapTaskList.size() > 0) {
            Log.d(TAG, "executeNextTask");
            if (mLoadAndSetBitmapTask == null) {
                Log.d(TAG, "executeNextTask, poll a task to execute");
                mLoadAndSetBitmapTask = mLoadAndSetBitmapTaskList.poll();
                mLoadAndSetBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.w(TAG, "executeNextTask, mLoadAndSetBitmapTask is not null~");
            }
        } else {
            Log.d(TAG, "executeNextTask, no task");
            // An empty queue leaves the manager idle.
            mLoadAndSetBitmapTask = null;
        }
    }

    public void clearTaskList(){
        Log.d(TAG, "clearTaskList");
        if (mLoadAndSetBitmapTaskList != null && mLoadAndSetBitmapTaskList.size() > 0) {
            Log.d(TAG,"clearTaskList,  size=" + mLoadAndSetBitmapTaskList.size());
            mLoadAndSetBitmapTaskList.clear();
        }

        if (mLoadAndSetBitmapTask != null){
            // A cancelled AsyncTask skips onPostExecute, so it never reports currentTaskFinish,
            // and the slot is cleared here instead.
            boolean result = mLoadAndSetBitmapTask.cancel(true);
            Log.d(TAG,"clearTaskList cancel mLoadAndSetBitmapTask, res=" + result);
            mLoadAndSetBitmapTask = null;
        }

    }

}
