/*
 * Checks what a host app reads back through MEPClient and MepClientInternal. A HostApp rule starts
 * the SDK on a local BackendWebServer before each test and ends it afterwards. One test has a user
 * send two messages into board-3, then links a second user and expects two unread messages. The
 * other counts sign-out events and error codes around one link and unlink.
 */
package com.belrazo.mepsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * B7: what the host reads from the SDK and the listeners it hands in: the unread message count of
 * the linked user, and the host hearing the user's sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApiTest {
    /**
     * The rule runs before and after each test, so every test starts with no user linked.
     */
    @Rule
    public HostApp host = new HostApp();

    /**
     * Sends text through MemberRequestInteractorImpl.addMembers on the given board and drains the
     * looper once. Any error code collected fails the test, with the codes shown in the message.
     */
    private static void say(String boardId, String text) {
        MemberRequestInteractorImpl chat = new MemberRequestInteractorImpl();
        chat.addBinderListener(new Board(boardId), null);
        final List<Integer> errors = new ArrayList<>();
        chat.addMembers(text, null, null, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                errors.add(errorCode);
            }
        });
        HostApp.idle();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void unreadMessageCountCountsTheMessagesSentToTheLinkedUser() {
        // Nothing has been sent yet, so the count starts at zero.
        assertEquals(0, MEPClient.getUnreadMessageCount());
        host.link("carol@example.com", "carol-pass");
        say("board-3", "Hello Alice");
        say("board-3", "Are you there?");
        // The sender is unlinked so the count is then read while the second user is linked.
        host.unlink();

        host.link("alice@example.com", "alice-pass");
        assertEquals(2, MEPClient.getUnreadMessageCount());
    }

    @Test
    public void theHostHearsTheUserSignOut() {
        final int[] loggedOut = {0};
        final List<Integer> codes = new ArrayList<>();
        // Both listeners are set on shared facade state and cleared in finally, so later tests
        // never receive these callbacks.
        MEPClient.getClientDelegate().setEventListener(() -> loggedOut[0]++);
        MepClientInternal.setErrorCallback(new MepClientInternal.ErrorListener() {
            @Override
            public void onErrorCode(int errorCode) {
                codes.add(errorCode);
            }

            @Override
            public void onBillingExpired() {
            }
        });
        try {
            host.link("alice@example.com", "alice-pass");
            assertEquals(0, loggedOut[0]);
            host.unlink();
            assertEquals(1, loggedOut[0]);
            // Exactly one error code reaches the callback over the link and unlink; its value is
            // not checked.
            assertEquals(1, codes.size());
        } finally {
            MEPClient.getClientDelegate().setEventListener(null);
            MepClientInternal.setErrorCallback(null);
        }
    }
}
