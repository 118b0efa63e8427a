/*
 * Shows a card's images full screen in a ViewPager with one indicator dot per image. onCreate
 * reads the image paths, the start index and the card id from the extras, and gets a Picasso
 * instance from PicassoAgent backed by a Couchbase Lite database. setupViews then builds a
 * TopicImagesFullAdapter over the paths, adds the dots, and builds one ImageView per path that
 * loads a cbl_att URL. A page listener moves the focused dot as the pager scrolls, and the pager
 * then jumps to the requested index.
 */
package com.bellebex.main.picture;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bellebex.main.Logger;
import com.bellebex.main.R;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.topic.TopicImagesFullAdapter;
import com.couchbase.lite.Database;
import com.squareup.picasso.Picasso;

import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.PicassoAgent;

import java.util.ArrayList;
import java.util.List;

public class FullScreenViewer extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "FullScreenViewer";
    private ViewPager viewPager;
    //当前图片的索引号
    int currentIndex;
    //存放图片的数组
    ArrayList<String> imagePaths;
    private ViewGroup indicatorGroup;

    private ImageView backButton;

    // 每个图片上放一个小点
    private ImageView[] focusIndicators;
    // 每个图片
    private ImageView[] cardImageViews;
    private Database database;
    private Picasso imageLoader;
    String cardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_viewer);

        // The intent must carry these extras; currentItem defaults to 0 when it is absent.
        Bundle b = this.getIntent().getExtras();
        imagePaths = b.getStringArrayList("paths");
        currentIndex = b.getInt("currentItem");
        cardId = b.getString("cardId");

        database = CouchbaseManager.getInstance(getApplication()).getAllHello();
        imageLoader = PicassoAgent.getInstance(getApplication(), database).getPicasso();

        setupViews();
    }

    private void setupViews(){
        findViewById(R.id.tv_action_bar_title).setVisibility(View.GONE);
        backButton = (ImageView) findViewById(R.id.iv_action_bar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, " --- back onClick() --- ");
                finish();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        indicatorGroup = (ViewGroup) findViewById(R.id.viewGroup);
        // The range covers the whole list, so this is a view over all of imagePaths.
        List<String> subPaths = imagePaths.subList(0, imagePaths.size());
        TopicImagesFullAdapter adapter = new TopicImagesFullAdapter(this, subPaths, cardId);

        // One dot per path; the first starts focused and the rest unfocused, and the 6 by 6 params
        // set here are replaced by the margin params passed to addView.
        focusIndicators = new ImageView[subPaths.size()];
        int indicatorSize = focusIndicators.length;
        for(int i = 0; i < indicatorSize; i++){
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(6, 6));
            focusIndicators[i] = imageView;

            if(i == 0){
                focusIndicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
            }else{
                focusIndicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.leftMargin = 5;
            params.bottomMargin = 80;
            params.rightMargin = 5;
            indicatorGroup.addView(imageView, params);
        }

        cardImageViews = new ImageView[subPaths.size()];
        int cardImageSize = subPaths.size();
        for(int i = 0; i < cardImageSize; i ++){
            ImageView imageView = new ImageView(this);
            cardImageViews[i] = imageView;
            imageView.setLayoutParams(new ViewPager.LayoutParams());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageLoader.load("cbl_att://" + cardId +"/cardimage"+i+".jpg").into(imageView);
        }

        // 设置数据
        viewPager.setAdapter(adapter);

        //为viewPager设置监听器。
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                //arg0表示切换后的第几个位置　从0计数
                Logger.log(TAG, "---in select ,position is：" + arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

                //arg0表示当前位置，　arg1表示当前位置偏移的百分比，　arg2表示当前偏移的像素位置
                Logger.log(TAG, "---in scroll ,position is:" + arg0);

                // arg0 is the leftmost page being shown, so during a forward drag the focus stays
                // on the current dot until the next page settles into place.
                for(int i = 0; i < focusIndicators.length; i++) {
                    if (i == arg0) {
                        focusIndicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
                    } else {
                        focusIndicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        //通过这条语句，来直接切换到当前选中的图片。
        viewPager.setCurrentItem(currentIndex);

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, " --- onTouch --- " + event);
                // Returning false lets the pager still handle the touch for swiping.
                return false;
            }
        });

        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, " --- onClick --- " + v);
            }
        });
    }

    /**
     * Finishes only when the clicked view is the pager; other ids are ignored.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.viewPager:
                //在需要的地方写下，点击事件的代码
                Log.d(TAG, "---onClick--- golable---");
                finish();
                break;

            default:
                break;
        }

    }
}
