/*
 * Builds a horizontal row of a minus button, a zoom bar and a plus button, with the bar taking the
 * free width. Clicks and bar changes go to listeners the owner sets. MAX_VALUE is static, so
 * setMaxValue on one instance changes the starting maximum of every ZoomView built later.
 */
package com.privomex.jetcam2.ExtendComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Zoom-out button, zoom bar and zoom-in button in a row. The buttons only report clicks; the
 * listener does the zooming.
 */
public class ZoomView extends LinearLayout {
    /**
     * The largest zoom value, as last set through setMaxValue.
     */
    public static int MAX_VALUE = 100;
    private ImageButton zoomOut;
    private ImageButton zoomIn;
    private ZoomBar zoomBar;

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        zoomOut = new ImageButton(context);
        zoomOut.setImageResource(android.R.drawable.btn_minus);
        zoomBar = new ZoomBar(context, null);
        // Takes the static value, which may already have been changed by an earlier instance's
        // setMaxValue.
        zoomBar.setMax(MAX_VALUE);
        zoomIn = new ImageButton(context);
        zoomIn.setImageResource(android.R.drawable.btn_plus);
        addView(zoomOut);
        // Zero width with weight 1 lets the bar fill the space between the two buttons.
        addView(zoomBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(zoomIn);
    }

    public void setZoomInOnclickListener(OnClickListener listener) {
        zoomIn.setOnClickListener(listener);
    }

    public void setZoomOutOnclickListener(OnClickListener listener) {
        zoomOut.setOnClickListener(listener);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        zoomBar.setOnSeekBarChangeListener(listener);
    }

    public void startDisplay() {
        // Only makes the row visible; it does not reset the bar's value or maximum.
        setVisibility(VISIBLE);
    }

    public void setMaxValue(int max) {
        // Writes the static field as well as this bar's maximum, so the change outlives this view.
        MAX_VALUE = max;
        zoomBar.setMax(max);
    }

    public int getProgress() {
        return zoomBar.getZoomProgress();
    }

    public void updateZoomBarValue(int value) {
        zoomBar.setProgress(value);
    }
}
