package com.privomex.jetcam2.View.Activity;

import android.os.Bundle;

import com.privomex.jetcam2.View.Fragment.LedFragment;

/**
 * The LED guide reached offline from DVRConnectionErrorActivity: it hosts the same LedFragment
 * that MainActivity shows in its settings slot, directly in the content frame.
 */
public class LedIntroduceActivity extends DVRBaseActivity {
    private LedFragment mLedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mLedFragment = new LedFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mLedFragment).commit();
        } else {
            mLedFragment = (LedFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * As in MainActivity: an open LED list closes first, a second back leaves the guide.
     */
    @Override
    public void onBackPressed() {
        if (mLedFragment.getLedListIsShow()) {
            mLedFragment.leaveLEDList();
        } else {
            super.onBackPressed();
        }
    }
}
