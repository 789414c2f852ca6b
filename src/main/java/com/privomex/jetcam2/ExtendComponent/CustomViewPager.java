/*
 * A ViewPager whose finger swiping can be switched off with setScanScroll. Both touch hooks return
 * false while it is off, so the pager neither takes nor handles drags.
 */
package com.privomex.jetcam2.ExtendComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off; setCurrentItem still changes the page.
 */
public class CustomViewPager extends ViewPager {
    private boolean isCanScroll = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean isCanScroll) {
        this.isCanScroll = isCanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off, the pager never steals a drag from its children, and super is not even
        // called.
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch unconsumed, so the pager does not move under the
        // finger.
        return isCanScroll && super.onTouchEvent(ev);
    }
}
