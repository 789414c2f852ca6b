// Stand-in for libVLC's video output (org.videolan:libvlc-all): native core can't load on the JVM host; keeps the surface and tells callbacks on attach/detach.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks only whether views are attached and calls the callbacks synchronously on attach and
 * detach; nothing is drawn to the surface.
 */
public class IVLCVout {
    public interface Callback {
        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private Object view;
    private boolean attached;

    public void setVideoSurface(Surface surface, SurfaceHolder holder) {
        view = surface;
    }

    public void setVideoView(TextureView textureView) {
        view = textureView;
    }

    /**
     * Ignored here.
     */
    public void setWindowSize(int width, int height) {
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public boolean areViewsAttached() {
        return attached;
    }

    public void attachViews() {
        if (attached || view == null) {
            return;
        }
        attached = true;
        for (Callback callback : callbacks) {
            callback.onSurfacesCreated(this);
        }
    }

    public void detachViews() {
        if (!attached) {
            return;
        }
        attached = false;
        for (Callback callback : callbacks) {
            callback.onSurfacesDestroyed(this);
        }
    }
}
