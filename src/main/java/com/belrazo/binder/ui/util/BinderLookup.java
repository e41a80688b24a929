/*
 * Finds a binder item by its sequence number by asking a new routing-channel interactor to refresh
 * its items, then blocking the caller for up to 500 ms. The callback passes the list across
 * threads through an AtomicReference and releases a CountDownLatch. On error it stores an empty
 * list. The result is the first item whose sequence equals bid, or null on timeout, error,
 * interruption or no match.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.RoutingChannelInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class BinderLookup {
    public static BinderItem findBinderById(long bid) {
        RoutingChannelInteractorImpl routingChannelInteractor = new RoutingChannelInteractorImpl();
        routingChannelInteractor.addListener(SessionManager.getInstance().getOrgId(), null);
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<List<BinderItem>> items = new AtomicReference<>();
        routingChannelInteractor.refreshItems(new ResultCallback<List<BinderItem>>() {
            @Override
            public void onCompleted(List<BinderItem> binderItems) {
                items.set(binderItems);
                latch.countDown();
            }

            @Override
            public void onError(final int errorCode, final String errorMsg) {
                items.set(new ArrayList<BinderItem>());
                latch.countDown();
            }
        });
        // wait briefly for the items; a timeout leaves the list unset
        try {
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Sets the interrupt flag again, because the catch cleared it, so callers can still
            // see the interruption; the list may then be unset and the method returns null.
            Thread.currentThread().interrupt();
        }
        List<BinderItem> binderItems = items.get();
        if (binderItems != null) {
            for (BinderItem item : binderItems) {
                if (item.getSequence() == bid) {
                    return item;
                }
            }
        }

        return null;
    }
}
