/*
 * Tests the conversation settings screen for an owner and for a member. The screen is reached
 * either through the home list row's context menu (open) or through the conversation screen's
 * title-bar button (openFromChat). Each test builds a conversation with
 * ChatScreens.aliceChatWithBob, opens the settings and acts on the ConversationSettingsFragment's
 * views. It then checks both the screen and the Board model read back by board id. Dialogs are
 * answered by fragment tag through ChatScreens.confirm, and HomeSession.idle after each click lets
 * posted work finish before assertions.
 */
package com.belrazo.mepsdk.chat;

import static com.belrazo.mepsdk.chat.ChatScreens.aliceChatWithBob;
import static com.belrazo.mepsdk.chat.ChatScreens.confirm;
import static com.belrazo.mepsdk.chat.ChatScreens.signIn;
import static com.belrazo.mepsdk.chat.ChatScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.parceler.Parcels;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * C13: the chat settings screen, opened from a conversation's row menu in the home screen or from the conversation's own
 * screen: the owner sees the members and deletes it (Notifications: ChatsTest); a member renames and leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {
    @Rule
    public HomeSession session = new HomeSession();

    /** Settings in the conversation's row menu (a long press) in the home screen's list. */
    static OpenChatSetting.ChatSettingActivity open(UserBinder chat) {
        // Package-visible so CardsTest can reach the settings the same way; the row is matched by
        // its title text, so the board name in the model must equal what the list shows.
        MainActivity main = HomeSession.home();
        View row = HomeSession.row(main.getWindow().getDecorView(), R.id.chats_list, R.id.chat_title,
                new Board(chat.getBoardId()).getName());
        // The menu entry is found by its localized label, so it must read exactly as
        // R.string.Settings.
        HomeSession.pickFromContextMenu(row, main.getString(R.string.Settings));
        return started(OpenChatSetting.ChatSettingActivity.class);
    }

    /** Settings in the title bar of the conversation's own screen, opened from its row in the home screen's list. */
    private static OpenChatSetting.ChatSettingActivity openFromChat(UserBinder chat) {
        MainActivity main = HomeSession.home();
        HomeSession.row(main.getWindow().getDecorView(), R.id.chats_list, R.id.chat_title,
                new Board(chat.getBoardId()).getName()).performClick();
        HomeSession.idle();
        // The conversation activity must be built before its title-bar button can be clicked; that
        // click queues the settings intent the second started() call consumes.
        started(OpenChat.ChatActivity.class).findViewById(R.id.btn_right_text).performClick();
        return started(OpenChatSetting.ChatSettingActivity.class);
    }

    /**
     * The fragment is looked up by its simple class name as tag; a different tag yields null and
     * the tests fail on getView.
     */
    private static ConversationSettingsFragment settings(OpenChatSetting.ChatSettingActivity activity) {
        return (ConversationSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ConversationSettingsFragment.class.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void ownerSeesMembersAndDeletes() {
        // With joined set, the invited member has accepted, so the member count below is owner
        // plus member.
        UserBinder chat = aliceChatWithBob("Launch", true);
        OpenChatSetting.ChatSettingActivity activity = open(chat);
        ConversationSettingsFragment fragment = settings(activity);
        View root = fragment.getView();

        assertFalse(activity.isFinishing());
        assertEquals("Launch", text(root, R.id.conversation_settings_name));
        assertEquals("2 members", text(root, R.id.conversation_settings_member_count));
        assertEquals(View.VISIBLE, root.findViewById(R.id.conversation_settings_delete).getVisibility());

        root.findViewById(R.id.conversation_settings_delete).performClick();
        // After the positive button of delete_conversation_dialog the activity finishes and the
        // model holds no members for the board (loadMembers(false) is empty).
        confirm(activity, fragment, "delete_conversation_dialog");
        assertTrue(activity.isFinishing());
        assertTrue(new Board(chat.getBoardId()).loadMembers(false).isEmpty());
    }

    /** An org whose settings allow neither deleting conversations nor removing members. */
    @Test
    public void orgWithoutDeleteOrRemoveOffersNeither() {
        // A tag value of "0" turns each feature off; the finally block sets both back to null so
        // later tests see the org's default settings.
        MxBinderSdkCoreWrapper.setOrgTag("Enable_Delete_Conversation", "0");
        MxBinderSdkCoreWrapper.setOrgTag("Enable_Remove_Member", "0");
        try {
            // Not joined, plus a pending e-mail invitee: the third laid-out row, index 2, is the
            // pending one.
            UserBinder chat = aliceChatWithBob("Launch", false);
            ChatScreens.invitePending(chat);
            OpenChatSetting.ChatSettingActivity activity = open(chat);
            assertEquals(View.GONE, activity.findViewById(R.id.conversation_settings_delete).getVisibility());
            // Leave stays offered even when deleting conversations is off.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.conversation_settings_leave).getVisibility());
            // An empty list means the row's more button opened no new popup, so removal is not
            // offered.
            assertTrue(MemberRulesTest.actions(activity, 2).isEmpty());
        } finally {
            MxBinderSdkCoreWrapper.setOrgTag("Enable_Delete_Conversation", null);
            MxBinderSdkCoreWrapper.setOrgTag("Enable_Remove_Member", null);
        }
    }

    @Test
    public void memberRenamesAndLeaves() {
        UserBinder chat = aliceChatWithBob("Launch", true);
        // Switches to the member's session; bobsEntry then fetches that user's own entry for the
        // board, which openFromChat needs to find the row.
        signIn("bob@example.com", "bob-pass");
        OpenChatSetting.ChatSettingActivity activity = openFromChat(ChatScreens.bobsEntry(chat.getBoardId()));
        ConversationSettingsFragment fragment = settings(activity);
        View root = fragment.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.conversation_settings_leave).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.conversation_settings_delete).getVisibility());

        root.findViewById(R.id.iv_conversation_settings_toolbar_edit).performClick();
        HomeSession.idle();
        android.support.v4.app.DialogFragment rename = (android.support.v4.app.DialogFragment)
                fragment.getFragmentManager().findFragmentByTag("rename_conversation_dialog");
        ((TextView) rename.getDialog().findViewById(R.id.edit_dialog)).setText(" Launch plans ");
        confirm(activity, fragment, "rename_conversation_dialog");
        assertEquals("Launch plans", new Board(chat.getBoardId()).getName());
        assertEquals("Launch plans", text(root, R.id.conversation_settings_name));

        root.findViewById(R.id.conversation_settings_leave).performClick();
        confirm(activity, fragment, "leave_conversation_dialog");
        assertTrue(activity.isFinishing());
        // After the member leaves, one member, the owner, remains.
        assertEquals(1, new Board(chat.getBoardId()).loadMembers(false).size());
    }

    @Test
    public void ownerInvitesAContactFromThePicker() {
        UserBinder chat = aliceChatWithBob("Launch", true);
        OpenChatSetting.ChatSettingActivity activity = open(chat);
        activity.findViewById(R.id.layout_add_members).performClick();
        HomeSession.idle();

        RecyclerView contacts = (RecyclerView) activity.findViewById(R.id.contact_recycleview);
        // Only rows currently laid out are scanned, so the contact must be among them; every row
        // titled "Carol" gets clicked.
        for (int i = 0; i < contacts.getChildCount(); i++) {
            View row = contacts.getChildAt(i);
            if ("Carol".equals(text(row, R.id.tv_title))) {
                row.performClick();
            }
        }
        activity.findViewById(R.id.btn_invite_send).performClick();
        HomeSession.idle();

        // Owner, member and the picked contact make three; the picker fragment, tagged with
        // ChatProvider's simple name, is gone once the invitation is sent.
        assertEquals(3, new Board(chat.getBoardId()).loadMembers(false).size());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(ChatProvider.class.getSimpleName()));
        assertEquals("3 members", text(settings(activity).getView(), R.id.conversation_settings_member_count));
    }

    @Test
    public void ownerCopiesTheEmailAddressAndDuplicatesTheChat() {
        UserBinder chat = aliceChatWithBob("Launch", false);
        OpenChatSetting.ChatSettingActivity activity = open(chat);
        activity.findViewById(R.id.conversation_settings_email_group).performClick();
        HomeSession.idle();
        // The conversation's email address is expected to be its board id followed by the boards
        // mail domain.
        String address = chat.getBoardId() + "@boards.example.com";
        assertEquals(address, text(activity.getWindow().getDecorView(), R.id.chat_email_address));
        activity.findViewById(R.id.btn_chat_email_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Back leaves the email view and returns to the settings fragment, whose Duplicate button
        // is pressed next.
        activity.onBackPressed();
        HomeSession.idle();

        settings(activity).getView().findViewById(R.id.conversation_settings_duplicate).performClick();
        DuplicateConversationActivity duplicate = started(DuplicateConversationActivity.class);
        assertEquals("Launch", text(duplicate.getWindow().getDecorView(), R.id.duplicate_conversation_name));
        ((TextView) duplicate.findViewById(R.id.duplicate_conversation_name)).setText("Launch 2");
        duplicate.findViewById(R.id.btn_duplicate_conversation).performClick();
        HomeSession.idle();
        assertTrue(duplicate.isFinishing());
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The opened screen's arguments carry the new conversation as a Parcels-wrapped
        // UserBinderVO under UserBinderVO.NAME inside the primary_fragment_args bundle.
        UserBinderVO copy = Parcels.unwrap(opened.getBundleExtra("primary_fragment_args").getParcelable(UserBinderVO.NAME));
        Board board = new Board(copy.toUserBinder().getBoardId());
        assertEquals("Launch 2", board.getName());
        // The copy takes the new name and has the same two members as the source conversation.
        assertEquals(2, board.loadMembers(false).size());
    }
}
