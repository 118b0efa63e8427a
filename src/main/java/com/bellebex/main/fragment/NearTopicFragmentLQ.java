/*
 * Shows a pull-to-refresh list of card documents from the local Couchbase Lite database.
 * CardDocumentStore.queryCards is wrapped in a LiveQuery that NearTopicAdapter owns. The adapter
 * is built in onCreateView and rebuilt on every onStart, and each rebuild stops the previous live
 * query first. onDestroyView stops the last one. Pulling down asks the app to send a nearby-card
 * request. The add button opens a full-screen PopupWindows panel, which dims the activity window
 * to 0.4 alpha, offers four posting screens, and restores full alpha when dismissed.
 */
package com.bellebex.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellebex.main.MainActivity;
import com.bellebex.main.R;
import com.bellebex.main.adapter.NearTopicAdapter;
import com.bellebex.main.action.CardDocumentStore;
import com.bellebex.main.base.BaseFragment;
import com.bellebex.main.dialog.LoadingDialog;
import com.bellebex.main.posting.PostAskActivity;
import com.bellebex.main.posting.PostHuodongActivity;
import com.bellebex.main.posting.PostMessageActivity;
import com.bellebex.main.posting.PostProjectActivity;
import com.bellebex.main.pull.library.PullToRefreshBase;
import com.bellebex.main.pull.library.PullToRefreshBase.Mode;
import com.bellebex.main.pull.library.PullToRefreshBase.OnRefreshListener;
import com.bellebex.main.pull.library.PullToRefreshListView;
import com.couchbase.lite.Database;
import com.couchbase.lite.LiveQuery;
import com.umeng.analytics.MobclickAgent;

import info.calraro.MyApp;
import info.calraro.modules.CouchbaseManager;

public class NearTopicFragmentLQ extends BaseFragment implements View.OnClickListener {

	private View 					mMenu;
	private ImageView 				mSearch;
	private TextView  				mTitle;
	private PullToRefreshListView  	mListview;
	private ImageView 				mTop;
	
	private MyApp app;
	private Database allDatabase;
	private NearTopicAdapter mAdapter;
	private static final String TAG = "NearTopicFragmentLQ";
	private LoadingDialog 			dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater,container, savedInstanceState);
		// Inflated with a null parent; the fragment framework attaches the returned view.
		View fragment = inflater.inflate(R.layout.menu_activity_near_topic,null);
		
		// Shown and dismissed within the same main-thread call, so it covers only the synchronous
		// setup.
		dialog = new LoadingDialog(getActivity(), "正在加载中", R.anim.frame2);
		dialog.show();
		
		app = (MyApp)getActivity().getApplication();
		allDatabase = CouchbaseManager.getInstance(app).getAllHello();
		
		// findId must run before initView, because initView uses mTop, which findId assigns.
		findId(fragment);
		initView();
		
		// onStart also calls refreshData after this, so on first display the adapter is built
		// twice; the stop inside refreshData leaves only the newest live query running.
		refreshData();
		dialog.dismiss();
		return fragment;
	}

	/**
	 * Any running live query of the current adapter is stopped before replacement; mAdapter is
	 * null on the first call.
	 */
	private void refreshData() {
		if (mAdapter != null) {
			mAdapter.stopLiveQuery();
		}
		LiveQuery lq = CardDocumentStore.queryCards(allDatabase, null).toLiveQuery();
		mAdapter = new NearTopicAdapter(getActivity(), lq);
		mListview.setAdapter(mAdapter);
	}
	
	@Override
	public void setInitialSavedState(Fragment.SavedState state) {
		super.setInitialSavedState(state);
	}

	private void findId(View view) {
		mMenu 	  = view.findViewById(R.id.table_layout_menu);
		mSearch   = (ImageView)view.findViewById(R.id.table_layout_search);
		mTitle	  = (TextView)view.findViewById(R.id.table_layout_title);
		mListview = (PullToRefreshListView)view.findViewById(R.id.near_topic_listview);
		mListview.setPullToRefreshOverScrollEnabled(true);
		// Refresh is triggered only by pulling down from the top of the list.
		mListview.setMode(Mode.PULL_FROM_START);
		mListview.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// Do work to refresh the list here.
				app.sendComingNearbyCard();
				// The card request is sent without waiting, so the indicator hides at once.
				mListview.onRefreshComplete();
			}
		});
		
		mTop = (ImageView)view.findViewById(R.id.near_topic_add);
	}

	private void initView() {
		
		// Only mTop is registered with this click listener here, so onClick receives
		// near_topic_add from this fragment's own wiring.
		mTop.setOnClickListener(this);
	}
	
	/**
	 * Gets whether the ListView is reach to the top or not.
	 * 
	 * @return true, if it is reach top edge, otherwise false.
	 */
	public boolean isListViewReachTopEdge(final ListView listview) {
		boolean result = false;
		if (listview.getFirstVisiblePosition() == 0) {
			final View topChildView = listview.getChildAt(0);
			result = (topChildView.getTop() == 0);
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.table_layout_menu:
			// Toggles the drawer held statically by MainActivity.
			if (MainActivity.drawerLayout.isDrawerOpen(Gravity.START)) {
				MainActivity.drawerLayout.closeDrawer(Gravity.START);
			}else{
				MainActivity.drawerLayout.openDrawer(Gravity.START);
			}
			break;
		case R.id.near_topic_add:
			// The constructor builds and shows the panel itself, so no reference is kept; only the
			// panel's own handlers dismiss it.
			new PopupWindows(getActivity(), v);
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Cached across calls to initPopuWindow, so the PopupWindow is created only once and its
	 * settings are reapplied on each call.
	 */
	private PopupWindow popupWindow;
	/**
	 * Dims the activity window to 0.4 alpha, shows the cached popup at the bottom centre of the
	 * anchor's parent, and restores alpha 1 on dismiss. Its four handlers start a posting activity
	 * and then finish the host activity.
	 */
	private void initPopuWindow(Context context, View parent) {
		View view = View.inflate(context, R.layout.activity_publish, null);
		
		if (popupWindow==null) {
			LayoutInflater lil = LayoutInflater.from(getActivity());
			View vPopWindow = lil.inflate(R.layout.activity_publish, null, false);
			popupWindow = new PopupWindow(vPopWindow,
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);  
		}
		 ColorDrawable dw = new ColorDrawable(00000000);
		 popupWindow.setBackgroundDrawable(dw);
		 // The window is captured once so the dismiss listener restores the same window it dimmed.
		 final Window window = getActivity().getWindow();
		 WindowManager.LayoutParams lp = window.getAttributes();
	     lp.alpha = 0.4f;
	     window.setAttributes(lp);
		 popupWindow.setOutsideTouchable(true);
		 popupWindow.setFocusable(true);
         
		// The anchor's parent must itself be a View, or the cast fails.
		popupWindow.showAtLocation(((View) parent.getParent()), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		TextView post_activity = (TextView)view.findViewById(R.id.tv_post_activity);
		post_activity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clicked) {
				Intent i = new Intent(getActivity(), PostHuodongActivity.class);
				startActivity(i);
				getActivity().finish();
			}
		});
		
		TextView post_project = (TextView)view.findViewById(R.id.tv_post_project);
		post_project.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clicked) {
				Intent i = new Intent(getActivity(), PostProjectActivity.class);
				startActivity(i);
				getActivity().finish();
			}
		});
		
		TextView post_message = (TextView)view.findViewById(R.id.tv_post_message);
		post_message.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clicked) {
				Intent i = new Intent(getActivity(), PostMessageActivity.class);
				startActivity(i);
				getActivity().finish();
			}
		});
		
		TextView post_ask = (TextView)view.findViewById(R.id.tv_post_ask);
		post_ask.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clicked) {
				Intent i = new Intent(getActivity(), PostAskActivity.class);
				startActivity(i);
				getActivity().finish();
			}
		});
		// Applies the settings made since the popup was created to the window already showing.
		popupWindow.update();
		
		// Resetting alpha to 1 limits the dimming to the time the popup is visible.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = window.getAttributes();
			     lp.alpha = 1f;
			     window.setAttributes(lp);
			}
		});
		
	}
	
	/**
	 * Full-screen publish panel that configures, animates and shows itself from its constructor.
	 */
	public class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext,View parent) {
			View view = View.inflate(mContext, R.layout.activity_publish, null);
			// A fully transparent background, so only the inflated layout is visible over the
			// dimmed window.
			setBackgroundDrawable(new ColorDrawable(0));
			final Window window = getActivity().getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
		    lp.alpha = 0.4f;
		    getActivity().getWindow().setAttributes(lp);
			// The whole panel fades in while ll_popup, the inner sheet, slides in from the bottom.
			view.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.activity_publish_rl);
			// Tapping the backdrop layout closes the panel.
			rl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.push_bottom_in_2));

			// Size, focus, touch behaviour and content are all set before showAtLocation, so the
			// panel appears full-screen with its content from the first frame.
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(((View) parent.getParent()), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			update();
			// The dismiss listener reads the window through getActivity again, so the fragment
			// must still be attached when the panel closes.
			setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				    lp.alpha = 1f;
				    getActivity().getWindow().setAttributes(lp);
					
				}
			});
			
			TextView post_activity = (TextView)view.findViewById(R.id.tv_post_activity);
			post_activity.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clicked) {
					Intent i = new Intent(getActivity(), PostHuodongActivity.class);
					startActivity(i);
					// Unlike the handlers in initPopuWindow, these dismiss only the panel, which
					// restores the window alpha, and keep the host activity running.
					dismiss();
				}
			});
			
			TextView post_project = (TextView)view.findViewById(R.id.tv_post_project);
			post_project.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clicked) {
					Intent i = new Intent(getActivity(), PostProjectActivity.class);
					startActivity(i);
					dismiss();
				}
			});
			
			TextView post_message = (TextView)view.findViewById(R.id.tv_post_message);
			post_message.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clicked) {
					Intent i = new Intent(getActivity(), PostMessageActivity.class);
					startActivity(i);
					dismiss();
				}
			});
			
			TextView post_ask = (TextView)view.findViewById(R.id.tv_post_ask);
			post_ask.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clicked) {
					Intent i = new Intent(getActivity(), PostAskActivity.class);
					startActivity(i);
					dismiss();
				}
			});
			
			// The cancel icon closes the panel without starting any screen.
			ImageView tv_cancel = (ImageView) view.findViewById(R.id.tv_cancel);
			tv_cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// mAdapter is assigned in onCreateView and again in onStart before this runs, so it is
		// non-null here.
		mAdapter.notifyDataSetChanged();
		// Paired with onPageEnd in onPause so the analytics page time covers only the visible
		// period.
		MobclickAgent.onPageStart("NearTopicFragmentLQ");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NearTopicFragmentLQ");
	}

	@Override
	public void onDestroyView() {
		// Stops the last adapter's live query so it does not keep running after the list view is
		// destroyed.
		mAdapter.stopLiveQuery();
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each time the fragment becomes visible again, a fresh live query and adapter replace the
		// old ones through refreshData.
		refreshData();
	}
}
