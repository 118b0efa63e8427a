/*
 * Pages a fixed list of ListViews in a ViewPager, with each view serving as its own page key.
 * After notifyDataSetChanged, pendingUpdates makes the next getCount() position queries answer
 * POSITION_NONE, so the pager rebuilds its pages.
 */
package com.bellebex.main.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class ListPagerAdapter extends PagerAdapter {
	private ArrayList<ListView> views;
	private Context context;
	private int pendingUpdates = 0;

	public ListPagerAdapter(Context context, ArrayList<ListView> views) {
		this.context = context;
		this.views = views;
	}

	@Override
	public void notifyDataSetChanged() {
		// With 3 pages, pendingUpdates becomes 3, so the next three getItemPosition calls return
		// POSITION_NONE and later calls use the default.
		pendingUpdates = getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		if (pendingUpdates > 0) {
			pendingUpdates--;
			return POSITION_NONE;
		}
		// The default reports POSITION_UNCHANGED, which keeps the page where it is.
		return super.getItemPosition(object);
	}

	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ViewPager) arg0).removeView(views.get(arg1));
	}

	@Override
	public void finishUpdate(View arg0) {

	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(View arg0, int arg1) {
		((ViewPager) arg0).addView(views.get(arg1));
		return views.get(arg1);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {

	}

}
