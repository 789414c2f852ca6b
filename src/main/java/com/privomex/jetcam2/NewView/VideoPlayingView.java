/*
 * Plays video on this SurfaceView through LibVLC. surfaceCreated builds a LibVLC instance and a
 * MediaPlayer bound to the view's surface, and every later call works on that pair, so
 * setPlaying(String) and startPlayingLocal need the surface to have been created first.
 * setPlaying(String) installs an event listener that turns buffering events into stall and
 * recovery calls on a VideoPlayingCallback, and reports a stop as the end of the video. Seeking,
 * pausing and resuming share mPosition, a 0 to 1 fraction of the media, while the int methods take
 * and return percentages from 0 to 100.
 */
package com.privomex.jetcam2.NewView;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VideoPlayingView extends SurfaceView implements SurfaceHolder.Callback {


    private Context context;
    private static final String TAG = "VideoPlayingView";

    public interface VideoPlayingCallback {
        void onBuffering();

        void onBufferingOK();

        void onVideoEnd();
    }

    private SurfaceHolder holder;

    private MediaPlayer mediaPlayer;
    private LibVLC libvlc;


    private LinearLayout mPlaybackControlBar;
    private Bitmap mPhotoBitmap = null;


    // 视频当前播放处
    float mPosition = 0.0F;

    private VideoPlayingCallback mPlayingCallback;
    /**
     * Last URL passed to setPlaying(String); restartPlaying reloads from it.
     */
    private String mPlayingVideoUrl;
    /**
     * Set on the Playing event and cleared on Stopped; buffering events that arrive before
     * playback has begun are ignored.
     */
    private boolean mIsStartPlaying = false;
    /**
     * Countdown of consecutive zero-buffering events; 2 means no stall is in progress, and it
     * reaches 0 on the second zero in a row, which is when onBuffering fires.
     */
    private int mBufferingCount = 2;

    public VideoPlayingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * 在surface创建的时候，创建客户端
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");

        // A recreated surface gets a fresh player and LibVLC instance; the old player is stopped
        // and its video output detached before release.
        if (mediaPlayer != null) {
            releasePlayer();
        }
        if (libvlc != null) {
            libvlc.release();
        }
        libvlc = new LibVLC(getContext());

        mediaPlayer = new MediaPlayer(libvlc);
        // The video output is bound to this view's surface and sized to the current view bounds;
        // onLayout updates the size on later layouts.
        mediaPlayer.getVLCVout().setVideoSurface(getHolder().getSurface(), getHolder());
        mediaPlayer.getVLCVout().attachViews();
        mediaPlayer.getVLCVout().setWindowSize(getWidth(), getHeight());
        // A scale of 0 lets LibVLC fit the video to the window size.
        mediaPlayer.setScale(0);
    }

    public void setCallback(VideoPlayingCallback callback) {
        mPlayingCallback = callback;
    }

    public void setPlaying(String url) {
        mPlayingVideoUrl = url;
        Uri uri = Uri.parse(url);
        // Loads onto the player made in surfaceCreated; the media is released right after
        // setMedia, which holds its own reference.
        Media media = new Media(libvlc, uri);
        media.addOption(":fullscreen");
        // The :rtsp-tcp option asks VLC to carry RTSP over TCP.
        media.addOption(":rtsp-tcp");
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    case MediaPlayer.Event.Playing:
                        Log.d(TAG, "event, Playing ");
                        mIsStartPlaying = true;
                        break;
                    case MediaPlayer.Event.Paused:
                        Log.d(TAG, "event, Paused ");

                        break;
                    case MediaPlayer.Event.Stopped:
                        Log.d(TAG, "event, Stopped ");
                        // A stop resets the stall counter and the start flag, so the next stream
                        // begins counting from a clean state.
                        mBufferingCount = 2;
                        mIsStartPlaying = false;
                        mPlayingCallback.onVideoEnd();
                        break;
                    case MediaPlayer.Event.Buffering:
                        Log.d(TAG, "event, buffer = " + event.getBuffering() + ", mIsStartPlaying = " + mIsStartPlaying);
                        float buffering = event.getBuffering();
                        // Only zero readings decrement the counter, and onBuffering fires only
                        // when it reaches exactly 0, so one stall is reported once. Example:
                        // readings 0, 0 take it 2, 1, 0 and fire onBuffering; a later 50 changes
                        // nothing; 100 resets it to 2 and fires onBufferingOK. A nonzero reading
                        // while it is still 1 or 2 resets it, so a single zero between good
                        // readings is not reported.
                        if (mIsStartPlaying) {
                            if (buffering == 0) {

                                mBufferingCount--;
                                if (mBufferingCount == 0) {
                                    mPlayingCallback.onBuffering();
                                }
                            } else {
                                if (mBufferingCount <= 0) {
                                    if (buffering == 100f) {

                                        mBufferingCount = 2;
                                        mPlayingCallback.onBufferingOK();
                                    }
                                } else {
                                    mBufferingCount = 2;
                                }
                            }
                            // Once the buffer is full and PlayBackFragment.IS_ENTER_PLAYBACK is
                            // false, the stream is stopped.
                            if (buffering == 100f && !PlayBackFragment.IS_ENTER_PLAYBACK) {
                                Log.d(TAG, "event, buffer 100, and IS LEAVE PLAYBACK");

                                stopPlaying();
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        });
        mediaPlayer.play();
    }


    /**
     * Resumes the loaded media, then seeks to position percent and plays; for example 25 becomes
     * 0.25, a quarter of the way in.
     */
    public void startPlaying(int position) {
        startPlaying();
        setPlaying(position);


    }


    public void startPlaying() {
        if (TextUtils.isEmpty(mPlayingVideoUrl) || mediaPlayer == null) {
            Log.e(TAG, "startPlaying, invalid !!!");
        }

        mediaPlayer.play();
    }


    public void startPlaying(String url) {

        setPlaying(url);
        startPlaying();

    }

    /**
     * Loads and starts url, then seeks to the given percentage.
     */
    public void startPlaying(String url, int position) {

        setPlaying(url);
        startPlaying(position);
    }

    /**
     * Plays a file from the download directory chosen by mediaType. The player is rebuilt on the
     * existing LibVLC instance without an event listener, so no buffering or end callbacks fire,
     * and mPlayingVideoUrl keeps its previous value.
     */
    public void startPlayingLocal(String fileName, int mediaType) {

        String localFilePath = StorageUtil.getDownloadPathByFilter(context, mediaType) + "/" + fileName;


        Media media = new Media(libvlc, localFilePath);

        media.addOption(":rtsp-tcp");

        if (mediaPlayer != null) {
            releasePlayer();
        }
        mediaPlayer = new MediaPlayer(libvlc);
        mediaPlayer.getVLCVout().setVideoSurface(getHolder().getSurface(), getHolder());
        mediaPlayer.getVLCVout().attachViews();
        mediaPlayer.getVLCVout().setWindowSize(getWidth(), getHeight());
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.setVideoTrackEnabled(true);
        mediaPlayer.play();

    }

    /**
     * Stops the current stream and reloads the saved URL with a new listener; with no URL saved it
     * only stops.
     */
    private void restartPlaying() {

        stopPlaying();
        if (!TextUtils.isEmpty(mPlayingVideoUrl)) {
            startPlaying(mPlayingVideoUrl);
        }


    }

    /**
     * Steps back 10000 ms, clamped at 0: at 7000 ms the target is -3000, so playback goes to 0.
     * The trailing play() resumes even if the player was paused.
     */
    public void rewind10s() {
        long newTime = mediaPlayer.getTime() - 10 * 1000;

        if (newTime > 0) {
            mediaPlayer.setTime(newTime);
        } else {
            mediaPlayer.setTime(0);
        }
        mediaPlayer.play();

    }


    /**
     * Steps ahead 10000 ms, clamped at the media length: at 55000 ms of 60000 the target 65000 is
     * cut to 60000.
     */
    public void forward10s() {
        long oldTime = mediaPlayer.getTime();
        long length = mediaPlayer.getLength();
        long newTime = oldTime + 10 * 1000;
        if (newTime > length) {
            mediaPlayer.setTime(length);
        } else {
            mediaPlayer.setTime(newTime);
        }
        mediaPlayer.play();


    }

    public boolean isPlaying() {
        if (mediaPlayer == null) {
            Log.d(TAG, "isPlaying, mediaPlayer == null");
            return false;
        }
        return mediaPlayer.isPlaying();
    }


    /**
     * Toggles playback and returns true only when it paused; the position is saved before pausing
     * and set back before resuming, and with no player it returns false.
     */
    public boolean pauseOrContinuePlaying() {
        if (mediaPlayer != null && isPlaying()) {
            mPosition = mediaPlayer.getPosition();
            mediaPlayer.pause();
            return true;
        } else if (mediaPlayer != null && !isPlaying()) {
            mediaPlayer.setPosition(mPosition);
            mediaPlayer.play();
            return false;
        }
        return false;
    }

    /**
     * Saves the position after pausing, so a later pauseOrContinuePlaying resumes from it.
     */
    public void pausePlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mPosition = mediaPlayer.getPosition();
        }
    }

    // position is a percentage (0-100) of the media length
    public void setPlaying(int position) {
        mPosition = (float) position * 0.01f;
        mediaPlayer.setPosition(mPosition);
        mediaPlayer.play();
    }

    /**
     * After a 3 s delay on a background thread, restarts the stream if the player is not playing;
     * restartPlaying then runs on that thread.
     */
    private void startCheckingPlaying() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!mediaPlayer.isPlaying()) {
                    Log.d(TAG, "startCheckingPlaying, restartPlaying");
                    restartPlaying();
                } else {
                    Log.d(TAG, "startCheckingPlaying, playing");
                }
            }
        }).start();
    }

    /**
     * Stops without releasing, so the player and LibVLC instance stay usable for a later play().
     */
    public void stopPlaying() {
        if (libvlc != null) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        }
    }

    /**
     * Requires a non-null player, which its callers check; the LibVLC instance is kept for the
     * next player.
     */
    private void releasePlayer() {
        stopPlaying();
        this.mediaPlayer.getVLCVout().detachViews();
        this.mediaPlayer.release();
        this.mediaPlayer = null;
    }

    /**
     * Only stops playback; the player is rebuilt when the next surfaceCreated arrives.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        stopPlaying();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged ");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, "left = " + left + ",top = " + top + ", right = " + right + ", bottom = " + bottom);
        super.onLayout(changed, left, top, right, bottom);
        if (mediaPlayer != null) {
            // The window size is the view's width and height, taken from the layout bounds.
            mediaPlayer.getVLCVout().setWindowSize(right - left, bottom - top);
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Returns progress as a rounded percentage on the same scale as setPlaying(int), e.g. 0.374
     * gives 37; returns 0 unless the player is playing and seekable.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayer.isSeekable()) {
            return Math.round(mediaPlayer.getPosition() * 100F);
        }
        Log.e(TAG, "MediaPlayer is not in a valid state to get position.");
        return 0;
    }

    /**
     * Playback time in milliseconds, or 0 without a player.
     */
    public long getTime() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getTime();
    }

    /**
     * Ended means time and length are known, less than 2000 ms remain and the player is not
     * playing; e.g. 58500 of 60000 ms leaves 1500, so a stopped player there counts as ended.
     */
    public boolean isVideoEnd() {
        if (mediaPlayer == null) {
            return true;
        }

        if (mediaPlayer.getTime() > 0 && mediaPlayer.getLength() > 0 && mediaPlayer.getLength() - mediaPlayer.getTime() < 2000 && !mediaPlayer.isPlaying()) {

            return true;
        }
        return false;

    }

    public String getPlayingVideoUrl() {
        return mPlayingVideoUrl;
    }

    private void continuePlaying() {
    }

}
