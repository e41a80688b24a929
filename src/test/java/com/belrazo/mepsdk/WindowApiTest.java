/*
 * Tests the host calls that open the SDK's screens: the home window, a chat by board id and a live
 * chat in a channel. Each call is followed by HostApp.nextStarted to inspect the Intent it
 * started, and chatOf turns a chat Intent's fragment arguments back into a UserBinder so a test
 * can check which board opened. Errors come back on HostApp.Result as boxed MEPErrorCode values,
 * some before any idle. Live chat gives three outcomes by user: unlinked, internal alice, and
 * carol, a client whose org has live chat enabled.
 */
package com.belrazo.mepsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.util.LocalBoardUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * B5: the host opens the SDK's windows: the home window, a chat by id, and a live chat in one of
 * the org's channels (only for a client: the org enables live chat, seed channel "Live support").
 */
@RunWith(RobolectricTestRunner.class)
public class WindowApiTest {
    @Rule
    public HostApp host = new HostApp();

    /**
     * Requires the Intent to target OpenChat.ChatActivity, then reads the UserBinderVO stored
     * under UserBinderVO.NAME inside the primary_fragment_args bundle; Parcels.unwrap undoes the
     * Parceler wrapping before it is converted back.
     */
    private static UserBinder chatOf(Intent intent) {
        assertNotNull(intent);
        assertEquals(OpenChat.ChatActivity.class.getName(), intent.getComponent().getClassName());
        UserBinderVO vo = Parcels.unwrap(intent.getBundleExtra("primary_fragment_args").getParcelable(UserBinderVO.NAME));
        return vo.toUserBinder();
    }

    @Test
    public void theHomeWindowOpensAndShowWindowFinishesTheOtherScreens() {
        host.link("alice@example.com", "alice-pass");
        // Called with the application context, showMEPWindow starts MainActivity.
        MEPClient.showMEPWindow(RuntimeEnvironment.getApplication());
        assertEquals(MainActivity.class.getName(), HostApp.nextStarted().getComponent().getClassName());

        AppCompatActivity other = Robolectric.setupActivity(AppCompatActivity.class);
        // From another activity, showWindow starts MainActivity and also finishes the caller.
        MepClientInternal.showWindow(other);
        assertEquals(MainActivity.class.getName(), HostApp.nextStarted().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }

    @Test
    public void openChatOpensTheChatAtTheMessage() {
        host.link("alice@example.com", "alice-pass");
        HostApp.Result<Void> opened = new HostApp.Result<>();
        // 7 is the message sequence to open at; it reaches the chat's fragment arguments as the
        // long entity_sequence.
        MEPClient.openChat("board-3", 7, opened);
        HostApp.idle();
        assertTrue(opened.done);
        assertNull(opened.error);
        Intent chat = HostApp.nextStarted();
        assertEquals("board-3", chatOf(chat).getBoardId());
        assertEquals(7, chat.getBundleExtra("primary_fragment_args").getLong("entity_sequence"));

        HostApp.Result<Void> missing = new HostApp.Result<>();
        // An unknown board fails with MEPObjectNotFoundError, and no chat screen is started.
        MEPClient.openChat("board-404", 0, missing);
        HostApp.idle();
        assertEquals(Integer.valueOf(MEPErrorCode.MEPObjectNotFoundError.getErrorCode()), missing.error);
        assertNull(HostApp.nextStarted());
    }

    /** An internal user's host opening a live chat by id with no listener: the chat is refused, nothing opens. */
    @Test
    public void anInternalUserOpensNoLiveChatWithoutAListener() {
        host.link("alice@example.com", "alice-pass");
        String[] liveChat = new String[1];
        // Creates a live-chat board named Live support and records its id from the callback;
        // onError records nothing, so a failed creation shows up as the null caught below.
        LocalBoardUtils.createAcdBoard(new ResultCallback<String>() {
            @Override
            public void onCompleted(String boardId) {
                liveChat[0] = boardId;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        }, "Live support", 1);
        HostApp.idle();
        assertNotNull(liveChat[0]);
        // Alice is an internal user and passes no callback, so the refusal is visible only as no
        // screen being started.
        MEPClient.openChat(liveChat[0], 0, null);
        HostApp.idle();
        assertNull(HostApp.nextStarted());
    }

    @Test
    public void aClientStartsALiveChatInAChannel() throws InterruptedException {
        // The channel is identified by its object id org-1 and its id rc-1.
        BinderItem channel = new BinderItem();
        channel.setObjectId("org-1");
        channel.setId("rc-1");
        HostApp.Result<Void> unlinked = new HostApp.Result<>();
        // Before anyone is linked the call fails at once with MEPNotLinkedError, with no idle.
        MepClientInternal.openLiveChat(channel, unlinked);
        assertEquals(Integer.valueOf(MEPErrorCode.MEPNotLinkedError.getErrorCode()), unlinked.error);

        host.link("alice@example.com", "alice-pass");
        HostApp.Result<Void> internal = new HostApp.Result<>();
        // Alice, an internal user, is refused with MEPPermissionError; she is then unlinked so
        // carol can be linked.
        MepClientInternal.openLiveChat(channel, internal);
        assertEquals(Integer.valueOf(MEPErrorCode.MEPPermissionError.getErrorCode()), internal.error);
        host.unlink();

        host.link("carol@example.com", "carol-pass");
        // the org comes over HTTP once the link is online (MEPClientDelegate's loadGroup), after the link's answer
        HostApp.until(() -> CoreSdk.getInstance().getGroupManager().getGroup().isAcdEnabled()
                && SessionManager.getInstance().getCurrentUser().isExternal());
        HostApp.Result<Void> started = new HostApp.Result<>();
        // Only once carol is external and her org has live chat enabled does the call succeed,
        // starting a chat on a board with isAcd true and routing channel 1.
        MepClientInternal.openLiveChat(channel, started);
        HostApp.idle();
        assertTrue(started.done);
        assertNull(started.error);
        UserBinder liveChat = chatOf(HostApp.nextStarted());
        assertTrue(liveChat.isAcd());
        assertEquals(1, liveChat.getRoutingChannel());
    }
}
