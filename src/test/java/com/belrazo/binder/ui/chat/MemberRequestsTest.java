package com.belrazo.binder.ui.chat;

import static com.belrazo.binder.transaction.ChatSessionRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.transaction.ChatSessionRule;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * E10: the binder's owner sees the members' requests to let people in; approving one lets them in,
 * declining one does not.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberRequestsTest {
    @Rule
    public ChatSessionRule session = new ChatSessionRule();

    private static class RequestsView implements MemberRequestsView {
        List<Feed> items;
        final List<Feed> refreshed = new ArrayList<>();

        @Override
        public void refreshItems(List<Feed> feeds) {
            refreshed.addAll(feeds);
        }

        @Override
        public void close() {
        }

        @Override
        public void addItems(List<Feed> feeds) {
        }

        @Override
        public void setListItems(List<Feed> list) {
            items = list;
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

    private static boolean isMember(String boardId, String userId) {
        for (Member member : new Board(boardId).loadMembers(false)) {
            if (userId.equals(member.getUserId())) {
                return true;
            }
        }
        return false;
    }

    private static UserBinder binderWithBob() {
        ChatSessionRule.signIn("alice@example.com", "alice-pass");
        UserBinder binder = ChatSessionRule.createBinder("Team");
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Collections.singletonList("user-2"));
        Result<Void> invited = new Result<>();
        new BinderInteractorImpl().inviteMembers(binder, invitees, 200, null, false, false, invited);
        idle();
        return binder;
    }

    @Test
    public void approvedRequestLetsThePeopleIn() {
        UserBinder binder = binderWithBob();
        String boardId = binder.getBoardId();
        MxBinderSdkCoreWrapper.addMemberRequest(boardId, "user-2", "user-3");

        MemberRequestsPresenterImpl presenter = new MemberRequestsPresenterImpl();
        presenter.initialize(UserBinderVO.fromUserBinder(binder));
        RequestsView view = new RequestsView();
        presenter.attachView(view);
        idle();
        assertNotNull(view.items);
        assertEquals(1, view.items.size());
        Feed request = view.items.get(0);
        assertEquals(10, request.getStatus());
        assertFalse(isMember(boardId, "user-3"));

        presenter.approveInviteRequest(request);
        idle();
        assertEquals(20, request.getStatus());
        assertTrue(isMember(boardId, "user-3"));
        presenter.cleanup();
    }

    @Test
    public void declinedRequestLetsNoOneIn() {
        UserBinder binder = binderWithBob();
        String boardId = binder.getBoardId();
        MxBinderSdkCoreWrapper.addMemberRequest(boardId, "user-2", "user-3");

        MemberRequestsPresenterImpl presenter = new MemberRequestsPresenterImpl();
        presenter.initialize(UserBinderVO.fromUserBinder(binder));
        RequestsView view = new RequestsView();
        presenter.attachView(view);
        idle();
        Feed request = view.items.get(0);
        presenter.denyInviteRequest(request);
        idle();
        assertEquals(30, request.getStatus());
        assertFalse(isMember(boardId, "user-3"));
        presenter.cleanup();
    }
}
