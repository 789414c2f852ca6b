/*
 * A compound widget that shows one tire's card: position label, sensor ID, pressure and
 * temperature values with their units, and signal, battery and warning icons. setupInfoView
 * switches the card among five display states keyed by the TPMS_INFO_TYPE codes.
 * setupTireChangeView puts the card into a tire-change mode that isChangeSelect records.
 * updatePressureOK and updateTemperatureOK only store flags, and their red or grey colouring takes
 * effect on the next updateSensorValue, so the flags must be set first. Value texts are posted to
 * the view's message queue rather than set directly.
 */
package com.privomex.jetcam2.Tpms;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privomex.jetcam2.R;

public class TpmsTireInfoView extends LinearLayout {

    private String TAG = this.getClass().getSimpleName();

    /**
     * These are the codes setupInfoView accepts; any other value only resets the background and
     * the change flag, leaving every visibility as it was.
     */
    public static int TPMS_INFO_TYPE_ADD_SENSOR = 1002;
    public static int TPMS_INFO_TYPE_VALUE = 1001;
    public static int TPMS_INFO_TYPE_NO_WORK = 1003;
    public static int TPMS_INFO_TYPE_NO_NEAR = 1004;
    public static int TPMS_INFO_TYPE_NO_DATA = 1005;

    private TextView mTextTirePosition;
    private TextView mTextSensorId;
    private TextView mTextPressureValue;
    private TextView mTextPressureUnit;
    private TextView mTextTempValue;
    private TextView mTextTempUnit;
    private TextView mTextDataSync;
    private RelativeLayout mValueLayout;

    private ImageView mImageSensorSingle;
    private ImageView mImageSensorBattery;

    private ImageView mImageAddSensor;
    private ImageView mImaNotWorking;
    private ImageView mImaNoData;
    private ImageView mImageWaring;
    private LinearLayout mInfoLayout;
    private RelativeLayout mBGInfoLayout;

    /**
     * Written by updateTemperatureOK and updatePressureOK and read only by updateSensorValue; both
     * start true, so values show grey until a limit is exceeded.
     */
    private boolean temperatureOk = true;
    private boolean pressureOK = true;

    /**
     * True only after setupTireChangeView(true); every setupInfoView call clears it.
     */
    private boolean isChangeSelect = false;

    public TpmsTireInfoView(Context context) {
        super(context);
        // Inflating with a null root drops the layout_ parameters of the layout's root view. The
        // inflated tree is added as the child, and initView must come next because it looks up
        // views inside that tree.
        View view = LayoutInflater.from(context).inflate(R.layout.item_tpms_info_layout, null);
        addView(view);

        initView();
    }

    public TpmsTireInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.item_tpms_info_layout, null);
        addView(view);

        initView();
    }

    public TpmsTireInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.item_tpms_info_layout, null);
        addView(view);

        initView();
    }

    /**
     * Binds each child view by id and then writes placeholder values; each constructor calls it.
     * The no-data image is bound to image_no_near and is shown in the NO_NEAR state.
     */
    public void initView() {
        mTextTirePosition = (TextView) findViewById(R.id.txt_tire_position);
        mTextSensorId = (TextView) findViewById(R.id.txt_sensor_id);
        mImageSensorSingle = (ImageView) findViewById(R.id.image_tpms_single);
        mImageSensorBattery = (ImageView) findViewById(R.id.image_tpms_battery);

        mTextPressureValue = (TextView) findViewById(R.id.txt_pressure_value);
        mTextPressureUnit = (TextView) findViewById(R.id.txt_pressure_unit);
        mTextTempValue = (TextView) findViewById(R.id.txt_temp_value);
        mTextTempUnit = (TextView) findViewById(R.id.txt_temp_unit);

        mImageAddSensor = (ImageView) findViewById(R.id.image_add_sensor);
        mImageWaring = (ImageView) findViewById(R.id.image_tpms_waring);

        mInfoLayout = (LinearLayout) findViewById(R.id.layout_info);
        mBGInfoLayout = (RelativeLayout) findViewById(R.id.info_bg);

        mImaNotWorking = (ImageView) findViewById(R.id.image_no_work);
        mImaNoData = (ImageView) findViewById(R.id.image_no_near);

        mValueLayout = (RelativeLayout) findViewById(R.id.value_layout);

        mTextDataSync = (TextView) findViewById(R.id.txt_data_sync);

        initValue();
    }

    private void initValue() {
        // These placeholders remain until the first updateSensorValue.
        mTextPressureValue.setText("00");
        mTextTempValue.setText("00");
    }

    public void setSensorIdText(String sensorIdText) {
        mTextSensorId.setText(sensorIdText);
    }

    /**
     * Reads back whatever setSensorIdText last displayed, so the label itself stores the sensor
     * ID.
     */
    public String getSensorIdText() {
        return mTextSensorId.getText().toString();
    }

    public void setupTirePosition(int position) {
        Log.d(TAG, "setupTirePosition, position = " + position);
        // Indices 0 to 3 run front-left, front-right, rear-left and rear-right; any other value
        // falls back to front-left.
        int index = position;
        if(index == 0) {
            mTextTirePosition.setText(getResources().getText(R.string.tpms_tire_front_left));
        } else if(index == 1) {
            mTextTirePosition.setText(getResources().getText(R.string.tpms_tire_front_right));
        } else if(index == 2) {
            mTextTirePosition.setText(getResources().getText(R.string.tpms_tire_rear_left));
        } else if(index == 3) {
            mTextTirePosition.setText(getResources().getText(R.string.tpms_tire_rear_right));
        } else {
            mTextTirePosition.setText(getResources().getText(R.string.tpms_tire_front_left));
        }
    }

    public void setupInfoView(int type) {
        // Every state first restores the normal wheel background, which undoes a previous
        // tire-change background.
        mBGInfoLayout.setBackground(getResources().getDrawable(R.drawable.ic_tpms_info_bg_wheel));
        isChangeSelect = false;
        if(type == TPMS_INFO_TYPE_ADD_SENSOR) {

            // Add_Sensor Only Picture
            mInfoLayout.setVisibility(GONE);
            // Only the add image stays visible; the signal icon is reset to good and the warning
            // is hidden.
            mImageAddSensor.setVisibility(View.VISIBLE);
            mImageSensorSingle.setVisibility(GONE);
            mImageSensorBattery.setVisibility(GONE);
            mImaNotWorking.setVisibility(GONE);
            mImaNoData.setVisibility(GONE);
            mTextDataSync.setVisibility(GONE);
            mValueLayout.setVisibility(GONE);
            updateSingle(false);
            updateDepressurization(false);
        } else if(type == TPMS_INFO_TYPE_VALUE) {

            // Tire Pressure Data Show
            mInfoLayout.setVisibility(VISIBLE);
            // This state does not touch the warning icon, so a depressurization warning survives
            // refreshes. The battery icon reappears with whatever image updateBattery last set.
            mImageAddSensor.setVisibility(GONE);
            mImageSensorSingle.setVisibility(VISIBLE);
            mImageSensorBattery.setVisibility(VISIBLE);
            mImaNotWorking.setVisibility(GONE);
            mImaNoData.setVisibility(GONE);
            mTextDataSync.setVisibility(GONE);
            mValueLayout.setVisibility(VISIBLE);
            updateSingle(false);
        } else if(type == TPMS_INFO_TYPE_NO_WORK) {

            // Sensor Not Working
            mInfoLayout.setVisibility(VISIBLE);
            // Not working: bad signal, values hidden and the not-working image shown.
            mImageAddSensor.setVisibility(GONE);
            mImageSensorSingle.setVisibility(VISIBLE);
            mImageSensorBattery.setVisibility(GONE);
            mImaNotWorking.setVisibility(VISIBLE);
            mImaNoData.setVisibility(GONE);
            mTextDataSync.setVisibility(GONE);
            mValueLayout.setVisibility(GONE);
            updateSingle(true);
            updateDepressurization(false);
        } else if(type == TPMS_INFO_TYPE_NO_NEAR) {

            // Sensor Not Nearby
            mInfoLayout.setVisibility(VISIBLE);
            // Not nearby: bad signal, the no-data image and the data-sync text shown, values
            // hidden.
            mImageAddSensor.setVisibility(GONE);
            mImageSensorSingle.setVisibility(VISIBLE);
            mImageSensorBattery.setVisibility(GONE);
            mImaNotWorking.setVisibility(GONE);
            mImaNoData.setVisibility(VISIBLE);
            mTextDataSync.setVisibility(VISIBLE);
            mValueLayout.setVisibility(GONE);
            updateDepressurization(false);
            updateSingle(true);
        } else if(type == TPMS_INFO_TYPE_NO_DATA) {

            // No New Data
            mInfoLayout.setVisibility(VISIBLE);
            // No new data: the last values stay visible with a bad-signal icon, and, as in the
            // value state, the warning icon is left unchanged.
            mImageAddSensor.setVisibility(GONE);
            mImageSensorSingle.setVisibility(VISIBLE);
            mImageSensorBattery.setVisibility(GONE);
            mImaNotWorking.setVisibility(GONE);
            mImaNoData.setVisibility(GONE);
            mTextDataSync.setVisibility(GONE);
            mValueLayout.setVisibility(VISIBLE);
            updateSingle(true);
        }
    }

    public void setupTireChangeView(boolean isChange) {

        if(isChange) {
            // Change Select
            mBGInfoLayout.setBackground(getResources().getDrawable(R.drawable.ic_tpms_tiresetting_bg_wheel));
        } else {
            // Change
            mBGInfoLayout.setBackground(getResources().getDrawable(R.drawable.ic_tpms_info_tirechange_bg_wheel));
        }

        // True selects the tire-setting background and false the tire-change one. In both cases
        // values and icons are hidden and the warning is cleared, while mTextDataSync keeps its
        // previous visibility.
        isChangeSelect = isChange;
        mInfoLayout.setVisibility(VISIBLE);
        mValueLayout.setVisibility(GONE);
        mImageAddSensor.setVisibility(GONE);
        mImageSensorSingle.setVisibility(GONE);
        mImageSensorBattery.setVisibility(GONE);
        mImaNotWorking.setVisibility(GONE);
        mImaNoData.setVisibility(GONE);

        updateDepressurization(false);
    }

    public boolean isSelectToChange() {
        return isChangeSelect;
    }

    // 设置电池状态显示
    public void updateBattery(boolean isLow) {

        if(isLow) {
            mImageSensorBattery.setImageResource(R.drawable.ic_icon_battery_low);
        } else {
            mImageSensorBattery.setImageResource(R.drawable.ic_icon_battery_full);
        }
    }

    // 设置信号状态显示
    public void updateSingle(boolean isBad) {

        if(isBad) {
            mImageSensorSingle.setImageResource(R.drawable.ic_icon_signal_bad);
        } else {
            mImageSensorSingle.setImageResource(R.drawable.ic_icon_signal_good);
        }
    }

    public void updateSensorValue(String pressure, int temp) {

        // Colours come from flags set earlier and are applied at once, whereas the texts below are
        // posted. A flag changed after this call shows only on the next update.
        if(!pressureOK) {
            mTextPressureValue.setTextColor(Color.RED);
        } else {
            mTextPressureValue.setTextColor(getResources().getColor(R.color.half_transparent_grey));
        }

        if(!temperatureOk) {
            mTextTempValue.setTextColor(Color.RED);
        } else {
            mTextTempValue.setTextColor(getResources().getColor(R.color.half_transparent_grey));
        }

        // View.post runs setText later on the UI thread; pressure arrives already formatted as
        // text, while temperature is an int shown with String.valueOf.
        mTextPressureValue.post(new Runnable() {
            @Override
            public void run() {
                mTextPressureValue.setText(pressure);
            }
        });

        mTextTempValue.post(new Runnable() {
            @Override
            public void run() {
                mTextTempValue.setText(String.valueOf(temp));
            }
        });
    }

    /**
     * Changes only the text and keeps the current colour, for redisplay after a unit switch.
     */
    public void updatePressureValueByChangeUnit(String pressure) {
        mTextPressureValue.post(new Runnable() {
            @Override
            public void run() {
                mTextPressureValue.setText(pressure);
            }
        });

    }

    public void updateTemperatureValueByChangeUnit(int temp) {
        mTextTempValue.post(new Runnable() {
            @Override
            public void run() {
                mTextTempValue.setText(String.valueOf(temp));
            }
        });

    }

    public void updateTemperatureOK(boolean higher, boolean lower) {

        // A value out of range in either direction turns red on the next updateSensorValue.
        if(higher || lower) {
            temperatureOk = false;
        } else {
            temperatureOk = true;
        }
    }

    public void updatePressureOK(boolean higher, boolean lower) {

        if(higher || lower) {
            pressureOK = false;
        } else {
            pressureOK = true;
        }
    }

    // 0 = psi, 1 = kPa, 2 = bar, 3 = kg/cm2
    public void setupPressureUnit(int unit) {
        // Codes outside 0 to 3 leave the previous unit label unchanged.
        switch(unit) {
            case 0:
                mTextPressureUnit.setText(getResources().getString(R.string.tpms_pressure_psi));
                break;

            case 1:
                mTextPressureUnit.setText(getResources().getString(R.string.tpms_pressure_kpa));
                break;

            case 2:
                mTextPressureUnit.setText(getResources().getString(R.string.tpms_pressure_bar));
                break;

            case 3:
                mTextPressureUnit.setText(getResources().getString(R.string.tpms_pressure_kgcm2));
                break;
        }
    }

    // 0 = Celsius, 1 = Fahrenheit
    public void setupTemperatureUnit(int unit) {
        // Codes other than 0 and 1 leave the label unchanged.
        switch(unit) {
            case 0:
                mTextTempUnit.setText(getResources().getString(R.string.tpms_temperature_C));
                break;

            case 1:
                mTextTempUnit.setText(getResources().getString(R.string.tpms_temperature_F));
                break;
        }
    }

    public void updateDepressurization(boolean isShow) {
        if(isShow) {
            mImageWaring.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so hiding the warning does not
            // shift the card's layout.
            mImageWaring.setVisibility(INVISIBLE);
        }
    }

}
