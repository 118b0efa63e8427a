/*
 * Settings screen whose buttons route to profile editing, in-app feedback, an about page or app
 * exit, with a header button that toggles MainActivity's drawer. onCreateView inflates the layout
 * and binds the views, and initView registers this fragment as the click listener for all five
 * views. onClick then dispatches on the view id, and onResume and onPause mark the page for
 * analytics.
 */
package com.bellebex.main.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.bellebex.main.MainActivity;
import com.bellebex.main.R;
import com.bellebex.main.base.BaseFragment;
import com.bellebex.main.dialog.LoadingDialog;
import com.bellebex.main.personal.EditBusinessCardActivity;
import com.bellebex.main.topic.AboutActivity;
import com.couchbase.lite.Database;
import com.umeng.analytics.MobclickAgent;

import info.calraro.MyApp;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "SettingFragment" ;
	private Database allDatabase ;
	private MyApp app ;
	
	private LoadingDialog dialog ;
	
	private View mMenu ;
	private TextView mTitle ;
	private Button mIDEidt , mFeedback , mUserLogout, mAbout ;
	
	private PopupWindow  popupWindow ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View layout = inflater.inflate(R.layout.activity_setting  ,null);
		// The dialog is shown and dismissed within this one call, so it only covers view setup.
		dialog = new LoadingDialog(getActivity(), "正在加载中",R.anim.frame2) ;
		dialog.show() ;

		// app is kept for the exit case in onClick, which calls shutdownServices on it.
		app = (MyApp)getActivity().getApplication() ;  
		
		findId(layout) ;
		initView() ;
		
		dialog.dismiss() ;
		return layout ;
	}
	
	
	@Override
	public void setInitialSavedState(Fragment.SavedState state) {
		super.setInitialSavedState(state);
	}
	/**
	 * Must run before initView, which sets listeners on every view found here.
	 */
	private void findId(View view) { 
		mMenu = view.findViewById(R.id.table_layout_menu) ;
		mTitle = (TextView) view.findViewById(R.id.table_layout_title) ;
		mIDEidt = (Button) view.findViewById(R.id.user_edit_bid) ;
		mFeedback = (Button) view.findViewById(R.id.user_feedback) ;
		mUserLogout = (Button) view.findViewById(R.id.app_exist) ;
		mAbout = (Button) view.findViewById(R.id.app_about) ;
		
		
	}
	
	private void initView() {
		
		mTitle.setText("设置");
		mMenu.setOnClickListener(this);
		mIDEidt.setOnClickListener(this);
		mFeedback.setOnClickListener(this);
		mUserLogout.setOnClickListener(this);
		mAbout.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.table_layout_menu:		//我的菜单
			// Toggles the static drawerLayout owned by MainActivity: an open start drawer is
			// closed, otherwise it is opened.
			if(MainActivity.drawerLayout.isDrawerOpen(Gravity.START)){
				//关闭左菜单
				MainActivity.drawerLayout.closeDrawer(Gravity.START) ;
			}
			else{
				//打开左菜单
				MainActivity.drawerLayout.openDrawer(Gravity.START) ;
			}
			break;

		case R.id.user_edit_bid: {//修改info
			Intent intent = new Intent();
			// The application context is used as the package context for the explicit intent.
			intent.setClass(getActivity().getApplication(), EditBusinessCardActivity.class)  ;
			startActivity(intent);
			break ;
		}
		case R.id.user_feedback:  //反馈 
		{
			// Passes the current user id from MyApp.profileData as the feedback contact, so
			// profileData must be loaded before this click.
			FeedbackAPI.setCustomContact(MyApp.profileData.getUser_id(), false) ;
			// A non-empty returned string means the feedback screen did not open; it is shown as a
			// toast, and null or empty shows nothing.
			String error = FeedbackAPI.openFeedbackActivity(getActivity().getApplication());
			
			if (!TextUtils.isEmpty(error)) {
				Toast.makeText(getActivity().getApplication(), error, Toast.LENGTH_SHORT).show();
			} 
			break ;
		}

		case R.id.app_about: { //关于
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplication(), AboutActivity.class)  ;
			startActivity(intent);
			break ;
		}
			
		case R.id.app_exist: {  //退出 关闭服务
			// The toast uses the application context, so it can stay visible after the activity
			// finishes below.
			Toast.makeText(getActivity().getApplicationContext(), "退出APP", Toast.LENGTH_LONG).show();
			// Services are shut down before the activity is finished, so exiting stops them as
			// well as closing the screen.
			app.shutdownServices() ; 
			getActivity().finish() ;
			break ;
		}
		default:
			break;
		}
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPageEnd in onPause under the same page name so analytics can time each
		// visit.
		MobclickAgent.onPageStart("SettingFragment"); //统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SettingFragment");
	}
}
