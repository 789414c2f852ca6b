/*
 * Feeds a StickyGridHeadersGridView from a list of MultiPbDVRFileInfo that the caller shares with
 * the adapter. getView binds square cells a quarter of the screen wide, shows a checkbox when the
 * Callback reports edit mode, and takes the thumbnail from one of two LruCaches; on a miss it
 * shows a placeholder and asks the OnAddTaskListener to load it. Headers group items by their
 * section value. Selection lives on the items as isItemSelected, so the selection methods change
 * the shared list and then call notifyDataSetChanged, which also re-reads the screen width.
 */
package com.privomex.jetcam2.NewView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privomex.jetcam2.R;
import com.privomex.jetcam2.SystemInfo.SystemInfo;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.LinkedList;
import java.util.List;

public class MultiPbPhotoWallGridAdapterNew extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private String TAG = MultiPbPhotoWallGridAdapterNew.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    private List<MultiPbDVRFileInfo> mFileList;
    /**
     * Used for lookups by file id whenever it is non-null; the local-files cache is consulted only
     * when this one is null.
     */
    private LruCache<String, Bitmap> mLruCache;
    private LruCache<String, Bitmap> mLruCacheForLocalFiles;
    /**
     * Screen width in pixels, read at construction and again on each notifyDataSetChanged.
     */
    private int width;
    private OnAddTaskListener mListener;
    private Callback mCallback;


    public static class ViewHolder {
        public ImageView mImageView;
        public TextView mTimeTextView;
        public ImageView mCheckImageView;
        public ImageView downloadingView;
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
    }

    public interface Callback {
        OperationMode getOperationMode();
    }

    /**
     * Keeps the list and both caches by reference, so later changes to them show on the next
     * redraw.
     */
    public MultiPbPhotoWallGridAdapterNew(Context context, List<MultiPbDVRFileInfo> list, int viewFilterType,
                                          LruCache<String, Bitmap> lruCacheForAddFiles, LruCache<String, Bitmap> lruCacheForLocalFiles,
                                          OnAddTaskListener listener, Callback callback) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFileList = list;
        mLruCache = lruCacheForAddFiles;
        mLruCacheForLocalFiles = lruCacheForLocalFiles;
        width = SystemInfo.getMetrics().widthPixels;
        this.mListener = listener;
        this.mCallback = callback;
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        String fileId = String.valueOf(mFileList.get(position).id);
        String fileName = mFileList.get(position).fileName;
        Log.d(TAG, "getView, position:" + position + ", fileName:" + fileName);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.pb_photo_wall_grid_item, parent, false);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.pb_photo_wall_grid_item);
            holder.mTimeTextView = (TextView) convertView.findViewById(R.id.pb_photo_wall_grid_time);
            holder.mCheckImageView = (ImageView) convertView.findViewById(R.id.pb_photo_wall_grid_edit);//控制单个视频选中
            holder.downloadingView = (ImageView) convertView.findViewById(R.id.pb_photo_wall_grid_download);
            ViewGroup.LayoutParams layoutParams = holder.mImageView.getLayoutParams();
            // Cell side is (width - 5) / 4 with integer division, e.g. 1080 px gives 1075 / 4 =
            // 268. It is reapplied on recycled views too, so a width change after
            // notifyDataSetChanged resizes old cells.
            layoutParams.width = (width - 5) / 4;
            layoutParams.height = (width - 5) / 4;
            holder.mImageView.setLayoutParams(layoutParams);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            ViewGroup.LayoutParams layoutParams = holder.mImageView.getLayoutParams();
            layoutParams.width = (width - 5) / 4;
            layoutParams.height = (width - 5) / 4;
            holder.mImageView.setLayoutParams(layoutParams);
        }

        holder.mTimeTextView.setText(mFileList.get(position).getTimeStr());
        // The check overlay follows the mode asked of the Callback on every bind, so switching
        // mode only needs a redraw.
        if (mCallback.getOperationMode() == OperationMode.MODE_EDIT) {
            holder.mCheckImageView.setVisibility(View.VISIBLE);
            if (mFileList.get(position).isItemSelected) {
                holder.mCheckImageView.setImageResource(R.drawable.ic_checkbox_v);
            } else {
                holder.mCheckImageView.setImageResource(R.drawable.ic_checkbox);
            }
        } else {
            holder.mCheckImageView.setVisibility(View.GONE);
        }

        // The tag is the item itself, replacing whatever a recycled view carried from its previous
        // position.
        holder.mImageView.setTag(mFileList.get(position));
        Bitmap bitmap = null;
        if (mLruCache != null) {
            bitmap = mLruCache.get(fileId);
        } else {
            // without the id-keyed cache, thumbnails are looked up by file name
            bitmap = mLruCacheForLocalFiles.get(fileName);
        }

        // A recycled bitmap counts as a miss, same as an absent one.
        if (bitmap != null && !bitmap.isRecycled()) {
            holder.mImageView.setImageBitmap(bitmap);
        } else {
            int placeholderId = R.drawable.videos_no;
            // Type 2 gets the pictures_no placeholder; every other type gets videos_no.
            if (mFileList.get(position).type == 2) {
                placeholderId = R.drawable.pictures_no;
            }
            holder.mImageView.setImageResource(placeholderId);
            if (mListener != null) {
                // A task is requested on each bind that misses, so the same position redrawn
                // before its thumbnail is cached asks again; nothing is requested without a
                // listener.
                mListener.addTask(position, holder.mImageView);
            }
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Consecutive items with the same section share one header.
        return mFileList.get(position).section;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.item_local_wall_grid_header, parent, false);
            holder.mTextView = (TextView) convertView.findViewById(R.id.photo_wall_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // The header is labelled with the date of the item at position, then set to GONE.
        holder.mTextView.setText(mFileList.get(position).getFileDate());
        convertView.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-reading the width here is what lets cells resize after a rotation or other size
        // change.
        width = SystemInfo.getMetrics().widthPixels;
        super.notifyDataSetChanged();
    }

    public void changeSelectionState(int position) {
        // A negative position, such as -1, skips the toggle but still redraws.
        if (position >= 0) {
            mFileList.get(position).isItemSelected = !mFileList.get(position).isItemSelected;
        }
        notifyDataSetChanged();
    }

    public List<MultiPbDVRFileInfo> getCheckedItemsList() {
        // Built fresh in list order; empty when nothing is selected, and the items in it are the
        // same objects as in the shared list.
        List<MultiPbDVRFileInfo> selectedList = new LinkedList<>();
        for (int i = 0; i < mFileList.size(); i++) {
            if (mFileList.get(i).isItemSelected) {
                selectedList.add(mFileList.get(i));
            }
        }
        return selectedList;
    }

    /**
     * Clears the flags exactly like cancelAllSelections; hiding the checkboxes depends on the
     * Callback's mode, not on this method.
     */
    public void quitEditMode() {
        for (int i = 0; i < mFileList.size(); i++) {
            mFileList.get(i).isItemSelected = false;
        }
        notifyDataSetChanged();
    }

    public void selectAllItems(){
        for (int i = 0; i < mFileList.size(); i++) {
            mFileList.get(i).isItemSelected = true;
        }
        notifyDataSetChanged();
    }


    public void cancelAllSelections() {
        for (int i = 0; i < mFileList.size(); i++) {
            mFileList.get(i).isItemSelected = false;
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        // Counted by a full scan on each call rather than kept as a running total.
        int count = 0;
        for (int i = 0; i < mFileList.size(); i++) {
            if (mFileList.get(i).isItemSelected) {
                count++;
            }
        }
        return count;
    }


}
