/*
 * Draws one dot per ViewPager page in a given LinearLayout. As the pager's page listener, it
 * highlights the dot for the selected page and tells each page's fragment whether it is now shown.
 * Fragments are looked up by the tag the support FragmentPagerAdapter assigns to them. Those
 * implementing OnPageSelectedListener get true for the selected page and false for every other
 * page.
 */
package com.velvara.technology.easyforall.Widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvara.technology.easyforall.Main.Interfaces.OnPageSelectedListener;
import com.velvara.technology.easyforall.R;
import com.velvara.technology.easyforall.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerIndicator implements ViewPager.OnPageChangeListener{
	private static final String TAG = "ViewPagerIndicator";
	/**
	 * Special position passed to onPageSelected. It marks every page's fragment as not selected
	 * and leaves the dots unchanged.
	 */
	public static final int DISCONNECT_ALL = -2;
	private ViewPager viewPager;
	private List<ImageView> dotViewLists = new ArrayList<>();
	private Context context;
	private int imageSize = 50;
	private int size;
	private LinearLayout dotLayout;

	/**
	 * Appends count dots to dotLayout with the first one highlighted, so page 0 shows as selected
	 * before any page change. Existing views in the layout are kept.
	 */
	public ViewPagerIndicator(Context context, ViewPager viewPager, LinearLayout dotLayout, int count){
		this.context = context;
		this.viewPager = viewPager;
		this.dotLayout = dotLayout;
		this.size = count;
		dotViewLists .clear();
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			params.leftMargin = 10;
			params.rightMargin = 10;
			params.gravity = Gravity.CENTER;
			if (i == 0) {
				dot.setImageResource(R.drawable.common_softkey_slider_h);
			} else {
				dot.setImageResource(R.drawable.common_softkey_slider_n);
			}
			dotLayout.addView(dot, params);
			dotViewLists.add(dot);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		LogUtil.d(TAG, "onPageSelected: " + position);
		if(position == DISCONNECT_ALL){
			for (int i = 0; i < size; i++) {
				String name = makeFragmentName(viewPager.getId(), i);
				Fragment f = ((FragmentActivity)context).getSupportFragmentManager()
						.findFragmentByTag(name);
				if(f != null && f instanceof OnPageSelectedListener){
					((OnPageSelectedListener)f).onPageSelected(false);
				}
			}
		}else{
			for (int i = 0; i < size; i++) {
				// position % size maps positions past the page count back onto a dot. For example,
				// with size 3, position 4 selects dot 1.
				if (position % size != i) {
					dotViewLists.get(i).setImageResource(R.drawable.common_softkey_slider_n);
					String name = makeFragmentName(viewPager.getId(), i);
					Fragment f = ((FragmentActivity)context).getSupportFragmentManager()
							.findFragmentByTag(name);
					if(f != null && f instanceof OnPageSelectedListener){
						((OnPageSelectedListener)f).onPageSelected(false);
					}
				}
			}
			// The size check keeps position % size from dividing by zero when there are no pages.
			if(size > 0 && dotViewLists != null) {
				dotViewLists.get(position % size).setImageResource(R.drawable.common_softkey_slider_h);
				String name = makeFragmentName(viewPager.getId(), position % size);
				Fragment f = ((FragmentActivity) context).getSupportFragmentManager()
						.findFragmentByTag(name);
				if (f != null && f instanceof OnPageSelectedListener) {
					((OnPageSelectedListener) f).onPageSelected(true);
				}
			}
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Rebuilds the tag under which FragmentPagerAdapter stores a page's fragment. For example,
	 * page 2 gives android:switcher:<viewId>:2.
	 */
	private String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}
}
