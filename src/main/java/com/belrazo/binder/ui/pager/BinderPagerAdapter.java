package com.belrazo.binder.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.common.page.PageFragment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;

import java.util.ArrayList;
import java.util.List;

/**
 * One PageFragment per page or file of the pager's list. The page control (the page screen) is
 * handed to each fragment; the fragment on screen is the primary item.
 */
public class BinderPagerAdapter extends FragmentStatePagerAdapter {
    protected PageControl pageControl;
    private final List<EntityBase> items = new ArrayList<>();
    private Object primaryItem;

    public BinderPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setPageListener(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    public void setItems(List<EntityBase> entities) {
        items.clear();
        if (entities != null) {
            items.addAll(entities);
        }
        notifyDataSetChanged();
    }

    public void removeItem(EntityBase entity) {
        if (items.remove(entity)) {
            notifyDataSetChanged();
        }
    }

    /**
     * The page or file at the position, or null outside the list.
     */
    public EntityBase getEntity(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public int indexOf(EntityBase entity) {
        return entity == null ? -1 : items.indexOf(entity);
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment fragment = PageFragment.newInstance(getEntity(position), position);
        fragment.setPageControl(pageControl);
        return fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * A page still at its place stays; any other is made again for the new list.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof PageFragment) {
            PageFragment fragment = (PageFragment) object;
            if (fragment.getEntity() != null && fragment.getEntity().equals(getEntity(fragment.getPosition()))) {
                return POSITION_UNCHANGED;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        primaryItem = object;
    }

    public Object getPrimaryItem() {
        return primaryItem;
    }
}
