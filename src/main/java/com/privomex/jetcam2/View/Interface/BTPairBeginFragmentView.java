/*
 * Lets a presenter set the Bluetooth pairing list's header text and adapter.
 */
package com.privomex.jetcam2.View.Interface;

import android.widget.BaseAdapter;

public interface BTPairBeginFragmentView {
    void setListHeader(int strResId);
    void setBTListViewAdapter(BaseAdapter adapter);
}
