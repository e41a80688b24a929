/*
 * Signs in through the PaidHome rule and drives its device by visible labels. One conversation
 * gets two to-dos, only one of them assigned to the signed-in user. The test then walks Account,
 * My To-Dos, a long press, a tap, then back and out, checking the screen text or top activity
 * after each step.
 */
package com.belrazo.binder.ui.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.flow.FlowSession;
import com.belrazo.binder.ui.flow.todo.TodoDetailFragment2;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * F7 on the phone stand-in: the Account tab's My To-Dos lists alice's open to-dos of every
 * conversation, a held one is flagged and a tapped one opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTodosScreenTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void myToDosAreListedFromTheAccountTabAndOpen() throws Exception {
        Device device = home.device;
        Board launch = FlowSession.createBinder("Launch");
        TodoItem2 review = FlowSession.createTodo(launch, "Review");
        FlowSession.assignToMe(launch, review);
        // Left unassigned, so its absence below shows the list is limited to the user's own
        // to-dos.
        FlowSession.createTodo(launch, "Nobody's");

        device.tap("Account");
        device.tap("My To-Dos");
        assertTrue(device.screen(), device.top() instanceof MyTodoActivity);
        // split yields two pieces only when "My To-Dos" occurs once, with text after it, so the
        // title bar is not shown twice.
        assertEquals("one bar: " + device.screen(), 2, device.screen().split("My To-Dos").length);
        assertTrue(device.screen(), device.screen().contains("Review"));
        assertFalse("only mine", device.screen().contains("Nobody's"));
        // a hold on the row flags it
        device.longPress("Review");
        assertTrue(device.screen(), review.isMarked());
        device.tap("Review");
        assertEquals(device.screen(), TodoDetailFragment2.class.getName(),
                device.top().getIntent().getStringExtra("primary_fragment_clazz"));
        device.back();
        // The system back leaves the detail, and the screen's own "Back" then leaves My To-Dos.
        device.tap("Back");
        assertFalse(device.screen(), device.top() instanceof MyTodoActivity);
    }
}
