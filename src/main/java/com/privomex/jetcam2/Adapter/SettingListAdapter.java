/*
 * Builds one row view per SettingMenu entry for a settings list. A set of named entries gets its
 * own toggle layout, and every other entry uses the generic setting_menu_item layout. Toggle rows
 * write their new state into static fields on SettingsFragment or AppInfo. The microphone,
 * G-sensor voice, boot-up voice and parking rows then send an HTTP request through
 * HttpRequestManager, whose result callbacks here only log. Generic rows become a section header,
 * a name/value row, or an option row whose tick shows when its array entry matches the current
 * SettingsFragment value. Taps on navigable rows reach the OnItemClickListener as a list position,
 * and the auto-download toggle posts a message to the supplied Handler.
 */
package com.privomex.jetcam2.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.privomex.jetcam2.AppInfo.AppInfo;
import com.privomex.jetcam2.Beans.SettingMenu;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.Log.AppLog;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Fragment.SettingsFragment;

import java.util.List;

public class SettingListAdapter extends BaseAdapter implements HttpRequestManager.requestCallback{

    private static final String TAG = "SettingListAdapter";
    /**
     * Held by reference, so changes the caller makes to the list show on the next
     * getCount/getView; getView reads entries by position, and some rows also read the entry at
     * position - 1.
     */
    private List<SettingMenu> menuList;
    private Context context;
    /**
     * Option values for the sub-setting pages: an option row at list position p is compared with
     * entry p - 1, so option rows must sit at positions 1 up to the array length. For example,
     * with videoRecordingLoopTime the row at position 2 reads entry 1, which is 2, and is ticked
     * when SettingsFragment.mRecordLoopTime is 2.
     */
    private int[] videoRecordingLoopTime = {1, 2, 3};
     private int[] videoRecordingSoundLevel = {0, 1, 2, 3, 4, 5};
    /**
     * Unlike the int arrays, language and speedType hold string codes, which are compared by
     * content with equals against SettingsFragment.mLanguage and mSpeedType.
     */
    private String[] language = {"00", "01"};
    private String[] speedType = {"00", "01", "02"};

    private int[] gSensorLevel = {1, 2, 3, 4, 5};
    private int[] parkingModeGSensorLevel = {1, 2, 3, 4, 5};
    private int[] parkingModeLoopTime = { 10, 30, 60 };
    private int[] parkingByPassTime = {60, 180, 300 };
    /**
     * Only the auto-download toggle uses this handler: it posts message 513 with the new checked
     * state as a Boolean obj.
     */
    private Handler handler;

    /**
     * Reassigned on every getView call with this adapter as its callback. Click listeners read
     * this field when they fire, not when they were built, so every toggle sends through the most
     * recently created manager.
     */
    private HttpRequestManager mRequestManager;
    /**
     * 設定選項子項目 點選 UIEvent
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * 設定選項子項目 onCLick 事件
     */
    public interface OnItemClickListener {
        /**
         * Receives the list position of the tapped row; the size-limit row and the navigable
         * generic rows call it.
         */
        void onItemClick(int pos);
    }


    /**
     * Nothing is checked for null here; listener is dereferenced on row taps, and handler only
     * when the auto-download toggle is clicked.
     */
    public SettingListAdapter(Context context, List<SettingMenu> menuList, Handler handler, OnItemClickListener listener) {
        this.context = context;
        this.menuList = menuList;
        this.handler = handler;
        this.mOnItemClickListener = listener;
    }

    /**
     * Groups the generic row's text views and item layout; one is made per generic row and
     * attached to it with setTag.
     */
    public final class ViewHolder {
        public TextView title;      //Item Name
        public TextView text;        //Content Value
        public TextView settingTitle; //Sub-item Title
        public LinearLayout itemLayout;
    }

    @Override
    public int getCount() {
        // Row count follows the list size directly, so an empty list shows no rows.
        return menuList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        mRequestManager = new HttpRequestManager(this);
        // Auto-download row: the checkbox starts from AppInfo.autoDownloadAllow, and this adapter
        // never writes that field; the new state travels only as the message obj.
        if (menuList.get(position).name == R.string.setting_auto_download) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.auto_download_layout, null);
            CheckBox toggleButton = (CheckBox) viewLayout.findViewById(R.id.switcher);
            toggleButton.setChecked(AppInfo.autoDownloadAllow);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // CompoundButton toggles itself before calling the click listener, so
                    // isChecked here is already the new state.
                    handler.obtainMessage(513, toggleButton.isChecked()).sendToTarget();
                }
            });
            return viewLayout;
        }

        // The checkbox shows the inverse of AppInfo.disableAudio, so checked means sound on.
        if (menuList.get(position).name == R.string.setting_audio_switch) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.audio_switch_layout, null);
            CheckBox toggleButton = (CheckBox) viewLayout.findViewById(R.id.switcher);
            // false -> 要開啟聲音 , true -> 要靜音
            toggleButton.setChecked(!AppInfo.disableAudio);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 如果 false(未勾選) -> 靜音 , true(勾選) -> 開啟聲音
                    AppInfo.disableAudio = !AppInfo.disableAudio;
                    AppLog.d(TAG, "toggleButton.setOnClickListener disableAudio=" +AppInfo.disableAudio);
                }
            });
            return viewLayout;
        }

        // Size-limit row: shows the current limit with a GB suffix (a limit of 4 shows "4GB"); the
        // value is not edited here, and tapping forwards the position to onItemClick.
        if (menuList.get(position).name == R.string.setting_auto_download_size_limit) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.auto_download_layout_size, null);
            TextView textView = (TextView) viewLayout.findViewById(R.id.download_size);
            RelativeLayout itemLayout = viewLayout.findViewById(R.id.item_layout);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onItemClick(position);
                }
            });
            textView.setText(AppInfo.autoDownloadSizeLimit + "GB");
            return viewLayout;
        }

        // Power-on auto record row on the shared switch layout, with the title set in code; it
        // starts unchecked and its handler touches only the switch itself.
        if (menuList.get(position).name == R.string.setting_title_power_on_auto_record) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.setting_switch_layout, null);
            TextView titleTV = (TextView) viewLayout.findViewById(R.id.item_name);
            titleTV.setText(R.string.setting_title_power_on_auto_record);
            SwitchCompat switchCompat = (SwitchCompat) viewLayout.findViewById(R.id.switchCompat);
            switchCompat.setChecked(false);
            switchCompat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (switchCompat.isChecked()) {
                        switchCompat.setChecked(true);
                    } else {
                        switchCompat.setChecked(true);
                    }
                }
            });
            return viewLayout;
        }

        // Image stabilization row: shown as switched on but disabled, so the user cannot change it
        // here.
        if (menuList.get(position).name == R.string.setting_title_image_stabilization) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.setting_switch_layout, null);
            TextView titleTV = (TextView) viewLayout.findViewById(R.id.item_name);
            SwitchCompat switchCompat = (SwitchCompat) viewLayout.findViewById(R.id.switchCompat);
            titleTV.setText(R.string.setting_title_image_stabilization);
            switchCompat.setEnabled(false);
            switchCompat.setChecked(true);
            switchCompat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (switchCompat.isEnabled()) {
                        if (switchCompat.isChecked()) {
                            switchCompat.setChecked(true);
                        } else {
                            switchCompat.setChecked(true);
                        }
                    } else {
                        MyToast.show(context, R.string.current_size_not_support_image_stabilization);
                    }

                }
            });
            // A disabled view gets no clicks, so the row takes the tap while the switch is disabled.
            switchCompat.setClickable(false);
            // The toast shows only while the switch is disabled. Because it is disabled just
            // above, any tap on the row shows the not-supported message.
            viewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!switchCompat.isEnabled()) {
                        MyToast.show(context, R.string.current_size_not_support_image_stabilization);
                    }
                }
            });
            return viewLayout;
        }

        // Wind noise reduction row: starts checked; its click handler sends no request and writes
        // no shared state.
        if (menuList.get(position).name == R.string.setting_title_wind_noise_reduction) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.setting_switch_layout, null);
            TextView textView = (TextView) viewLayout.findViewById(R.id.item_name);
            textView.setText(R.string.setting_title_wind_noise_reduction);
            SwitchCompat switchCompat = (SwitchCompat) viewLayout.findViewById(R.id.switchCompat);
            switchCompat.setChecked(true);
            switchCompat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (switchCompat.isChecked()) {
                        switchCompat.setChecked(true);
                    } else {
                        switchCompat.setChecked(true);
                    }
                }
            });
            return viewLayout;
        }


        // Microphone row: initial state comes from SettingsFragment.mRecordSound, the static field
        // shared with the fragment.
        if (menuList.get(position).name == R.string.setting_microphone) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.setting_microphone_layout, null);
            CheckBox toggleButton = (CheckBox) viewLayout.findViewById(R.id.switcher_microphone);
            toggleButton.setChecked(SettingsFragment.mRecordSound);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Until the initial DVR communication has succeeded, the click shows a toast
                    // and returns before the static field or the device is touched.
                    if (!DVRService.DVR_INITIAL_COMMUNICATION_SUCCESS) {
                        MyToast.show(context, R.string.no_content_syncing_fail_dvr_is_invalid_init);
                        return;
                    }
                    // The static field is set before the request so getRecordSoundUrl builds its
                    // URL from the new state; the outcome only reaches requestFinish or
                    // requestFail, which log it.
                    SettingsFragment.mRecordSound = toggleButton.isChecked();
                    mRequestManager.request(4, HttpRequestSetting.getRecordSoundUrl(SettingsFragment.mRecordSound));
                }
            });
            return viewLayout;
        }


        if (menuList.get(position).name == R.string.setting_mirror) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.setting_mirror_layout, null);
            CheckBox toggleButton = (CheckBox) viewLayout.findViewById(R.id.switcher_mirror);

            // Rear-camera mirroring is a local setting kept in the private "appData" preferences
            // file, not sent to the device.
            final SharedPreferences pref = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            // Every build of this row reloads the stored flag into
            // SettingsFragment.mRearCamMirroring, defaulting to true when nothing has been saved
            // yet.
            SettingsFragment.mRearCamMirroring = pref.getBoolean(SettingsFragment.mSettingMirroringPrefKey, true);
            toggleButton.setChecked(SettingsFragment.mRearCamMirroring);

            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsFragment.mRearCamMirroring = toggleButton.isChecked();
                    Log.d(TAG, "setting_mirror, mRearCamMirroring = " + SettingsFragment.mRearCamMirroring);
                    // The static field is updated first so other readers see the new value at
                    // once; apply() then persists it asynchronously.
                    pref.edit().putBoolean(SettingsFragment.mSettingMirroringPrefKey, SettingsFragment.mRearCamMirroring).apply();
                }
            });
            return viewLayout;
        }

        // G-sensor warning voice row, guarded by the same DVR-initialised check as the microphone
        // row.
        if (menuList.get(position).name == R.string.setting_gsensor_warning_voice) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.setting_gsensor_detect_layout, null);
            CheckBox toggleButton = (CheckBox) viewLayout.findViewById(R.id.switcher_gsensor_detect_voice);
            toggleButton.setChecked(SettingsFragment.mGSensorTriggerSound);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!DVRService.DVR_INITIAL_COMMUNICATION_SUCCESS) {
                        MyToast.show(context, R.string.no_content_syncing_fail_dvr_is_invalid_init);
                        return;
                    }


                    SettingsFragment.mGSensorTriggerSound = toggleButton.isChecked();
                    // The URL carries both the trigger-sound flag and the current mGSensorLevel,
                    // so the level is resent unchanged alongside the new flag.
                    mRequestManager.request(4, HttpRequestSetting.getGSensorValueUrl(SettingsFragment.mGSensorTriggerSound, SettingsFragment.mGSensorLevel ));
                }
            });
            return viewLayout;
        }

        // Boot-up voice row: same guard, then writes SettingsFragment.mBootUpSound before building
        // the switch URL from it.
        if (menuList.get(position).name == R.string.setting_boot_up_voice) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.setting_bootup_voice_layout, null);
            CheckBox toggleButton = (CheckBox) viewLayout.findViewById(R.id.switcher_boot_up_voice);
            toggleButton.setChecked(SettingsFragment.mBootUpSound);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!DVRService.DVR_INITIAL_COMMUNICATION_SUCCESS) {
                        MyToast.show(context, R.string.no_content_syncing_fail_dvr_is_invalid_init);
                        return;
                    }

                    SettingsFragment.mBootUpSound = toggleButton.isChecked();
                    mRequestManager.request(4, HttpRequestSetting.getBootupSoundSwitch(SettingsFragment.mBootUpSound));
                }
            });
            return viewLayout;
        }

        // Parking mode on/off row. Like the trigger-message row below, it sends request type 9.
        if (menuList.get(position).name == R.string.setting_parking_mode ) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.setting_parking_mode_layout, null);
            CheckBox toggleButton = (CheckBox) viewLayout.findViewById(R.id.switcher_parking_mode);
            toggleButton.setChecked(SettingsFragment.mParkingModeEnabled);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!DVRService.DVR_INITIAL_COMMUNICATION_SUCCESS) {
                        MyToast.show(context, R.string.no_content_syncing_fail_dvr_is_invalid_init);
                        return;
                    }

                    SettingsFragment.mParkingModeEnabled = toggleButton.isChecked();
                    // getParkingModeUrl takes the whole parking parameter set, so the new enabled
                    // flag is sent together with the current loop time, start-record voltage,
                    // G-sensor level, notify flag and bypass time.
                    mRequestManager.request(9, HttpRequestSetting.getParkingModeUrl(SettingsFragment.mParkingModeEnabled,
                            SettingsFragment.mParkingModeLoopTime,
                            SettingsFragment.mParkingModeStartRecordVoltage,
                            SettingsFragment.mParkingModeGSensorLevel,
                            SettingsFragment.mParkingModeTriggerNotify,
                            SettingsFragment.mParkingByPassTime));
                }
            });
            return viewLayout;
        }

        // Parking trigger-message row: same guard and same full parking URL as the parking mode
        // row, differing only in which field is updated first.
        if (menuList.get(position).name == R.string.setting_parking_record_trigger_message ) {
            View viewLayout = LayoutInflater.from(context).inflate(R.layout.setting_parking_record_trigger_layout, null);
            CheckBox toggleButton = (CheckBox) viewLayout.findViewById(R.id.switcher_parking_record_trigger_message);
            toggleButton.setChecked(SettingsFragment.mParkingModeTriggerNotify);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!DVRService.DVR_INITIAL_COMMUNICATION_SUCCESS) {
                        MyToast.show(context, R.string.no_content_syncing_fail_dvr_is_invalid_init);
                        return;
                    }

                    SettingsFragment.mParkingModeTriggerNotify = toggleButton.isChecked();
                    mRequestManager.request(9, HttpRequestSetting.getParkingModeUrl(SettingsFragment.mParkingModeEnabled,
                            SettingsFragment.mParkingModeLoopTime,
                            SettingsFragment.mParkingModeStartRecordVoltage,
                            SettingsFragment.mParkingModeGSensorLevel,
                            SettingsFragment.mParkingModeTriggerNotify,
                            SettingsFragment.mParkingByPassTime));
                }
            });
            return  viewLayout;
        }

        ViewHolder viewHodler = null;
        // Generic row used for every entry that matched none of the dedicated layouts above.
        View itemView = LayoutInflater.from(context).inflate(R.layout.setting_menu_item, null);

        //Get Item Title Int Value (from Java Array -> SettingMenu.class)
        int titleId = menuList.get(position).titleId;
        // Each call fills a new holder, since the generic row is always freshly inflated.
        viewHodler = new ViewHolder();
        /**
         * Item Name
         */
        viewHodler.title = (TextView) itemView.findViewById(R.id.item_text);
        /**
         *  Item Value
         */
        viewHodler.text = (TextView) itemView.findViewById(R.id.item_value);
        viewHodler.settingTitle = (TextView) itemView.findViewById(R.id.setting_title);

        viewHodler.itemLayout = itemView.findViewById(R.id.item_layout);

        // Same view as viewHodler.itemLayout, kept in a local for the hide steps below.
        LinearLayout itemLayout = itemView.findViewById(R.id.item_layout);

        // The arrow and tick start in whatever state the layout gives them; the blocks below hide
        // them for specific row kinds.
        final ImageView rightArrow = itemView.findViewById(R.id.right_arrow);

        final ImageView tickIcon = itemView.findViewById(R.id.tick);

        // Attaches the holder to the row; getView itself never reads it back.
        itemView.setTag(viewHodler);
        /*
         * The setting title is hidden whether or not the main setting option
         * is the same as the previous one.
         */
        if (position == 0 || menuList.get(position - 1) .titleId != titleId) {
            viewHodler.settingTitle.setVisibility(View.GONE);
        } else {
            viewHodler.settingTitle.setVisibility(View.GONE);
        }

        viewHodler.title.setText(menuList.get(position).name);
        /*
         * Check Item Value is or not String, it will change visibility
         */
        if (menuList.get(position).value == "") {
            viewHodler.text.setVisibility(View.GONE);
        } else {
            viewHodler.text.setText(menuList.get(position).value);
        }
        /*
         * Check Item Title is or not String, it will change visibility
         */
        if (menuList.get(position).titleId == R.string.setting_recording
                || menuList.get(position).titleId == R.string.setting_sound
                || menuList.get(position).titleId == R.string.setting_gsensor
                || menuList.get(position).titleId == R.string.setting_parking_mode
                || menuList.get(position).titleId == R.string.setting_system) {
            // Entries whose titleId is one of these section ids render as a section header. Only
            // settingTitle stays visible, showing the section name, while the name/value row,
            // arrow and tick are hidden.
            viewHodler.settingTitle.setText(menuList.get(position).titleId);
            viewHodler.settingTitle.setVisibility(View.VISIBLE);
            viewHodler.text.setVisibility(View.GONE);
            viewHodler.title.setVisibility(View.GONE);
            itemLayout.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            tickIcon.setVisibility(View.GONE);
        }

        /*
         * Read-only info items (App version, Product name, Firmware version)
         * get their own text colors and no click handling
         */
        if (menuList.get(position).name == R.string.setting_app_version
                || menuList.get(position).name == R.string.setting_product_name
                || menuList.get(position).name == R.string.setting_firmware_version) {
            // Read-only info rows are distinguished by colour and get no click listener, so
            // tapping them does nothing.
            viewHodler.title.setTextColor(context.getResources().getColor(R.color.primary_checked));
            viewHodler.text.setTextColor(context.getResources().getColor(R.color.primary_light));
        } else {
            /*
             * By Item Element click, it will enter next page.
             */
            viewHodler.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured when the view is built; rows are rebuilt on each
                    // getView call, so it matches the row's current index.
                    mOnItemClickListener.onItemClick(position);
                }
            });
        }
        /*
        * G-Sensor Calibration , Format, Factory Setting, Date Time Update, F/W update
        * Firmware Version, Product Name, APP version, WI-Fi SSID, Update RTC Time
        * It will change the visibility to GONE
        */
        if (R.string.setting_gsensor_calibration == menuList.get(position).name
                || R.string.setting_format == menuList.get(position).name
                || R.string.setting_factory_setting == menuList.get(position).name
                || R.string.setting_date_time_update == menuList.get(position).name
                || R.string.setting_update_fw == menuList.get(position).name
                || R.string.setting_firmware_version == menuList.get(position).name
                || R.string.setting_product_name == menuList.get(position).name
                || R.string.setting_app_version == menuList.get(position).name
                || R.string.setting_set_wifi_ssid_and_password == menuList.get(position).name
                || R.string.setting_sync_rtc_time == menuList.get(position).name) {
            // Action and info rows drop both the arrow and the tick. Apart from the three
            // read-only rows, they still forward taps to onItemClick.
            rightArrow.setVisibility(View.GONE);
            tickIcon.setVisibility(View.GONE);
        }

        /**
         * Setting Title be equal subSetting,
         * change the visibility to Visible
         */
        if ("subSetting_title".equals(menuList.get(position).value)) {
            // A "subSetting_title" entry is a header that shows its own name, rather than its
            // titleId as the section headers above do.
            viewHodler.settingTitle.setText(menuList.get(position).name);
            viewHodler.settingTitle.setVisibility(View.VISIBLE);
            viewHodler.text.setVisibility(View.GONE);
            viewHodler.title.setVisibility(View.GONE);
            itemLayout.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            tickIcon.setVisibility(View.GONE);
        }
        /**
         * Next Page Options Item Value
         * The tick is shown on the option matching the current setting
         */
        if ("subSetting".equals(menuList.get(position).value)) {
            // Option rows on a sub-setting page hide the arrow and value text, and show the tick
            // only on a match below.
            rightArrow.setVisibility(View.GONE);
            tickIcon.setVisibility(View.GONE);
            viewHodler.text.setVisibility(View.GONE);
            // titleId selects which option array and which SettingsFragment value are compared;
            // codes not listed here, such as 6, show no tick.
            switch (menuList.get(position).titleId) {
                case 5:
                    // Example: page 5, position 3 reads videoRecordingLoopTime[2] = 3 and ticks
                    // when mRecordLoopTime is 3.
                    if (videoRecordingLoopTime[position - 1] == SettingsFragment.mRecordLoopTime) {
                        tickIcon.setVisibility(View.VISIBLE);
                    }
                    break;
               case 7:
                    // This array starts at 0, so position 1 is level 0 and position 6 is level 5.
                    if (videoRecordingSoundLevel[position-1] == SettingsFragment.mSoundLevel) {
                        tickIcon.setVisibility(View.VISIBLE);
                    }
                    break;

                case 8:
                    // Position p reads level p - 1, so positions 1 to 5 map to G-sensor levels 1
                    // to 5.
                    if (gSensorLevel[position - 1] == SettingsFragment.mGSensorLevel) {
                        tickIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                case 9:
                    if (parkingModeGSensorLevel[position - 1] == SettingsFragment.mParkingModeGSensorLevel) {
                        tickIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                case 10:
                    // Loop times of 10, 30 and 60 sit at positions 1 to 3.
                    if (parkingModeLoopTime[position - 1] == SettingsFragment.mParkingModeLoopTime) {
                        tickIcon.setVisibility(View.VISIBLE);
                    }
                    break;
              case 11:
                    // Bypass times of 60, 180 and 300 sit at positions 1 to 3.
                    if (parkingByPassTime[position - 1] == SettingsFragment.mParkingByPassTime) {
                        tickIcon.setVisibility(View.VISIBLE);
                    }
                    break;
               case 12:
                    // Called on mLanguage, so mLanguage must be non-null; position 2 reads "01".
                    if (SettingsFragment.mLanguage.equals(language[position - 1])) {
                        tickIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                case 13:
                    // Same string comparison as language, over three codes at positions 1 to 3.
                    if (SettingsFragment.mSpeedType.equals(speedType[position - 1])) {
                        tickIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

        return itemView;
    }

    @Override
    public void requestFinish(int type, String response) {
        // Success is only logged; the static fields written before the request are left as they
        // are.
        Log.d(TAG, "requestFinish action = " + type + ",response = " + response);
    }

    @Override
    public void requestFail(int type, String error) {
        // Failure is only logged too; the toggle state and static field are not rolled back.
        Log.d(TAG, "requestFail action = " + type + ",errMsg = " + error);
    }
}
