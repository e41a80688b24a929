/*
 * Keeps the current user's subscribed boards that are tagged as generic channels and fetches their
 * general card feeds. The EntitySync base holds the board list; parseBoards and applyBoardChanges
 * decide which boards enter it and how ADD, UPDATE and DELETE changes move them. Getting feeds for
 * a board takes two steps. startBoardFetch fetches the board profile once per id; when that fetch
 * reports an online change, a feed interactor stored in feedFetchers loads the first 30 feeds and
 * forwards live changes to the registered FeedListeners. fetchBoardFeeds uses an existing feed
 * interactor or starts that chain, fetchAllFeeds fans out over all boards, and reset cleans up
 * every interactor and listener.
 */
package com.belrazo.core;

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
 * Generic Channel subscription.
 */
public final class SubscriptionFeeds extends EntitySync<UserBinder> {
    private static final String TAG = "SubscriptionFeeds";

    /**
     * Profile fetch per board object id; an entry is removed on a warning or error so the next
     * request starts over, and reset clears them all.
     */
    Map<String, BoardInteractor3> boardFetchers = new HashMap<>();
    /**
     * Feed interactor per board id, added once a profile fetch reports an online change;
     * fetchBoardFeeds reuses it for later loads.
     */
    Map<String, BinderInteractor3> feedFetchers = new HashMap<>();
    /**
     * The state listener of each profile fetch in boardFetchers. Later callers for the board join
     * it and get its result.
     */
    Map<String, BoardFetchCallback> fetchCallbacks = new HashMap<>();
    /**
     * Receive unfiltered add, update and delete events from every board's feed interactor.
     */
    final Set<FeedListener> feedListeners = new android.support.v4.util.ArraySet<>();
    /**
     * Feeds gathered by the current fetchAllFeeds call; cleared at the start of each call and
     * handed to its callback as this same list instance.
     */
    private List<Feed> collectedFeeds = new ArrayList<>(3);
    /**
     * Counts the boards still to report in the current fetchAllFeeds call; used only as a counter,
     * since nothing awaits it.
     */
    private CountDownLatch pendingLatch;

    /**
     * Events carry every changed feed, not only the general ones that the fetch methods return.
     */
    public interface FeedListener {
        void onFeedsAdded(List<Feed> feeds);

        void onFeedsUpdated(List<Feed> feeds);

        void onFeedsDeleted(List<Feed> feeds);
    }

    /**
     * The base entity list is keyed by the current user's id under subscription_boards.
     */
    public SubscriptionFeeds(ApiClient apiClient) {
        super(apiClient, apiClient.getUserId(), "subscription_boards");
    }

    /**
     * True only if a non-null tag named API_Is_Generic_Channel has the value "1"; a null tag list
     * or any other value gives false.
     */
    private boolean isGenericChannel(UserBinder board) {
        List<Tag> tags = board.getTags();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag != null
                        && "API_Is_Generic_Channel".equals(tag.getName())
                        && "1".equals(tag.getValue())) {
                    // it is a generic channel
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts at most one profile fetch per object id. While a fetch for the same board is pending,
     * a second call does not fetch and its callback gets the result of the pending fetch.
     */
    private void startBoardFetch(Board board, final ResultCallback<List<Feed>> resultCallback) {
        String objectId = board.getObjectId();
        BoardInteractor3 boardInteractor = this.boardFetchers.get(objectId);
        if (boardInteractor == null) {
            BoardFetchCallback fetchCallback =
                    new BoardFetchCallback(this, board, resultCallback, objectId);
            // The listener is registered before fetchUserProfile so the first state change is not
            // missed.
            boardInteractor = new FileInteractor2();
            boardInteractor.registerStateListener(fetchCallback);
            boardInteractor.fetchUserProfile(objectId, null);
            this.boardFetchers.put(objectId, boardInteractor);
            this.fetchCallbacks.put(objectId, fetchCallback);
        } else if (resultCallback != null) {
            // The pending callback is replaced by a wrapper that calls the earlier one first, then
            // this one; with callers A, B and C the result reaches A, B, C in that order. A null
            // callback leaves the pending fetch unchanged.
            final BoardFetchCallback pending = this.fetchCallbacks.get(objectId);
            final ResultCallback<List<Feed>> first = pending.resultCallback;
            pending.resultCallback = new ResultCallback<List<Feed>>() {
                @Override
                public void onCompleted(List<Feed> feeds) {
                    if (first != null) {
                        first.onCompleted(feeds);
                    }
                    resultCallback.onCompleted(feeds);
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (first != null) {
                        first.onError(errorCode, message);
                    }
                    resultCallback.onError(errorCode, message);
                }
            };
        }
    }

    /**
     * Keeps only the feeds isGeneralFeed accepts; null input gives an empty list, never null.
     */
    final List<Feed> filterGeneralFeeds(Collection<Feed> feeds) {
        List<Feed> ret = new ArrayList<>(3);
        if (feeds != null) {
            for (Feed feed : feeds) {
                if (isGeneralFeed(feed)) {
                    ret.add(feed);
                }
            }
        }
        return ret;
    }

    /**
     * Determine whether it is general feed.
     *
     * @param feed the feed.
     * @return true for general feed, otherwise false.
     */
    private boolean isGeneralFeed(Feed feed) {
        // The comment's rich text is parsed as JSON. For example, {"card":{"type":"general"}} is
        // general, while a missing card, another type, empty text or invalid JSON gives false.
        if (feed == null || feed.getBoardComment() == null) {
            return false;
        }
        PostEntity comment = feed.getBoardComment();
        if (comment != null) {
            String richTextString = comment.getRichText();
            Log.d(TAG, "isGeneralFeed: richText={}", richTextString);
            if (TextUtils.isEmpty(richTextString)) {
                return false;
            }
            try {
                JSONObject richText = new JSONObject(richTextString);
                JSONObject card = richText.optJSONObject("card");
                Log.d(TAG, "parseGeneralFeed: card={}", card);
                return card != null && "general".equals(card.optString("type"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    public void removeListener(FeedListener listener) {
        this.feedListeners.remove(listener);
    }

    @Override
    protected void reset() {
        // Base state is reset first. Then each profile and feed interactor is cleaned up before
        // its map is cleared, and the feed listeners are dropped as well.
        super.reset();

        Set itor = boardFetchers.entrySet();
        for (Iterator it = itor.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            ((BoardInteractor3) entry.getValue()).cleanup();
        }
        this.boardFetchers.clear();
        this.fetchCallbacks.clear();

        itor = feedFetchers.entrySet();
        for (Iterator it = itor.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            ((BinderInteractor3) entry.getValue()).cleanup();
        }
        this.feedFetchers.clear();

        this.feedListeners.clear();
    }

    @Override
    protected Collection<UserBinder> parseBoards(Collection<ResponseData> boardData) {
        // Only generic channels become entities; other boards in the response are skipped.
        Collection boards = new ArrayList();

        for (ResponseData data : boardData) {
            String objectId = data.getString("id");
            UserBinder board = new UserBinder(this.objectId, objectId);
            if (isGenericChannel(board)) {
                // it is a generic channel
                boards.add(board);
            }
        }

        return boards;
    }

    @Override
    protected void applyBoardChanges(
            Collection<ResponseData> feedData,
            Collection<UserBinder> addedBoards,
            Collection<UserBinder> updatedBoards,
            Collection<UserBinder> removedBoards) {

        // ADD and UPDATE are treated alike: a board already in entities is reported as updated,
        // otherwise it is added and reported as added. DELETE removes and reports every equal
        // entity; any other operation is ignored.
        for (ResponseData data : feedData) {
            String objectId = data.getString("id");
            UserBinder board = new UserBinder(this.objectId, objectId);
            String operation = data.getString("operation");
            Iterator itor;
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (this.entities.contains(board)) {
                    updatedBoards.add(board);
                } else {
                    this.entities.add(board);
                    addedBoards.add(board);
                }
            } else if ("DELETE".equals(operation)) {
                for (itor = this.entities.iterator(); itor.hasNext(); ) {
                    UserBinder b = (UserBinder) itor.next();
                    if (board.equals(b)) {
                        itor.remove();
                        removedBoards.add(b);
                    }
                }
            }
        }
    }

    public void addListener(FeedListener listener) {
        this.feedListeners.add(listener);
    }

    /**
     * When the org is absent or has channel subscription off, the callback gets an empty list.
     * Otherwise an existing feed interactor reloads the first 30 feeds from offset 0, and the
     * callback gets only the general ones.
     */
    public void fetchBoardFeeds(UserBinder board, ResultCallback<List<Feed>> callback) {
        OrgEntity org = CoreSdk.getInstance().getSession().getOrg();
        if (org != null && org.isChannelSubscriptionEnabled()) {
            BinderInteractor3 interactor = this.feedFetchers.get(board.getBoardId());
            if (interactor != null) {
                interactor.loadBinders(
                        0L, 30,
                        null,
                        new ResultCallback<Collection<Feed>>() {
                            @Override
                            public void onCompleted(Collection<Feed> feeds) {
                                if (callback != null) {
                                    callback.onCompleted(filterGeneralFeeds(feeds));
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
                // With no feed interactor yet, a Board whose object id is the board id starts or
                // joins the profile fetch. boardFetchers and feedFetchers therefore share a key,
                // and the callback is answered once the feeds load.
                Board b = new Board();
                b.setObjectId(board.getBoardId());
                this.startBoardFetch(b, callback);
            }
        } else if (callback != null) {
            callback.onCompleted(Collections.emptyList());
        }
    }

    /**
     * Runs one fetchBoardFeeds per entity and answers once every board has reported. A board error
     * only counts down, so the result holds whatever succeeded. For example, with 3 boards where
     * one fails, the callback runs after the third report with the feeds of the other two.
     */
    public void fetchAllFeeds(ResultCallback<List<Feed>> callback) {
        OrgEntity org = CoreSdk.getInstance().getSession().getOrg();
        if (org != null && org.isChannelSubscriptionEnabled()) {
            List<UserBinder> boards = this.getEntities();
            if (boards != null && !boards.isEmpty()) {
                pendingLatch = new CountDownLatch(boards.size());
                collectedFeeds.clear();
                for (UserBinder board : boards) {
                    fetchBoardFeeds(board, new ResultCallback<List<Feed>>() {

                        @Override
                        public void onCompleted(List<Feed> feeds) {
                            // The list from fetchBoardFeeds is already filtered, so filtering it
                            // again keeps the same feeds.
                            collectedFeeds.addAll(filterGeneralFeeds(feeds));
                            pendingLatch.countDown();
                            // The callback fires once, on the report that brings the count to 0.
                            if (pendingLatch.getCount() == 0 && callback != null) {
                                callback.onCompleted(collectedFeeds);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "fetchFeeds: count={}, errorCode={}, message={}", pendingLatch.getCount(), errorCode, errorMessage);
                            pendingLatch.countDown();
                            if (pendingLatch.getCount() == 0 && callback != null) {
                                callback.onCompleted(collectedFeeds);
                            }
                        }
                    });
                }
            } else if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
        } else if (callback != null) {
            callback.onCompleted(Collections.emptyList());
        }
    }

    /**
     * State listener of one profile fetch. startBoardFetch may replace its resultCallback while
     * the fetch is pending, and the field is read again when the feeds complete, so callers who
     * join later are still answered.
     */
    class BoardFetchCallback extends BoardInteractor3.DefaultStateListener {
        final Board board;
        ResultCallback<List<Feed>> resultCallback;
        final String objectId;
        final SubscriptionFeeds outer;

        BoardFetchCallback(SubscriptionFeeds outer, Board board, ResultCallback<List<Feed>> resultCallback, String objectId) {
            this.outer = outer;
            this.board = board;
            this.resultCallback = resultCallback;
            this.objectId = objectId;
        }

        @Override
        public void onWarning(int code, String status) {
            // Dropping the fetcher lets the next fetchBoardFeeds start a new profile fetch, which
            // also overwrites this object's fetchCallbacks entry.
            outer.boardFetchers.remove(objectId);
            if (resultCallback != null) {
                resultCallback.onError(code, status);
            }
        }

        /**
         * A failed fetch is handled as a warning.
         */
        @Override
        public void onError2(int code, String message) {
            onWarning(code, message);
        }

        /**
         * Runs on every online change, whatever its value. Each call builds a new feed interactor,
         * loads all and then the first 30 feeds, and replaces and cleans up the previous
         * interactor.
         */
        @Override
        public void onOnlineChanged(boolean isOnline) {
            BinderInteractor3 feedInteractor = new MemberRequestInteractorImpl();
            feedInteractor.addBinderListener(board, new FeedListenerNotifier(this));
            feedInteractor.loadAllBinders(null);
            feedInteractor.loadBinders(0L, 30, null, new FeedCompletionCallback(this));

            BinderInteractor3 previous = outer.feedFetchers.put(objectId, feedInteractor);
            if (previous != null) {
                previous.cleanup();
            }
        }

        /**
         * Forwards feed events to every registered FeedListener without applying the general
         * filter.
         */
        class FeedListenerNotifier extends BinderInteractor3.EmptyBinderListener {
            final BoardFetchCallback fetchCallback;

            FeedListenerNotifier(BoardFetchCallback fetchCallback) {
                this.fetchCallback = fetchCallback;
            }

            @Override
            public void onBindersAdded2(List<Feed> items) {
                Iterator it = fetchCallback.outer.feedListeners.iterator();
                while (it.hasNext()) {
                    FeedListener listener = (FeedListener) it.next();
                    listener.onFeedsAdded(items);
                }
            }

            @Override
            public void onBindersUpdated2(List<Feed> items) {
                Iterator it = fetchCallback.outer.feedListeners.iterator();
                while (it.hasNext()) {
                    FeedListener listener = (FeedListener) it.next();
                    listener.onFeedsUpdated(items);
                }
            }

            @Override
            public void onBindersDeleted(List<Feed> items) {
                Iterator it = fetchCallback.outer.feedListeners.iterator();
                while (it.hasNext()) {
                    FeedListener listener = (FeedListener) it.next();
                    listener.onFeedsDeleted(items);
                }
            }
        }

        /**
         * Reads resultCallback at completion time, so callbacks chained in meanwhile also receive
         * the filtered feeds.
         */
        class FeedCompletionCallback implements ResultCallback<Collection<Feed>> {
            final BoardFetchCallback fetchCallback;

            FeedCompletionCallback(BoardFetchCallback fetchCallback) {
                this.fetchCallback = fetchCallback;
            }

            @Override
            public void onCompleted(Collection<Feed> feeds) {
                if (fetchCallback.resultCallback != null) {
                    fetchCallback.resultCallback.onCompleted(filterGeneralFeeds(feeds));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (fetchCallback.resultCallback != null) {
                    fetchCallback.resultCallback.onError(errorCode, message);
                }
            }
        }
    }
}
