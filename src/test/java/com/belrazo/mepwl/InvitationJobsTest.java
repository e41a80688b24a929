package com.belrazo.mepwl;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.invitation.BusinessCardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Invitations on the phone stand-in (A10, A7): a member's invite link (their business card) opened
 * by a signed-in user, and by a newcomer who signs up from it with a mailed verification code.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationJobsTest {
    private static final String SERVER = "https://belrazo.localhost:8443";

    @Rule
    public PaidHome paid = new PaidHome();

    /** The sign-up's last page: Dora Diaz with this password submits it and agrees to the terms. */
    static void submitSignUp(Device device, String password) throws Exception {
        device.type("signup_submit_page_password", password);
        device.type("signup_submit_page_first_name", "Dora");
        device.type("signup_submit_page_last_name", "Diaz");
        device.tap("signup_submit_page_submit");
        device.tap("I AGREE");
    }

    /** The board id of the chat on screen. */
    private static String shownChatId(Device device) throws Exception {
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        return Parcels.<UserBinderVO>unwrap(device.top().getIntent().getBundleExtra("primary_fragment_args")
                .getParcelable(UserBinderVO.NAME)).toUserBinder().getBoardId();
    }

    /** A10: signed in, Bob's card offers Connect, which opens the chat with him; the card again opens that chat. */
    @Test
    public void businessCardConnectsASignedInUser() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "alice@example.com", "alice-pass");
            device.link(SERVER + "/groupjoin?action=invite&token=" + MxBinderSdkCoreWrapper.qrToken("user-2"));
            String screen = device.screen();
            assertTrue(screen, device.top() instanceof BusinessCardActivity && screen.contains("Bob Builder"));
            device.tap("Connect");
            String chat = shownChatId(device);
            device.link(SERVER + "/groupjoin?action=invite&token=" + MxBinderSdkCoreWrapper.qrToken("user-2"));
            device.tap("Connect");
            assertEquals(chat, shownChatId(device));
        }
    }

    /** A10: signed out, the card's "Log in to connect" (a link in its text) opens the log-in. */
    @Test
    public void businessCardsLogInLinkOpensTheLogIn() throws Exception {
        try (Device device = Device.boot(System.out)) {
            device.link(SERVER + "/groupjoin?action=invite&token=" + MxBinderSdkCoreWrapper.qrToken("user-2"));
            device.tap("Log in to connect");
            assertTrue(device.screen(), device.screen().contains("login_email"));
        }
    }

    /** A7: a newcomer creates an account from the card: email, mailed code, profile, terms; signed in, chat with Bob. */
    @Test
    public void newcomerSignsUpWithTheMailedCode() throws Exception {
        try (Device device = Device.boot(System.out)) {
            device.link(SERVER + "/groupjoin?action=invite&token=" + MxBinderSdkCoreWrapper.qrToken("user-2"));
            device.tap("Create Account to Connect");
            device.type("signup_email_page_email", "dora@example.com");
            device.tap("signup_email_page_continue");
            device.type("signup_verify_page_code", MxBinderSdkCoreWrapper.verificationCode("dora@example.com"));
            submitSignUp(device, "dora-pass-1");
            assertTrue(MEPClient.isLinked());
            assertEquals("dora@example.com", SessionManager.getInstance().getCurrentUser().getEmail());
            assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        }
    }
}
