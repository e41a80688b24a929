package com.belrazo.mepsdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.belrazo.binder.core.share.ShareIntentHandler;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.ApiClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * D13: text shared into the app goes to the chat the user picks (it is posted there as a message)
 * and the picker hands the chat back for the host to open; other intents are not shares.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToChatTest {
    @Rule
    public HomeSession session = new HomeSession();

    private UserBinder chat;

    @Before
    public void signInWithAChat() {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        session.signIn("alice@example.com", "alice-pass");
        List<Object> created = HomeSession.results();
        new BinderInteractorImpl().createBinder("Project X", HomeSession.<UserBinder>into(created));
        HomeSession.idle();
        chat = (UserBinder) created.get(0);
    }

    @Test
    public void sharedTextIsPostedToThePickedChatWhichComesBack() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "See the draft");
        assertTrue(ShareIntentHandler.handle(host, 9, share));
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(SelectChatActivity.class.getName(), picker.getComponent().getClassName());

        ActivityController<SelectChatActivity> controller = Robolectric.buildActivity(SelectChatActivity.class, picker).setup();
        HomeSession.idle();
        SelectChatActivity activity = controller.get();
        ListView list = activity.findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (chat.getBoardId().equals(((UserBinder) list.getAdapter().getItem(i)).getBoardId())) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        list.performItemClick(null, row, row);
        activity.findViewById(R.id.btn_send).performClick();
        HomeSession.idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        UserBinderVO opened = Parcels.unwrap(shadowOf(activity).getResultIntent().getParcelableExtra("extra_open_in_binder"));
        assertEquals(chat.getBoardId(), opened.toUserBinder().getBoardId());
        assertTrue(messagesOf(chat.getBoardId()).contains("See the draft"));
    }

    @Test
    public void anIntentWithoutContentIsNotAShare() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(ShareIntentHandler.handle(host, 9, new Intent(Intent.ACTION_MAIN)));
        assertFalse(ShareIntentHandler.handle(host, 9, new Intent(Intent.ACTION_SEND)));
    }

    /** The texts of the board's comments, as the stand-in keeps them. */
    private static List<String> messagesOf(String boardId) {
        ApiClient client = SessionManager.getApiClient();
        List<String> texts = new ArrayList<>();
        for (String feed : client.getStringList(boardId, "", "feeds")) {
            String comment = client.getStringValue(boardId, feed, "board_comment");
            texts.add(client.getStringValue(boardId, comment == null ? feed : comment, "text"));
        }
        assertNotNull(texts);
        return texts;
    }
}
