/*
 * Adapts the binder pager for meetings: it installs MeetPagerPresenterImpl as the page loader and
 * registers with the default EventBus so bus events reach the base pager's handler.
 * getCurrentPageView gives callers the page view of the fragment now shown.
 */
package com.belrazo.meetsdk.share;

import android.content.Context;

import com.belrazo.binder.common.page.PageFragment;
import com.belrazo.binder.common.page.PageView;
import android.util.AttributeSet;

import com.belrazo.binder.activity.BusEvent;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.meetsdk.presenter.MeetPagerPresenterImpl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MeetBinderPager extends BinderPager {

    public MeetBinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view of the page on screen (an AnnotationView, or the shared screen's view), if any.
     */
    public PageView getCurrentPageView() {
        PageFragment fragment = getPrimaryFragment();
        // Returns null while there is no primary fragment.
        return fragment == null ? null : fragment.getAnnotationView();
    }

    @Override
    protected void createPageLoader() {
        // Makes the pager's pages come from the live meeting session.
        pageLoader = new MeetPagerPresenterImpl();
    }

    @Override
    protected void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        super.onSubscribeEvent(event);
    }
}
