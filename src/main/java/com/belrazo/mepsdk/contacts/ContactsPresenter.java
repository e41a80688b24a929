package com.belrazo.mepsdk.contacts;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.List;

/**
 * The contacts list's presenter: org members and relations by scope, paged; search; presence.
 */
public interface ContactsPresenter extends Presenter<ContactsView, Void> {

    /**
     * Hears the number of relations still waiting for the client to accept.
     */
    interface ItemClickListener {
        void updatePendingCount(int total);
    }

    void fetchAllContacts(ContactScope scope, boolean filterInactiveContacts);

    void fetchRelationContacts2(boolean filterInactiveContacts);

    void loadRelationContacts(boolean filterInactiveContacts, ResultCallback<List<? extends User2>> callback);

    void loadNextPage(boolean filterInactiveContacts);

    void loadSearchNextPage(String keyword, boolean filterInactiveContacts);

    void search(String keyword, boolean filterInactiveContacts, ContactScope scope);

    void queryCachedUsers();

    void refreshPendingCount();

    void setSearchMode(boolean searchMode);

    void setIncludeMyself(boolean includeMyself);
}
