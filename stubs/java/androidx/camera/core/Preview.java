// Stand-in for CameraX's Preview (androidx.camera): the phone's camera is a device; shows each new frame on the surface provider.
package androidx.camera.core;

import android.graphics.Bitmap;

public class Preview extends UseCase {
    public interface SurfaceProvider {
        void show(Bitmap frame);
    }

    private SurfaceProvider surfaceProvider;
    private Bitmap shown;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    public void onFrame(Bitmap frame) {
        if (surfaceProvider != null && frame != shown) {
            shown = frame;
            surfaceProvider.show(frame);
        }
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
