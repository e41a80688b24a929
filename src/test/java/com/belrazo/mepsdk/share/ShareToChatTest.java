/*
 * Drives share and open-with intents from the signed-in home that the PaidHome rule sets up,
 * through the chat picker to the chat. Each flow first creates a Project X chat through
 * BinderInteractorImpl so the picker has a row to tap, then taps it and btn_send and expects the
 * chat activity on top. The text case also checks, through the ApiClient the session holds, that
 * the opened chat is that board and that its comments hold the text. The last test calls
 * ShareIntentHandler directly on a bare activity, with no device.
 */
package com.belrazo.mepsdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.core.share.ShareIntentHandler;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.ApiClient;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppStartTest;
import com.belrazo.mepwl.PaidHome;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * D13 on the phone stand-in: text shared into the app from another app goes to the chat the user
 * picks (it is posted there as a message) and that chat opens, as does a file opened in the app;
 * other intents are not shares.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToChatTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void sharedTextIsPostedToThePickedChatWhichOpens() throws Exception {
        Device device = home.device;
        // results() gives a list, and into() wraps it as the callback for createBinder, so the
        // created chat can be read back as created.get(0).
        List<Object> created = HomeSession.results();
        new BinderInteractorImpl().createBinder("Project X", HomeSession.<UserBinder>into(created));
        device.home();

        // Sends the text into the app as another app would; the chat picker should answer it.
        device.share("See the draft");
        assertTrue(device.screen(), device.top() instanceof SelectChatActivity);
        device.tap("Project X");
        device.tap("btn_send");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        String boardId = ((UserBinder) created.get(0)).getBoardId();
        // The chat activity carries its board as a parceled UserBinderVO under UserBinderVO.NAME
        // inside the primary_fragment_args bundle. Parcels.unwrap turns it back so its board id
        // can be compared with the one created.
        UserBinderVO opened = Parcels.unwrap(device.top().getIntent().getBundleExtra("primary_fragment_args")
                .getParcelable(UserBinderVO.NAME));
        assertEquals(boardId, opened.toUserBinder().getBoardId());
        // The chat opening is not enough: the text must also be among the board's stored comments.
        assertTrue(messagesOf(boardId).contains("See the draft"));
    }

    /** A file opened in the app from another app goes the same way; the chat shows the file. */
    @Test
    public void aFileOpenedInTheAppIsPostedToThePickedChatWhichOpens() throws Exception {
        Device device = home.device;
        new BinderInteractorImpl().createBinder("Project X", HomeSession.<UserBinder>into(HomeSession.results()));
        device.home();
        // The file sits in the app's cache dir; only its name is checked later, in the chat's
        // screen text.
        File file = new File(device.getApplication().getCacheDir(), "report.pdf");
        Files.write(file.toPath(), "Q3 figures".getBytes("UTF-8"));

        device.openFile(file, "application/pdf");
        assertTrue(device.screen(), device.top() instanceof SelectChatActivity);
        device.tap("Project X");
        device.tap("btn_send");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        assertTrue(device.screen(), device.screen().contains("report.pdf"));
    }

    /** Signed out, the file waits on the welcome page for the log-in, then goes the same way. */
    @Test
    public void aFileOpenedSignedOutIsPostedToThePickedChatAfterTheLogIn() throws Exception {
        Device device = home.device;
        new BinderInteractorImpl().createBinder("Project X", HomeSession.<UserBinder>into(HomeSession.results()));
        File file = new File(device.getApplication().getCacheDir(), "report.pdf");
        Files.write(file.toPath(), "Q3 figures".getBytes("UTF-8"));
        // Logs out through the Account tab, the profile_logout row and its Log Out confirmation,
        // so the file comes to a signed-out app.
        device.tap("Account");
        device.tap("profile_logout");
        device.tap("Log Out");

        device.openFile(file, "application/pdf");
        // Signed out, the file stops on the welcome page rather than on the chat picker.
        assertTrue(device.screen(), device.top() instanceof OnBoardingActivity);
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
        // After the log-in, the held file goes straight to the chat picker with no second open.
        assertTrue(device.screen(), device.top() instanceof SelectChatActivity);
        device.tap("Project X");
        device.tap("btn_send");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        assertTrue(device.screen(), device.screen().contains("report.pdf"));
    }

    @Test
    public void anIntentWithoutContentIsNotAShare() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Neither intent carries content: ACTION_MAIN is no share, and ACTION_SEND here has no
        // text or stream extra, so handle reports false for both.
        assertFalse(ShareIntentHandler.handle(host, 9, new Intent(Intent.ACTION_MAIN)));
        assertFalse(ShareIntentHandler.handle(host, 9, new Intent(Intent.ACTION_SEND)));
    }

    /** The texts of the board's comments, as the stand-in keeps them. */
    private static List<String> messagesOf(String boardId) {
        ApiClient client = SessionManager.getApiClient();
        List<String> texts = new ArrayList<>();
        // Walks the board's feeds list, read with an empty sub-key; each entry is a feed id.
        for (String feed : client.getStringList(boardId, "", "feeds")) {
            String comment = client.getStringValue(boardId, feed, "board_comment");
            // A feed with a board_comment gives its text through that comment's entry, and a feed
            // without one reads text from the feed itself. So feed f1 pointing at comment c1
            // yields c1's text, and a bare feed f2 yields f2's text.
            texts.add(client.getStringValue(boardId, comment == null ? feed : comment, "text"));
        }
        assertNotNull(texts);
        return texts;
    }
}
