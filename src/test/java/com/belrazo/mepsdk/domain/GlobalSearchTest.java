package com.belrazo.mepsdk.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * C16: global search opened with OpenGlobalSearch, scoped to a chat; a file hit opens its chat at
 * the feed and then the file, once the chat says it is open; a hit whose feed is gone says so.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {
    @Rule
    public HomeSession session = new HomeSession();

    private ActionPayload opened;
    private UserBinder chat;

    @Subscribe
    public void onPayload(ActionPayload payload) {
        opened = payload;
    }

    @Before
    public void chat() {
        BinderAppManager manager = BinderAppManager.getInstance();
        manager.setApplication(RuntimeEnvironment.getApplication());
        manager.setBizServerFactory(new SDKBizServerFactory(RuntimeEnvironment.getApplication().getString(R.string.moxo_base_domain)));
        manager.initialize();
        session.signIn("alice@example.com", "alice-pass");
        final UserBinder[] created = new UserBinder[1];
        new BinderInteractorImpl().createBinder("Launch", new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                created[0] = result;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        HomeSession.idle();
        chat = created[0];
    }

    private OpenGlobalSearch.GlobalSearchActivity search(UserBinder scope) {
        new OpenGlobalSearch(RuntimeEnvironment.getApplication(), null).run(scope);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        OpenGlobalSearch.GlobalSearchActivity activity =
                Robolectric.buildActivity(OpenGlobalSearch.GlobalSearchActivity.class, intent).setup().get();
        HomeSession.idle();
        return activity;
    }

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    @Test
    public void aFileHitOpensItsChatAtTheFeedAndThenTheFile() {
        OpenGlobalSearch.GlobalSearchActivity activity = search(chat);
        BinderObjectVO scope = Parcels.unwrap(activity.getIntent().getParcelableExtra("entity"));
        assertEquals(chat.getBoardId(), scope.getObjectId());

        GlobalSearchControllerImpl controller = (GlobalSearchControllerImpl) ActionListenerManager.getInstance()
                .getObject(null, "GlobalSearchController");
        BinderFile file = new BinderFile();
        file.setObjectId(chat.getBoardId());
        file.setId("file-7");
        controller.getOpenFeedActionListener().onAction(null, new FeedData(new ChatImpl(chat), "3"));
        controller.getOpenBinderFileListener().onAction(null, file);
        Intent chatScreen = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chatScreen.getComponent().getClassName());

        new ChatControllerImpl(new ChatImpl(chat));
        EventBus.getDefault().register(this);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("action_open_binder_file"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        EventBus.getDefault().unregister(this);
        assertNotNull(opened);
        assertEquals(217, opened.getType());
        assertEquals(String.valueOf(file.getSequence()), opened.getTarget());
        assertEquals("file", opened.getExtras().getString("kind"));
        assertEquals(chat.getBoardId(), opened.getExtras().getString("binder_id"));
    }

    @Test
    public void aHitWhoseFeedIsGoneSaysSo() {
        OpenGlobalSearch.GlobalSearchActivity activity = search(null);
        assertNull(activity.getIntent().getParcelableExtra("entity"));
        GlobalSearchControllerImpl controller = (GlobalSearchControllerImpl) ActionListenerManager.getInstance()
                .getObject(null, "GlobalSearchController");
        controller.getOpenFeedActionListener().onAction(null, new FeedData(new ChatImpl(chat), "3"));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("action_feed_not_found"));
        HomeSession.idle();
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
