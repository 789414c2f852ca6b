package com.privomex.jetcam2.View.Activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities; gives them the support fragment manager and action bar.
 */
public class DVRBaseActivity extends AppCompatActivity {
}
