package com.privomex.jetcam2.NewView;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import androidx.fragment.app.Fragment;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestPlayback;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Activity.MainActivity;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;
import com.privomex.jetcam2.View.Interface.MultiPbView;

/**
 * Playback screen for DVR and local files. It implements the presenter, HTTP request and DVR
 * database callbacks. mFilePosition indexes the DVR adapter and mLocalFilePosition the local
 * adapter.
 */
public class PlayBackFragment extends Fragment implements MultiPbView,
        FragmentLifecycle,
        MultiPbDVRFragmentPresenter.Callback,
        MultiPbLocalFragmentPresenter.Callback,
        MultiPbPresenter.Callback,
        HttpRequestManager.requestCallback,
        DVRDatabaseManager.UpdateCallback {

    private ImageView mRewind10s, mForward10s, mPause, mForward;
    private SeekBar mSeekBar;
    private LinearLayout mPagerLayout;
    private VideoPlayingView mVideoPlayingView;
    private int mMode;

    private ImageView mRewind;
    private ImageView mShutter;
    private LinearLayout mVideoOperateLayout;

    private String mLastUrlBeforeOnConfigurationChanged;
    private int mLastPosBeforeOnConfigurationChanged = 0;

    //the following information is for playing video among rewind, forward & trim clip
    private String mTrimVideoUrl;
    private MultiPbDVRFileInfo mTrimDVRFileInfo;
    private MultiPbDVRFileInfo mCurrentPlayingFileInfo;

    private ImageView mShowPhoto;

    /**
     * Starts as portrait, so the landscape seek bar is not shown until the orientation is changed
     * to landscape.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    private ListView mFileListView;
    private int mLocalFilePosition = 0;
    private int mFilePosition = 0;

    private RelativeLayout mGsensorMeterBg;
    private ImageView mGsensorMeterPoint;

    private MultiPbPresenter mMultiPbPresenter;
    private ShowLoadingViewHandler mShowLoadingViewHandler;

    private HttpRequestManager mHttpRequestManager;

    private SeekBar mLandScapeSeekBar;

    private void RR00PlayVideoFlow(final String url) {
        Log.d("PlayBackFragment", "RR00PlayVideoFlow");
        requestGSensorData();
        mVideoPlayingView.stopPlaying();
        // CountDownTimer(1500, 1500) fires onFinish once, 1.5 s after the stop above; onTick is
        // never used. Each call starts its own timer and nothing cancels a pending one, so two
        // calls within 1.5 s both start playback, and the later URL is set last.
        final CountDownTimer timer = new CountDownTimer(1500, 1500) {

            @Override
            public void onTick(long arg0) {
            }

            @Override
            public void onFinish() {
                Log.d("PlayBackFragment", "RR00PlayVideoFlow, onFinish");
                mVideoPlayingView.setPlaying(url);
                mVideoPlayingView.startPlaying();
                updateSeekBar(0);
            }
        };
        timer.start();
    }

    private void RY24PlayVideoFlow(final String url) {
        Log.d("PlayBackFragment", "RY24PlayVideoFlow");
        requestGSensorData();
        mVideoPlayingView.stopPlaying();
        final CountDownTimer timer = new CountDownTimer(1500, 1500) {

            @Override
            public void onTick(long arg0) {
            }

            @Override
            public void onFinish() {
                Log.d("PlayBackFragment", "RY24PlayVideoFlow, onFinish");
                mVideoPlayingView.setPlaying(url);
                mVideoPlayingView.startPlaying();
                updateSeekBar(0);
            }
        };
        timer.start();
    }

    /**
     * Local variant: no G-sensor request, and the file is started through startPlayingLocal with
     * the view filter.
     */
    private void RY24PlayLocalVideoFlow(final String url, final int videoFilter) {
        Log.d("PlayBackFragment", "RY24PlayVideoFlow");
        mVideoPlayingView.stopPlaying();
        final CountDownTimer timer = new CountDownTimer(1500, 1500) {

            @Override
            public void onTick(long arg0) {
            }

            @Override
            public void onFinish() {
                Log.d("PlayBackFragment", "RY24PlayVideoFlow, onFinish");
                mVideoPlayingView.startPlayingLocal(url, videoFilter);
                updateSeekBar(0);
            }
        };
        timer.start();
    }

    /**
     * Sends request 0 for the current file's directory and name.
     */
    public void requestGSensorData() {
        Runnable loadImageFileInfo = new Runnable() {
            @Override
            public void run() {
                Log.d("PlayBackFragment", "requestGSensorData");
                // Needs mCurrentPlayingFileInfo set before any play flow runs; a null value throws
                // here.
                mHttpRequestManager.request(0, HttpRequestPlayback.queryFileUdataInformationUrlv2(mCurrentPlayingFileInfo.dir, mCurrentPlayingFileInfo.fileName));
            }
        };
        // runs synchronously on the calling thread
        loadImageFileInfo.run();
    }

    /**
     * Locks the activity to the orientation it has now.
     */
    private void lockScreen() {
        Log.d("PlayBackFragment", "lockScreen, current orientation = " + getResources().getConfiguration().orientation);
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        Log.d("PlayBackFragment", "lockScreen, current rotation = " + rotation);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Landscape is pinned to the side the device is on now. ROTATION_270 maps to reverse
            // landscape, and every other rotation maps to normal landscape. In portrait, the plain
            // portrait lock applies whatever the rotation.
            if (rotation == Surface.ROTATION_270) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void playNext() {
        // Removing message 2 first leaves only one pending, so each action restarts the 2000 ms
        // delay instead of stacking messages.
        mShowLoadingViewHandler.removeMessages(2);
        mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000L);
        String videoPath;
        MultiPbDVRFileInfo mFileInfo;
        // Needs 0 <= mFilePosition < count. At the last item the position and
        // mCurrentPlayingFileInfo stay unchanged and the same file is replayed. Example: count 5,
        // position 3 plays index 4 and then hides mForward.
        if (mFilePosition == mMultiPbPresenter.getDVRListAdapter().getCount() - 1) {
            //last video: stay on it
            mFileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getDVRListAdapter().getItem(mFilePosition);
        } else {
            //play next video
            mFileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getDVRListAdapter().getItem(mFilePosition + 1);
            mFilePosition += 1;
            mCurrentPlayingFileInfo = mFileInfo;
        }
        mMultiPbPresenter.getDVRListAdapter().setItemClickPosition(mFilePosition);
        mRewind.setVisibility(View.INVISIBLE);
        //disable fast forward if needed
        if (mFilePosition == mMultiPbPresenter.getDVRListAdapter().getCount() - 1) {
            mForward.setVisibility(View.INVISIBLE);
        }

        videoPath = HttpRequestManager.getRtspUrlFromFileName(mFileInfo.dir, mFileInfo.fileName);
        Log.d("PlayBackFragment", "play next video:" + videoPath);

        // Playback only starts when the DVR mode string equals "03". Otherwise the list position
        // has already moved but only a toast is shown.
        if (DVRService.CURRENT_DVR_MODE.equals("03")) {
            mShowLoadingViewHandler.sendEmptyMessage(0);
            //switch to watch next playing video
            mVideoPlayingView.stopPlaying();
            mVideoPlayingView.startPlaying(videoPath);
            // SENSOR releases any fixed orientation set by lockScreen, so the screen follows the
            // device again.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            updateSeekBar(0);
        } else {
            MyToast.show(getContext(), "Now DVR mode is not suitable for playing video");
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void playNextLocal() {
        mShowLoadingViewHandler.removeMessages(2);
        mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000L);
        String videoPath;
        MultiPbDVRFileInfo mFileInfo;
        // Same bounds rule as playNext, applied to the local adapter and mLocalFilePosition.
        if (mLocalFilePosition == mMultiPbPresenter.getLocalListAdapter().getCount() - 1) {
            //last video: stay on it
            mFileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getLocalListAdapter().getItem(mLocalFilePosition);
            mForward.setVisibility(View.INVISIBLE);
        } else {
            //play next video
            mFileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getLocalListAdapter().getItem(mLocalFilePosition + 1);
            mLocalFilePosition += 1;
            mCurrentPlayingFileInfo = mFileInfo;
        }
        mMultiPbPresenter.getLocalListAdapter().setItemClickPosition(mLocalFilePosition);

        mRewind.setVisibility(View.INVISIBLE);
        //disable fast forward if needed
        if (mLocalFilePosition == mMultiPbPresenter.getLocalListAdapter().getCount() - 1) {
            mForward.setVisibility(View.INVISIBLE);
        }
        videoPath = HttpRequestManager.getRtspUrlFromFileName(mFileInfo.dir, mFileInfo.fileName);
        Log.d("PlayBackFragment", "play next video:" + videoPath);
        mShowLoadingViewHandler.sendEmptyMessage(0);

        // Playback uses the local file list entry at mLocalFilePosition, not videoPath, which is
        // only logged. Adapter items and getLocalFileList() entries at the same index are taken to
        // be the same file.
        final String fileName = ((MultiPbDVRFileInfo) mMultiPbPresenter.getLocalFileList().get(mLocalFilePosition)).fileName;
        mShowLoadingViewHandler.sendEmptyMessage(0);
        mVideoPlayingView.stopPlaying();
        mVideoPlayingView.startPlayingLocal(fileName, mMultiPbPresenter.mMultiPbLocalFragmentViewFilter);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        updateSeekBar(0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void beListModeAndPlayingVideoLocal(int photoPosition, MultiPbDVRFileInfo currentPlayingFileInfo, boolean disableRewind, boolean disableForward) {
        Log.e("PlayBackFragment", "beListModeAndPlayingVideoLocal");
        // Switches to list mode with the player. Rows come from the local adapter, and filter 3
        // shows a bitmap instead of starting a video.
        updateOperateLayout(1003);
        mCurrentPlayingFileInfo = currentPlayingFileInfo;
        mMode = 1;
        mPagerLayout.setVisibility(View.GONE);
        mFileListView.setVisibility(View.VISIBLE);
        mVideoPlayingView.setVisibility(View.VISIBLE);
        mSeekBar.setVisibility(View.VISIBLE);
        mGsensorMeterBg.setVisibility(View.INVISIBLE);
        mGsensorMeterPoint.setVisibility(View.VISIBLE);
        mVideoOperateLayout.setVisibility(View.VISIBLE);
        enableBtnMore(false);
        MainActivity.setBackArrowVisible(true);

        // photoPosition must be a valid index in the local adapter. It is used for the highlight,
        // the scroll position and later rewind/forward steps.
        mLocalFilePosition = photoPosition;

        final MultiPbPhotoWallListAdapterNew localAdapter = mMultiPbPresenter.getLocalListAdapter();
        localAdapter.setItemClickPosition(mLocalFilePosition);
        mFileListView.setAdapter(localAdapter);
        mFileListView.setSelection(mLocalFilePosition);

        String fileName = mMultiPbPresenter.getLocalVideoName();
        Log.d("PlayBackFragment", "beListModeAndPlayingVideoLocal, fileName=" + fileName);

        // filter 3 shows photos instead of videos
        if (mMultiPbPresenter.mMultiPbLocalFragmentViewFilter == 3) {
            Bitmap bitmap = mMultiPbPresenter.getLocalPhotoBitmap(mCurrentPlayingFileInfo);
            mShowPhoto.setImageBitmap(bitmap);
            setPhotoVisibility(true);
            //disable seekbar
            mSeekBar.setVisibility(View.GONE);
            mShutter.setVisibility(View.GONE);
            mGsensorMeterBg.setVisibility(View.GONE);
            mGsensorMeterPoint.setVisibility(View.GONE);
            // In photo mode the video view takes no clicks, so the control bar listener is not
            // reached.
            mVideoPlayingView.setClickable(false);
        } else {
            mShutter.setVisibility(View.GONE);
            RY24PlayLocalVideoFlow(fileName, mMultiPbPresenter.mMultiPbLocalFragmentViewFilter);
            mVideoPlayingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlayBackControlBar(true);
                    mShowLoadingViewHandler.removeMessages(2);
                    mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000L);

                    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mLandScapeSeekBar.setVisibility(View.VISIBLE);
                        // Same restart pattern for message 3 with 3000 ms, used only while
                        // mOrientation is landscape.
                        mShowLoadingViewHandler.removeMessages(3);
                        mShowLoadingViewHandler.sendEmptyMessageDelayed(3, 3000L);
                    }
                }
            });
        }
        // Lets the activity rotate with the sensor once the list mode is set up.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                long currentTime = System.currentTimeMillis();
                // ignore clicks that come within one second of the last one
                if ((currentTime - mFileListLastClickTime) > 1000L) {
                    mFileListLastClickTime = currentTime;

                    Log.d("PlayBackFragment", "do click");
                    // The row view's tag must hold a MultiPbDVRFileInfo for this cast. For videos
                    // the file name is then re-read from getLocalFileList() at the same position.
                    MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) arg1.getTag();
                    mCurrentPlayingFileInfo = fileInfo;
                    String fileName = fileInfo.fileName;
                    Log.d("PlayBackFragment", "mFileListView, click pos:" + position + ", play local video:" + fileName);

                    mLocalFilePosition = position;
                    localAdapter.setItemClickPosition(mLocalFilePosition);
                    mForward.setVisibility(View.INVISIBLE);
                    mRewind.setVisibility(View.INVISIBLE);

                    if (mLocalFilePosition == 0) {
                        //disable fast rewind
                        mRewind.setVisibility(View.INVISIBLE);
                    }
                    if (mLocalFilePosition == mFileListView.getAdapter().getCount() - 1) {
                        //disable fast forward
                        mForward.setVisibility(View.INVISIBLE);
                    }
                    if (mMultiPbPresenter.mMultiPbLocalFragmentViewFilter == 3) {
                        Bitmap bitmap = mMultiPbPresenter.getLocalPhotoBitmap(mCurrentPlayingFileInfo);
                        mShowPhoto.setImageBitmap(bitmap);
                        setPhotoVisibility(true);
                        //disable seekbar
                        mSeekBar.setVisibility(View.GONE);
                        mShutter.setVisibility(View.GONE);
                        mGsensorMeterBg.setVisibility(View.GONE);
                        mGsensorMeterPoint.setVisibility(View.GONE);
                        mVideoPlayingView.setClickable(false);
                    } else {
                        fileName = ((MultiPbDVRFileInfo) mMultiPbPresenter.getLocalFileList().get(mLocalFilePosition)).fileName;
                        mShutter.setVisibility(View.GONE);
                        mVideoPlayingView.stopPlaying();
                        // Re-enabled because an earlier photo selection (filter 3) set the view
                        // unclickable.
                        mVideoPlayingView.setClickable(true);
                        RY24PlayLocalVideoFlow(fileName, mMultiPbPresenter.mMultiPbLocalFragmentViewFilter);
                    }
                } else {
                    Log.d("PlayBackFragment", "click to fast!!!!!!!!!!!!");
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });

        mFileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, int pos, long id) {

                Log.d("PlayBackFragment", "mFileListView, long click pos:" + pos);
                // Returning true consumes the long press, so onItemClick does not also fire for
                // it.
                return true;
            }
        });

        mRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("PlayBackFragment", "mRewind");
                mShowLoadingViewHandler.removeMessages(2);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000L);
                String videoPath;
                // The item is read before the decrement, so this needs mLocalFilePosition > 0. At
                // 0 it would ask the adapter for index -1.
                MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getLocalListAdapter().getItem(mLocalFilePosition - 1);
                mCurrentPlayingFileInfo = fileInfo;
                videoPath = HttpRequestManager.getRtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                mLocalFilePosition--;
                localAdapter.setItemClickPosition(mLocalFilePosition);
                mForward.setVisibility(View.INVISIBLE);
                if (mLocalFilePosition == 0) {
                    //disable rewind
                    mRewind.setVisibility(View.INVISIBLE);
                }
                Log.d("PlayBackFragment", "play previous video:" + videoPath);
                // The remembered URL, its position reset to 0 and the trim fields all point at the
                // newly selected file.
                mLastUrlBeforeOnConfigurationChanged = videoPath;
                mLastPosBeforeOnConfigurationChanged = 0;
                mTrimVideoUrl = videoPath;
                mTrimDVRFileInfo = mCurrentPlayingFileInfo;

                String fileName = ((MultiPbDVRFileInfo) mMultiPbPresenter.getLocalFileList().get(mLocalFilePosition)).fileName;
                mShowLoadingViewHandler.sendEmptyMessage(0);
                mVideoPlayingView.stopPlaying();
                mVideoPlayingView.startPlayingLocal(fileName, mMultiPbPresenter.mMultiPbLocalFragmentViewFilter);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                updateSeekBar(0);
            }
        });

        mRewind10s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(2);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000L);
                mVideoPlayingView.rewind10s();
            }
        });
        mPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(2);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000L);
                // A true result shows the play icon and a false one the pause icon.
                if (mVideoPlayingView.pauseOrContinuePlaying()) {
                    mPause.setImageResource(R.drawable.ic_icon_play_new);
                } else {
                    mPause.setImageResource(R.drawable.ic_icon_pause_control_bar);
                }
            }
        });
        mForward10s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowLoadingViewHandler.removeMessages(2);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000L);
                mVideoPlayingView.forward10s();
            }
        });
        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("PlayBackFragment", "mForward");
                mShowLoadingViewHandler.removeMessages(2);
                mShowLoadingViewHandler.sendEmptyMessageDelayed(2, 2000L);
                String videoPath;
                // The item is read before the increment, so this needs mLocalFilePosition < count
                // - 1.
                MultiPbDVRFileInfo fileInfo = (MultiPbDVRFileInfo) mMultiPbPresenter.getLocalListAdapter().getItem(mLocalFilePosition + 1);
                mCurrentPlayingFileInfo = fileInfo;
                mLocalFilePosition++;
                localAdapter.setItemClickPosition(mLocalFilePosition);
                mRewind.setVisibility(View.INVISIBLE);
                if (mLocalFilePosition == mMultiPbPresenter.getLocalListAdapter().getCount() - 1) {
                    //disable fast forward
                    mForward.setVisibility(View.INVISIBLE);
                }
                videoPath = HttpRequestManager.getRtspUrlFromFileName(fileInfo.dir, fileInfo.fileName);
                Log.d("PlayBackFragment", "play next video:" + videoPath);
                mLastUrlBeforeOnConfigurationChanged = videoPath;
                mLastPosBeforeOnConfigurationChanged = 0;
                mTrimVideoUrl = videoPath;
                mShowLoadingViewHandler.sendEmptyMessage(0);

                String fileName = ((MultiPbDVRFileInfo) mMultiPbPresenter.getLocalFileList().get(mLocalFilePosition)).fileName;
                mShowLoadingViewHandler.sendEmptyMessage(0);
                mVideoPlayingView.stopPlaying();
                mVideoPlayingView.startPlayingLocal(fileName, mMultiPbPresenter.mMultiPbLocalFragmentViewFilter);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                updateSeekBar(0);
            }
        });
        if (disableRewind) {
            mRewind.setVisibility(View.INVISIBLE);
        } else {
            mRewind.setVisibility(View.INVISIBLE);
        }
        if (disableForward) {
            mForward.setVisibility(View.INVISIBLE);
        } else {
            mForward.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts at 0, so the first list click always passes the 1000 ms check.
     */
    private long mFileListLastClickTime = 0;
}
