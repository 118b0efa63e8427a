/*
 * ProgressDialog with a custom layout that plays a frame animation beside a message. The
 * constructor stores the message and the animation resource; onCreate inflates the layout, and
 * startLoading then applies both. Calling setMessage before creation therefore changes only the
 * stored message.
 */
package com.bellebex.main.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.R;

public class LoadingDialog extends ProgressDialog {

	private ImageView loadingImage;
	private TextView loadingText;
	private Context context;
	private int frameIndex = 0;
	private AnimationDrawable frameAnimation;
	private String message;
	private int backgroundRes;
	private String text;
	
	public LoadingDialog(Context context,String message,int backgroundRes) {
		super(context);
		this.context = context;
		this.message = message;
		this.backgroundRes = backgroundRes;
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		startLoading();
	}

	private void startLoading() {
		loadingImage.setBackgroundResource(backgroundRes);
		// backgroundRes must be an animation-list drawable, or this cast throws a
		// ClassCastException.
		frameAnimation = (AnimationDrawable) loadingImage.getBackground();    
        // Starting the animation is posted to the view's queue so it runs after onCreate, once the
        // view is attached; calling start directly here may not animate.
        loadingImage.post(new Runnable() {
            @Override
            public void run() {
                frameAnimation.start();
            }
        });
		loadingText.setText(message);
	}

	public void setMessage(String message) {
		this.message = message;
		// Before onCreate the TextView is null, so only the field is updated, and startLoading
		// applies it later.
		if (loadingText != null) {
			loadingText.setText(message);
		}
	}

	private void initViews() {
		setContentView(R.layout.progress_dialog);
		loadingText = (TextView) findViewById(R.id.loadingTv);
		loadingImage = (ImageView) findViewById(R.id.loadingIv);
	}
}
