/*
 * Builds a sorted list of dashboard items and keeps it current, then hands it to an attached view.
 * Each item pairs a user relation with its default board or stands for a board on its own. Every
 * relation callback and every board callback funnels into rebuildItems, which clears and refills
 * the single items list, sorts it, shows it and then asks the presence manager for the statuses of
 * the relation users. Presence results arrive through that query's callback or through batch
 * presence events; both update or refresh against the current items. The view may be null at any
 * moment, and every step that touches it checks first.
 */
package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.InviteInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.RelationStore;
import com.belrazo.mepsdk.FeatureConfig;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the dashboard list in step with relations, boards and presence. initialize must run before
 * attachView. Until then relationStore is null, so rebuildItems yields an empty list, and no
 * presence listener is registered.
 */
public class DashboardPresenter2 implements Presenter<DashboardView, Void>, BinderInteractor2.BinderListener, PresenceManager.BatchPresenceListener {
    private final static String TAG = "DashboardPresenter2";
    private DashboardView view;
    /**
     * The one list instance handed to the view on every rebuild. It is cleared and refilled in
     * place rather than replaced, so the view keeps a reference whose contents change with each
     * rebuild. It stays null until the first rebuild.
     */
    private List<RelationItem> items;
    private RelationStore relationStore;
    private PresenceManager presenceManager;
    private InviteInteractor binderInteractor;
    private RelationInteractorImpl chatInteractor;
    private BoardRelationCache userBinderStore;
    /**
     * Any relation change triggers a full rebuild, whatever the passed collection holds; the
     * changed entries themselves are not inspected.
     */
    private final CollectionListener<UserRelation> relationListener = new CollectionListener<UserRelation>() {
        @Override
        public void onAdded(final Collection<UserRelation> collection) {
            rebuildItems();
        }

        @Override
        public void onUpdated(Collection<UserRelation> collection) {
            rebuildItems();
        }

        @Override
        public void onDeleted(Collection<UserRelation> collection) {
            rebuildItems();
        }
    };
    /**
     * Applies three keys in turn. Active boards come before inactive ones, and an item with no
     * board counts as active. Then, if both items have a relation, the lower order number comes
     * first. Last, the higher sort value comes first.
     */
    private final Comparator<RelationItem> itemComparator = new Comparator<RelationItem>() {
        @Override
        public int compare(final RelationItem item1, final RelationItem item2) {
            final UserBinder userBinder1 = item1.getBinder();
            final UserBinder userBinder2 = item2.getBinder();

            boolean expired1 = userBinder1 != null ? userBinder1.isInactive() : false;
            boolean expired2 = userBinder2 != null ? userBinder2.isInactive() : false;
            if (expired1 && !expired2) {
                return 1;
            }
            if (!expired1 && expired2) {
                return -1;
            }

            final UserRelation relation1 = item1.getRelation();
            final UserRelation relation2 = item2.getRelation();

            // Order numbers only decide between two relation items. A board-only item compared
            // with any other item skips straight to the time key.
            if (relation1 != null && relation2 != null) {
                int orderNumber1 = relation1.getOrderNumber();
                int orderNumber2 = relation2.getOrderNumber();
                if (orderNumber1 != orderNumber2) {
                    // Order numbers 2 and 5 put the item with 2 first; equal numbers fall through
                    // to the time key.
                    return orderNumber1 <= orderNumber2 ? -1 : 1;
                }
            }

            // Two board-only items with create times 100 and 200 come out as 200 then 100.
            final long updateTime1 = getSortValue(item1);
            final long updateTime2 = getSortValue(item2);

            if (updateTime1 < updateTime2) {
                return 1;//descending
            }

            if (updateTime1 > updateTime2) {
                return -1;//descending
            }

            return 0;
        }

        // A board's chat create time wins even when the item also has a relation. A relation's
        // updated time is used only when the item has no default board, and an item with neither
        // sorts as 0, after anything with a positive time.
        public long getSortValue(final RelationItem item) {
            final UserBinder binder = item.getBinder();
            final UserRelation relation = item.getRelation();
            return binder != null ? ConversationUtils.getChatCreateTime(binder) : relation != null ? relation.getUpdatedTime() : 0;
        }
    };

    /**
     * Rebuilds from scratch on every call. Relation items go in first, each with its default board
     * attached, and that board is taken out of the leftover boards so it does not also appear
     * alone. Each remaining board becomes its own item. If getRelations returns null, nothing is
     * added, leftover boards included.
     */
    private void rebuildItems() {
        Log.i(TAG, "handleRelationDataChange");

        if (items == null) {
            items = new ArrayList<>();
        }

        items.clear();

        if (this.relationStore == null) {
            return;
        }

        final List<UserRelation> relations = relationStore.getRelations();
        // This is a copy, so removing default boards below leaves the cache's own collection
        // untouched.
        final List<UserBinder> binders = new ArrayList<>(this.userBinderStore.getAllBoards());

        if (relations != null) {
            for (UserRelation relation : relations) {
                RelationItem dashboardItem = new RelationItem();
                dashboardItem.setRelation(relation);
                UserBinder defaultBoard = userBinderStore.getDefaultBoard(relation);
                if (defaultBoard != null) {
                    dashboardItem.setBinder(defaultBoard);
                    binders.remove(defaultBoard);
                }
                items.add(dashboardItem);
            }

            // Default boards attached to a relation stay even when inactive; the hidden-inactive
            // setting drops only standalone boards.
            for (UserBinder userBinder : binders) {
                //skip the hidden expired chat
                if (FeatureConfig.isInactiveRelationChatHidden() && userBinder.isInactive()) {
                    continue;
                }
                RelationItem dashboardItem = new RelationItem();
                dashboardItem.setBinder(userBinder);
                items.add(dashboardItem);
            }
        }
        // Insertion order matters only for ties: Collections.sort is stable, so items the
        // comparator finds equal keep their relation-first order.
        sortItems(items);

        if (view != null) {
            view.showRelations(items, 0, 0);
        }

        // Presence is queried after every rebuild, even with no view attached; a refresh follows
        // only if a view is attached when the result arrives.
        queryPresence();
    }

    /**
     * Only relation items contribute users. A list made only of boards still sends an empty user
     * list to queryStatuses.
     */
    private void queryPresence() {
        if (items == null) {
            return;
        }

        List<User2> users = new ArrayList<>();

        for (RelationItem item : items) {
            if (item.getRelation() != null) {
                users.add(item.getRelation());
            }
        }

        presenceManager.queryStatuses(users, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void nothing) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.refreshPresence();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errCode, errMsg);
            }
        });
    }

    /**
     * Turns caching on for every board-backed item only while Collections.sort runs, when the
     * comparator reads each board's state repeatedly, and turns it off again afterward.
     */
    private void sortItems(final List<RelationItem> items) {
        for (RelationItem item : items) {
            final EntityBase entity = item.getBinder();
            if (entity != null) {
                entity.setCacheEnabled(true);
            }
        }

        Collections.sort(items, itemComparator);

        for (RelationItem item : items) {
            final EntityBase entity = item.getBinder();
            if (entity != null) {
                entity.setCacheEnabled(false);
            }
        }
    }

    @Override
    public void onBatchPresenceChanged(final Collection<PresenceInteractor.PresenceData> data) {
        Log.i(TAG, "PresenceData: " + data);

        if (data == null || data.isEmpty()) {
            Log.e(TAG, "onPresentitiesUpdated data is null or empty");
            return;
        }

        if (items == null) {
            return;
        }

        final List<User2> users = new ArrayList<>();

        for (RelationItem item : items) {
            UserRelation relation = item.getRelation();
            if (relation != null) {
                users.add(relation);
            }
        }

        for (PresenceInteractor.PresenceData presence : data) {
            Iterator<User2> iterator = users.iterator();
            while (iterator.hasNext()) {
                User2 user = iterator.next();
                if (presence.userId.equals(user.getUserId())) {
                    user.setPictureSize(presence.status);
                    iterator.remove();
                }
            }
        }

        if (view != null) {
            view.refreshPresence();
        }
    }

    @Override
    public void onBindersAdded(final List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersCreated: " + binders);
        rebuildItems();
    }

    @Override
    public void onBindersRemoved(final List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersDeleted: " + binders);
        rebuildItems();
    }

    @Override
    public void onBindersUpdated(final List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersUpdated: " + binders);
        rebuildItems();
    }

    @Override
    public void initialize(final Void aVoid) {
        presenceManager = CoreSdk.getInstance().getPresenceManager();
        relationStore = CoreSdk.getInstance().getRelationStore();
        relationStore.addListener(relationListener);
        userBinderStore = CoreSdk.getInstance().getBoardRelationCache();
        userBinderStore.addBoardListener(this);
        chatInteractor = new RelationInteractorImpl();
        chatInteractor.addListener(SessionManager.getApiClient(), null);
    }

    @Override
    public void attachView(final DashboardView view) {
        this.view = view;
        rebuildItems();

        if (presenceManager != null) {
            presenceManager.addBatchListener(this);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (relationStore != null) {
            relationStore.removeListener(relationListener);
        }

        if (userBinderStore != null) {
            userBinderStore.removeBoardListener(this);
        }

        if (presenceManager != null) {
            presenceManager.removeBatchListener(this);
        }

        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (chatInteractor != null) {
            chatInteractor.cleanup();
            chatInteractor = null;
        }
    }
}
