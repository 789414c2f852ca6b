/*
 * Builds one square thumbnail view per photo file for a grid. getView reuses a recycled ImageView
 * when one is passed in, sizes new ones to a quarter of the screen width, and decodes each bitmap
 * through decodeThumbnail. The list adapter calls the same decoder.
 */
package com.privomex.jetcam2.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.privomex.jetcam2.NewView.MultiPbDVRFragmentPresenter;
import com.privomex.jetcam2.NewView.MultiPbLocalFragmentPresenter;
import com.privomex.jetcam2.SystemInfo.SystemInfo;

import java.io.File;
import java.util.List;

/**
 * Square thumbnails of the local photos, four to a row.
 */
public class LocalPhotoWallGridAdapter extends BaseAdapter {
    private Context mContext;
    private List<File> mPhotoList;

    public LocalPhotoWallGridAdapter(Context context, List<File> photoList) {
        mContext = context;
        mPhotoList = photoList;
    }

    /**
     * The photo decoded down to the wall's thumbnail size.
     */
    static Bitmap decodeThumbnail(File photo) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight, without allocating pixels.
        // computeSampleSize gets those bounds, -1 and the square of DECODE_PIXEL, and its result
        // becomes inSampleSize.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        int pixel = MultiPbDVRFragmentPresenter.DECODE_PIXEL;
        options.inSampleSize = MultiPbLocalFragmentPresenter.computeSampleSize(options, -1, pixel * pixel);
        // This must be reset to false: with it still true, the second decodeFile would again read
        // only the bounds and return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(photo.getPath(), options);
    }

    @Override
    public int getCount() {
        return mPhotoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhotoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            // Uses integer division. On a 1080-pixel-wide screen this gives (1080 - 5) / 4 = 268
            // pixels, so four columns plus 5 spare pixels fit one row.
            int side = (SystemInfo.getMetrics().widthPixels - 5) / 4;
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(side, side));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The tag and the bitmap are set on every call, including for recycled views, so a reused
        // view never keeps the previous photo. The file is decoded on the calling thread each
        // time.
        imageView.setTag(mPhotoList.get(position).getName());
        imageView.setImageBitmap(decodeThumbnail(mPhotoList.get(position)));
        return imageView;
    }
}
