package com.belrazo.binder.ui.flow.transaction;

import static com.belrazo.mepsdk.internal.landing.HomeSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.sun.net.httpserver.HttpServer;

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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * F10 from the app: the chat's active-transaction bar opens the binder's transactions, a tap opens
 * the transaction's detail, and the assignee's step button posts the action to the transaction's
 * callback (the integration's server, here a local one).
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionStepTest {
    @Rule
    public HomeSession session = new HomeSession();

    private HttpServer integration;
    private final BlockingQueue<String> posted = new ArrayBlockingQueue<>(4);

    @Before
    public void start() throws Exception {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
        integration = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        integration.createContext("/callback", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            posted.add(body.toString("UTF-8"));
            byte[] answer = "{\"message\":\"received\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        integration.start();
    }

    @After
    public void stop() {
        integration.stop(0);
        BinderAppManager.getInstance().cleanup(true);
    }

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
        String callback = "http://127.0.0.1:" + integration.getAddress().getPort() + "/callback";
        String transaction = MxBinderSdkCoreWrapper.addTransaction(chat.getBoardId(),
                new JSONObject().put("title", "Car loan").put("callback_url", callback).put("step_timeout", 5000),
                new JSONObject().put("assignee_user", "user-1").put("order_number", "1").put("actions",
                        "[{\"id\":\"approve\",\"text\":\"Approve\",\"primary\":true},"
                                + "{\"id\":\"decline\",\"text\":\"Decline\",\"primary\":false}]"));
        ChatFragment chatTab = ChatScreen.chatTab(ChatScreen.open(chat));
        assertEquals(View.VISIBLE, chatTab.getView().findViewById(R.id.transaction_holder).getVisibility());
        ChatScreen.tap(chatTab, R.id.transaction_holder);

        MXStackActivity list = started(TransactionListFragment.class);
        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();

        MXStackActivity detail = started(TransactionDetailFragment.class);
        ((TextView) detail.findViewById(R.id.et_msg_input)).setText("Looks good");
        detail.findViewById(R.id.btn_send).performClick();
        idle();
        assertNotNull("the comment shows in the transaction's thread", withText(detail.getWindow().getDecorView(), "Looks good"));
        View approve = withText(detail.getWindow().getDecorView(), "Approve");
        assertNotNull("the assignee's step shows its buttons", approve);
        approve.performClick();
        idle();
        String body = posted.poll(5, TimeUnit.SECONDS);
        assertNotNull("the action reaches the callback", body);
        JSONObject action = new JSONObject(body);
        assertEquals(chat.getBoardId(), action.getString("binder_id"));
        assertEquals("approve", action.getString("button_id"));
        assertEquals("1", action.getString("step_id"));
        idle();
        assertEquals("the step is marked processing", 10,
                WorkflowTask.create(chat.getBoardId(), transaction).getSteps().get(0).getStatus());
    }
}
