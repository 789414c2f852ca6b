// Stand-in for the phone's screen under a SurfaceView: its surface is made when the view shows and dropped when it
// hides (the holder's callbacks hear of it), a locked canvas draws into a frame of the view's size, and the frames
// posted to the surface are kept (the last one is what the screen shows there).
package com.privomex.jetcam2.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {
    private Bitmap drawing, shown;
    private int frames;
    private boolean created;
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            drawing = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (ShadowScreen.this) {
                shown = drawing;
                frames++;
            }
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The window shows (true) or hides the view: the surface is made or dropped. */
    void show(boolean show) {
        if (show == created) return;
        created = show;
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            if (show) cb.surfaceCreated(holder);
            else cb.surfaceDestroyed(holder);
        }
    }

    public synchronized int frames() {
        return frames;
    }

    /** The last frame posted, or null. */
    public synchronized Bitmap frame() {
        return shown;
    }
}
