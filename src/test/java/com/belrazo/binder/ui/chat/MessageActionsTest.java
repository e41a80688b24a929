package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.selectbinder.ForwardBinderFragment;
import com.belrazo.binder.selectbinder.SelectBinderFragment;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.common.framework.R;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * E6: the actions of a message's long-press menu: copy, bookmark, forward, add a to-do, delete;
 * and of a shared file's: download (its original file), share (its viewer), copy to another conversation, add a to-do,
 * delete.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ChatScreen.start(session, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    @Test
    public void aMessageIsCopiedBookmarkedForwardedMadeAToDoAndDeleted() {
        UserBinder chat = ChatScreen.chat("Launch", "Sign the lease", "ok");
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));

        ChatScreen.pick(timeline, "Sign the lease", "Copy");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Sign the lease", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ChatScreen.pick(timeline, "Sign the lease", "Bookmark");
        assertTrue(ChatScreen.menu(timeline, "Sign the lease").contains("Remove bookmark"));
        assertEquals(2, ChatScreen.rows(timeline).size());

        ChatScreen.pick(timeline, "Sign the lease", "Copy to");
        assertEquals(ForwardBinderFragment.class.getName(), ChatScreen.startedScreen());

        ChatScreen.pick(timeline, "Sign the lease", "Add a To-Do");
        List<String> rows = ChatScreen.rows(timeline);
        assertEquals(3, rows.size());
        assertEquals("Sign the lease", rows.get(2));

        ChatScreen.pick(timeline, "ok", "Delete");
        ChatScreen.confirm(timeline, "delete_chat_message_dlg");
        assertFalse(ChatScreen.rows(timeline).contains("ok"));
    }

    @Test
    public void aSharedFileIsDownloadedSharedCopiedMadeAToDoAndDeleted() throws Exception {
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        ChatScreen.share(chat, "report.pdf", "%PDF-1.4 report");
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));
        Activity activity = timeline.getActivity();

        ChatScreen.pick(timeline, "report.pdf", "Download");
        Intent viewer = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getDataString(), viewer.getDataString().matches(".*/board/" + chat.getBoardId() + "/resource-[0-9]+\\?download"));

        ChatScreen.pick(timeline, "report.pdf", "Share");
        assertEquals(PagerActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        UserBinder archive = ChatScreen.chat("Archive");
        ChatScreen.pick(timeline, "report.pdf", "Copy to");
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectBinderFragment.class.getName(), picker.getStringExtra("primary_fragment_clazz"));
        Bundle pickerArgs = picker.getBundleExtra("primary_fragment_args");
        ActionPayload picked = new ActionPayload(archive, pickerArgs.getInt("action_id"));
        picked.setData(pickerArgs);
        EventBus.getDefault().post(picked);
        HomeSession.idle();
        BinderFolder archiveFiles = new BinderFolder();
        archiveFiles.setObjectId(archive.getBoardId());
        archiveFiles.setId("");
        assertEquals(1, archiveFiles.getFiles().size());

        ChatScreen.pick(timeline, "report.pdf", "Add a To-Do");
        AlertDialog todo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) todo.findViewById(R.id.editText)).setText("Review the report");
        todo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeSession.idle();
        assertTrue(ChatScreen.rows(timeline).contains("Review the report"));

        ChatScreen.pick(timeline, "report.pdf", "Delete");
        ChatScreen.confirm(timeline, "delete_pages_dlg");
        assertFalse(ChatScreen.rows(timeline).contains("report.pdf"));
    }
}
