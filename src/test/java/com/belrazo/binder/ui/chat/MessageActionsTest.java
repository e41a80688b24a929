/*
 * Two tests each open a chat tab through ChatScreen after @Before signs in and sends Android log
 * output to stdout; @After runs BinderAppManager's cleanup. The first takes a text message through
 * Copy, Bookmark, Copy to, Add a To-Do and Delete. The second takes a shared PDF through Download,
 * Share, Copy to, Add a To-Do, Move to and Delete. Steps share one timeline, so each assertion
 * counts on the rows the steps before it left, and the delete steps come last.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.selectbinder.SelectBinderFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.common.framework.R;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * E6: the actions of a message's long-press menu: copy, bookmark, copy to another conversation (the picker
 * closes),
 * add a to-do, delete; and of a shared file's: download (its original file), share (its viewer),
 * copy to another conversation, move to a new folder, add a to-do, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        // Routing ShadowLog to System.out prints the app's log calls in the test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ChatScreen.start(session, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    /** The row of the list that shows this text. */
    private static View rowWith(ViewGroup list, String text) {
        // Checks only the list's direct children, each searched in depth through shows; no match
        // throws an AssertionError naming the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares the whole CharSequence, so a TextView that only contains the text
        // among other words does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aMessageIsCopiedBookmarkedForwardedMadeAToDoAndDeleted() throws Exception {
        UserBinder chat = ChatScreen.chat("Launch", "Sign the lease", "ok");
        UserBinder archive = ChatScreen.chat("Archive");
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));

        ChatScreen.pick(timeline, "Sign the lease", "Copy");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Sign the lease", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ChatScreen.pick(timeline, "Sign the lease", "Bookmark");
        assertTrue(ChatScreen.menu(timeline, "Sign the lease").contains("Remove bookmark"));
        // Bookmarking adds no row: the count stays at the two seeded messages.
        assertEquals(2, ChatScreen.rows(timeline).size());

        ChatScreen.pick(timeline, "Sign the lease", "Copy to");
        // pickChat returns the picker activity; isFinishing shows it closed itself after the pick.
        assertTrue("the picker closes", ChatScreen.pickChat("Archive").isFinishing());
        assertEquals("Forwarded successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(ChatScreen.rows(ChatScreen.chatTab(ChatScreen.open(archive))).contains("Sign the lease"));

        ChatScreen.pick(timeline, "Sign the lease", "Add a To-Do");
        List<String> rows = ChatScreen.rows(timeline);
        // The to-do adds a third row, at index 2, carrying the message's text.
        assertEquals(3, rows.size());
        assertEquals("Sign the lease", rows.get(2));

        ChatScreen.pick(timeline, "ok", "Delete");
        ChatScreen.confirm(timeline, "delete_chat_message_dlg");
        assertFalse(ChatScreen.rows(timeline).contains("ok"));
    }

    @Test
    public void aSharedFileIsDownloadedSharedCopiedMovedMadeAToDoAndDeleted() throws Exception {
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        ChatScreen.share(chat, "report.pdf", "%PDF-1.4 report");
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));
        Activity activity = timeline.getActivity();

        ChatScreen.pick(timeline, "report.pdf", "Download");
        // The Download intent is read only after the storage permission is granted through allow.
        ChatScreen.allow(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent viewer = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // For example, a link ending in /board/ followed by this board's id,
        // /resource-4?download&t=abc matches; the ? is escaped since the regex treats it as a
        // quantifier.
        assertTrue(viewer.getDataString(), viewer.getDataString().matches(".*/board/" + chat.getBoardId() + "/resource-[0-9]+\\?download&t=\\w+"));

        ChatScreen.pick(timeline, "report.pdf", "Share");
        assertEquals(PagerActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        UserBinder archive = ChatScreen.chat("Archive");
        ChatScreen.pick(timeline, "report.pdf", "Copy to");
        Activity picker = ChatScreen.pickChat("Archive");
        // Unlike the message's Copy to, the file's picker needs btn_action to confirm, and idle
        // lets the copy finish before Archive is read.
        picker.findViewById(R.id.btn_action).performClick();
        HomeSession.idle();
        BinderFolder archiveFiles = new BinderFolder();
        archiveFiles.setObjectId(archive.getBoardId());
        archiveFiles.setId("");
        // Exactly one file in Archive's folder, read by its board id, shows the copy landed there.
        assertEquals(1, archiveFiles.getFiles().size());

        ChatScreen.pick(timeline, "report.pdf", "Add a To-Do");
        AlertDialog todo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) todo.findViewById(R.id.editText)).setText("Review the report");
        todo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeSession.idle();
        assertTrue(ChatScreen.rows(timeline).contains("Review the report"));
        // One attachment on the new to-do shows the file went with it.
        assertEquals(1, ChatScreen.row(timeline, "Review the report").getFeed().getTodo().getAttachments().size());

        // Move to: a new folder of this chat
        ChatScreen.pick(timeline, "report.pdf", "Move to");
        Intent move = Shadows.shadowOf(activity).getNextStartedActivity();
        // Robolectric only records started intents, so the Move to intent is replayed into a fresh
        // MXStackActivity built with setup.
        MXStackActivity folders = Robolectric.buildActivity(MXStackActivity.class, move).setup().get();
        HomeSession.idle();
        folders.findViewById(R.id.btn_create_new_folder).performClick();
        HomeSession.idle();
        AlertDialog name = (AlertDialog) ((DialogFragment) folders.getSupportFragmentManager()
                .findFragmentByTag("create_folder_dlg")).getDialog();
        ((EditText) name.findViewById(R.id.editText)).setText("Old");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeSession.idle();
        RecyclerView list = folders.findViewById(R.id.recyclerView);
        // Measuring and laying out the RecyclerView at 480 by 2000 makes it create its child rows;
        // without this rowWith finds no child to match.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        rowWith(list, "Old").performClick();
        HomeSession.idle();
        // btn_action moves the file into the folder picked in the row above.
        folders.findViewById(R.id.btn_action).performClick();
        HomeSession.idle();
        BinderFolder root = new BinderFolder();
        root.setObjectId(chat.getBoardId());
        root.setId("");
        // After the move the chat's top folder holds no file, and its first subfolder, Old, holds
        // the one file.
        assertEquals(0, root.getFiles().size());
        assertEquals(1, root.getSubFolders().get(0).getFiles().size());

        ChatScreen.pick(timeline, "report.pdf", "Delete");
        // A file's delete confirms through a dialog tagged differently from a message's.
        ChatScreen.confirm(timeline, "delete_pages_dlg");
        assertFalse(ChatScreen.rows(timeline).contains("report.pdf"));
    }
}
