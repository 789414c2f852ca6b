/*
 * Hosts one TPMS detail fragment in a view pager and routes outside events to it. onCreate
 * publishes the instance through sInstance, shows either an engineer-mode title or the logo, and
 * builds the pager. The tire-event receiver is registered in onResume and removed in onPause, so
 * notification broadcasts reach the fragment only while the screen is in the foreground. Back-key
 * presses and permission results go to the fragment in a fixed priority, and leaving the screen
 * opens DVRConnectionErrorActivity.
 */
package com.privomex.jetcam2.NewView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.privomex.jetcam2.Adapter.ViewPagerAdapter;
import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.CustomViewPager;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.ReceiverBroadcastController;
import com.privomex.jetcam2.View.Activity.DVRBaseActivity;
import com.privomex.jetcam2.View.Fragment.TpmsDetailFragment;

import java.util.ArrayList;

public class TPMSActivity extends DVRBaseActivity {
    public static final String TAG = "TPMSActivity";

    private TextView mTextOfflineTitle;
    private ImageView mImageLogo;
    private TpmsDetailFragment mTpmsDetailFragment;
    private CustomViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;

    /**
     * Set in onCreate and cleared in onDestroy, so code that reads it must allow for null when no
     * instance is alive.
     */
    public static TPMSActivity sInstance;
    private NotificationReceiver mNotificationReceiver;

    private Dialog mNearbyPermissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sInstance = this;
        setContentView(R.layout.activity_tpms);

        mViewPager = (CustomViewPager) findViewById(R.id.main_viewPager);
        mImageLogo = (ImageView)findViewById(R.id.volvo_logo);
        mTextOfflineTitle = (TextView)findViewById(R.id.text_engineering_mode);

        // Either flag turns on engineer mode, and the SQA flag alone picks the SQA title: with
        // mIsEngineerMode false and mIsSQAEngineerMode true, the call is (true, true), so the SQA
        // title shows and the logo is hidden.
        updateEngineerUI(DVRServerDataManager.mIsEngineerMode || DVRServerDataManager.mIsSQAEngineerMode, DVRServerDataManager.mIsSQAEngineerMode);

        setupViewPager(mViewPager);
    }

    private void updateEngineerUI(boolean isEngineerMode, boolean isSQAMode) {
        Log.d(TAG, "updateEngineerUI, isEngineer = " + isEngineerMode + ", isSQAMode = " + isSQAMode);
        // Title and logo are mutually exclusive; exactly one of them is visible after this method.
        if( isEngineerMode ) {
            if(isSQAMode) {
                mTextOfflineTitle.setText(getResources().getText(R.string.engineer_sqa_mode_title));
            } else {
                mTextOfflineTitle.setText(getResources().getText(R.string.engineer_mode_title));
            }
            mTextOfflineTitle.setVisibility(View.VISIBLE);
            mImageLogo.setVisibility(View.GONE);
        } else {
            mTextOfflineTitle.setVisibility(View.GONE);
            mImageLogo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; the null check inside prevents a second
        // registration if onResume runs again without a pause.
        registerNotificationReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterNotificationReceiver();
    }

    private void setupViewPager(ViewPager viewPager) {
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Back-key handling, permission results and notifications all dereference this field, so
        // it must be created here during onCreate before any of them run.
        mTpmsDetailFragment = new TpmsDetailFragment();
        mViewPagerAdapter.addFragment(mTpmsDetailFragment, getString(R.string.title_tpms));
        viewPager.setAdapter(mViewPagerAdapter);
    }

    private void registerNotificationReceiver() {
        Log.d(TAG, "registerNotificationReceiver");
        // A null field means no receiver is registered; clearing it on unregister lets the next
        // onResume build a fresh one.
        if(mNotificationReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_tpms_notification");
            mNotificationReceiver = new NotificationReceiver();
            ReceiverBroadcastController.registerReceiver(getApplicationContext(), mNotificationReceiver, filter);
        }
    }

    private void unregisterNotificationReceiver() {
        Log.d(TAG, "unregisterNotificationReceiver");
        if(mNotificationReceiver != null){
            // The receiver was registered on the application context, so it is removed from that
            // same context.
            getApplicationContext().unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }

    public void launcherTPMSPageByNotification(ArrayList<Integer> tireEvent) {

        mTpmsDetailFragment.showNotificationDialog(tireEvent);
    }

    public void backToOfflineActivity() {
        Intent intent = new Intent(TPMSActivity.this, DVRConnectionErrorActivity.class);
        // With NO_HISTORY the error screen is not kept in the back stack once the user leaves it,
        // and finish removes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in priority order: an open PDF closes first, then exchange-tire mode
        // returns to info mode, then an active QR scan is closed; each of these consumes the key
        // by returning true. Only when none apply does it leave for the offline screen, and the
        // key then still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mTpmsDetailFragment.isPDFShowing()){
                mTpmsDetailFragment.closePDFView();
                return true;
            }else if(mTpmsDetailFragment.isExChangeTireMode()){
                mTpmsDetailFragment.backToInfoMode();
                return true;
            }else{
                Log.d(TAG, "DEBUG scanningQrCodeReset START");
                if(mTpmsDetailFragment.scanningQrCode()) {
                    mTpmsDetailFragment.closeQRCodeScan();
                    return true;
                }
                backToOfflineActivity();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // An empty result array (a cancelled request) leaves the flag false, so the activity
            // finishes. Example: results [GRANTED, DENIED] give false and finish; all GRANTED
            // clears DVRService.mResumeAfterPause instead.
            case 102 : {
                // If request is cancelled, the result arrays are empty.
                boolean allPermissionsGranted = grantResults.length > 0;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                    }
                }

                if (allPermissionsGranted) {
                    DVRService.mResumeAfterPause = false;
                } else {
                    finish();
                }
            }
            break;
            // Only clears the fragment's pending-request state; the grant results are not
            // inspected.
            case 104:
                mTpmsDetailFragment.requestingPermissionReset();
                break;
            case 105:
                Log.d(TAG, "onRequestPermissionsResult, BLE_SCAN_CODE");
                mTpmsDetailFragment.requestingPermissionReset();
                for (int i = 0; i < permissions.length; i++) {
                    Log.d(TAG, "onRequestPermissionsResult, permissions[i] = " + permissions[i]);
                    Log.d(TAG, "onRequestPermissionsResult, grantResults[i] = " + grantResults[i]);
                    // A denial with no rationale to show means the system will not prompt again,
                    // so the dialog sends the user to the app settings instead.
                    if ((grantResults[i] == PackageManager.PERMISSION_DENIED) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        // Permission Denied
                        showNeedPermissionDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void showNeedPermissionDialog() {
        // The dialog is built lazily and cached; the cancel button clears the cache, while after
        // OK the same instance is reused on the next call.
        if (mNearbyPermissionDialog == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getResources().getString(R.string.tpms_nearby_permossion_message));

            alert.setPositiveButton(getResources().getString(R.string.tpms_permossion_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Log.d(TAG, "showNeedPermissionDialog");
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI opens this app's own details page, and NEW_TASK starts
                    // settings as a separate task.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    mNearbyPermissionDialog = null;
                }
            });
            mNearbyPermissionDialog = alert.create();
            // Not cancelable, so the user must choose one of the two buttons.
            mNearbyPermissionDialog.setCancelable(false);
        }

        // Several permissions denied in one result call this method repeatedly; the guard keeps
        // show from being called on an already visible dialog.
        if (!mNearbyPermissionDialog.isShowing()) {
            mNearbyPermissionDialog.show();
        }
    }

    public class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "NotificationReceiver, onReceive");
            ArrayList<Integer> mTireEvents = new ArrayList<>();
            // Returns null when the broadcast carries no such extra, which the check below
            // ignores; otherwise the list of tire event ids is passed straight to the fragment's
            // dialog.
            mTireEvents = intent.getIntegerArrayListExtra("tpms_notification_id_click");
            if (mTireEvents != null){
                Log.d(TAG, "mTireEvents.size = " + mTireEvents.size());
                launcherTPMSPageByNotification(mTireEvents);
            }
        }
    }
}
