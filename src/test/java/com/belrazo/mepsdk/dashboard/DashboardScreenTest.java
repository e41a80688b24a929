package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * C2 on screen: the dashboard window shows the signed-in member's team (the client she works
 * with), and a tap on a team member opens their conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardScreenTest {
    private BackendWebServer server;
    private DashboardActivity dashboard;

    @Before
    public void openDashboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = BackendWebServer.start();
        MEPClient.initialize(app);
        MEPClient.setupDomain(server.getDomainUrl(), null);
        HomeSession.idle();
        MepClientInternal.linkWithEmail2("alice@example.com", "alice-pass", null, false, null);
        HomeSession.idle();
        dashboard = Robolectric.buildActivity(DashboardActivity.class, DashboardActivity.newIntent(app)).setup().get();
        HomeSession.idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theTeamShowsTheClientAndATapOpensHerConversation() {
        RecyclerView team = (RecyclerView) dashboard.findViewById(R.id.recyclerView_team_members);
        assertTrue(team.isShown());
        assertEquals(1, team.getChildCount());
        assertEquals("Carol", ((TextView) team.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

        team.getChildAt(0).performClick();
        Intent chat = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        UserBinderVO vo = Parcels.unwrap(chat.getBundleExtra("primary_fragment_args").getParcelable(UserBinderVO.NAME));
        assertEquals("board-3", vo.toUserBinder().getBoardId());
    }
}
