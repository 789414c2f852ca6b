/*
 * Finds the regular files in the download folder StorageUtil gives for filter 3 whose
 * DVRDatabaseManager type code is 2, sorts them by path in descending order and hands the list to
 * a new grid or list adapter, hiding the other view. setView must come before loadLocalPhotoWall
 * or changePreviewType, because both call into the view. Each load rescans the folder and replaces
 * mPhotoList, which redirectToAnotherActivity indexes by the clicked position.
 */
package com.privomex.jetcam2.Presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.privomex.jetcam2.Adapter.LocalPhotoWallGridAdapter;
import com.privomex.jetcam2.Adapter.LocalPhotoWallListAdapter;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.NewView.BasePresenter;
import com.privomex.jetcam2.NewView.StorageUtil;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.View.Interface.LocalPhotoWallView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presenter of LocalGalleryFragment: the photos downloaded to the phone's PHOTO folder, newest
 * name first, as a grid or a list.
 */
public class LocalPhotoWallPresenter extends BasePresenter {
    private Activity activity;
    private LocalPhotoWallView photoWallView;
    /**
     * Each load replaces this with a new list instead of clearing it.
     */
    private List<File> mPhotoList = new ArrayList<>();
    private boolean mIsGridType = true;

    public LocalPhotoWallPresenter(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setView(LocalPhotoWallView view) {
        this.photoWallView = view;
        initCfg();
    }

    public void loadLocalPhotoWall() {
        List<File> photos = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable; the null check then
        // leaves an empty photo list.
        File[] files = new File(StorageUtil.getDownloadPathByFilter(activity, 3)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && DVRDatabaseManager.getFileTypeFromName(file.getName()) == 2) {
                    photos.add(file);
                }
            }
        }
        // File compares by path, so the reverse order puts, for example, /x/b.jpg before /x/a.jpg.
        Collections.sort(photos, Collections.<File>reverseOrder());
        mPhotoList = photos;
        if (mIsGridType) {
            photoWallView.setListViewVisibility(View.GONE);
            photoWallView.setGridViewVisibility(View.VISIBLE);
            photoWallView.setGridViewAdapter(new LocalPhotoWallGridAdapter(activity, mPhotoList));
        } else {
            photoWallView.setGridViewVisibility(View.GONE);
            photoWallView.setListViewVisibility(View.VISIBLE);
            photoWallView.setListViewAdapter(new LocalPhotoWallListAdapter(activity, mPhotoList));
        }
    }

    /**
     * Swaps grid and list; the menu icon shows the layout a tap switches to.
     */
    public void changePreviewType() {
        mIsGridType = !mIsGridType;
        photoWallView.setMenuPhotoWallTypeIcon(mIsGridType ? R.drawable.ic_icon_list_view : R.drawable.ic_icon_grid_view);
        loadLocalPhotoWall();
    }

    public void redirectToAnotherActivity(Context context, Class<?> clazz, int clickPosition) {
        Intent intent = new Intent(context, clazz);
        // clickPosition must be an index into the list from the last load; LocalPhotoPbActivity
        // reads this same extra.
        intent.putExtra("curfilePath", mPhotoList.get(clickPosition).getPath());
        context.startActivity(intent);
    }
}
