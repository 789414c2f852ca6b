/*
 * Callbacks a multi-page view implements so a controller can drive its pager adapter, current
 * page, tab and swipe locking, selection button, count text and edit layout.
 */
package com.privomex.jetcam2.View.Interface;

import androidx.fragment.app.FragmentPagerAdapter;

public interface MultiPbView {
    void setViewPageAdapter(FragmentPagerAdapter adapter);

    void setViewPageCurrentItem(int row);

    void setTabLayoutClickable(boolean flag);

    void setViewPagerScanScroll(boolean flag);

    void setSelectBtnVisibility(int type);

    void setSelectBtnIcon(int resId);

    void setSelectNumTextVisibility(int type);

    void setSelectNumText(String text);

    void setEditLayoutVisible(int visible, int type);

    void enterEditModeCallback();

    void quitEditModeCallback();
}
