package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.provision.SendInvitationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * C7: a new conversation from the home screen's plus: with one contact (a tap on the contact), a
 * group (pick the members, name it, start) or an invited client.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateChatTest {
    private BackendWebServer server;
    private Application app;
    private CreateChatActivity screen;

    /**
     * Signed in as the app signs in (to a paid org: the app covers every screen of an unpaid one
     * with the billing sheet), then the new conversation screen opened.
     */
    @Before
    public void openScreen() throws Exception {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        app = RuntimeEnvironment.getApplication();
        server = BackendWebServer.start();
        MEPClient.initialize(app);
        MEPClient.setupDomain(server.getDomainUrl(), null);
        HomeSession.idle();
        MepClientInternal.linkWithEmail2("alice@example.com", "alice-pass", null, false, null);
        HomeSession.idle();
        screen = Robolectric.buildActivity(CreateChatActivity.class).setup().get();
        HomeSession.idle();
    }

    @After
    public void stopServer() {
        server.stop();
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    /** The shown view whose text is the given one (a list row's title). */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list row showing the text. */
    private void tapRow(String text) {
        View title = withText(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " shown", title);
        View row = title;
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        HomeSession.idle();
    }

    private static UserBinder binderOf(Intent chat) {
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        Bundle args = chat.getBundleExtra("primary_fragment_args");
        UserBinderVO vo = Parcels.unwrap(args.getParcelable(UserBinderVO.NAME));
        return vo.toUserBinder();
    }

    /** The user ids of the binder's members, sorted. */
    private static List<String> memberIds(UserBinder binder) {
        List<String> ids = new ArrayList<>();
        for (Member member : new Board(binder.getBoardId()).getMembers()) {
            ids.add(member.getUserId());
        }
        Collections.sort(ids);
        return ids;
    }

    private static List<String> ids(String... ids) {
        return Arrays.asList(ids);
    }

    @Test
    public void aTappedContactGetsAConversationWithTheUser() {
        tapRow("Bob");

        assertTrue(screen.isFinishing());
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(ids("user-1", "user-2"), memberIds(binderOf(chat)));
        assertEquals("the 1:1 chat is named after the peer", "Bob Builder", ConversationUtils.getChatTitle(binderOf(chat)));
    }

    @Test
    public void aGroupIsCreatedWithThePickedMembersAndTheTypedName() {
        screen.findViewById(R.id.new_chat_new_project).performClick();
        HomeSession.idle();
        tapRow("Bob");
        tapRow("Carol");
        screen.findViewById(R.id.action_view_next).performClick();
        HomeSession.idle();

        EditText name = (EditText) screen.findViewById(R.id.project_name_edit);
        name.setText("Q3 Plans");
        HomeSession.idle();
        View start = screen.findViewById(R.id.action_view_start);
        assertTrue(start.isEnabled());
        start.performClick();
        HomeSession.idle();

        assertTrue(screen.isFinishing());
        UserBinder binder = binderOf(shadowOf(screen).getNextStartedActivity());
        assertEquals("Q3 Plans", binder.getName());
        assertEquals(ids("user-1", "user-2", "user-3"), memberIds(binder));
    }

    @Test
    public void inviteAClientOpensTheInvitation() {
        screen.findViewById(R.id.new_chat_invite_client).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SendInvitationActivity.class.getName(), started.getComponent().getClassName());
    }
}
