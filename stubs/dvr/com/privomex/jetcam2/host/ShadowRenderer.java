// Stand-in for the phone's hardware renderer under a TextureView: a TextureView in a window gets its SurfaceTexture,
// as on its first draw, and its listener hears of it.
package com.privomex.jetcam2.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowRenderer extends ShadowTextureView {
    @Implementation
    protected void onAttachedToWindow() {
        reflector(Attach.class, realView).onAttachedToWindow();
        TextureView view = (TextureView) realView;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (view.isAttachedToWindow() && view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), view.getWidth(), view.getHeight());
            }
        });
    }

    @ForType(TextureView.class)
    interface Attach {
        @Direct
        void onAttachedToWindow();
    }
}
