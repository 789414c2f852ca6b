/*
 * Shows the DVR's live video in this SurfaceView through one of two backends, chosen once in the
 * constructor. For the RY24 model it plays an RTSP stream with LibVLC. For other models it opens a
 * pancam session over a network transport, turns off the SDK's own rendering and hands the raw
 * stream to a StreamingHandler that draws into this view. Playback starts from the first onLayout
 * and restarts on size changes or after a delayed liveness check. Start, stop and the checker
 * thread all synchronize on this view, so they never run interleaved.
 */
package com.privomex.jetcam2.ExtendComponent;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evsalor.pancam.core.feature.ICatchPancamVideoPlayback;
import com.evsalor.pancam.customer.ICatchIPancamPreview;
import com.evsalor.pancam.customer.ICatchPancamConfig;
import com.evsalor.pancam.customer.ICatchPancamSession;
import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.pancam.customer.type.ICatchGLColor;
import com.evsalor.pancam.customer.type.ICatchGLDisplayPPI;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.transport.ICatchINETTransport;
import com.evsalor.reliant.customer.transport.ICatchITransport;
import com.evsalor.reliant.customer.type.ICatchJPEGStreamParam;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.HttpApi.HttpRequest;
import com.privomex.jetcam2.SdkApi.StreamProvider;
import com.privomex.jetcam2.SdkApi.StreamingHandler;
import com.privomex.jetcam2.View.Activity.MainActivity;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PortraitPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "PortraitPreview";
    /**
     * Used only by the LibVLC branch of startPlaying. Because it is built by concatenation it is
     * never empty, so the isEmpty test in restartPlaying always passes.
     */
    private static final String mPlayingVideoUrl = "rtsp://" + HttpRequest.DVR_ADDRESS + "/MJPG";

    private int mWidth;
    private int mHeight;

    private SurfaceHolder holder;

    private StreamProvider streamProvider;
    private StreamingHandler streamingHandler;

    private ICatchIStreamProvider iStreamProvider;
    private ICatchPancamSession pancamSession;

    private ICatchPancamVideoPlayback playback;

    /**
     * Fixed at construction from the DVR model then. A later model change does not switch the
     * backend of an existing view.
     */
    private boolean useICatchSdk = true;

    private LibVLC libvlc;

    private ICatchIPancamPreview preview;
    private ICatchITransport transport;

    private MediaPlayer mediaPlayer;

    /**
     * Selected by startPlayingRY24: camera index 1 picks the rear path (av5), and any other index
     * picks the front path (av4).
     */
    private static final String mPlayingVideoUrlFront_RY24 = "rtsp://" + HttpRequest.DVR_ADDRESS + "/liveRTSP/av4";
    private static final String mPlayingVideoUrlRear_RY24 = "rtsp://" + HttpRequest.DVR_ADDRESS + "/liveRTSP/av5";

    public PortraitPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        if (DVRInitialCommunication.mDvrModel == DVRInitialCommunication.DVR_MODEL.RY24) {
            useICatchSdk = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceCreated");
    }

    public synchronized void startPlaying() {
        Log.d(TAG, "startPlaying");

        // Returns without touching an existing player or session, so whatever was running keeps
        // running.
        if (DVRService.ableToSendRequestToDVR() == false) {
            Log.d(TAG, "startPlaying, DVR is unavailable!!");
            return;
        }

        Log.d(TAG, "startPlaying, useICatchSdk = " + useICatchSdk);

        if (!useICatchSdk) {         // use libvlc to playing......-------------------------------------
            Uri uri = Uri.parse(mPlayingVideoUrl);

            // Returns early if VLC is already playing, so a repeated call does not tear down a
            // live stream.
            if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                Log.d(TAG, "isPlaying");
                return;
            }

            // Frees any previous player and LibVLC instance before new ones replace the fields.
            releaseVlc();
            libvlc = new LibVLC(getContext());
            Media media = new Media(libvlc, uri);
            // Zero network caching keeps latency low, and rtsp-tcp asks for RTSP over TCP instead
            // of UDP.
            media.addOption(":network-caching=0");
            media.addOption(":rtsp-tcp");
            media.addOption(":fullscreen");

            mediaPlayer = new MediaPlayer(libvlc);
            mediaPlayer.getVLCVout().setVideoSurface(this.getHolder().getSurface(), this.getHolder());
            mediaPlayer.getVLCVout().attachViews();
            // Uses the view's current size, which is 0x0 if this runs before the view has been
            // laid out.
            mediaPlayer.getVLCVout().setWindowSize(this.getWidth(), this.getHeight());        //设置SurfaceView的宽高

            mediaPlayer.setMedia(media);
            media.release();

            mediaPlayer.play();
            Log.d(TAG, "startPlaying, play");
            return;
        }

        // Tears down the previous session and transport before creating new ones. Errors are only
        // printed, so the restart still proceeds.
        try {
            if (pancamSession != null) {
                pancamSession.destroySession();
            }
            if (transport != null) {
                transport.destroyTransport();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If preparing the transport fails, the whole process exits with status 1.
        transport = new ICatchINETTransport(HttpRequest.DVR_ADDRESS);
        try {
            transport.prepareTransport();
        } catch (IchTransportException e) {
            System.exit(1);
        }

        Resources res = Resources.getSystem();
        DisplayMetrics metric = res.getDisplayMetrics();
        // Display density is taken from the system display metrics, not from this view's context.
        ICatchGLDisplayPPI ppi = new ICatchGLDisplayPPI(metric.xdpi, metric.ydpi);
        try {
            pancamSession = ICatchPancamSession.createSession();
            pancamSession.prepareSession(transport, ICatchGLColor.BLACK, ppi);
            // Important!!  set the cacheParam
            ICatchPancamConfig.getInstance().setPreviewCacheParam(200, -1);
        } catch (IchTransportException e) {
            e.printStackTrace();
            System.exit(-1);
        }

        preview = pancamSession.getPreview();
        if (preview == null) {
            System.exit(-1);
        }

        try {
            // With rendering disabled, the SDK returns a stream provider instead of drawing
            // itself. StreamingHandler takes that provider and draws into this view.
            iStreamProvider = preview.disableRender();

            streamingHandler = new StreamingHandler(iStreamProvider);
            // mHeight and mWidth come from onSizeChanged and are 0 until the first size change.
            streamingHandler.updateHeightWidth(mHeight, mWidth);
            streamingHandler.setSurfaceView(this);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }

        boolean ret;
        try {
            // Fixed request values: 720, 400, 30 and 6*1000*1000 (6,000,000).
            ICatchJPEGStreamParam param = new ICatchJPEGStreamParam(720, 400, 30, 6*1000*1000);

            ret = preview.start(param);
        } catch (Exception e2) {
            e2.printStackTrace();
            // On an exception the session and transport stay open; the next startPlaying destroys
            // them.
            return;
        }
        // The handler starts only when preview.start reports success; otherwise nothing draws.
        if (ret) {
            streamingHandler.start();
            Log.d(TAG, "startPlaying, preview play");
        }
    }


    /**
     * Always plays through LibVLC, whatever useICatchSdk says. Any cam value other than 1 selects
     * the front stream.
     */
    public synchronized void startPlayingRY24(int cam) {
        Log.d(TAG, "startPlayingRY24");

        if (DVRService.ableToSendRequestToDVR() == false) {
            Log.d(TAG, "startPlayingRY24, DVR is unavailable!!");
            return;
        }

        Log.d(TAG, "startPlayingRY24, useICatchSdk = " + useICatchSdk);

        Log.d(TAG, "startPlayingRY24, mDvrModel = " + DVRInitialCommunication.mDvrModel);
        Log.d(TAG, "startPlayingRY24, cam = " + cam);

        Uri uri;
        if(cam == 1) {
            uri = Uri.parse(mPlayingVideoUrlRear_RY24);
        }else {
            uri = Uri.parse(mPlayingVideoUrlFront_RY24);
        }

        // Returns while any stream is playing, even the other camera's. To switch cameras, call
        // stopPlaying first.
        if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
            Log.d(TAG, "startPlayingRY24 isPlaying");
            return;
        }

        releaseVlc();
        libvlc = new LibVLC(getContext());
        Media media = new Media(libvlc, uri);
        media.addOption(":fullscreen");

        mediaPlayer = new MediaPlayer(libvlc);
        mediaPlayer.getVLCVout().setVideoSurface(this.getHolder().getSurface(), this.getHolder());
        mediaPlayer.getVLCVout().attachViews();
        mediaPlayer.getVLCVout().setWindowSize(this.getWidth(), this.getHeight());        //设置SurfaceView的宽高

        // A scale of 0 makes VLC fit the video to the window size set above.
        mediaPlayer.setScale(0.0f);
        mediaPlayer.setMedia(media);
        media.release();

        mediaPlayer.play();
        Log.d(TAG, "startPlayingRY24, play");
    }

    /**
     * Only stops for RY24. For other models it rebuilds the session completely through
     * startPlaying.
     */
    public synchronized void restartPlaying() {
        Log.d(TAG, "restartPlaying");
        stopPlaying();
        if (!TextUtils.isEmpty(mPlayingVideoUrl) && (DVRInitialCommunication.mDvrModel != DVRInitialCommunication.DVR_MODEL.RY24)) {
            startPlaying();
        }
    }


    /**
     * Both of these are no-ops when no VLC player exists.
     */
    private void pausePlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    private void continuePlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.play();
        }
    }

    /**
     * Does a single check 500 ms after the call, on a new thread. If the active backend is not
     * playing, it calls restartPlaying once.
     */
    public void startCheckingPlaying() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Holds the same lock as the synchronized methods, so the check cannot race a
                // start or stop. Re-entering restartPlaying under this lock is allowed.
                synchronized (PortraitPreview.this) {
                if (!useICatchSdk) {
                    if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                        // Only clears this thread's interrupt flag; it does not stop anything.
                        Thread.interrupted();
                        Log.d(TAG, "startCheckingPlaying, mediaPlayer playing");
                    } else {
                        Log.d(TAG, "startCheckingPlaying, mediaPlayer restartPlaying");
                        restartPlaying();
                    }
                } else {
                    try {
                        if (preview != null && preview.isStreamingOn()) {
                            Thread.interrupted();
                            Log.d(TAG, "startCheckingPlaying, preview playing");
                        } else {
                            Log.d(TAG, "startCheckingPlaying, preview restartPlaying");
                            restartPlaying();
                        }
                    } catch (IchInvalidSessionException e) {
                        e.printStackTrace();
                    } catch (IchTransportException e) {
                        e.printStackTrace();
                    }
                }
                }
            }
        }).start();
    }

    /**
     * Stops the player, detaches its views and releases it, then releases LibVLC. Nulling the
     * fields makes repeated calls harmless and makes isPlaying report false.
     */
    private void releaseVlc() {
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

    /**
     * On the iCatch path only the handler and the preview stop. The session and transport stay
     * alive until the next startPlaying destroys them.
     */
    public synchronized void stopPlaying() {
        Log.d(TAG, "stopPlaying");

        if (!useICatchSdk) {
            releaseVlc();
        } else {
            if (streamingHandler != null) {
                streamingHandler.stop();
            }

            try {
                if (preview != null && preview.isStreamingOn()) {
                    preview.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reflects only the VLC backend. On the iCatch path mediaPlayer stays null, so this returns
     * false.
     */
    public boolean isPlaying() {
        Log.d(TAG, "isPlaying");

        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }


    /**
     * Must only be called after a VLC stream has been started, because it uses mediaPlayer
     * directly. It restarts playback at the view's current size.
     */
    public void reMediaViewSize() {
        Log.d(TAG, "reMediaViewSize");
        if (isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.getVLCVout().setWindowSize(this.getWidth(), this.getHeight());
        mediaPlayer.play();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        Log.d(TAG, "surfaceChanged");
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, "onLayout");
        super.onLayout(changed, left, top, right, bottom);

        // A one-shot static flag in MainActivity: the first layout starts the iCatch stream and
        // later layouts do nothing. For RY24 nothing starts here.
        if (MainActivity.mIsFirstTime) {
            if (DVRInitialCommunication.mDvrModel != DVRInitialCommunication.DVR_MODEL.RY24) {
                startPlaying();
            }
            MainActivity.mIsFirstTime = false;
        }


    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged, w = " + w + ", h = " + h + ", oldw = " + oldw + ", oldh = " + oldh);

        // Stored for the next startPlaying, which passes them to the new StreamingHandler.
        mWidth = w;
        mHeight = h;

        // A non-null handler means the iCatch path has already run. Restarting while page 0 is
        // showing rebuilds the handler with the new size, for example after a rotation from
        // 1080x1920 to 1920x1080.
        if (streamingHandler != null) {
            if (MainActivity.getViewPageCurrentPosition() == 0) {
                restartPlaying();
            }
        }
    }
}
