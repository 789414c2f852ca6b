/*
 * start runs a worker thread that pulls frames from the SDK provider, decodes each one into a
 * Bitmap and paints it, stretched, onto the SurfaceView. The thread runs until stop clears
 * mRunning and interrupts it. setSurfaceView must be called before start, since each drawn frame
 * reads the holder. A transport error waits RETRY_DELAY_MS and tries again; an interrupt during
 * that wait ends the loop.
 */
package com.privomex.jetcam2.SdkApi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.reliant.customer.exception.IchTransportException;

/**
 * Draws the SDK preview's JPEG frames onto a SurfaceView on its own thread, scaled to the size
 * given by updateHeightWidth (the canvas size while that is 0).
 */
public class StreamingHandler {
    private static final String TAG = "StreamingHandler";
    private static final long RETRY_DELAY_MS = 500;

    private final ICatchIStreamProvider mProvider;
    private SurfaceView mSurfaceView;
    /**
     * Written on the caller's thread and read on the worker for each frame, hence volatile; 0
     * means the canvas size is used.
     */
    private volatile int mWidth;
    private volatile int mHeight;
    private volatile boolean mRunning = false;
    private Thread mThread;

    public StreamingHandler(ICatchIStreamProvider provider) {
        mProvider = provider;
    }

    public void updateHeightWidth(int height, int width) {
        mHeight = height;
        mWidth = width;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    /**
     * Synchronized with stop; a second start while running returns without making another thread.
     */
    public synchronized void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                streaming();
            }
        }, TAG);
        mThread.start();
    }

    public synchronized void stop() {
        mRunning = false;
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    private void streaming() {
        Log.d(TAG, "streaming, start");
        while (mRunning) {
            byte[] frame;
            try {
                frame = mProvider.getNextVideoFrame();
            } catch (IchTransportException e) {
                Log.e(TAG, "streaming, getNextVideoFrame fail: " + e.getMessage());
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ie) {
                    break;
                }
                continue;
            }
            Bitmap bitmap = frame == null ? null : BitmapFactory.decodeByteArray(frame, 0, frame.length);
            // mRunning is checked again after decoding, so a frame fetched just before stop is not
            // drawn; a frame that fails to decode is skipped.
            if (bitmap != null && mRunning) {
                drawFrame(bitmap);
                bitmap.recycle();
            }
        }
        Log.d(TAG, "streaming, stop");
    }

    private void drawFrame(Bitmap bitmap) {
        SurfaceHolder holder = mSurfaceView.getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            // E.g. after updateHeightWidth(600, 800) the frame fills (0,0)-(800,600) of a larger
            // canvas; with both 0 on a 1080x1920 canvas it fills the whole canvas.
            int width = mWidth > 0 ? mWidth : canvas.getWidth();
            int height = mHeight > 0 ? mHeight : canvas.getHeight();
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
        } finally {
            // In finally, so the surface is released for the next frame even if drawing throws.
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
