/*
 * Sends a device operation mode chosen in a spinner and shows the device status that comes back.
 * The spinner position is kept in mMode. The start button maps that position to a two-character
 * mode code and asks HttpRequestManager, which calls this activity back, to request the URL built
 * by HttpRequestSetting. requestFinish parses the reply as HttpResponseSetting, and parseResponse
 * writes a status name into the result text view; the clear button resets that text.
 */
package com.privomex.jetcam2.HttpApiValidation;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.HttpApi.HttpResponseSetting;
import com.privomex.jetcam2.R;

public class SetDeviceOperationModeActivity extends AppCompatActivity implements
        HttpRequestManager.requestCallback,
        View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    public static final String TAG                  = "HttpSetDevOperMode";


    private HttpRequestManager mHttpRequestManager;
    /**
     * Last reported spinner position, 0 until onItemSelected first reports one; startValidation
     * compares it with HttpRequestSetting's mode constants.
     */
    private int mMode;
    private Spinner mModeSp;
    private Button mStartBtn;
    private Button mClearBtn;

    private TextView mResultTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_device_operation_mode);
        mHttpRequestManager = new HttpRequestManager(this);

        mModeSp         = findViewById(R.id.mode_sp);
        mStartBtn       = findViewById(R.id.system_regular_query_start_btn);
        mClearBtn       = findViewById(R.id.clear_result_btn);
        mResultTv       = findViewById(R.id.result_txt);

        mModeSp.setOnItemSelectedListener(this);
        mStartBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
    }

    private void startValidation(){
        // Spinner positions follow HttpRequestSetting's MODE_ constants: no action (nothing is
        // sent), preview (video off) and recording (video on).
        String mode;
        // Case labels must be compile-time int constants; a position matching neither returns
        // without sending anything and leaves the result text unchanged.
        switch (mMode) {
            case HttpRequestSetting.MODE_PREVIEW:
                // "01" and "11" are the same mode strings that SystemRegularQueryActivity shows as
                // Video Off and Video On.
                mode = "01";
                break;
            case HttpRequestSetting.MODE_RECORDING:
                mode = "11";
                break;
            default:
                return;
        }
        // Request code 0 is passed but never checked in requestFinish, so every reply is handled
        // the same way.
        mHttpRequestManager.request(0, HttpRequestSetting.getDeviceOperationModeUrl(mode));
    }

    @Override
    public void requestFinish(int requestCode, String httpRes) {
        HttpResponseSetting response = new HttpResponseSetting(httpRes);

        Log.d(TAG, "requestFinish, valid:" + response.isRequestValid());
        // A reply with no data list, or fewer than two entries, is dropped without a message, so
        // the previous result text stays on screen.
        if (response.getData() == null || response.getData().size() < 2) {
            return;
        }



        Log.d(TAG, "requestFinish, devStatus:" + response.getDeviceStatus());
        parseResponse(response);
    }

    private void parseResponse(HttpResponseSetting source){
        //get device status
        StringBuilder sb = new StringBuilder();
        sb.append("Status: ");
        String mode = source.getDeviceStatus();
        int code;
        try {
            code = Integer.parseInt(mode);
        } catch (NumberFormatException e) {
            code = -1;
        }
        // parseInt accepts leading zeros, so "05" gives 5. Hex codes such as "0A", empty text or
        // null are shown as unknown. Numbers above 9 fall to the default case.
        switch(code){
            case 0:
                sb.append("STATUS_INIT");
               break;
            case 1:
                sb.append("STATUS_PREVIEW");
                break;
            case 2:
                sb.append("STATUS_RECORDING");
                break;
            case 3:
                sb.append("STATUS_PLAYING_IDLE");
                break;
            case 4:
                sb.append("STATUS_PLAYING");
                break;
            case 5:
                sb.append("STATUS_USER_RECORDING");
                break;
            case 6:
                sb.append("STATUS_PARKING_RECORDING");
                break;
            case 7:
                sb.append("STATUS_FORMATTING");
                break;
            case 8:
                sb.append("STATUS_UPDATING");
                break;
            case 9:
                sb.append("STATUS_LOW_BATTERY");
                break;
            default:
                // Because "Status: " is appended first, an unknown code shows as "Status: State:
                // UNKNOWN".
                sb.append("State: UNKNOWN");

        }


        mResultTv.setText(sb.toString());
    }

    /**
     * Failures are ignored: nothing is logged and the result text is not changed.
     */
    @Override
    public void requestFail(int requestCode, String errorMsg) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.system_regular_query_start_btn:
                startValidation();
                break;
            case R.id.clear_result_btn:
                mResultTv.setText(getResources().getString(R.string.validation_result_empty));
                break;
        }
    }


    /**
     * Stores the raw position only; the request is sent later, when the start button is pressed.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Log.d(TAG, "onItemSelected, position: " + i);
        mMode = i;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
