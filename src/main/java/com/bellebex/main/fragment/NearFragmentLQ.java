/*
 * Near screen: a header with two text tabs sits over a ViewPager whose adapter holds a person page
 * and a topic page. Tapping a tab calls changePager, which moves the pager. The pager's
 * page-selected callback then runs notifyHeader to restyle both tabs, so swiping and tapping end
 * in the same header update. The header's menu button toggles MainActivity's navigation drawer.
 */
package com.bellebex.main.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.MainActivity;
import com.bellebex.main.R;
import com.bellebex.main.base.BaseFragment;
import com.squareup.picasso.Picasso;

/**
 *
 * 描述：近场种头部加内容.
 *
 */
public class NearFragmentLQ extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = "NearFragmentLQ";
    private NearFragmentPagerAdapter adapter;
    private ViewPager viewPager;
    private TextView tvNearPerson, tvNearTopic;

    /**
     * These indices match the adapter's getItem positions: 0 is the person page and 1 is the topic
     * page.
     */
    private final int NEAR_PERSON = 0, NEAR_TOPIC = 1;

    private Picasso picasso;
    private VelocityTracker mVelocityTracker;
    private static final int XDISTANCE_MIN = 150; // 滑动的最小距离
    private static final int XSPEED_MIN = 100; // 滑动的最小速度
    private float xDown, xMove;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = View.inflate(getActivity(), R.layout.fragment_near, null);
        // init must come first, because initView hands the adapter it creates to the ViewPager.
        init();
        initView(view);
        return view;
    }

    private void init() {
        // Uses the activity's framework FragmentManager to match the adapter's android.app
        // fragments, so the pages are managed by the activity, not by this fragment.
        adapter = new NearFragmentPagerAdapter(getActivity().getFragmentManager(), getActivity());
        picasso = Picasso.with(getActivity());
    }

    private void initView(View view) {
        tvNearPerson = (TextView) view.findViewById(R.id.tv_near_person);
        tvNearTopic = (TextView) view.findViewById(R.id.tv_near_topic);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Registers this fragment so that onPageSelected runs on every page change, whether from a
        // swipe or a tab tap.
        viewPager.setOnPageChangeListener(this);


        View mMenu = view.findViewById(R.id.table_layout_menu);
        ImageView mSearch = (ImageView) view.findViewById(R.id.table_layout_search);
        TextView mTitle = (TextView) view.findViewById(R.id.table_layout_title);
        mMenu.setVisibility(View.VISIBLE);
        mSearch.setVisibility(View.GONE);
        // The title is hidden and the ll_near tab strip below takes its place in the header.
        mTitle.setVisibility(View.GONE);
        mMenu.setOnClickListener(this);


        View ll_near = view.findViewById(R.id.ll_near);
        ll_near.setVisibility(View.VISIBLE);
        // The starting style marks the person tab as selected, to match page 0 where the pager
        // begins. It is the same as notifyHeader's non-topic branch.
        tvNearPerson.setBackgroundResource(R.drawable.shape_frame_on_left);
        tvNearTopic.setBackgroundResource(R.drawable.shape_frame_right);

        tvNearPerson.setTextColor(Color.parseColor("#F29F00"));
        tvNearTopic.setTextColor(Color.parseColor("#ffffff"));

        tvNearPerson.setOnClickListener(this);
        tvNearTopic.setOnClickListener(this);
    }

    private void createVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }
    private int getScrollVelocity() {
        mVelocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) mVelocityTracker.getXVelocity();
        return Math.abs(velocity);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_near_person:
            changePager(NEAR_PERSON);
            break;
        case R.id.tv_near_topic:
            changePager(NEAR_TOPIC);
            break;
            case R.id.table_layout_menu:
                // Relies on MainActivity's static drawerLayout being set. It closes the start
                // drawer if open and opens it otherwise.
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

    public void changePager(int current) {
        // The null check covers calls before the view exists, and the second test skips a
        // redundant move. Example: on page 0, tapping the topic tab calls setCurrentItem(1), which
        // fires onPageSelected and restyles the header; tapping the person tab on page 0 does
        // nothing.
        if (viewPager != null && current != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(current);
        }
    }

    private void notifyHeader() {
        // Reads the pager's current item rather than a passed position. Only 1 selects the topic
        // styling, and any other value falls to the person styling.
        int current = viewPager.getCurrentItem();
        if (current == 1) {
            tvNearPerson.setBackgroundResource(R.drawable.shape_frame_left);
            tvNearTopic.setBackgroundResource(R.drawable.shape_frame_on_right);

            // Swaps the selected background and highlight color to the topic tab, and the person
            // tab turns white.
            tvNearPerson.setTextColor(Color.parseColor("#ffffff"));
            tvNearTopic.setTextColor(Color.parseColor("#F29F00"));
        } else {
            tvNearPerson.setBackgroundResource(R.drawable.shape_frame_on_left);
            tvNearTopic.setBackgroundResource(R.drawable.shape_frame_right);

            tvNearPerson.setTextColor(Color.parseColor("#F29F00"));
            tvNearTopic.setTextColor(Color.parseColor("#ffffff"));
        }

    }

    @Override
    public void onPageSelected(int position) {
        // The position argument is not used; notifyHeader reads the pager itself.
        notifyHeader();
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

}
