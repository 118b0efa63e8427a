/*
 * Pages a fixed list of ImageViews in a ViewPager. It adds the view for a position when its page
 * is created and removes it when the page is destroyed, and each view serves as its own page key.
 */
package com.bellebex.main.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class ImageListPagerAdapter extends PagerAdapter {

	private List<ImageView> images;

	private Context context;

	public ImageListPagerAdapter(Context context, List<ImageView> images) {
		this.images = images;
		this.context = context;
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ViewPager) arg0).removeView(images.get(arg1));
	}

	@Override
	public void finishUpdate(View arg0) {

	}

	@Override
	public int getCount() {
		return images.size();
	}
	
	@Override
	public Object instantiateItem(View arg0, int arg1) {
		((ViewPager) arg0).addView(images.get(arg1));
		// Returning the view itself as the key lets isViewFromObject match by identity. An
		// ImageView can have only one parent, so each one may appear in images only once.
		return images.get(arg1);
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
