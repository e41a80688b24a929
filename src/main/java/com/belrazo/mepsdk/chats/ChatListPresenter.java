/*
 * Keeps the chat list screen's data and pushes it to an attached ChatsView: a sorted set of chat
 * and meet entries built from the user's binders, plus member search results. attachView loads the
 * full binder list, and after that userBinderListener applies additions, removals and updates to
 * the same set and re-renders it. Searches combine local title matches from that set with paged
 * remote results, which are mapped back onto entries already in it. Star, read, accept, decline
 * and call actions forward to interactors or managers and otherwise only toggle progress on the
 * view. View calls are guarded by null checks, since cleanup detaches the view while callbacks may
 * still arrive.
 */
package com.belrazo.mepsdk.chats;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.RelationStore;
import com.belrazo.mepsdk.FeatureConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

class ChatListPresenter implements ChatsPresenter {
    private static final String TAG = "ChatListPresenter";
    /**
     * Orders the list: meets before chats, started meets before unstarted ones, and newer before
     * older within each group. The TreeSet keeps only one of any two items this returns 0 for, so
     * two binders with the same time are ordered by board id (both stay listed).
     */
    private final Comparator<BinderItem> itemComparator = new Comparator<BinderItem>() {
        // Board ids compare as strings, so id 10 sorts before id 9 ('1' is less than '9'). The
        // order is stable but not numeric.
        private int sameTime(BinderItem lhs, BinderItem rhs) {
            return String.valueOf(lhs.getBinder().getBoardId()).compareTo(String.valueOf(rhs.getBinder().getBoardId()));
        }

        // A higher last-feed timestamp comes first: with 200 against 100, the 200 side returns -1
        // and is placed ahead.
        private int compareChats(ChatItem lhs, ChatItem rhs) {
            long lts = lhs.getLastFeedTimestamp();
            long rts = rhs.getLastFeedTimestamp();
            if (lts > rts) {
                return -1;
            } else {
                return lts == rts ? sameTime(lhs, rhs) : 1;
            }
        }

        // Started meets are ordered among themselves by start time, newest first. Unstarted meets
        // fall back to last-feed time, the same rule used for chats.
        private int compareBinders(MeetItem lhs, MeetItem rhs) {
            if (lhs.isStarted()) {
                if (rhs.isStarted()) {
                    long lts = lhs.getStartTime();
                    long rts = rhs.getStartTime();
                    if (lts > rts) {
                        return -1;
                    } else {
                        return lts == rts ? sameTime(lhs, rhs) : 1;
                    }
                } else {
                    return -1;
                }
            } else if (rhs.isStarted()) {
                return 1;
            }

            long lts = lhs.getLastFeedTimestamp();
            long rts = rhs.getLastFeedTimestamp();
            if (lts > rts) {
                return -1;
            } else {
                return lts == rts ? sameTime(lhs, rhs) : 1;
            }
        }

        @Override
        public int compare(BinderItem lhs, BinderItem rhs) {
            // Two wrappers of the same binder compare as 0 before any timestamp is read, which
            // keeps compare consistent with equals.
            if (lhs.equals(rhs)) {
                return 0;
            }

            // The casts assume isMeet returns true for MeetItem entries and false for ChatItem
            // entries.
            if (lhs.isMeet()) {
                if (rhs.isMeet()) {
                    return compareBinders((MeetItem)lhs, (MeetItem)rhs);
                } else {
                    return -1;
                }
            } else {
                if (rhs.isMeet()) {
                    return 1;
                } else {
                    return compareChats((ChatItem)lhs, (ChatItem)rhs);
                }
            }
        }
    };
    /**
     * An entry's position is fixed when it is inserted, and a later timestamp change does not move
     * it; this is why updates remove and then re-add. Iteration order is the display order handed
     * to the view.
     */
    private final TreeSet<BinderItem> items = new TreeSet<BinderItem>(itemComparator);

    /**
     * Relation store whose collection events are subscribed to in the constructor and unsubscribed
     * from in cleanup.
     */
    private final RelationStore eventBus;
    private final BinderInteractor2.BinderListener userBinderListener = new BinderInteractor2.BinderListener() {

        // Skips inactive binders when the feature config hides them, which is the same filter
        // attachView applies on the initial load.
        private void addBinders(List<UserBinder> binders) {
            // Insert new items in ordered list
            for (UserBinder binder : binders) {
                if (FeatureConfig.isInactiveRelationChatHidden() && binder.isInactive()) {
                    continue;
                }

                BinderItem item = BinderItem.fromBinder(binder);
                items.add(item);
            }
        }

        // Scans linearly and matches by binder equality instead of calling items.remove, so
        // finding the entry depends only on equality and not on where the comparator would place
        // it now. Only the first match per binder is removed.
        private void removeFromItems(List<UserBinder> binders) {
            // Remove matching items from the list
            for (UserBinder binder : binders) {
                Iterator<BinderItem> it = items.iterator();
                while (it.hasNext()) {
                    BinderItem item = it.next();
                    if (item.matchesBinder(binder)) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        // Runs the same scan over the stored remote search results, so a deleted binder does not
        // come back when refreshSearchResults redraws them.
        private void removeFromResults(List<UserBinder> binders) {
            // Remove matching items from the search results
            for (UserBinder binder : binders) {
                Iterator<BinderItem> it = searchResults.iterator();
                while (it.hasNext()) {
                    BinderItem item = it.next();
                    if (item.matchesBinder(binder)) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        @Override
        public void onBindersAdded(List<UserBinder> binders) {
            Log.i(TAG, "onUserBindersCreated: " + binders);
            addBinders(binders);
            updateView();
        }

        @Override
        public void onBindersRemoved(List<UserBinder> binders) {
            Log.i(TAG, "onUserBindersDeleted: " + binders);
            // Only removals prune searchResults; onBindersUpdated leaves them alone.
            removeFromResults(binders);
            removeFromItems(binders);
            updateView();
        }

        @Override
        public void onBindersUpdated(List<UserBinder> binders) {
            Log.i(TAG, "onUserBindersUpdated: " + binders);
            // Removing and then adding re-sorts the entry using the binder's new timestamps. It
            // also rebuilds the wrapper, so a binder that switched between meet and chat gets the
            // right subclass, and one that became inactive can be filtered out.
            removeFromItems(binders);
            addBinders(binders);
            updateView();
        }
    };

    /**
     * Null until attachView runs and null again after cleanup; each UI call below checks it.
     */
    private ChatsView view = null;
    private final BinderInteractor2 userBindersInteractor =
            InteractorFactory.getInstance().makeUserBindersInteractor();

    private GlobalSearchInteractor searchInteractor;
    /**
     * Carries the keyword, start index and page size from one page to the next. It is rebuilt on
     * each new search and reused for load-more.
     */
    GlobalSearchInteractor.SearchCriteria pendingSearch;
    /**
     * Start index of the next remote page; it is reset to 0 on a new search.
     */
    private int searchOffset = 0;
    /**
     * Identifies the current remote search, so the next new search can cancel it.
     */
    private String searchId;
    /**
     * Entries matched by remote search so far, across every loaded page; refreshSearchResults
     * redraws from this list.
     */
    private List<BinderItem> searchResults = new ArrayList<BinderItem>();

    /**
     * Listeners are registered here, before any view is attached. Binder events that arrive
     * earlier still update the set, but updateView skips rendering while view is null.
     */
    ChatListPresenter() {
        userBindersInteractor.setListener(userBinderListener);
        eventBus = CoreSdk.getInstance().getRelationStore();
        eventBus.addCollectionListener(binderUpdateListener);

        searchInteractor = new GlobalSearchInteractorImpl();
    }

    private void onBindersChanged() {
    }

    /**
     * Refreshes the unread count first, then copies the set into a list in comparator order. The
     * view receives a snapshot that later set changes do not alter.
     */
    private void updateView() {
        if (view == null) {
            return;
        }

        updateUnreadCount();

        List<BinderItem> itemList = new ArrayList<BinderItem>(items.size());
        itemList.addAll(items);
        view.showItems(itemList);
    }

    private void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * Sums the unread counts of chat entries only; meets add nothing. Example: chats with 2 and 3
     * unread, plus any number of meets, give 5.
     */
    private void updateUnreadCount() {
        if (view == null) {
            return;
        }

        int unreadCount = 0;
        for (BinderItem item : items) {
            if (!item.isMeet()) {
                unreadCount += ((ChatItem)item).getUnreadCount();
            }
        }
        view.setUnreadCount(unreadCount);
    }

    @Override
    public void attachView(ChatsView view) {
        // The view is stored before loading so the callback below can render into it. Progress
        // stays shown until the load completes or fails.
        this.view = view;
        if (view != null) {
            view.showProgress();
        }

        onBindersChanged();

        Log.d(TAG, "retrieve UserBinder list...");
        // The result replaces the whole set rather than merging into it, so entries left from an
        // earlier attach are dropped.
        userBindersInteractor.listBinders(false, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> result) {
                Log.d(TAG, "retrieve UserBinder list successfully, size = {}", result.size());
                items.clear();
                for (UserBinder binder : result) {
                    if (FeatureConfig.isInactiveRelationChatHidden() && binder.isInactive()) {
                        continue;
                    }

                    BinderItem item = BinderItem.fromBinder(binder);
                    items.add(item);
                }

                updateView();
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "retrieve UserBinder list failed: code = {}, msg = {}", errorCode,
                        errorMessage);
                // On failure the set keeps whatever it held and nothing new is rendered.
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // The view is cleared first, so callbacks that arrive after cleanup skip all UI work.
        this.view = null;

        eventBus.removeCollectionListener(binderUpdateListener);

        userBindersInteractor.cleanup();
        items.clear();
        ChatListVisibilityTracker.releaseInstance();

        if (searchInteractor != null) {
            searchInteractor.cleanup();
            searchInteractor = null;
        }
    }

    private final CollectionListener<UserRelation> binderUpdateListener = new CollectionListener<UserRelation>() {
        @Override
        public void onAdded(Collection<UserRelation> elements) {
            onBindersChanged();
        }

        @Override
        public void onUpdated(Collection<UserRelation> elements) {
            onBindersChanged();
        }

        @Override
        public void onDeleted(Collection<UserRelation> elements) {
            onBindersChanged();
        }
    };

    @Override
    public void searchMembers(String keyword, boolean isLoadMore) {
        // Search the local items first.
        List<BinderItem> localMatches = searchChats(keyword);

        // A new search (not load-more) does several things: it resets paging and stored results,
        // cancels the previous remote search by its id, and builds criteria under a fresh random
        // id. Load-more keeps all of these and continues from searchOffset.
        if (!isLoadMore) {
            this.searchOffset = 0;
            this.searchResults.clear();

            searchInteractor.cancelSearch(searchId);

            searchId = UUID.randomUUID().toString();
            pendingSearch = new GlobalSearchInteractor.SearchCriteria(searchId);
            pendingSearch.category("member");

            if (view != null) {
                view.showProgress();
            }
        }

        // Covers a load-more call made before any new search has built criteria.
        if (pendingSearch == null) {
            pendingSearch = new GlobalSearchInteractor.SearchCriteria(searchId);
            pendingSearch.category("member");
        }

        pendingSearch.keyword(keyword);
        pendingSearch.startIndex(searchOffset);
        // Each remote request asks for 20 entries starting at searchOffset.
        pendingSearch.pageSize(20);

        searchInteractor.search(pendingSearch, new ResultCallback<GlobalSearchInteractor.SearchResult>() {
            @Override
            public void onCompleted(GlobalSearchInteractor.SearchResult result) {
                if (result == null) {
                    return;
                }

                if (view != null) {
                    view.hideProgress();
                }

                searchOffset += (result.getItems().size() == 0) ? result.getItems().size() : result.getErrorCode();

                // Remote hits whose board id is already among the local title matches are removed,
                // so one binder is not shown in both lists.
                List<GlobalSearchInteractor.SearchItem> remoteItems = result.getItems();
                Iterator<GlobalSearchInteractor.SearchItem> it = remoteItems.iterator();
                while (it.hasNext()) {
                    GlobalSearchInteractor.SearchItem item = it.next();
                    for (BinderItem binderItem : localMatches) {
                        if (item.getBoardId().equals(binderItem.binder.getBoardId())) {
                            it.remove();
                        }
                    }
                }

                // Maps the remaining hits onto entries already in the set, and hits without a
                // matching entry are dropped. The mapped entries accumulate in searchResults for
                // later pages and refreshes.
                List<BinderItem> items = new ArrayList<BinderItem>();
                if (remoteItems != null && remoteItems.size() > 0) {
                    items = findMatchingItems(remoteItems);
                    searchResults.addAll(items);
                }

                if (view == null) {
                    return;
                }
                // Load-more appends to what the view already shows, while a new search replaces
                // it. Local matches are passed along with every page.
                if (isLoadMore) {
                    view.appendSearchResults(localMatches, items);
                } else {
                    view.showSearchResults(localMatches, items);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A failed new search shows the error message. A failed load-more only hides
                // progress, which leaves earlier pages on screen.
                if (view != null) {
                    if (!isLoadMore) {
                        view.showError(errorMessage);
                    } else {
                        view.hideProgress();
                    }
                }

                Log.e(TAG, "errorCode==" + errorCode + ",message=" + errorMessage);
            }

        });
    }

    /**
     * Redraws search results without a network request. Local title matches are recomputed from
     * the current set, and stored remote results that now also match locally are removed from a
     * copy; searchResults itself is left unchanged.
     */
    @Override
    public void refreshSearchResults(String keyword) {
        List<BinderItem> localMatches = searchChats(keyword);
        // Drop the remote results that are already among the local matches.
        List<BinderItem> remoteMatches = new ArrayList<BinderItem>(searchResults);
        Iterator<BinderItem> it = remoteMatches.iterator();
        while (it.hasNext()) {
            BinderItem remoteItem = it.next();
            for (BinderItem localItem : localMatches) {
                if (remoteItem.binder.getBoardId().equals(localItem.binder.getBoardId())) {
                    it.remove();
                }
            }
        }

        if (view != null) {
            view.showSearchResults(localMatches, remoteMatches);
        }
    }

    /**
     * Does a case-insensitive substring match on the display names of chat entries only, so meets
     * never become local matches. Example: keyword "ANN" matches "Joanna" because both are
     * lowercased first. Entries with an empty name never match, and results follow the set's
     * display order.
     */
    private List<BinderItem> searchChats(String keyword) {
        Iterator<BinderItem> it = items.iterator();
        List<BinderItem> result = new ArrayList<BinderItem>();
        while (it.hasNext()) {
            BinderItem item = it.next();
            if (item instanceof ChatItem && !item.isMeet()) {
                String name = item.getDisplayName();
                if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(keyword.toLowerCase())) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Passes visibility to the tracker when one exists, and becoming visible also cancels every
     * notification. The list is re-rendered whether visible is true or false.
     */
    @Override
    public void setVisible(boolean visible) {
        ChatListVisibilityTracker tracker = ChatListVisibilityTracker.getInstance();
        if (tracker != null) {
            tracker.setVisible(visible);
        }

        if (visible) {
            BinderNotificationManager.getInstance().cancelAllNotifications();
        }

        updateView();
    }

    /**
     * The callbacks only hide progress and log; the list is not changed here. unstarChat,
     * markChatAsRead, declineChat and acceptMeet follow the same pattern with a different
     * interactor call.
     */
    @Override
    public void starChat(ChatItem item) {
        showProgress();

        final UserBinder userBinder = item.getBinder();

        userBindersInteractor.setStarred(userBinder, true, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
                Log.i(TAG, "Star chat[id={}] successfully!", userBinder.getBoardId());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                hideProgress();
                Log.i(TAG, "Star chat[id={}] failed!", userBinder.getBoardId());
            }
        });
    }

    @Override
    public void unstarChat(ChatItem item) {
        showProgress();

        final UserBinder userBinder = item.getBinder();

        userBindersInteractor.setStarred(userBinder, false, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
                Log.i(TAG, "Unstar chat[id={}] successfully!", userBinder.getBoardId());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                hideProgress();
                Log.i(TAG, "Unstar chat[id={}] failed!", userBinder.getBoardId());
            }
        });
    }

    /**
     * For each search hit, in hit order, collects every entry in the set with the same board id. A
     * hit with no such entry adds nothing.
     */
    private List<BinderItem> findMatchingItems(List<GlobalSearchInteractor.SearchItem> searchItems) {
        List<BinderItem> result = new ArrayList<BinderItem>();
        if (searchItems != null && searchItems.size() > 0) {
            for (GlobalSearchInteractor.SearchItem item : searchItems) {
                for (BinderItem binderItem : items) {
                    if (item.getBoardId().equals(binderItem.binder.getBoardId())) {
                        result.add(binderItem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Does nothing when a meet is already in progress or the binder has no meet session key.
     * Otherwise progress stays shown until the join listener reports completion or an error.
     */
    @Override
    public void joinScheduledMeet(UserBinder binder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        Log.d(TAG, "joinMeet meetId" + binder.getMeetSessionKey());

        if (TextUtils.isEmpty(binder.getMeetSessionKey())) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().joinMeet(binder.getMeetSessionKey(),
                new LiveMeetManager.JoinListener() {
                    @Override
                    public void onJoinCompleted(String message) {
                        if (view != null) {
                            view.showMeetError(message);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError5(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onJoinStatus(LiveMeetManager.JoinStatus status) {
                        //Ignore.
                    }
                }, null);
    }

    @Override
    public void markChatAsRead(ChatItem item) {
        showProgress();

        final UserBinder userBinder = item.getBinder();

        // The request is asynchronous. The notification cancel that follows runs immediately,
        // without waiting for the server's result.
        userBindersInteractor.markAsRead(userBinder, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
                Log.i(TAG, "Mark chat[id={}] as read successfully!", userBinder.getBoardId());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                hideProgress();
                Log.i(TAG, "Mark chat[id={}] as read failed!", userBinder.getBoardId());
            }
        });

        // when mark as read, dismiss notification.
        BinderNotificationManager.getInstance().cancelNotification(userBinder.getBoardId());
    }

    /**
     * Refused with a microphone warning while the device is in a system phone call. On success the
     * call session is stored in CallSessionManager before the call screen opens, and the binder's
     * host is passed as the peer user under the "call_peer_user" extra.
     */
    @Override
    public void joinAudioCall(final UserBinder binder) {

        if (AppUtils.isInCall(BinderAppManager.getAppContext())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            if (view != null) {
                view.showWarning(BinderAppManager.getLocalizedString(R.string.Unable_to_access_microphone));
            }
            return;
        }

        showProgress();

        final MeetImpl meet = new MeetImpl(binder);
        LiveMeetManager.getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession result) {
                Log.i(TAG, "joinAudioCall: completed");

                // save call session in CallSessionManager.
                CallSessionManager.getInstance().setSession(result);
                hideProgress();
                Bundle extras = new Bundle();
                extras.putParcelable("call_peer_user", new UserImpl(binder.getHost()));
                if (ChatListPresenter.this.view != null)
                    ChatListPresenter.this.view.openCallScreen(meet, extras);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                hideProgress();
            }

        });
    }

    @Override
    public void declineChat(MeetItem item) {
        showProgress();

        final UserBinder userBinder = item.getBinder();

        userBindersInteractor.dismissBinder(userBinder, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
                Log.i(TAG, "Decline chat[id={}] successfully!", userBinder.getBoardId());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                hideProgress();
                Log.i(TAG, "Decline chat[id={}] failed!", userBinder.getBoardId());
            }
        });
    }

    @Override
    public void acceptMeet(final MeetItem item) {
        showProgress();

        final UserBinder userBinder = item.getBinder();

        userBindersInteractor.acceptMeetInvitation(userBinder, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
                Log.i(TAG, "Accept meet[id={}] successfully!", userBinder.getBoardId());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                hideProgress();
                Log.i(TAG, "Accept meet[id={}] failed!", userBinder.getBoardId());
            }
        });
    }

    /**
     * Delegates to cleanup, which also releases the shared visibility tracker and the search
     * interactor.
     */
    @Override
    public void destroy() {
        cleanup();
    }

    @Override
    public void onDone(Void result) {

    }

    /**
     * Reads the current group's chat setting on every call; nothing is cached.
     */
    @Override
    public boolean isChatEnabled() {
        return CoreSdk.getInstance().getGroupManager().getGroup().isChatEnabled();
    }
}
