/*
 * Fills list rows that explain LED indicators. The values array holds string resource IDs and
 * images holds drawable IDs at the same positions. Three specific strings are shown as section
 * headers: bold, larger text with the icon hidden and a tab-coloured background. Every other entry
 * is a small row with its icon. getCount follows values, so images must be at least as long. Rows
 * are recycled through a ViewHolder, which is why both branches reset every property they touch.
 */
package com.privomex.jetcam2.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privomex.jetcam2.R;

public class LedIntroduceAdapter extends BaseAdapter {
	public static int LED_TYPE_R600 = 0;
	public static int LED_TYPE_RY24 = 1;
    private int mModelType = LED_TYPE_R600;
	
    /**
     * Caches a row's text and image views in the row's tag, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView txtName;
        ImageView icon;
    }

    Context context;
    private int[] values;
    private int[] images;

    public LedIntroduceAdapter(Context context, int[] values, int[] images) {
        this.context = context;
        this.values = values;
        this.images = images;
    }

    /**
     * New arrays take effect on the next getView; this method does not call notifyDataSetChanged
     * itself.
     */
    public void setValues(int[] values) {
        this.values = values;
    }

    public void setImages(int[] images) {
        this.images = images;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void resetDrawable(int iResId) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Passing parent with false gives the row layout params from its parent without
            // attaching it yet.
            convertView = inflater.inflate(R.layout.single_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.txtName = (TextView) convertView.findViewById(R.id.led_introduce_text);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.led_introduce_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Header rows are chosen by comparing the string resource ID with the three header
        // strings.
        if (values[position] == R.string.led_introduction_front_lens_led_indicator || values[position] == R.string.led_introduction_on_dvr
                || values[position] == R.string.ry24_led_introduction_dvr_rear_len) {
            viewHolder.txtName.setText(values[position]);
            viewHolder.icon.setImageResource(images[position]);
            // The image is still set but hidden, so header rows show only their text.
            viewHolder.icon.setVisibility(View.GONE);
            viewHolder.txtName.setTextSize(16);
            viewHolder.txtName.setTypeface(null, Typeface.BOLD);
            viewHolder.txtName.setTextColor(context.getResources().getColor(R.color.black));
            viewHolder.txtName.setPadding(40,5,20,10);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.tab_background));
        } else {
            // A recycled header row would otherwise stay bold at size 16 with header padding and
            // background, so each of these is restored here.
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.txtName.setText(values[position]);
            viewHolder.icon.setImageResource(images[position]);
            viewHolder.txtName.setPadding(10, 0, 0, 0);
            viewHolder.txtName.setTextSize(10);
            viewHolder.txtName.setTypeface(null, Typeface.NORMAL);
            viewHolder.txtName.setTextColor(context.getResources().getColor(R.color.black));
            convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        return convertView;
    }
	
}
