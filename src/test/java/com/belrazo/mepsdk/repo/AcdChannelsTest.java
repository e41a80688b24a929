package com.belrazo.mepsdk.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.mepsdk.HostApp;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.AcdListFragment;
import com.belrazo.mepsdk.domain.OpenChat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * D12: the org's live chat (ACD) channels, as the dashboard's channel list shows them through
 * ACDChannelRepo; a client's tap starts the live chat in the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class AcdChannelsTest {
    @Rule
    public HostApp host = new HostApp();

    private static RecyclerView channelList() {
        ActivityController<MXStackActivity> screen = MeetScreens.openStack(AcdListFragment.class, null);
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.dashboard_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void theChannelListShowsTheOrgsChannelsAndATapStartsALiveChat() {
        host.link("carol@example.com", "carol-pass");
        RecyclerView list = channelList();
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Live support", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        row.performClick();
        HostApp.idle();
        Intent chat = HostApp.nextStarted();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test
    public void anInternalUsersTapOpensNoLiveChat() {
        host.link("alice@example.com", "alice-pass");
        RecyclerView list = channelList();
        assertEquals(1, list.getAdapter().getItemCount());
        list.getLayoutManager().findViewByPosition(0).performClick();
        HostApp.idle();
        assertNull(HostApp.nextStarted());
    }
}
