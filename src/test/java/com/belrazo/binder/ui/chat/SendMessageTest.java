package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.belrazo.binder.favorites.MentionsFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/**
 * E3: a typed message with an @mention is sent and shown (E1: the + button stays), and the
 * mentioned member finds it in his mentions; a message of mine is edited in place (its text field
 * stays shown).
 */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
    @Rule
    public HomeSession session = new HomeSession();

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    @Test
    public void aMessageWithAMentionIsSentAndReachesTheMentionedMember() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        ChatScreen.inviteBob(chat);
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));

        ChatScreen.type(timeline, "@Bob Builder please check the draft");
        ChatScreen.tap(timeline, R.id.btn_send);

        List<String> rows = ChatScreen.rows(timeline);
        assertEquals("@Bob Builder please check the draft", rows.get(rows.size() - 1));
        assertEquals("", ChatScreen.input(timeline));
        // E1: the + (attach) button is back for the next message
        assertEquals(View.VISIBLE, timeline.getView().findViewById(R.id.iv_addbutton).getVisibility());

        SessionManager.getInstance().logout(null, null);
        HomeSession.idle();
        session.signIn("bob@example.com", "bob-pass");
        Bundle args = new Bundle();
        args.putParcelable("entity", Parcels.wrap(UserObjectVO.from(SessionManager.getInstance().getCurrentUser())));
        UiUtils.startFragment(RuntimeEnvironment.getApplication(), MXStackActivity.class, MentionsFragment.class.getName(), args);
        MXStackActivity mentions = Robolectric.buildActivity(MXStackActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        HomeSession.idle();
        ExpandableListView list = mentions.findViewById(android.R.id.list);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void myMessageIsEditedInPlace() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
        UserBinder chat = ChatScreen.chat("Launch", "Meet at 10", "ok");
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));

        ChatScreen.pick(timeline, "Meet at 10", "Edit");
        assertEquals("Meet at 10", ChatScreen.input(timeline));
        ChatScreen.type(timeline, "Meet at 11");
        ChatScreen.tap(timeline, R.id.tv_save);

        List<String> rows = ChatScreen.rows(timeline);
        assertTrue(rows.toString(), rows.contains("Meet at 11"));
        assertEquals(false, rows.contains("Meet at 10"));
        assertEquals(2, rows.size());
    }
}
