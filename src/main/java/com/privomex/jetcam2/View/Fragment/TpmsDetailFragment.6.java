package com.privomex.jetcam2.View.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.common.util.concurrent.ListenableFuture;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.QRCodeScanner;
import com.privomex.jetcam2.Tpms.SensorDataFromBLE;
import com.privomex.jetcam2.Tpms.TpmsManagerService;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Interface.FragmentLifecycle;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class TpmsDetailFragment extends Fragment implements FragmentLifecycle {
    private String TAG = this.getClass().getSimpleName();
    private TextView mTpmsPageTitle;
    private RelativeLayout mTpmsBottomLayout;
    private ConstraintLayout mVehicleLayout;
    private ConstraintLayout mSensorLayout;
    private EditText mEditSensorId;
    private ConstraintLayout mTireSettingLayout;
    private ConstraintLayout mUnitSettingLayout;
    private ConstraintLayout mMoreSettingLayout;
    private ImageButton mImageAddBtn;
    private ImageButton mImageDeleteBtn;
    private ArrayList<String> mTireList;
    private ArrayList<String> mSettingList;
    private ArrayList<TpmsVehicleData> mTpmsVehicleData;
    private TpmsVehicleData mCurrentTpmsVehicle;
    /**
     * This is static, so the selected position is shared by every instance of this fragment and
     * survives recreation.
     */
    private static int mCurrentVehiclePosition;
    public static String DEFAULT_VEHICLE = "My Example Car";

    private int mCurrentTirePosition = 0;
    public static int VEHICLE_LIST_TYPE = 1001;
    public static int SENSOR_LIST_TYPE = 1002;
    public static int TIRE_LIST_FRONT = 0;
    public static int TIRE_LIST_REAR = 1;
    private RelativeLayout mPdfLayout;
    private PDFView mPdfView;
    private PreviewView mPreview;
    private ProcessCameraProvider mProcessCameraProvider;
    private QRCodeScanner mQrCodeScanner;
    private String mOriSensorId = "";
    private int mTpmsNotificationOpen = 0;
    private boolean mIsExChangeTire = false;
    private boolean mScanningQrCode = false;
    private boolean mRequestingPermission = false;
    private boolean mScanned = false;

    public void scanFromFragment() {
        mScanningQrCode = true;
        mScanned = false;
        mQrCodeScanner = new QRCodeScanner();

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext());
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    mProcessCameraProvider = cameraProviderFuture.get();

                    Preview mPreviewScanQRCode = new Preview.Builder().build();
                    mPreviewScanQRCode.setSurfaceProvider(mPreview.getSurfaceProvider());
                    // Frames that arrive while one is still being analyzed are dropped. Only the
                    // newest frame waits.
                    ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build();
                    imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(requireContext()), new ImageAnalysis.Analyzer() {
                        @Override
                        public void analyze(@NonNull ImageProxy image) {
                            // Frames can keep arriving after a valid code until the camera is
                            // unbound, so later frames are closed and dropped. ImageAnalysis sends
                            // no new frame until the current one is closed.
                            if (mScanned) {
                                image.close();
                                return;
                            }
                            mQrCodeScanner.scanImageProxy(image, new QRCodeScanner.QRCodeScanCallback() {
                                @Override
                                public void onQRCodeScanned(String scannedSensorId) {
                                    if (TpmsDetailFragment.isValidQRCode(scannedSensorId)) {
                                        // The flag is set before the camera is unbound, so a frame
                                        // already queued cannot store the sensor a second time.
                                        mScanned = true;
                                        closeQRCodeScan();
                                        image.close();

                                        mEditSensorId.setText(scannedSensorId);
                                        TpmsManagerService.sInstance.checkIsFirstDataAndStartScan();
                                        // vehicleId must hold a decimal number, or Long.parseLong
                                        // throws. mOriSensorId is passed as the id being replaced.
                                        TpmsManagerService.sInstance.insertOrUpdateSensorData(Long.parseLong(mCurrentTpmsVehicle.vehicleId),
                                                mOriSensorId, scannedSensorId, mCurrentTirePosition);
                                        notifyAddSensor();
                                        TpmsManagerService.sInstance.reStartMonitor();
                                        TpmsManagerService.sInstance.cancelOneTireNotificationPause(mCurrentTirePosition);
                                        initInfoView();
                                    } else {
                                        // On an invalid code, mScanned stays false, so the next
                                        // frame is scanned again.
                                        MyToast.show(getContext(), getResources().getString(R.string.tpms_sensor_qrcode_format_error));
                                    }
                                }

                                // A failed frame is ignored, and scanning goes on with the next
                                // frame.
                                @Override
                                public void onScanFailed(Exception e) {
                                }
                            });
                        }
                    });
                    CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                    // Earlier use cases are unbound first, so only this preview and analyzer stay
                    // bound to the back camera.
                    mProcessCameraProvider.unbindAll();
                    mProcessCameraProvider.bindToLifecycle(requireActivity(), cameraSelector, mPreviewScanQRCode, imageAnalysis);
                } catch (Exception e) {
                    MyToast.show(getContext(), getResources().getString(R.string.tpms_sensor_qrcode_format_error));
                    // The flag is cleared before the exception is rethrown, so scanningQrCode()
                    // reports false after a setup failure.
                    scanningQrCodeReset();
                    throw new RuntimeException(e);
                }
            }
        }, ContextCompat.getMainExecutor(requireContext()));

        // The preview is shown at once, before the camera provider has finished loading.
        mPreview.setVisibility(View.VISIBLE);
    }

    /**
     * This requires that mProcessCameraProvider has already been set by scanFromFragment.
     */
    public void closeQRCodeScan() {
        scanningQrCodeReset();
        mProcessCameraProvider.unbindAll();
        mPreview.setVisibility(View.GONE);
    }

    /**
     * A valid code is exactly five characters, each a digit or an uppercase letter A to E. For
     * example, "1A2B3" passes, while "1a2b3" and "1A2B" fail. A null argument throws from
     * matcher().
     */
    public static boolean isValidQRCode(String scannedSensorId) {
        // 定義條碼規則的正規表達式
        String regex = "^[A-E0-9]{5}$";
        Pattern pattern = Pattern.compile(regex);

        // 驗證條碼是否符合規則
        return pattern.matcher(scannedSensorId).matches();
    }

    public boolean scanningQrCode() {
        return mScanningQrCode;
    }

    public boolean requestingPermission() {
        return mRequestingPermission;
    }

    public void scanningQrCodeReset() {
        mScanningQrCode = false;
    }

    public void requestingPermissionReset() {
        mRequestingPermission = false;
    }

    /**
     * Unit codes: 0 is psi, 1 is kPa, 2 is bar and 3 is kg/cm². Any other code falls back to kPa.
     * Only psi and kPa are cut to whole numbers, so with unit 1, 250.7 kPa gives 250.0, while bar
     * and kg/cm² keep their fraction.
     */
    private double returnPressureValueByUnit(int mUnit, float dataByKpa) {
        double returnValue;
        switch (mUnit) {
            case 0:
                returnValue = (int) SensorDataFromBLE.kpaToPsi(dataByKpa);
                break;
            case 1:
                returnValue = (int) dataByKpa;
                break;
            case 2:
                returnValue = SensorDataFromBLE.kpaToBar(dataByKpa);
                break;
            case 3:
                returnValue = SensorDataFromBLE.kpaToKgCm2(dataByKpa);
                break;
            default:
                returnValue = (int) dataByKpa;
                break;
        }
        return returnValue;
    }

    /**
     * Unit 0 or any unknown code gives Celsius, and unit 1 gives Fahrenheit. The cast cuts toward
     * zero, so 25.9 gives 25 and -3.7 gives -3.
     */
    private int returnTemperatureValueByUnit(int mUnit, float dataByC) {
        int returnValue;
        switch (mUnit) {
            case 0:
                returnValue = (int) dataByC;
                break;
            case 1:
                returnValue = SensorDataFromBLE.degreeCToF(dataByC);
                break;
            default:
                returnValue = (int) dataByC;
                break;
        }
        return returnValue;
    }

    private void showTPMSPdf(boolean isShow) {
        if (isShow) {
            mTpmsPageTitle.setText(getResources().getString(R.string.tpms_user_guide));
            mPdfLayout.setVisibility(View.VISIBLE);
            initPdfView();
        } else {
            // When the PDF closes, the title goes back to the tire adjustment title or the main
            // title, depending on mIsExChangeTire.
            if (mIsExChangeTire) {
                mTpmsPageTitle.setText(getResources().getString(R.string.tpms_tire_adjustment));
            } else {
                mTpmsPageTitle.setText(getResources().getString(R.string.tpms_title));
            }
            mPdfLayout.setVisibility(View.GONE);
            recyclePdfView();
        }
    }

    private void initPdfView() {
        mPdfView.fromAsset("VOLVO-TPMS-HD-20220802.pdf")
                .defaultPage(0)
                .enableSwipe(true)
                .load();
    }

    private void recyclePdfView() {
        mPdfView.recycle();
    }

    public void setWhereOpen(int mWhereOpen) {
        this.mTpmsNotificationOpen = mWhereOpen;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is tied to the view lifecycle, so it is removed when the view is destroyed.
        // Back closes the topmost overlay first: the PDF, then the camera preview, then the bottom
        // panel.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d(TAG, "Back pressed callback triggered");
                if (mPdfLayout.getVisibility() == View.VISIBLE) {
                    showTPMSPdf(false);
                } else if (mPreview.getVisibility() == View.VISIBLE) {
                    closeQRCodeScan();
                } else if (mTpmsBottomLayout.getVisibility() == View.VISIBLE) {
                    mTpmsBottomLayout.setVisibility(View.GONE);
                } else {
                    // The callback is disabled before the activity's back handling runs, so the
                    // dispatcher does not route this press back into it.
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Exactly one of the vehicle, sensor and tire setting layouts is shown. Any type other than
     * the two list types shows the tire settings.
     */
    private void setupBottomViewLayout(int listType) {
        if (listType == VEHICLE_LIST_TYPE) {
            mVehicleLayout.setVisibility(View.VISIBLE);
            mSensorLayout.setVisibility(View.GONE);
            mTireSettingLayout.setVisibility(View.GONE);
            mUnitSettingLayout.setVisibility(View.GONE);
            mMoreSettingLayout.setVisibility(View.GONE);
        } else if (listType == SENSOR_LIST_TYPE) {
            mVehicleLayout.setVisibility(View.GONE);
            mSensorLayout.setVisibility(View.VISIBLE);
            mTireSettingLayout.setVisibility(View.GONE);
            mUnitSettingLayout.setVisibility(View.GONE);
            mMoreSettingLayout.setVisibility(View.GONE);
        } else {
            mVehicleLayout.setVisibility(View.GONE);
            mSensorLayout.setVisibility(View.GONE);
            mTireSettingLayout.setVisibility(View.VISIBLE);
            mUnitSettingLayout.setVisibility(View.GONE);
            mMoreSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The page index follows the order of mSettingList. Indexes 0 and 1 show the tire layout, 2
     * shows units, and anything else shows more settings.
     */
    private void setupTireSettingViewIsUnit(int switchSettingPage) {
        Log.d(TAG, "setupTireSettingViewIsUnit, switchSettingPage = " + switchSettingPage);
        if (switchSettingPage == TIRE_LIST_FRONT || switchSettingPage == TIRE_LIST_REAR) {
            mUnitSettingLayout.setVisibility(View.GONE);
            mTireSettingLayout.setVisibility(View.VISIBLE);
            mMoreSettingLayout.setVisibility(View.GONE);
        } else if (switchSettingPage == 2) {
            mUnitSettingLayout.setVisibility(View.VISIBLE);
            mTireSettingLayout.setVisibility(View.GONE);
            mMoreSettingLayout.setVisibility(View.GONE);
        } else {
            mUnitSettingLayout.setVisibility(View.GONE);
            mTireSettingLayout.setVisibility(View.GONE);
            mMoreSettingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void addDefaultVehicle() {
        Log.d(TAG, "addDefaultVehicle");

        TpmsManagerService.sInstance.insertVehicle(DEFAULT_VEHICLE);
        updateVehicleDataList(true, false);
    }

    private void initData() {
        if (getActivity() != null) {
            // The welcome and permission step only runs when the fragment is hosted by
            // TPMSActivity and getFirstWelcome() is false.
            if (getActivity().getClass().getSimpleName().equals("TPMSActivity")) {
                if (!TpmsManagerService.sInstance.getFirstWelcome()) {
                    SharedPreferences sharedPreferences = requireContext().getApplicationContext().getSharedPreferences(DVRInitialCommunication.PREF_HIGHLIGHT_REMIND, Context.MODE_PRIVATE);
                    boolean isHighlightRemindAgree = sharedPreferences.getBoolean(DVRInitialCommunication.KEY_HIGHLIGHT_REMIND, false);
                    Log.d(TAG, "initData, IsHighlightRemindAgree = " + isHighlightRemindAgree);
                    if (isHighlightRemindAgree) {
                        checkNearbyPermission();
                    } else {
                        showHighLightDialog();
                    }
                }
            }
        }
        TpmsManagerService.sInstance.delete3dayAgoReport(SensorDataFromBLE.timeFormat(System.currentTimeMillis()));
        updateVehicleDataList(false, true);
        String lastVehicleId = TpmsManagerService.sInstance.getDefaultVehicle();

        // If several entries match, the last one wins. If none match, the static position keeps
        // its earlier value.
        for (int i = 0; i < mTpmsVehicleData.size(); i++) {
            if (mTpmsVehicleData.get(i).vehicleId.equals(lastVehicleId)) {
                mCurrentVehiclePosition = i;
            }
        }

        Log.d(TAG, "initData, mTpmsVehicleData.size = " + mTpmsVehicleData.size());
        if (mTpmsVehicleData.size() > 0) {
            lastVehicleId = TpmsManagerService.sInstance.getDefaultVehicle();
            Log.d(TAG, "initData, lastVehicleId = " + lastVehicleId);
            // When no default vehicle is stored, the first vehicle in the list is used.
            if (!lastVehicleId.equals("")) {
                for (TpmsVehicleData data : mTpmsVehicleData) {
                    Log.d(TAG, "initData, data.vehicleName = " + data.vehicleName);
                    if (data.vehicleId.equals(lastVehicleId)) {
                        mCurrentTpmsVehicle = data;
                    }
                }
            } else {
                mCurrentTpmsVehicle = mTpmsVehicleData.get(0);
            }
            updateVehicleNameInPage();
        } else {
            // An empty vehicle list gets one default vehicle, so mCurrentTpmsVehicle can be read
            // below.
            addDefaultVehicle();
            updateVehicleNameInPage();
        }
        Log.d(TAG, "initData, mCurrentTpmsVehicle.vehicleId = " + mCurrentTpmsVehicle.vehicleId);
        TpmsManagerService.sInstance.updateNotificationTiresStatus(mCurrentTpmsVehicle.vehicleId);
        updateTirePressureRange(false, mCurrentTpmsVehicle.pressureUnit);
        updateTireTemperatureRange(false, mCurrentTpmsVehicle.temperatureUnit);

        mTireList = new ArrayList<>();
        mTireList.add(getResources().getString(R.string.tpms_tire_front_left));
        mTireList.add(getResources().getString(R.string.tpms_tire_front_right));
        mTireList.add(getResources().getString(R.string.tpms_tire_rear_left));
        mTireList.add(getResources().getString(R.string.tpms_tire_rear_right));
        // The order matters: front and rear match TIRE_LIST_FRONT (0) and TIRE_LIST_REAR (1), then
        // come unit settings (2) and more settings (3).
        mSettingList = new ArrayList<>();
        mSettingList.add(getResources().getString(R.string.tpms_fornt_tire));
        mSettingList.add(getResources().getString(R.string.tpms_rear_tire));
        mSettingList.add(getResources().getString(R.string.tpms_unit_setting));
        mSettingList.add(getResources().getString(R.string.tpms_more_setting));

        initInfoView();
    }

    /**
     * With 5 or more vehicles, adding is blocked. With 0 or 1 vehicle, deleting is blocked. With 2
     * to 4 vehicles, both are allowed.
     */
    private void initVehicleListAddDelete() {
        if(mTpmsVehicleData.size() > 4) {
            mImageAddBtn.setClickable(false);
            mImageDeleteBtn.setClickable(true);
        } else if(mTpmsVehicleData.size() < 2) {
            mImageAddBtn.setClickable(true);
            mImageDeleteBtn.setClickable(false);
        } else {
            mImageAddBtn.setClickable(true);
            mImageDeleteBtn.setClickable(true);
        }
    }

}
