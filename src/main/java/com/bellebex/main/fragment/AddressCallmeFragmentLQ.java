/*
 * Shows the peer address list from the address service in a ListView built in code, with no
 * inflated layout. onCreateView builds the list, gets and initialises the service through
 * ServiceFactory, and then calls initView. initView copies each peer record into a key-value map
 * and hands the list of maps to the shared address list adapter. Every row is tagged with
 * direction "in" and carries the call-to and call-me numbers. Analytics page timing starts in
 * onResume and ends in onPause under TAG.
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
import com.bellebex.main.dialog.LoadingDialog;
import com.bellebex.main.dataobject.CDCommonAddressData;
import com.bellebex.main.service.address.AddressService;
import com.couchbase.lite.Database;
import com.umeng.analytics.MobclickAgent;

import info.calraro.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddressCallmeFragmentLQ extends BaseFragment implements View.OnClickListener{
    private static final String TAG           = "AddressBookFragmentLQ";
    private TextView            mTitle;
    private View                mMenu;
    private ImageView           mSearch;

    private ListView            listview;
    private AddressBookListAdapter            adapter;
    private ArrayList<HashMap<String, Object>>	              mList;
    private AddressService addressDoc;
    private Database allDatabase;
    private LoadingDialog	                  dialog;
    private MyApp   app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle arg2) {
        // The view the base class may build is ignored; the root returned is the ListView made in
        // findId.
        super.onCreateView(inflater, container, arg2);
        app = (MyApp)getActivity().getApplication();
        // Order matters: findId must create listview before initView sets its adapter, and the
        // service must be initialised before initView reads peer addresses from it.
        findId();
        addressDoc = (AddressService) ServiceFactory.create(AddressService.class);
        addressDoc.init(getActivity());
        initView();

        return listview;
    }

    private void findId(){
        listview = new ListView(getActivity());
        // getDimension returns pixels as a float, and the cast truncates it, so 1.5 becomes 1.
        listview.setDividerHeight((int)getResources().getDimension(R.dimen.onepx));
        listview.setVerticalScrollBarEnabled(true);
    }

    private void initView(){

        mList = new ArrayList<HashMap<String,Object>>();
        List<CDCommonAddressData> peeraddress = addressDoc.getPeerAddresses();
        // On a null or empty result mList stays empty, but the adapter is still attached, so the
        // list shows no rows.
        if(peeraddress != null && !peeraddress.isEmpty()) {
            int length = peeraddress.size();
            for (int i = 0; i < length; i++) {
                CDCommonAddressData addressdata = peeraddress.get(i);
                HashMap<String, Object> map = new HashMap<String, Object>();
                // Each record becomes one map under fixed string keys, and those keys are what the
                // adapter is given to read.
                map.put("icon", addressdata.getBigphotopathsmall());
                map.put("name", addressdata.getCalling());
                map.put("message", addressdata.getDescription());
                map.put("meetingnum", addressdata.getMeetingnum());
                map.put("calltonum", addressdata.getCalltonum());
                map.put("callmenum", addressdata.getCallmenum());
                // Every row from this list is marked "in"; the name-list screen puts no direction
                // key at all.
                map.put("direction","in");
                mList.add(map);
            }
        }
        adapter = new AddressBookListAdapter(getActivity(),mList,"");
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

    }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.table_layout_menu:

                    break;
                default:
                    break;

            }
        }



    @Override
    public void onResume() {
        super.onResume();
        // Must pair with onPageEnd in onPause so each visit is timed from resume to pause.
        MobclickAgent.onPageStart(TAG); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }
}
