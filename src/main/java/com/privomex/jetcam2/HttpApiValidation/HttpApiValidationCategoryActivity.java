/*
 * Lets the user pick one of four command groups and opens HttpApiValidationActivity listing that
 * group's commands. Each button loads a pair of string-array resources, the labels and their
 * target activity suffixes, into the fields. onClick then packs them, with the button text as the
 * title, into a bundle under the three public keys, which HttpApiValidationActivity reads back.
 */
package com.privomex.jetcam2.HttpApiValidation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.privomex.jetcam2.R;

public class HttpApiValidationCategoryActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Extra keys shared with HttpApiValidationActivity, which reads the same three constants, so
     * renaming one affects both screens.
     */
    public static final String TITLE_KEY                        = "title";
    public static final String COMMAND_ID_ARRAY_KEY             = "comm_id_arr";
    public static final String COMMAND_ID_TARGET_ACTIVITY_KEY   = "comm_id_tar_act_arr";

    private Button mSystemBtn;
    private Button mCommandBtn;
    private Button mSettingBtn;
    private Button mPlaybackBtn;

    /**
     * Only the four buttons registered in onCreate reach onClick, so each click sets both arrays
     * before they are bundled.
     */
    private String[] mCommandIdArray;
    private String[] mCommandIdTargetActivityArray;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_http_api_validation_category);
        mSystemBtn = findViewById(R.id.system_btn);
        mCommandBtn = findViewById(R.id.command_btn);
        mSettingBtn = findViewById(R.id.setting_btn);
        mPlaybackBtn = findViewById(R.id.playback_btn);

        mSystemBtn.setOnClickListener(this);
        mCommandBtn.setOnClickListener(this);
        mSettingBtn.setOnClickListener(this);
        mPlaybackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Each case must load both arrays of the same group, so that labels and targets stay
            // aligned by index in the list screen.
            case R.id.system_btn:
                //get command id name array
                mCommandIdArray = getResources().getStringArray(R.array.httpapi_commands_system);
                //get command id target activity
                mCommandIdTargetActivityArray = getResources().getStringArray(R.array.httpapi_commands_system_target_activity);
                break;
            case R.id.command_btn:
                //get command id name array
                mCommandIdArray = getResources().getStringArray(R.array.httpapi_commands_command);
                //get command id target activity
                mCommandIdTargetActivityArray = getResources().getStringArray(R.array.httpapi_commands_command_target_activity);
                break;
            case R.id.setting_btn:
                //get command id name array
                mCommandIdArray = getResources().getStringArray(R.array.httpapi_commands_setting);
                //get command id target activity
                mCommandIdTargetActivityArray = getResources().getStringArray(R.array.httpapi_commands_setting_target_activity);
                break;
            case R.id.playback_btn:
                //get command id name array
                mCommandIdArray = getResources().getStringArray(R.array.httpapi_commands_playback);
                //get command id target activity
                mCommandIdTargetActivityArray = getResources().getStringArray(R.array.httpapi_commands_playback_target_activity);
                break;
        }

        try{

            Intent intent = new Intent();
            intent.setClassName(
                    getPackageName(),
                    HttpApiValidationActivity.class.getName());

            // The title is the tapped button's own text, so the list screen heading matches the
            // label pressed; the cast holds because only Button views get this listener.
            Bundle bundle = new Bundle();
            bundle.putString(TITLE_KEY, ((Button)view).getText().toString());
            bundle.putStringArray(COMMAND_ID_ARRAY_KEY, mCommandIdArray);
            bundle.putStringArray(COMMAND_ID_TARGET_ACTIVITY_KEY, mCommandIdTargetActivityArray);
            intent.putExtras(bundle);

            startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
    }
}
