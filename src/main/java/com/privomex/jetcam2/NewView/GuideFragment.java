package com.privomex.jetcam2.NewView;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.privomex.jetcam2.R;

/**
 * Shows one full-page guide image. The drawable id is given at construction and applied when the
 * view is created.
 */
public class GuideFragment extends Fragment {
    private int mBgRedId;
    private ImageView mBg;

    public GuideFragment(int bgResid) {
        mBgRedId = bgResid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_guide, container, false);
        mBg = (ImageView) v.findViewById(R.id.fragment_guide_bg);
        mBg.setImageResource(mBgRedId);
        return v;
    }
}
