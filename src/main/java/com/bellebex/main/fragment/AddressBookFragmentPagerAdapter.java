/*
 * Supplies the three fixed pages of AddressBookFragmentLQ, one fragment per header button, to the
 * custom fragment pager base class.
 */
package com.bellebex.main.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import com.bellebex.custom.CustomFragmentPagerAdapter;

public class AddressBookFragmentPagerAdapter extends CustomFragmentPagerAdapter {
	private Context context;
	private AddressNamelistFragmentLQ addressNamelistFragmentLQ;
	private AddressCalledFragmentLQ addressCalledFragmentLQ;
	private AddressCallmeFragmentLQ addressCallmeFragmentLQ;
	
	/**
	 * Each page fragment is created once, here, so getItem returns the same instance for an index
	 * on every call.
	 */
	public AddressBookFragmentPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
		addressNamelistFragmentLQ = new AddressNamelistFragmentLQ();
		addressCalledFragmentLQ = new AddressCalledFragmentLQ();
		addressCallmeFragmentLQ = new AddressCallmeFragmentLQ();
	}

	@Override
	public Fragment getItem(int index) {
		Fragment fragment;
		// Index 0 gives the name list and 1 the called list. Every other index, including one out
		// of range, gives the call-me fragment; getCount fixes the page count at 3.
		if (index == 0) {
			fragment = addressNamelistFragmentLQ;
		} else if (index == 1) {
			fragment = addressCalledFragmentLQ;
		} else {
			fragment = addressCallmeFragmentLQ;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		
		return 3;
	}

}
