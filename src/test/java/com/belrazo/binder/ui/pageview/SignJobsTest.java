package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepwl.AppStartTest;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * G5 / G8 on the phone stand-in: alice prepares a file of her chat with Bob for both of them (a
 * signature field each), sends it and signs hers; Bob signs his from his Documents to Sign, and
 * the file is signed by both. G11: the Files tab's Signature Files open it in the signature viewer.
 * G8: Decline on the sign screen asks the reason, which goes with the decline; the file's Status
 * reads it. Alice fills her date field after her signature and saves it with Done before Finish.
 */
@RunWith(RobolectricTestRunner.class)
public class SignJobsTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    /** From the chat: its Documents to Sign, Sign, a signature made, Accept. */
    private void openToSign(Device device) throws Exception {
        device.tap("pending_documents_holder");
        device.tap("btn_sign");
        // the Sign Document screen names the signature, the name and the initials
        assertTrue(device.screen(), device.screen().contains("\"Signature\""));
        for (int field : new int[] {R.id.name_editText, R.id.ab_editText}) {
            assertTrue(device.screen(), ((TextView) device.top().findViewById(field)).getHint().length() > 0);
        }
        device.tap("signature_layout");
        device.tap("style1");
        device.tap("btn_save");
        device.tap("accept_signature");
    }

    /** The file opened to sign; my signature field tapped, my date field (if any) filled and Done, Finish. */
    private void signMyField(Device device, float y, boolean date) throws Exception {
        openToSign(device);
        PagesRule.drag(PagesRule.pageShown((PagerActivity) device.top()).getAnnotationView(), 150, y, 150, y);
        if (date) {
            PagesRule.drag(PagesRule.pageShown((PagerActivity) device.top()).getAnnotationView(), 150, 175, 150, 175);
            device.tap("Done");
        }
        device.tap("Finish");
    }

    /** Shares the lease and sends it to Alice to sign, with her signature box (and Bob his); back in the chat. */
    private void sendToAliceToSign(Device device, UserBinder chat, boolean andBob) throws Exception {
        shareLease(device, chat);
        device.tap("Contracts");
        device.tap("lease.png");
        device.tap("Signature");
        device.tap("Alice");
        SignScreenTest.drop((PagerActivity) device.top(), "signature", 150, 100);
        if (andBob) {
            SignScreenTest.drop((PagerActivity) device.top(), "date", 150, 175);
            device.tap("Assign to");
            device.tap("Bob");
            SignScreenTest.drop((PagerActivity) device.top(), "signature", 150, 250);
            // Bob's field tapped: its menu offers Remove while the file is prepared, not once it is sent
            PagesRule.drag(PagesRule.pageShown((PagerActivity) device.top()).getAnnotationView(), 150, 250, 150, 250);
            assertTrue(device.screen(), device.screen().contains("\"Remove\""));
        }
        device.tap("Send");
        if (andBob) {
            PagesRule.drag(PagesRule.pageShown((PagerActivity) device.top()).getAnnotationView(), 150, 250, 150, 250);
            assertFalse(device.screen(), device.screen().contains("\"Remove\""));
        }
        device.back();
    }

    /** lease.png, a white page, shared in the chat. */
    private void shareLease(Device device, UserBinder chat) throws Exception {
        File png = new File(device.getApplication().getCacheDir(), "lease.png");
        Bitmap page = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        try (FileOutputStream out = new FileOutputStream(png)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatFileInteractor files = new ChatFileInteractor();
        files.removeMessage(new Board(chat.getBoardId()));
        files.prepareMessage(null, png.getPath(), "lease.png", false, null, null);
        HomeSession.idle();
    }

    @Test
    public void aFileSentToTwoSigneesIsSignedByBoth() throws Exception {
        Device device = home.device;
        UserBinder chat = ChatScreen.chat("Contracts");
        ChatScreen.inviteBob(chat);
        sendToAliceToSign(device, chat, true);
        // only alice's part is done: the file is not told completed
        assertNull(ShadowToast.getTextOfLatestToast());
        // the Files tab's Signature Files open it in the signature viewer too
        device.tap("btn_files");
        device.tap("Signature Files");
        device.tap("lease.png");
        assertTrue(device.screen(), device.screen().contains("\"Status\""));
        device.back();
        device.tap("btn_chat");
        // her date field, filled last, is saved with Done (no tap on the page), so her Finish submits her part
        signMyField(device, 100, true);
        device.back();
        // the chat's share tip is open: Back closes it, then the chat
        device.back();
        device.back();
        device.tap("Account");
        device.tap("profile_logout");
        device.tap("android:button1");

        AppStartTest.logIn(device, "bob@example.com", "bob-pass");
        device.tap("Contracts");
        signMyField(device, 250, false);
        assertEquals("Signature of this document completed", ShadowToast.getTextOfLatestToast());
        device.tap("Status");
        ListView signees = device.top().findViewById(android.R.id.list);
        assertEquals(2, signees.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            TextView status = signees.getAdapter().getView(i, null, signees).findViewById(R.id.tv_status);
            assertEquals(device.screen(), "Signed", status.getText().toString());
        }
    }

    /** E6: the owner's Delete on a sent signature file's row asks first, then the row goes. */
    @Test
    public void theOwnerDeletesASentSignatureFileFromItsRow() throws Exception {
        Device device = home.device;
        sendToAliceToSign(device, ChatScreen.chat("Contracts"), false);
        assertTrue(device.screen(), device.screen().contains("\"One Document to Sign\""));
        ListView timeline = device.top().findViewById(R.id.lv_chat_content_list);
        for (int i = 0; i < timeline.getChildCount(); i++) {
            Object row = timeline.getItemAtPosition(timeline.getFirstVisiblePosition() + i);
            if (row instanceof DecoratedFeed && ((DecoratedFeed) row).getType() == 22) {
                timeline.getChildAt(i).performLongClick();
            }
        }
        device.clock(0);
        device.tap("Delete");
        assertTrue(device.screen(), device.screen().contains("\"Delete this signature file?\""));
        device.tap("android:button1");
        // the file's own row stays
        assertEquals(device.screen(), 2, device.screen().split("\"lease.png\"", -1).length);
        // the signature file is gone with its row: no banner asks to sign it
        assertFalse(device.screen(), device.screen().contains("\"One Document to Sign\""));
    }

    @Test
    public void declineOnTheSignScreenAsksTheReason() throws Exception {
        Device device = home.device;
        UserBinder chat = ChatScreen.chat("Contracts");
        sendToAliceToSign(device, chat, false);
        openToSign(device);
        device.tap("Decline");
        device.type("et_reason", "The rent is wrong");
        device.tap("btn_right_text");
        SignatureFile file = new SignatureFile();
        file.setObjectId(chat.getBoardId());
        file.setId(SessionManager.getApiClient().getStringList(chat.getBoardId(), "", "signature_files").get(0));
        assertEquals("The rent is wrong", file.getMySignee().getDeclineReason());
        // the file's Status screen reads her declined, with the reason
        device.tap("btn_files");
        device.tap("Signature Files");
        device.tap("lease.png");
        device.tap("Status");
        String screen = device.screen();
        assertTrue(screen, screen.contains("\"DECLINED\"") && screen.contains("\"\"The rent is wrong\"\""));
    }
}
