/*
 * A header strip whose one child, an indicator image, is laid out one third of the strip wide and
 * slid sideways by scrolling the whole strip as the linked ViewPager moves. setViewPager has to be
 * called before paging, since it installs the listener that does the scrolling and that checks the
 * matching RadioGroup button when a page is selected.
 */
package com.bellebex.main.fragment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Scroller;

public class AddressBookTab extends ViewGroup {
	private int mWidth;
	private int mHeight;
	private Scroller mScroller;
	private Context mContext;
	private ViewPager mViewPager;
	private RadioGroup mRadioGroup;
	private PageListener mPageListener = new PageListener();
	public AddressBookTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mScroller = new Scroller(mContext);
	}
	@Override
	protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
		if (getChildCount()>0) {
		    // Only child 0 is laid out, from x = -3 to a third of the width minus 3; any further
		    // children get no position.
		    getChildAt(0).layout(-3, 0, mWidth/3-3, mHeight);
		}
		
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width and height are taken straight from the measure specs and used by onLayout and the
		// page listener for the one-third step.
		mWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		mHeight = View.MeasureSpec.getSize(heightMeasureSpec);
	}

	public void setViewPager(ViewPager viewPager, RadioGroup radioGroup) {
		mViewPager = viewPager;
		mRadioGroup = radioGroup;
		mViewPager.setOnPageChangeListener(mPageListener);
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		// While the scroller is still running, each frame scrolls to its current point and
		// requests another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float offest, int arg2) {
			// slide the indicator line by a third of the width per page
			int scrollX = -(position*mWidth/3)-Math.round(offest*mWidth/3);
			scrollTo(scrollX, 0);
		}
		@Override
		public void onPageScrollStateChanged(int status) {
		}

		@Override
		public void onPageSelected(int index) {
			// The radio group needs a child at every page index; a missing child gives null here
			// and the next line throws.
			View view =mRadioGroup.getChildAt(index);
			mRadioGroup.check(view.getId());
		}
	}
}
