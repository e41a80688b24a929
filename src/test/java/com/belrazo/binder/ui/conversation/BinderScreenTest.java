/*
 * Robolectric tests of the binder screen opened from a chat. One clicks the chat, files and to-dos
 * buttons and checks which child fragment is visible or hidden after each click. The other opens
 * the chat's attach panel and clicks its Files entry, then answers the recorded picker request
 * with a file written to the cache directory and reads the chat's last row. Every test starts from
 * ChatScreen.start in the before method and ends with the app manager's cleanup. HomeSession.idle
 * follows each click so that pending fragment transactions and posted work run before anything is
 * asserted.
 */
package com.belrazo.binder.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.todo.TodoPagerFragment;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * E1: the binder screen as the chats list opens it: its chat, files and to-dos tabs, and a file
 * picked from the attach sheet's Files entry sent into the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderScreenTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        // Runs before each test with alice's credentials; each test opens its own chat afterwards.
        ChatScreen.start(session, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        // The app manager is one shared instance, so it is cleaned after each test to keep state
        // from carrying into the next test.
        BinderAppManager.getInstance().cleanup(true);
    }

    /**
     * Looks up a tab by a tag equal to its class's simple name; findFragmentByTag gives null for a
     * tab not yet added, so call this only after that tab's button was clicked.
     */
    private static Fragment tab(BinderFragment screen, Class<?> type) {
        return screen.getChildFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    @Test
    public void theTabsShowTheChatTheFilesAndTheToDos() {
        BinderFragment screen = ChatScreen.open(ChatScreen.chat("Launch", "hello"));
        ChatFragment chat = ChatScreen.chatTab(screen);
        // The chat tab is the one shown when the screen opens.
        assertTrue(chat.isVisible());

        screen.getView().findViewById(R.id.btn_files).performClick();
        HomeSession.idle();
        assertTrue(tab(screen, FilesFragment.class).isVisible());
        // The chat tab is hidden, not removed, so this same instance can be checked as visible
        // again at the end.
        assertTrue(chat.isHidden());

        View todos = screen.getView().findViewById(R.id.btn_todo);
        // Checked before the click because performClick runs the listener even on a view that is
        // not visible.
        assertEquals(View.VISIBLE, todos.getVisibility());
        todos.performClick();
        HomeSession.idle();
        assertTrue(tab(screen, TodoPagerFragment.class).isVisible());
        assertTrue(tab(screen, FilesFragment.class).isHidden());

        screen.getView().findViewById(R.id.btn_chat).performClick();
        HomeSession.idle();
        // The same ChatFragment instance is shown again, so returning to the chat reuses the tab
        // rather than making a new one.
        assertTrue(chat.isVisible());
    }

    @Test
    public void aFilePickedFromTheAttachSheetIsSentToTheChat() throws Exception {
        BinderFragment screen = ChatScreen.open(ChatScreen.chat("Launch", "hello"));
        ChatFragment chat = ChatScreen.chatTab(screen);
        ChatScreen.tap(chat, R.id.iv_addbutton);
        View panel = chat.getView().findViewById(R.id.layout_chat_buttons);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ChatScreen.timeline(chat);
        RecyclerView entries = panel.findViewById(R.id.add_file_recyclerView);
        View files = null;
        // Only the children the RecyclerView has laid out are scanned, so the Files entry must be
        // among them; if more than one matches, the last one wins.
        for (int i = 0; i < entries.getChildCount(); i++) {
            if ("Files".contentEquals(((TextView) entries.getChildAt(i).findViewById(R.id.text)).getText())) {
                files = entries.getChildAt(i);
            }
        }
        assertNotNull(files);
        files.performClick();
        HomeSession.idle();

        Activity activity = screen.getActivity();
        // The Files entry has to start an activity for result; its recorded intent is kept so that
        // the answer can be matched to that request.
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        // A real file is written so that the Uri handed back points to existing bytes.
        File report = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("%PDF-1.4 report".getBytes("UTF-8"));
        }
        // Delivers RESULT_OK with the file's Uri as if the picker had answered the request that
        // was just started.
        Shadows.shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(report)));
        HomeSession.idle();

        List<String> rows = ChatScreen.rows(chat);
        // The sent file appears as the newest row, shown by its file name.
        assertEquals("report.pdf", rows.get(rows.size() - 1));
    }
}
