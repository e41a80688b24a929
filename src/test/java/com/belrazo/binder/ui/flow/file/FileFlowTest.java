package com.belrazo.binder.ui.flow.file;

import static com.belrazo.mepsdk.internal.landing.HomeSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.file2.BinderFileFragment;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * F2 from the app: a file's flow (type 70, FileDetailsFragment) or a page's (type 20,
 * BinderFileFragment) opened from the chat screen as its to-do list opens a flow shows the file;
 * the file's Delete, confirmed, deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileFlowTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    private static BinderFile reread(String boardId, String fileId) {
        BinderFile file = new BinderFile();
        file.setObjectId(boardId);
        file.setId(fileId);
        return file;
    }

    /** The flow about this item opened from the chat screen as its to-do list opens a flow. */
    private static MXStackActivity openFlow(UserBinder chat, int type, String item, Class<?> screen) {
        BinderFlow flow = new BinderFlow();
        flow.setObjectId(chat.getBoardId());
        flow.setId(MxBinderSdkCoreWrapper.addFlow(chat.getBoardId(), type, item));
        ChatScreen.open(chat).openTodo(flow, false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getStringExtra("primary_fragment_clazz"));
        MXStackActivity stack = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        idle();
        return stack;
    }

    /** The file's menu entry Delete (group 20, 1002), confirmed. */
    private static void delete(MXStackActivity stack) {
        RoboMenuItem delete = new RoboMenuItem(1002);
        delete.setGroupId(20);
        stack.getSupportFragmentManager().findFragmentById(R.id.layout_stack).onContextItemSelected(delete);
        idle();
        DialogFragment ask = (DialogFragment) stack.getSupportFragmentManager().findFragmentByTag("delete_file_dlg");
        assertNotNull(ask);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theFileFlowShowsTheFileAndDeletesIt() {
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        String fileId = MxBinderSdkCoreWrapper.addWebDoc(chat.getBoardId(), "Plan.html", "<p>Plan</p>");
        MXStackActivity stack = openFlow(chat, 70, fileId, FileDetailsFragment.class);
        assertEquals("Plan.html", ((TextView) stack.findViewById(R.id.tv_title)).getText().toString());

        delete(stack);
        assertTrue("the file is deleted", TextUtils.isEmpty(reread(chat.getBoardId(), fileId).getName()));
    }

    @Test
    public void thePageFlowShowsThePageAndDeletesItsFile() {
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        String fileId = MxBinderSdkCoreWrapper.addWebDoc(chat.getBoardId(), "Plan.html", "<p>Plan</p>");
        String pageId = reread(chat.getBoardId(), fileId).getFirstPage().getId();
        MXStackActivity stack = openFlow(chat, 20, pageId, BinderFileFragment.class);
        assertEquals("Plan.html", ((TextView) stack.findViewById(R.id.tv_title)).getText().toString());

        delete(stack);
        assertTrue("the file is deleted", TextUtils.isEmpty(reread(chat.getBoardId(), fileId).getName()));
    }
}
