/*
 * Builds one horizontal row per photo file: a fixed-size square thumbnail, then the file name in
 * the remaining width. Recycled rows are refilled in place. Thumbnails come from
 * LocalPhotoWallGridAdapter.decodeThumbnail.
 */
package com.privomex.jetcam2.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * One row per local photo: its thumbnail and its name.
 */
public class LocalPhotoWallListAdapter extends BaseAdapter {
    private Context mContext;
    private List<File> mPhotoList;

    public LocalPhotoWallListAdapter(Context context, List<File> photoList) {
        mContext = context;
        mPhotoList = photoList;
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
        // The cast assumes any recycled view is a row built below, with the ImageView as child 0
        // and the TextView as child 1. The refill code reads the children by those indexes.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            // 64 dp converted to pixels: at density 2.0 this is 128. The same side is the
            // thumbnail's width and height and the text's height.
            int side = (int) (64 * mContext.getResources().getDisplayMetrics().density);
            row = new LinearLayout(mContext);
            row.addView(new ImageView(mContext), new LinearLayout.LayoutParams(side, side));
            // Zero width with weight 1 makes the TextView take whatever width the thumbnail
            // leaves.
            row.addView(new TextView(mContext), new LinearLayout.LayoutParams(0, side, 1));
        }
        // The row is refilled on every call, so a recycled row shows this position's photo and
        // name, not the old ones.
        File photo = mPhotoList.get(position);
        row.setTag(photo.getName());
        ((ImageView) row.getChildAt(0)).setImageBitmap(LocalPhotoWallGridAdapter.decodeThumbnail(photo));
        ((TextView) row.getChildAt(1)).setText(photo.getName());
        return row;
    }
}
