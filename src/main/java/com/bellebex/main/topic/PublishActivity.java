/*
 * Lets the user choose which kind of post to create: four views each open a different posting
 * screen. The chooser closes after the choice, so Back from the posting screen does not return
 * here.
 */
package com.bellebex.main.topic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.bellebex.main.R;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.posting.PostAskActivity;
import com.bellebex.main.posting.PostHuodongActivity;
import com.bellebex.main.posting.PostMessageActivity;
import com.bellebex.main.posting.PostProjectActivity;

public class PublishActivity extends BaseActivity implements OnClickListener {
	
	private static final String TAG = "PublishActivity";

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_publish);
		initView();
		
	}
	
	private void initView(){
		findViewById(R.id.tv_post_activity).setOnClickListener(this);
		findViewById(R.id.tv_post_project).setOnClickListener(this);
		findViewById(R.id.tv_post_message).setOnClickListener(this);
		findViewById(R.id.tv_post_ask).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The same empty intent is targeted by whichever case matches; clicks from any other view
		// do nothing and leave the chooser open.
		Intent intent = new Intent();
		switch (v.getId()) {

		case R.id.tv_post_message:
			intent.setClass(this, PostMessageActivity.class);
			startActivity(intent);
			// finish() follows startActivity so this chooser is removed from the back stack once a
			// posting screen opens.
			finish();
			break;
		case R.id.tv_post_project:
			intent.setClass(this, PostProjectActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tv_post_activity:
			intent.setClass(this, PostHuodongActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tv_post_ask:
			intent.setClass(this, PostAskActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		} 
	}

}
