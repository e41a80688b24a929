/*
 * Keeps the subset of the sync service's binders for which
 * BoardRelationCache.isUserInvolvedInBoard holds, and re-emits changes to that subset to its own
 * listeners. The set is seeded from service.getBinders() in the constructor, then kept current by
 * subscriptionListener. Raw add and update events are reclassified against that set, for example
 * an update for a binder the user is no longer involved in is reported as a removal. release
 * detaches from the service and empties both sets.
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor2.BinderListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

final class SubscriptionTracker {
    private final TimelineBinderSync service;
    /**
     * Membership relies on UserBinder's equals and hashCode, since contains and remove are called
     * with the objects from each event.
     */
    private final Set<UserBinder> subscribed;
    private final Set<BinderListener> listeners = new android.support.v4.util.ArraySet<BinderListener>(4);
    private final BinderListener subscriptionListener = new BinderListener() {
        @Override
        public void onBindersAdded(final List<UserBinder> data) {
            handleChanges(data);
        }

        @Override
        public void onBindersUpdated(final List<UserBinder> data) {
            handleChanges(data);
        }

        // Removal events are passed on only for binders that were subscribed. Removals of others
        // are ignored.
        @Override
        public void onBindersRemoved(List<UserBinder> data) {
            List<UserBinder> deleted = new ArrayList<>(4);
            for (UserBinder binder : data) {
                if (subscribed.contains(binder)) {
                    subscribed.remove(binder);
                    deleted.add(binder);
                }
            }

            if (!deleted.isEmpty()) {
                // Notifying over a copy lets a listener add or remove listeners during its
                // callback.
                for (BinderListener listener : new ArrayList<BinderListener>(listeners)) {
                    listener.onBindersRemoved(deleted);
                }

                Log.d(TAG, "subscribe update, deleted={}", deleted.toArray());
            }
        }

        // Added and updated events share this path, so an "added" binder that is already
        // subscribed is reported as updated. An involved binder not yet subscribed is reported as
        // created, even when it arrived as an update.
        private void handleChanges(List<UserBinder> data) {
            List<UserBinder> created = new ArrayList<>(4);
            List<UserBinder> updated = new ArrayList<>(4);
            List<UserBinder> deleted = new ArrayList<>(4);
            for (UserBinder binder : data) {
                final boolean involved = BoardRelationCache.isUserInvolvedInBoard(binder);
                final boolean exists = subscribed.contains(binder);
                if (involved) {
                    if (exists) {
                        updated.add(binder);
                    } else {
                        subscribed.add(binder);
                        created.add(binder);
                    }
                } else {
                    if (exists) {
                        subscribed.remove(binder); // unsubscribed here
                        deleted.add(binder);
                    }
                }
            }

            // Events go out in a fixed order: removed, then updated, then created. Each kind is
            // sent only when its list is non-empty.
            List<BinderListener> copy = new ArrayList<BinderListener>(listeners);
            if (!deleted.isEmpty()) {
                for (BinderListener listener : copy) listener.onBindersRemoved(deleted);
                Log.d(TAG, "subscribe update, deleted={}", deleted.toArray());
            }
            if (!updated.isEmpty()) {
                for (BinderListener listener : copy) listener.onBindersUpdated(updated);
                Log.d(TAG, "subscribe update, updated={}", updated.toArray());
            }
            if (!created.isEmpty()) {
                for (BinderListener listener : copy) listener.onBindersAdded(created);
                Log.d(TAG, "subscribe update, created={}", created.toArray());
            }
        }
    };

    SubscriptionTracker(TimelineBinderSync service) {
        this.service = service;
        Collection<UserBinder> subscribable = filterSubscribable(service.getBinders());
        // The set is sized from the seed count before the binders are added.
        subscribed = new android.support.v4.util.ArraySet<>(subscribable.size() * 2 + 1);
        subscribed.addAll(subscribable);

        // The listener is registered after seeding, so the set already reflects the service's
        // binders when the first event arrives.
        service.addListener(subscriptionListener);
    }

    private Collection<UserBinder> filterSubscribable(Collection<UserBinder> binders) {
        Collection<UserBinder> subscribable = new ArrayList<>(binders.size());
        for (UserBinder binder : binders) {
            if (BoardRelationCache.isUserInvolvedInBoard(binder)) {
                subscribable.add(binder);
            }
        }

        return subscribable;
    }

    void release() {
        service.removeListener(subscriptionListener);
        listeners.clear();
        subscribed.clear();
    }

    /**
     * Returns a copy, so callers cannot change the tracked set.
     */
    Collection<UserBinder> getSubscribed() {
        return new ArrayList<>(subscribed);
    }

    /**
     * Null listeners are ignored, and adding the same listener twice has no effect because
     * listeners is a set.
     */
    void addListener(BinderListener listener) {
        if (listener != null) listeners.add(listener);
    }

    void removeListener(BinderListener listener) {
        if (listener != null) listeners.remove(listener);
    }

    private static final String TAG = "SubscriptionTracker";
}
