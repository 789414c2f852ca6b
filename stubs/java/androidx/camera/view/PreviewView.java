// Stand-in for CameraX's PreviewView (androidx.camera): the phone's camera is a device; shows the frames the Preview gets.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.camera.core.Preview;

public class PreviewView extends ImageView {
    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return this::setImageBitmap;
    }
}
