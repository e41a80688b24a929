/*
 * Caches the transactions found in the user's "transaction_boards" binders and answers tag queries
 * over them. Each response id becomes a UserBinder whose transactions are kept, except active ones
 * not updated in the 30 days before the cache was created. A delete removes every transaction of
 * the deleted binder. getTags counts the values of one tag key across active, inactive or all
 * transactions and returns them most frequent first. getBoards selects transactions with a
 * list-view value containing a given string. Collection listeners follow entity changes, while
 * CleanupListeners are told to clean up on reset and then dropped.
 */
package com.belrazo.core;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;

/**
 * Caches all transaction binders.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class TransactionBoardCache extends EntitySync<Transaction> {

    private static final String TAG = "TransactionBoardCache";

    // Sorts by descending count. Collections.sort is stable, so values with equal counts keep the
    // order in which they were first seen.
    private final Comparator<CountedValue> countComparator =
            new Comparator<CountedValue>() {
                @Override
                public int compare(final CountedValue left, final CountedValue right) {
                    return Integer.compare(right.count, left.count);
                }
            };

    private final BoardFilter activeFilter =
            new BoardFilter() {
                @Override
                public boolean matches(final Transaction board) {
                    return board.isActive();
                }
            };

    private final BoardFilter inactiveFilter =
            new BoardFilter() {
                @Override
                public boolean matches(final Transaction board) {
                    return !board.isActive();
                }
            };

    // Computed once when the cache is built, not on each check, so a long-lived cache keeps
    // comparing against the same instant. For example, a cache created at time T treats an active
    // transaction last updated before T minus 30 days as expired.
    private final long cutoffTime =
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);

    private final ArraySet<CleanupListener> listeners = new ArraySet<>();

    TransactionBoardCache(ApiClient apiClient) {
        super(apiClient, apiClient.getUserId(), "transaction_boards");
    }

    private boolean isExpired(final Transaction board) {
        // Inactive transactions never expire, whatever their age.
        return board.isActive() && cutoffTime > board.getUpdatedTime();
    }

    /**
     * Collect all tag values from the matching set of boards and count them.
     */
    private List<String> collectTags(final BoardFilter filter, final String key) {
        final List<CountedValue> tagsAndCounts = new ArrayList<>(entities.size());
        for (Transaction board : entities) {
            // A null filter accepts every transaction.
            if (filter != null && !filter.matches(board)) {
                continue;
            }

            final Map<String, String> tags = board.getTagMap();
            // Transactions that lack the key add nothing to the counts.
            if (!tags.containsKey(key)) {
                continue;
            }

            final String value = tags.get(key);
            // Each distinct value gets one CountedValue, found by linear search. For example,
            // values A, B, A give A a count of 2 and B a count of 1, returned as [A, B].
            CountedValue<String> countedValue = null;
            for (CountedValue<String> tvc : tagsAndCounts) {
                if (tvc.value.equals(value)) {
                    countedValue = tvc;
                    break;
                }
            }

            if (countedValue == null) {
                tagsAndCounts.add(new CountedValue<>(value));
            } else {
                countedValue.increment();
            }
        }

        Collections.sort(tagsAndCounts, countComparator);

        final List<String> result = new ArrayList<>(tagsAndCounts.size());
        for (CountedValue<String> tvc : tagsAndCounts) {
            result.add(tvc.value);
        }

        return result;
    }

    private List<Transaction> findBoardsByTag(
            final BoardFilter filter, final String tagType) {

        final List<Transaction> result = new ArrayList<>(entities.size());
        for (Transaction board : entities) {
            if (filter != null && !filter.matches(board)) {
                continue;
            } else if (TextUtils.isEmpty(board.getBinderId())) {
                continue;
            }

            final String[] listViewValues = board.getListViewValues();
            for (String listViewValue : listViewValues) {
                // StringUtils.contains does a substring test and is false for a null value. The
                // break means one matching value adds the transaction once.
                if (StringUtils.contains(listViewValue, tagType)) {
                    result.add(board);
                    break;
                }
            }
        }

        return result;
    }

    @Override
    protected void reset() {
        // Each CleanupListener is called once and then removed.
        for (CleanupListener listener : listeners) {
            listener.cleanup();
        }
        listeners.clear();
    }

    @Override
    protected Collection<Transaction> parseBoards(Collection<ResponseData> responses) {
        final Collection<Transaction> newEntities = new ArrayList<>();
        for (ResponseData response : responses) {
            final String id = response.getString("id");
            final UserBinder newBinder = new UserBinder(objectId, id);
            final Collection<Transaction> transactions = newBinder.retrieveTransactions();
            // One transaction per binder is expected. Any other count is only logged, and every
            // transaction found is still processed.
            if (transactions.size() != 1) {
                Log.w(TAG, "Unexpected transaction count={}", transactions.size());
            }

            for (Transaction transaction : transactions) {
                if (isExpired(transaction)) {
                    continue;
                }

                newEntities.add(transaction);
            }
        }

        return newEntities;
    }

    @Override
    protected void applyBoardChanges(final Collection<ResponseData> responses,
            final Collection<Transaction> added,
            final Collection<Transaction> updated,
            final Collection<Transaction> deleted) {
        for (ResponseData response : responses) {
            final String id = response.getString("id");
            final UserBinder newBinder = new UserBinder(objectId, id);
            final String operation = response.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                for (Transaction transaction : newBinder.retrieveTransactions()) {
                    // A transaction already cached counts as updated even if it has since expired;
                    // only new transactions are checked for expiry.
                    if (entities.contains(transaction)) {
                        updated.add(transaction);
                    } else if (!isExpired(transaction)) {
                        entities.add(transaction);
                        added.add(transaction);
                    }
                }
            } else if ("DELETE".equals(operation)) {
                final Iterator<Transaction> iterator = entities.iterator();
                while (iterator.hasNext()) {
                    Transaction board = iterator.next();
                    // Deletion matches on the owning binder, so every transaction of that binder
                    // is removed.
                    if (newBinder.equals(board.getBinder())) {
                        iterator.remove();
                        deleted.add(board);
                    }
                }
            }
        }
    }

    public List<Transaction> getTransactions() {
        return getEntities();
    }

    public void addListener(CollectionListener<Transaction> listener) {
        addCollectionListener(listener);
    }

    public void removeListener(CollectionListener<Transaction> listener) {
        removeCollectionListener(listener);
    }

    public void addListener(final CleanupListener listener) {
        listeners.add(listener);
    }

    // A null active means no filter; true selects active transactions and false selects inactive
    // ones.
    public List<String> getTags(Boolean active, String key) {
        if (active == null) {
            return collectTags(null, key);
        }

        return collectTags(active ? activeFilter : inactiveFilter, key);
    }

    public List<Transaction> getBoards(Boolean active, String tagValue) {
        if (active == null) {
            return findBoardsByTag(null, tagValue);
        }

        return findBoardsByTag(active ? activeFilter : inactiveFilter, tagValue);
    }

    public void removeListener(final CleanupListener listener) {
        listeners.remove(listener);
    }

    public interface CleanupListener {
        void cleanup();
    }

    private interface BoardFilter {
        boolean matches(final Transaction board);
    }

    // Starts at a count of one, because the constructor counts the first occurrence.
    private static class CountedValue<T> {
        T value;
        int count = 0;

        CountedValue(T value) {
            this.value = value;
            increment();
        }

        void increment() {
            count++;
        }
    }
}
