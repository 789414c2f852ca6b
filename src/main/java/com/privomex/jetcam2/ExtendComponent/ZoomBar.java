/*
 * A SeekBar that shifts its values by a minimum: setters subtract it and getZoomProgress adds it
 * back. For example, with a minimum of 10, setMax(50) stores 40 and setProgress(25) stores 15,
 * which reads back as 25.
 */
package com.privomex.jetcam2.ExtendComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ZoomBar extends SeekBar {
    /**
     * Static, so every ZoomBar shares one minimum. Set it before calling setMax or setProgress.
     */
    private static int minValue;

    public ZoomBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void setMinValue(int min) {
        minValue = min;
    }

    public synchronized int getZoomProgress() {
        return super.getProgress() + minValue;
    }

    public synchronized void setMax(int max) {
        super.setMax(max - minValue);
    }

    public synchronized void setProgress(int progress) {
        super.setProgress(progress - minValue);
    }

}
