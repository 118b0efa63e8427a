/*
 * A second address screen on the same layout that shows three child fragments in a ViewPager
 * through AddressBookFragmentPagerAdapter instead of list views. The three header buttons act as
 * plain clickable text views: a click calls changePager. Both a click and a page selection restyle
 * the headers through notifyHeader, so the header follows taps and swipes alike. The menu button
 * toggles the main drawer.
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
import android.widget.TextView;

import com.bellebex.main.MainActivity;
import com.bellebex.main.R;
import com.bellebex.main.base.BaseFragment;
import com.squareup.picasso.Picasso;

public class AddressBookFragmentLQ extends BaseFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    private final static int XSPEED_MIN = 100;
    private final static int XDISTANCE_MIN = 150;
    private final static String TAG = "AddressFragmentLQ";
    private VelocityTracker mVelocityTracker;
    private ViewPager viewPager;
    private TextView tvAddressBook;
    private TextView tvCalled;
    private TextView tvCallMe;
    private Picasso picasso;
    private AddressBookFragmentPagerAdapter adapter;
    private float xDown;
    private final int ADDRESS_BOOK = 0;
    private final int CALLED = 1;
    private final int CALLME = 2;
    private float xMove;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without a parent, so the container's layout params are not
        // applied to the root.
        View view = View.inflate(getActivity(), R.layout.activity_address_book, null);
        init();
        initView(view);
        return view;
    }

    private void init() {
        adapter = new AddressBookFragmentPagerAdapter(getActivity().getFragmentManager(), getActivity());
        picasso = Picasso.with(getActivity());
    }

    private void initView(View view) {
        adapter = new AddressBookFragmentPagerAdapter(getFragmentManager(), getActivity());
        // The radio button ids are read as TextView, which works because RadioButton extends
        // TextView; taps are handled in onClick rather than through the RadioGroup.
        tvAddressBook = (TextView) view.findViewById(R.id.address_book_radio1);
        tvCalled = (TextView) view.findViewById(R.id.address_book_radio2);
        tvCallMe = (TextView) view.findViewById(R.id.address_book_radio3);
        viewPager = (ViewPager) view.findViewById(R.id.address_book_viewpager);
        viewPager.setAdapter(adapter);
        // Registers this fragment so that swipes reach onPageSelected and keep the header styling
        // current.
        viewPager.setOnPageChangeListener(this);
        View menu = null;
        menu = view.findViewById(R.id.table_layout_menu);
        TextView mTitle = (TextView) view.findViewById(R.id.table_layout_title);
        mTitle.setText("\u0368通讯录");
        menu.setVisibility(View.VISIBLE);
        menu.setOnClickListener(this);
        tvAddressBook.setOnClickListener(this);
        tvCalled.setOnClickListener(this);
        tvCallMe.setOnClickListener(this);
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
        // Button ids map to pages 0, 1 and 2 in the same order as
        // AddressBookFragmentPagerAdapter.getItem.
        switch (v.getId()) {
            case R.id.address_book_radio1:
                changePager(0);
                break;
            case R.id.address_book_radio2:
                changePager(1);
                break;
            case R.id.address_book_radio3:
                changePager(2);
                break;

            case R.id.table_layout_menu:
                // drawerLayout is a static field of MainActivity and must be set before the menu
                // is tapped.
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
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        notifyHeader();

    }

    public void changePager(int index) {
        // Skips the call when the page is already shown. setCurrentItem also fires onPageSelected,
        // so notifyHeader can run twice for one tap, with the same result both times.
        if (viewPager != null && index != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(index);
            notifyHeader();
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    /**
     * The selected header gets shape_frame_left with white text, and the other two get
     * shape_frame_on_right with #F29F00 text. Any current item other than 0 or 1 is styled as the
     * third header.
     */
    private void notifyHeader() {
        if (viewPager.getCurrentItem() == 0) {
            tvAddressBook.setBackgroundResource(R.drawable.shape_frame_left);
            tvCalled.setBackgroundResource(R.drawable.shape_frame_on_right);
            tvCallMe.setBackgroundResource(R.drawable.shape_frame_on_right);
            tvAddressBook.setTextColor(Color.parseColor("#ffffff"));
            tvCalled.setTextColor(Color.parseColor("#F29F00"));
            tvCallMe.setTextColor(Color.parseColor("#F29F00"));
        } else if (viewPager.getCurrentItem() == 1) {
            tvAddressBook.setBackgroundResource(R.drawable.shape_frame_on_right);
            tvCalled.setBackgroundResource(R.drawable.shape_frame_left);
            tvCallMe.setBackgroundResource(R.drawable.shape_frame_on_right);
            tvAddressBook.setTextColor(Color.parseColor("#F29F00"));
            tvCalled.setTextColor(Color.parseColor("#ffffff"));
            tvCallMe.setTextColor(Color.parseColor("#F29F00"));
        } else {
            tvAddressBook.setBackgroundResource(R.drawable.shape_frame_on_right);
            tvCalled.setBackgroundResource(R.drawable.shape_frame_on_right);
            tvCallMe.setBackgroundResource(R.drawable.shape_frame_left);
            tvAddressBook.setTextColor(Color.parseColor("#F29F00"));
            tvCalled.setTextColor(Color.parseColor("#F29F00"));
            tvCallMe.setTextColor(Color.parseColor("#ffffff"));
        }
    }
}
