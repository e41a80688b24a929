package com.belrazo.binder.ui.flow.todo;

import static com.belrazo.mepsdk.internal.landing.HomeSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.chat.ChatListHelper;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.flow.ChecklistFragment;
import com.belrazo.binder.ui.flow.FlowSession;
import com.belrazo.binder.ui.todo.detail.assignee.AssigneeSelectFragment;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import com.belrazo.binder.model.interactor.SessionRule.Result;

/**
 * F3, F5, F9 from the app: a signed-in user opens a chat, its To-Dos tab, taps a to-do; the to-do
 * detail (TodoDetailFragment2) deletes it, lists and removes its attachments, and assigns it.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoDetailFlowTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        // Runs after every test, pass or fail, and cleans up the app manager's state with true
        // before the next test signs in.
        BinderAppManager.getInstance().cleanup(true);
    }

    /**
     * Set only by openToDo; tests that build their own chat and to-do use locals instead and leave
     * these unset.
     */
    private UserBinder chat;
    private TodoItem2 todo;

    /** The shared first steps: a chat with one to-do of mine in it, opened from its To-Dos tab. */
    private MXStackActivity openToDo(String name) {
        chat = ChatScreen.chat("Launch");
        todo = todoInChat(chat, name);
        return openFromChat(chat);
    }

    /** A chat with one to-do of mine in it. */
    private static TodoItem2 todoInChat(UserBinder chat, String name) {
        Board board = new Board(chat.getBoardId());
        // The to-do is made on the chat's board and then assigned to the signed-in user, so it
        // lists in that chat's To-Dos tab as the user's own.
        TodoItem2 todo = FlowSession.createTodo(board, name);
        FlowSession.assignToMe(board, todo);
        return todo;
    }

    /**
     * Depth-first search that returns the first ListView it meets, including the root itself, or
     * null when the subtree has none; callers index into the result at once, so a null ends the
     * test with a NullPointerException.
     */
    private static ListView list(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The chat opened as the chats list opens it, its To-Dos tab, the first to-do tapped. */
    static MXStackActivity openFromChat(UserBinder chat) {
        // Row 0 is the first entry in the tab's list, which is the only to-do when the chat has
        // just one.
        return openFromChat(chat, 0);
    }

    static MXStackActivity openFromChat(UserBinder chat, int row) {
        BinderFragment screen = ChatScreen.open(chat);
        screen.getView().findViewById(R.id.btn_todo).performClick();
        // the tab hooks its list up within half a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The container only wraps the list, so list searches below it for the ListView.
        ListView todos = list(screen.getView().findViewById(R.id.todo_list_container));
        // The row view comes from the adapter rather than from laid-out children, so the click
        // works before any layout pass; position and row match, and the id is 0.
        todos.performItemClick(todos.getAdapter().getView(row, null, todos), row, 0);
        idle();
        // getNextStartedActivity removes the intent it returns from Robolectric's record, so each
        // started screen can be read only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The detail opens in the generic stack activity, which names the fragment it hosts in
        // this extra; a different fragment fails here before any activity is built.
        assertEquals(TodoDetailFragment2.class.getName(), intent.getStringExtra("primary_fragment_clazz"));
        // setup() takes the activity through create, start and resume, so its views exist for
        // findViewById.
        MXStackActivity detail = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        idle();
        return detail;
    }

    /**
     * Builds a new to-do that carries only the object id and id, so the assertions read through a
     * fresh instance and not through the one the test created and holds.
     */
    private static TodoItem2 reread(TodoItem2 todo) {
        TodoItem2 item = new TodoItem2();
        item.setObjectId(todo.getObjectId());
        item.setId(todo.getId());
        return item;
    }

    /**
     * Looks up the dialog fragment by tag on the screen's fragment manager; the assertion names
     * the tag when it is missing. The positive button of its support AlertDialog is then clicked.
     */
    private static void confirm(Fragment screen, String tag) {
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theToDoIsShownAndCompletedFromItsCheckBox() {
        MXStackActivity detail = openToDo("Review");
        // The name field shows the title the to-do was created with.
        assertEquals("Review", ((TextView) detail.findViewById(R.id.ed_task_name)).getText().toString());
        detail.findViewById(R.id.checkbox).performClick();
        idle();
        assertTrue("the check box completes the to-do", reread(todo).isCompleted());
    }

    /** The picker shown under the tag, its OK tapped (the date or time it opens at). */
    public static void pickerOk(MXStackActivity screen, String tag) {
        // The picker lives in the framework fragment manager, not the support one, so pending
        // transactions there are flushed first; otherwise a picker that was just shown could be
        // missed by findFragmentByTag.
        screen.getFragmentManager().executePendingTransactions();
        android.app.DialogFragment picker = (android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, picker);
        // OK is tapped without moving the picker, so the value kept is whatever date or time the
        // picker opened at.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
    }

    @Test
    public void theToDoIsFlaggedScheduledAndReminded() {
        MXStackActivity detail = openToDo("Draft plan");
        // A single tap on the priority row is expected to flag the to-do, which is checked below
        // through isMarked.
        detail.findViewById(R.id.layout_priority).performClick();
        detail.findViewById(R.id.layout_due_date).performClick();
        idle();
        pickerOk(detail, "FLOW_DUE_DATE_DLG");
        // The reminder asks first for a date and then for a time, each under its own tag, and they
        // are answered in that order.
        detail.findViewById(R.id.layout_remind_me).performClick();
        idle();
        pickerOk(detail, "REMIND_DATE_PICKER");
        pickerOk(detail, "REMIND_TIME_PICKER_DLG");
        TodoItem2 stored = reread(todo);
        assertTrue(stored.isMarked());
        // Any positive time passes, because the exact value depends on what the pickers opened at.
        assertTrue("a due date", stored.getDueTime() > 0);
        assertTrue("a reminder", stored.getReminderTime() > 0);
    }

    @Test
    public void theToDoOpensFromTheChatAndIsDeletedFromItsMenu() {
        MXStackActivity detail = openToDo("Review");

        detail.findViewById(R.id.btn_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the menu item whose id is 1002.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1002));
        // The delete confirmation is started as its own activity; it is built from the recorded
        // intent, and the newest dialog it shows is then confirmed.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(com.belrazo.binder.ui.util.MXAlertDialog.class, ask).setup();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A separate list interactor watches the same board and loads its to-dos into a Result; it
        // is cleaned up before the assertion runs, so it is released whatever the outcome.
        TodoListInteractorImpl todos = new TodoListInteractorImpl();
        todos.observeBinder(new Board(chat.getBoardId()), null);
        Result<List<com.belrazo.binder.model.entity.TodoItem>> listed = new Result<>();
        todos.loadArchivedBinders(listed);
        idle();
        todos.cleanup();
        assertTrue("the to-do is deleted", listed.value.isEmpty());
        assertTrue("and its screen closes", detail.isFinishing());
    }

    @Test
    public void theAttachmentsRowListsTheFilesAndRemovesOne() {
        // Builds its own chat and to-do as locals, so the fields stay unset in this test.
        UserBinder chat = ChatScreen.chat("Launch");
        TodoItem2 todo = todoInChat(chat, "Collect");
        // The file's object id is the chat's board id and its id is file-1; it is attached through
        // a to-do interactor before the detail opens, so the attachments row has exactly one file
        // to list.
        BinderFile file = new BinderFile();
        file.setObjectId(chat.getBoardId());
        file.setId("file-1");
        TodoInteractorImpl attach = new TodoInteractorImpl();
        attach.registerListener(todo, null);
        attach.addBinders(Collections.<EntityBase>singletonList(file), new Result<Void>());
        idle();
        attach.cleanup();
        MXStackActivity detail = openFromChat(chat);

        detail.findViewById(R.id.layout_attachment_container).performClick();
        idle();
        AttachmentsFragment attachments = (AttachmentsFragment) detail.getSupportFragmentManager()
                .findFragmentByTag(AttachmentsFragment.TAG);
        RecyclerView rows = attachments.getView().findViewById(R.id.recyclerView);
        assertEquals(1, rows.getAdapter().getItemCount());

        // The window is measured and laid out at 480 by 800 so the RecyclerView creates its row
        // views; without a layout pass getChildAt(0) would have no row to return.
        View root = detail.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        View row = rows.getChildAt(0);
        assertTrue("a row takes a long press", row.isLongClickable());
        row.performLongClick();
        idle();
        // The long press shows a framework AlertDialog list. Its first entry is clicked with no
        // view, and this is expected to lead to the delete confirmation under its tag.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        idle();
        confirm(attachments, "delete_flow_attachment_dlg");
        // Both the list on screen and the stored to-do must lose the file.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(0, reread(todo).getAttachments().size());
        // The back arrow sits in the activity's title bar, outside the fragment's own view, so the
        // search starts from the root view.
        View back = attachments.getView().getRootView().findViewById(R.id.btn_left_text);
        assertTrue("the back arrow shows", back.isShown());
        back.performClick();
        idle();
        // Back pops the attachments screen instead of finishing the detail activity.
        assertFalse("Back returns to the to-do", detail.isFinishing());
    }

    @Test
    public void theAssigneeRowPicksAMemberAndAssignsTheToDo() {
        MXStackActivity detail = openToDo("Own it");
        // Bob joins after the detail is open, so the member picker must list someone added later.
        ChatScreen.inviteBob(chat);

        detail.findViewById(R.id.layout_assign).performClick();
        // The assignee picker is started for a result, so its intent is taken from the detail's
        // own record of such starts.
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(AssigneeSelectFragment.class.getName(), pick.intent.getStringExtra("primary_fragment_clazz"));
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, pick.intent).setup().get();
        idle();
        ListView members = list(picker.findViewById(R.id.layout_stack));
        // Only User2 rows are compared. bob stays -1 when no row has Bob's email, and when several
        // rows match, the last one wins.
        int bob = -1;
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            Object row = members.getAdapter().getItem(i);
            if (row instanceof User2 && "bob@example.com".equals(((User2) row).getEmail())) {
                bob = i;
            }
        }
        members.performItemClick(null, bob, 0);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result intent is handed to the detail by hand through receiveResult, paired
        // with the request's intent, and it must end with Bob stored as assignee.
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        assertEquals("bob@example.com", reread(todo).getAssignee().getEmail());
    }

    @Test
    public void commentsAreAddedAndTheNoteIsEdited() {
        MXStackActivity detail = openToDo("Discuss");
        ((TextView) detail.findViewById(R.id.et_msg_input)).setText("First");
        detail.findViewById(R.id.btn_send).performClick();
        idle();
        // the comment's row in the chat leads to the to-do's comments
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));
        ListView rows = ChatScreen.timeline(timeline);
        // getChildCount covers only the rows currently laid out; each one whose holder text
        // contains First is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object holder = rows.getChildAt(i).getTag();
            if (holder instanceof ChatListHelper.ViewHolder
                    && ((ChatListHelper.ViewHolder) holder).contentText.getText().toString().contains("First")) {
                rows.getChildAt(i).performClick();
            }
        }
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the comment's row opens the to-do's comments", intent);
        MXStackActivity comments = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        idle();
        ListView thread = comments.findViewById(android.R.id.list);
        // The count is taken before sending, so the assertion checks for exactly one new row.
        int before = thread.getAdapter().getCount();
        ((EditText) comments.findViewById(R.id.edt_send_comment)).setText("Agreed");
        comments.findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals(before + 1, thread.getAdapter().getCount());

        // A new detail is opened for the note. openFromChat reads the next started intent, which
        // works because the comments screen's intent has already been taken.
        detail = openFromChat(chat);
        EditText note = detail.findViewById(R.id.ed_todo_des);
        note.setText("Bring the slides");
        // setText alone is not expected to save; the note's focus listener is called with false to
        // act as the field losing focus, and the note must be stored after that.
        note.getOnFocusChangeListener().onFocusChange(note, false);
        idle();
        assertEquals("Bring the slides", reread(todo).getNote());
    }

    /** The to-do's checklist row tapped, the checklist screen pushed over the detail. */
    private static ChecklistFragment openChecklist(MXStackActivity detail) {
        // The checklist screen is pushed inside the detail activity and found by its TAG; the
        // lookup returns null if it was never added.
        detail.findViewById(R.id.layout_checklist).performClick();
        idle();
        return (ChecklistFragment) detail.getSupportFragmentManager().findFragmentByTag(ChecklistFragment.TAG);
    }

    /** "See existing checklists" tapped: the list of saved checklists. */
    private static RecyclerView seeExisting(MXStackActivity detail, ChecklistFragment checklist) {
        checklist.getView().findViewById(R.id.tv_see_existing).performClick();
        idle();
        // Takes the fragment now on top of layout_stack, which is the list of saved checklists,
        // and returns its RecyclerView.
        return detail.getSupportFragmentManager().findFragmentById(R.id.layout_stack).getView()
                .findViewById(R.id.recyclerView);
    }

    @Test
    public void aChecklistIsMadeFromTheToDoDetail() {
        MXStackActivity detail = openToDo("Release");
        ChecklistFragment checklist = openChecklist(detail);
        // While a new checklist is being made, the title bar's right button must show and read
        // Create.
        TextView create = detail.findViewById(R.id.btn_right_text);
        assertTrue(create.isShown());
        assertEquals(detail.getString(R.string.Create), create.getText().toString());
        assertEquals("none saved yet", 0, seeExisting(detail, checklist).getAdapter().getItemCount());
        // Back leaves the saved list and returns to the empty form.
        detail.onBackPressed();
        idle();
        ((EditText) checklist.getView().findViewById(R.id.ed_checklist_name)).setText("Steps");
        EditText task = checklist.getView().findViewById(R.id.ed_add_task);
        task.setText("Build");
        // Done on the task field adds the typed task as a row, and Create then saves the checklist
        // to the to-do.
        task.onEditorAction(EditorInfo.IME_ACTION_DONE);
        detail.findViewById(R.id.btn_right_text).performClick();
        idle();

        // Leaving and reopening shows the saved checklist; a gone layout_checklist marks that it
        // opened to view rather than to create.
        detail.onBackPressed();
        idle();
        checklist = openChecklist(detail);
        assertEquals("the to-do's checklist opens to view", View.GONE,
                checklist.getView().findViewById(R.id.layout_checklist).getVisibility());
        RecyclerView tasks = checklist.getView().findViewById(R.id.recyclerView);
        assertEquals(1, tasks.getAdapter().getItemCount());

        // ticked, it stays ticked when the checklist opens again
        tasks.getChildAt(0).findViewById(R.id.chk_task).performClick();
        idle();
        detail.onBackPressed();
        idle();
        checklist = openChecklist(detail);
        tasks = checklist.getView().findViewById(R.id.recyclerView);
        assertTrue("the task is done", ((CompoundButton) tasks.getChildAt(0).findViewById(R.id.chk_task)).isChecked());
    }

    @Test
    public void anotherToDoReusesTheChecklistUnderItsTakenNameAndDeletesIt() {
        MXStackActivity detail = openToDo("Release");
        ChecklistFragment checklist = openChecklist(detail);
        ((EditText) checklist.getView().findViewById(R.id.ed_checklist_name)).setText("Steps");
        EditText task = checklist.getView().findViewById(R.id.ed_add_task);
        task.setText("Build");
        task.onEditorAction(EditorInfo.IME_ACTION_DONE);
        detail.findViewById(R.id.btn_right_text).performClick();
        idle();

        // picked from the existing ones: back on the form, filled, and saved under the same name
        todoInChat(chat, "Next");
        // Row 1 is the second to-do in the tab, so this relies on Next listing after Release.
        detail = openFromChat(chat, 1);
        checklist = openChecklist(detail);
        RecyclerView existing = seeExisting(detail, checklist);
        assertEquals("saved for reuse", 1, existing.getAdapter().getItemCount());
        // Choosing the saved checklist returns to the form, filled with its name and task, while
        // the detail stays open.
        existing.getChildAt(0).performClick();
        idle();
        assertFalse("the to-do stays open", detail.isFinishing());
        assertEquals("Steps", ((TextView) checklist.getView().findViewById(R.id.ed_checklist_name)).getText().toString());
        assertEquals(1, ((RecyclerView) checklist.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Saved again under the name Steps, which is already taken.
        detail.findViewById(R.id.btn_right_text).performClick();
        idle();

        // deleted from its edit mode: back on the to-do, which can pick again
        detail.onBackPressed();
        idle();
        checklist = openChecklist(detail);
        // From view mode the right button leads to edit mode, where delete is tapped and its
        // confirmation accepted.
        detail.findViewById(R.id.btn_right_text).performClick();
        checklist.getView().findViewById(R.id.layout_delete).performClick();
        idle();
        confirm(checklist, "delete_checklist_confirm");
        assertFalse(detail.isFinishing());
        // After the delete, the detail is on top again, and the saved list must still hold a
        // single Steps even though that name was saved twice.
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.layout_stack) instanceof TodoDetailFragment2);
        assertEquals("a taken name is saved once", 1,
                seeExisting(detail, openChecklist(detail)).getAdapter().getItemCount());
    }
}
