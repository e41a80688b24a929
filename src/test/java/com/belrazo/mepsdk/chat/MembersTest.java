package com.belrazo.mepsdk.chat;

import static com.belrazo.mepsdk.chat.ChatScreens.aliceChatWithBob;
import static com.belrazo.mepsdk.chat.ChatScreens.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * C14: the members list of a conversation: the owner makes a member the owner, or removes one;
 * the add button shows for the owner.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    @Rule
    public HomeSession session = new HomeSession();

    private MembersFragment fragment;

    private void open(UserBinder chat) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", MembersFragment.class.getName());
        intent.putExtra("primary_fragment_args", MembersFragment.newInstance(chat, null).getArguments());
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        HomeSession.idle();
        fragment = (MembersFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** Chooses the action of that title in bob's row menu. */
    private void chooseForBob(String action) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.conversation_members);
        View bob = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Bob Builder".equals(((TextView) list.getChildAt(i).findViewById(R.id.member_name)).getText().toString())) {
                bob = list.getChildAt(i);
            }
        }
        assertNotNull(bob);
        bob.findViewById(R.id.member_more).performClick();
        HomeSession.idle();
        ListView menu = (ListView) org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(android.R.id.list);
        if (menu == null) {
            menu = (ListView) org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        }
        int chosen = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (action.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                chosen = i;
            }
        }
        assertTrue(action, chosen >= 0);
        menu.performItemClick(null, chosen, chosen);
        HomeSession.idle();
    }

    @Test
    public void ownerMakesAMemberTheOwner() {
        UserBinder chat = aliceChatWithBob("Launch", true);
        open(chat);
        assertEquals(2, ((RecyclerView) fragment.getView().findViewById(R.id.conversation_members)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.conversation_members_add).getVisibility());

        chooseForBob("Make Owner");
        Member owner = new Board(chat.getBoardId()).getOwner();
        assertEquals("user-2", owner.getUserId());
        assertEquals(true, owner.isAdmin());
    }

    @Test
    public void ownerRemovesAMember() {
        UserBinder chat = aliceChatWithBob("Launch", true);
        open(chat);
        chooseForBob("Remove");
        confirm(fragment.getActivity(), fragment, "remove_member_dlg");

        assertEquals(1, new Board(chat.getBoardId()).loadMembers(false).size());
        assertEquals(1, ((RecyclerView) fragment.getView().findViewById(R.id.conversation_members)).getAdapter().getItemCount());
    }
}
