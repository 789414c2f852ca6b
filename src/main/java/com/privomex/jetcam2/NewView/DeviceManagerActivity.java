/*
 * Screen holding a one-page pager with a DevicesFragment, headed either by a logo or by an
 * engineer or SQA mode title. onCreate stores the running instance in sInstance, reads the
 * engineer flags from DVRServerDataManager to choose the header, and then builds the pager.
 * onDestroy clears sInstance. The back key first closes the fragment's other-device dialog if it
 * is showing; otherwise it leaves for DVRConnectionErrorActivity.
 */
package com.privomex.jetcam2.NewView;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.privomex.jetcam2.Adapter.ViewPagerAdapter;
import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.ExtendComponent.CustomViewPager;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Activity.DVRBaseActivity;
import com.privomex.jetcam2.View.Fragment.DevicesFragment;

public class DeviceManagerActivity extends DVRBaseActivity {

    /**
     * Static handle to the live activity. It is set in onCreate and nulled in onDestroy, so it is
     * null whenever no instance is alive.
     */
    public static DeviceManagerActivity sInstance;
    private String TAG = getClass().getSimpleName();
    private TextView mTextOfflineTitle;
    private ImageView mImageLogo;
    private ViewPagerAdapter mViewPagerAdapter;
    private CustomViewPager mViewPager;
    private DevicesFragment devicesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);

        sInstance = this;

        // This layout replaces the one set above, and the views looked up below are taken from it.
        setContentView(R.layout.activity_tpms);
        mViewPager = (CustomViewPager) findViewById(R.id.main_viewPager);
        mViewPager = (CustomViewPager) findViewById(R.id.main_viewPager);
        mImageLogo = (ImageView) findViewById(R.id.volvo_logo);
        mTextOfflineTitle = (TextView) findViewById(R.id.text_engineering_mode);

        // SQA mode alone also counts as engineer mode, so the title replaces the logo when either
        // flag is set.
        boolean isEngineerMode = DVRServerDataManager.mIsEngineerMode || DVRServerDataManager.mIsSQAEngineerMode;
        updateEngineerUI(isEngineerMode, DVRServerDataManager.mIsSQAEngineerMode);
        setupViewPager(mViewPager);
    }

    private void updateEngineerUI(boolean isEngineerMode, boolean isSqaMode) {
        Log.d(TAG, "updateEngineerUI, isEngineer = " + isEngineerMode + ", isSQAMode = " + isSqaMode);
        if (isEngineerMode) {
            if(isSqaMode) {
                mTextOfflineTitle.setText(getResources().getText(R.string.engineer_sqa_mode_title));
            }else {
                mTextOfflineTitle.setText(getResources().getText(R.string.engineer_mode_title));
            }
            mTextOfflineTitle.setVisibility(View.VISIBLE);
            mImageLogo.setVisibility(View.GONE);
        }else {
            mTextOfflineTitle.setVisibility(View.GONE);
            mImageLogo.setVisibility(View.VISIBLE);
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        devicesFragment = new DevicesFragment(true);
        // this page is created by DeviceManagerActivity itself
        devicesFragment.setLauncherPageIsLocalCreate(true);
        mViewPagerAdapter.addFragment(devicesFragment, getString(R.string.devices_manager_title));
        viewPager.setAdapter(mViewPagerAdapter);
    }

    public void backToOfflineActivity()
    {
        Intent intent = new Intent(this, DVRConnectionErrorActivity.class);
        // NO_HISTORY keeps the error screen out of the back stack once the user leaves it, and
        // finish removes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // A showing dialog consumes the back press here. Otherwise the press starts the error
            // screen and is still passed on to the superclass handler.
            if(devicesFragment.isShowOtherDevice()) {
                devicesFragment.setOtherDeviceDialogDismiss();
                return true;
            }else {
                backToOfflineActivity();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
