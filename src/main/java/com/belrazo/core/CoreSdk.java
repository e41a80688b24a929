package com.belrazo.core;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.ApiClient;
import com.belrazo.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands out the shared managers and caches; init() also gives the feature flags the app context
 * they read their resources from. They are built on first use from the client that SessionManager
 * holds. The signed-in user's caches are dropped when the user signs out (user state NONE) or
 * another user signs in; the org's GroupManager lives until release(). Listeners of the network
 * state hear whether the user is logged on.
 */
public final class CoreSdk {
    private static final String TAG = "CoreSdk";
    private static CoreSdk instance;

    /**
     * Told when the user becomes logged on (true) or goes off (false).
     */
    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean isConnected);
    }

    private final CopyOnWriteArraySet<NetworkStateListener> networkListeners = new CopyOnWriteArraySet<>();
    private String domainUrl;
    private ApiClient client;
    private boolean ready;
    /** The user the managers below were built for. */
    private String managersUserId = "";

    private GroupManager groupManager;
    private PresenceManager presenceManager;
    private RelationSync relationSync;
    private TimelineBinderSync timelineBinderSync;
    private BoardRelationCache boardRelationCache;
    private SubscriptionBoardCache subscriptionBoardCache;
    private SubscriptionFeeds subscriptionFeeds;
    private TransactionBoardCache transactionBoardCache;
    private BoardSyncer binderCache;
    private BoardSyncer userBinderCache;
    private ConversationPermissions conversationPermissions;
    private ContactService contactService;

    private final ApiClient.StateListener stateListener = new ApiClient.StateListener() {
        @Override
        public void onUserStateChanged(ApiClient.UserState state, int detailCode) {
            if (state == ApiClient.UserState.NONE) {
                releaseManagers();
                if (detailCode == 0) {
                    // a plain sign-out: the account's org no longer answers getAccountContext()
                    SessionManager.getInstance().releaseOrg();
                }
            }
            setReady(state == ApiClient.UserState.ONLINE);
        }
    };

    public static synchronized CoreSdk getInstance() {
        if (instance == null) {
            instance = new CoreSdk();
        }
        return instance;
    }

    /**
     * Follows the user state of the client SessionManager created; call after its initialize().
     */
    public void init(Context context, String domainUrl) {
        Log.i(TAG, "init: domainUrl={}", domainUrl);
        this.domainUrl = domainUrl;
        FeatureFlags.getInstance().setContext(context);
        client = SessionManager.getApiClient();
        if (client != null) {
            client.registerStateListener(stateListener);
            ready = client.getUserState() == ApiClient.UserState.ONLINE;
        }
    }

    /**
     * Drops every manager and cache and stops following the client.
     */
    public void release() {
        if (client != null) {
            client.unregisterStateListener(stateListener);
        }
        releaseManagers();
        if (groupManager != null) {
            groupManager.release();
            groupManager = null;
        }
        ready = false;
        managersUserId = "";
        client = null;
        networkListeners.clear();
    }

    private void setReady(boolean loggedOn) {
        if (ready == loggedOn) {
            return;
        }
        ready = loggedOn;
        Log.d(TAG, "setReady: {}", loggedOn);
        if (presenceManager != null) {
            presenceManager.onNetworkStateChanged(loggedOn);
        }
        for (NetworkStateListener listener : networkListeners) {
            listener.onNetworkStateChanged(loggedOn);
        }
    }

    /**
     * Drops managers built for another user (or for nobody, before sign-in).
     */
    private void checkUser() {
        String userId = client == null ? "" : client.getUserId();
        if (!TextUtils.equals(userId, managersUserId)) {
            releaseManagers();
            managersUserId = userId;
        }
    }

    private synchronized void releaseManagers() {
        if (boardRelationCache != null) boardRelationCache.clearAll();
        if (timelineBinderSync != null) timelineBinderSync.reset();
        if (relationSync != null) relationSync.reset();
        if (subscriptionBoardCache != null) subscriptionBoardCache.reset();
        if (subscriptionFeeds != null) subscriptionFeeds.reset();
        if (transactionBoardCache != null) transactionBoardCache.reset();
        if (binderCache != null) binderCache.reset();
        if (userBinderCache != null) userBinderCache.reset();
        if (presenceManager != null) presenceManager.release();
        if (contactService != null) contactService.release();
        contactService = null;
        presenceManager = null;
        relationSync = null;
        timelineBinderSync = null;
        boardRelationCache = null;
        subscriptionBoardCache = null;
        subscriptionFeeds = null;
        transactionBoardCache = null;
        binderCache = null;
        userBinderCache = null;
        conversationPermissions = null;
    }

    /**
     * True while the user is logged on.
     */
    public boolean isReady() {
        return ready;
    }

    public void addNetworkStateListener(NetworkStateListener listener) {
        networkListeners.add(listener);
    }

    public void removeNetworkStateListener(NetworkStateListener listener) {
        networkListeners.remove(listener);
    }

    /**
     * The signed-in user's session.
     */
    public SessionManager getSession() {
        return SessionManager.getInstance();
    }

    /**
     * The user's binder session: its current binder is the chat open on screen.
     */
    public SessionManager getBinderSession() {
        return SessionManager.getInstance();
    }

    public synchronized GroupManager getGroupManager() {
        if (groupManager == null) {
            groupManager = new GroupManager(client, domainUrl, null);
        }
        return groupManager;
    }

    public OrgEntity getOrgConfig() {
        return getGroupManager().getGroup();
    }

    /**
     * The signed-in account: its session, whose getGroup() is the account's org.
     */
    public SessionManager getAccountContext() {
        return SessionManager.getInstance();
    }

    public synchronized PresenceManager getPresenceManager() {
        checkUser();
        if (presenceManager == null) {
            presenceManager = new PresenceManager(client, SessionManager.getInstance());
        }
        return presenceManager;
    }

    synchronized RelationSync getRelationSync() {
        checkUser();
        if (relationSync == null) {
            relationSync = new RelationSync(client);
            relationSync.start();
        }
        return relationSync;
    }

    /**
     * The signed-in user's contacts: org members, relations and collaborators.
     */
    public synchronized ContactService getContactService() {
        checkUser();
        if (contactService == null) {
            contactService = new ContactService(client, getRelationSync());
        }
        return contactService;
    }

    public RelationStore getRelationStore() {
        return getRelationSync();
    }

    public synchronized BoardRelationCache getBoardRelationCache() {
        checkUser();
        if (boardRelationCache == null) {
            timelineBinderSync = new TimelineBinderSync(client);
            boardRelationCache = new BoardRelationCache(timelineBinderSync, getRelationSync());
        }
        return boardRelationCache;
    }

    public synchronized SubscriptionBoardCache getSubscriptionBoardCache() {
        checkUser();
        if (subscriptionBoardCache == null) {
            subscriptionBoardCache = new SubscriptionBoardCache(client);
            subscriptionBoardCache.start();
        }
        return subscriptionBoardCache;
    }

    public synchronized SubscriptionFeeds getSubscriptionFeeds() {
        checkUser();
        if (subscriptionFeeds == null) {
            subscriptionFeeds = new SubscriptionFeeds(client);
            subscriptionFeeds.start();
        }
        return subscriptionFeeds;
    }

    public synchronized TransactionBoardCache getTransactionBoardCache() {
        checkUser();
        if (transactionBoardCache == null) {
            transactionBoardCache = new TransactionBoardCache(client);
            transactionBoardCache.start();
        }
        return transactionBoardCache;
    }

    /**
     * The user's service-request boards ("sr_boards").
     */
    public synchronized BoardSyncer getBinderCache() {
        checkUser();
        if (binderCache == null) {
            binderCache = new BoardSyncer(client);
            binderCache.start();
        }
        return binderCache;
    }

    /**
     * All the user's binders ("boards"; ACD conversations among them, UserBinder.isAcd()).
     */
    public synchronized BoardSyncer getUserBinderCache() {
        checkUser();
        if (userBinderCache == null) {
            userBinderCache = new BoardSyncer(client, "boards");
            userBinderCache.start();
        }
        return userBinderCache;
    }

    /**
     * The user's boards: getUserBinderCache().
     */
    public BoardSyncer getBoardCache() {
        return getUserBinderCache();
    }

    /**
     * The user's conversations, over getUserBinderCache().
     */
    public ConversationManager getConversationManager() {
        return new ConversationManager(getUserBinderCache());
    }

    public synchronized ConversationPermissions getConversationPermissions() {
        checkUser();
        if (conversationPermissions == null) {
            conversationPermissions = new ConversationPermissions();
        }
        return conversationPermissions;
    }

    public ConversationPermissions getPermissions() {
        return getConversationPermissions();
    }
}
