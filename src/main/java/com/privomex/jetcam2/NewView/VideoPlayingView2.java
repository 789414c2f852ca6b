/*
 * Plays streams and files on this SurfaceView through LibVLC, rebuilding the engine on every load.
 * Each loader (setPlaying(String), both setPlayingCache overloads and startPlayingLocal) first
 * tears down any existing player and LibVLC instance with releasePlayer, then builds a new pair
 * bound to the view's surface, sets the media and starts it. surfaceCreated does no setup, so
 * loaders must run after the surface exists, and the pair is torn down again when the view leaves
 * the window. Pause, resume and seek share mPosition as a 0 to 1 fraction; the int methods use
 * percentages 0 to 100.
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

import androidx.core.content.FileProvider;

import com.privomex.jetcam2.Application.MyApplication;

import java.io.File;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VideoPlayingView2 extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "VideoPlayingView2";
    private Context context;

    private SurfaceHolder holder;
    private MediaPlayer mediaPlayer;
    private LibVLC libvlc;
    private LinearLayout mPlaybackControlBar;
    private Bitmap mPhotoBitmap = null;

    // 视频当前播放处
    float mPosition = 0.0F;
    /**
     * Path or URL of the last load through setPlaying(String) or setPlayingCache; startPlaying()
     * refuses to run while it is empty.
     */
    private String mPlayingVideoUrl;

    public VideoPlayingView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        holder = getHolder();
        holder.addCallback(this);

    }


    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG,"surfaceCreated");

    }


    public void setPlaying(String url) {
        mPlayingVideoUrl = url;
        // Releasing first keeps a single player and LibVLC pair alive; releasePlayer does nothing
        // when none exists yet.
        releasePlayer();
        libvlc = new LibVLC(getContext());

        Uri uri = Uri.parse(mPlayingVideoUrl);
        Media media = new Media(libvlc, uri);

        // The :rtsp-tcp option asks VLC to carry RTSP over TCP.
        media.addOption(":rtsp-tcp");
        mediaPlayer = new MediaPlayer(libvlc);
        // Output is bound to this view's surface and sized to the current bounds; onLayout updates
        // the size on later layouts.
        mediaPlayer.getVLCVout().setVideoSurface(getHolder().getSurface(), getHolder());
        mediaPlayer.getVLCVout().attachViews();
        mediaPlayer.getVLCVout().setWindowSize(getWidth(), getHeight());
        mediaPlayer.setMedia(media);
        // setMedia holds its own reference to the media, so the local one is released here.
        media.release();
        // This listener only logs state changes; nothing outside the view is notified.
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    case MediaPlayer.Event.Opening:
                        Log.d(TAG, " Opening");
                        break;
                    case MediaPlayer.Event.Playing:
                        Log.d(TAG, " Playing");
                        break;
                    case MediaPlayer.Event.Paused:
                        Log.d(TAG, " Paused");
                        break;
                    case MediaPlayer.Event.Stopped:
                        Log.d(TAG, " Stopped");
                        break;
                    case MediaPlayer.Event.EndReached:
                        Log.d(TAG, " EndReached");
                        break;
                    case MediaPlayer.Event.EncounteredError:
                        Log.e(TAG, " EncounteredError");
                        break;
                    case MediaPlayer.Event.MediaChanged:
                        Log.d(TAG, " MediaChanged");
                        break;

                    default:
                        break;
                }
            }
        });
        mediaPlayer.play();


    }


    /**
     * Calls play, then seeks to position percent; 50 becomes 0.5, the middle of the media.
     */
    public void startPlaying(int position) {
        startPlaying();
        setPlaying(position);
    }

    /**
     * Returns early when nothing was loaded or the player was released, for example after the view
     * was detached.
     */
    public void startPlaying() {
        if (TextUtils.isEmpty(mPlayingVideoUrl) || mediaPlayer == null) {
            Log.e(TAG, "startPlaying, invalid !!!");
            return;
        }

        mediaPlayer.play();
    }

    /**
     * setPlaying(String) already starts playback, so the play() that follows finds the player
     * running.
     */
    public void startPlaying(String url) {
        setPlaying(url);
        startPlaying();
    }

    public void startPlaying(String url, int position) {
        setPlaying(url);
        startPlaying(position);
    }


    public String getPlayingVideoUrl() {
        return mPlayingVideoUrl;
    }

    /**
     * Loads the cache file at the given full path and continues at position percent, e.g. 40
     * resumes at 0.4 of the media.
     */
    public void startPlayingCacheRotate(String cacheFileName, int position){
        setPlayingCache(cacheFileName);
        startPlaying(position);
    }

    /**
     * Resolves fileName inside the cache directory for mediaType and plays it.
     */
    public void startPlayingCache(String fileName, int mediaType) {
        Log.d(TAG, "startPlayingCache, fileName = " + fileName);
        setPlayingCache(fileName, mediaType);
        startPlaying();
    }

    /**
     * Expects a full file path. The content URI built by FileProvider under the authority package
     * name plus .provider is only logged; the media is opened from the raw path. getUriForFile
     * throws IllegalArgumentException for a file outside the provider's configured paths, and
     * since that happens before releasePlayer, the current player is left as it was.
     */
    public void setPlayingCache(String cacheFileUrl) {
        Log.d(TAG, "startPlayingCache, url = " + cacheFileUrl);
        mPlayingVideoUrl = cacheFileUrl;
        Uri uri = FileProvider.getUriForFile(MyApplication.getContext(), MyApplication.getContext().getPackageName()
                + ".provider", new File(mPlayingVideoUrl));

        Log.d(TAG, "startPlayingCache, mPlayingVideoUrl = " + mPlayingVideoUrl);
        Log.d(TAG, "startPlayingCache, uri = " + uri.toString());

        releasePlayer();
        libvlc = new LibVLC(getContext());


        Media media = new Media(libvlc, mPlayingVideoUrl);

        media.addOption(":rtsp-tcp");

        mediaPlayer = new MediaPlayer(libvlc);
        mediaPlayer.getVLCVout().setVideoSurface(getHolder().getSurface(), getHolder());
        mediaPlayer.getVLCVout().attachViews();
        mediaPlayer.getVLCVout().setWindowSize(getWidth(), getHeight());
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.setVideoTrackEnabled(true);

        mediaPlayer.play();
        Log.d(TAG, "startPlayingCache, media play");

    }

    /**
     * Builds the path as the cache directory for mediaType, a slash and fileName, stores it for
     * restarts, and unlike the single-argument overload installs a listener that logs buffering
     * progress.
     */
    public void setPlayingCache(String fileName, int mediaType) {
        Log.d(TAG, "startPlayingCache, fileName = " + fileName);

        String localFilePath = StorageUtil.getCachePathByFilter(context, mediaType) + "/" + fileName;
        mPlayingVideoUrl = localFilePath;

        Log.d(TAG, "startPlayingCache, localFilePath = " + localFilePath);

        releasePlayer();
        libvlc = new LibVLC(getContext());


        Media media = new Media(libvlc, localFilePath);

        media.addOption(":rtsp-tcp");



        mediaPlayer = new MediaPlayer(libvlc);
        mediaPlayer.getVLCVout().setVideoSurface(getHolder().getSurface(), getHolder());
        mediaPlayer.getVLCVout().attachViews();
        mediaPlayer.getVLCVout().setWindowSize(getWidth(), getHeight());
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.setVideoTrackEnabled(true);
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    case MediaPlayer.Event.Playing:
                        Log.d(TAG, "event, Playing ");
                        break;
                    case MediaPlayer.Event.Paused:
                        Log.d(TAG, "event, Paused ");

                        break;
                    case MediaPlayer.Event.Stopped:
                        Log.d(TAG, "event, Stopped ");
                        break;
                    case MediaPlayer.Event.Buffering:
                        Log.d(TAG, "event, buffer = " + event.getBuffering());
                        break;

                    default:
                        break;
                }
            }
        });

        mediaPlayer.play();
        Log.d(TAG, "startPlayingCache, media play");

    }

    /**
     * Plays from the download directory for mediaType; mPlayingVideoUrl is not updated and no
     * listener is set, so restartPlaying and getPlayingVideoUrl still see the previous load.
     */
    public void startPlayingLocal(String fileName, int mediaType) {

        String localFilePath = StorageUtil.getDownloadPathByFilter(context, mediaType) + "/" + fileName;

        releasePlayer();
        libvlc = new LibVLC(getContext());

        Media media = new Media(libvlc, localFilePath);

        media.addOption(":rtsp-tcp");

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
     * Stops, then reloads the saved path or URL through setPlaying(String), which rebuilds the
     * player and LibVLC instance.
     */
    private void restartPlaying() {

        stopPlaying();
        if (!TextUtils.isEmpty(mPlayingVideoUrl)) {
            startPlaying(mPlayingVideoUrl);

        }


    }

    /**
     * Steps back 10000 ms clamped at 0, e.g. 4000 ms targets -6000 and seeks to 0; play() resumes
     * even from pause.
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
     * Steps ahead 10000 ms clamped at the length, e.g. 52000 of 60000 ms targets 62000 and seeks
     * to 60000.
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
        // The player is released once the view leaves the window.
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    /**
     * Returns true only when it paused; the position is read after pausing and set back before
     * play() when resuming, and with no player it returns false.
     */
    public boolean pauseOrContinuePlaying() {
        if (mediaPlayer != null && isPlaying()) {
            mediaPlayer.pause();
            mPosition = mediaPlayer.getPosition();
            return true;
        } else if (mediaPlayer != null && !isPlaying()) {

            mediaPlayer.setPosition(mPosition);
            mediaPlayer.play();
            return false;
        }
        return false;
    }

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
     * Waits 3 s on a background thread and restarts when the player is not playing, which rebuilds
     * the player from that thread.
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
     * Stops but keeps the player and LibVLC instance, so play() can start again.
     */
    public void stopPlaying() {


        Log.d(TAG, "stopPlaying");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }


    /**
     * Only stops; the native objects are freed in onDetachedFromWindow.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG,"surfaceDestroyed");

        stopPlaying();

    }

    /**
     * Frees the native player and LibVLC instance once the view leaves the window; later calls see
     * a null player.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayer();
    }

    /**
     * The player is stopped, detached and released before the LibVLC instance it was built on;
     * both fields are nulled, so repeat calls do nothing.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.getVLCVout().detachViews();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (libvlc != null) {
            libvlc.release();
            libvlc = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG,"surfaceChanged ");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, "left = " + left + ",top = " + top + ", right = " + right + ", bottom = " + bottom);
        super.onLayout(changed, left, top, right, bottom);


        if (mediaPlayer != null) {
            // The size is taken from the layout bounds, so it matches the view's width and height.
            mediaPlayer.getVLCVout().setWindowSize(right - left, bottom - top);
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {

            }
        });

    }

    /**
     * Returns progress as a rounded percentage even while paused, e.g. 0.626 gives 63; returns 0
     * without a player.
     */
    public int getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        Log.d(TAG, "getCurrentPosition (int) mediaPlayer.getPosition()*100 = " + Math.round(mediaPlayer.getPosition() * 100f));
        return Math.round(mediaPlayer.getPosition() * 100f);
    }

    /**
     * Milliseconds from the loaded player; a player must be loaded, since mediaPlayer is null
     * after release.
     */
    public long getTime() {
        return mediaPlayer.getTime();
    }

    /**
     * Media length in milliseconds; as with getTime, a player must be loaded.
     */
    public long getMediaLength() {
        return mediaPlayer.getLength();
    }

    /**
     * Ended means time and length are known, under 2000 ms remain and playback has stopped; 59000
     * of 60000 ms leaves 1000 and counts once stopped.
     */
    public boolean isVideoEnd() {
        // A released player counts as ended.
        if (mediaPlayer == null) {
            return true;
        }
        return mediaPlayer.getTime() > 0 &&
                mediaPlayer.getLength() > 0 &&
                (mediaPlayer.getLength() - mediaPlayer.getTime()) < 2000 &&
                !mediaPlayer.isPlaying();

    }


    private void continuePlaying() {

    }


}
