package com.belrazo.binder.ui.flow.transaction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.PaidHome;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * F10/F12 on the phone stand-in: a transaction opened from the chat's transaction bar and the
 * binder's list, whose pending step is another member's, shows its steps with no buttons and no
 * spinner for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionTurnTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aStepThatIsAnotherMembersTurnShowsNoSpinner() throws Exception {
        Device device = home.device;
        UserBinder chat = ChatScreen.chat("Loans", "hello");
        ChatScreen.inviteBob(chat);
        String approve = "[{\"id\":\"approve\",\"text\":\"Approve\",\"primary\":true}]";
        MxBinderSdkCoreWrapper.addTransaction(chat.getBoardId(), new JSONObject().put("title", "Car loan"),
                new JSONObject().put("assignee_user", "user-2").put("order_number", "1").put("actions", approve),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "2").put("actions", approve));

        device.tap("Loans");
        device.tap("transaction_holder");
        device.tap("Car loan");
        String screen = device.screen();
        assertTrue(screen, screen.contains("\"Bob Builder\"") && screen.contains("\"0 out of 2\""));
        assertFalse(screen, screen.contains("Approve") || screen.contains("processingView"));
    }
}
