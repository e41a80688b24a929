package com.belrazo.meetsdk.share;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.binder.ui.pager.PageItem;

/**
 * The shared content of a meet: the pages of the file share (or the shared screen as page type
 * 80) in a pager, opened on the page being shared.
 */
public class ShareFragment extends Fragment {

    private MeetBinderPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new MeetBinderPager(inflater.getContext(), null);
        pager.setId(View.generateViewId());
        PageItem item = new PageItem();
        item.setBoard(LiveMeetManager.getInstance().getBinder());
        item.setCurrentEntity(LiveMeetManager.getInstance().getSharingPage());
        pager.setTag(item);
        // the share session is the shared pages' page control
        pager.setAdapter(new SharePagerAdapter(getChildFragmentManager(),
                (PageControl) LiveMeetManager.getInstance().getShareSession()));
        return pager;
    }

    /**
     * The pager of shared pages (null before the view exists).
     */
    public MeetBinderPager getPageContainer() {
        return pager;
    }

    public EntityBase getCurrentEntity() {
        if (pager == null || !(pager.getAdapter() instanceof BinderPagerAdapter)) {
            return null;
        }
        return ((BinderPagerAdapter) pager.getAdapter()).getEntity(pager.getCurrentItem());
    }

    public Page getCurrentPage() {
        EntityBase entity = getCurrentEntity();
        return entity instanceof Page ? (Page) entity : null;
    }
}
