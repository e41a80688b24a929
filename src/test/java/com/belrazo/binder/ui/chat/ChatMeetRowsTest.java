package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetJobsTest;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * H9 and H10, meets of a chat, on the phone stand-in: the chat's plus schedules a meet for the chat, whose row in the
 * chat has an Edit (its menu's 118) that opens the meet's edit screen, which renames it, and a tap that opens the
 * meet's details, whose Start starts it; the row of a call made from the contact (for the 1:1 chat) opens that meet's
 * details too.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMeetRowsTest {

    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void theChatsPlusSchedulesAMeetWhoseRowStartsIt() throws Exception {
        Device device = home.device;
        home.addMenu("Carol Client");
        device.tap("Schedule meet");
        device.type("et_meet_title", "Kickoff");
        device.tap("btn_right_text");
        // the new meet's details; Back is the chat, where the meet has its row
        device.back();
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);

        // H10: renamed on the Edit of its row's menu (118), its row in the chat reads the new topic
        device.longPress("Kickoff");
        device.tap("Edit");
        assertTrue(device.screen(), device.screen().contains("et_meet_title AppCompatEditText \"Kickoff\""));
        device.type("et_meet_title", "Kickoff moved");
        device.tap("btn_right_text");
        assertTrue(device.screen(), device.screen().contains("\"Kickoff moved\""));
        device.tap("Kickoff moved");
        device.tap("Start Meet");
        assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
        assertEquals("Kickoff moved", LiveMeetManager.getInstance().getMeetTitle());
        MeetJobsTest.endMeet(device);
    }

    @Test
    public void aCallsRowOpensTheMeetsDetails() throws Exception {
        Device device = home.device;
        device.tap("Contacts");
        device.tap("Carol");
        device.tap("profile_detail_misc_call");
        MxBinderSdkCoreWrapper.peerJoinsMeet(LiveMeetManager.getInstance().getMeetId(), "user-3", "Carol Client");
        device.clock(0);
        device.tap("btn_end_meet");
        // H7: no spinner of the ended call stays over home
        assertFalse(device.screen(), device.screen().contains("ProgressHudDialog"));
        // the call's row in the chat with Carol opens the meet's details
        device.tap("Conversations");
        device.tap("Carol Client");
        device.tap("Alice's Meet");
        String details = device.screen();
        assertTrue(details, details.contains("\"Meeting Details\"") && details.contains("tv_meet_title AppCompatTextView \"Alice's Meet\""));
    }
}
