package com.privomex.jetcam2.NewView;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.privomex.jetcam2.R;

/**
 * Shows one full-page guide image. The drawable id is given at construction, kept in the
 * arguments so that a re-created fragment has it too, and applied when the view is created.
 */
public class GuideFragment extends Fragment {
    private static final String ARG_BG_RES_ID = "bgResid";
    private int mBgRedId;
    private ImageView mBg;

    public GuideFragment() {
    }

    public GuideFragment(int bgResid) {
        mBgRedId = bgResid;
        Bundle args = new Bundle();
        args.putInt(ARG_BG_RES_ID, bgResid);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBgRedId = requireArguments().getInt(ARG_BG_RES_ID);
        View v = inflater.inflate(R.layout.fragment_guide, container, false);
        mBg = (ImageView) v.findViewById(R.id.fragment_guide_bg);
        mBg.setImageResource(mBgRedId);
        return v;
    }
}
