/*
 * Shows a settings screen whose back and exit buttons close it and whose logout button clears the
 * application's credentials and announces a LogoutEvent on the shared Otto bus. onCreate builds
 * the layout, looks up the views in initViews, wires them in setupViews and registers the activity
 * on the bus, and onClick dispatches on the clicked view's id. The later lifecycle callbacks only
 * log, except onDestroy, which also unregisters from the bus.
 */
package com.bellebex.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.base.BaseActivity;

import info.calraro.MyApp;
import info.calraro.modules.OttoBus;

/**
 * 设置
 */
@Deprecated
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag passed to Logger.log by onResume, onPause, onStop and onDestroy.
     */
    private static final String TAG = "SettingActivity";
    private ImageView backImage;
    private TextView titleText;
    private Button exitButton;
    private Button logoutButton;
    private Button aboutButton;
    private MyApp app;
    private com.squareup.otto.Bus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        // initViews fills the fields that setupViews dereferences, so swapping these two calls
        // would throw a NullPointerException.
        initViews();
        setupViews();
        // app and eventBus are read only in onClick and onDestroy, which run after onCreate
        // returns.
        app = (MyApp) getApplication();
        eventBus = OttoBus.getInstance().getOttoBus();
        // The same object passed here is passed to eventBus.unregister in onDestroy; keep the two calls
        // paired if either moves.
        eventBus.register(this);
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
        // All four views send their clicks here, and the case is picked by the id each view has in
        // activity_setting, so renaming an id in the layout means changing it here too.
        switch (v.getId()) {
            case R.id.table_layout_back:
                finish();
                break;
            case R.id.user_logout:
                Toast.makeText(getApplicationContext(), "退出当前用户", Toast.LENGTH_LONG).show();
                // Order is fixed here: app.clearCredentials() runs first, then the LogoutEvent goes to
                // the bus, and finish() comes last.
                app.clearCredentials();
                eventBus.post(new info.calraro.service.database.event.LogoutEvent());
                finish();
                break;
            case R.id.app_exist:
                // Apart from the toast, exit does the same as the back arrow: it only closes this
                // screen.
                Toast.makeText(getApplicationContext(), "退出APP", Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(TAG,"QRT:onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(TAG,"QRT:onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log(TAG,"QRT:onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG,"QRT:onDestroy");
        // Mirrors eventBus.register(this) in onCreate, so the bus drops no reference to this activity any
        // later than its destruction.
        eventBus.unregister(this);
    }
}
