package com.belrazo.mepsdk.contacts;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.User2;

import java.util.List;

/**
 * What the contacts presenter shows: the contact list, the suggested users under it, and the
 * users found for a typed e-mail or phone number.
 */
public interface ContactsView extends BaseView {

    void setListItems(List<? extends User2> users);

    void setListAndSuggested(List<? extends User2> users, List<? extends User2> suggested);

    void addContacts(List<? extends User2> users);

    void removeContacts(List<? extends User2> users);

    void updateContacts(List<User2> users);

    void showSuggestedUsers(List<? extends User2> users);

    void addSuggestedUsers(List<User2> users);

    void removeSuggestedUsers(List<User2> users);

    /**
     * The users' details (presence) were loaded: redraw them.
     */
    void showQueriedUsers(List<? extends User2> users);

    void showContactInfo(OrgUser user);
}
