/*
 * Shows a four-page swipeable introduction and records in a private preference that it has been
 * completed. A pager holds one GuideFragment per image, and a MyApplication flag chooses the image
 * set and the header logo. Each page change updates a shared position field, and the Next label,
 * Skip visibility and page indicator are all derived from it. Next steps through pages 0 to 3 and
 * finishes the guide on the last one, as Skip does on earlier pages. Finishing writes the flag,
 * swaps the pager for the logo view and hands over to LogoActivity.
 */
package com.privomex.jetcam2.NewView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.privomex.jetcam2.Application.MyApplication;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Activity.DVRBaseActivity;
import com.privomex.jetcam2.View.Activity.LogoActivity;
import com.privomex.jetcam2.View.Activity.MainActivity;

public class GuideActivity extends DVRBaseActivity implements View.OnClickListener  {
    private static final String TAG = "GuideActivity";
    /**
     * This preference file and key are read together to tell whether the guide has been finished.
     */
    public static final String PREF_GUIDE = "guide";
    public static final String KEY_GUIDE_V2_COMPLETE = "complete_v2";
    /**
     * Page indices follow the order in which the four fragments are added to the adapter in
     * onCreate.
     */
    private final int PAGE_FIRST = 0;
    private final int PAGE_SECOND = 1;
    private final int PAGE_THIRD = 2;
    private final int PAGE_FINAL = 3;
    private TextView mSkipBtn, mNextBtn;
    private RelativeLayout mNextContainer, mLogoContainer;
    private ViewPager mViewPager;
    /**
     * Only the pager's page change listener updates this; the click handler and the refresh
     * methods read it.
     */
    private int mPagePosition = 0;
    private ImageView mNaviView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);


        mSkipBtn = (TextView) findViewById(R.id.guide_complete_btn);
        mSkipBtn.setOnClickListener(this);

        mNextBtn = (TextView) findViewById(R.id.guide_next_btn);
        mNextBtn.setOnClickListener(this);

        mNaviView = (ImageView) findViewById(R.id.guide_navi_view);

        mViewPager= (ViewPager) findViewById(R.id.guide_pager);
        mNextContainer = (RelativeLayout) findViewById(R.id.guide_next_container);
        mLogoContainer = (RelativeLayout) findViewById(R.id.logo_container);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected, position:"+position);
                // Every page change goes through here, by swipe or by the Next button, so the
                // three refresh calls keep the controls in step with the visible page.
                mPagePosition = position;
                refreshNextBtn();
                refreshSkipBtn();
                refreshNaviView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        PbViewPagerAdapter adapter = new PbViewPagerAdapter(getSupportFragmentManager());
        // Both branches add exactly four pages, matching the PAGE_ constants; the first branch
        // also swaps the header logo and title.
        if (!MyApplication.isVolvoDVR) {
            ((ImageView) findViewById(R.id.logo)).setVisibility(View.INVISIBLE);
            ((ImageView) findViewById(R.id.logo_jet)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.logo_text)).setText("My WiFi DVR");
            adapter.addFragment(new GuideFragment(R.drawable.guide_p1_jet));
            adapter.addFragment(new GuideFragment(R.drawable.guide_p2_jet));
            adapter.addFragment(new GuideFragment(R.drawable.guide_p3_jet));
            adapter.addFragment(new GuideFragment(R.drawable.guide_p4_jet));
        } else {
            adapter.addFragment(new GuideFragment(R.drawable.guide_p1));
            adapter.addFragment(new GuideFragment(R.drawable.guide_p2));
            adapter.addFragment(new GuideFragment(R.drawable.guide_p3));
            adapter.addFragment(new GuideFragment(R.drawable.guide_p4));
        }
        mViewPager.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.guide_complete_btn:
                Log.d(TAG, "onClick, guide_complete_btn");
                // Skip is hidden on the final page, and this check also ignores a click there, so
                // only Next finishes from that page.
                if (mPagePosition != PAGE_FINAL) {
                    completeGuide();
                }
                break;
            case R.id.guide_next_btn:
                Log.d(TAG, "onClick, guide_next_btn");
                // setCurrentItem moves one page forward and triggers onPageSelected; on the last
                // page, Next finishes the guide instead.
                if (mPagePosition == PAGE_FIRST) {
                    mViewPager.setCurrentItem(PAGE_SECOND);
                } else if (mPagePosition == PAGE_SECOND) {
                    mViewPager.setCurrentItem(PAGE_THIRD);
                } else if (mPagePosition == PAGE_THIRD) {
                    mViewPager.setCurrentItem(PAGE_FINAL);
                } else if (mPagePosition == PAGE_FINAL) {
                    completeGuide();
                }
                break;
            default:
                break;
        }
    }

    private void completeGuide() {
        // commit writes the flag synchronously, so it is stored before LogoActivity starts.
        getSharedPreferences(PREF_GUIDE, Context.MODE_PRIVATE).edit().putBoolean(KEY_GUIDE_V2_COMPLETE, true).commit();
        // The pager and controls are hidden and the logo container shown during the hand-over.
        mViewPager.setVisibility(View.GONE);
        mSkipBtn.setVisibility(View.GONE);
        mNextContainer.setVisibility(View.GONE);
        mLogoContainer.setVisibility(View.VISIBLE);
        launchLogoActivity();
    }

    private void launchLogoActivity() {
        startActivity(new Intent(this, LogoActivity.class));
        finish();
    }

    private void launchMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void refreshNextBtn() {
        // Pages 0 to 2 show the "next" label and the last page shows the "start" label.
        switch (mPagePosition) {
            case PAGE_FIRST:
            case PAGE_SECOND:
            case PAGE_THIRD:
                mNextBtn.setText(R.string.guide_next);
                break;
            case PAGE_FINAL:
                mNextBtn.setText(R.string.guide_start);
                break;
        }
    }

    private void refreshSkipBtn() {
        switch (mPagePosition) {
            case PAGE_FIRST:
            case PAGE_SECOND:
            case PAGE_THIRD:
                mSkipBtn.setVisibility(View.VISIBLE);
                break;
            case PAGE_FINAL:
                mSkipBtn.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void refreshNaviView() {
        switch(mPagePosition) {
            case PAGE_FIRST:
                mNaviView.setImageResource(R.drawable.ic_navi_p1);
                break;
            case PAGE_SECOND:
                mNaviView.setImageResource(R.drawable.ic_navi_p2);
                break;
            case PAGE_THIRD:
                mNaviView.setImageResource(R.drawable.ic_navi_p3);
                break;
            case PAGE_FINAL:
                mNaviView.setImageResource(R.drawable.ic_navi_p4);
                break;
            default:
                break;
        }
    }
}
