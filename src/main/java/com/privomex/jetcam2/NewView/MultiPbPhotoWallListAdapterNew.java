/*
 * Renders photo-wall rows for a list of DVR or local file records, with a date header, a
 * thumbnail, a type marker, a dimmed name and an edit-mode check mark on each row. Selection state
 * lives in each record's isItemSelected field, so the bulk selection methods change the caller's
 * records and then call notifyDataSetChanged to redraw. The current mode comes from the Callback
 * on every getView call, so switching modes takes effect on the next redraw. On a thumbnail cache
 * miss, getView shows a placeholder and passes the position and ImageView to the OnAddTaskListener
 * so the image can be loaded elsewhere.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.R;

import java.util.LinkedList;
import java.util.List;

public class MultiPbPhotoWallListAdapterNew extends BaseAdapter {
    private String TAG = "MultiPbPhotoWallListAdapterNew";

    private Context mContext;
    /**
     * Stored as passed, so selection flags set here are shared with the list's owner, and the
     * owner's changes show after notifyDataSetChanged.
     */
    private List<MultiPbDVRFileInfo> mFileList;
    /**
     * -1 means no row is highlighted; the value is compared with the position only in browse mode.
     */
    private int mItemClickPosition = -1;

    private OnAddTaskListener mListener;
    private Callback mCallback;
    /**
     * Remote thumbnails are keyed by record id here; when this cache is null, local thumbnails are
     * looked up by file name in mLruCacheForLocalFiles instead.
     */
    private LruCache<String, Bitmap> mLruCache;
    private LruCache<String, Bitmap> mLruCacheForLocalFiles;

    /**
     * When true, every name is drawn at full opacity and selectAllItems selects every row;
     * otherwise only names matching the DVR pattern get that treatment.
     */
    private boolean mIsLocalList;

    public interface Callback {
        OperationMode getOperationMode();
    }

    public MultiPbPhotoWallListAdapterNew(Context context, List<MultiPbDVRFileInfo> fileList, LruCache<String, Bitmap> lruCache, LruCache<String, Bitmap> lruCacheForLocalFiles, OnAddTaskListener listener, Callback callback, boolean isLocalList) {

        this.mContext = context;
        this.mFileList = fileList;
        this.mLruCache = lruCache;
        this.mLruCacheForLocalFiles = lruCacheForLocalFiles;
        this.mListener = listener;
        this.mCallback = callback;
        this.mIsLocalList = isLocalList;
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
        // The key must match the one the thumbnail loader uses: the id as a string for the remote
        // cache, the file name for the local cache.
        String cacheKey = String.valueOf(mFileList.get(position).id);
        String fileName = mFileList.get(position).fileName;
        Log.d(TAG, "getView, position:" + position + ", fileName:" + fileName);
        Bitmap bitmap;

        String currentRowDate = mFileList.get(position).getFileDate();
        View view = convertView;

        // Recycled rows are reused as they are; every state below (visibility, alpha, background,
        // image) is set in both branches, so nothing from the row's previous record carries over.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.pb_photo_wall_list_item, null);
        }

        // The row's tag carries the record it currently shows.
        view.setTag(mFileList.get(position));


        LinearLayout container          = view.findViewById(R.id.pb_photo_wall_list_item_container);
        ImageView imageView             = view.findViewById(R.id.pb_photo_thumbnail);
        TextView textView               = view.findViewById(R.id.photo_wall_header);
        RelativeLayout headLayout       = view.findViewById(R.id.pb_photo_wall_header_layout);
        TextView fileNameTextView       = view.findViewById(R.id.pb_photo_wall_list_file_name);
        FrameLayout     editContainer   = view.findViewById(R.id.pb_photo_wall_list_edit_container);
        ImageView       editImage       = view.findViewById(R.id.pb_photo_wall_list_edit);
        ImageView       videoSign       = view.findViewById(R.id.video_sign);

        fileNameTextView.setText(mFileList.get(position).fileName);

        // type 2 is an image file
        if (mFileList.get(position).type == 2) {
            videoSign.setVisibility(View.GONE);

        } else {
            videoSign.setVisibility(View.VISIBLE);
        }

        if (mIsLocalList || DVRService.isMatchDVRFileName(mFileList.get(position).fileName)) {
            fileNameTextView.setAlpha(1);
        } else {
            fileNameTextView.setAlpha(0.3f);
        }

        // Reset to white first so a recycled row loses an old highlight; browse mode may override
        // it just below.
        container.setBackgroundColor(mContext.getResources().getColor(R.color.white));


        // In edit mode the check mark reflects the record's flag and the clicked-row highlight is
        // not drawn.
        if(mCallback.getOperationMode() == OperationMode.MODE_EDIT) {
            editContainer.setVisibility(View.VISIBLE);

            if(mFileList.get(position).isItemSelected) {
                editImage.setImageResource(R.drawable.ic_icon_select);

            } else {
                editImage.setImageResource(R.drawable.ic_icon_deselect);
            }

        } else {
            editContainer.setVisibility(View.GONE);

            if(position == mItemClickPosition) {
                container.setBackgroundColor(mContext.getResources().getColor(R.color.tab_transparent_selected));
            }
        }


        // A header appears on row 0 and wherever the date differs from the previous row's. For
        // example, dates A, A, B give headers on rows 0 and 2, so the list must be grouped by date
        // or the same date is headed more than once.
        if (position == 0 || !mFileList.get(position - 1).getFileDate().equals(currentRowDate)) {
            headLayout.setVisibility(View.VISIBLE);

            textView.setText(mFileList.get(position).getFileDate());
        } else {
            headLayout.setVisibility(View.GONE);
        }



        // The thumbnail view also carries its record, because this view is the one handed to
        // addTask below.
        imageView.setTag(mFileList.get(position));

        if (mLruCache != null) {
            bitmap = mLruCache.get(cacheKey);

        } else {
            bitmap = mLruCacheForLocalFiles.get(fileName);
        }

        if (bitmap != null) {
            Log.d(TAG, "getView, bitmap isn't null");
            imageView.setImageBitmap(bitmap);

        } else {
            Log.d(TAG, "getView, bitmap is null");
            // The placeholder keeps the row from showing a recycled bitmap while the real one
            // loads.
            imageView.setImageResource((mFileList.get(position).type == 2) ? R.drawable.pictures_no : R.drawable.videos_no);

            if (mListener != null) {
                // The row position is passed as addTask's chunk argument.
                mListener.addTask(position, imageView);
            }
        }

        return view;
    }

    /**
     * A negative position skips the toggle but still triggers a redraw.
     */
    public void changeSelectionState(int position) {
        if(position >= 0) {
            mFileList.get(position).isItemSelected = !mFileList.get(position).isItemSelected;
        }

        notifyDataSetChanged();
    }

    /**
     * Builds a new list in display order; the records in it are the same objects as in the
     * adapter's list.
     */
    public List<MultiPbDVRFileInfo> getSelectedList() {
        List<MultiPbDVRFileInfo> selectedList = new LinkedList<>();

        for(int i = 0; i < mFileList.size(); i++) {
            if(mFileList.get(i).isItemSelected) {
                selectedList.add(mFileList.get(i));
            }
        }

        return selectedList;
    }

    /**
     * Only clears the flags. The mode itself comes from Callback, so the caller must switch it
     * separately.
     */
    public void quitEditMode() {
        for(int i = 0; i < mFileList.size(); i++) {
            mFileList.get(i).isItemSelected = false;
        }

        notifyDataSetChanged();
    }

    /**
     * In the local list every item becomes selected; otherwise only DVR-pattern names do. Other
     * items keep their current state.
     */
    public void selectAllItems() {
        for(int i = 0; i < mFileList.size(); i++) {
            if(mIsLocalList || DVRService.isMatchDVRFileName(mFileList.get(i).fileName)) {
                mFileList.get(i).isItemSelected = true;
            }
        }

        notifyDataSetChanged();
    }

    public void cancelAllSelections() {
        for(int i = 0; i < mFileList.size(); i++) {
            mFileList.get(i).isItemSelected = false;
        }

        notifyDataSetChanged();
    }

    /**
     * Walks the whole list on each call.
     */
    public int getSelectedCount() {
        int count = 0;

        for(int i = 0; i < mFileList.size(); i++) {
            if(mFileList.get(i).isItemSelected) {
                count++;
            }
        }

        return count;
    }

    /**
     * The highlight is drawn only in browse mode; pass -1 to clear it.
     */
    public void setItemClickPosition(int position) {
        this.mItemClickPosition = position;
        notifyDataSetChanged();
    }
}
