/*
 * Shows a grid of command labels passed in by the category screen and opens the screen bound to
 * the tapped label. onCreate reads a title and two parallel string arrays from the launching
 * intent's extras, under HttpApiValidationCategoryActivity's keys. The adapter renders each label
 * as a cell and stores the matching target path as that cell's tag. onClick, shared by every cell,
 * appends the tag to the package name and starts that activity.
 */
package com.privomex.jetcam2.HttpApiValidation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.privomex.jetcam2.R;

public class HttpApiValidationActivity extends Activity implements View.OnClickListener{

    public static final String TAG = "HttpApiValidationAct";

    private TextView                            mTxtTitle;
    private GridView                            mGridViewCommandId;
    private String[]                            mCommandIdArray;
    /**
     * Parallel to mCommandIdArray: entry i is the class-name suffix opened for label i, so this
     * array needs at least as many entries as there are labels.
     */
    private String[]                            mCommandIdTargetActivityArray;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_http_api_validation);

        //get data from intent
        Bundle bundle               = getIntent().getExtras();
        mTxtTitle                   = findViewById(R.id.text_title);
        mTxtTitle.setText(bundle.getString(HttpApiValidationCategoryActivity.TITLE_KEY));
        mGridViewCommandId          = findViewById(R.id.gv_command_id);
        mCommandIdArray             = bundle.getStringArray(HttpApiValidationCategoryActivity.COMMAND_ID_ARRAY_KEY);
        mCommandIdTargetActivityArray
                                    = bundle.getStringArray(HttpApiValidationCategoryActivity.COMMAND_ID_TARGET_ACTIVITY_KEY);
        commandIdArrayAdapter adapter       = new commandIdArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                mCommandIdArray,
                mCommandIdTargetActivityArray
                );
        mGridViewCommandId.setAdapter(adapter);
    }

    /**
     * The component class is the package name with the tag appended directly and no separator
     * added, so, for example, tag ".Foo" in package "com.a" targets "com.a.Foo".
     */
    @Override
    public void onClick(View view) {
        //get target activity path
        String targetActPath = (String)view.getTag();

        //combine path
        Log.d(TAG, "onClick, targetActivity:" + targetActPath);
        try{

            Intent intent = new Intent();
            intent.setComponent(
                    new ComponentName(
                            getPackageName(),
                            getPackageName() + targetActPath
                    )
            );
            startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
    }

    private class commandIdArrayAdapter extends ArrayAdapter<String> {
        private Context     context;
        private String[]    commands;
        private String[]    commandTargetActivitys;
        /**
         * Background color parsed once here and applied to every newly created cell.
         */
        private int         color;

        public commandIdArrayAdapter(Context context, int resource, String[] commands, String[] commandTargetActivitys) {
            super(context, resource, commands);
            this.context                    = context;
            this.commands                   = commands;
            this.commandTargetActivitys     = commandTargetActivitys;
            this.color                      = Color.parseColor("#bbded6");


            Log.d(TAG, "commandIdArrayAdapter, items size:" + commands.length);
        }

        /**
         * Reuses convertView when one is given. The click listener, text size and color are set
         * only on new cells, while text and tag are reset on every call, because a recycled cell
         * may have shown another position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v                  = (TextView) convertView;

            if(v==null){
                v                       = new TextView(context);
                v.setTextSize(28);
                v.setBackgroundColor(color);
                v.setOnClickListener(HttpApiValidationActivity.this);
            }
            //set text
            v.setText(commands[position]);
            //set tag
            v.setTag(commandTargetActivitys[position]);


            return v;
        }
    }
}
