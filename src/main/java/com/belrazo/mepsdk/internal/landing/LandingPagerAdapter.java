/*
 * Feeds a view pager whose page count, titles, page classes and fragments all come from a
 * TabProvider. The TabProvider is configured once in the constructor for lite or full accounts.
 * Every fragment the pager attaches, whether new or restored, is reported back to the provider
 * through instantiateItem.
 */
package com.belrazo.mepsdk.internal.landing;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class LandingPagerAdapter extends FragmentStatePagerAdapter {
    private final FragmentManager fragmentManager;
    private TabProvider pageHelper;

    public LandingPagerAdapter(FragmentManager fm, boolean isLiteAccount) {
        super(fm);
        fragmentManager = fm;
        pageHelper = new TabProvider();
        pageHelper.updateTabs(isLiteAccount);
    }

    @Override
    public Fragment getItem(int position) {
        return pageHelper.createFragment(position);
    }

    public Fragment findFragment(Class<? extends Fragment> klazz) {
        // Scans every fragment the manager holds and returns the first one of the given class, or
        // null if there is none.
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (klazz.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    public Class<? extends Fragment> getPageClass(int position) {
        return pageHelper.getTabClass(position);
    }

    public TabProvider getPageHelper() {
        return pageHelper;
    }

    @Override
    public int getCount() {
        return pageHelper.getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageHelper.getTabTitle(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);

        // Runs for both newly created and restored fragments, so the provider always sees the page
        // the pager is actually showing.
        pageHelper.onFragmentChanged(fragment);

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as changed makes the pager rebuild all pages on each
        // notifyDataSetChanged.
        return POSITION_NONE;
    }
}
