/*
 * Shows three address lists from AddressService (friend, hello and peer addresses) as three pages
 * of a ViewPager. Each list is read once when the view is created and turned into a list of
 * string-keyed maps for its adapter. Each page is a ListView built in code, and tapping a row
 * opens ManDetailsActivityLQ for that row's user id. The radio buttons and the pager stay in step
 * both ways: checking a button moves the pager, and AddressBookTab checks the matching button when
 * a page is selected and slides its indicator line. The menu button toggles the main drawer.
 */
package com.bellebex.main.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bellebex.main.MainActivity;
import com.bellebex.main.R;
import com.bellebex.main.adapter.AddressBookListAdapter;
import com.bellebex.main.adapter.AddressBookListFriendAdapter;
import com.bellebex.main.adapter.ListPagerAdapter;
import com.bellebex.main.base.BaseFragment;
import com.bellebex.main.dataobject.CDCommonAddressData;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.service.address.AddressService;
import com.bellebex.main.pull.library.util.ImageFileChecker;
import com.bellebex.main.topic.ManDetailsActivityLQ;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the three ListViews, their adapters and backing map lists as fields so that the item-click
 * listeners and onResume reach the same objects that initView built.
 */
public class AddressBookFragment extends BaseFragment implements View.OnClickListener, 
										AddressBookListFriendAdapter.ClickListener{
	private static final String TAG = "AddressBookFragment";
	private View mMenu;
	private ImageView mSearch;
	private TextView mTitle;
	private RadioGroup mRadiogroup;
	private RadioButton mRadio1,mRadio2,mRadio3;
	private AddressBookTab tab;
	private ViewPager mViewpager;
	
	private ListView listview1;
	private ListView listview2;
	private ListView listview3;
	private AddressBookListFriendAdapter adapter1;
	private AddressBookListAdapter 		 adapterForHim;
	private AddressBookListAdapter 		 adapterForMe;
	private ArrayList<HashMap<String,Object>> mList1;
	private ArrayList<HashMap<String,Object>> mList2;
	private ArrayList<HashMap<String,Object>> mList3;
	/**
	 * Page order in this list is the pager's page order: index 0 friends, 1 mList2, 2 mList3.
	 */
	private ArrayList<ListView> pageViews=new ArrayList<ListView>();
	private ListPagerAdapter pagerAdapter;

	private AddressService addressDoc;

	private final int ADDR_BOOK = 0;
	private final int ADDR_CALLED = 1;
	private final int ADDR_CALLME = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	  // The order is required. findId must fill the view fields before initView uses them, the
	  // service must be initialised before initView reads addresses from it, and setUpTab needs
	  // the pager adapter that initView sets.
	  super.onCreateView(inflater, container, savedInstanceState);
	  View view = inflater.inflate(R.layout.activity_address_book, null);
	  
	  findId(view);
	  
	  // ServiceFactory returns the service as a plain object, so it is cast, then given the
	  // activity before any address getter is called.
	  addressDoc = (AddressService) ServiceFactory.create(AddressService.class);
	  addressDoc.init(getActivity());

	  initView();
	  setUpTab();
	  return view;
	}

	private void findId(View view) {
		mMenu = view.findViewById(R.id.table_layout_menu);
		mSearch = (ImageView) view.findViewById(R.id.table_layout_search);
		mTitle = (TextView) view.findViewById(R.id.table_layout_title);
		mRadiogroup = (RadioGroup) view.findViewById(R.id.address_book_radioGroup);
		mRadio1 = (RadioButton) view.findViewById(R.id.address_book_radio1);
		mRadio2 = (RadioButton) view.findViewById(R.id.address_book_radio2);
		mRadio3 = (RadioButton) view.findViewById(R.id.address_book_radio3);
		tab = (AddressBookTab) view.findViewById(R.id.address_book_table);
		mViewpager = (ViewPager) view.findViewById(R.id.address_book_viewpager);
	}

	/**
	 * Builds three ListViews with one-pixel dividers and fills mList1 to mList3 from the service.
	 * Each list gets its own adapter and click handler, and then all three are wrapped in
	 * ListPagerAdapter and linked to the radio group.
	 */
	private void initView() {
		mMenu.setVisibility(View.VISIBLE);
		mSearch.setVisibility(View.GONE);
		mTitle.setText("\u0368通讯录");
		mMenu.setOnClickListener(this);
		
		listview1 = new ListView(getActivity());
		listview1.setDividerHeight((int) getResources().getDimension(
				R.dimen.onepx));
		listview2 = new ListView(getActivity());
		listview2.setDividerHeight((int) getResources().getDimension(
				R.dimen.onepx));
		listview3  = new ListView(getActivity());
		listview3.setDividerHeight((int) getResources().getDimension(
				R.dimen.onepx));

		listview1.setVerticalScrollBarEnabled(true);
		listview2.setVerticalScrollBarEnabled(true);
		listview3.setVerticalScrollBarEnabled(true);
		
		//我的讯友
		mList1 = new ArrayList<>();
		List<CDCommonAddressData> helloList = addressDoc.getFriendAddresses();
		
		// A null or empty result leaves the list empty, but the adapter is still attached, so the
		// page simply shows no rows.
		if (helloList != null && helloList.isEmpty() == false) {
			int count = helloList.size();
			for (int i = 0; i < count; i++) {
				CDCommonAddressData item = helloList.get(i);
				HashMap<String,Object> map =new HashMap<>();
				// Friend rows carry "friendid", while the two hello lists carry "helloid" plus the
				// call counts and a direction tag. The adapters read these keys by name, so
				// renaming one breaks its row display.
				map.put("userid", item.getUser_id());
				map.put("user_identity_docid", item.getIdentityid());
				map.put("friendid", item.getFriend_doc_id());
				map.put("name", item.getCalling());
				map.put("message", item.getDescription());
				map.put("meetingnum", item.getMeetingnum());
				mList1.add(map);
			}
		}
		
		//我叫过谁的
		mList2 = new ArrayList<>();
		helloList = addressDoc.getHelloAddresses();

		if (helloList != null && helloList.isEmpty() == false) {
			int count = helloList.size();
			for (int i = 0; i < count; i++) {
				CDCommonAddressData item = helloList.get(i);
				HashMap<String,Object> map =new HashMap<>();
				map.put("userid", item.getUser_id());
				map.put("user_identity_docid", item.getIdentityid());
				map.put("helloid", item.getHello_doc_id());
				map.put("name", item.getCalling());
				map.put("message", item.getDescription());
				map.put("meetingnum", item.getMeetingnum());
				map.put("calltonum", item.getCalltonum());
				map.put("callmenum", item.getCallmenum());
				// The "out" tag here and "in" below are the only difference between the maps of
				// mList2 and mList3.
				map.put("direction", "out");
				mList2.add(map);
			}
		}

		//谁叫过我的
		mList3 = new ArrayList<>();
		helloList = addressDoc.getPeerAddresses();
		
		if (helloList != null && helloList.isEmpty() == false) {
			int count = helloList.size();
			for (int i = 0; i < count; i++) {
				CDCommonAddressData item = helloList.get(i);
				HashMap<String,Object> map =new HashMap<>();
				map.put("userid", item.getUser_id());
				map.put("user_identity_docid", item.getIdentityid());
				map.put("helloid", item.getHello_doc_id());
				map.put("name", item.getCalling());
				map.put("message", item.getDescription());
				map.put("meetingnum", item.getMeetingnum());
				map.put("calltonum", item.getCalltonum());
				map.put("callmenum", item.getCallmenum());
				map.put("direction", "in");
				mList3.add(map);				
			}
		}
		
		adapter1=new AddressBookListFriendAdapter(getActivity(), mList1, this);
		listview1.setAdapter(adapter1);
		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A position past the end of the list is ignored. The detail screen opens only
				// when ImageFileChecker accepts the id, which is passed under the "user_id" extra.
				if (mList1 != null && mList1.size() > position) {
					String userid = (String) mList1.get(position).get("userid");
					if (ImageFileChecker.isValidUserId(userid)) {
						Intent intent = new Intent();
						intent.setClass(getActivity(),
								ManDetailsActivityLQ.class);
						intent.putExtra("user_id",userid);
						startActivity(intent);
					}
				}
			}
		});
				
		// The two hello lists share one adapter class and differ only by this suffix, "_to" here
		// and "_from" for mList3.
		adapterForHim=new AddressBookListAdapter(getActivity(), mList2, "_to");
		listview2.setAdapter(adapterForHim);
		listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mList2 != null && mList2.size() > position) {
					String userid = (String) mList2.get(position).get("userid");
					if (ImageFileChecker.isValidUserId(userid)) {
						Intent intent = new Intent();
						intent.setClass(getActivity(),
								ManDetailsActivityLQ.class);
						intent.putExtra("user_id",userid);
						startActivity(intent);
					}
				}
			}
		});
				
		adapterForMe=new AddressBookListAdapter(getActivity(), mList3, "_from");
		listview3.setAdapter(adapterForMe);
		listview3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mList3 != null && mList3.size() > position) {
					String userid = (String) mList3.get(position).get("userid");
					if (ImageFileChecker.isValidUserId(userid)) {
						Intent intent = new Intent();
						intent.setClass(getActivity(),
								ManDetailsActivityLQ.class);
						intent.putExtra("user_id",userid);
						startActivity(intent);
					}
				}
			}
		});
				
		pageViews.add(listview1);
		pageViews.add(listview2);
		pageViews.add(listview3);
		pagerAdapter = new ListPagerAdapter(getActivity(), pageViews);
		mViewpager.setAdapter(pagerAdapter);
		// Each case calls notifyHeader, which reads the pager's current item rather than arg0, so
		// all three pages take the same path.
		mViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				switch(arg0){
				case 0:
					notifyHeader();
				    break;
				case 1:
					notifyHeader();
				    break;
				case 2:
					notifyHeader();
				    break;
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Button ids map to page indexes in the same order as pageViews: radio1 to 0, radio2 to 1,
		// radio3 to 2.
		mRadiogroup
		  .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int id) {
				switch (id) {
				case R.id.address_book_radio1:
					changePager(0);
					break;
				case R.id.address_book_radio2:
					changePager(1);
					break;

				case R.id.address_book_radio3:
					changePager(2);
					break;
				}
			}
		});
	}
	/**
	 * The equality check stops a loop. After a swipe, AddressBookTab checks the page's button,
	 * which calls back here with the index already current, so nothing further happens.
	 */
	public void changePager(int index) {
		if (mViewpager != null) {
			if (index != mViewpager.getCurrentItem()) {
				mViewpager.setCurrentItem(index);
			}
		}
	}
	/**
	 * Any current item other than 0 or 1 checks the third button.
	 */
	private void notifyHeader() {
		if (mViewpager.getCurrentItem() == 0 ) {
			mRadio1.setChecked(true);
		} else if(mViewpager.getCurrentItem() == 1) {
			mRadio2.setChecked(true);			
		} else {
			mRadio3.setChecked(true);
		}
	}
	/**
	 * Hands the pager and radio group to AddressBookTab, which installs its own page listener. It
	 * then adds one image as the tab's only child, which AddressBookTab.onLayout positions itself
	 * as the sliding indicator line.
	 */
	private void setUpTab() {
		tab.setViewPager(mViewpager, mRadiogroup);
		ImageView line = new ImageView(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		line.setImageResource(R.drawable.tab_line);
		line.setLayoutParams(layoutParams);
		tab.addView(line);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.table_layout_menu:
			// drawerLayout is a static field of MainActivity, so this relies on that activity
			// having set it before the menu is tapped.
			if (MainActivity.drawerLayout.isDrawerOpen(Gravity.START)) {
				MainActivity.drawerLayout.closeDrawer(Gravity.START);
			} else{
				MainActivity.drawerLayout.openDrawer(Gravity.START);
			}
			break;
		default:
			break;
		}

	}
	
	@Override
	public void click(View v) {
		
	}
	
	@Override
	public void setTargetFragment(Fragment fragment, int requestCode) {
		
	}

	@Override
	public void onResume() {
		super.onResume();
    	// Only redraws the pager; the address lists are not re-read from the service here.
    	pagerAdapter.notifyDataSetChanged();
		// Umeng page tracking uses TAG and must be paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);		
	}

}
