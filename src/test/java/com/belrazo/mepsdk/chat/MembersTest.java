/*
 * Robolectric tests of a conversation's members screen, driven through the real settings UI.
 * open() builds a six-member chat and stores the members fragment in a field. row() and
 * chooseForBob() read that field, so each test calls open() first. Each test then checks the board
 * model and the shown list.
 */
package com.belrazo.mepsdk.chat;

import static com.belrazo.mepsdk.chat.ChatScreens.aliceChatWithBob;
import static com.belrazo.mepsdk.chat.ChatScreens.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * C14: the members list of a conversation, opened from its settings' "more" row (a chat of more than five members):
 * the owner makes a member the owner, or removes one; the add button shows for the owner.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    @Rule
    public HomeSession session = new HomeSession();

    /**
     * Set only at the end of open(), so row() and chooseForBob() work only after open() has run.
     */
    private MembersFragment fragment;

    /**
     * Alice's chat with bob, to which she adds carol and three colleagues she invited to the org from its settings; the
     * settings list five of the six members, and the "more" row opens the members screen.
     */
    private UserBinder open() {
        UserBinder chat = aliceChatWithBob("Launch", true);
        // The invites go through an interactor registered with the session's API client; they make
        // Dave, Erin and Frank org contacts that the add-members picker can list.
        RelationInteractorImpl org = new RelationInteractorImpl();
        org.addListener(SessionManager.getApiClient(), null);
        for (String name : new String[]{"Dave", "Erin", "Frank"}) {
            org.sendInvites(name, "Doe", name.toLowerCase() + "@example.com", null, null);
        }
        OpenChatSetting.ChatSettingActivity activity = ChatSettingsTest.open(chat);
        activity.findViewById(R.id.layout_add_members).performClick();
        HomeSession.idle();
        RecyclerView contacts = (RecyclerView) activity.findViewById(R.id.contact_recycleview);
        for (String name : new String[]{"Carol", "Dave", "Erin", "Frank"}) {
            View row = null;
            // The picker's rows are recycled, so each name is sought by scrolling one position at
            // a time and idling until its row is laid out. If no row matches, row stays null and
            // the click below throws.
            for (int i = 0; row == null && i < contacts.getAdapter().getItemCount(); i++) {
                contacts.scrollToPosition(i);
                HomeSession.idle();
                row = HomeSession.row(activity.getWindow().getDecorView(), R.id.contact_recycleview, R.id.tv_title, name);
            }
            row.performClick();
        }
        activity.findViewById(R.id.btn_invite_send).performClick();
        HomeSession.idle();

        // With Alice, Bob and the four picked contacts the chat has six members. The settings show
        // only five, so the "more" row appears and replaces layout_fragment with the members
        // screen.
        activity.findViewById(R.id.conversation_settings_members_more).performClick();
        HomeSession.idle();
        fragment = (MembersFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        return chat;
    }

    /** The shown member row of that name. */
    private View row(String name) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.conversation_members);
        View row = null;
        // Only attached children are scanned, so a member scrolled out of view is not found. If
        // names repeat, the last match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.member_name)).getText().toString())) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull(name, row);
        return row;
    }

    /** Chooses the action of that title in bob's row menu. */
    private void chooseForBob(String action) {
        View bob = row("Bob Builder");
        bob.findViewById(R.id.member_more).performClick();
        HomeSession.idle();
        // The popup's content is either a container holding android.R.id.list or the ListView
        // itself; the null check falls back to casting the content view directly.
        ListView menu = (ListView) org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(android.R.id.list);
        if (menu == null) {
            menu = (ListView) org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        }
        int chosen = -1;
        // Titles must match exactly. The last matching index is kept, and -1 means no such action,
        // which the assertTrue below reports with the action as message.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (action.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                chosen = i;
            }
        }
        assertTrue(action, chosen >= 0);
        // No item view is needed; the position doubles as the row id.
        menu.performItemClick(null, chosen, chosen);
        HomeSession.idle();
    }

    @Test
    public void ownerMakesAMemberTheOwner() {
        UserBinder chat = open();
        // Six rows: Alice, Bob, Carol, Dave, Erin and Frank.
        assertEquals(6, ((RecyclerView) fragment.getView().findViewById(R.id.conversation_members)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.conversation_members_add).getVisibility());

        chooseForBob("Make Owner");
        // A fresh Board read from the chat's board id confirms the model changed, not just the
        // row; user-2 is Bob.
        Member owner = new Board(chat.getBoardId()).getOwner();
        assertEquals("user-2", owner.getUserId());
        assertEquals(true, owner.isAdmin());
        // the rows follow at once: bob's reads Owner
        TextView role = (TextView) row("Bob Builder").findViewById(R.id.member_role);
        assertEquals(View.VISIBLE, role.getVisibility());
        assertEquals("Owner", role.getText().toString());
    }

    @Test
    public void ownerRemovesAMember() {
        UserBinder chat = open();
        chooseForBob("Remove");
        // Removal waits for the confirm dialog tagged remove_member_dlg to be accepted.
        confirm(fragment.getActivity(), fragment, "remove_member_dlg");

        // Six members minus Bob leaves five, both in the board and in the adapter.
        assertEquals(5, new Board(chat.getBoardId()).loadMembers(false).size());
        assertEquals(5, ((RecyclerView) fragment.getView().findViewById(R.id.conversation_members)).getAdapter().getItemCount());
    }
}
