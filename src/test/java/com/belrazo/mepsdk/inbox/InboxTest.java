package com.belrazo.mepsdk.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * C8: the inbox: the conversations whose client has not joined (resend the invitation) and the new
 * contacts without a conversation (start one), through the presenter and the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Rule
    public HomeSession session = new HomeSession();

    private final ShownInbox view = new ShownInbox();
    private final InboxEntryPresenter presenter = new InboxEntryPresenter();

    @Before
    public void signIn() {
        session.signIn("alice@example.com", "alice-pass");
        presenter.initialize(null);
        presenter.attachView(view);
        HomeSession.idle();
    }

    @After
    public void stop() {
        presenter.cleanup();
    }

    @Test
    public void pendingClientChatIsResentAndANewContactGetsAConversation() {
        // carol (a client) has a conversation whose relation is pending: it is listed, she is not a new contact
        assertEquals(1, view.pending.size());
        assertEquals("board-3", view.pending.get(0).getBoardId());
        assertTrue(view.contacts.isEmpty());

        presenter.resend(view.pending.get(0));
        HomeSession.idle();
        assertEquals(Boolean.TRUE, view.resent);

        RelationInteractorImpl invites = new RelationInteractorImpl();
        invites.addListener(SessionManager.getApiClient(), null);
        invites.createInvite("Bob", "Builder", "bob@example.com", null, null, null);
        HomeSession.idle();
        assertEquals(1, view.contacts.size());
        UserRelation bob = view.contacts.get(0);
        assertEquals("user-2", bob.getUserId());

        presenter.fetchInviteLink(bob);
        HomeSession.idle();
        assertNotNull(view.createdChatId);
    }

    /**
     * What the presenter shows.
     */
    private static class ShownInbox implements InboxEntryView {
        List<UserRelation> contacts = new ArrayList<>();
        List<UserBinder> pending = new ArrayList<>();
        Boolean resent;
        String createdChatId;

        @Override
        public void showContacts(List<UserRelation> contacts) {
            this.contacts = contacts;
        }

        @Override
        public void showPendingChats(List<UserBinder> chats) {
            pending = chats;
        }

        @Override
        public void onPendingChatsAdded(List<UserBinder> chats) {
        }

        @Override
        public void onPendingChatsRemoved(List<UserBinder> chats) {
        }

        @Override
        public void onResendResult(UserBinder chat, boolean success) {
            resent = success;
        }

        @Override
        public void onResendError(int errorCode, UserBinder chat) {
        }

        @Override
        public void showResendOptions(UserBinder chat) {
        }

        @Override
        public void onLocalBoardCreated(String chatId) {
            createdChatId = chatId;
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
