/*
 * Lists the hello addresses from AddressService in one ListView, turning each record into a map
 * with icon, name, message, counts and an "out" direction for AddressBookListAdapter. The list is
 * built in onCreateView and again on every onStart, each time with a fresh list and adapter, so
 * stored changes show when the fragment comes back. onResume refreshes the adapter and starts
 * Umeng page tracking, which onPause ends.
 */
package com.bellebex.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.main.R;
import com.bellebex.main.adapter.AddressBookListAdapter;
import com.bellebex.main.base.BaseFragment;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.service.address.AddressService;
import com.bellebex.main.dataobject.CDCommonAddressData;
import com.bellebex.main.dialog.LoadingDialog;
import com.couchbase.lite.Database;
import com.umeng.analytics.MobclickAgent;

import info.calraro.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddressCalledFragmentLQ extends BaseFragment implements
		 View.OnClickListener {

	private static final String TAG = "AddressCalledFragmentLQ";
	private ImageView mSearch;
	private TextView mTitle;
	private View mMenu;
	private ListView listview;
	private AddressBookListAdapter adapter;
	private LoadingDialog dialog;
	private ArrayList<HashMap<String,Object>> mList;
	private Database allDatabase;
	private MyApp app;
	private AddressService addressDoc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.menu_activity_list, null);
		app = (MyApp) getActivity().getApplication();
		listview = (ListView) view.findViewById(R.id.list_item);

		// The service has to be created and initialised before initView, which reads from it
		// straight away.
		addressDoc = (AddressService) ServiceFactory.create(AddressService.class);
		addressDoc.init(getActivity());

		initView();
		return view;
	}

	private void initView() {
		mList = new ArrayList<>();
		
		List<CDCommonAddressData> helloList = addressDoc.getHelloAddresses();
		
		// A null or empty result leaves mList empty, and the adapter is still attached, so the
		// list shows no rows.
		if (helloList != null && helloList.isEmpty() == false) {
			int count = helloList.size();
			for (int i = 0; i < count; i++) {
				CDCommonAddressData item = helloList.get(i);
				HashMap<String,Object> map =new HashMap<>();
				// These rows carry the "icon" photo path but no user id, unlike the maps built in
				// AddressBookFragment.
				map.put("icon", item.getBigphotopathsmall());
				map.put("name", item.getCalling());
				map.put("message", item.getDescription());
				map.put("meetingnum", item.getMeetingnum());
				map.put("calltonum", item.getCalltonum());
				map.put("callmenum", item.getCallmenum());
				map.put("direction", "out");
				mList.add(map);
			}
		}
		
		// The empty suffix sets this adapter apart from the "_to" and "_from" uses in
		// AddressBookFragment.
		adapter=new AddressBookListAdapter(getActivity(), mList,"");
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}

	}


	@Override
	public void onStart() {
		// Rebuilds the list and adapter before super.onStart. Because onCreateView already ran
		// initView, the first display reads the service twice.
		initView();
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refers to the adapter made by the latest initView call in onStart.
		adapter.notifyDataSetChanged();
		MobclickAgent.onPageStart(TAG);			

}

		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd(TAG);			
		}
}
