/*
 * Pages the images of one card, building one full-size ImageView per path up front and keeping
 * them all for the adapter's lifetime. Every image is loaded through the Picasso instance that
 * PicassoAgent binds to the Couchbase database. Tapping a page opens FullScreenViewer at that page
 * with the same paths and card id. Pages are added to the container on demand and are never
 * removed.
 */
package com.bellebex.main.topic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bellebex.main.picture.FullScreenViewer;
import com.couchbase.lite.Database;
import com.squareup.picasso.Picasso;

import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.PicassoAgent;

import java.util.ArrayList;
import java.util.List;

public class TopicImagesAdapter extends PagerAdapter {

	private static String TAG = "TopicImagesAdapter";
	private List<View> images;
	private Picasso picasso;
	private Database allDatabase;

	public TopicImagesAdapter(final Context context, final String cardid, final List<String> imagePaths) {
		allDatabase = CouchbaseManager.getInstance(context).getAllHello();
		PicassoAgent agent = PicassoAgent.getInstance(context, allDatabase);
		this.picasso = agent.getPicasso();
		images = new ArrayList<View>();

		// Each image is loaded by its index from the card's "cardimage<i>.jpg" attachment, not
		// from the path string. The paths are only handed on to the full-screen viewer.
		for (int i = 0, size = imagePaths.size(); i < size; i++) {
			// pos holds a copy of i so that each click listener keeps its own page index.
			final int pos = i;
			ImageView view = new ImageView(context);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(lp);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			picasso.load("cbl_att://" + cardid + "/cardimage" + i + ".jpg").into(view);
			images.add(view);
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					// This cast needs imagePaths to be an ArrayList; any other List type makes the
					// click throw.
					intent.putStringArrayListExtra("paths", (ArrayList<String>) imagePaths);
					intent.putExtra("currentItem", pos);
					intent.putExtra("cardId", cardid);
					intent.setClass(context, FullScreenViewer.class);
					context.startActivity(intent);
				}
			});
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
			// position % size maps a pager position onto the cached views. For example, with 3
			// images position 4 gives index 1. destroyItem removes nothing, so each view stays
			// cached and can be returned again.
			container.addView(images.get(position % images.size()), 0);
		} catch (Exception e) {
		}

		return images.get(position % images.size());
	}

}
