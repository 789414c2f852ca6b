/*
 * Decodes the photo at the "curfilePath" path in two passes, first its size and then a subsampled
 * bitmap, and shows it in a FIT_CENTER ImageView that fills the window.
 */
package com.privomex.jetcam2.View.Activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.privomex.jetcam2.NewView.MultiPbLocalFragmentPresenter;

/**
 * Shows one local photo, the file named by the "curfilePath" extra, fitted to the screen.
 */
public class LocalPhotoPbActivity extends DVRBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("curfilePath");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample size comes from computeSampleSize, given the measured bounds and the screen's
        // pixel count, e.g. 1080 x 2340 = 2527200.
        options.inSampleSize = MultiPbLocalFragmentPresenter.computeSampleSize(options, -1, metrics.widthPixels * metrics.heightPixels);
        options.inJustDecodeBounds = false;
        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setImageBitmap(BitmapFactory.decodeFile(path, options));
        setContentView(photo);
    }
}
