/*
 * Supplies the profile screen with data from the current session. This covers the member record
 * from the session settings, quick links merged with built-in defaults, links derived from
 * subscription binders and feeds, and presence through an embedded PresencePresenterImpl that
 * shares the same view. The constructor subscribes to binder sync events, and init subscribes to
 * the subscription cache and conversation permissions. attachView pushes the profile, then starts
 * a quick-link refresh and presence; detachView drops the view, and cleanup unsubscribes
 * everything. Callbacks check the view for null because async results and events can arrive after
 * detach.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.SubscriptionBoardCache;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.util.QuickLinksUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class ProfilePresenterImpl implements ProfilePresenter {

    private final BinderSessionInteractor interactor;
    private final OrgMember user;
    private ProfileView view;
    private FeedListener feedListener;
    private SubscriptionListener subscriptionListener;
    private final PresencePresenterImpl presencePresenter;
    /**
     * Only sync start, sync finish and upgrade finish act here; each redraws the profile from the
     * held member object.
     */
    private final BinderSessionInteractor.BinderEventListener binderListener = new BinderSessionInteractor.BinderEventListener() {
        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onLoadFinished() {

        }

        @Override
        public void onBinderChanged(Board binder) {

        }

        @Override
        public void onUpdated() {

        }

        @Override
        public void onErrorReported() {

        }

        @Override
        public void onSyncStarted() {
            if (view != null) {
                view.showProfile(user);
            }
        }

        @Override
        public void onSyncFinished() {
            if (view != null) {
                view.showProfile(user);
            }
        }

        @Override
        public void onUpgradeStarted() {

        }

        @Override
        public void onUpgradeFinished() {
            if (view != null) {
                view.showProfile(user);
            }
        }
    };

    /**
     * The member is captured once from the session settings, and the presence presenter is built
     * around that same object.
     */
    ProfilePresenterImpl() {
        interactor = SessionManager.getSession();
        user = interactor.getSettings();
        presencePresenter = new PresencePresenterImpl(user);
        interactor.addBinderListener(binderListener);
    }

    private void refreshQuickLinks() {
        // Defaults are taken before the async load so both callbacks can use them. On success they
        // are appended after the loaded links: loaded [A, B] with defaults [D] gives [A, B, D]. A
        // null result skips the merge and passes null, which the view treats as empty. On error
        // only the defaults are shown.
        List<QuickLinkData> defaultLinks = QuickLinksUtil.getQuickLinks(255);
        QuickLinksUtil.loadQuickLinks(new ResultCallback<List<QuickLinkData>>() {
            @Override
            public void onCompleted(List<QuickLinkData> links) {
                Log.i("MyProfile", "fetchSubscriptionFeeds: success");
                if (links != null) {
                    links.addAll(defaultLinks);
                }
                if (view != null) {
                    view.showQuickLinks(links);
                }
            }

            @Override
            public void onError(int code, String errorMsg) {
                Log.e("MyProfile", "fetchSubscriptionFeeds: errorCode={}, message={}", code, errorMsg);
                if (view != null) {
                    view.showQuickLinks(defaultLinks);
                }
            }
        });
    }

    @Override
    public void init(Void dataset) {
        // One FeedListener is registered both as a collection listener and as a subscription
        // listener, and cleanup removes both registrations.
        presencePresenter.init(dataset);
        feedListener = new FeedListener();
        CoreSdk.getInstance().getSubscriptionBoardCache().addCollectionListener(feedListener);
        CoreSdk.getInstance().getSubscriptionBoardCache().addListener(feedListener);
        subscriptionListener = new SubscriptionListener();
        CoreSdk.getInstance().getConversationPermissions().addConversationListener(subscriptionListener);
    }

    public void initialize(Void dataset) {
        init(dataset);
    }

    @Override
    public void attachView(ProfileView view) {
        // The profile is shown at once, while quick links and presence arrive later through
        // callbacks.
        this.view = view;
        view.showProfile(user);
        refreshQuickLinks();
        presencePresenter.attachView(view);
    }

    @Override
    public void detachView() {
        this.view = null;
        presencePresenter.detachView();
    }

    @Override
    public void cleanup() {
        // Undoes the registrations made in the constructor and in init.
        interactor.removeBinderListener(binderListener);
        presencePresenter.cleanup();
        CoreSdk.getInstance().getSubscriptionBoardCache().removeCollectionListener(feedListener);
        CoreSdk.getInstance().getSubscriptionBoardCache().removeListener(feedListener);
        CoreSdk.getInstance().getConversationPermissions().removeConversationListener(subscriptionListener);
    }

    @Override
    public void logout() {
        // Progress stays visible until an account callback or the unlink callback hides it. With
        // site names enabled the current account is logged out through AccountManager; otherwise
        // the client is unlinked.
        if (view != null) {
            view.showProgress();
        }
        if (AppUtils.isSiteNameEnabled(BinderAppManager.getAppContext())) {
            AccountManager.getInstance().logoutCurrentAccount(new AccountManager.AccountListener() {
                @Override
                public void onLastAccountRemoved(final AccountEntity account) {
                    // Removing the last account resets SSO, hides progress and queues a snackbar
                    // for the removed account, which runs once the task queue supplies an
                    // activity. Nothing happens if the view was detached in the meantime.
                    if (view != null) {
                        view.resetSsoLogin();
                        view.hideProgress();
                        TaskQueue.getInstance().enqueue(new ActivityTask() {
                            @Override
                            public void run(Activity activity) {
                                AccountManager.getInstance().showLoggedOutSnackbar(activity, account);
                            }
                        });
                    }
                }

                @Override
                public void onAccountRemoved(AccountEntity store) {
                }

                @Override
                public void onAccountSwitched(final AccountEntity oldAccount, AccountEntity newAccount) {
                    // Switching to another account also calls showHelp, and the snackbar names the
                    // account that was left.
                    if (view != null) {
                        view.resetSsoLogin();
                        view.hideProgress();
                        view.showHelp();
                        TaskQueue.getInstance().enqueue(new ActivityTask() {
                            @Override
                            public void run(Activity activity) {
                                AccountManager.getInstance().showLoggedOutSnackbar(activity, oldAccount);
                            }
                        });
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // On failure only the progress is hidden and the SSO flag is kept.
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            MEPClient.unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.resetSsoLogin();
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public OrgMember getCurrentUser() {
        return user;
    }

    /**
     * Permission changes trigger a full quick-link refresh, which replaces the adapter's list.
     */
    private class SubscriptionListener implements ConversationPermissions.ChangeListener {

        @Override
        public void onChanged() {
            refreshQuickLinks();
        }
    }

    private class FeedListener implements CollectionListener<UserBinder>, SubscriptionBoardCache.SubscriptionListener {

        /**
         * Each added binder loads its links separately. Every successful result is appended as its
         * own batch, and failures are ignored.
         */
        @Override
        public void onAdded(Collection<UserBinder> binders) {
            if (binders != null) {
                for (UserBinder binder : binders) {
                    QuickLinksUtil.loadBinderQuickLinks(binder, new ResultCallback<List<QuickLinkData>>() {
                        @Override
                        public void onCompleted(List<QuickLinkData> links) {
                            if (view != null) {
                                view.showRecentLinks(links);
                            }
                        }

                        @Override
                        public void onError(int code, String errorMsg) {

                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> binders) {
            if (view != null) {
                view.showMembers(binders);
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> binders) {

        }

        /**
         * New feeds are converted and filtered by platform, then appended to the view as one
         * batch.
         */
        @Override
        public void onFeedsAdded(List<Feed> feeds) {
            if (feeds != null) {
                List<QuickLinkData> quickLinks = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<QuickLinkData> links = QuickLinksUtil.toQuickLinks(feed);
                    QuickLinksUtil.filterByPlatform(links);
                    if (links != null && !links.isEmpty()) {
                        quickLinks.addAll(links);
                    }
                }
                if (view != null) {
                    view.showRecentLinks(quickLinks);
                }
            }
        }

        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
            // Updated feeds are converted into links that replace the view's list.
            if (feeds != null) {
                List<QuickLinkData> quickLinks = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<QuickLinkData> links = QuickLinksUtil.toQuickLinks(feed);
                    if (links != null && !links.isEmpty()) {
                        quickLinks.addAll(links);
                    }
                }
                if (view != null) {
                    view.showFavoriteLinks(quickLinks);
                }
            }
        }

        @Override
        public void onFeedsDeleted(List<Feed> feeds) {
            // Deleted feeds are passed to showOrganizations, which hands them to the adapter's
            // setFeeds.
            if (view != null) {
                view.showOrganizations(feeds);
            }
        }
    }
}
