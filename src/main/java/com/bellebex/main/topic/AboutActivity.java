/*
 * Shows a static about screen: onCreate hides the window title, inflates activity_about, hides the
 * shared header's publish button, sets the header title and makes the cancel view close the
 * screen.
 */
package com.bellebex.main.topic;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bellebex.main.R;
import com.bellebex.main.base.BaseActivity;

import info.calraro.MyApp;

public class AboutActivity extends BaseActivity {

    private View mBack;
    private TextView mPublish;
    private TextView mTitle;
    private MyApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);

        mBack = findViewById(R.id.table_layout_cancel);
        mPublish = (TextView)findViewById(R.id.table_layout_publish);
        mPublish.setVisibility(View.GONE);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitle = (TextView)findViewById(R.id.table_layout_title);
        mTitle.setText("关于邻感");

        app = (MyApp)getApplication();
    }
}
