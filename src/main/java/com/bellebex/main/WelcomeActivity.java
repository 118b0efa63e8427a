/*
 * Shows a splash screen, then after splashDelay milliseconds starts the next screen and finishes
 * itself. The choice depends on the "firststart" flag in the "first" preferences (true when
 * absent), the card state from CacheUtils and the user state from MyApp. On a first start, card
 * state 1 always leads to EditBusinessCardActivity; otherwise guests go to MainActivity and
 * everyone else to LoginActivity. Later starts go to MainActivity only for card state 2.
 */
package com.bellebex.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.bellebex.main.personal.EditBusinessCardActivity;
import com.bellebex.main.util.CacheUtils;

import info.calraro.MyApp;

public class WelcomeActivity extends Activity { 

	private final int splashDelay = 2000;
	private SharedPreferences pref;
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		//去除title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_welcome);

		pref = getSharedPreferences("first", 0);
		navigateAfterSplash();
	}

	@Override
	protected void onDestroy() {
		// Removes the pending delayed navigation, so no screen is started after this activity is
		// gone, for example when the user backs out during the splash.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	//启动定时器，经过splashDelay跳转页面
	private void navigateAfterSplash() {
		handler.postDelayed(new Runnable() {
			public void run() {				
				// A missing key reads as true, so an install that never stored the flag takes this
				// branch.
				if(pref.getBoolean("firststart", true)){
					int user_card_state = CacheUtils.getUserCardState(WelcomeActivity.this);
					if(MyApp.UserState.USER_TRAVEL == MyApp.getUserState()){
						/**
						 * 游客状态，跳转到首页
						 */
						Intent login = new Intent();
						if(user_card_state == 1){	//如果再编写名片，跳到编辑名片界面
							login.setClass(WelcomeActivity.this, EditBusinessCardActivity.class);
							login.putExtra("if_goto_main_activity", true); //编辑名片结束，跳转到首页
						}else{
							login.setClass(WelcomeActivity.this, MainActivity.class);
						}
						
						startActivity(login);
						WelcomeActivity.this.finish();

					}else{
						/**
						 * 非游客状态，跳转到登录界面
						 */
						Intent login = new Intent();
						if(user_card_state == 1){	//如果再编写名片，跳到编辑名片界面
							login.setClass(WelcomeActivity.this, EditBusinessCardActivity.class);
							login.putExtra("if_goto_main_activity", true);
						}else{
							login.setClass(WelcomeActivity.this, LoginActivity.class);
						}
						
						startActivity(login);
						WelcomeActivity.this.finish();
					}
				}else{
					Intent intent = new Intent();
					// On later starts the user state is not checked, so card state 0 or 1 both
					// lead to the card editor.
					int user_card_state = CacheUtils.getUserCardState(WelcomeActivity.this);
					Log.d("WelcomeActivity","----"+user_card_state+"----");
					//名片状态为2时进入首页，否则先编辑名片
					if(user_card_state == 2){
						intent.setClass(WelcomeActivity.this, MainActivity.class);
					}else{
						intent.setClass(WelcomeActivity.this, EditBusinessCardActivity.class);
						intent.putExtra("if_goto_main_activity", true);
					}
					startActivity(intent);
					WelcomeActivity.this.finish();
				}
			}
		}, splashDelay);
	}

}
