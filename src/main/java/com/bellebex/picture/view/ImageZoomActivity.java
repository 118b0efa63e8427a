/*
 * Pages through a list of ImageItems received in the launching intent, opening at the given
 * position, and returns the list when the exit button is pressed. The adapter shares the
 * activity's imageItems list, so removing or clearing items changes its page count. It builds one
 * ImageView per item up front and loads each image, bounded by the screen size, through
 * ImageLoader. The page-change listener tracks the current page.
 */
package com.bellebex.picture.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellebex.main.R;
import com.bellebex.picture.model.ImageItem;
import com.bellebex.picture.storage.ImageLoader;
import com.bellebex.picture.storage.IntentExtras;

import java.util.ArrayList;
import java.util.List;

public class ImageZoomActivity extends Activity {

    // 自定义图库集合
    private ArrayList<ImageItem> imageItems = new ArrayList<>();
    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;

    private int currentPosition;
    private int selectedIndex;
    private RelativeLayout rootLayout;
    private String sourceView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_zoom);
        sourceView = getIntent().getStringExtra("view");
        rootLayout = (RelativeLayout) findViewById(R.id.photo_relativeLayout);
        // Translucent black, with an alpha of 0x70 in ARGB.
        rootLayout.setBackgroundColor(0x70000000);
        // Must run before the adapter is built, since the adapter creates views only for the items
        // present at that moment.
        loadIntentData();

        Button exitBtn = (Button) findViewById(R.id.photo_bt_exit);
        exitBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                // Returns selectedIndex and the current item list under the ZoomExtras keys.
                i.putExtra(IntentExtras.ZoomExtras.DEFAULT_PICTURE_INDEX, selectedIndex);
                i.putExtra(IntentExtras.ZoomExtras.IMAGE_LIST, imageItems);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(pageChangeListener);

        pagerAdapter = new ImagePagerAdapter(imageItems);
        viewPager.setAdapter(pagerAdapter);
        // Applied after the adapter is set, so the pager has pages to move to.
        viewPager.setCurrentItem(currentPosition);
    }

    private void loadIntentData() {
        // Falls back to the first page when the extra is absent.
        currentPosition = getIntent().getIntExtra(IntentExtras.IntentKeys.CURRENT_IMAGE_POSITION, 0);
        ArrayList<ImageItem> dataList = (ArrayList<ImageItem>) getIntent().getSerializableExtra(IntentExtras.IntentKeys.IMAGE_LIST);
        if (dataList != null)
            imageItems.addAll(dataList);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageSelected(int position) {
            currentPosition = position;
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        public void onPageScrollStateChanged(int arg0) {}
    };

    private void clearImages() {
        imageItems.clear();
    }

    private void removeImageAt(int index) {
        // Indexes at or past the end are ignored; the same check guards removeViewAt and
        // destroyItem.
        if ( (index + 1) <= imageItems.size())
            imageItems.remove(index);
    }

    /**
     * Serves prebuilt views by index instead of recycling them, so every page's image starts
     * loading when the adapter is constructed.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private List<ImageItem> images = new ArrayList<>();
        private ArrayList<ImageView> imageViews = new ArrayList<>();

        public ImagePagerAdapter(List<ImageItem> dataList) {
            Log.e("dataList", dataList.toString());
            images = dataList;
            int size = dataList.size();
            for (int i = 0; i != size; ++i) {
                ImageView imageView = new ImageView(ImageZoomActivity.this);
                // Passing a null source, the item's path as the second argument and isThumbnail
                // false makes the loader decode through decodeSampledBitmap, bounded by screen
                // size and cached under the plain path.
                ImageLoader.getInstance(ImageZoomActivity.this).displayImage(imageView , null, dataList.get(i).sourcePath, false);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                imageViews.add(imageView);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as changed, so after notifyDataSetChanged the pager destroys and
            // re-instantiates all pages.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Returns the view itself as the page key, which isViewFromObject compares by
            // identity.
            ImageView imageView = imageViews.get(position);
            ((ViewPager) container).addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            if (imageViews.size() >= (position + 1))
                ((ViewPager) container).removeView(imageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public int getCount() {
            // Counts the shared item list, not imageViews; the two stay equal only while removals
            // are applied to both.
            return images.size();
        }

        public void removeViewAt(int index) {
            if ((index + 1) <= imageViews.size())
                imageViews.remove(index);
        }
    }
}
