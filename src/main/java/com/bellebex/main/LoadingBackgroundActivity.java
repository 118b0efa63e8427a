/*
 * Plays a frame animation as a loading screen while waiting for a string notification from the
 * application object. When PULL_FINISHED_FROM_SYNC_GATEWAY arrives, it opens MainActivity with
 * if_goto_main_activity set to true and closes itself. onCreate registers the activity through
 * addObserver2, so update can be called with any data. Every value is logged, but only that exact
 * string changes screens.
 */
package com.bellebex.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import info.calraro.MyApp;
import info.calraro.hash.ChangeListener;
import info.calraro.hash.Subscribable;

public class LoadingBackgroundActivity extends Activity implements
        ChangeListener {
    private MyApp app;
    private static final String TAG = "LoadingBackgroundActivity";
    // 定义图片对象
    private ImageView loadingImage;
    private AnimationDrawable frameAnimation;// 定义帧动画
    private AnimationDrawable animationHolder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_bg);
        app = (MyApp) LoadingBackgroundActivity.this.getApplication();
        app.addObserver2(this);

        // 完成对象与图片的关联
        loadingImage = (ImageView) findViewById(R.id.imageView);
        frameAnimation = (AnimationDrawable) this.getResources().getDrawable(
                    R.drawable.loding_frame);
        loadingImage.setBackgroundDrawable(frameAnimation);

        // start is called only when the drawable loaded and is not already running. The frame
        // duration and frame count are read only to be logged.
        if (frameAnimation != null && !frameAnimation.isRunning()) {
            frameAnimation.start();// 开始播放帧动画
            // 序号为5的帧的持续时间
            int duration = frameAnimation.getDuration(5);
            Log.i("main", "index 为5的帧持续时间为：" + duration + "毫秒");
            int num = frameAnimation.getNumberOfFrames();
            Log.i("main", "当前AnimationDrawable一共有" + num + "帧");
        }
       
    }

    @Override
    public void update(Subscribable by, Object data) {
        Logger.log(TAG, "update(" + data + ")");
        
        // The data is cast to String and compared with equals, so the text must match exactly,
        // including case.
        String update = (String) data;
        if (update.equals("PULL_FINISHED_FROM_SYNC_GATEWAY")) {
            Intent intent1 = new Intent(LoadingBackgroundActivity.this,
                    MainActivity.class);
            intent1.setClass(LoadingBackgroundActivity.this, MainActivity.class);
            intent1.putExtra("if_goto_main_activity", true);
            startActivity(intent1);
            finish();
        }    
    }
    
}
