/*
 * Lists interactive topic cards fed by a Couchbase LiveQuery and offers a full-screen publish
 * menu. onCreateView shows a loading dialog and gets the database from CouchbaseManager. It then
 * binds the header, builds the query through ActionCheckitStore and hands the live query to
 * CardListAdapter. The adapter owns that query from then on: onResume asks it to refresh its rows
 * and onDestroyView stops the query. The inner PopupWindows class dims the activity window while
 * it is shown and restores it on dismiss. Each publish option starts its posting activity and
 * closes the popup.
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
import android.view.ViewGroup;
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
import com.bellebex.main.adapter.CardListAdapter;
import com.bellebex.main.action.ActionCheckitStore;
import com.bellebex.main.base.BaseFragment;
import com.bellebex.main.dialog.LoadingDialog;
import com.bellebex.main.posting.PostAskActivity;
import com.bellebex.main.posting.PostHuodongActivity;
import com.bellebex.main.posting.PostMessageActivity;
import com.bellebex.main.posting.PostProjectActivity;
import com.couchbase.lite.Database;
import com.couchbase.lite.LiveQuery;
import com.umeng.analytics.MobclickAgent;

import info.calraro.MyApp;
import info.calraro.modules.CouchbaseManager;

/**
 *
 * 描述：参与话题
 */
public class InteractiveTopicFragmentLQ extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "InteractiveTopicFragmentLQ";

    private TextView mTitle;
    private View mMenu;
    private ImageView mSearch;
    private ListView mListview;
    private MyApp app;
    private LoadingDialog dialog;
    private CardListAdapter mAdapter;
    private Database allDatabase;
    private PopupWindow popupWindow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.menu_activity_interactive_topic, null);
        // The dialog is shown before the database work and dismissed once the adapter is attached,
        // at the end of this method.
        dialog = new LoadingDialog(getActivity(), "正在加载中", R.anim.frame2);
        dialog.show();
        app = (MyApp)getActivity().getApplication();
        // The query below runs against the database that CouchbaseManager's getAllHello returns
        // for this application.
        allDatabase = CouchbaseManager.getInstance(app).getAllHello();
        findId(view);
        initView();

        // A Couchbase Lite LiveQuery re-runs when matching documents change and reports new
        // results. The card adapter receives it, so the rows can follow database changes without
        // being rebuilt here.
        LiveQuery liveQuery = ActionCheckitStore.queryInteractiveCheckit(allDatabase).toLiveQuery();
        mAdapter = new CardListAdapter(getActivity(), liveQuery);
        mListview.setAdapter(mAdapter);
        // The adapter is already set, so the list is wired before the loading dialog goes away.
        dialog.dismiss();
        return view;
    }

    @Override
    public void setInitialSavedState(Fragment.SavedState state) {
        super.setInitialSavedState(state);
    }

    private void findId(View view) {
        this.mMenu = view.findViewById(R.id.table_layout_menu);
        this.mSearch = (ImageView) view.findViewById(R.id.table_layout_search);
        this.mTitle = (TextView) view.findViewById(R.id.table_layout_title);
        this.mListview = (ListView) view.findViewById(R.id.near_topic_listview);
    }

    /**
     * Only the menu button is wired here; its click toggles the drawer in onClick.
     */
    private void initView() {
        this.mTitle.setText("参与话题");
        this.mMenu.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.table_layout_menu:
                // Uses MainActivity's static drawerLayout, which must already exist. It closes the
                // start drawer when open and opens it otherwise.
                if (MainActivity.drawerLayout.isDrawerOpen(Gravity.START)) {
                    MainActivity.drawerLayout.closeDrawer(Gravity.START);
                } else {
                    MainActivity.drawerLayout.openDrawer(Gravity.START);
                }
                break;

            case R.id.near_topic_add:
            {
                new PopupWindows(getActivity(),v);
            }
            default:
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Building and showing all happen in the constructor, so creating an instance puts a new popup
     * on screen. It is an inner class so it can reach getActivity and startActivity on the
     * fragment.
     */
    public class PopupWindows extends PopupWindow {

        public PopupWindows(Context mContext, View parent) {

            // The same publish layout gives the fade root, the tappable backdrop, the sliding
            // panel and the option and cancel views.
            View view = View.inflate(mContext, R.layout.activity_publish, null);
            // The background is a fully transparent color drawable, so only the content layout is
            // visible over the dimmed window.
            setBackgroundDrawable(new ColorDrawable(0x00000000));
            WindowManager.LayoutParams wlBackground = getActivity().getWindow().getAttributes();
            // Dims the whole activity window to 40% opacity behind the popup; the dismiss listener
            // below sets it back to 1.
            wlBackground.alpha = 0.4f;
            getActivity().getWindow().setAttributes(wlBackground);
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));

            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            RelativeLayout r1 = (RelativeLayout) view.findViewById(R.id.activity_publish_rl);

            // Tapping the outer relative layout outside the panel closes the popup, the same as
            // the cancel icon.
            r1.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    dismiss();
                }
            });
            // The inner panel slides in from the bottom while the root fades in.
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.push_bottom_in_2));

            // Both dimensions fill the screen, so the transparent popup covers the whole window
            // and catches taps on the backdrop.
            setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            setFocusable(true);
            // Being focusable and touchable outside lets the popup also close on outside touches,
            // and each path ends in the dismiss listener.
            setOutsideTouchable(true);
            setContentView(view);
            // Anchors to the parent of the clicked view, centred at the bottom with zero offsets.
            // The clicked view's parent must be a View, or the cast fails.
            showAtLocation((View) parent.getParent(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // The size is set again after showing, and update() then applies the current settings
            // to the popup already on screen.
            setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            update();

            // Every way of closing (backdrop, cancel, an option, an outside touch) runs this
            // listener, so the window alpha always returns to 1 after the dim.
            OnDismissListener onDismissListener = new OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams wlBackground = getActivity().getWindow().getAttributes();
                    wlBackground.alpha = 1f;
                    getActivity().getWindow().setAttributes(wlBackground);
                }
            };
            setOnDismissListener(onDismissListener);

            TextView tv_post_activity = (TextView) view.findViewById(R.id.tv_post_activity);
            tv_post_activity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the posting activity and then dismisses, so returning from it shows
                    // the topic list, not the menu.
                    Intent intent = new Intent(getActivity(), PostHuodongActivity.class);
                    startActivity(intent);
                    dismiss();
                }
            });
            TextView tv_post_project = (TextView) view.findViewById(R.id.tv_post_project);
            tv_post_project.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same pattern as the other options: open the posting screen, then close the
                    // popup so the dim is restored.
                    Intent intent = new Intent(getActivity(), PostProjectActivity.class);
                    startActivity(intent);
                    dismiss();
                }
            });
            TextView tv_post_message = (TextView) view.findViewById(R.id.tv_post_message);
            tv_post_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the message posting screen and closes the popup.
                    Intent intent = new Intent(getActivity(), PostMessageActivity.class);
                    startActivity(intent);
                    dismiss();
                }
            });
            TextView tv_post_ask = (TextView) view.findViewById(R.id.tv_post_ask);
            tv_post_ask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the ask posting screen and closes the popup.
                    Intent intent = new Intent(getActivity(), PostAskActivity.class);
                    startActivity(intent);
                    dismiss();
                }
            });
            ImageView tv_cancel = (ImageView) view.findViewById(R.id.tv_cancel);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only closes the popup; the dismiss listener restores the window alpha.
                    dismiss();
                }
            });

        }
    }
    private void initPopuWindow(Context mContext, View parent) {
        View view = View.inflate(mContext, R.layout.activity_publish, null);
        if (popupWindow == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View popupWindow_view = inflater.inflate(R.layout.activity_publish, null);
            popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        //设置PopupWindow的背景
        ColorDrawable cd = new ColorDrawable(0x00000000);
        popupWindow.setBackgroundDrawable(cd);
        final Window window = getActivity().getWindow(); //调整背景透明度
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = (float) 0.4;
        window.setAttributes(params);
        popupWindow.setOutsideTouchable(true);
        // 在底部显示
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(((View)parent.getParent()), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                0, 0);

        final TextView tv_post_activity = (TextView) view.findViewById(R.id.tv_post_activity);

        tv_post_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PostHuodongActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        TextView tv_post_project = (TextView) view.findViewById(R.id.tv_post_project);

        tv_post_project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PostProjectActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        TextView tv_post_message = (TextView) view.findViewById(R.id.tv_post_message);

        tv_post_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PostMessageActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        TextView tv_post_ask = (TextView) view.findViewById(R.id.tv_post_ask);
        tv_post_ask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PostAskActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = window.getAttributes();
                params.alpha = 1.0f;
                window.setAttributes(params);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is set in onCreateView, which runs before onResume. This makes the list rebind
        // its rows, for example after coming back from a posting screen.
        mAdapter.notifyDataSetChanged();
        MobclickAgent.onPageStart(TAG); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page timing started in onResume.
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroyView() {
        // Stops the adapter's live query before the view goes away, so results are no longer
        // delivered to a list that is being torn down.
        mAdapter.stopLiveQuery();
        super.onDestroyView();
    }
}
