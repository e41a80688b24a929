package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.general.GeneralFlowFragment;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * E3/E6 Reply on the phone stand-in: a sent message's menu offers Reply, which opens the message's thread, where
 * alice's reply is said (F1: on the thread, not as a chat message); the reply's row in the chat opens the thread again
 * (X3) and is edited in the chat (E6). F3: the thread shows no to-do form.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aReplyIsSaidInTheMessagesThread() throws Exception {
        Device device = home.device;
        device.tap("Carol Client");
        device.type("et_input", "Contract signed");
        device.tap("btn_send");
        ListView timeline = device.top().findViewById(R.id.lv_chat_content_list);
        for (int i = 0; i < timeline.getChildCount(); i++) {
            View row = timeline.getChildAt(i);
            if (row.getTag() instanceof ChatListHelper.ViewHolder && "Contract signed".equals(
                    ((ChatListHelper.ViewHolder) row.getTag()).contentText.getText().toString())) {
                row.performLongClick();
            }
        }
        device.clock(0);
        device.tap("Reply");
        device.type("et_msg_input", "Sent to the bank");
        device.tap("btn_send");
        assertTrue(device.screen(), device.screen().contains("\"Contract signed\""));
        assertTrue(device.screen(), device.screen().contains("\"Sent to the bank\""));
        // the thread's card names who posted the message
        assertTrue(device.screen(), device.screen().contains("\"by Alice\""));
        // F3: a message's thread is no to-do: no to-do form on its card
        assertFalse(device.screen(), device.screen().contains("ed_task_name") || device.screen().contains("layout_due_date"));

        // the reply's row in the chat opens the thread again
        device.back();
        device.tap("Sent to the bank");
        assertTrue(device.screen(), ((MXStackActivity) device.top()).getSupportFragmentManager()
                .findFragmentById(R.id.layout_stack) instanceof GeneralFlowFragment);

        // E6: the reply's row is edited in the chat
        device.back();
        device.longPress("Sent to the bank");
        device.tap("Edit");
        device.type("et_input", "Sent to the notary");
        device.tap("tv_save");
        assertTrue(device.screen(), device.screen().contains("\"Sent to the notary\""));
    }
}
