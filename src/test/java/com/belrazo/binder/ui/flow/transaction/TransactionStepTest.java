/*
 * Drives the transaction screens under Robolectric from a signed-in chat, with a local HttpServer
 * receiving step callbacks. Transactions are added through MxBinderSdkCoreWrapper, with one JSON
 * object for the transaction and one for each step. openTransaction then taps the chat's
 * transaction bar, picks a row by title and builds the detail activity from the started intent.
 * The server puts each posted body in posted and holds its reply until a permit is released on
 * answer, then always answers 500, so a test decides when a step's callback fails. The other tests
 * check which files a step must read, that the secondary action skips reading, and how steps that
 * share an order number are counted and named.
 */
package com.belrazo.binder.ui.flow.transaction;

import static com.belrazo.mepsdk.internal.landing.HomeSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.transaction.TransactionListFragment;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailFragment;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * F10 from the app: the chat's active-transaction bar opens the binder's transactions, a tap opens
 * a transaction's detail, and the assignee's step button posts that transaction's action to its
 * callback (the integration's server, here a local one), also for a transaction started in a chat that
 * has one while the user is signed in; when the callback fails (also at once, before the tap's slide
 * ends) the step's buttons come back, the spinner no longer drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionStepTest {
    /**
     * A fresh session for each test, applied around start so the sign-in there runs inside it.
     */
    @Rule
    public HomeSession session = new HomeSession();

    private HttpServer integration;
    /**
     * Holds at most four bodies; add throws IllegalStateException once four are waiting unread.
     */
    private final BlockingQueue<String> posted = new ArrayBlockingQueue<>(4);
    /**
     * Starts with zero permits, so each callback request blocks until the test releases one;
     * meanwhile the test can check the screen while the request is still in flight.
     */
    private final Semaphore answer = new Semaphore(0);

    @Before
    public void start() throws Exception {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
        integration = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Runs on the server's own thread, not the main looper. It reads the whole body, queues it
        // as UTF-8 text, waits for a permit, then replies 500 with -1, which sends no response
        // body.
        integration.createContext("/callback", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            posted.add(body.toString("UTF-8"));
            answer.acquireUninterruptibly();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        integration.start();
    }

    @After
    public void stop() {
        // Permits are released before the server stops, so any handler still blocked can reply and
        // finish.
        answer.release(4);
        integration.stop(0);
        BinderAppManager.getInstance().cleanup(true);
    }

    /**
     * Depth-first search for the first shown TextView whose text equals the string exactly. Hidden
     * views are skipped, so a null result tells a test that a button is gone or hidden.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Takes the next started intent, removing it from Robolectric's record, checks that the stack
     * activity will host the given fragment, and builds it through resume.
     */
    private static MXStackActivity started(Class<?> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getStringExtra("primary_fragment_clazz"));
        MXStackActivity stack = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        idle();
        return stack;
    }

    @Test
    public void theAssigneesStepButtonPostsTheActionToTheCallback() throws Exception {
        UserBinder chat = ChatScreen.chat("Loans", "hello");
        // The callback URL points at the port the local server was bound to.
        String callback = "http://127.0.0.1:" + integration.getAddress().getPort() + "/callback";
        String transaction = null;
        ChatFragment chatTab = null;
        // The two transactions are added in turn. After the first, the chat tab is opened and that
        // transaction viewed, so the second is added while the chat is on screen; transaction ends
        // up holding the id returned for Home loan.
        for (String title : new String[]{"Car loan", "Home loan"}) {
            transaction = MxBinderSdkCoreWrapper.addTransaction(chat.getBoardId(),
                    new JSONObject().put("title", title).put("callback_url", callback).put("step_timeout", 5000),
                    new JSONObject().put("assignee_user", "user-1").put("order_number", "1").put("actions",
                            "[{\"id\":\"approve\",\"text\":\"Approve\",\"primary\":true},"
                                    + "{\"id\":\"decline\",\"text\":\"Decline\",\"primary\":false}]"));
            idle();
            if (chatTab == null) {
                // the first one looked at: the second starts in a chat that has one, the user signed in
                chatTab = ChatScreen.chatTab(ChatScreen.open(chat));
                assertEquals(View.VISIBLE, chatTab.getView().findViewById(R.id.transaction_holder).getVisibility());
                openTransaction(chatTab, title, 1);
            }
        }
        // Both transactions now list, so the count is 2.
        MXStackActivity detail = openTransaction(chatTab, "Home loan", 2);
        ((TextView) detail.findViewById(R.id.et_msg_input)).setText("Looks good");
        detail.findViewById(R.id.btn_send).performClick();
        idle();
        assertNotNull("the comment shows in the transaction's thread", withText(detail.getWindow().getDecorView(), "Looks good"));
        View approve = withText(detail.getWindow().getDecorView(), "Approve");
        assertNotNull("the assignee's step shows its buttons", approve);
        approve.performClick();
        idle();
        // Waits up to five seconds of real time, because the post is received on the server's
        // thread.
        String body = posted.poll(5, TimeUnit.SECONDS);
        assertNotNull("the action reaches the callback", body);
        JSONObject action = new JSONObject(body);
        assertEquals(chat.getBoardId(), action.getString("binder_id"));
        assertEquals("approve", action.getString("button_id"));
        assertEquals("1", action.getString("step_id"));
        // transaction_id must equal, as a string, the sequence of the task built from the board id
        // and the returned transaction id.
        assertEquals(String.valueOf(WorkflowTask.create(chat.getBoardId(), transaction).getSequence()),
                action.getString("transaction_id"));
        // One second of looper time lets the tap's animation run out before checking that the
        // buttons are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("the step waits for the callback's answer", withText(detail.getWindow().getDecorView(), "Approve"));
        View spinner = detail.findViewById(R.id.processingView);
        // A height above zero shows the spinner was laid out, not just flagged visible.
        assertTrue("the step's spinner shows in their place", spinner.isShown() && spinner.getHeight() > 0);
        answer.release();
        // After one permit the server answers 500. The loop polls up to 50 times at 100 ms, about
        // five seconds of real time, and idles the main looper each round so the failure is
        // handled; it stops as soon as Approve shows again.
        for (int i = 0; i < 50 && withText(detail.getWindow().getDecorView(), "Approve") == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertNotNull("a failed step shows its buttons again", withText(detail.getWindow().getDecorView(), "Approve"));
        spinner = detail.findViewById(R.id.processingView);
        assertTrue("the spinner is no longer drawn between them", !spinner.isShown() && spinner.getAnimation() == null);

        // refused at once, before the tap's slide has ended: the buttons stay when it ends
        answer.release(4);
        withText(detail.getWindow().getDecorView(), "Approve").performClick();
        idle();
        assertNotNull(posted.poll(5, TimeUnit.SECONDS));
        for (int i = 0; i < 50 && withText(detail.getWindow().getDecorView(), "Approve") == null; i++) {
            Thread.sleep(100);
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull("the refused step keeps its buttons", withText(detail.getWindow().getDecorView(), "Approve"));
    }

    /** The chat's transaction bar tapped, the binder's transactions (this many), the one with this title tapped. */
    private static MXStackActivity openTransaction(ChatFragment chatTab, String title, int count) {
        // Every row whose title matches is clicked, with i used as both position and id; the
        // assertion first checks that the list holds exactly count transactions.
        ChatScreen.tap(chatTab, R.id.transaction_holder);
        ListView rows = started(TransactionListFragment.class).findViewById(android.R.id.list);
        assertEquals(count, rows.getAdapter().getCount());
        for (int i = 0; i < count; i++) {
            if (title.equals(((WorkflowTask) rows.getAdapter().getItem(i)).getTitle())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        idle();
        return started(TransactionDetailFragment.class);
    }

    /** A transaction whose step 1 must read Terms and Rules (step 2 Prices), opened from the chat's transaction bar. */
    private static MXStackActivity stepWithMandatoryReads(UserBinder chat) throws Exception {
        // The numbers 7, 8 and 9 passed with the files are the ids used in
        // mandatory_read_attachments: 7 and 9 are tied to step 1 and 8 to step 2. The returned
        // references go into transaction_references.
        String terms = MxBinderSdkCoreWrapper.addTransactionFile(chat.getBoardId(), "Terms.pdf", 7);
        String prices = MxBinderSdkCoreWrapper.addTransactionFile(chat.getBoardId(), "Prices.pdf", 8);
        String rules = MxBinderSdkCoreWrapper.addTransactionFile(chat.getBoardId(), "Rules.pdf", 9);
        JSONObject mustRead = new JSONObject().put("mandatory_read_attachments", new JSONArray()
                .put(new JSONObject().put("id", 7).put("steps", new JSONArray().put(1)))
                .put(new JSONObject().put("id", 8).put("steps", new JSONArray().put(2)))
                .put(new JSONObject().put("id", 9).put("steps", new JSONArray().put(1))));
        String actions = "[{\"id\":\"approve\",\"text\":\"Approve\",\"primary\":true},"
                + "{\"id\":\"decline\",\"text\":\"Decline\",\"primary\":false}]";
        // Two steps, both assigned to user-1 and both with Approve and Decline, in orders 1 and 2.
        MxBinderSdkCoreWrapper.addTransaction(chat.getBoardId(), new JSONObject().put("title", "Lease")
                        .put("custom_data", mustRead.toString()).put("transaction_references", new JSONArray().put(terms).put(prices).put(rules)),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "1").put("actions", actions),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "2").put("actions", actions));
        return openTransaction(ChatScreen.chatTab(ChatScreen.open(chat)), "Lease", 1);
    }

    @Test
    public void aMandoryReadOpenedFromTheStepEnablesSubmit() throws Exception {
        MXStackActivity detail = stepWithMandatoryReads(ChatScreen.chat("Contracts", "hello"));
        // Tapping the primary action on step 1 is expected to open the attachments screen instead
        // of posting.
        withText(detail.getWindow().getDecorView(), "Approve").performClick();
        idle();

        MXStackActivity review = started(TransactionAttachmentsFragment.class);
        assertEquals("Attachments", review.getSupportActionBar().getTitle().toString());
        // Laid out at 480 by 800 so the RecyclerView has row views to click.
        View root = review.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView reads = review.findViewById(R.id.recyclerView);
        assertEquals("only the step's own reads (Terms, Rules)", 2, reads.getAdapter().getItemCount());
        assertFalse(review.findViewById(R.id.btn_submit).isEnabled());
        // Rows are clicked in the order 0, 0, 1, and Submit is checked before each click, so
        // opening the first file twice must not count as two reads. Each click starts
        // PagerActivity, which is built and run to resume before the next click.
        for (int row : new int[] {0, 0, 1}) {
            assertFalse("a file read twice counts once", review.findViewById(R.id.btn_submit).isEnabled());
            reads.getChildAt(row).performClick();
            idle();
            Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(PagerActivity.class.getName(), page.getComponent().getClassName());
            Robolectric.buildActivity(PagerActivity.class, page).setup();
            idle();
        }
        assertTrue("both files read, Submit is enabled", review.findViewById(R.id.btn_submit).isEnabled());
    }

    @Test
    public void theStepsSecondaryActionNeedsNoReading() throws Exception {
        MXStackActivity detail = stepWithMandatoryReads(ChatScreen.chat("Contracts", "hello"));
        // Decline is the non-primary action on the same step, with the same files to read.
        withText(detail.getWindow().getDecorView(), "Decline").performClick();
        idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Passes when nothing was started, or when the started screen hosts some other fragment.
        assertTrue("no reading asked", next == null
                || !TransactionAttachmentsFragment.class.getName().equals(next.getStringExtra("primary_fragment_clazz")));
    }

    @Test
    public void aSingleGroupsProgressCountsItsSteps() throws Exception {
        UserBinder chat = ChatScreen.chat("Deeds", "hello");
        String actions = "[{\"id\":\"approve\",\"text\":\"Approve\",\"primary\":true}]";
        // Both steps share order number 1, so they form one group. The first is given status 20
        // and the second no status, and the progress must read 1 out of 2, counting both steps of
        // that group.
        MxBinderSdkCoreWrapper.addTransaction(chat.getBoardId(), new JSONObject().put("title", "Deed")
                        .put("card", new JSONObject().put("title", "Deed of sale")),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "1").put("status", 20)
                        .put("actions", actions),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "1").put("actions", actions));
        MXStackActivity detail = openTransaction(ChatScreen.chatTab(ChatScreen.open(chat)), "Deed", 1);
        assertEquals("1 out of 2", ((TextView) detail.findViewById(R.id.progress_count)).getText().toString());
    }

    @Test
    public void aStepGroupBesideAnEmptyFilterShowsItsName() throws Exception {
        UserBinder chat = ChatScreen.chat("Reviews", "hello");
        // The filter is an empty object, and steps_groups gives order 1 the name Reviewers. Order
        // 1 holds two steps, for user-1 and user-2, and order 2 holds one; the group's name must
        // still show beside the empty filter.
        JSONObject groups = new JSONObject().put("filter", new JSONObject()).put("steps_groups",
                new JSONArray().put(new JSONObject().put("order_number", 1).put("group_name", "Reviewers")));
        MxBinderSdkCoreWrapper.addTransaction(chat.getBoardId(), new JSONObject().put("title", "Audit")
                        .put("card", "{}").put("custom_data", groups.toString()),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "1"),
                new JSONObject().put("assignee_user", "user-2").put("order_number", "1"),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "2"));
        MXStackActivity detail = openTransaction(ChatScreen.chatTab(ChatScreen.open(chat)), "Audit", 1);
        assertNotNull(withText(detail.getWindow().getDecorView(), "Reviewers"));
    }
}
