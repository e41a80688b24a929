/*
 * Builds pager fragments for shared pages, making a ScreenShareFragment for each position that has
 * an entity and giving each one the PageControl passed to the constructor.
 */
package com.belrazo.meetsdk.share;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.util.Log;

/**
 *  Page adapter
 */
public class SharePagerAdapter extends BinderPagerAdapter {
    final private static String TAG = "SharePagerAdapter";

    public SharePagerAdapter(FragmentManager fm, PageControl pageControl) {
        super(fm);
        // pageControl is a base adapter field, and it must be set here because getItem hands it to
        // every fragment.
        this.pageControl = pageControl;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem position="+position);
        Fragment fragment;
        EntityBase page = getEntity(position);
        if (page == null) {
            Log.e(TAG, "getItem fail to get Page!");
            // A missing entity gives a blank Fragment instead of throwing, so the pager still has
            // an item at that position.
            fragment = new Fragment();
            return fragment;
        }
        // A Page entity is marked selected when its fragment is created; other entity types are
        // not.
        if(page instanceof Page) {
            ((Page)page).select();
        }
        fragment = ScreenShareFragment.newInstance(page, position);
        ((ScreenShareFragment) fragment).setPageControl(pageControl);
        return fragment;
    }
}
