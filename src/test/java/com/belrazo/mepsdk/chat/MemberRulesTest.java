/*
 * Checks which actions the settings screen's member rows offer and how its back key unwinds the
 * member picker and then the screen. actions taps a row's more button and collects the titles of
 * the popup menu that appears, returning an empty list when no new popup showed. ChatSettingsTest
 * reuses it. Both tests open the settings directly through OpenChatSetting.run rather than from
 * the home list, then take the queued activity with ChatScreens.started.
 */
package com.belrazo.mepsdk.chat;

import static com.belrazo.mepsdk.chat.ChatScreens.aliceChatWithBob;
import static com.belrazo.mepsdk.chat.ChatScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * The member actions the settings screen offers (none on one's own row, no Make Owner for a member
 * who has not joined) and its back key (a screen above the settings closes first, then the
 * settings close the screen).
 */
@RunWith(RobolectricTestRunner.class)
public class MemberRulesTest {
    @Rule
    public HomeSession session = new HomeSession();

    /**
     * The row is a child index among laid-out views, not an adapter position. The popup present
     * before the click is kept and compared by identity, so a popup left from an earlier call is
     * not taken for a new one.
     */
    static List<String> actions(OpenChatSetting.ChatSettingActivity activity, int row) {
        RecyclerView members = (RecyclerView) activity.findViewById(R.id.conversation_settings_members);
        Object before = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        members.getChildAt(row).findViewById(R.id.member_more).performClick();
        HomeSession.idle();
        List<String> titles = new ArrayList<>();
        if (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before) {
            View content = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // The popup content is either the ListView itself or a view holding one under
            // android.R.id.list; each adapter item is cast to MenuItem for its title.
            ListView menu = content instanceof ListView ? (ListView) content : (ListView) content.findViewById(android.R.id.list);
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                titles.add(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
            }
        }
        return titles;
    }

    @Test
    public void ownRowHasNoActionsAndAnInvitedMemberCanOnlyBeRemoved() {
        UserBinder chat = aliceChatWithBob("Launch", false);
        ChatScreens.invitePending(chat);
        // Opening with a null second argument queues the settings intent, which started() then
        // builds and shows.
        new OpenChatSetting(RuntimeEnvironment.getApplication(), null).run(chat);
        OpenChatSetting.ChatSettingActivity activity = started(OpenChatSetting.ChatSettingActivity.class);

        // Index 0 is the signed-in owner's own row and offers nothing; index 2 is the pending
        // e-mail invitee and offers only Remove.
        assertTrue(actions(activity, 0).isEmpty());
        List<String> invited = actions(activity, 2);
        assertEquals(1, invited.size());
        assertEquals(activity.getString(R.string.Remove), invited.get(0));
    }

    @Test
    public void backClosesThePickerThenTheSettings() {
        UserBinder chat = aliceChatWithBob("Launch", false);
        new OpenChatSetting(RuntimeEnvironment.getApplication(), null).run(chat);
        OpenChatSetting.ChatSettingActivity activity = started(OpenChatSetting.ChatSettingActivity.class);
        activity.findViewById(R.id.layout_add_members).performClick();
        HomeSession.idle();

        // The first back press only drops the picker fragment and shows the settings again; the
        // second closes the activity.
        activity.onBackPressed();
        HomeSession.idle();
        assertFalse(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ChatProvider.class.getSimpleName()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.conversation_settings_name).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
