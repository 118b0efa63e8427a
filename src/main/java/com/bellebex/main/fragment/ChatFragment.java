/*
 * Chat screen: inflates the chat layout, sets up the shared header and fills the list through
 * ChatListAdapter. The header shows the menu button and title and hides search. The menu button
 * toggles the navigation drawer owned by MainActivity. The list is filled with ten empty maps, so
 * the adapter gets ten rows with no keys.
 */
package com.bellebex.main.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.main.MainActivity;
import com.bellebex.main.R;
import com.bellebex.main.adapter.ChatListAdapter;
import com.bellebex.main.base.BaseFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * ****************************************
 * 功能描述：聊天界面
 * ****************************************
 */
public class ChatFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ChatFragment";
    private View mMenu;
    private TextView mTitle;
    private ImageView mSearch;
    private ListView mListview;
    private ArrayList<HashMap<String, Object>> mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes on the layout's root are not applied when
        // inflating.
        View view = inflater.inflate(R.layout.activity_chat, null);
        // findId must run first, because initView uses the views it looks up.
        findId(view);
        initView();
        return view;
    }

    private void findId(View view) {
        mMenu = view.findViewById(R.id.table_layout_menu);
        mSearch = (ImageView) view.findViewById(R.id.table_layout_search);
        mTitle = (TextView) view.findViewById(R.id.table_layout_title);
        mListview = (ListView) view.findViewById(R.id.chat_listview);
    }

    private void initView() {
        mMenu.setVisibility(View.VISIBLE);
        mSearch.setVisibility(View.GONE);
        mTitle.setText("聊天");
        // Clicks come back to this fragment's onClick, which checks the view id.
        mMenu.setOnClickListener(this);

        mList = new ArrayList<HashMap<String, Object>>();
        // Ten rows, each an empty HashMap, so the adapter has a count of 10 but nothing stored
        // under any key.
        for (int i = 0; i < 10; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            mList.add(map);
        }
        mListview.setAdapter(new ChatListAdapter(getActivity(), mList));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.table_layout_menu:
            // Relies on MainActivity's static drawerLayout already being set. It closes the
            // start-side drawer if it is open and opens it otherwise.
            if (MainActivity.drawerLayout.isDrawerOpen(Gravity.START)) {
                MainActivity.drawerLayout.closeDrawer(Gravity.START);
            } else {
                MainActivity.drawerLayout.openDrawer(Gravity.START);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPageEnd in onPause for page timing.
        MobclickAgent.onPageStart(TAG); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(TAG);
    }
}
