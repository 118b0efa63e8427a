/*
 * Shows a swipeable set of full-screen images as the app's guide pages, then opens
 * RegisterActivity. onCreate builds one ImageView per drawable id, hands the list to
 * ImageListPagerAdapter and listens for page selection. Selecting the last page schedules a switch
 * to registration 2 seconds later on a shared Handler. onDestroy clears that Handler, so no start
 * fires after the activity is gone.
 */
package com.bellebex.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.bellebex.main.adapter.ImageListPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * APP引导页
 */
public class GuideActivity extends Activity {

	private ViewPager viewPager;
	/**
	 * The page count comes from this array. Its last index decides when the jump to registration
	 * is scheduled.
	 */
	private int[] imageResources = { R.drawable.ic_launcher,
			R.drawable.ic_launcher, R.drawable.ic_launcher };
	private List<ImageView> imageViews;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_guide);
		viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		imageViews = new ArrayList<ImageView>();
		for (int i = 0; i < imageResources.length; i++) {
			ImageView imageView = new ImageView(this);
			// setContentView：代表该Activity包含的View
			// LayoutParams：代表组件在所处Layout中的位置
			imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			imageView.getScaleType();
			// 设置ImageView以FIT_XY的方式缩放显示图片
			imageView.setScaleType(ScaleType.FIT_XY);
			// 设置ImageView显示的图片
			imageView.setImageResource(imageResources[i]);
			imageViews.add(imageView);
		}
		ImageListPagerAdapter adapter = new ImageListPagerAdapter(this,
				imageViews);
		viewPager.setAdapter(adapter);
		// 设置监听，翻到最后一页时跳转到注册页
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Every selection first clears pending posts, so only the newest selection can have a
			// jump waiting. With three images, reaching page 2 and going back to page 1 within 2 s
			// leaves nothing scheduled.
			@Override
			public void onPageSelected(int arg0) {
				// 最后一页，延迟2秒跳转
				handler.removeCallbacksAndMessages(null);
				if (arg0 == imageViews.size() - 1) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent();
							intent.setClass(GuideActivity.this,
									RegisterActivity.class);
							startActivity(intent);
							GuideActivity.this.finish();
						}
					}, 2000);
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
