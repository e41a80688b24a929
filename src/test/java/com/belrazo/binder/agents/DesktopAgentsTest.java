/*
 * A rule signs in a paid account before the test. The test connects two agents through the SDK
 * wrapper, opens the agents screen from a chat's add menu, finds its list by walking the view
 * tree, disconnects one agent and expects the list to shrink, then picks a file in the other agent
 * and checks the chat shows it.
 */
package com.belrazo.binder.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * I6 on the phone stand-in: in a chat, the add menu's Desktop Agents entry opens the desktop agents
 * screen (AgentActivity), which lists the user's agents and follows one going offline; a file
 * picked in an agent's folder lands in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopAgentsTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    /**
     * Depth-first search returning the first ListView found, or null when the tree has none; the
     * loop condition stops at once for views that are not groups.
     */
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

    @Test
    public void theAgentsScreenOpensFromTheChatAndAPickedFileGoesBack() throws Exception {
        Device device = home.device;
        // Only the first agent's handle is kept, since it is the one disconnected later.
        String homePc = MxBinderSdkCoreWrapper.agentConnects("Home PC", "notes.txt");
        MxBinderSdkCoreWrapper.agentConnects("Office PC", "budget.xlsx");

        home.addMenu("Carol Client");
        device.tap("Desktop Agents");
        // The screen text is the assertion message, so a failure shows what was on screen.
        assertTrue(device.screen(), device.top() instanceof MXStackActivity);
        ListView list = listIn(device.top().getWindow().getDecorView());
        assertEquals(device.screen(), 2, list.getAdapter().getCount());
        MxBinderSdkCoreWrapper.agentLeaves(homePc);
        device.clock(0);
        assertEquals("an agent going offline is removed", 1, list.getAdapter().getCount());

        // The row label is the agent name followed by the localized available-presence text in
        // parentheses, so it is built from the resource instead of hard-coded.
        device.tap("Office PC (" + device.top().getString(R.string.Presence_Available) + ")");
        device.tap("budget.xlsx");
        // After the pick the top screen must be the chat and its text must include the file name.
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        assertTrue(device.screen(), device.screen().contains("budget.xlsx"));
    }
}
