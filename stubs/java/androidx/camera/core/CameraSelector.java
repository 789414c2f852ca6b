// Stand-in for CameraX's CameraSelector (androidx.camera): the phone's camera is a device; there is one camera.
package androidx.camera.core;

public class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
