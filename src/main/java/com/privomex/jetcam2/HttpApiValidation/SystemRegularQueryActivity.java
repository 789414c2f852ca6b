/*
 * Runs the system regular query against the device and shows the current mode and any active
 * errors. The start button asks HttpRequestManager for the query URL, and the reply comes back
 * through requestFinish as raw text. That text is parsed into HttpResponseSystem and formatted by
 * parseResponse into the result view. The clear button restores the placeholder text.
 */
package com.privomex.jetcam2.HttpApiValidation;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseSystem;
import com.privomex.jetcam2.R;

public class SystemRegularQueryActivity extends AppCompatActivity implements
        HttpRequestManager.requestCallback,
        View.OnClickListener{

    public static final String TAG                  = "HttpSystemRegularQuery";


    private HttpRequestManager mHttpRequestManager;

    private Button mStartBtn;
    private Button mClearBtn;

    private TextView mResultTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_regular_query);
        mHttpRequestManager = new HttpRequestManager(this);

        mStartBtn       = findViewById(R.id.system_regular_query_start_btn);
        mClearBtn       = findViewById(R.id.clear_result_btn);
        mResultTv       = findViewById(R.id.result_txt);

        mStartBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
    }

    private void startValidation(){

        // Request code 0 is not checked later; requestFinish formats every reply it receives.
        mHttpRequestManager.request(0, HttpRequestSystem.getSystemRegularQueryUrl());
    }

    @Override
    public void requestFinish(int requestCode, String httpRes) {
        // The reply goes straight to the getters and parseResponse, which read data positions 1
        // and 2.
        HttpResponseSystem response = new HttpResponseSystem(httpRes);

        Log.d(TAG, "requestFinish, valid:" + response.isRequestValid());



        Log.d(TAG, "requestFinish, currentMode:" + response.getMode());


        Log.d(TAG, "requestFinish, issueType:" + response.getIssueType());
        parseResponse(response);
    }

    private void parseResponse(HttpResponseSystem source){
        //get operation mode
        StringBuilder sb = new StringBuilder();
        // Mode codes are matched as exact strings, so anything else, null included, shows as
        // Unknown.
        String mode = source.getMode();
        if("03".equals(mode)){
            sb.append("Mode: Camera");
        }else if("01".equals(mode)){
            sb.append("Mode: Video Off");
        }else if("11".equals(mode)){
            sb.append("Mode: Video On");
        }else{
            sb.append("Mode: Unknown");
        }

        sb.append("\n");

        //parse error
        StringBuilder errorMsg = new StringBuilder();
        // Each error type is one bit of the hex issue field: bit 0 SD card, bit 1 temperature, bit
        // 2 camera. For "05" (binary 101) the text lists the SD card and camera errors, while "00"
        // lists none and shows "No error".
        if(source.isErrorHappening(HttpResponseSystem.TYPE_SD_CARD)){
            errorMsg.append("SD card error\n");
        }
        if(source.isErrorHappening(HttpResponseSystem.TYPE_TEMPERATURE)){
            errorMsg.append("Temperature error\n");
        }
        if(source.isErrorHappening(HttpResponseSystem.TYPE_CAMERA)){
            errorMsg.append("Camera error\n");
        }

        if(errorMsg.length() > 0){
            sb.append(errorMsg.toString());
        }else{
            sb.append("No error");
        }

        mResultTv.setText(sb.toString());
    }

    /**
     * Failures are ignored and leave the result text as it was.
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
}
