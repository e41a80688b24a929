/*
 * Keeps the boards of the "subscription_boards" property, leaving out boards tagged as generic
 * channels, and fetches the quick-link feeds of each board. When no interactor is stored for a
 * board, fetchFeeds starts a profile fetch. Once that profile comes online, InteractorCallback
 * creates a feed interactor, loads its first 30 feeds and stores it in boardFeeds; later fetches
 * reuse the stored interactor. Results pass through filterQuickLinks before reaching the caller,
 * and the stored interactors also relay feed changes to the SubscriptionListener set.
 * fetchAllFeeds fans out over all cached boards and reports once each has answered; reset cleans
 * up every interactor and drops the listeners.
 */
package com.belrazo.core;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync the list of boards subscribed to.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class SubscriptionBoardCache extends EntitySync<UserBinder> {
    private static final String TAG = "SubscriptionBoardCache";
    // Feed interactors keyed by board id. They are added in onOnlineChanged and reused by
    // fetchFeeds, and each is cleaned up when it is replaced or on reset.
    Map<String, BinderInteractor3> boardFeeds = new HashMap<>();
    final Set<SubscriptionListener> listeners = new ArraySet<>();
    // Latch of the latest fetchAllFeeds run. Callbacks compare their own latch with it, so results
    // from an older run are dropped.
    private CountDownLatch fetchLatch;
    // Results gathered by the current fetchAllFeeds run. The list is cleared at the start of each
    // run and handed to that run's callback as it is.
    private List<Feed> feeds = new ArrayList<>(3);
    // Every profile fetch that was started, so reset can clean up each of them.
    private List<BoardInteractor3> feedFetchers = new ArrayList<>();

    public SubscriptionBoardCache(ApiClient apiClient) {
        super(apiClient, apiClient.getUserId(), "subscription_boards");
    }

    private void startFeedFetch(final Board board, final ResultCallback<List<Feed>> resultCallback) {
        // The profile fetch only leads to the online event; feeds are loaded later by
        // InteractorCallback once the board is online.
        BoardInteractor3 interactor = new FileInteractor2();
        interactor.registerStateListener(new InteractorCallback(this, board, resultCallback));
        interactor.fetchUserProfile(board.getObjectId(), null);
        feedFetchers.add(interactor);
    }

    /**
     * Only return quick links.
     */
    final List<Feed> filterQuickLinks(final Collection<Feed> feedCollection) {
        // Never returns null: a null input yields an empty list, and quick links keep their
        // original order.
        final List<Feed> filteredFeeds = new ArrayList<>(3);
        if (feedCollection != null) {
            for (Feed feed : feedCollection) {
                if (isQuickLink(feed)) {
                    filteredFeeds.add(feed);
                }
            }
        }

        return filteredFeeds;
    }

    // True only for a tag named API_Is_Generic_Channel whose value is exactly "1". Any other
    // value, a null tag or a null tag list means the board is not generic.
    private boolean isGenericChannel(UserBinder binder) {
        List<Tag> tags = binder.getTags();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag != null) {
                    if ("API_Is_Generic_Channel".equals(tag.getName()) && "1".equals(tag.getValue()))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * A quick link is a comment whose rich text is JSON holding a "card" object with
     * "type" set to "quicklink".
     */
    private boolean isQuickLink(final Feed feed) {
        // A feed without a board comment is never a quick link.
        if (feed == null || feed.getBoardComment() == null) return false;

        PostEntity comment = feed.getBoardComment();
        if (comment != null) {
            final String richText = comment.getRichText();
            Log.d(TAG, "isQuickLink: richText={}", richText);
            // Null or empty rich text is rejected before any parsing.
            if (TextUtils.isEmpty(richText)) {
                return false;
            }

            // Text that is not a JSON object throws JSONException and falls through to false, so
            // plain comments are simply not quick links. For example,
            // {"card":{"type":"quicklink"}} gives true, while {"card":{"type":"note"}} or
            // {"text":"hi"} gives false.
            try {
                final JSONObject richTextJson = new JSONObject(richText);

                final JSONObject cardJson = richTextJson.optJSONObject("card");
                Log.d(TAG, "parseQuickLink: card={}", cardJson);
                return cardJson != null && "quicklink".equals(cardJson.optString("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Remove a listener.
     */
    public void removeListener(final SubscriptionListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void reset() {
        // The base reset runs first, then every profile fetcher and feed interactor is cleaned up
        // and forgotten. Listeners are cleared as well, so callers must add them again after a
        // reset.
        super.reset();
        for (BoardInteractor3 fetcher : feedFetchers) {
            fetcher.cleanup();
        }
        feedFetchers.clear();

        for (Map.Entry<String, BinderInteractor3> entry : boardFeeds.entrySet()) {
            entry.getValue().cleanup();
        }
        boardFeeds.clear();

        listeners.clear();
    }

    @Override
    protected Collection<UserBinder> parseBoards(final Collection<ResponseData> responses) {
        final Collection<UserBinder> newEntities = new ArrayList<>();
        for (ResponseData response : responses) {
            final String id = response.getString("id");
            // Only the id is read from each response, and the UserBinder is built from it under
            // this cache's objectId.
            final UserBinder newBinder = new UserBinder(objectId, id);
            // Generic channels are dropped here and in applyBoardChanges, so they never enter
            // entities.
            if (!isGenericChannel(newBinder))
                newEntities.add(newBinder);
        }

        return newEntities;
    }

    @Override
    protected void applyBoardChanges(final Collection<ResponseData> responses,
            final Collection<UserBinder> added,
            final Collection<UserBinder> updated,
            final Collection<UserBinder> deleted) {
        for (ResponseData response : responses) {
            final String id = response.getString("id");
            final UserBinder newBinder = new UserBinder(objectId, id);
            final String operation = response.getString("operation");

            // ADD and UPDATE are handled alike: a board already cached counts as updated, and a
            // new one counts as added. An ADD or UPDATE for a generic channel fails this test and
            // also the DELETE test, so it is ignored.
            if (("ADD".equals(operation) || "UPDATE".equals(operation)) && !isGenericChannel(newBinder)) {
                if (entities.contains(newBinder)) {
                    updated.add(newBinder);
                } else {
                    entities.add(newBinder);
                    added.add(newBinder);
                }
            } else if ("DELETE".equals(operation)) {
                // Removes every cached board equal to the deleted id and reports the cached
                // instance rather than the newly built one.
                final Iterator<UserBinder> iterator = entities.iterator();
                while (iterator.hasNext()) {
                    UserBinder binder = iterator.next();
                    if (newBinder.equals(binder)) {
                        iterator.remove();
                        deleted.add(binder);
                    }
                }
            }
        }
    }

    /**
     * Add a subscription listener. If listener already exists, it won't be added again.
     *
     * @param listener the listener to add.
     */
    public void addListener(final SubscriptionListener listener) {
        listeners.add(listener);
    }

    public void fetchFeeds(UserBinder board, final ResultCallback<List<Feed>> callback) {
        final OrgEntity org = CoreSdk.getInstance().getSession().getOrg();
        // With no org, or with channel subscription off, the callback gets an empty list at once
        // and nothing is fetched. A null callback is allowed on every path.
        if (org == null || !org.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onCompleted(Collections.<Feed>emptyList());
            }
            return;
        }

        // Interactors are stored under the board's object id, which here is set from getBoardId,
        // so the two keys agree.
        BinderInteractor3 fileInteractor3 = boardFeeds.get(board.getBoardId());
        if (fileInteractor3 != null) {
            // Reloads the first 30 feeds from offset 0 and filters them before they reach the
            // callback.
            fileInteractor3.loadBinders(0L, 30, null, new ResultCallback<Collection<Feed>>() {
                @Override
                public void onCompleted(Collection<Feed> feeds) {
                    if (callback != null) {
                        callback.onCompleted(filterQuickLinks(feeds));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        } else {
            // A Board carrying only the object id is enough to start the profile fetch. The
            // callback is answered later by InteractorCallback, with filtered feeds or with an
            // error.
            Board newBoard = new Board();
            newBoard.setObjectId(board.getBoardId());
            startFeedFetch(newBoard, callback);
        }
    }

    public void fetchAllFeeds(final ResultCallback<List<Feed>> callback) {
        final OrgEntity org = CoreSdk.getInstance().getSession().getOrg();
        if (org == null || !org.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onCompleted(Collections.<Feed>emptyList());
            }
            return;
        }

        // The cached boards are the channel list. With no boards the result is an empty list at
        // once, since no per-board callback would ever complete the run.
        List<UserBinder> allChannels = getEntities();
        if (allChannels == null || allChannels.isEmpty()) {
            if (callback != null) {
                callback.onCompleted(Collections.<Feed>emptyList());
            }
            return;
        }

        // One count per board. Each board's completion or error counts down once, and the run
        // reports when the count reaches zero. For example, with three boards of which one fails,
        // the callback gets the quick links of the other two after the third answer.
        final CountDownLatch latch = new CountDownLatch(allChannels.size());
        // Starting a new run replaces the latch, so callbacks still pending from an earlier run
        // return without touching feeds or the new count.
        fetchLatch = latch;
        feeds.clear();
        for (UserBinder board : allChannels) {
            fetchFeeds(board, new ResultCallback<List<Feed>>() {
                @Override
                public void onCompleted(List<Feed> feedCollection) {
                    if (latch != fetchLatch) return;
                    // fetchFeeds has already filtered these feeds, so filtering them again leaves
                    // them unchanged.
                    feeds.addAll(filterQuickLinks(feedCollection));
                    fetchLatch.countDown();
                    if (fetchLatch.getCount() == 0) {
                        if (callback != null) {
                            callback.onCompleted(feeds);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // A failing board still counts down, so one error cannot stall the run. Errors
                    // are only logged, and the caller only ever receives onCompleted.
                    if (latch != fetchLatch) return;
                    Log.e(TAG, "fetchFeeds: count={}, errorCode={}, message={}", fetchLatch.getCount(), errorCode, message);
                    fetchLatch.countDown();
                    if (fetchLatch.getCount() == 0) {
                        if (callback != null) {
                            callback.onCompleted(feeds);
                        }
                    }
                }
            });
        }
    }

    /**
     * Alerted whenever the feeds of a subscribed board change.
     */
    public interface SubscriptionListener {
        void onFeedsAdded(List<Feed> feeds);

        void onFeedsUpdated(List<Feed> feeds);

        void onFeedsDeleted(List<Feed> feeds);
    }

    // Follows the profile fetch of one board and turns its online event into a stored feed
    // interactor. Warnings and errors reach the fetch callback as onError.
    class InteractorCallback extends BoardInteractor3.DefaultStateListener {
        final SubscriptionBoardCache owner;
        final Board board;
        final ResultCallback callback;
        /**
         * Set on the first online event so the board is not set up twice.
         */
        private boolean wentOnline;

        InteractorCallback(SubscriptionBoardCache owner, Board board, ResultCallback callback) {
            this.owner = owner;
            this.board = board;
            this.callback = callback;
        }

        @Override
        public void onWarning(int code, String message) {
            if (callback != null)
                callback.onError(code, message);
        }

        /**
         * A failed fetch is handled as a warning.
         */
        @Override
        public void onError2(int code, String message) {
            onWarning(code, message);
        }

        @Override
        public void onOnlineChanged(boolean binderProfile) {
            // Acts only on the first change to online; offline events and later online events are
            // ignored.
            if (!binderProfile || wentOnline) return;
            wentOnline = true;
            BinderInteractor3 fileInteractor3 = new MemberRequestInteractorImpl();
            // From here on, this board's feed changes are relayed to every SubscriptionListener.
            fileInteractor3.addBinderListener(board, new ListenerNotifier(this));
            fileInteractor3.loadAllBinders(null);

            // The first 30 feeds answer the original fetchFeeds callback through FetchCallback.
            fileInteractor3.loadBinders(0L, 30, null, new FetchCallback(this));
            // If an interactor was already stored for the same board, it is cleaned up, so only
            // one stays active per board.
            BinderInteractor3 previousInteractor = boardFeeds.put(board.getObjectId(), fileInteractor3);
            if (previousInteractor != null) {
                previousInteractor.cleanup();
            }
        }

        /**
         * Hands the first page to the fetchFeeds caller after quick-link filtering.
         */
        class FetchCallback implements ResultCallback<Collection<Feed>> {
            final InteractorCallback interactorCallback;

            FetchCallback(InteractorCallback interactorCallback) {
                this.interactorCallback = interactorCallback;
            }

            @Override
            public void onCompleted(Collection<Feed> feeds) {
                if (interactorCallback.callback != null) {
                    interactorCallback.callback.onCompleted(interactorCallback.owner.filterQuickLinks(feeds));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (interactorCallback.callback != null) {
                    interactorCallback.callback.onError(errorCode, message);
                }
            }
        }

        /**
         * Passes feed changes through unfiltered to the listeners registered at the time of each
         * event.
         */
        class ListenerNotifier extends BinderInteractor3.EmptyBinderListener {
            final InteractorCallback interactorCallback;

            ListenerNotifier(InteractorCallback interactorCallback) {
                this.interactorCallback = interactorCallback;
            }

            @Override
            public void onBindersAdded2(List<Feed> feeds) {
                for (SubscriptionListener listener: interactorCallback.owner.listeners) {
                    listener.onFeedsAdded(feeds);
                }
            }

            @Override
            public void onBindersUpdated2(List<Feed> feeds) {
                for (SubscriptionListener listener: interactorCallback.owner.listeners) {
                    listener.onFeedsUpdated(feeds);
                }
            }

            @Override
            public void onBindersDeleted(List<Feed> feeds) {
                for (SubscriptionListener listener: interactorCallback.owner.listeners) {
                    listener.onFeedsDeleted(feeds);
                }
            }
        }
    }
}
