/*
 * Feeds a RecyclerView with either a numbered vehicle list or a list of title strings. The mode is
 * chosen by updateListAndType, which must run before the list is measured, since getItemCount
 * reads the list stored for that mode. In vehicle mode the tick follows TpmsDetailFragment's
 * current vehicle position, and in the other modes it follows a static index that taps update.
 * Taps are forwarded to the registered TpmsAdapterCallback with the mode and adapter position.
 */
package com.privomex.jetcam2.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tpms.TpmsVehicleData;
import com.privomex.jetcam2.View.Fragment.TpmsDetailFragment;

import java.util.ArrayList;

public class TpmsListAdapter extends RecyclerView.Adapter<TpmsListAdapter.ViewHolder> {
    private String TAG = getClass().getSimpleName();
    private Context mContext;
    private int mViewType;
    private ArrayList<TpmsVehicleData> mVehicleDataList;
    private ArrayList<String> mTitleList;
    /**
     * Static, so the selection is shared by all instances and survives creating a new adapter.
     */
    private static int mOtherCurrentSelect;

    public TpmsListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Unchecked casts: the list's element type must match the mode. RecyclerView is not notified
     * here, so the caller has to trigger a refresh.
     */
    public void updateListAndType(int type, ArrayList<?> list) {
        mViewType = type;
        if (type == TpmsDetailFragment.VEHICLE_LIST_TYPE) {
            mVehicleDataList = (ArrayList<TpmsVehicleData>) list;
        } else {
            mTitleList = (ArrayList<String>) list;
        }
    }

    public void setSelectPosition(int position) {
        mOtherCurrentSelect = position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_tpms_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mViewType == TpmsDetailFragment.VEHICLE_LIST_TYPE) {
            // Vehicle labels append position + 1, so the first row reads the title string followed
            // by 1.
            holder.mTextItemName.setText(mContext.getResources().getString(R.string.tpms_vehicle_list_title) + (position + 1));
            if (position == TpmsDetailFragment.getmCurrentVehiclePosition()) {
                holder.mImageIsSelect.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so item names stay aligned.
                holder.mImageIsSelect.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.mTextItemName.setText(mTitleList.get(position));
            if (position == mOtherCurrentSelect) {
                holder.mImageIsSelect.setVisibility(View.VISIBLE);
            } else {
                holder.mImageIsSelect.setVisibility(View.INVISIBLE);
            }
        }

        //設定每個item的左邊距
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(holder.itemView.getLayoutParams());
        // Replaces the item's layout params with a copy that has only a left margin, taken from a
        // dimension resource.
        layoutParams.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.tpms_bottom_view_list_item_margin), 0, 0, 0);
        holder.itemView.setLayoutParams(layoutParams);
        holder.mTextItemName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewType != TpmsDetailFragment.VEHICLE_LIST_TYPE) {
                    // In the non-vehicle modes the tapped row becomes the selection;
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the item is being
                    // removed.
                    mOtherCurrentSelect = holder.getAdapterPosition();
                }
                // registerCallback must have been called first; after unregisterCallback the field
                // is null.
                mTpmsAdapterCallback.onClick(mViewType, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty vehicle list still reports one row, so a single entry labelled 1 shows; for
        // example, 0 vehicles gives 1 row and 3 give 3. Any mode other than the three listed
        // reports 0.
        if (mViewType == TpmsDetailFragment.VEHICLE_LIST_TYPE) {
            if (mVehicleDataList.size() > 0) {
                return mVehicleDataList.size();
            } else {
                return mVehicleDataList.size() + 1;
            }
        } else if (mViewType == TpmsDetailFragment.SENSOR_LIST_TYPE || mViewType == TpmsDetailFragment.TIRE_SETTING_TYPE) {
            return mTitleList.size();
        }
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextItemName;
        private ImageView mImageIsSelect;

        public ViewHolder(View view) {
            super(view);
            mTextItemName = view.findViewById(R.id.text_item_name);
            mImageIsSelect = view.findViewById(R.id.image_is_select);
        }
    }

    //AdapterCallback
    public interface TpmsAdapterCallback {
        void onClick(final int type, final int position);
    }

    private TpmsAdapterCallback mTpmsAdapterCallback;

    public void registerCallback(TpmsAdapterCallback callback) {
        mTpmsAdapterCallback = callback;
    }

    public void unregisterCallback() {
        mTpmsAdapterCallback = null;
    }
}
