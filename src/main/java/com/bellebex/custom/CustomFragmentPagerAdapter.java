/*
 * Keeps one fragment per pager position in the FragmentManager and batches the pager's page
 * changes into one transaction. instantiateItem and destroyItem open the shared transaction on
 * first use and queue add, attach or detach on it. finishUpdate commits it, clears the field and
 * runs the pending work at once, so each batch needs a finishUpdate call. primaryItem tracks the
 * page whose menu and user-visible hint are on.
 */
package com.bellebex.custom;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter over android.app.Fragment pages: each page is added once under a tag made of the
 * pager's id and its position, detached when it leaves and attached again when it comes back.
 */
public abstract class CustomFragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Null between batches; whichever method queues work first creates it.
     */
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    public CustomFragmentPagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // A tag such as "android:switcher:7:3" for container id 7 and position 3. The same pager
        // and position always rebuild it, which is how a returning page is found again instead of
        // being created anew.
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, tag);
        }
        // Any page but the primary starts with menu and hint off; setPrimaryItem turns them on for
        // the current one.
        if (fragment != primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
