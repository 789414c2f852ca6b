// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif): its native decoder can't load on the JVM host; a plain ImageView.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
