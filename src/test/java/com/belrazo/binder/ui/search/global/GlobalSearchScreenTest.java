package com.belrazo.binder.ui.search.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.sdk.common.SDKBizServerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * F14: the global search screen as the app opens it (OpenGlobalSearch's activity): a submitted
 * query lists the matching messages of the user's conversations from the server's search, a
 * tapped hit opens its conversation at the message, and a conversation picked on the filter
 * screen (through the conversation picker) narrows the search to it.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchScreenTest {
    @Rule
    public HomeSession session = new HomeSession();

    private UserBinder launch;
    private UserBinder finance;

    @Before
    public void signIn() {
        BinderAppManager manager = BinderAppManager.getInstance();
        manager.setApplication(RuntimeEnvironment.getApplication());
        manager.setBizServerFactory(new SDKBizServerFactory(
                RuntimeEnvironment.getApplication().getString(com.belrazo.mepsdk.R.string.moxo_base_domain)));
        manager.initialize();
        session.signIn("alice@example.com", "alice-pass");
        launch = chat("Launch", "The quarterly Budget draft is ready", "Lunch at noon");
        finance = chat("Finance", "Budget review on Friday");
    }

    private static UserBinder chat(String name, String... texts) {
        List<Object> created = HomeSession.results();
        new BinderInteractorImpl().createBinder(name, HomeSession.<UserBinder>into(created));
        HomeSession.idle();
        MemberRequestInteractorImpl messages = new MemberRequestInteractorImpl();
        messages.addBinderListener(new Board(((UserBinder) created.get(0)).getBoardId()), null);
        for (String text : texts) {
            messages.addMembers(text, null, null, null);
        }
        HomeSession.idle();
        return (UserBinder) created.get(0);
    }

    /** The list as the screen lays it out on a phone. */
    private static RecyclerView laidOut(Activity activity, int id) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return activity.findViewById(id);
    }

    private static OpenGlobalSearch.GlobalSearchActivity search(String query) {
        OpenGlobalSearch.GlobalSearchActivity activity = Robolectric.buildActivity(
                OpenGlobalSearch.GlobalSearchActivity.class,
                OpenGlobalSearch.GlobalSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        HomeSession.idle();
        find(activity.findViewById(R.id.global_search_toolbar), SearchView.class).setQuery(query, true);
        HomeSession.idle();
        return activity;
    }

    /** The activity a screen started for a result, set up; the request (its code) is kept for the answer. */
    private static MXStackActivity started(Activity starter, ShadowActivity.IntentForResult[] request) {
        request[0] = Shadows.shadowOf(starter).getNextStartedActivityForResult();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, request[0].intent).setup().get();
        HomeSession.idle();
        return screen;
    }

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aSubmittedQueryListsTheMatchingMessageAndATapOpensItsChatThere() {
        OpenGlobalSearch.GlobalSearchActivity activity = search("quarterly");

        RecyclerView results = laidOut(activity, R.id.search_result_recyclerview);
        // the filter header, then the one message that holds the word
        assertEquals(2, results.getAdapter().getItemCount());
        View hit = results.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(((TextView) hit.findViewById(R.id.tv_content)).getText().toString().contains("Budget"));

        hit.performClick();
        HomeSession.idle();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), opened.getComponent().getClassName());
        // the chat's first message, after its creation feed
        assertEquals(2L, opened.getBundleExtra("primary_fragment_args").getLong("feed_sequence"));
    }

    @Test
    public void aConversationPickedOnTheFilterScreenNarrowsTheSearch() {
        OpenGlobalSearch.GlobalSearchActivity activity = search("budget");
        assertEquals(3, laidOut(activity, R.id.search_result_recyclerview).getAdapter().getItemCount());

        laidOut(activity, R.id.search_result_recyclerview).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_filter).performClick();
        ShadowActivity.IntentForResult[] filterRequest = new ShadowActivity.IntentForResult[1];
        MXStackActivity filters = started(activity, filterRequest);
        filters.findViewById(R.id.layout_shared_in).performClick();
        ShadowActivity.IntentForResult[] pickRequest = new ShadowActivity.IntentForResult[1];
        MXStackActivity picker = started(filters, pickRequest);

        // the conversation list (the strip of picked ones above it holds a list of the same id)
        RecyclerView channels = ((View) picker.findViewById(R.id.no_data_view).getParent()).findViewById(R.id.recyclerView);
        channels.measure(0, 0);
        channels.layout(0, 0, 480, 20000);
        for (int i = 0; i < channels.getChildCount(); i++) {
            View row = channels.getChildAt(i);
            if ("Finance".contentEquals(((TextView) row.findViewById(R.id.tv_title)).getText())) {
                row.performClick();
                break;
            }
        }
        picker.findViewById(R.id.action_view_add).performClick();
        assertTrue(picker.isFinishing());
        Shadows.shadowOf(filters).callOnActivityResult(pickRequest[0].requestCode, Activity.RESULT_OK,
                Shadows.shadowOf(picker).getResultIntent());
        assertEquals("Finance", ((TextView) filters.findViewById(R.id.tv_shared_in)).getText().toString());

        filters.findViewById(R.id.btn_apply).performClick();
        Shadows.shadowOf(activity).callOnActivityResult(filterRequest[0].requestCode, Activity.RESULT_OK,
                Shadows.shadowOf(filters).getResultIntent());
        HomeSession.idle();
        RecyclerView results = laidOut(activity, R.id.search_result_recyclerview);
        assertEquals(2, results.getAdapter().getItemCount());
        assertTrue(((TextView) results.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_content))
                .getText().toString().contains("review"));
    }
}
