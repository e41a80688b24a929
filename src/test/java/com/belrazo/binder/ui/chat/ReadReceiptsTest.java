/*
 * Checks under Robolectric that a message's read receipts screen lists a member who opened the
 * chat between the "Read by" and "Unread" headings. The test runs three sessions in order: alice
 * creates the chat, posts and invites Bob; Bob signs in and opens it, which marks the message
 * read; alice signs back in and opens the message's Info. switchUser logs out and idles before
 * signing in, so each step runs as that user.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * E11: a message's Info (its long-press menu) shows its read receipts: a member who opened the
 * conversation after it was sent is listed under "Read by".
 */
@RunWith(RobolectricTestRunner.class)
public class ReadReceiptsTest {
    @Rule
    public HomeSession session = new HomeSession();

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    /**
     * The idle between logout and signIn lets the logout's posted work finish before the next user
     * signs in.
     */
    private void switchUser(String email, String password) {
        SessionManager.getInstance().logout(null, null);
        HomeSession.idle();
        session.signIn(email, password);
    }

    /**
     * Collects only the texts of heading and name views, depth-first in layout order, so list
     * indexes follow on-screen order; views with these ids are cast to TextView.
     */
    private static void texts(View view, List<String> out) {
        if (view.getId() == R.id.read_receipts_header_name || view.getId() == R.id.read_receipts_name) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void aMessagesInfoListsTheMemberWhoReadIt() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
        UserBinder chat = ChatScreen.chat("Project", "Please review");
        ChatScreen.inviteBob(chat);

        switchUser("bob@example.com", "bob-pass");
        // Bob's fetched binder is added to this list by the into callback and read as element 0
        // after the idle.
        List<Object> bobs = HomeSession.results();
        new BinderInteractorImpl().fetchBinder(chat.getBoardId(), HomeSession.<UserBinder>into(bobs));
        HomeSession.idle();
        ChatScreen.open((UserBinder) bobs.get(0));

        switchUser("alice@example.com", "alice-pass");
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));
        ChatScreen.pick(timeline, "Please review", "Info");
        Intent info = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReadReceiptsFragment.class.getName(), info.getStringExtra("primary_fragment_clazz"));
        // The cast gives buildActivity a Class<Activity>; the Intent is the one Info started.
        @SuppressWarnings("unchecked")
        Activity receipts = Robolectric.buildActivity((Class<Activity>) ActivityNavigator.getActivityClass(8), info)
                .setup().get();
        HomeSession.idle();
        View root = receipts.getWindow().getDecorView();
        // Lays out the window at 480 by 4000 px so the list creates its rows; the tall height
        // leaves room for every heading and name.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        List<String> shown = new ArrayList<>();
        texts(root, shown);
        int bob = shown.indexOf("Bob Builder");
        // A missing name gives index -1, which cannot be greater than the index of a "Read by"
        // heading that is present.
        assertTrue(shown.toString(), bob > shown.indexOf("Read by") && bob < shown.indexOf("Unread"));
    }
}
