package com.belrazo.binder.ui.flow.transaction;

import static com.belrazo.binder.transaction.ChatSessionRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.transaction.ChatSessionRule;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * F11: before acting on a step, the assignee reviews the attachments the transaction makes
 * mandatory reading for that step (and only those); TransactionStepTest reads one from the step.
 */
@RunWith(RobolectricTestRunner.class)
public class MandatoryReadTest {
    @Rule
    public ChatSessionRule session = new ChatSessionRule();

    private static class ReviewView implements TransactionAttachmentsView {
        List<WorkflowTask.MandatoryRead> shown;

        @Override
        public void onAttachmentReviewed(MandatoryReadAttachmentVO attachmentVO) {
        }

        @Override
        public void showAttachments(List<WorkflowTask.MandatoryRead> list) {
            shown = list;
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

    private static String actions() {
        return "[{\"id\":\"approve\",\"text\":\"Approve\",\"primary\":true},{\"id\":\"decline\",\"text\":\"Decline\",\"primary\":false}]";
    }

    @Test
    public void stepShowsItsMandoryReads() throws Exception {
        ChatSessionRule.signIn("alice@example.com", "alice-pass");
        String boardId = ChatSessionRule.createBinder("Contracts").getBoardId();
        String terms = MxBinderSdkCoreWrapper.addTransactionFile(boardId, "Terms.pdf", 7);
        String prices = MxBinderSdkCoreWrapper.addTransactionFile(boardId, "Prices.pdf", 8);
        // Terms must be read at step 1, Prices at step 2 only.
        JSONObject customData = new JSONObject().put("mandatory_read_attachments", new JSONArray()
                .put(new JSONObject().put("id", 7).put("steps", new JSONArray().put(1)))
                .put(new JSONObject().put("id", 8).put("steps", new JSONArray().put(2))));
        String transactionId = MxBinderSdkCoreWrapper.addTransaction(boardId, new JSONObject()
                        .put("title", "Lease").put("custom_data", customData.toString())
                        .put("transaction_references", new JSONArray().put(terms).put(prices)),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "1").put("actions", actions()),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "2").put("actions", actions()));

        WorkflowTask transaction = WorkflowTask.create(boardId, transactionId);
        WorkflowTask.TaskStep first = transaction.getSteps().get(0);
        TransactionAttachmentsPresenter presenter = new TransactionAttachmentsPresenter();
        presenter.initialize(transaction);
        presenter.selectStep(first.getId(), "approve");
        ReviewView view = new ReviewView();
        presenter.attachView(view);
        idle();

        assertEquals(1, view.shown.size());
        assertEquals(7, view.shown.get(0).attachment.getSequence());

        presenter.cleanup();
    }

    @Test
    public void secondaryActionNeedsNoReading() throws Exception {
        ChatSessionRule.signIn("alice@example.com", "alice-pass");
        String boardId = ChatSessionRule.createBinder("Contracts").getBoardId();
        String terms = MxBinderSdkCoreWrapper.addTransactionFile(boardId, "Terms.pdf", 7);
        JSONObject customData = new JSONObject().put("mandatory_read_attachments", new JSONArray()
                .put(new JSONObject().put("id", 7)));
        String transactionId = MxBinderSdkCoreWrapper.addTransaction(boardId, new JSONObject()
                        .put("custom_data", customData.toString()).put("transaction_references", new JSONArray().put(terms)),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "1").put("actions", actions()));

        WorkflowTask transaction = WorkflowTask.create(boardId, transactionId);
        WorkflowTask.TaskStep step = transaction.getSteps().get(0);
        TransactionAttachmentsPresenter presenter = new TransactionAttachmentsPresenter();
        presenter.initialize(transaction);
        presenter.selectStep(step.getId(), "decline");
        ReviewView view = new ReviewView();
        presenter.attachView(view);
        assertTrue(view.shown.isEmpty());
        presenter.cleanup();
    }
}
