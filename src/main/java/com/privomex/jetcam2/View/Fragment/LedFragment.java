/*
 * Shows an LED indicator guide with two screens: a scrollable layout holding two model images, and
 * a list describing each LED state for the chosen model. Tapping a model image calls showLedList,
 * which loads that model's strings, drawables and GIF names into one shared LedIntroduceAdapter
 * and swaps the visible screen; leaveLEDList swaps back. Tapping a list row plays that row's GIF
 * from the app assets, after first restoring the previously tapped row to its static drawable. The
 * row index is the only link between a model's three arrays, so they must keep the same length and
 * order.
 */
package com.privomex.jetcam2.View.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privomex.jetcam2.Adapter.LedIntroduceAdapter;
import com.privomex.jetcam2.R;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class LedFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();

    private ImageView mIvR600LED;
    private ImageView mIvRy24LED;

    private TextView mTvPageTitle;
    private ListView mLedList;
    private ScrollView mLedOptionLayout;
    private LedIntroduceAdapter mLedAdapter;

    private String[] mSelectModelAssets;
    private int[] mSelectModelImage;

    /**
     * R600 static drawable per row, indexed in step with mLedIntroduceStrings and
     * mLedIntroduceGifAssets (17 entries each); positions 0 and 12 hold 0 rather than a drawable
     * id, lining up with the led_introduction_on_dvr and front_lens_led_indicator strings.
     */
    int[] mLedIntroduceImages = {
            0,
            R.drawable.ic_led_wireless_connected,
            R.drawable.ic_led_wireless_connected,
            R.drawable.ic_led_recording,
            R.drawable.ic_led_recording,
            R.drawable.ic_led_recording,
            R.drawable.ic_led_recording,
            R.drawable.ic_led_sdcard_error,
            R.drawable.ic_led_sdcard_error,
            R.drawable.ic_led_sdcard_error,
            R.drawable.ic_led_over_temp,
            R.drawable.ic_led_gsensor_error,

            0,
            R.drawable.ic_led_front_recording,
            R.drawable.ic_led_front_recording,
            R.drawable.ic_led_front_recording,
            R.drawable.ic_led_front_recording,
    };

    int[] mLedIntroduceStrings = {
            R.string.led_introduction_on_dvr,
            R.string.led_introduction_dvr_wireless_connected,
            R.string.led_introduction_dvr_wireless_unconnected,
            R.string.led_introduction_recording,
            R.string.led_introduction_stop_recording,
            R.string.led_introduction_firmware_update,
            R.string.led_introduction_firmeare_udpate_success,
            R.string.led_introduction_firmeare_update_fail,
            R.string.led_introduction_sd_card_error,
            R.string.led_introduction_dvr_abnormal,
            R.string.led_introduction_over_temperature_protection,
            R.string.led_introduction_gsensor_error,

            R.string.led_introduction_front_lens_led_indicator,
            R.string.led_introduction_front_lens_recording,
            R.string.led_introduction_front_lens_stop_recording,
            R.string.led_introduction_front_lens_other_errors,
            R.string.led_introduction_front_lens_over_temperature_protection,
    };

    /**
     * GIF file names under the app assets, one per row; an empty string means a tap loads nothing.
     * For example, position 3 stays on ic_led_recording, while position 4 loads
     * led_stop_record.gif.
     */
    String[] mLedIntroduceGifAssets = {
            "",
            "",
            "led_wireless_not_connected.gif",
            "",
            "led_stop_record.gif",
            "led_updating.gif",
            "led_update_complete.gif",
            "led_update_fail.gif",
            "",
            "led_abnormal.gif",
            "led_over_temp.gif",
            "",
            "",
            "",
            "led_front_stop_record.gif",
            "led_front_others_abnormal.gif",
            "led_front_over_temp.gif"
    };

    /**
     * RY24 counterpart of the three arrays, again 17 entries each, with 0 at positions 0 and 11
     * where the rear section starts; showLedList swaps all three in together.
     */
    int[] mRy24LedIntroduceImages = {
            0,
            R.drawable.ic_ry24_led_green,
            R.drawable.ic_ry24_led_green,
            R.drawable.ic_ry24_led_green,
            R.drawable.ic_ry24_led_orange,
            R.drawable.ic_ry24_led_red,
            R.drawable.ic_ry24_led_red,
            R.drawable.ic_ry24_led_green,
            R.drawable.ic_ry24_led_blue,
            R.drawable.ic_ry24_led_blue,
            R.drawable.ic_ry24_led_green,

            0,
            R.drawable.ic_ry24_led_rear_green,
            R.drawable.ic_ry24_led_rear_green,
            R.drawable.ic_ry24_led_rear_green,
            R.drawable.ic_ry24_led_rear_red,
            R.drawable.ic_ry24_led_rear_green,
    };

    int[] mRy24LedIntroduceStrings = {
            R.string.led_introduction_on_dvr,
            R.string.ry24_led_introduction_dvr_recording,
            R.string.ry24_led_introduction_dvr_recording_stop,
            R.string.ry24_led_introduction_dvr_sdcard_format_success,
            R.string.ry24_led_introduction_dvr_gsensor_error,
            R.string.ry24_led_introduction_dvr_over_temperature_protection,
            R.string.ry24_led_introduction_dvr_sdcard_error,
            R.string.ry24_led_introduction_dvr_firmware_update,
            R.string.ry24_led_introduction_dvr_wireless_connected,
            R.string.ry24_led_introduction_dvr_wireless_not_connect,
            R.string.ry24_led_introduction_dvr_manual_record,

            R.string.ry24_led_introduction_dvr_rear_len,
            R.string.ry24_led_introduction_dvr_rear_recording,
            R.string.ry24_led_introduction_dvr_rear_record_stop,
            R.string.ry24_led_introduction_dvr_rear_manual_record,
            R.string.ry24_led_introduction_dvr_rear_over_temperature_protection,
            R.string.ry24_led_introduction_dvr_rear_firmware_update,
    };

    String[] mRy24LedIntroduceGifAssets = {
            "",
            "",
            "ry24_front_led_stop_record.gif",
            "",
            "ry24_front_led_g-sensor_uncalibration.gif",
            "ry24_front_led_over_temp.gif",
            "",
            "ry24_front_led_updating.gif",
            "",
            "ry24_front_led_wireless_not_ connected.gif",
            "ry24_front_led_gsensor_manual_record_trigger_in_recording_mode.gif",
            "",
            "",
            "ry24_rear_led_stop_record.gif",
            "ry24_rear_led_event_record_in_recording_mode.gif",
            "ry24_rear_led_over_temperature_protection.gif",
            "ry24_rear_led_updating_rear_camera.gif",
    };

    /**
     * Row whose GIF was last started, or -1 before any tap, which makes resetLastClickedItem
     * return at once.
     */
    private int lastLedIntroPosition = -1;
    /**
     * True while the LED list rather than the model layout is on screen; showLedList sets it and
     * leaveLEDList clears it.
     */
    private boolean mShowLedList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_led, container, false);
        mTvPageTitle = (TextView) view.findViewById(R.id.txt_led_introduce_title);
        mLedOptionLayout = (ScrollView) view.findViewById(R.id.led_option_layout);
        mIvR600LED = (ImageView) view.findViewById(R.id.image_r600_led_introduce);
        mIvR600LED.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLedList(LedIntroduceAdapter.LED_TYPE_R600);
            }
        });

        mIvRy24LED = (ImageView) view.findViewById(R.id.image_ry24_led_introduce);
        mIvRy24LED.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLedList(LedIntroduceAdapter.LED_TYPE_RY24);
            }
        });

        mLedList = (ListView) view.findViewById(R.id.led_introduce_list);
        initLedList();
        return view;
    }

    /**
     * Binds the adapter to the R600 arrays so the list has data before a model is chosen. It
     * points mSelectModelAssets and mSelectModelImage at those same arrays so clicks index the
     * rows the adapter shows.
     */
    private void initLedList() {
        mSelectModelAssets = mLedIntroduceGifAssets;
        mSelectModelImage = mLedIntroduceImages;

        mLedAdapter = new LedIntroduceAdapter(getContext(), mLedIntroduceStrings, mLedIntroduceImages);
        mLedList.setAdapter(mLedAdapter);
        mLedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GifImageView giv = (GifImageView) view.findViewById(R.id.led_introduce_image);
                // The old row is restored before lastLedIntroPosition is overwritten, because
                // resetLastClickedItem reads that field to choose the drawable to put back.
                // Tapping the same row twice resets it and then starts its GIF again.
                resetLastClickedItem(lastLedIntroPosition, mLedList);
                lastLedIntroPosition = position;
                // Rows with an empty asset name are still recorded as last clicked, so a later tap
                // on another row resets them to the drawable they already show.
                if (!"".equals(mSelectModelAssets[position])) {
                    try {
                        giv.setImageDrawable(new GifDrawable(getResources().getAssets(), mSelectModelAssets[position]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The title, the click-side arrays and the adapter's strings and images all change together,
     * so row N in each array describes the same LED state. Any mode other than LED_TYPE_RY24 falls
     * back to the R600 set.
     */
    private void showLedList(int mode) {
        mShowLedList = true;
        if (mode == LedIntroduceAdapter.LED_TYPE_RY24) {
            mTvPageTitle.setText(R.string.ry24_led_introduction_title);
            mSelectModelImage = mRy24LedIntroduceImages;
            mSelectModelAssets = mRy24LedIntroduceGifAssets;
            mLedAdapter.setValues(mRy24LedIntroduceStrings);
            mLedAdapter.setImages(mRy24LedIntroduceImages);
        } else {
            mTvPageTitle.setText(R.string.r600_led_introduction_title);
            mSelectModelImage = mLedIntroduceImages;
            mSelectModelAssets = mLedIntroduceGifAssets;
            mLedAdapter.setValues(mLedIntroduceStrings);
            mLedAdapter.setImages(mLedIntroduceImages);
        }
        // The adapter is given new arrays in place, so rows already on screen only rebind after
        // this notification.
        mLedAdapter.notifyDataSetChanged();

        mLedOptionLayout.setVisibility(View.GONE);
        mLedList.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the static drawable back on the row that last played a GIF, finding that row's view
     * whether or not it is on screen.
     */
    private void resetLastClickedItem(int lastFilePosition, ListView listView) {
        if (lastFilePosition == -1) {
            return;
        }
        int findFilePosition = lastFilePosition;
        int listViewFirstPosition = listView.getFirstVisiblePosition();
        // A ListView holds child views only for visible rows, so the visible range comes from the
        // first position and the child count. For example, first visible 3 with 5 children gives
        // positions 3 to 7.
        int listViewLastPosition = listViewFirstPosition + listView.getChildCount() - 1;
        View lastView;
        // Inside that range the row is the child at its offset from the first visible position, so
        // position 5 is child 2. Outside it, the adapter is asked for a row view with no view to
        // recycle.
        if (findFilePosition < listViewFirstPosition || findFilePosition > listViewLastPosition) {
            ListAdapter adapter = listView.getAdapter();
            lastView = adapter.getView(findFilePosition, null, listView);
        } else {
            lastView = listView.getChildAt(findFilePosition - listViewFirstPosition);
        }

        GifImageView giv = (GifImageView) lastView.findViewById(R.id.led_introduce_image);
        // The drawable index comes from the field, not the parameter; in onItemClick both hold the
        // same value, because the field is updated after this returns.
        giv.setImageResource(mSelectModelImage[lastLedIntroPosition]);
    }

    public boolean getLedListIsShow() {
        return this.mShowLedList;
    }

    /**
     * Returns to the model layout and the generic title. The adapter keeps the last model's data
     * until the next showLedList replaces it.
     */
    public void leaveLEDList() {
        mTvPageTitle.setText(R.string.led_introduction_title);
        mShowLedList = false;
        mLedList.setVisibility(View.GONE);
        mLedOptionLayout.setVisibility(View.VISIBLE);
    }
}
