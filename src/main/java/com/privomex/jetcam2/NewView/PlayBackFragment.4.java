package com.privomex.jetcam2.NewView;

import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.LoadAndSetTaskManager;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.MultiPbView;

/**
 * Playback screen for DVR files: a file list beside a player that shows either a video stream or a
 * photo. It also serves as the callback target for the presenters, HTTP requests and database
 * updates.
 */
public class PlayBackFragment extends Fragment implements MultiPbView, FragmentLifecycle, MultiPbDVRFragmentPresenter.Callback, MultiPbLocalFragmentPresenter.Callback, MultiPbPresenter.Callback, HttpRequestManager.requestCallback, DVRDatabaseManager.UpdateCallback {

    //view
    private LinearLayout mVideoOperateLayout;
    private ListView mFileListView;
    private LinearLayout mPagerLayout;
    private VideoPlayingView mVideoPlayingView;
    private ImageView mShowPhoto;
    private RelativeLayout mLoadingLayout;
    private RelativeLayout mGsensorMeterBg;
    private ImageView mGsensorMeterPoint;
    private ImageView mShutter;

    private SeekBar mSeekBar;
    private SeekBar mLandScapeSeekBar;

    private ImageView mRewind;
    private ImageView mRewind10s;
    private ImageView mPause;
    private ImageView mForward10s;
    private ImageView mForward;

    private int mMode;

    /**
     * Index of the playing file in the DVR list adapter. Rewind and forward read the neighbour at
     * this index minus or plus one, then move it by one.
     */
    private int mFilePosition = 0;

    private MultiPbDVRFileInfo mCurrentPlayingFileInfo;

    //presenter
    private MultiPbPresenter mMultiPbPresenter;

    private ShowLoadingViewHandler mShowLoadingViewHandler;

    private ObjectAnimator mAnimator;

    /**
     * These fields record the URL and position to restore around a configuration change. Each time
     * a new file starts, the position is set back to 0 so an old offset is never applied to it.
     */
    private String mLastUrlBeforeOnConfigurationChanged;
    private int mLastPosBeforeOnConfigurationChanged = 0;
    private boolean mLastPosBeforeOnConfigurationChangedRecorded = false;
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    private MultiPbDVRFileInfo mTrimDVRFileInfo;
    private String mTrimVideoUrl;
    private String mTrimViewLastUrlBeforeOnConfigurationChanged;

    /**
     * Time of the last accepted list click, used for the 1000 ms debounce below.
     */
    private long mFileListLastClickTime = 0L;

    @Override
    public void beListModeAndPlayingVideo(MultiPbDVRFileInfo dvrFileInfo, int filePosition, boolean showPreviousBtn, boolean showNextBtn) {
        Log.e("Android_14", "beListModeAndPlayingVideo");
        //修改为列表模式，开始播放视频，视频资源为position位置对应的文件
        mCurrentPlayingFileInfo = dvrFileInfo;

        // 1 marks list mode, per the comment above.
        mMode = 1;

        mPagerLayout.setVisibility(View.GONE);
        mFileListView.setVisibility(View.VISIBLE);
        mVideoPlayingView.setVisibility(View.VISIBLE);
        mSeekBar.setVisibility(View.VISIBLE);
        mVideoOperateLayout.setVisibility(View.VISIBLE);
        enableBtnMore(false);

        MainActivity.setBackArrowVisible(true);

        mFilePosition = filePosition;

        //listView点击刷新后重设position落点
        final MultiPbPhotoWallListAdapterNew adapter = mMultiPbPresenter.getDVRListAdapter();
        // The highlight is set before the adapter is attached, so the first draw already marks the
        // playing row. setSelection then scrolls that row into view.
        adapter.setItemClickPosition(mFilePosition);

        mFileListView.setAdapter(adapter);

        mFileListView.setSelection(mFilePosition);

        String url = mMultiPbPresenter.getRtspUrl();

        Log.d("PlayBackFragment", "beListModeAndPlayingVideo, rtspUrl=" + url);


        // A new file starts from offset 0, so a later configuration change cannot resume the
        // previous file's position.
        mLastUrlBeforeOnConfigurationChanged = url;
        mTrimViewLastUrlBeforeOnConfigurationChanged = url;
        mLastPosBeforeOnConfigurationChanged = 0;

        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }

        // Playback is gated on model and mode. RY24 plays only in mode "01" and other models only
        // in "03". In any other mode a toast is shown and nothing starts.
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24){
            if (DVRService.CURRENT_DVR_MODE.equals("01")) {
                // Filter 3 is the photo view (see the click handler below). RY24 photos are loaded
                // by a task manager, which reports its loading state through the callback.
                if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                    LoadAndSetTaskManager loadAndSetTaskManager = new LoadAndSetTaskManager(getContext().getApplicationContext());
                    loadAndSetTaskManager.setLoadingListener(new LoadAndSetTaskManager.LoadTaskCallback() {
                        @Override
                        public void isLoading(boolean isLoading) {
                            // The loading state is posted to the UI thread before the loading
                            // layout is touched.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isLoading) {
                                        mLoadingLayout.setVisibility(View.VISIBLE);
                                    }else {
                                        mLoadingLayout.setVisibility(View.GONE);
                                    }
                                }
                            });

                        }
                    });
                    loadAndSetTaskManager.startTask(mCurrentPlayingFileInfo, mShowPhoto,true);
                    setPhotoVisibility(true);
                    mSeekBar.setVisibility(View.GONE);
                    mShutter.setVisibility(View.GONE);
                    mGsensorMeterBg.setVisibility(View.GONE);
                    mGsensorMeterPoint.setVisibility(View.GONE);
                    mVideoPlayingView.setClickable(false);

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    // The trim fields always follow the video that is actually playing.
                    mTrimVideoUrl = url;
                    mTrimDVRFileInfo = dvrFileInfo;
                    Log.d("PlayBackFragment", "beListModeAndPlayingVideo, filename = " + mTrimDVRFileInfo.fileName);

                    // The screen is locked, then the loading message is sent, before the play flow
                    // starts.
                    lockScreen();
                    mShowLoadingViewHandler.sendEmptyMessage(0);
                    mShutter.setVisibility(View.VISIBLE);
                    RY24PlayVideoFlow(url);
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
            }
        }else {
            if (DVRService.CURRENT_DVR_MODE.equals("03")) {
                if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                    // For other models, the photo bitmap comes straight from the presenter.
                    Bitmap bitmap = mMultiPbPresenter.getPhotoBitmap(mCurrentPlayingFileInfo);
                    mShowPhoto.setImageBitmap(bitmap);

                    setPhotoVisibility(true);
                    mSeekBar.setVisibility(View.GONE);
                    mShutter.setVisibility(View.GONE);
                    mGsensorMeterBg.setVisibility(View.GONE);
                    mGsensorMeterPoint.setVisibility(View.GONE);
                    mVideoPlayingView.setClickable(false);

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    mTrimVideoUrl = url;
                    mTrimDVRFileInfo = dvrFileInfo;
                    Log.d("PlayBackFragment", "beListModeAndPlayingVideo, filename = " + mTrimDVRFileInfo.fileName);

                    lockScreen();
                    mShowLoadingViewHandler.sendEmptyMessage(0);
                    mShutter.setVisibility(View.VISIBLE);
                    RR00PlayVideoFlow(url);
                }
            } else {
                MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
            }
        }

        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position1, long l) {

                // A click is accepted only if it comes more than 1000 ms after the last accepted
                // one. The timestamp moves only on accepted clicks. Example: accepted at 5000; a
                // click at 5800 is dropped; a click at 6001 is accepted.
                long current = System.currentTimeMillis();
                if (current - mFileListLastClickTime > 1000) {
                    mFileListLastClickTime = current;
                    Log.d("PlayBackFragment", "do click");
                    // The file comes from the row view's tag, while position1 becomes the new list
                    // index.
                    MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) view.getTag();

                    mCurrentPlayingFileInfo = fileInfo;
                    mFilePosition = position1;
                    adapter.setItemClickPosition(position1);

                    mForward.setVisibility(View.INVISIBLE);
                    mRewind.setVisibility(View.INVISIBLE);

                    if (mFilePosition == 0) {
                        mRewind.setVisibility(View.INVISIBLE);
                    }
                    if (mFilePosition == mFileListView.getAdapter().getCount() - 1) {
                        mForward.setVisibility(View.INVISIBLE);
                    }

                    String url;
                    // Each model has its own builder for the RTSP URL.
                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {

                        url = HttpRequestManager.getRY24RtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                    } else {
                        url = HttpRequestManager.getRtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                    }
                    mTrimDVRFileInfo = fileInfo;
                    mLastUrlBeforeOnConfigurationChanged = url;
                    mLastPosBeforeOnConfigurationChanged = 0;

                    mTrimVideoUrl = url;

                    Log.d("PlayBackFragment", "mFileListView, click pos:" + position1 + ", play video:" + url);

                    if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                        if (DVRService.CURRENT_DVR_MODE.equals("01")) {

                            if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                                int id = fileInfo.id;

                                LoadAndSetTaskManager loadAndSetTaskManager = new LoadAndSetTaskManager(getContext().getApplicationContext());
                                loadAndSetTaskManager.setLoadingListener(new LoadAndSetTaskManager.LoadTaskCallback() {
                                    @Override
                                    public void isLoading(boolean isLoading) {

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isLoading) {
                                                    mLoadingLayout.setVisibility(View.VISIBLE);
                                                }else {
                                                    mLoadingLayout.setVisibility(View.GONE);
                                                }
                                            }
                                        });

                                    }
                                });

                                loadAndSetTaskManager.startTask(mCurrentPlayingFileInfo, mShowPhoto,true);
                                setPhotoVisibility(true);
                                mSeekBar.setVisibility(View.GONE);
                                mShutter.setVisibility(View.GONE);
                                mGsensorMeterBg.setVisibility(View.GONE);
                                mGsensorMeterPoint.setVisibility(View.GONE);
                                mVideoPlayingView.setClickable(false);
                            } else {

                                mShowLoadingViewHandler.sendEmptyMessage(0);
                                mShutter.setVisibility(View.GONE);
                                mGsensorMeterBg.setVisibility(View.INVISIBLE);
                                mGsensorMeterPoint.setVisibility(View.INVISIBLE);

                                // The recorded-position flag is cleared so capture starts fresh
                                // for the newly clicked file.
                                mLastPosBeforeOnConfigurationChangedRecorded = false;

                                mLastPosBeforeOnConfigurationChanged = 0;
                                mVideoPlayingView.setVisibility(View.VISIBLE);
                                RY24PlayVideoFlow(url);
                            }

                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        } else {
                            MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                        }
                    } else {
                        if (DVRService.CURRENT_DVR_MODE.equals("03")) {

                            if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                                int id = fileInfo.id;
                                Bitmap bitmap = mMultiPbPresenter.getPhotoBitmap(fileInfo);
                                mShowPhoto.setImageBitmap(bitmap);

                                setPhotoVisibility(true);
                                mSeekBar.setVisibility(View.GONE);
                                mShutter.setVisibility(View.GONE);
                                mGsensorMeterBg.setVisibility(View.GONE);
                                mGsensorMeterPoint.setVisibility(View.GONE);
                                mVideoPlayingView.setClickable(false);
                            } else {

                                mShowLoadingViewHandler.sendEmptyMessage(0);
                                mShutter.setVisibility(View.GONE);
                                mGsensorMeterBg.setVisibility(View.INVISIBLE);
                                mGsensorMeterPoint.setVisibility(View.INVISIBLE);

                                lockScreen();

                                RR00PlayVideoFlow(url);
                            }

                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        } else {
                            MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                        }
                    }
                } else {
                    Log.d("PlayBackFragment", "click to fast!!!!!!!!!!!!");
                }
            }
        });

        // Tapping the player does nothing in photo view. In video view it shows the control bar
        // with an icon that matches the current play state.
        mVideoPlayingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMultiPbPresenter.mMultiPbDVRFragmentViewFilter == 3) {
                    //photo : donothing
                } else {
                    showPlayBackControlBar(true);
                    if (mVideoPlayingView.isPlaying()) {
                        mPause.setImageResource(R.drawable.ic_icon_pause_control_bar);
                    } else {
                        mPause.setImageResource(R.drawable.ic_icon_play_new);
                    }


                    // Removing message 2 before re-sending it restarts the 2000 ms delay on every
                    // tap instead of queueing duplicates. The button handlers below do the same.
                    mShowLoadingViewHandler.removeMessages(2);
                    mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000);

                    // The landscape seek bar appears if either the live configuration or
                    // mOrientation says landscape. It has its own message 3, re-armed at 3000 ms.
                    if ((getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            || mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mLandScapeSeekBar.setVisibility(View.VISIBLE);

                        mShowLoadingViewHandler.removeMessages(3);
                        mShowLoadingViewHandler.sendEmptyMessageDelayed(3, 3000);
                    }
                }
            }
        });

        mRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PlayBackFragment", "mRewind");

                mShowLoadingViewHandler.removeMessages(2);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000);

                // Requires mFilePosition > 0. The previous item is read before the index is
                // decremented.
                MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getDVRListAdapter().getItem(mFilePosition - 1);
                mCurrentPlayingFileInfo = fileInfo;
                String url;
                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    url = HttpRequestManager.getRY24RtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                } else {
                    url = HttpRequestManager.getRtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                }
                // As with a list click, the remembered URL switches to the new file, the offset
                // and seek bar go back to 0, and the trim fields follow.
                mLastUrlBeforeOnConfigurationChanged = url;
                mTrimViewLastUrlBeforeOnConfigurationChanged = url;
                mLastPosBeforeOnConfigurationChanged = 0;
                if (mSeekBar != null) {
                    mSeekBar.setProgress(0);
                }

                mTrimVideoUrl = url;
                mTrimDVRFileInfo = mCurrentPlayingFileInfo;
                mFilePosition--;
                adapter.setItemClickPosition(mFilePosition);

                mForward.setVisibility(View.INVISIBLE);
                // Rewind hides only at index 0.
                if (mFilePosition == 0) {
                    mRewind.setVisibility(View.INVISIBLE);
                }

                Log.d("PlayBackFragment", "play previous video:" + url);
                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    if (DVRService.CURRENT_DVR_MODE.equals("01")) {

                        lockScreen();
                        mGsensorMeterBg.setVisibility(View.INVISIBLE);
                        mGsensorMeterPoint.setVisibility(View.INVISIBLE);
                        mShowLoadingViewHandler.sendEmptyMessage(0);
                        RY24PlayVideoFlow(url);
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                    }
                } else {
                    // In this branch the player is stopped and restarted directly, G-sensor data
                    // is requested, and the seek bar is set to 0.
                    if (DVRService.CURRENT_DVR_MODE.equals("03")) {
                        lockScreen();
                        mShowLoadingViewHandler.sendEmptyMessage(0);
                        mVideoPlayingView.stopPlaying();
                        mVideoPlayingView.startPlaying(url);
                        requestGSensorData();
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        updateSeekBar(0);

                    } else {
                        MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                    }
                }
            }
        });

        mRewind10s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(2);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000);

                mVideoPlayingView.rewind10s();
            }
        });


        mPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(2);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000);

                // A true result is treated as paused: the play icon is shown, the shutter is
                // hidden and the animator is paused. False restores the pause icon and the shutter
                // and resumes the animator.
                if (mVideoPlayingView.pauseOrContinuePlaying()) {
                    mPause.setImageResource(R.drawable.ic_icon_play_new);
                    mShutter.setVisibility(View.GONE);

                    // mAnimator may still be null here, so it is checked before use.
                    if (mAnimator != null) {
                        mAnimator.pause();
                    }
                } else {
                    mPause.setImageResource(R.drawable.ic_icon_pause_control_bar);
                    mShutter.setVisibility(View.VISIBLE);

                    if (mAnimator != null) {
                        mAnimator.resume();
                    }
                }

                // After the toggle, the seek bar is synced to the player's current position.
                updateSeekBar(mVideoPlayingView.getCurrentPosition());
            }
        });
        mForward10s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(2);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000);

                mVideoPlayingView.forward10s();
            }
        });
        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PlayBackFragment", "mForward");

                mShowLoadingViewHandler.removeMessages(2);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000);

                // Requires mFilePosition + 1 to be less than the adapter count. The next item is
                // read before the index is incremented.
                MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getDVRListAdapter().getItem(mFilePosition + 1);
                mCurrentPlayingFileInfo = fileInfo;
                mFilePosition++;
                adapter.setItemClickPosition(mFilePosition);

                mRewind.setVisibility(View.INVISIBLE);
                // Forward hides at the last index. With 10 files, that happens when mFilePosition
                // reaches 9.
                if (mFilePosition == mMultiPbPresenter.getDVRListAdapter().getCount() - 1) {
                    mForward.setVisibility(View.INVISIBLE);
                }
                String url;
                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    url = HttpRequestManager.getRY24RtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                } else {
                    url = HttpRequestManager.getRtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                }
                Log.d("PlayBackFragment", "play next video:" + url);

                mLastUrlBeforeOnConfigurationChanged = url;
                mTrimViewLastUrlBeforeOnConfigurationChanged = url;
                mLastPosBeforeOnConfigurationChanged = 0;
                if (mSeekBar != null) {
                    mSeekBar.setProgress(0);
                }

                mTrimVideoUrl = url;
                mTrimDVRFileInfo = mCurrentPlayingFileInfo;

                if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
                    if (DVRService.CURRENT_DVR_MODE.equals("01")) {

                        lockScreen();
                        mGsensorMeterBg.setVisibility(View.INVISIBLE);
                        mGsensorMeterPoint.setVisibility(View.INVISIBLE);
                        mShowLoadingViewHandler.sendEmptyMessage(0);
                        RY24PlayVideoFlow(url);
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                    }
                } else {
                    if (DVRService.CURRENT_DVR_MODE.equals("03")) {
                        lockScreen();
                        mShowLoadingViewHandler.sendEmptyMessage(0);
                        RR00PlayVideoFlow(url);
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
                    }
                }
            }
        });

        // The long click is consumed by returning true, so no item click follows it.
        mFileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

                Log.d("PlayBackFragment", "mFileListView, long click pos:" + position);

                return true;
            }
        });

        if (showPreviousBtn) {
            //设为INVISIBLE时仍占用区域
            mRewind.setVisibility(View.INVISIBLE);

        } else {
            mRewind.setVisibility(View.INVISIBLE);
        }

        if (showNextBtn) {
            mForward.setVisibility(View.INVISIBLE);
        } else {
            mForward.setVisibility(View.INVISIBLE);
        }
    }

}
