package com.belrazo.binder.ui.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.chat.SendMessageTest;
import com.belrazo.binder.ui.flow.FlowSession;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * F8/F9 on the phone stand-in: a to-do comment's row in the chat opens the to-do's comments (their Close leaves them),
 * whose ToDo Info opens the to-do's info screen (TodoDetailActivity); there the assignee row assigns
 * (AssigneeAssignFragment) and the note row edits the note (TaskCommentEditFragment). F5: a file added from the to-do's
 * + (Files) is its attachment. F1: "@Bo" in a to-do's comment lists Bob, and the comment that names him reaches his
 * mentions; a recording held in its thread is a voice comment (its player). F3: the to-do's more button shows while one
 * can edit it. F4: the checklist made from the to-do's checklist row shows on its screen, under a back arrow (not the
 * form's Cancel).
 */
@RunWith(RobolectricTestRunner.class)
public class TodoJobsTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    private static TodoItem2 reread(TodoItem2 todo) {
        TodoItem2 item = new TodoItem2();
        item.setObjectId(todo.getObjectId());
        item.setId(todo.getId());
        return item;
    }

    @Test
    public void theToDoInfoAssignsAndEditsTheNote() throws Exception {
        Device device = home.device;
        UserBinder launch = FlowSession.createUserBinder("Launch");
        ChatScreen.inviteBob(launch);
        TodoItem2 todo = FlowSession.createTodo(new Board(launch.getBoardId()), "Own it");

        device.tap("Launch");
        device.tap("btn_todo");
        // the add form's assignee list leaves by its back arrow too
        device.tap("tv_add_todo");
        device.tap("layout_assign");
        device.tap("btn_left_image");
        assertTrue(device.screen(), device.screen().contains("tv_assign_name"));
        device.back();
        device.tap("Own it");
        device.type("et_msg_input", "Mine?");
        device.tap("btn_send");
        device.back();
        device.tap("btn_chat");
        device.tap("Mine?");
        device.tap("ToDo Info");
        assertTrue(device.screen(), device.top() instanceof TodoDetailActivity);
        assertTrue(device.screen(), device.screen().contains("by Alice"));
        assertTrue(device.screen(), device.screen().contains("tv_remind AppCompatTextView [Remind me]"));

        // the assignee list's back arrow leaves it as Close does
        device.tap("layout_assign");
        device.tap("btn_left_image");
        assertTrue(device.screen(), device.top() instanceof TodoDetailActivity);
        device.tap("layout_assign");
        device.tap("Bob Builder");
        assertTrue(device.screen(), device.top() instanceof TodoDetailActivity);
        assertEquals("bob@example.com", reread(todo).getAssignee().getEmail());

        device.tap("ed_todo_des");
        device.type("et_comment", "Bring the slides");
        device.tap("Done");
        assertTrue(device.screen(), device.top() instanceof TodoDetailActivity);
        assertEquals("Bring the slides", reread(todo).getNote());

        // back on the to-do's comments, their Close leaves them for the chat
        device.back();
        device.tap("Close");
        assertTrue(device.screen(), device.screen().contains("lv_chat_content_list"));
    }

    /** A to-do deleted from its row in the chat is gone from the chat's To-Do tab too. */
    @Test
    public void aToDoDeletedFromItsChatRowLeavesTheToDoTab() throws Exception {
        Device device = home.device;
        UserBinder launch = FlowSession.createUserBinder("Launch");
        FlowSession.createTodo(new Board(launch.getBoardId()), "Own it");
        device.tap("Launch");
        device.longPress("Own it");
        device.tap("Delete");
        device.tap("android:button1");
        device.tap("btn_todo");
        assertFalse(device.screen(), device.screen().contains("\"Own it\""));
    }

    @Test
    public void aFileAddedFromTheToDoIsItsAttachment() throws Exception {
        Device device = home.device;
        UserBinder launch = FlowSession.createUserBinder("Launch");
        TodoItem2 todo = FlowSession.createTodo(new Board(launch.getBoardId()), "Collect");
        File receipt = new File(device.getApplication().getCacheDir(), "receipt.pdf");
        Files.write(receipt.toPath(), "%PDF-1.4 receipt".getBytes());

        device.tap("Launch");
        device.tap("btn_todo");
        device.tap("Collect");
        device.tap("iv_addbutton");
        device.tap("Files");
        device.pickFile(receipt);
        assertEquals(1, reread(todo).getAttachments().size());
    }

    @Test
    public void aCommentMentionsTheMemberTheListShows() throws Exception {
        Device device = home.device;
        UserBinder launch = FlowSession.createUserBinder("Launch");
        ChatScreen.inviteBob(launch);
        FlowSession.createTodo(new Board(launch.getBoardId()), "Own it");

        device.tap("Launch");
        device.tap("btn_todo");
        device.tap("Own it");
        device.type("et_msg_input", "@Bo");
        // Bob's row in the field's drop-down
        device.tap("Bob Builder");
        device.typeOn("et_msg_input", "see the slides");
        device.tap("btn_send");

        // the to-do's back arrow
        device.tap("btn_left_text");
        // the share tip's bubble is open: Back closes it, then the chat
        device.back();
        device.back();
        assertEquals(1, SendMessageTest.bobsMentions(device));
    }

    @Test
    public void aHeldRecordingIsTheToDosVoiceComment() throws Exception {
        Device device = openToDo("Own it");
        // the first hold asks for the microphone: the user allows it and holds again
        device.longPress("btn_voice");
        device.longPress("btn_voice", 2500);
        String screen = device.screen();
        assertTrue(screen, screen.contains("iv_play_btn") && !screen.contains(".m4a"));
    }

    private TodoItem2 todo;

    /** A to-do of a new chat "Launch", opened from the chat's To-Do tab. */
    private Device openToDo(String title) throws Exception {
        Device device = home.device;
        UserBinder launch = FlowSession.createUserBinder("Launch");
        todo = FlowSession.createTodo(new Board(launch.getBoardId()), title);
        device.tap("Launch");
        device.tap("btn_todo");
        device.tap(title);
        return device;
    }

    @Test
    public void theMoreButtonShowsOnAToDoOneCanEdit() throws Exception {
        Device device = openToDo("Own it");
        assertTrue(device.screen(), device.screen().contains("btn_more"));

        // completed, it opens with no more button
        device.tap("checkbox");
        device.back();
        device.tap("Own it");
        assertFalse(device.screen(), device.screen().contains("btn_more"));
    }

    @Test
    public void theReminderPickersRemoveClearsTheReminder() throws Exception {
        Device device = openToDo("Call back");
        device.tap("layout_remind_me");
        device.tap("mdtp_ok");
        device.tap("mdtp_ok");
        assertTrue(device.screen(), device.screen().contains("Remind me on"));

        device.tap("layout_remind_me");
        device.tap("Remove");
        assertTrue(device.screen(), device.screen().contains("tv_remind AppCompatTextView [Remind me]"));
        assertEquals(0, reread(todo).getReminderTime());
    }

    @Test
    public void theChecklistScreenShowsTheChecklistItCreated() throws Exception {
        Device device = openToDo("Release");
        device.tap("layout_checklist");
        assertFalse("no Delete on the new checklist form", device.screen().contains("\"Delete\""));
        device.type("ed_checklist_name", "Steps");
        device.type("ed_add_task", "Buy milk");
        device.enter("ed_add_task");
        device.tap("Create");
        String screen = device.screen();
        assertTrue(screen, screen.contains("\"Steps\"") && !screen.contains("New checklist"));
        assertFalse("the created checklist's bar offers Back, not Cancel", screen.contains("\"Cancel\""));
        assertTrue(screen, screen.contains("ed_task_name AutoMentionedTextView \"Buy milk\""));
        assertFalse("the to-do's more button is not the checklist's", screen.contains("btn_more"));
        device.back();
        assertTrue(device.screen(), device.screen().contains("tv_sub_task_count AppCompatTextView \"1\""));
    }
}
