package com.belrazo.binder.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.sdk.common.SDKBizServerFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * I3: the add-file menu as a chat shows it (FileImportFragment, REQUEST_FROM CHAT, with the chat's
 * binder): it lists the entries the org and the binder allow, and a tapped entry is announced on
 * the event bus and handed to the chat with its entry id.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFileMenuTest {
    @Rule
    public HomeSession session = new HomeSession();

    private final List<ActionPayload> posted = new ArrayList<>();
    private final List<Integer> clicked = new ArrayList<>();

    @Subscribe
    public void onPayload(ActionPayload payload) {
        posted.add(payload);
    }

    @Before
    public void start() {
        BinderAppManager manager = BinderAppManager.getInstance();
        manager.setApplication(RuntimeEnvironment.getApplication());
        manager.setBizServerFactory(new SDKBizServerFactory(
                RuntimeEnvironment.getApplication().getString(com.belrazo.mepsdk.R.string.moxo_base_domain)));
        manager.initialize();
        session.signIn("alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BinderAppManager.getInstance().cleanup(true);
    }

    @Test
    public void aTappedEntryReachesTheChatWithItsId() {
        List<Object> created = HomeSession.results();
        new BinderInteractorImpl().createBinder("Launch", HomeSession.<UserBinder>into(created));
        HomeSession.idle();
        UserBinder chat = (UserBinder) created.get(0);

        FileImportFragment menu = FileImportFragment.newInstance(new FileImportFragment.Callback() {
            @Override
            public void onEntryClicked(View.OnClickListener listener, int requestId, View view, Bundle args) {
                clicked.add(requestId);
            }

            @Override
            public void setExpanded(boolean visibility) {
            }
        }, chat.getBoardId(), false);
        menu.getArguments().putString("REQUEST_FROM", "CHAT");
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, menu).commitNow();
        HomeSession.idle();

        RecyclerView entries = activity.findViewById(R.id.add_file_recyclerView);
        entries.measure(0, 0);
        entries.layout(0, 0, 20000, 800);
        View location = null;
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < entries.getChildCount(); i++) {
            CharSequence label = ((TextView) entries.getChildAt(i).findViewById(R.id.text)).getText();
            labels.append(label).append('|');
            if (RuntimeEnvironment.getApplication().getString(R.string.Location).contentEquals(label)) {
                location = entries.getChildAt(i);
            }
        }
        assertNotNull(labels.toString(), location);

        EventBus.getDefault().register(this);
        location.performClick();
        assertEquals(1, posted.size());
        assertEquals(120, posted.get(0).getType());
        assertEquals(chat.getBoardId(), posted.get(0).getExtras().getString("current_binder_id"));
        assertEquals(1, clicked.size());
        assertEquals(Integer.valueOf(110), clicked.get(0));
    }
}
