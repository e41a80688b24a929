/*
 * Checks which of a binder's transactions TransactionListPresenterImpl hands to its view. The test
 * signs Alice in, creates a binder and seeds three transactions with statuses 10, 30 and 40
 * through MxBinderSdkCoreWrapper. It then initializes the presenter with the board id and attaches
 * a recording view. Finally it idles the main looper and reads the titles that setListItems
 * received.
 */
package com.belrazo.binder.transaction;

import static com.belrazo.binder.transaction.ChatSessionRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * F12: the transaction list of a binder shows its open transactions (in progress or done), not the
 * canceled or expired ones.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionListTest {
    @Rule
    public ChatSessionRule session = new ChatSessionRule();

    /**
     * Keeps a copy of the last list given to setListItems, so later changes to the presenter's
     * list cannot alter what the test reads. Every other callback is ignored.
     */
    private static class ListView implements TransactionListView {
        List<WorkflowTask> items;

        @Override
        public void setListItems(List<WorkflowTask> list) {
            items = new ArrayList<>(list);
        }

        @Override
        public void addItems(List<WorkflowTask> list) {
        }

        @Override
        public void refreshItems(List<WorkflowTask> list) {
        }

        @Override
        public void removeItems(List<WorkflowTask> list) {
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void showError(String message) {
        }
    }

    @Test
    public void listShowsOpenTransactionsOnly() throws Exception {
        ChatSessionRule.signIn("alice@example.com", "alice-pass");
        String boardId = ChatSessionRule.createBinder("Loans").getBoardId();
        // Only the first transaction gets a second JSON object, carrying an assignee and an order
        // number. The other two pass the transaction object alone.
        MxBinderSdkCoreWrapper.addTransaction(boardId, new JSONObject().put("title", "Car loan").put("status", 10),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "1"));
        MxBinderSdkCoreWrapper.addTransaction(boardId, new JSONObject().put("title", "Signed lease").put("status", 30));
        MxBinderSdkCoreWrapper.addTransaction(boardId, new JSONObject().put("title", "Withdrawn").put("status", 40));

        TransactionListPresenterImpl presenter = new TransactionListPresenterImpl();
        // The board id is set by initialize before the view is attached, and nothing is read until
        // idle() has run the queued work.
        presenter.initialize(boardId);
        ListView view = new ListView();
        presenter.attachView(view);
        idle();

        // items stays null unless setListItems was called, so this fails if no list reached the
        // view.
        assertNotNull(view.items);
        List<String> titles = new ArrayList<>();
        for (WorkflowTask task : view.items) {
            titles.add(task.getTitle());
        }
        // Exactly two titles must remain: the entries with status 10 and 30 are listed, and the
        // one with status 40 is left out.
        assertEquals(2, titles.size());
        assertEquals(true, titles.contains("Car loan"));
        assertEquals(true, titles.contains("Signed lease"));
        presenter.cleanup();
    }
}
