/*
 * Shows the same settings layout on a second screen, but here the logout button opens
 * EditBusinessCardActivity, the about button opens AboutActivity, and the exit button asks the
 * application to shut down its services before closing. onCreate sets up the views with initViews
 * first and then setupViews, and onClick dispatches on the clicked view's id.
 */
package com.bellebex.main.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.R;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.personal.EditBusinessCardActivity;
import com.bellebex.main.topic.AboutActivity;

import info.calraro.MyApp;

@Deprecated
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backImage;
    private TextView titleText;
    private Button exitButton;
    private Button logoutButton;
    private Button aboutButton;
    private MyApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        initViews();
        setupViews();
        // Cached for the exit case in onClick, which calls app.shutdownServices().
        app = (MyApp) getApplication();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        backImage = (ImageView) findViewById(R.id.table_layout_back);
        titleText = (TextView) findViewById(R.id.table_layout_title);
        exitButton = (Button) findViewById(R.id.app_exist);
        logoutButton = (Button) findViewById(R.id.user_logout);
        aboutButton = (Button) findViewById(R.id.app_about);
    }

    /**
     * 对控件View进行一些设定
     */
    private void setupViews() {
        backImage.setVisibility(View.VISIBLE);
        titleText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        titleText.setText("设置");
        backImage.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only back and exit close this screen; the logout and about cases start another activity
        // on top of it.
        switch(v.getId()){
            case R.id.table_layout_back:
                finish();
                break;
            case R.id.user_logout:
                // Explicit intent by class; this screen is not finished, so pressing back in the
                // card editor returns here.
                Intent in = new Intent();
                in.setClass(this, EditBusinessCardActivity.class);
                startActivity(in);
                break;
            case R.id.app_exist://退出app
                Toast.makeText(getApplicationContext(), "退出APP", Toast.LENGTH_LONG).show();
                // app.shutdownServices() is called before finish(), so the exit request is made while this
                // activity is still running.
                app.shutdownServices();
                finish();
                break;
            case R.id.app_about://关于名片
                Intent about = new Intent();
                about.setClass(this, AboutActivity.class);
                startActivity(about);
                break;
        }
    }

}
