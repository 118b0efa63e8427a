/*
 * Supplies four fragments to a pager by index: NearManFragmentLQ, NearTopicFragmentLQ,
 * AddressBookFragment and ChatFragment for 0 to 3.
 */
package com.bellebex.main.adapter;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;

import com.bellebex.custom.CustomFragmentPagerAdapter;
import com.bellebex.main.base.BaseFragment;
import com.bellebex.main.fragment.AddressBookFragment;
import com.bellebex.main.fragment.ChatFragment;
import com.bellebex.main.fragment.NearManFragmentLQ;
import com.bellebex.main.fragment.NearTopicFragmentLQ;

@SuppressLint("NewApi")
public class MainPagerAdapter extends CustomFragmentPagerAdapter {
	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		BaseFragment fragment;
		switch (i) {
		case 0:
			fragment = new NearManFragmentLQ();
			break;
		case 1:
			fragment = new NearTopicFragmentLQ();
			break;
		case 2:
			fragment = new AddressBookFragment();
			break;
		case 3:
			fragment = new ChatFragment();
			break;
		default:
			fragment = new NearManFragmentLQ();
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Must match the number of cases handled in getItem.
		return 4;
	}
}
