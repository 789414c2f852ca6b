// Stand-in for CameraX's UseCase (androidx.camera): the phone's camera is a device; bound use cases get the frames ProcessCameraProvider hands out.
package androidx.camera.core;

import android.graphics.Bitmap;

public abstract class UseCase {
    public abstract void onFrame(Bitmap frame);
}
