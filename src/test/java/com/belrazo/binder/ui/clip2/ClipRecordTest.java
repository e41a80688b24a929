package com.belrazo.binder.ui.clip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * H12 / G3 on the phone stand-in: the Clip entry of a chat's folder records a binder clip: the
 * front camera floats over the pages (FloatingWindowService), the screen is recorded after the
 * phone's consent (RecordService), the camera's Max brings the recording back after the user left
 * the app, and the clip shared from its preview lands in that folder and shows in the pages it was
 * recorded on. A file of another chat, opened over pages (a push's chat), shows in pages of its
 * own; Back returns to that chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipRecordTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aClipIsRecordedWithTheCameraAndLandsInTheFolder() throws Exception {
        Device device = home.device;
        UserBinder chat = ChatScreen.chat("Launch");
        device.tap("Launch");
        device.tap("btn_files");
        device.tap("New Folder");
        device.type("Enter Folder Name", "Walkthroughs");
        device.tap("Done");
        device.tap("Add");
        device.tap("Clip");
        assertTrue("the camera floats over the pages: " + device.screen(), device.screen().contains("btn_max"));
        device.tap("Start now");
        // the recording runs in the foreground: the phone shows it
        NotificationManager notifications =
                (NotificationManager) device.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Screen is recording", String.valueOf(Shadows.shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT)));
        // the user leaves the app while recording; the floating camera's Max brings the recording back
        device.home();
        device.tap("btn_max");
        assertTrue(device.screen(), device.top() instanceof PagerActivity);
        PagerActivity pages = (PagerActivity) device.top();
        device.tap("Record");
        assertTrue(device.screen(), device.screen().contains("clip_share_button"));
        device.tap("clip_share_button");

        SignatureInteractor2 folders = new PublicLinkInteractorImpl();
        folders.init(new Board(chat.getBoardId()), null, null);
        Result<List<BinderFolder>> made = new Result<>();
        folders.subscribeSubFolders(null, made);
        ShadowLooper.idleMainLooper();
        assertEquals("Walkthroughs", made.value.get(0).getName());
        Result<List<BinderFile>> listed = new Result<>();
        folders.subscribeSubFiles(made.value.get(0), listed);
        ShadowLooper.idleMainLooper();
        folders.cleanup();
        assertEquals("the clip is in the folder", 1, listed.value.size());
        assertTrue(listed.value.get(0).getName(), listed.value.get(0).getName().matches("page_clip_.*mp4"));
        // the clip shows in the pages it was recorded on; one Back returns to the folder
        assertSame(device.screen(), pages, device.top());
        assertEquals(listed.value.get(0).getFirstPage(), PagesRule.pageShown(pages).getPage());
        device.back();
        assertTrue(device.screen(), device.screen().contains("Walkthroughs") && device.screen().contains("page_clip_"));
    }

    @Test
    public void aFileOfAChatOpenedOverThePagesShowsInPagesOfItsOwn() throws Exception {
        Device device = home.device;
        ChatScreen.share(ChatScreen.chat("Launch"), "plan.txt", "The plan");
        UserBinder other = ChatScreen.chat("Budget");
        ChatScreen.share(other, "costs.txt", "The costs");
        device.tap("Launch");
        device.tap("plan.txt");
        device.push("board_id=" + other.getBoardId()
                + " user_id=user-1 feed_sequence=1 arg1=Bob \"body=See the costs\"");
        device.notification("See the costs");
        device.tap("costs.txt");
        assertEquals("costs.txt", PagesRule.pageShown((PagerActivity) device.top()).getPage().getFile().getName());
        device.back();
        assertTrue(device.screen(), device.screen().contains("\"Budget\""));
    }
}
