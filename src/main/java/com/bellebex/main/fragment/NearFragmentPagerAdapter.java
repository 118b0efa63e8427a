/*
 * Fixed two-page adapter for the near screen. Both page fragments are created once in the
 * constructor, and getItem returns those same instances each time instead of building new ones.
 */
package com.bellebex.main.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import com.bellebex.custom.CustomFragmentPagerAdapter;

/**
 *
 *        描述：近场下面的fragment adapter
 */
public class NearFragmentPagerAdapter extends CustomFragmentPagerAdapter {

    private NearManFragmentLQ personFragment;
    private NearTopicFragmentLQ topicFragment;
    private Context context;

    public NearFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.personFragment = new NearManFragmentLQ();
        this.topicFragment = new NearTopicFragmentLQ();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        /**
         * 0 附近人.1:近期话题
         */
        Fragment fragment;
        // getCount is 2, so only positions 0 and 1 reach here; any position other than 0 returns
        // the topic page.
        if (position == 0) {
            fragment = personFragment;
        } else {
            fragment = topicFragment;
        }
        return fragment;
    }
}
