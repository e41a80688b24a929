package com.belrazo.binder.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * E13: an app-wide request to open a file of a conversation (the SDK's chat controller, e.g. for a
 * search hit) reaches the open binder screen through the event router, which finds the file by its
 * sequence and opens it in the page viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationEventsTest {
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

    @Test
    public void anOpenFileRequestOpensTheFileInTheOpenBinderScreen() throws Exception {
        UserBinder binder = ChatScreen.chat("Launch", "hello");
        ChatScreen.share(binder, "report.pdf", "%PDF-1.4 report");
        BinderFile file = ChatScreen.row(ChatScreen.chatTab(ChatScreen.open(binder)), "report.pdf").getFeed().getFile();

        new ChatControllerImpl(new ChatImpl(binder)).openFile(String.valueOf(file.getSequence()));
        HomeSession.idle();

        Intent viewer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(ActivityNavigator.getActivityClass(7).getName(), viewer.getComponent().getClassName());
        BinderFileVO opened = Parcels.unwrap(viewer.getParcelableExtra("entity"));
        assertEquals(file.getId(), opened.getItemId());
    }
}
