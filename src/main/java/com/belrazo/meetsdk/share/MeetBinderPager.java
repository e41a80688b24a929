package com.belrazo.meetsdk.share;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.activity.BusEvent;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.meetsdk.presenter.MeetPagerPresenterImpl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Pager whose pages come from the live meeting session rather than from a stored binder.
 */
public class MeetBinderPager extends BinderPager {

    public MeetBinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void createPageLoader() {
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
