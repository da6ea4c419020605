/*
 * Feeds a view pager one KeyFragment per KeyBean. The constructor clears the back stack, removes
 * fragments still registered under the pager's tags for these positions, and then builds every
 * page fragment up front. getItem only hands those fragments out by position, and getItemPosition
 * makes every page rebuild when the data changes.
 */
package com.velvara.technology.easyforall.Main.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvara.technology.easyforall.Main.Beans.KeyBean;
import com.velvara.technology.easyforall.Main.KeyFragment;
import com.velvara.technology.easyforall.Utils.LogUtil;

import java.util.ArrayList;

public class KeyListAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;
    private Context mContext;
    private ArrayList<KeyBean> datas=new ArrayList<>();

    public KeyListAdapter(FragmentManager fm, ArrayList<KeyBean> keyBeanList, int viewId) {
        super(fm);
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        datas=keyBeanList;
        // FragmentPagerAdapter reuses a fragment it finds under its own tag instead of calling
        // getItem, so stale pages left on this view are removed here for positions 0 to size-1.
        for(int i=0;i<keyBeanList.size();i++){
            String name = makeFragmentName(viewId, i);
            Fragment f = fm.findFragmentByTag(name);
            if(f != null) {
                // Now, not queued: the pager looks pages up by these tags as soon as it is given the adapter.
                fm.beginTransaction().remove(f).commitNowAllowingStateLoss();
            }
        }
        fragments = new ArrayList<>();
        for(int i=0;i<keyBeanList.size();i++){
            fragments.add(KeyFragment.newInstance(keyBeanList.get(i)));
        }
    }

    private static String makeFragmentName(int viewId, long id)
    {
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public Fragment getItem(int position) {
        LogUtil.d("KeyListAdapter","position: "+position);
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // This counts the caller's list, so that list must keep the size it had when the fragments
        // were built.
        return datas.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
