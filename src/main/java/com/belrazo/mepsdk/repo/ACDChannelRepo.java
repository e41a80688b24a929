/*
 * Adapts the ACD channel list interactor to BaseRepo. getList blocks the caller for up to 500 ms
 * while it waits on one refreshItems callback. setOnChangedListener forwards load, update and
 * remove events to a repo listener. Both share one interactor, which is made on first use; cleanup
 * drops it, so the next call makes a new one.
 */
package com.belrazo.mepsdk.repo;

import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.interactor.EntityListInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ACDChannelRepo implements BaseRepo<BinderItem> {

    /**
     * Made lazily by ensureInteractor and set back to null by cleanup.
     */
    private EntityListInteractor interactor;

    private void ensureInteractor() {
        if (this.interactor == null) {
            this.interactor = InteractorFactory.getInstance().makeACDChannelListInteractor();
        }
    }

    @Override
    public void cleanup() {
        if (this.interactor != null) {
            this.interactor.cleanup();
            this.interactor = null;
        }
    }

    @Override
    public List<BinderItem> getList() {
        ensureInteractor();

        // A one-count latch lets the calling thread wait for whichever callback fires first; an
        // error yields an empty list.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference result = new AtomicReference();
        this.interactor.refreshItems(new ResultCallback<List<BinderItem>>() {
            @Override
            public void onCompleted(List<BinderItem> binderItems) {
                result.set(binderItems);
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                result.set(new ArrayList<BinderItem>());
                latch.countDown();
            }
        });

        try {
            // The boolean that await returns is ignored. If no callback comes within 500 ms or the
            // wait is interrupted, result is still unset and getList returns null; a callback that
            // arrives later sets a reference nobody reads.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that catching the exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }
        Log.i("MEPACDChannelRepo", "getList: {}", result.get());
        return (List<BinderItem>) result.get();
    }

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<BinderItem> listener) {

        // A non-null listener is registered under the session's org id, and then loadItems(null)
        // starts loading.
        Log.i("MEPACDChannelRepo", "setOnChangedListener: {}", listener);

        ensureInteractor();

        if (listener != null) {
            this.interactor.addListener(SessionManager.getInstance().getOrgId(),
                    new EntityListInteractor.EntityListListener() {
                        @Override
                        public void onItemsLoaded(List<BinderItem> items) {
                            if (listener != null) {
                                listener.onCreated(items);
                            }
                        }

                        @Override
                        public void onItemsUpdated(List<BinderItem> items) {
                            if (listener != null) {
                                listener.onUpdated(items);
                            }
                        }

                        @Override
                        public void onItemsRemoved(List<BinderItem> items) {
                            if (listener != null) {
                                listener.onDeleted(items);
                            }
                        }
                    });
            this.interactor.loadItems(null);
        } else {
            // A null listener cleans up the interactor but, unlike cleanup(), keeps the field set,
            // so later calls reuse that same instance.
            this.interactor.cleanup();
        }
    }
}
