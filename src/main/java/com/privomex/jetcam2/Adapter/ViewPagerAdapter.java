/*
 * Supplies the pages of a ViewPager from two parallel lists, one of fragments and one of titles,
 * which addFragment fills in order. switchPage4Fragment replaces the fourth entry, records a mode
 * and calls notifyDataSetChanged. The pager then asks getItemPosition about each live fragment,
 * and isRefresh uses the recorded mode to report fragments of the replaced kind as POSITION_NONE
 * so they are dropped. getItemId is based on the fragment object, so the new fragment gets a new
 * id instead of reusing the one cached under the old id.
 */
package com.privomex.jetcam2.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.privomex.jetcam2.Log.Log;
import com.privomex.jetcam2.View.Fragment.DevicesFragment;
import com.privomex.jetcam2.View.Fragment.LedFragment;
import com.privomex.jetcam2.View.Fragment.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private String TAG = this.getClass().getSimpleName();
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();
    /**
     * Mode values kept in mPage4Fragment, telling which kind of fragment sits in the fourth slot.
     */
    public static int PAGE_4_SETTING = 0;
    public static int PAGE_4_DEVICE = 1;
    public static int PAGE_4_LED = 2;

    private boolean isChangeToDeviceManager = false;

    /**
     * Mode of the fragment at index 3; starts as settings.
     */
    private int mPage4Fragment = PAGE_4_SETTING;

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
    }

    public void switchPage4Fragment(Fragment newFragment, String newTitle, int mode) {
        Log.d(TAG, "switchPage4Fragment");
        // Index 3 is the fourth page, so at least four pages must be added first or set throws
        // IndexOutOfBoundsException.
        mFragmentList.set(3, newFragment);
        mFragmentTitleList.set(3, newTitle);
        mPage4Fragment = mode;
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A new fragment object normally hashes differently, so the adapter builds a fresh tag and
        // calls getItem instead of finding the old fragment.
        return mFragmentList.get(position).hashCode();
    }

    /**
     * Decides by type, not position. In device or LED mode any SettingsFragment is stale, and in
     * settings mode any DevicesFragment or LedFragment is.
     */
    public boolean isRefresh(Object object) {

        if(mPage4Fragment == PAGE_4_DEVICE || mPage4Fragment == PAGE_4_LED) {
            //If fragment is SettingsFragment, return true
            if(object instanceof SettingsFragment)
                return true;
        }
        else{
            //If fragment is DevicesFragment or LedFragment, return true
            if(object instanceof DevicesFragment || object instanceof LedFragment)
                return true;
        }

        return false;
    }

    @Override
    public int getItemPosition(Object object) {
            Log.d(TAG, "getItemPosition, object = "+object.toString());
        if(isRefresh(object)) {
            return POSITION_NONE;
        }else {
            return POSITION_UNCHANGED;
        }
    }
}
