/*
 * Full-screen pager over a card's images. It builds one fit-to-screen ImageView per path when
 * constructed and loads each from the card's numbered attachment through PicassoAgent's Picasso.
 * Tapping any image finishes the hosting activity. Like the inline adapter, it caches every view,
 * adds views on demand and never removes them.
 */
package com.bellebex.main.topic;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.couchbase.lite.Database;
import com.squareup.picasso.Picasso;

import info.calraro.modules.PicassoAgent;

import java.util.ArrayList;
import java.util.List;

public class TopicImagesFullAdapter extends PagerAdapter {

	private static String TAG = "TopicImagesAdapter";
	private List<View> images;
	private Picasso picasso;
	private Database allDatabase;

	public TopicImagesFullAdapter(final Context context, final List<String> imagePaths, String cardId) {
		PicassoAgent agent = PicassoAgent.getInstance(context, allDatabase);
		this.picasso = agent.getPicasso();
		images = new ArrayList<View>();
		int i = 0;
		// The counter i, not itemPath, picks the attachment, so the i-th path is shown as
		// cardimage<i>.jpg of the given card.
		for (String itemPath : imagePaths) {
			ImageView view = new ImageView(context);
			ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
			view.setLayoutParams(lp);
			// FIT_CENTER shows the whole image inside the page, unlike the cropped inline pager.
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			picasso.load("cbl_att://" + cardId + "/cardimage" + i + ".jpg").into(view);
			images.add(view);
			// The listener casts context to Activity, so this adapter must be created with an
			// Activity context.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Activity) context).finish();
				}
			});
			i++;
		}

	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// the view may already be attached; adding it again throws and is ignored
		try {
			// The same modulo mapping is used here; a view already attached makes addView throw,
			// and that throw is ignored.
			container.addView(images.get(position % images.size()), 0);
		} catch (Exception e) {
		}

		return images.get(position % images.size());
	}

}
