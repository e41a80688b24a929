package com.belrazo.mepsdk.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * C6: the contacts list as its presenter loads it from the org's members, the relations and the
 * search, through the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Rule
    public HomeSession session = new HomeSession();

    private final ShownContacts view = new ShownContacts();
    private ContactListPresenter presenter;
    private int pending = -1;

    @Before
    public void signIn() {
        session.signIn("alice@example.com", "alice-pass");
        presenter = new ContactListPresenter(new ContactsPresenter.ItemClickListener() {
            @Override
            public void updatePendingCount(int total) {
                pending = total;
            }
        });
        presenter.initialize(null);
        presenter.attachView(view);
    }

    @Test
    public void allContactsAreTheOrgMembersButMe() {
        presenter.fetchAllContacts(ContactScope.ALL, false);
        HomeSession.idle();

        assertEquals(ids("user-2", "user-3"), view.ids());
    }

    @Test
    public void searchFindsMembersByNameAndDropsLateAnswersOfAnOldKeyword() {
        presenter.setSearchMode(true);
        presenter.search("bob", false, ContactScope.ALL);
        presenter.search("car", false, ContactScope.ALL);
        HomeSession.idle();
        assertEquals(ids("user-3"), view.ids());

        presenter.setSearchMode(false);
        presenter.search("bob", false, ContactScope.ALL);
        HomeSession.idle();
        // a search answer that arrives outside search mode is dropped
        assertEquals(ids("user-3"), view.ids());
    }

    @Test
    public void clientsScopeListsTheRelationsAndCountsThePendingOnes() {
        presenter.fetchRelationContacts2(false);
        HomeSession.idle();
        assertEquals(ids("user-3"), view.ids());
        assertEquals(0, pending);

        RelationInteractorImpl invites = new RelationInteractorImpl();
        invites.addListener(SessionManager.getApiClient(), null);
        invites.createInvite("Bob", "Builder", "bob@example.com", null, null, null);
        HomeSession.idle();

        assertTrue(view.ids().contains("user-2"));
    }

    private static List<String> ids(String... ids) {
        List<String> list = new ArrayList<>();
        for (String id : ids) {
            list.add(id);
        }
        return list;
    }

    /**
     * The contacts the presenter shows (its last list, plus what it adds).
     */
    private static class ShownContacts implements ContactsView {
        final List<User2> users = new ArrayList<>();

        List<String> ids() {
            List<String> ids = new ArrayList<>();
            for (User2 user : users) {
                ids.add(user.getUserId());
            }
            return ids;
        }

        @Override
        public void setListItems(List<? extends User2> list) {
            users.clear();
            if (list != null) {
                users.addAll(list);
            }
        }

        @Override
        public void setListAndSuggested(List<? extends User2> list, List<? extends User2> suggested) {
            setListItems(list);
        }

        @Override
        public void addContacts(List<? extends User2> list) {
            users.addAll(list);
        }

        @Override
        public void removeContacts(List<? extends User2> list) {
            users.removeAll(list);
        }

        @Override
        public void updateContacts(List<User2> list) {
        }

        @Override
        public void showSuggestedUsers(List<? extends User2> list) {
        }

        @Override
        public void addSuggestedUsers(List<User2> list) {
        }

        @Override
        public void removeSuggestedUsers(List<User2> list) {
        }

        @Override
        public void showQueriedUsers(List<? extends User2> list) {
        }

        @Override
        public void showContactInfo(OrgUser user) {
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void showError(String message) {
        }
    }
}
