/*
 * Plays a live RTSP stream from the DVR into a TextureView using LibVLC. When the surface texture
 * becomes available, it starts the camera chosen with setCurrentCam; if a player is already
 * playing, it only reattaches that player's output to this view. The shared libvlc and mediaPlayer
 * fields are created in startPlayingRY24 and either fully released in releasePlay or only detached
 * in releasePlayNoStop. onSurfacesDestroyed picks between the two using
 * MainActivity.IS_DISCONNECTED_RELEASE. Player events are logged, and the registered
 * PreviewCallback is told when video output appears and when playback stops.
 */
package com.privomex.jetcam2.NewView;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.TextureView;

import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.HttpApi.HttpRequest;
import com.privomex.jetcam2.View.Activity.MainActivity;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class NewPortraitPreview extends TextureView implements TextureView.SurfaceTextureListener,
        IVLCVout.Callback, MediaPlayer.EventListener {

    private String TAG = getClass().getSimpleName();

    private LibVLC libvlc;
    private MediaPlayer mediaPlayer;

    /**
     * Read when the surface becomes available, so it must be set before the view is shown; 1
     * selects the rear stream and any other value the front.
     */
    private int mCurrentCam = 0;

    /**
     * Built once at class load from HttpRequest.DVR_ADDRESS.
     */
    private static final String mPlayingVideoUrlFront_RY24 = "rtsp://" + HttpRequest.DVR_ADDRESS + "/liveRTSP/av4";
    private static final String mPlayingVideoUrlRear_RY24 = "rtsp://" + HttpRequest.DVR_ADDRESS + "/liveRTSP/av5";

    public interface PreviewCallback {
        void onVoutShowing();
        void onStop();
    }

    private PreviewCallback mPreviewCallback;

    public void registerCallback(PreviewCallback previewCallback) {
        this.mPreviewCallback = previewCallback;
    }

    public void unregisterCallback() {
        mPreviewCallback = null;
    }

    public NewPortraitPreview(Context context) {
        super(context);
        Log.d(TAG, "NewPortraitPreview");
        setSurfaceTextureListener(this);
    }

    public void startPlayingRY24(int cam) {
        Log.d(TAG, "startPlayingRY24");

        // Nothing is created when the DVR can't take requests, so the fields keep their earlier
        // state.
        if (!DVRService.ableToSendRequestToDVR()) {
            Log.d(TAG, "startPlayingRY24, DVR is unavailable!!");
            return;
        }

        Uri uri;

        Log.d(TAG, "startPlayingRY24, mDvrModel = " + DVRInitialCommunication.mDvrModel);
        Log.d(TAG, "startPlayingRY24, cam = " + cam);

        // cam 1 plays the rear stream, anything else the front stream
        if (cam == 1) {
            uri = Uri.parse(mPlayingVideoUrlRear_RY24);
        } else {
            uri = Uri.parse(mPlayingVideoUrlFront_RY24);
        }

        // A player that is still playing is reused: its output is reattached only when detached,
        // for example after releasePlayNoStop. The cam argument has no effect on this path, so the
        // new camera only plays after releasePlay.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Log.d(TAG, "startPlayingRY24 isPlaying");
            if (!mediaPlayer.getVLCVout().areViewsAttached()) {
                mediaPlayer.setEventListener(this);
                mediaPlayer.getVLCVout().setVideoView(this);
                mediaPlayer.getVLCVout().addCallback(this);
                mediaPlayer.getVLCVout().attachViews();
            }
            return;
        }

        libvlc = new LibVLC(getContext());

        Media media = new Media(libvlc, uri);

        // A 200 ms network cache keeps live-view latency low.
        media.addOption(":network-caching=200");
        media.addOption(":fullscreen");

        mediaPlayer = new MediaPlayer(libvlc);
        mediaPlayer.setEventListener(this);
        mediaPlayer.getVLCVout().setVideoView(this);

        // Clears any views the new vout reports as attached, so the attachViews call below starts
        // from a detached state.
        if (mediaPlayer.getVLCVout().areViewsAttached()) {
            mediaPlayer.getVLCVout().detachViews();
        }

        mediaPlayer.getVLCVout().addCallback(this);
        mediaPlayer.getVLCVout().attachViews();
        // Uses the view's current size; setScale(0) lets LibVLC fit the video to that window.
        mediaPlayer.getVLCVout().setWindowSize(this.getWidth(), this.getHeight());
        mediaPlayer.setScale(0);
        mediaPlayer.setMedia(media);
        // The player holds its own reference after setMedia, so the local Media can be released at
        // once.
        media.release();
        mediaPlayer.play();

        Log.d(TAG, "startPlayingRY24, play");
    }

    public void setCurrentCam(int position) {
        this.mCurrentCam = position;
    }

    /**
     * Detaches the listeners and output but leaves the stream playing and both fields set. A later
     * startPlayingRY24 then sees isPlaying and only reattaches.
     */
    public void releasePlayNoStop() {
        Log.d(TAG, "releasePlayNoStop");

        // A null libvlc means nothing was started or it was already released; mediaPlayer is set
        // and cleared together with it.
        if (libvlc == null) {
            return;
        }

        mediaPlayer.setEventListener(null);
        mediaPlayer.getVLCVout().removeCallback(this);
        mediaPlayer.detachViews();

        Log.d(TAG, "releasePlayNoStop, finish");
    }

    public void releasePlay() {
        Log.d(TAG, "releasePlay");

        if (libvlc == null) {
            return;
        }

        // The event listener is removed before stop, so releasing here doesn't send onStop to the
        // PreviewCallback.
        mediaPlayer.setEventListener(null);
        mediaPlayer.getVLCVout().removeCallback(this);
        mediaPlayer.stop();
        mediaPlayer.detachViews();
        mediaPlayer.release();
        // Clearing both fields makes the next start build fresh instances and turns a second
        // release into a no-op.
        mediaPlayer = null;
        libvlc.release();
        libvlc = null;

        Log.d(TAG, "releasePlay, finish");
    }

    // Preview
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable");

        startPlayingRY24(mCurrentCam);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed");

        // Returning false tells TextureView not to release the SurfaceTexture itself; the player
        // is torn down through onSurfacesDestroyed instead.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureUpdated");
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
        Log.d(TAG, "onSurfacesCreated");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        Log.d(TAG, "onSurfacesDestroyed");

        // The flag decides whether the stream keeps running detached or is stopped and released.
        if (MainActivity.IS_DISCONNECTED_RELEASE) {
            releasePlayNoStop();
        } else {
            releasePlay();
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                Log.d(TAG, "Live Buffering");
                break;
            case MediaPlayer.Event.Playing:
                Log.d(TAG, "Live Playing");
                break;
            case MediaPlayer.Event.EncounteredError:
                Log.d(TAG, "Live EncounteredError");
                break;
            case MediaPlayer.Event.EndReached:
                Log.d(TAG, "Live EndReached");
                break;

            case MediaPlayer.Event.Vout:
                Log.d(TAG, "Live Vout");
                // Fires on each Vout event with at least one output, so the callback may be called
                // more than once per stream.
                if (event.getVoutCount() > 0) {
                    Log.d(TAG, "Live Vout showing!!!!!");

                    if (mPreviewCallback != null) {
                        mPreviewCallback.onVoutShowing();
                    }
                }
                break;

            case MediaPlayer.Event.Stopped:
                Log.d(TAG, "Live Stopped");

                if (mPreviewCallback != null) {
                    mPreviewCallback.onStop();
                }
                break;
        }
    }
}
