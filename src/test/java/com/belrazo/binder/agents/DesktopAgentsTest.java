package com.belrazo.binder.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.agent.AgentActivity;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
 * I6: the desktop agents screen (AgentActivity over AgentListPresenterImpl and AgentInteractorImpl)
 * lists the user's agents, follows agents coming online and going offline, and hands on the file
 * picked in an agent's folder (event 183) to the screen that opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopAgentsTest {
    @Rule
    public HomeSession session = new HomeSession();

    private final List<ActionPayload> posted = new ArrayList<>();

    @Subscribe
    public void onPayload(ActionPayload payload) {
        posted.add(payload);
    }

    @After
    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(null, position, 0);
        HomeSession.idle();
    }

    @Test
    public void agentsComeAndGoAndAFilePickedOnOneIsHandedOn() throws Exception {
        session.signIn("alice@example.com", "alice-pass");
        String home = MxBinderSdkCoreWrapper.agentConnects("Home PC", "notes.txt");
        UiUtils.startFragment(RuntimeEnvironment.getApplication(), MXStackActivity.class, AgentActivity.class.getName(), null);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        HomeSession.idle();
        ListView list = listIn(screen.getWindow().getDecorView());
        String online = " (" + screen.getString(R.string.Presence_Available) + ")";
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Home PC" + online, list.getAdapter().getItem(0));

        String office = MxBinderSdkCoreWrapper.agentConnects("Office PC", "budget.xlsx");
        HomeSession.idle();
        assertEquals("an agent coming online is added", 2, list.getAdapter().getCount());
        MxBinderSdkCoreWrapper.agentLeaves(home);
        HomeSession.idle();
        assertEquals("an agent going offline is removed", 1, list.getAdapter().getCount());
        assertEquals("Office PC" + online, list.getAdapter().getItem(0));

        tap(list, 0);
        assertEquals("the agent's folder is listed", "budget.xlsx", list.getAdapter().getItem(0));
        EventBus.getDefault().register(this);
        tap(list, 0);
        assertEquals(1, posted.size());
        assertEquals(183, posted.get(0).getType());
        assertEquals(office, ((AgentDevice) posted.get(0).getTarget()).getId());
        assertEquals("budget.xlsx", ((FileEntry) posted.get(0).getData()).getName());
        assertTrue(screen.isFinishing());
    }
}
