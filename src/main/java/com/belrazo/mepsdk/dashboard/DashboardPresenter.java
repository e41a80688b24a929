/*
 * Feeds a dashboard screen from SDK caches and interactors: contact relations, ongoing and
 * standalone meets, the scheduled meet list, transactions and their processing counts, quick
 * links, general feeds and channel items, each pushed into a DashboardView. The expected order of
 * calls is initialize (creates interactors and registers cache listeners), then onViewCreate or
 * attachView (binds the view and does the first loads), onResume on each return to the screen,
 * startTimer and stopTimer around the five-minute meet-list poll, detachView, and finally cleanup
 * to unregister. Change events come in through the listener interfaces the class implements and
 * through its inner listeners. They update the shared lists ongoingMeets, projectMeets and
 * relationItems and re-render only the section affected. Each view call sits behind a null check,
 * so async results that arrive after detachView are dropped.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.BoardItemInteractor;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.SrChannelInteractor;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionProcessor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.ConnectionWatcher;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.RelationStore;
import com.belrazo.core.SubscriptionBoardCache;
import com.belrazo.core.SubscriptionFeeds;
import com.belrazo.core.TransactionBoardCache;
import com.belrazo.mepsdk.FeatureConfig;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.repo.ACDChannelRepo;
import com.belrazo.mepsdk.util.GeneralFeedUtils;
import com.belrazo.mepsdk.util.QuickLinksUtil;
import com.belrazo.mepsdk.util.TransactionUtils;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The presenter is itself the listener for binders, meet items, batch presence, session binder
 * events, transaction collection changes, processing progress and permission changes. That is why
 * initialize, onViewCreate and cleanup register and unregister "this" with several managers.
 */
public class DashboardPresenter implements DashboardContract, BinderInteractor2.BinderListener,
        BoardItemInteractor.ItemListener, PresenceManager.BatchPresenceListener,
        BinderSessionInteractor.BinderEventListener, CollectionListener<Transaction>,
        TransactionProcessor.ProcessListener, ConversationPermissions.ChangeListener {
    private static final String TAG = "DashboardPresenter";

    /**
     * Null before onViewCreate and after detachView. Every callback checks it, because async work
     * started while a view was bound can finish after it is gone.
     */
    private DashboardView view;
    private PresenceManager presenceManager;
    /**
     * The transaction cache, despite the field name. onViewCreate and refreshUserBinders
     * dereference it unguarded, so initialize must run first.
     */
    private TransactionBoardCache binderManager;
    private TransactionProcessor transactionManager;
    private BinderInteractor2 meetInteractor;
    private BoardItemInteractor meetListInteractor;
    private ConnectionWatcher connectionMonitor;
    /**
     * Created lazily by startTimer and nulled by stopTimer. A non-null value means a poll is
     * scheduled.
     */
    private Timer refreshTimer;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the presenter.
     * Timer ticks are posted through it so refreshMeetList runs on that thread rather than on the
     * Timer's own thread.
     */
    private Handler handler = new Handler();
    private ACDChannelRepo listRepo;
    private SrChannelInteractor settingsInteractor;
    /**
     * Started meets with the meet flag. Filled by classifyMeets and onBindersAdded, reconciled by
     * onBindersUpdated, pruned by refreshOngoingMeets.
     */
    private List<UserBinder> ongoingMeets = new ArrayList<>();
    /**
     * Standalone binders, kept sorted by meetComparator each time refreshProjectMeets renders
     * them. One binder can sit in both this list and ongoingMeets.
     */
    private List<UserBinder> projectMeets = new ArrayList<>();
    private RelationStore relationManager;
    private BoardRelationCache meetMapper;
    /**
     * After a refresh with more than three relations, this holds only the first three sorted
     * items. queryPresence and onBatchPresenceChanged therefore only see those.
     */
    private List<RelationItem> relationItems;
    private RelationInteractorImpl orgInteractor;
    private QuickLinkDataListener quickLinkDataListener;
    private FeedDataListener feedDataListener;

    /**
     * Any add, update or delete of a relation rebuilds the whole relation section, and the changed
     * items are not used.
     */
    private final CollectionListener<UserRelation> relationListener =
            new CollectionListener<UserRelation>() {
                @Override
                public void onAdded(Collection<UserRelation> userRelations) {
                    refreshRelationData();
                }

                @Override
                public void onUpdated(Collection<UserRelation> userRelations) {
                    refreshRelationData();
                }

                @Override
                public void onDeleted(Collection<UserRelation> userRelations) {
                    refreshRelationData();
                }
            };

    /**
     * Pairs each relation with its default board. Boards with no relation become "more" items. The
     * sorted relation list is capped at three for display. Example: 5 relations and 2 active
     * unpaired boards give moreCount = (5 - 3) + 2 = 4, and moreUnreadCount is the unread total of
     * the boards at sorted positions 3 and 4.
     */
    private void refreshRelationData() {
        Log.i(TAG, "handleRelationDataChange");
        // Reused across calls and cleared first, so every rebuild starts from an empty list.
        if (relationItems == null) {
            relationItems = new ArrayList<>();
        }
        relationItems.clear();
        // Before initialize there is no store, so the view is not touched and presence is not
        // queried.
        if (relationManager == null) {
            return;
        }
        List<RelationItem> more = new ArrayList<>();
        List<UserRelation> relations = relationManager.getRelations();
        // A copy, because boards matched to a relation are removed from it below. Only unmatched
        // boards remain for the "more" group.
        List<UserBinder> connect = new ArrayList<>(meetMapper.getAllBoards());
        if (relations != null) {
            for (UserRelation relation : relations) {
                RelationItem item = new RelationItem();
                item.setRelation(relation);
                UserBinder l = meetMapper.getDefaultBoard(relation);
                if (l != null) {
                    item.setBinder(l);
                    connect.remove(l);
                }
                relationItems.add(item);
            }

            for (UserBinder l : connect) {
                // With the feature switch on, inactive unpaired boards are neither shown nor
                // counted in moreCount.
                if (FeatureConfig.isInactiveRelationChatHidden() && l.isInactive()) {
                    // don't show inactive relation item
                    continue;
                }
                RelationItem item = new RelationItem();
                item.setBinder(l);
                more.add(item);
            }
        }
        sortRelations(relationItems);
        int moreCount = 0;
        int moreUnreadCount = 0;
        // With three or fewer relations nothing is trimmed: moreCount counts only the unpaired
        // boards, and moreUnreadCount stays 0 even if those boards have unread feeds.
        if (relationItems.size() <= 3) {
            moreCount = more.size();
        } else {
            // set moreCount as the number of "more" group
            for (int pos = 0; pos < relationItems.size(); pos++) {
                if (pos < 3) {
                    continue;
                }
                RelationItem item = relationItems.get(pos);
                UserBinder l = item.getBinder();
                if (l != null) {
                    moreUnreadCount += l.getUnreadFeedCount();
                }
            }

            moreCount += (relationItems.size() - 3);
            moreCount += more.size();
            // A view of the first three sorted items. It replaces the field, so later presence
            // work covers these three only.
            relationItems = relationItems.subList(0, 3);
        }
        if (view != null) {
            view.showRelations(relationItems, moreCount, moreUnreadCount);
        }
        // Runs after the view has the items, so the view's refreshPresence call in the callback
        // redraws rows it already shows.
        queryPresence();
    }

    /**
     * Sends one batch status query for the displayed relations. On success the view redraws
     * presence. On failure only a log entry is written.
     */
    private void queryPresence() {
        // query their presence status
        if (relationItems == null) {
            return;
        }
        List<User2> users = new ArrayList<>();
        for (RelationItem item : relationItems) {
            // Every item in relationItems was built from a relation in refreshRelationData, so
            // getRelation is set here. Board-only items never enter this list.
            users.add(item.getRelation());
        }
        presenceManager.queryStatuses(users, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.refreshPresence();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMsg);
            }
        });
    }

    // removed start now meets from meet list.
    private List<UserBinder> filterInstantMeets(List<UserBinder> meets) {
        if (meets == null || meets.isEmpty()) {
            return meets;
        }
        Log.d(TAG, "filterInstantMeet meets:" + meets.size());
        Iterator<UserBinder> it = meets.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (binder.getScheduledStartTime() == 0) {
                it.remove();
                Log.d(TAG, "filterInstantMeet remove instant meet: " + binder);
            }
        }
        Log.d(TAG, "filterInstantMeet meets:" + meets.size());
        return meets;
    }

    /**
     * Rebuilds both meet lists from a full binder listing. An empty or null listing returns early,
     * keeping the previous lists and skipping the view refresh.
     */
    private void classifyMeets(List<UserBinder> meets) {
        if (meets == null || meets.isEmpty()) {
            return;
        }
        ongoingMeets.clear();
        projectMeets.clear();
        for (UserBinder binder : meets) {
            // The two checks are independent, so a started standalone binder lands in both lists.
            if (binder.isMeetStarted()) {
                ongoingMeets.add(binder);
            }
            if (binder.isStandalone()) {
                projectMeets.add(binder);
            }
        }
        refreshMeetViews();
    }

    /**
     * Keeps meets whose scheduled start falls in [now, now + 4 calendar months], with both ends
     * inclusive. Example: called on 10 January, a meet starting 11 May or one that started an hour
     * ago is removed in place.
     */
    private List<UserBinder> filterMeetsOutOfTimeRange(List<UserBinder> meets) {
        if (meets == null || meets.isEmpty()) {
            return meets;
        }
        Log.d(TAG, "filterMeetOutOfTimeRange meets:" + meets.size());
        Calendar calendar = Calendar.getInstance();
        long fromTime = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, 4);
        long endTime = calendar.getTimeInMillis();
        Iterator<UserBinder> it = meets.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (binder.getScheduledStartTime() > endTime || binder.getScheduledStartTime() < fromTime) {
                it.remove();
                Log.d(TAG, "filterMeetOutOfTimeRange remove instant meet: " + binder);
            }
        }
        Log.d(TAG, "filterMeetOutOfTimeRange meets:" + meets.size());
        return meets;
    }

    /**
     * The results array is read as scheduled, completed and failed, the same order onProgress
     * uses. When all scheduled steps are accounted for, for example {5, 3, 2}, the view gets 0, 0,
     * 0. Otherwise, for example {5, 3, 1}, the raw counts pass through.
     */
    private void refreshProcessingInfo() {
        Log.d(TAG, "getProcessingInfo");
        int[] results = transactionManager.getProgressCounts();
        if (results[0] == results[1] + results[2]) {
            if (view != null) {
                view.updateProcessCounts(0, 0, 0);
            }
        } else {
            if (view != null) {
                view.updateProcessCounts(results[0], results[1], results[2]);
            }
        }
    }

    private void refreshMeetViews() {
        refreshOngoingMeets();
        refreshProjectMeets();
    }

    /**
     * Attaches the matching user binder as parent to each repo item by board id, a nested loop
     * over both lists. getList answers null when the channel list did not arrive within its wait
     * (on the main thread the answer cannot arrive before the wait ends): the view is left as it
     * is then, and the repo listener's onCreated brings the loaded channels.
     */
    private void syncRepoList() {
        // Without a repo (before initialize) or a bound view there is nothing to sync into.
        if (listRepo == null || view == null) {
            return;
        }
        List<UserBinder> userBinders = CoreSdk.getInstance().getUserBinderCache().getEntities();
        List<BinderItem> items = listRepo.getList();
        if (items == null) {
            return;
        }
        // The nested loop is O(binders × items). A binder whose id matches several items becomes
        // the parent of each of them.
        if (userBinders != null && items.size() > 0) {
            for (UserBinder userBinder : userBinders) {
                for (BinderItem item : items) {
                    if (IdUtils.isSameId(userBinder.getBoardId(), item.getBinderId())) {
                        item.setParent(userBinder);
                    }
                }
            }
        }
        view.setBinderItems(items);
    }

    /**
     * Fetches meet items whose time range runs from now to four months ahead, using the same
     * window as filterMeetsOutOfTimeRange. Driven by the refresh timer. Errors leave the list as
     * it was.
     */
    private void refreshMeetList() {
        Log.i(TAG, "refreshMeetList");
        Calendar calendar = Calendar.getInstance();
        long fromTime = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, 4);
        long endTime = calendar.getTimeInMillis();
        if (meetListInteractor != null) {
            meetListInteractor.retrieveItems(fromTime, endTime, new ResultCallback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> meets) {
                    // Copied into an ArrayList so the iterator removals below and
                    // filterInstantMeets can change it without touching the interactor's
                    // collection.
                    List<UserBinder> list = new ArrayList<>(meets);
                    // remove old recurring meet
                    Iterator<UserBinder> it = list.iterator();
                    while (it.hasNext()) {
                        UserBinder binder = it.next();
                        // Ended recurring meets are dropped first, then instant meets inside
                        // filterInstantMeets. What reaches the view has both filters applied.
                        if (binder.isMeetEnded() && binder.isRecurringMeet()) {
                            it.remove();
                        }
                    }
                    if (view != null) {
                        view.showMeetList(filterInstantMeets(list));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }

    /**
     * Prunes ongoingMeets in place before showing it. A meet leaves when it lost the meet flag, is
     * no longer started, or has an empty name. The pruning sticks for later renders.
     */
    private void refreshOngoingMeets() {
        Log.i(TAG, "handleOngoingMeetDataChange");
        Iterator<UserBinder> it = ongoingMeets.iterator();
        while (it.hasNext()) {
            UserBinder meet = it.next();
            if (!meet.isMeetFlag() || !meet.isMeetStarted() || TextUtils.isEmpty(meet.getName())) {
                it.remove();
            }
        }
        if (view != null) {
            view.showOngoingMeets(ongoingMeets);
        }
    }

    /**
     * Only runs when initialize created the channel interactor, that is when service requests were
     * enabled then. The flag is true when the org has at least one channel, and false on error or
     * on a null or empty result.
     */
    private void checkHasScheduledMeets() {
        if (settingsInteractor != null) {
            settingsInteractor.retrieveChannels(SessionManager.getInstance().getOrgId(), new ResultCallback<List<BinderItem>>() {
                @Override
                public void onCompleted(List<BinderItem> binderItems) {
                    if (view != null) {
                        view.setHasScheduledMeets(binderItems != null && binderItems.size() > 0);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.setHasScheduledMeets(false);
                    }
                }
            });
        }
    }

    /**
     * Loads general feeds asynchronously and shows them. On error the feed section is left
     * unchanged.
     */
    private void loadGeneralFeeds() {
        GeneralFeedUtils.fetchGeneralFeeds(new ResultCallback<List<GeneralFeedData>>() {
            @Override
            public void onCompleted(List<GeneralFeedData> generalFeeds) {
                if (view != null) {
                    view.showGeneralFeeds(generalFeeds);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Sorts, then shows up to three project meets. Past three, the rest are summarized. Example: 5
     * sorted meets with unread counts 0, 2, 1, 4, 3 show the first three with moreCount 2 and
     * moreUnreadCount 4 + 3 = 7.
     */
    private void refreshProjectMeets() {
        Log.i(TAG, "handleProjectDataChange");
        sortProjectMeets();
        if (projectMeets.size() <= 3) {
            if (view != null) {
                view.showProjectMeets(projectMeets, 0, 0);
            }
        } else {
            // set moreCount as the number of "more" group
            int moreCount = 0;
            int moreUnreadCount = 0;
            List<UserBinder> temp = new ArrayList<>();
            for (int pos = 0; pos < projectMeets.size(); pos++) {
                UserBinder binder = projectMeets.get(pos);
                // keep first 3 meets
                if (pos < 3) {
                    temp.add(binder);
                } else {
                    moreCount += 1;
                    moreUnreadCount += binder.getUnreadFeedCount();
                }
            }

            if (view != null) {
                view.showProjectMeets(temp, moreCount, moreUnreadCount);
            }
        }
    }

    private void loadQuickLinks() {
        // Read before the async load starts. Final so both callbacks can reuse it as the fallback
        // list or as the part appended after the remote links.
        final List<QuickLinkData> localQuickLinks = QuickLinksUtil.getQuickLinks(1);
        QuickLinksUtil.loadQuickLinks(new ResultCallback<List<QuickLinkData>>() {
            @Override
            public void onCompleted(List<QuickLinkData> result) {
                // Local links are appended to the result list itself, after the remote ones. A
                // null result reaches the view as null, without the local links.
                if (result != null) {
                    result.addAll(localQuickLinks);
                }
                if (view != null) {
                    view.showQuickLinks(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.showQuickLinks(localQuickLinks);
                }
            }
        });
    }

    /**
     * Shows the whole binder cache each time. userMeetListener calls it on any addition.
     */
    private void refreshUserMeets() {
        List<UserBinder> items = CoreSdk.getInstance().getBinderCache().getEntities();
        if (view != null) {
            view.showUserMeets(items);
        }
    }

    /**
     * Caching is switched on only while the sort runs, so the comparator's repeated property reads
     * happen with caching enabled. It is switched off again afterwards.
     */
    private void sortProjectMeets() {
        for (UserBinder meet : projectMeets) {
            meet.setCacheEnabled(true);
        }
        Collections.sort(projectMeets, meetComparator);
        for (UserBinder meet : projectMeets) {
            meet.setCacheEnabled(false);
        }
    }

    /**
     * Same cache bracketing as sortProjectMeets. Items with no binder are skipped, since there is
     * no entity to toggle.
     */
    private void sortRelations(List<RelationItem> relations) {
        for (RelationItem item : relations) {
            EntityBase entity = item.getBinder();
            if (entity != null) {
                entity.setCacheEnabled(true);
            }
        }
        Collections.sort(relations, relationComparator);
        for (RelationItem item : relations) {
            EntityBase entity = item.getBinder();
            if (entity != null) {
                entity.setCacheEnabled(false);
            }
        }
    }

    /**
     * Three keys in order. Items whose binder is inactive go last, and items with no binder count
     * as active. Then, when both sides have a relation, the lower order number comes first. Then
     * the newer sort time comes first. Example: order numbers 2 and 5 give -1; equal order numbers
     * with times 100 and 200 put the 200 item first.
     */
    private final Comparator<RelationItem> relationComparator = new Comparator<RelationItem>() {
        @Override
        public int compare(RelationItem lhs, RelationItem rhs) {
            UserBinder b1 = lhs.getBinder();
            UserBinder b2 = rhs.getBinder();
            boolean i1 = b1 != null ? b1.isInactive() : false;
            boolean i2 = b2 != null ? b2.isInactive() : false;
            if (i1 && !i2) {
                return 1;
            }
            if (!i1 && i2) {
                return -1;
            }

            UserRelation r1 = lhs.getRelation();
            UserRelation r2 = rhs.getRelation();
            if (r1 != null && r2 != null) {
                int order1 = r1.getOrderNumber();
                int order2 = r2.getOrderNumber();
                if (order1 != order2) {
                    if (order1 <= order2) {
                        return -1;
                    }
                    return 1;
                }
            }

            long time1 = getSortTime(lhs);
            long time2 = getSortTime(rhs);
            if (time1 < time2) {
                return 1;
            } else if (time1 > time2) {
                return -1;
            } else {
                return 0;
            }
        }

        // Chat creation time of the binder when there is one. Otherwise the relation's updated
        // time. Otherwise 0, which sorts such an item after any item with a positive time.
        public long getSortTime(RelationItem item) {
            long sortTime = 0;
            UserBinder l = item.getBinder();
            UserRelation r = item.getRelation();
            if (l != null) {
                sortTime = ConversationUtils.getChatCreateTime(l);
            } else if (r != null) {
                sortTime = r.getUpdatedTime();
            }
            return sortTime;
        }
    };

    /**
     * Inactive binders go after active ones. Within each group, descending chat creation time puts
     * the newest first. Equal times return 0, and Collections.sort is stable, so those keep their
     * list order.
     */
    private final Comparator<UserBinder> meetComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder b1, UserBinder b2) {
            boolean inactive1 = b1.isInactive();
            boolean inactive2 = b2.isInactive();
            if (inactive1 && !inactive2) {
                // inactive binder is always at the bottom.
                return 1;
            }
            if (!inactive1 && inactive2) {
                return -1;
            }

            long time1 = ConversationUtils.getChatCreateTime(b1);
            long time2 = ConversationUtils.getChatCreateTime(b2);
            if (time1 < time2) {
                return 1;
            } else if (time1 > time2) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Relays the repo's incremental changes to the view as they are. initialize registers it, and
     * onResume registers it again when ACD is enabled.
     */
    BaseRepo.OnRepoChangedListener<BinderItem> repoChangedListener = new BaseRepo.OnRepoChangedListener<BinderItem>() {
        @Override
        public void onCreated(List<BinderItem> items) {
            if (view != null) {
                view.addBinderItems(items);
            }
        }

        @Override
        public void onDeleted(List<BinderItem> items) {
            if (view != null) {
                view.removeBinderItems(items);
            }
        }

        @Override
        public void onUpdated(List<BinderItem> items) {
            if (view != null) {
                view.updateBinderItems(items);
            }
        }
    };

    /**
     * On the user binder cache. New binders trigger a full syncRepoList so repo items can pick
     * them up as parents. Updates and deletions pass null to updateBinderItems rather than the
     * changed binders.
     */
    CollectionListener<UserBinder> meetUpdateListener = new CollectionListener<UserBinder>() {
        @Override
        public void onAdded(Collection<UserBinder> collection) {
            syncRepoList();
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            if (view != null) {
                view.updateBinderItems(null);
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.updateBinderItems(null);
            }
        }
    };

    /**
     * On the binder cache, registered only when service requests are enabled. Additions reload the
     * whole cache into the view, while updates and deletions are relayed as the changed
     * collections.
     */
    CollectionListener<UserBinder> userMeetListener = new CollectionListener<UserBinder>() {
        @Override
        public void onAdded(Collection<UserBinder> collection) {
            refreshUserMeets();
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            if (view != null) {
                view.updateUserMeets(collection);
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.removeUserMeets(collection);
            }
        }
    };

    /**
     * Shows launch progress, then starts the scheduled meet. Progress is hidden on success (after
     * the view opens the meet with the returned id) and on error.
     */
    private void launchMeet(UserBinder binder) {
        if (view != null) {
            view.showLaunchProgress();
        }
        LiveMeetManager.getInstance().startScheduledMeet2(binder, null, new LiveMeetManager.JoinResultCallback() {
            @Override
            public void onMeetIdReady(String meetId) {
                if (view != null) {
                    view.openMeet(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        }, null);
    }

    /**
     * Applies a batch of presence changes to the displayed relation users. Each matched user is
     * removed from the candidate list, so each is updated at most once per batch; if a batch holds
     * two entries for one user, the first wins. The view redraws only when at least one user
     * matched.
     */
    @Override
    public void onBatchPresenceChanged(Collection<PresenceInteractor.PresenceData> data) {
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "onPresentitiesUpdated data is null or empty");
            return;
        }

        if (relationItems == null) {
            return;
        }

        Log.i(TAG, "PresenceData: " + data);
        List<User2> files = new ArrayList<>();
        for (RelationItem item : relationItems) {
            UserRelation r = item.getRelation();
            if (r != null) {
                files.add(r);
            }
        }

        boolean refreshed = false;
        for (PresenceInteractor.PresenceData presence : data) {
            for (Iterator<User2> it = files.iterator(); it.hasNext(); ) {
                User2 u = it.next();
                // A user with a missing id is skipped and logged once for every presence entry in
                // the batch.
                if (u == null || u.getUserId() == null || TextUtils.isEmpty(u.getUserId())) {
                    Log.e(TAG, "onPresentitiesUpdated user is null or userId is null");
                    continue;
                }
                if (presence.userId.equals(u.getUserId())) {
                    // The presence status is stored on the user object itself, which is shared
                    // with the displayed RelationItem. So view.refreshPresence below only has to
                    // redraw.
                    u.setPictureSize(presence.status);
                    // remove after updated
                    it.remove();
                    refreshed = true;
                }
            }
        }
        if (refreshed && view != null) {
            Log.i(TAG, "updateRelationData");
            view.refreshPresence();
        }
    }

    /**
     * Transaction collection changes, in all three callbacks, rebuild the whole dashboard model
     * from the cache.
     */
    @Override
    public void onAdded(Collection<Transaction> collection) {
        refreshUserBinders();
    }

    @Override
    public void onItemsAdded3(List<UserBinder> items) {
        // Both filters mutate the caller's list in place and run only while a view is bound. With
        // no view the list is left unfiltered.
        Log.i(TAG, "onMeetsCreated: " + items);
        if (view != null) {
            filterInstantMeets(items);
            filterMeetsOutOfTimeRange(items);
            view.addMeets(items);
        }
    }

    @Override
    public void onItemsRemoved2(List<UserBinder> items) {
        Log.i(TAG, "onMeetsDeleted: " + items);
        if (view != null) {
            view.removeMeets(items);
        }
    }

    @Override
    public void onProgress(final int scheduled, final int completed, final int failed) {
        Log.d(TAG, "onProcessResult");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.updateProcessCounts(scheduled, completed, failed);
                }
            }
        });
    }

    /**
     * Binders without the meet flag are rejected. A started meet is joined. An unstarted one is
     * launched unless another live meet is already running, in which case the click is ignored.
     */
    @Override
    public void onMeetClicked(UserBinder binder) {
        if (binder == null || !binder.isMeetFlag()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }
        if (binder.isMeetStarted()) {
            //join the meeting
            joinMeet(binder);
        } else {
            // launch meeting
            if (LiveMeetManager.isMeetInProgress()) {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
                return;
            }
            // The peer is looked up only for the log line. launchMeet receives just the binder.
            Member peer = ConversationUtils.getOtherMember(binder);
            Log.i(TAG, "startScheduledMeet: peer={}", peer);
            launchMeet(binder);
        }
    }

    @Override
    public void onUpdated(Collection<Transaction> collection) {
        refreshUserBinders();
    }

    /**
     * Appends to the shared lists with no check for an existing entry; onBindersUpdated does
     * check. A binder can go into both lists, and each section is re-rendered only if it gained
     * something.
     */
    @Override
    public void onBindersAdded(List<UserBinder> userBinders) {
        Log.i(TAG, "onUserBindersCreated: " + userBinders);
        boolean refreshMeet = false;
        boolean refreshProject = false;
        for (UserBinder u : userBinders) {
            if (u.isMeetStarted()) {
                refreshMeet = true;
                ongoingMeets.add(u);
            }
            if (u.isStandalone()) {
                refreshProject = true;
                projectMeets.add(u);
            }
        }
        if (refreshMeet) {
            refreshOngoingMeets();
        }
        if (refreshProject) {
            refreshProjectMeets();
        }
    }

    @Override
    public void onDeleted(Collection<Transaction> collection) {
        refreshUserBinders();
    }

    /**
     * The view is set first so the refreshes below can reach it. initialize must already have run,
     * since binderManager is used here without a check. While a session upgrade is in progress,
     * feeds, the repo sync and the service-request section are skipped; onResume loads them later.
     */
    @Override
    public void onViewCreate(DashboardView dashboardView) {
        Log.i(TAG, "onViewCreate");
        this.view = dashboardView;
        refreshRelationData();
        if (meetInteractor != null) {
            // The first argument is passed as false. The full listing replaces both meet lists
            // through classifyMeets.
            meetInteractor.listBinders(false, new ResultCallback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> userBinders) {
                    List<UserBinder> binders = new ArrayList<UserBinder>(userBinders);
                    classifyMeets(binders);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
        if (meetListInteractor != null) {
            // Both callbacks are empty, so this call's results are not used here.
            meetListInteractor.retrieveAllItems(new ResultCallback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> meets) {

                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
        if (connectionMonitor != null) {
            connectionMonitor.startListening(new ResultCallback<Integer>() {
                @Override
                public void onCompleted(Integer result) {
                    Log.i(TAG, "Connection status changed to {}", result);
                    if (view != null) {
                        view.showConnectionStatus(result);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.i(TAG, "Connection status errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
            // These three registrations sit inside the connection-monitor check, so they happen
            // only while initialize's monitor exists. cleanup removes them.
            SessionManager.getInstance().addBinderListener(this);
            CoreSdk.getInstance().getConversationPermissions().addConversationListener(this);
            if (presenceManager != null) {
                presenceManager.addBatchListener(this);
            }
        }
        binderManager.addCollectionListener(this);
        refreshUserBinders();
        if (transactionManager != null) {
            transactionManager.addListener(this);
        }
        refreshProcessingInfo();
        loadQuickLinks();
        if (SessionManager.getInstance().getUpgradeState()
                != BinderSessionInteractor.UpgradeState.UPGRADING) {
            loadGeneralFeeds();
            // Needs the view already set, because syncRepoList returns early without one.
            syncRepoList();
            if (CoreSdk.getInstance().getGroupManager().getGroup().isServiceRequestEnabled()) {
                checkHasScheduledMeets();
                // Registered here and again in onResume whenever service requests are enabled.
                // cleanup removes it once.
                CoreSdk.getInstance().getBinderCache().addCollectionListener(userMeetListener);
                refreshUserMeets();
            }
        }
    }

    /**
     * Public entry that does exactly what onViewCreate does.
     */
    public void attachView(DashboardView dashboardView) {
        onViewCreate(dashboardView);
    }

    /**
     * Runs the transaction steps that failed again.
     */
    @Override
    public void retryProcessing() {
        if (transactionManager != null) {
            transactionManager.processPending();
        }
    }

    @Override
    public void onPause() {
        if (transactionManager != null) {
            transactionManager.processPending();
        }
    }

    @Override
    public void onChanged() {
        MepClientInternal.SessionListener callback = MepClientInternal.getSessionCallback();
        if (callback != null) {
            callback.onSessionExpired();
        }
        AppSettings.reset();
        loadQuickLinks();
    }

    @Override
    public void stopTimer() {
        // Requires a prior startTimer, since refreshTimer is dereferenced directly. A cancelled
        // java.util.Timer cannot take new tasks, so the field is nulled to let startTimer build a
        // fresh one.
        Log.i(TAG, "stopTimer");
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    @Override
    public void initialize(Void none) {
        Log.i(TAG, "initialize");

        meetInteractor = new BinderInteractorImpl();
        meetInteractor.setListener(this);
        presenceManager = CoreSdk.getInstance().getPresenceManager();
        meetListInteractor = new MeetInteractorImpl();
        meetListInteractor.setListener(this);
        connectionMonitor = new ConnectionWatcher();
        binderManager = CoreSdk.getInstance().getTransactionBoardCache();
        transactionManager = TransactionProcessor.getInstance();
        relationManager = CoreSdk.getInstance().getRelationStore();
        // Registered before meetMapper is assigned a few lines down. refreshRelationData reads
        // meetMapper whenever relationManager is set.
        relationManager.addCollectionListener(relationListener);
        meetMapper = CoreSdk.getInstance().getBoardRelationCache();
        orgInteractor = new RelationInteractorImpl();
        orgInteractor.addListener(SessionManager.getApiClient(), null);
        listRepo = new ACDChannelRepo();
        listRepo.setOnChangedListener(repoChangedListener);
        CoreSdk.getInstance().getUserBinderCache().addCollectionListener(meetUpdateListener);
        quickLinkDataListener = new QuickLinkDataListener();
        CoreSdk.getInstance().getSubscriptionBoardCache().addCollectionListener(quickLinkDataListener);
        CoreSdk.getInstance().getSubscriptionBoardCache().addListener(quickLinkDataListener);
        feedDataListener = new FeedDataListener();
        CoreSdk.getInstance().getSubscriptionFeeds().addCollectionListener(feedDataListener);
        CoreSdk.getInstance().getSubscriptionFeeds().addListener(feedDataListener);

        // Evaluated once here. If service requests are disabled at this point,
        // checkHasScheduledMeets stays a no-op for the presenter's lifetime, even if onResume
        // later sees the feature enabled.
        if (CoreSdk.getInstance().getGroupManager().getGroup().isServiceRequestEnabled()) {
            settingsInteractor = new SrChannelInteractor();
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");

        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }

        if (meetListInteractor != null) {
            meetListInteractor.cleanup();
            meetListInteractor = null;
        }

        if (connectionMonitor != null) {
            connectionMonitor.stopListening();
            connectionMonitor = null;
        }

        if (presenceManager != null) {
            presenceManager.removeBatchListener(this);
        }

        if (binderManager != null) {
            binderManager.removeCollectionListener(this);
        }

        if (transactionManager != null) {
            transactionManager.removeListener(this);
        }

        if (relationManager != null) {
            relationManager.removeCollectionListener(relationListener);
        }
        if (orgInteractor != null) {
            orgInteractor.cleanup();
            orgInteractor = null;
        }

        if (listRepo != null) {
            listRepo.cleanup();
        }

        if (settingsInteractor != null) {
            settingsInteractor.release();
        }
        CoreSdk.getInstance().getUserBinderCache().removeCollectionListener(meetUpdateListener);
        SessionManager.getInstance().removeBinderListener(this);
        CoreSdk.getInstance().getConversationPermissions().removeConversationListener(this);
        CoreSdk.getInstance().getSubscriptionBoardCache().removeCollectionListener(quickLinkDataListener);
        CoreSdk.getInstance().getSubscriptionBoardCache().removeListener(quickLinkDataListener);
        CoreSdk.getInstance().getSubscriptionFeeds().removeCollectionListener(feedDataListener);
        CoreSdk.getInstance().getSubscriptionFeeds().removeListener(feedDataListener);
        CoreSdk.getInstance().getBinderCache().removeCollectionListener(userMeetListener);
    }

    @Override
    public void joinMeet(UserBinder binder) {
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
        // Progress is hidden on completion (after the view opens the meet id) and on error.
        // Intermediate join status updates are ignored.
        LiveMeetManager.getInstance().joinMeet(binder.getMeetSessionKey(), new LiveMeetManager.JoinListener() {
            @Override
            public void onJoinStatus(LiveMeetManager.JoinStatus status) {

            }

            @Override
            public void onJoinCompleted(String meetId) {
                if (view != null) {
                    view.openMeet(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onError5(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        }, null);
    }

    @Override
    public void joinAudioCall(final UserBinder binder) {
        if (view != null) {
            view.showProgress();
        }
        MeetImpl meet = new MeetImpl(binder);
        LiveMeetManager.getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                Log.i(TAG, "joinAudioCall: completed");
                CallSessionManager.getInstance().setSession(callSession);
                if (view != null) {
                    view.hideProgress();
                    view.showCallScreen(binder);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Public, so the transaction listeners and onViewCreate share it. The cache's list is copied
     * before being handed to the model builder.
     */
    public void refreshUserBinders() {
        List<Transaction> items = binderManager.getTransactions();
        DashboardData model = TransactionUtils.buildDashboardModel(new ArrayList<Transaction>(items));
        if (view != null) {
            view.showDashboard(model);
        }
    }

    @Override
    public void onBindersRemoved(List<UserBinder> userBinders) {
        Log.i(TAG, "onUserBindersDeleted: " + userBinders);
        boolean refreshMeet = false;
        boolean refreshProject = false;
        for (UserBinder u : userBinders) {
            if (u.isMeetFlag()) {
                refreshMeet = true;
                ongoingMeets.remove(u);
            }
            if (u.isStandalone()) {
                refreshProject = true;
                projectMeets.remove(u);
            }
        }
        if (refreshMeet) {
            refreshOngoingMeets();
        }
        if (refreshProject) {
            refreshProjectMeets();
        }
    }

    @Override
    public void onBindersUpdated(List<UserBinder> userBinders) {
        Log.i(TAG, "onUserBindersUpdated: " + userBinders);
        boolean refreshMeet = false;
        boolean refreshRelation = false;
        boolean refreshProject = false;
        for (UserBinder u : userBinders) {
            if (u.isMeetFlag()) {
                refreshMeet = true;
                if (ongoingMeets.contains(u)) {
                    if (!u.isMeetStarted()) {
                        ongoingMeets.remove(u);
                    }
                } else {
                    if (u.isMeetStarted()) {
                        ongoingMeets.add(u);
                    }
                }
            }
            if (u.isRelation()) {
                refreshRelation = true;
            }
            if (u.isStandalone()) {
                refreshProject = true;
                if (!projectMeets.contains(u)) {
                    projectMeets.add(u);
                }
            }
        }

        if (refreshMeet) {
            refreshOngoingMeets();
        }

        if (refreshRelation) {
            refreshRelationData();
        }
        if (refreshProject) {
            refreshProjectMeets();
        }
    }

    /**
     * The board, load, sync and error callbacks below are required by the implemented interfaces
     * and do nothing here.
     */
    @Override
    public void onBinderChanged(Board board) {

    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onLoadFinished() {

    }

    public void onLoadError() {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onErrorReported() {

    }

    @Override
    public void onResume() {
        CoreSdk.getInstance().getGroupManager().loadGroup(null);
        Intent data = new Intent("ACTION_SHOW_COLOR_MAIN_LOGO");
        LocalBroadcastManager.getInstance(BinderAppManager.getAppContext()).sendBroadcast(data);
        loadGeneralFeeds();
        if (CoreSdk.getInstance().getGroupManager().getGroup().isAcdEnabled()) {
            listRepo.setOnChangedListener(repoChangedListener);
            syncRepoList();
        }
        if (CoreSdk.getInstance().getGroupManager().getGroup().isServiceRequestEnabled()) {
            checkHasScheduledMeets();
            CoreSdk.getInstance().getBinderCache().addCollectionListener(userMeetListener);
            refreshUserMeets();
        }
    }

    @Override
    public void onItemsChanged(List<UserBinder> meets) {
        Log.i(TAG, "onMeetsUpdated: " + meets);
        Calendar calendar = Calendar.getInstance();
        long fromTime = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, 4);
        long endTime = calendar.getTimeInMillis();

        if (view != null) {
            List<UserBinder> toRemove = new ArrayList<>();
            if (meets != null) {
                Iterator<UserBinder> it = meets.iterator();
                while (it.hasNext()) {
                    UserBinder meet = it.next();
                    // remove ended recurring meet from list
                    if (meet.isMeetEnded() && meet.isRecurringMeet()) {
                        toRemove.add(meet);
                        it.remove();
                        // Skips the window check so an ended recurring meet is added to toRemove
                        // only once.
                        continue;
                    }
                    if (meet.getScheduledStartTime() > endTime || meet.getScheduledStartTime() < fromTime) {
                        toRemove.add(meet);
                        it.remove();
                    }
                }
            }
            if (toRemove.size() > 0) {
                view.removeMeets(toRemove);
            }
            if (meets != null && meets.size() > 0) {
                view.addUserBinders(meets);
            }
        }
    }

    @Override
    public void onUpdated() {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void startTimer() {
        Log.i(TAG, "startTimer");
        // Only one timer at a time. Repeated calls while it runs do nothing.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            refreshMeetList();
                        }
                    });
                }
            }, 0, 5 * 60 * 1000);// run at once, then every 5 minutes
        }
    }

    /**
     * Listens to the subscription board cache. Board changes load or update quick-link boards, and
     * feed changes in those boards are converted into quick-link entries for the view.
     */
    private class QuickLinkDataListener implements CollectionListener<UserBinder>, SubscriptionBoardCache.SubscriptionListener {
        @Override
        public void onAdded(Collection<UserBinder> collection) {
            if (collection != null) {
                for (UserBinder binder : collection) {
                    QuickLinksUtil.loadBinderQuickLinks(binder, new ResultCallback<List<QuickLinkData>>() {
                        @Override
                        public void onCompleted(List<QuickLinkData> quickLinkData) {
                            if (view != null) {
                                view.addQuickLinks(quickLinkData);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            if (view != null) {
                view.updateQuickLinkBoards(collection);
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> collection) {

        }

        //listen to feeds added/updated/deleted in Quick Links board
        @Override
        public void onFeedsAdded(List<Feed> feeds) {
            if (feeds != null) {
                List<QuickLinkData> allQuickLinks = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<QuickLinkData> quickLinks = QuickLinksUtil.toQuickLinks(feed);
                    // Additions are filtered by platform before reaching the view. onFeedsUpdated
                    // converts without this step.
                    QuickLinksUtil.filterByPlatform(quickLinks);
                    if (quickLinks != null && !quickLinks.isEmpty()) {
                        allQuickLinks.addAll(quickLinks);
                    }
                }
                if (view != null) {
                    view.addQuickLinks(allQuickLinks);
                }
            }
        }

        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
            if (feeds != null) {
                List<QuickLinkData> allQuickLinks = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<QuickLinkData> quickLinks = QuickLinksUtil.toQuickLinks(feed);
                    if (quickLinks != null && !quickLinks.isEmpty()) {
                        allQuickLinks.addAll(quickLinks);
                    }
                }
                if (view != null) {
                    view.updateQuickLinks(allQuickLinks);
                }
            }
        }

        @Override
        public void onFeedsDeleted(List<Feed> feeds) {
            if (view != null) {
                view.removeQuickLinks(feeds);
            }
        }
    }

    /**
     * Same pattern as QuickLinkDataListener, for the general-feeds subscription. Board additions
     * load each board's feeds asynchronously, and feed changes are converted with toGeneralFeeds
     * and relayed as adds, updates or removals.
     */
    private class FeedDataListener implements CollectionListener<UserBinder>, SubscriptionFeeds.FeedListener {
        @Override
        public void onAdded(Collection<UserBinder> collection) {
            if (collection != null) {
                for (UserBinder binder : collection) {
                    GeneralFeedUtils.loadBinderGeneralFeeds(binder, new ResultCallback<List<GeneralFeedData>>() {
                        @Override
                        public void onCompleted(List<GeneralFeedData> generalFeedData) {
                            if (view != null) {
                                view.addGeneralFeeds(generalFeedData);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            if (view != null) {
                view.updateBoards(collection);
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> collection) {
        }

        //listen to feeds added/updated/deleted in General board
        @Override
        public void onFeedsAdded(List<Feed> feeds) {
            if (feeds != null) {
                // Feeds that convert to null or nothing are skipped. The view still receives the
                // combined list, which may be empty.
                List<GeneralFeedData> allGeneralFeeds = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<GeneralFeedData> generalFeeds = GeneralFeedUtils.toGeneralFeeds(feed);
                    if (generalFeeds != null && !generalFeeds.isEmpty()) {
                        allGeneralFeeds.addAll(generalFeeds);
                    }
                }
                if (view != null) {
                    view.addGeneralFeeds(allGeneralFeeds);
                }
            }
        }

        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
            if (feeds != null) {
                List<GeneralFeedData> allGeneralFeeds = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<GeneralFeedData> generalFeeds = GeneralFeedUtils.toGeneralFeeds(feed);
                    if (generalFeeds != null && !generalFeeds.isEmpty()) {
                        allGeneralFeeds.addAll(generalFeeds);
                    }
                }
                if (view != null) {
                    view.updateGeneralFeeds(allGeneralFeeds);
                }
            }
        }

        @Override
        public void onFeedsDeleted(List<Feed> feeds) {
            if (view != null) {
                view.removeGeneralFeeds(feeds);
            }
        }
    }
}
