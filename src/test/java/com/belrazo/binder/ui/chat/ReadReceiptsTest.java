package com.belrazo.binder.ui.chat;

import static com.belrazo.binder.transaction.ChatSessionRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.transaction.ChatSessionRule;
import com.belrazo.binder.model.interactor.SessionRule.Result;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * E11: a message's read receipts list the binder's members; a member has read it (a time is
 * shown) once they opened the binder after it was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadReceiptsTest {
    @Rule
    public ChatSessionRule session = new ChatSessionRule();

    private static class ReceiptsView implements ReadReceiptsView {
        List<BoardInteractor3.MemberEntry> receipts;

        @Override
        public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {
        }

        @Override
        public void setReceipts(List<BoardInteractor3.MemberEntry> items) {
            receipts = items;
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

    private static void switchUser(String email, String password) {
        Result<OrgEntity> out = new Result<>();
        SessionManager.getInstance().logout(null, out);
        idle();
        ChatSessionRule.signIn(email, password);
    }

    private static BoardInteractor3.MemberEntry receiptOf(List<BoardInteractor3.MemberEntry> receipts, String userId) {
        for (BoardInteractor3.MemberEntry entry : receipts) {
            if (userId.equals(entry.member.getUserId())) {
                return entry;
            }
        }
        return null;
    }

    private static List<BoardInteractor3.MemberEntry> receipts(String boardId, Feed message) {
        ReadReceiptsPresenterImpl presenter = new ReadReceiptsPresenterImpl();
        presenter.initialize(new Board(boardId));
        ReceiptsView view = new ReceiptsView();
        presenter.attachView(view);
        idle();
        presenter.fetchReceipts(message);
        idle();
        presenter.cleanup();
        assertNotNull(view.receipts);
        return view.receipts;
    }

    @Test
    public void memberHasReadOnceTheyOpenedTheBinder() {
        ChatSessionRule.signIn("alice@example.com", "alice-pass");
        UserBinder binder = ChatSessionRule.createBinder("Project");
        String boardId = binder.getBoardId();
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Collections.singletonList("user-2"));
        Result<Void> invited = new Result<>();
        new BinderInteractorImpl().inviteMembers(binder, invitees, 200, null, false, false, invited);
        idle();
        assertNull(invited.error);

        MemberRequestInteractorImpl chat = new MemberRequestInteractorImpl();
        chat.addBinderListener(new Board(boardId), null);
        Result<Void> sent = new Result<>();
        chat.addMembers("Please review", null, null, sent);
        idle();
        assertNull(sent.error);
        Result<Collection<Feed>> feeds = new Result<>();
        chat.loadAllBinders(feeds);
        idle();
        List<Feed> all = new ArrayList<>(feeds.value);
        Feed message = all.get(all.size() - 1);

        BoardInteractor3.MemberEntry bob = receiptOf(receipts(boardId, message), "user-2");
        assertNotNull(bob);
        assertEquals(0, bob.timestamp);

        switchUser("bob@example.com", "bob-pass");
        Result<UserBinder> bobsEntry = new Result<>();
        new BinderInteractorImpl().fetchBinder(boardId, bobsEntry);
        idle();
        assertNotNull(bobsEntry.value);
        Result<Void> read = new Result<>();
        bobsEntry.value.clearUnreadBadge(read);
        idle();
        assertNull(read.error);

        switchUser("alice@example.com", "alice-pass");
        bob = receiptOf(receipts(boardId, message), "user-2");
        assertTrue(bob.timestamp >= message.getCreatedTime() && bob.timestamp > 0);
    }
}
