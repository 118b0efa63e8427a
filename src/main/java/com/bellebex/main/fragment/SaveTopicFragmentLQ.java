/*
 * Shows the user's saved items as a list that follows its database query, and lets the user open a
 * drawer menu or a publish popup. onCreateView gets the database from CouchbaseManager, builds a
 * query with ActionCheckitStore.querySaveCheckit, turns it into a Couchbase Lite LiveQuery and
 * hands it to CardListAdapter3, which feeds the ListView. onDestroyView calls the adapter's
 * stopLiveQuery to stop that query. Both publish popups dim the activity window to alpha 0.4 while
 * shown and set it back to 1 when dismissed, and each option starts one posting activity. onResume
 * and onPause mark the start and end of the page for analytics.
 */
package com.bellebex.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellebex.main.MainActivity;
import com.bellebex.main.R;
import com.bellebex.main.action.ActionCheckitStore;
import com.bellebex.main.adapter.CardListAdapter3;
import com.bellebex.main.base.BaseFragment;
import com.bellebex.main.dialog.LoadingDialog;
import com.bellebex.main.posting.PostAskActivity;
import com.bellebex.main.posting.PostHuodongActivity;
import com.bellebex.main.posting.PostMessageActivity;
import com.bellebex.main.posting.PostProjectActivity;
import com.couchbase.lite.Database;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.umeng.analytics.MobclickAgent;

import info.calraro.MyApp;
import info.calraro.modules.CouchbaseManager;

/**
 * 这里是LiveQuery模式的展示列表
 */
public class SaveTopicFragmentLQ extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "SaveTopicFragmentLQ" ;
	/**
	 * Database returned by CouchbaseManager.getAllHello; it is the source of the saved-items query
	 * built in onCreateView.
	 */
	private Database allDatabase ;
	private MyApp app ;
	
	private LoadingDialog dialog ;
	
	private View mMenu ;
	private TextView mTitle ;
	private ImageView mSearch ;
	
	/**
	 * Created in onCreateView; onResume and onDestroyView both use it, so they depend on
	 * onCreateView having run first.
	 */
	private CardListAdapter3 mAdapter ;
	private ListView mListview ;
	
	/**
	 * Only initPopuWindow uses this; it creates it on first use and reuses it after that, and
	 * PopupWindows never touches it.
	 */
	private PopupWindow  popupWindow ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// With a null parent, the root's XML layout params are not resolved against the container.
		View layout = inflater.inflate(R.layout.menu_activity_save_topic  ,null);
		dialog = new LoadingDialog(getActivity(), "正在加载中",R.anim.frame2) ;
		dialog.show() ;
		
		app = (MyApp)getActivity().getApplication() ;  
		// Must be set before the query is built below, because the query reads from this database.
		allDatabase = CouchbaseManager.getInstance(app).getAllHello() ;
		
		// findId has to run before initView, which dereferences mTitle and mMenu.
		findId(layout) ;
		initView() ;
		
		Query query = ActionCheckitStore.querySaveCheckit(allDatabase) ; //初始化数据
		// A LiveQuery re-runs when the database changes, so the list can update without reloading
		// the fragment.
		LiveQuery liveQuery = query.toLiveQuery(); 
		mAdapter = new CardListAdapter3(getActivity(), liveQuery) ;
		mListview.setAdapter(mAdapter) ;
		
		// Dismissed in the same synchronous call that showed it, so the dialog only spans the
		// setup above.
		dialog.dismiss() ;
		return layout ;
	}
	
	
	@Override
	public void setInitialSavedState(Fragment.SavedState state) {
		super.setInitialSavedState(state);
	}
	private void findId(View view) { 
		mMenu = view.findViewById(R.id.table_layout_menu) ;
		
		mSearch = (ImageView) view.findViewById(R.id.table_layout_search) ;
		mTitle = (TextView) view.findViewById(R.id.table_layout_title) ;
		mListview = (ListView) view.findViewById(R.id.near_topic_listview) ;
	}
	
	/**
	 * Only the menu view is registered here, so the menu case in onClick can fire from this
	 * method's wiring.
	 */
	private void initView() {
		
		mTitle.setText("收藏夹");
		mMenu.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.table_layout_menu:		//我的菜单
			// Uses the static drawerLayout on MainActivity as a toggle: an open start drawer is
			// closed, a closed one is opened.
			if(MainActivity.drawerLayout.isDrawerOpen(Gravity.START)){
				//关闭左菜单
				MainActivity.drawerLayout.closeDrawer(Gravity.START) ;
			}
			else{
				//打开左菜单
				MainActivity.drawerLayout.openDrawer(Gravity.START) ;
			}
			break;
		case R.id.near_topic_add: 
			// The PopupWindows constructor shows the popup itself, so the new instance does not
			// need to be kept.
			new PopupWindows(getActivity(), v);
			break ;
		default:
			break;
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Creates popupWindow with the publish layout on the first call and reuses it afterwards. It
	 * dims the activity and shows the popup at the bottom centre of the parent's parent. It also
	 * attaches posting listeners to four TextViews in popupWindow_view and restores the window's
	 * opacity on dismiss.
	 */
	private void initPopuWindow(Context context,View parent) {
		View popupWindow_view = View.inflate(context, R.layout.activity_publish, null);
 
		if (popupWindow==null) {
			LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
			View mView;
			mView = mLayoutInflater.inflate(R.layout.activity_publish, null);

			popupWindow = new PopupWindow(mView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		ColorDrawable dw = new ColorDrawable(00000000);
		popupWindow.setBackgroundDrawable(dw);
		
 
		// Declared final so the dismiss listener below can capture the same window and reset its
		// alpha.
		final Window window = getActivity().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// An alpha of 0.4 dims the whole activity window behind the popup; the dismiss listener
		// sets it back to 1f.
		params.alpha = 0.4f;
		window.setAttributes(params);//activity透明度
 
		// 设置弹出窗体可点击
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// parent.getParent() must be a View; the cast fails if it is not.
		popupWindow.showAtLocation(((View)parent.getParent()), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);	
		// 发布 活动,活动，工具分享，求助	
		TextView tv_house = (TextView)popupWindow_view.findViewById(R.id.tv_post_activity);
		tv_house.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),PostHuodongActivity.class);
				startActivity(intent);
				// The host activity is finished after the new one starts, so Back does not return
				// to this screen.
				getActivity().finish();
			}
		});
		// 发布 项目
		TextView tv_project = (TextView)popupWindow_view.findViewById(R.id.tv_post_project);
		tv_project.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),PostProjectActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		});
		// 发布 分享
		TextView tv_share = (TextView)popupWindow_view.findViewById(R.id.tv_post_message);
		tv_share.setOnClickListener(new OnClickListener() {
 
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),PostMessageActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		});
		// 发布 求助
		TextView tv_work = (TextView)popupWindow_view.findViewById(R.id.tv_post_ask);	
		tv_work.setOnClickListener(new OnClickListener() {
	 
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),PostAskActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		});
 
		popupWindow.update();
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = window.getAttributes();
				params.alpha = 1f;
				window.setAttributes(params);//设置activity透明度
			}
		});
	}
	
	/**
	 * Full-screen publish popup that builds, animates and shows itself in its constructor. As an
	 * inner class, it calls the fragment's getActivity and startActivity directly.
	 */
	public class PopupWindows extends PopupWindow {
        
        public PopupWindows(Context mContext, View parent) {
            
            View view = View.inflate(mContext, R.layout.activity_publish, null);
            // A colour of 0 is fully transparent, and a background drawable lets outside touches
            // reach the dismiss logic.
            setBackgroundDrawable(new ColorDrawable(0));
            // The whole view fades in, while ll_popup also slides up with its own animation below.
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
            // 发布 活动,活动，工具分享，求助
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            
            // A tap on the root layout, around the option panel, closes the popup.
            RelativeLayout rl_activity_publish = (RelativeLayout) view.findViewById(R.id.activity_publish_rl);
            rl_activity_publish.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2)
            );
            
            
            setWidth(LayoutParams.FILL_PARENT);
            setHeight(LayoutParams.FILL_PARENT);	
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            // 显示窗口
            showAtLocation(((View)parent.getParent()), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
            setWidth(LayoutParams.FILL_PARENT);
            setHeight(LayoutParams.FILL_PARENT);
            update();

            // The window is dimmed to 0.4 while the popup is up; the dismiss listener below resets
            // it to 1f.
            final Window window = getActivity().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 0.4f;
            window.setAttributes(params);//activity透明度
            
            //设置pupwindow已消失
            setOnDismissListener(new OnDismissListener() {
    			@Override
    			public void onDismiss() {
    				WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
    				params.alpha = 1f;
    				getActivity().getWindow().setAttributes(params);//设置activity透明度
    			}
    		});    
            // Each option starts its posting activity and then dismisses the popup, which restores
            // opacity; unlike initPopuWindow, the host activity is not finished.
            TextView tv_activity = (TextView)view.findViewById(R.id.tv_post_activity);	
            tv_activity.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent  intent = new Intent(getActivity(), PostHuodongActivity.class);
					startActivity(intent);	
					dismiss();
				}
			});
            TextView tv_project = (TextView)view.findViewById(R.id.tv_post_project);	
            tv_project.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent  intent = new Intent(getActivity(), PostProjectActivity.class);
					startActivity(intent);	
					dismiss();
				}
			});
            TextView tv_msg = (TextView)view.findViewById(R.id.tv_post_message);	
            tv_msg.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent  intent = new Intent(getActivity(), PostMessageActivity.class);
					startActivity(intent);	
					dismiss();
				}
			});
            TextView tv_ask = (TextView)view.findViewById(R.id.tv_post_ask);	
            tv_ask.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent  intent = new Intent(getActivity(), PostAskActivity.class);
					startActivity(intent);	
					dismiss();
				}
			});
           
            // The cancel image only dismisses the popup, and that triggers the opacity reset.
            ImageView imageView = (ImageView)view.findViewById(R.id.tv_cancel);
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	
					dismiss();
                }
            });
        }
	}
	@Override
	public void onResume() {
		super.onResume();
		// Asks the list to redraw with the adapter's current data when the page returns to the
		// foreground.
		mAdapter.notifyDataSetChanged() ;
		// Pairs with onPageEnd in onPause under the same page name, so each visit is counted as
		// one page view.
		MobclickAgent.onPageStart("SaveTopicFragmentLQ"); //统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SaveTopicFragmentLQ");
	}

	@Override
	public void onDestroyView() {
		// Stops the live query before the view is torn down, so it does not keep running for a
		// list that no longer exists.
		mAdapter.stopLiveQuery() ;
		super.onDestroyView();
	}
}
