package com.belrazo.binder.ui.conversation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepwl.PaidHome;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

/**
 * E13: an app-wide request to open a file of a conversation (the SDK's chat controller, e.g. for a
 * search hit) reaches the open binder screen through the event router, which finds the file by its
 * sequence and opens it in the page viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationEventsTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void anOpenFileRequestOpensTheFileInTheOpenBinderScreen() throws Exception {
        UserBinder binder = ChatScreen.chat("Launch", "hello");
        ChatScreen.share(binder, "report.pdf", "%PDF-1.4 report");
        home.device.tap("Launch");
        BinderFile file = ChatScreen.row(ChatScreen.chatTab(home.device.top()), "report.pdf").getFeed().getFile();

        new ChatControllerImpl(new ChatImpl(binder)).openFile(String.valueOf(file.getSequence()));
        home.device.clock(0);

        Activity viewer = home.device.top();
        assertEquals(ActivityNavigator.getActivityClass(7).getName(), viewer.getClass().getName());
        BinderFileVO opened = Parcels.unwrap(viewer.getIntent().getParcelableExtra("entity"));
        assertEquals(file.getId(), opened.getItemId());
    }
}
