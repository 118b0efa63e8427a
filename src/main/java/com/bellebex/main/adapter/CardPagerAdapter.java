package com.bellebex.main.adapter;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.personal.BusinessCardFragment;
import com.bellebex.main.personal.SocialCardFragment;

/**
 * Two fixed pages: the business card at position 0 and the social card at position 1.
 */
public class CardPagerAdapter extends FragmentPagerAdapter {

    public static final int PAGE_COUNT = 2;

    /**
     * Each fragment is created once and returned for every request. A fragment restored by the
     * manager replaces it in instantiateItem, so showIdentity acts on the same instances the
     * pager shows.
     */
    private BusinessCardFragment businessFragment = new BusinessCardFragment();

    private SocialCardFragment socialFragment = new SocialCardFragment();

    public CardPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Only positions 0 and 1 map to a fragment; PAGE_COUNT keeps requests inside that range.
        switch (position) {
            case 0:
                fragment = businessFragment;
                break;
            case 1:
                fragment = socialFragment;
                break;
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof BusinessCardFragment) {
            businessFragment = (BusinessCardFragment) item;
        } else if (item instanceof SocialCardFragment) {
            socialFragment = (SocialCardFragment) item;
        }
        return item;
    }


    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    /**
     * Selects the card fragment matching the given identity type and deselects the other one.
     *
     * @param type
     */
    public void showIdentity(CICommonIdentityData.IDENTITY_TYPE type) {
        // Any type other than BUSINESS, including null, selects the social card.
        if (type == CICommonIdentityData.IDENTITY_TYPE.BUSINESS) {
            businessFragment.selectCard();
            socialFragment.deselectCard();

        } else {
            socialFragment.selectCard();
            businessFragment.deselectCard();
        }
    }

    public BusinessCardFragment getBusinessFragment() {
        return businessFragment;
    }

    public SocialCardFragment getSocialFragment() {
        return socialFragment;
    }

}
