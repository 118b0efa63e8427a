/*
 * Shows a pull-to-refresh grid of people documents read from the local Couchbase Lite database,
 * using the IdentityStore online-timestamp query wrapped in a LiveQuery that PeopleGridAdapter
 * owns. onCreateView opens the database and wires the grid. On the first run it asks the app to
 * fetch nearby-user ids, then builds the adapter. Pulling down sends that request again; the
 * refresh handler does not rebuild the adapter. Tapping a cell opens ManDetailsActivityLQ with
 * that document's user_id. The adapter's live query is stopped before any replacement and in
 * onDestroyView.
 */
package com.bellebex.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.MainActivity;
import com.bellebex.main.R;
import com.bellebex.main.adapter.PeopleGridAdapter;
import com.bellebex.main.action.IdentityStore;
import com.bellebex.main.base.BaseFragment;
import com.bellebex.main.dialog.LoadingDialog;
import com.bellebex.main.pull.library.PullToRefreshBase;
import com.bellebex.main.pull.library.PullToRefreshBase.Mode;
import com.bellebex.main.pull.library.PullToRefreshBase.OnRefreshListener;
import com.bellebex.main.pull.library.PullToRefreshGridView;
import com.bellebex.main.topic.ManDetailsActivityLQ;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.squareup.otto.Bus;
import com.umeng.analytics.MobclickAgent;

import info.calraro.MyApp;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;

public class NearManFragmentLQ extends BaseFragment implements View.OnClickListener {
	private View mMenu;
	private ImageView mSearch;
	private TextView  mTitle;
	private PullToRefreshGridView mGridview;
	
	private MyApp app;
	private LoadingDialog dialog;
	private Bus eventBus;
	private Database allDatabase;
	private PeopleGridAdapter	  mAdapterLQ;
	
	private static final String TAG = "NearManFragmentLQ";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflated with a null parent, so the container's layout params are not applied; the
		// fragment framework attaches the returned view itself.
		View fragment =inflater.inflate(R.layout.menu_activity_near_man, null);
		app = (MyApp)getActivity().getApplication();
		allDatabase = CouchbaseManager.getInstance(app).getAllHello();

		// The dialog is shown and dismissed within this same main-thread call, so it spans only
		// the synchronous setup below.
		dialog = new LoadingDialog(getActivity(), "正在加载中", R.anim.frame2);
		dialog.show();
		findId(fragment);
		initView();
		
		// firstRunFlag is a static on MyApp, so once cleared here the nearby-id request is not
		// sent again from any later instance of this fragment unless other code sets the flag
		// back; later requests come from pull-to-refresh.
		if (MyApp.firstRunFlag) {
			app.sendGetNearManId();
			MyApp.firstRunFlag = false;
		}
		
		refreshData();
		dialog.dismiss();
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		eventBus = OttoBus.getInstance().getOttoBus();
		eventBus.register(this);

	}

	private void findId(View v){
		mMenu 	    = v.findViewById(R.id.table_layout_menu);
		mSearch  	= (ImageView)v.findViewById(R.id.table_layout_search);
		mTitle		= (TextView)v.findViewById(R.id.table_layout_title);
		mGridview   = (PullToRefreshGridView)v.findViewById(R.id.card_gridview);
		
		mGridview.setPullToRefreshOverScrollEnabled(true);
		// PULL_FROM_START allows refreshing only by pulling down at the top of the grid.
		mGridview.setMode(Mode.PULL_FROM_START);
		mGridview.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// Do work to refresh the list here.
				app.sendGetNearManId();
				// The request is only sent here, not awaited, so the refresh indicator hides
				// immediately rather than when a response arrives.
				mGridview.onRefreshComplete();
			}
		});
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Intent i= new Intent();
				i.setClass(getActivity(), ManDetailsActivityLQ.class);
				// Each adapter item must be a Couchbase Document carrying a non-null user_id
				// property, because toString is called on it directly.
				i.putExtra("user_id", ((Document) mAdapterLQ.getItem(position)).getProperty("user_id").toString());
				startActivity(i);
			}
		});
	}
	
	/**
	 * The old adapter's live query is stopped before a new one is built, so only one query keeps
	 * running against the database; on the first call mAdapterLQ is still null.
	 */
	private void refreshData() {
		if (mAdapterLQ != null) {
			mAdapterLQ.stopLiveQuery();
		}
		LiveQuery lq = IdentityStore.queryByOnlineTs(allDatabase, null).toLiveQuery();
		mAdapterLQ = new PeopleGridAdapter(getActivity(), lq);
		mGridview.setAdapter(mAdapterLQ);
	}
	
	private void initView() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.table_layout_menu:
			// Toggles the drawer that MainActivity holds as a static field, so that activity must
			// have created it.
			if (MainActivity.drawerLayout.isDrawerOpen(Gravity.START)) {
				MainActivity.drawerLayout.closeDrawer(Gravity.START);
			} else {
				MainActivity.drawerLayout.openDrawer(Gravity.START);
			}
			break;
	
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// mAdapterLQ is assigned in onCreateView, which runs before onResume, so it is non-null
		// here; this redraws the grid from the adapter's current rows.
		mAdapterLQ.notifyDataSetChanged();
		// Paired with onPageEnd in onPause so the analytics page time covers only the visible
		// period.
		MobclickAgent.onPageStart("NearManFragmentLQ");
		eventBus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NearManFragmentLQ");
		eventBus.unregister(this);
	}

	@Override
	public void onDestroyView() {
		// Stopping the live query before the view is torn down keeps it from running after the
		// grid it feeds is gone.
		mAdapterLQ.stopLiveQuery();
		super.onDestroyView();
	}
}
