/*
 * Coordinates a contacts screen by loading users from the contact service, filtering them, handing
 * them to a ContactsView, and keeping presence and a pending-relation count up to date. initialize
 * must run first: it creates the interactors, obtains the contact service and registers for
 * EventBus, and until then the fetch and search methods return early. attachView and detachView
 * bind the view and the batch presence listener, and cleanup releases everything initialize and
 * loadRelationContacts set up. List loading and search share one paging cursor (nextStartSequence,
 * lastRequestedSequence, hasMorePages), and the searchMode, keyword and contactType fields let
 * late callbacks detect that the screen has moved on and drop their results.
 */
package com.belrazo.mepsdk.contacts;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.SimpleUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.ContactInteractor;
import com.belrazo.binder.model.interactor.ContactManager;
import com.belrazo.binder.model.interactor.ItemInteractor;
import com.belrazo.binder.model.interactor.OrgMemberInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.ContactService;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactListPresenter implements ContactsPresenter, ContactInteractor.ContactListener, PresenceManager.BatchPresenceListener, CollectionListener<UserRelation> {
    private static final String TAG = "ContactListPresenter";
    /**
     * Receives the pending-relation count from refreshPendingCount; set to null by cleanup, after
     * which counts are no longer reported.
     */
    private ContactsPresenter.ItemClickListener listener;
    /**
     * Null between detachView and attachView; callbacks check it before use, so results that
     * arrive while detached are dropped.
     */
    private ContactsView view;

    private ContactInteractor contactsInteractor;
    private ItemInteractor relationInteractor;
    /**
     * Relations keyed by relation id; null until loadRelationContacts first runs, and that null
     * state is what makes loadRelationContacts register the relation listener and do the full load
     * only once per cleanup cycle.
     */
    private Map<String, UserRelation> contactMap;

    private ContactService contactService;
    /**
     * Users of the current non-search list: replaced when a first page arrives and appended to by
     * loadNextPage; also used for presence updates and queryCachedUsers.
     */
    private List<User2> cachedUsers = new ArrayList<>();

    /**
     * Suggested users shown under the list; replaced by each suggestion or collaborator load and
     * edited by contactsListener.
     */
    private List<User2> suggestedUsers = new ArrayList<>();
    /**
     * Relations whose status is 0; its size is the count passed to listener.updatePendingCount.
     */
    private List<UserRelation> pendingRelations = new ArrayList<>();

    private ContactScope contactType;
    /**
     * Start position for the next page, taken from the last page callback; reset to 0 by
     * fetchAllContacts and search.
     */
    private long nextStartSequence = 0L;
    /**
     * The start position already requested; paging calls return early when it equals
     * nextStartSequence, so repeated scroll triggers send no duplicate request. Example: a page
     * reports next start 40, loadNextPage sets this to 40 and requests; a second call before the
     * reply sees 40 == 40 and returns.
     */
    private long lastRequestedSequence = 0L;
    /**
     * Set from each page's hasNext; once false, loadNextPage and loadSearchNextPage do nothing.
     */
    private boolean hasMorePages = true;
    /**
     * Set true when a suggestion or collaborator load starts; contactsListener forwards
     * suggested-user changes only while it is true.
     */
    private boolean suggestionsLoading = false;
    /**
     * Read by ContactFilter.accept at filter time, so a change affects filters applied afterwards.
     */
    private boolean includeMyself = false;
    /**
     * Keyword of the latest search request; search callbacks compare their captured keyword with
     * it to drop stale results.
     */
    private String keyword;


    /**
     * While true, list-paging callbacks drop their pages; while false, search callbacks drop
     * theirs.
     */
    private boolean searchMode = false;
    public ContactListPresenter(ContactsPresenter.ItemClickListener listener) {
        this.listener = listener;
    }
    /**
     * Rejects disabled users, rejects the current user unless includeMyself is set, then accepts
     * everyone else in ALL scope and only users whose isOwner is true otherwise.
     */
    private class ContactFilter implements ContactService.Filter {
        final boolean includeAll;
        ContactFilter(boolean includeAll) {
            this.includeAll = includeAll;
        }

        @Override
        public boolean accept(User2 user) {
            if (user.isDisabled()) {
                return false;
            }
            if (user.isMyself() && !includeMyself) {
                return false;
            }
            if (includeAll) {
                return true;
            }
            return user.isOwner();
        }
    }

    /**
     * Asks the presence manager for the statuses of the given users and, on success, tells the
     * view to show them; failures are only logged, and a null or empty list makes no request.
     */
    private void queryUsers(final List<User2> users) {
        if (users != null && !users.isEmpty()) {
            CoreSdk.getInstance().getPresenceManager().queryStatuses(users, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void ignored) {
                    Log.i(TAG, "query success");
                    if (view != null) {
                        view.showQueriedUsers(users);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w(TAG, "query: errorCode={}, message={}", errorCode, message);
                }
            });
        }

    }

    /**
     * Filters the contacts by the state of their org users; on error the unfiltered list is returned.
     */
    private <T extends User2> void filterContacts(final List<T> contacts, boolean filterInactiveContacts, final ResultCallback<List<T>> callback) {
        // Users are keyed by id, so users with an empty id are dropped and duplicate ids collapse
        // to the last one; the result follows map order, not input order. This method only ever
        // calls callback.onCompleted, never onError. Example: [a, b, a2] where a2 shares a's id
        // gives {a2, b}.
        if (filterInactiveContacts) {
            final Map<String, T> map = new HashMap<>();
            for (T user : contacts) {
                String userId = user.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    map.put(userId, user);
                }
            }
            // Users the query does not return stay in the map; only those reported inactive are
            // removed.
            contactService.queryUsersByIds(new ArrayList<>(map.keySet()), new ResultCallback<List<OrgUser>>() {
                @Override
                public void onCompleted(List<OrgUser> users) {
                    for (OrgUser user : users) {
                        if (!user.isActive()) {
                            map.remove(user.getUserId());
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(new ArrayList<>(map.values()));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onCompleted(contacts);
                    }
                }
            });
        } else {
            // Without filtering the same list instance is passed on, not a copy.
            if (callback != null) {
                callback.onCompleted(contacts);
            }
        }
    }

    /**
     * Takes a copy of the service's suggested users, filters it, stores the result in
     * suggestedUsers and then passes it on; without a contact service it returns without calling
     * the callback.
     */
    private void loadSuggestedUsers(boolean filterInactiveContacts, final ResultCallback<List<User2>> callback) {
        if (contactService == null) {
            return;
        }
        suggestionsLoading = true;
        filterContacts(new ArrayList<>(contactService.getSuggestedUsers()), filterInactiveContacts, new ResultCallback<List<User2>>() {
            @Override
            public void onCompleted(List<User2> contacts) {
                suggestedUsers = contacts;
                if (callback != null) {
                    callback.onCompleted(contacts);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Nothing need to do here.
            }
        });
    }

    /**
     * Same as loadSuggestedUsers but for collaborators matching the keyword, and it also needs an
     * attached view; results are shown as suggestions and their presence is queried.
     */
    private void loadSearchCollaborators(String keyword, boolean filterInactiveContacts) {
        Log.d(TAG, "loadSearchCollaborators: start keyword =" + keyword);
        if (contactService == null || view == null) {
            return;
        }
        suggestionsLoading = true;
        filterContacts(new ArrayList<>(contactService.searchCollaborators(keyword)), filterInactiveContacts, new ResultCallback<List<User2>>() {
            @Override
            public void onCompleted(List<User2> contacts) {
                Log.d(TAG, "loadSearchCollaborators: response =" + contacts);
                suggestedUsers = contacts;
                if (contacts != null) {
                    if (view != null) {
                        view.showSuggestedUsers(contacts);
                    }
                    queryUsers(contacts);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Nothing need to do here.
            }
        });
    }

    @Override
    public void onBatchPresenceChanged(Collection<PresenceInteractor.PresenceData> data) {
        Log.i(TAG, "PresenceData: " + data);
        List<User2> users = new ArrayList<>();
        if (contactMap != null) {
            ArrayList<UserRelation> items = new ArrayList<>(contactMap.values());
            for (UserRelation item : items) {
                users.add(item);
            }
        }

        if (cachedUsers != null) {
            for (User2 item : cachedUsers) {
                users.add(item);
            }
        }

        if (suggestedUsers != null) {
            users.addAll(suggestedUsers);
        }

        for (PresenceInteractor.PresenceData presenceData : data) {
            for (Iterator<User2> i = users.iterator(); i.hasNext();) {
                User2 user = i.next();
                if (presenceData.userId.equals(user.getUserId())) {
                    user.setPictureSize(presenceData.status);
                    i.remove();
                }
            }
        }

        if (view != null) {
            view.showQueriedUsers(null);
        }
    }

    @Override
    public void onAdded(Collection<UserRelation> relations) {
        List<UserRelation> relationList = new ArrayList<>();
        if (relations != null) {
            for (UserRelation relation : relations) {
                if (relation.isDisabled()) {
                    continue;
                }
                if (relation.getRelationStatus() == 0) {
                    // relation status 0 is pending
                    pendingRelations.add(relation);
                }
                relationList.add(relation);
                if (contactMap != null) {
                    contactMap.put(relation.getId(), relation);
                }
            }
        }

        if (view != null && contactType == ContactScope.EXTERNAL) {
            view.addContacts(relationList);
        }
        refreshPendingCount();
    }

    @Override
    public void setIncludeMyself(boolean includeMyself) {
        this.includeMyself = includeMyself;
    }

    @Override
    public void onDeleted(Collection<UserRelation> items) {
        if (items != null) {
            for (UserRelation item : items) {
                if (null != contactMap) {
                    contactMap.remove(item.getId());
                }
                pendingRelations.remove(item);
            }
        }
        if (view != null) {
            ArrayList<UserRelation> removedContacts = new ArrayList<>(items);
            view.removeContacts(removedContacts);
        }

        refreshPendingCount();
    }

    @Override
    public void initialize(Void context) {
        EventBus.getDefault().register(this);

        contactsInteractor = new ContactManager();
        contactsInteractor.setup(SessionManager.getSession(), this);

        relationInteractor = new OrgMemberInteractor();
        contactService = CoreSdk.getInstance().getContactService();
        if (contactService != null) {
            contactService.addUserListener(contactsListener);
        }
    }

    @Override
    public void refreshPendingCount() {
        Log.d(TAG, "handleRelationPendingData()");
        int total = pendingRelations.size();
        if (null != listener) {
            listener.updatePendingCount(total);
        }
    }

    @Override
    public void onUpdated(Collection<UserRelation> items) {
        ArrayList<UserRelation> relationList = new ArrayList<>();
        ArrayList<UserRelation> deleteList = new ArrayList<>();
        if (items != null) {
            for (UserRelation item : items) {
                if (item.isDisabled()) {
                    if (contactMap.containsKey(item.getId())) {
                        deleteList.add(item);
                        contactMap.remove(item.getId());
                    }
                    if (pendingRelations.contains(item)) {
                        pendingRelations.remove(item);
                    }
                } else {
                    if (!contactMap.containsKey(item.getId())) {
                        relationList.add(item);
                        contactMap.put(item.getId(), item);
                    }
                    if (!pendingRelations.contains(item) && item.getRelationStatus() == 0) {
                        pendingRelations.add(item);
                    } else if (pendingRelations.contains(item) && item.getRelationStatus() != 0) {
                        pendingRelations.remove(item);
                    }
                }
            }
        }
        if (view != null && contactType == ContactScope.EXTERNAL) {
            view.removeContacts(deleteList);
            view.addContacts(relationList);
        }
        refreshPendingCount();
    }

    @Override
    public void fetchAllContacts(ContactScope type, final boolean filterInactiveContacts) {
        if (contactService == null) {
            view.setListAndSuggested(null, null);
            return;
        }
        this.contactType = type;
        this.nextStartSequence = 0L;
        this.lastRequestedSequence = 0L;
        // ALL scope lets ContactFilter accept non-owners; the same choice is made again by
        // loadNextPage and search.
        boolean includeAll = (type == ContactScope.ALL);
        if (view != null) {
            view.showProgress();
        }
        Log.d(TAG, "fetchAllContacts: start");
        final List<User2> loaded = new ArrayList<>();
        // A one-element array so both anonymous callbacks can share and write the flag; the
        // first-page callback sets it.
        final boolean[] firstPageLoaded = {false};
        // Two loads run for the same list. retrieveCache shows local data quickly, and loadPage
        // then fetches the first page from position 0. The two callbacks may arrive in either
        // order; a cache result that arrives after the first page is dropped.
        contactService.retrieveCache(new ContactFilter(includeAll), new ContactService.PageCallback() {
            @Override
            public void onError(int i, String msg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onPageLoaded(List<User2> users, boolean hasNext, long nextStartSequence) {
                Log.d(TAG, "retrieveCache: users = " + users.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextStartSequence);
                // In search mode the cached list is not shown, but progress is still hidden.
                if (searchMode) {
                    Log.d(TAG,"retrieveCache : mIsSearchModel" + searchMode);
                    if (view != null) {
                        view.hideProgress();
                    }
                    return;
                }
                // The first page already arrived, so this older cache result is dropped.
                if (firstPageLoaded[0]) {
                    return;
                }
                List<User2> fetchedUsers = new ArrayList<>();
                if (!users.isEmpty()) {
                    // Recorded so the first-page callback can skip redrawing when the server
                    // returns the same users.
                    loaded.addAll(users);
                    Log.d(TAG, "retrieveCache: users = " + users.size());
                    cachedUsers = users;
                    if (view != null) {
                        view.hideProgress();
                    }
                    fetchedUsers.addAll(users);
                }

                // The cursor comes from the cache until the first page overwrites it.
                ContactListPresenter.this.nextStartSequence = nextStartSequence;
                ContactListPresenter.this.hasMorePages = hasNext;
                final List<User2> suggestedUsers = new ArrayList<>();
                // Suggestions are appended only in ALL scope after the last page. Example: ALL
                // scope, the cache returns 20 users with hasNext false, so suggestions load and
                // the view gets the 20 users plus suggestions, and presence is queried for all of
                // them.
                if(contactType == ContactScope.ALL && !hasNext) {
                    loadSuggestedUsers(filterInactiveContacts, new ResultCallback<List<User2>>() {
                        @Override
                        public void onCompleted(List<User2> contacts) {
                            suggestedUsers.addAll(contacts);
                            fetchedUsers.addAll(suggestedUsers);

                            // The cache result is shown only if it has something to show, so an
                            // empty cache does not blank the list before the first page arrives.
                            if (!users.isEmpty() || !suggestedUsers.isEmpty()) {
                                if (view != null) {
                                    Log.i(TAG, "retrieveCache setListAndSuggested");
                                    view.setListAndSuggested(users, suggestedUsers);
                                }
                            }
                            queryUsers(fetchedUsers);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // Nothing need to do here.
                        }
                    });
                } else {
                    // suggestedUsers is always empty in this branch, so this shows the list only
                    // when the cache returned users.
                    if (!users.isEmpty() || !suggestedUsers.isEmpty()) {
                        if (view != null) {
                            Log.i(TAG, "retrieveCache setListAndSuggested");
                            view.setListAndSuggested(users, suggestedUsers);
                        }
                    }
                    queryUsers(fetchedUsers);
                }
            }
        });

        // The first page starts at sequence 0; its result takes priority over the cache.
        contactService.loadPage(new ContactFilter(includeAll), 0L, new ContactService.PageCallback() {
            @Override
            public void onError(int i, String msg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onPageLoaded(List<User2> users, boolean hasNext, long nextStartSequence) {
                Log.d(TAG, "loadFirstPage: users = " + users.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextStartSequence);
                // Set before the search-mode check so a cache result arriving later is dropped
                // even in search mode.
                firstPageLoaded[0] = true;
                if (view != null) {
                    view.hideProgress();
                }
                if (searchMode) {
                    Log.d(TAG,"loadFirstPage : mIsSearchModel" + searchMode);
                    return;
                }
                // If the cache arrived first with exactly these users (List.equals, element by
                // element), nothing is redrawn and the cursor keeps the cache's values. If the
                // page arrives first, loaded is empty and the page is always shown.
                if (loaded != null && !loaded.isEmpty() && (loaded.size() == users.size() && users.equals(loaded))) {
                    Log.d(TAG, "loadFirstPage : cacheUsers is same with user, return");
                    return;
                }
                List<User2> fetchedUsers = new ArrayList<>();
                if (!users.isEmpty()) {
                    cachedUsers = users;
                    fetchedUsers.addAll(users);
                }

                ContactListPresenter.this.nextStartSequence = nextStartSequence;
                ContactListPresenter.this.hasMorePages = hasNext;
                final List<User2> suggestedUsers = new ArrayList<>();
                // Same rule as the cache path: suggestions follow the last page in ALL scope only.
                if(contactType == ContactScope.ALL && !hasNext) {
                    loadSuggestedUsers(filterInactiveContacts, new ResultCallback<List<User2>>() {
                        @Override
                        public void onCompleted(List<User2> contacts) {
                            suggestedUsers.addAll(contacts);
                            fetchedUsers.addAll(suggestedUsers);

                            if (view != null) {
                                view.hideProgress();
                                Log.i(TAG, "loadFirstPage setListAndSuggested");
                                view.setListAndSuggested(users, suggestedUsers);
                            }
                            queryUsers(fetchedUsers);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // Nothing need to do here.
                        }
                    });
                } else {
                    // Unlike the cache path, the list is set even when empty, so an empty server
                    // result clears what the cache showed.
                    if (view != null) {
                        view.hideProgress();
                        Log.i(TAG, "loadFirstPage setListAndSuggested");
                        view.setListAndSuggested(users, suggestedUsers);
                    }
                    queryUsers(fetchedUsers);
                }
            }
        });
    }

    @Override
    public void setSearchMode(boolean isSearchModel) {
        this.searchMode = isSearchModel;
    }

    @Override
    public void detachView() {
        view = null;
        if (CoreSdk.getInstance().getPresenceManager() != null) {
            CoreSdk.getInstance().getPresenceManager().removeBatchListener(this);
        }
    }

    @Override
    public void cleanup() {
        if (contactMap != null) {
            contactMap.clear();
            contactMap = null;
        }
        pendingRelations.clear();
        if (contactsInteractor != null) {
            contactsInteractor.cleanup();
            contactsInteractor = null;
        }
        if (relationInteractor != null) {
            relationInteractor.cleanup();
            relationInteractor = null;
        }
        if (contactService != null) {
            contactService.removeUserListener(contactsListener);
            contactService.removeRelationListener(this);
        }
        listener = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void fetchRelationContacts2(boolean filterInactiveContacts) {
        Log.d(TAG, "fetchRelationContacts()");
        if (contactService == null) {
            return;
        }
        contactType = ContactScope.EXTERNAL;
        if(view != null) {
            view.showProgress();
        }
        loadRelationContacts(filterInactiveContacts, new ResultCallback<List<? extends User2>>() {
            @Override
            public void onCompleted(List<? extends User2> contacts) {
                if(contactType == ContactScope.EXTERNAL) {
                    if (view != null) {
                        view.hideProgress();
                        view.setListItems(contacts);
                    }
                }

                loadSuggestedUsers(filterInactiveContacts, new ResultCallback<List<User2>>() {
                    @Override
                    public void onCompleted(List<User2> suggested) {
                        if (!suggested.isEmpty()) {
                            Log.i(TAG, "loadCollaborators setSuggestedItems");
                            if (view != null) {
                                view.showSuggestedUsers(suggested);
                            }
                        }
                    }
                    @Override
                    public void onError(int errorCode, String message) {
                        // Nothing need to do here.
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.setListItems(null);
                }
            }
        });
    }

    @Override
    public void search(String keyword, boolean filterInactiveContacts, ContactScope scope) {
        Log.d(TAG, "search: start keyword =" + keyword + " type = " + scope);
        this.contactType = scope;
        this.keyword = keyword;
        if (contactService == null) {
            return;
        }
        nextStartSequence = 0L;
        lastRequestedSequence = 0L;
        // Relation search returns synchronously, so the list is set directly; presence is queried
        // with User2 objects built from each relation's object id and id, and matching
        // collaborators are loaded afterwards.
        if (scope == ContactScope.EXTERNAL) {
            List<UserRelation> res = contactService.searchRelations(keyword);
            if (view != null) {
                view.hideProgress();
                view.setListItems(res);

                List<User2> users = new ArrayList<>();
                for (UserRelation relation : res) {
                    users.add(new User2(relation.getObjectId(), relation.getId()));
                }
                queryUsers(users);
            }
            loadSearchCollaborators(keyword, filterInactiveContacts);
        } else {
            if (view != null) {
                view.showProgress();
            }
            boolean includeAll = (scope == ContactScope.ALL);
            // ContactSearchCallback captures the keyword and scope of this request, which are
            // compared with the current values when the page arrives.
            contactService.search(keyword, new ContactFilter(includeAll), nextStartSequence, new ContactSearchCallback(this.keyword, this.contactType) {
                @Override
                public void onError(int i, String msg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onPageLoaded(List<User2> users, boolean hasNext, long nextStartSequence) {
                    if (!searchMode) {
                        Log.d(TAG,"search : mIsSearchModel" + searchMode);
                        if (view != null) {
                            view.hideProgress();
                        }
                        return;
                    }

                    // Drops results of an outdated request. Example: typing "an" then "ann" makes
                    // the "an" reply carry searchKeyword "an", which differs from keyword "ann",
                    // so it only hides progress.
                    if (!TextUtils.equals(ContactListPresenter.this.keyword, searchKeyword) || ContactListPresenter.this.contactType != searchType) {
                        Log.d(TAG, "search : mKeyword + " + ContactListPresenter.this.keyword + " mCurrentType = " + ContactListPresenter.this.contactType);
                        if (view != null) {
                            view.hideProgress();
                        }
                        return;
                    }
                    if (view != null) {
                        view.hideProgress();
                        view.setListItems(users);
                        queryUsers(users);
                    }
                    ContactListPresenter.this.nextStartSequence = nextStartSequence;
                    ContactListPresenter.this.hasMorePages = hasNext;

                    // In ALL scope, collaborators are appended once the last search page has
                    // arrived.
                    if(contactType == ContactScope.ALL && !hasNext) {
                        loadSearchCollaborators(keyword, filterInactiveContacts);
                    }
                }
            });
        }
    }

    @Override
    public void loadRelationContacts(final boolean filterInactiveContacts, final ResultCallback<List<? extends User2>> callback) {
        Log.d(TAG, "fetchRelationContacts2()");
        if(contactService == null) {
            return;
        }
        if (contactMap == null) {
            contactMap = new HashMap<>();
            contactService.addRelationListener(this);
            filterContacts(contactService.getRelations(), filterInactiveContacts, new ResultCallback<List<UserRelation>>() {
                @Override
                public void onCompleted(List<UserRelation> contacts) {
                    for (Iterator<UserRelation> i = contacts.iterator(); i.hasNext();) {
                        UserRelation relation = i.next();
                        if (relation.isDisabled()) {
                            i.remove();
                            continue;
                        }
                        if (relation.getRelationStatus() == 0) {
                            pendingRelations.add(relation);
                        }
                        contactMap.put(relation.getId(), relation);
                    }

                    if(callback != null) {
                        // A copy of the map values, so the caller's list does not change when
                        // listener events edit contactMap.
                        callback.onCompleted(new ArrayList<>(contactMap.values()));
                    }
                    CoreSdk.getInstance().getPresenceManager().queryStatuses(contacts, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void ignored) {
                            Log.i(TAG, "query success");
                            if (view != null) {
                                view.showQueriedUsers(contacts);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                            Log.w(TAG, "query: errorCode={}, message={}", errorCode, message);
                        }
                    });
                    // Runs after the callback, so the count reflects the relations just added to
                    // the pending list.
                    refreshPendingCount();
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Nothing need to do here.

                }
            });
        } else {
            // Copied so that filtering works on a snapshot rather than the live map view.
            ArrayList<UserRelation> values = new ArrayList<>(contactMap.values());
            filterContacts(values, filterInactiveContacts, new ResultCallback<List<UserRelation>>() {
                @Override
                public void onCompleted(List<UserRelation> contacts) {
                    if (callback != null) {
                        callback.onCompleted(contacts);
                    }
                    refreshPendingCount();
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Nothing need to do here.
                }
            });
        }
    }

    @Override
    public void loadSearchNextPage(final String keyword, final boolean filterInactiveContacts) {
        if (!hasMorePages || lastRequestedSequence == nextStartSequence) {
            return;
        }
        Log.d(TAG, "loadSearchNextPage: start keyword = " + keyword);
        lastRequestedSequence = nextStartSequence;
        this.keyword = keyword;
        boolean includeAll = (contactType == ContactScope.ALL);
        contactService.search(keyword, new ContactFilter(includeAll), nextStartSequence, new ContactSearchCallback(this.keyword, contactType) {
            @Override
            public void onError(int i, String msg) {
                // Nothing need to do here.
            }

            @Override
            public void onPageLoaded(List<User2> users, boolean hasNext, long nextStartSequence) {
                Log.d(TAG, "loadSearchNextPage: users = " + users.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextStartSequence);
                if (!searchMode) {
                    Log.d(TAG,"loadSearchNextPage : mIsSearchModel" + searchMode);
                    if (view != null) {
                        view.hideProgress();
                    }
                    return;
                }
                if (!TextUtils.equals(ContactListPresenter.this.keyword, searchKeyword) || ContactListPresenter.this.contactType != searchType) {
                    Log.d(TAG, "loadSearchNextPage : mKeyword + " + ContactListPresenter.this.keyword + " mCurrentType = " + ContactListPresenter.this.contactType);
                    if (view != null) {
                        view.hideProgress();
                    }
                    return;
                }

                if (!users.isEmpty()) {
                    if (view != null) {
                        view.addContacts(users);
                        queryUsers(users);
                    }
                }

                ContactListPresenter.this.nextStartSequence = nextStartSequence;
                ContactListPresenter.this.hasMorePages = hasNext;

                // As with the first search page, collaborators follow the last page in ALL scope.
                if(contactType == ContactScope.ALL && !hasNext) {
                    loadSearchCollaborators(keyword, filterInactiveContacts);
                }
            }
        });
    }


    @Subscribe
    public void onSubscribeEvent(ActionPayload payload) {
        int type = payload.getType();

        if(type == 205) {
            Bundle bundle = payload.getExtras();
            if(bundle == null) {
                return;
            }
            final String key = bundle.getString("extra_arg_contacts_key");
            if(relationInteractor == null) {
                return;
            }
            ResultCallback<OrgUser> callback = new ResultCallback<OrgUser>() {
                @Override
                public void onCompleted(OrgUser user) {
                    if (view != null) {
                        view.showContactInfo(user);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.d(TAG, "errorCode=" + i + ",message=" + s);
                }
            };
            boolean isEmail = bundle.getBoolean("extra_arg_is_email");
            if(isEmail) {
                relationInteractor.fetchByName(key, callback);
            } else {
                relationInteractor.fetchByKey(key, callback);
            }
        }
    }

    @Override
    public void attachView(ContactsView contactsView) {
        this.view = contactsView;
        if (CoreSdk.getInstance().getPresenceManager() != null) {
            CoreSdk.getInstance().getPresenceManager().removeBatchListener(this);
            CoreSdk.getInstance().getPresenceManager().addBatchListener(this);
        }
    }

    @Override
    public void loadNextPage(final boolean filterInactiveContacts) {
        if (!hasMorePages || lastRequestedSequence == nextStartSequence) {
            return;
        }
        lastRequestedSequence = nextStartSequence;
        Log.d(TAG, "loadNextPage: start");
        boolean includeAll = (contactType == ContactScope.ALL);
        contactService.loadPage(new ContactFilter(includeAll), nextStartSequence, new ContactService.PageCallback() {
            @Override
            public void onError(int i, String msg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onPageLoaded(List<User2> users, boolean hasNext, long nextStartSequence) {
                Log.d(TAG, "loadNextPage: users = " + users.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextStartSequence);
                // In search mode the page is dropped; the cursor was already marked as requested
                // and is not advanced.
                if (searchMode) {
                    Log.d(TAG,"loadNextPage : mIsSearchModel" + searchMode);
                    return;
                }
                List<User2> fetchedUsers = new ArrayList<>();
                if (!users.isEmpty()) {
                    cachedUsers.addAll(users);
                    if (view != null) {
                        Log.i(TAG, "loadNextPage notifyContactsAdded");
                        view.addContacts(users);
                    }
                    fetchedUsers.addAll(users);
                }

                ContactListPresenter.this.nextStartSequence = nextStartSequence;
                ContactListPresenter.this.hasMorePages = hasNext;

                if(contactType == ContactScope.ALL && !hasNext) {
                    loadSuggestedUsers(filterInactiveContacts, new ResultCallback<List<User2>>() {
                        @Override
                        public void onCompleted(List<User2> contacts) {
                            fetchedUsers.addAll(contacts);
                            if (!contacts.isEmpty()) {
                                Log.i(TAG, "loadCollaborators setSuggestedItems");
                                if (view != null) {
                                    view.showSuggestedUsers(contacts);
                                }
                            }
                            queryUsers(fetchedUsers);
                        }
                        @Override
                        public void onError(int errorCode, String message) {
                            // Nothing need to do here.
                        }
                    });
                } else {
                    queryUsers(fetchedUsers);
                }

            }
        });
    }

    @Override
    public void queryCachedUsers() {
        if (cachedUsers != null && !cachedUsers.isEmpty()) {
            CoreSdk.getInstance().getPresenceManager().queryStatuses(cachedUsers, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void ignored) {
                    Log.i(TAG, "query success");
                    if (view != null) {
                        view.showQueriedUsers(cachedUsers);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                    Log.w(TAG, "query: errorCode={}, message={}", errorCode, message);
                }
            });
        }

    }

    /**
     * Forwards changes in the service's user set to the suggestion section, only while a view is
     * attached and after a suggestion load has started. Deletions are removed from suggestedUsers
     * only when every deleted user is in it, while the view is told about all of them; updates
     * trigger a full redraw via updateContacts(null).
     */
    CollectionListener<User2> contactsListener = new CollectionListener<User2>() {
        @Override
        public void onAdded(Collection<User2> items) {
            if (view != null && suggestionsLoading) {
                ArrayList<User2> addedContacts = new ArrayList<>(items);
                if (suggestedUsers != null) {
                    suggestedUsers.addAll(items);
                }
                view.addSuggestedUsers(addedContacts);
            }
        }

        @Override
        public void onDeleted(Collection<User2> items) {
            if (view != null && suggestionsLoading) {
                ArrayList<User2> removedContacts = new ArrayList<>(items);
                if (suggestedUsers != null && suggestedUsers.containsAll(items)) {
                    suggestedUsers.removeAll(items);
                }
                view.removeSuggestedUsers(removedContacts);
            }
        }

        @Override
        public void onUpdated(Collection<User2> items) {
            if (view != null && suggestionsLoading) {
                view.updateContacts(null);
            }
        }
    };

    @Override
    public void onContactsAdded(List<SimpleUser> list) {

    }

    @Override
    public void onContactsUpdated(List<SimpleUser> list) {

    }

    @Override
    public void onContactsDeleted(List<SimpleUser> list) {

    }


}
