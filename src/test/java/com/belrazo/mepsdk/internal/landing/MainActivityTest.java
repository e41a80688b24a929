package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.HorizontalTabLayout;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.binder.ui.util.DateKeyUtils;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.calendar.ScheduleMeetFragment;
import com.belrazo.mepsdk.chats.ChatsFragment;
import com.belrazo.mepsdk.contacts.ContactItem;
import com.belrazo.mepsdk.contacts.ContactsAdapter;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.inbox.InboxEntryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;


/**
 * C1: the home screen the sign-in reaches: its tabs (what the user and the org allow, the
 * conversations first) and the toolbar actions of the tabs (new conversation, the inbox, schedule
 * a meet on the day picked, search); C6: the contacts search on the Internal tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private BackendWebServer server;
    private MainActivity main;

    /** Signed in as the app signs in, then the home screen opened. */
    @Before
    public void openHome() throws Exception {
        server = BackendWebServer.start();
        HomeSession.appSignIn(server, "alice@example.com", "alice-pass");
        main = HomeSession.home();
    }

    @After
    public void stopServer() {
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            HomeSession.idle();
        }
        server.stop();
    }

    private HorizontalTabLayout tabs() {
        return (HorizontalTabLayout) main.findViewById(R.id.bottom_tabs);
    }

    private void selectTab(int position) {
        tabs().getTabAt(position).select();
        HomeSession.idle();
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tabsAreTheConversationsContactsMeetingsAndAccountWithTheConversationsShown() {
        HorizontalTabLayout tabs = tabs();
        assertEquals(4, tabs.getTabCount());
        assertEquals("Conversations", tabs.getTabAt(0).getContentDescription());
        assertEquals("Contacts", tabs.getTabAt(1).getContentDescription());
        assertEquals("Meetings", tabs.getTabAt(2).getContentDescription());
        assertEquals("Settings", tabs.getTabAt(3).getContentDescription());

        assertEquals(main.getString(R.string.Conversations), String.valueOf(main.getTitle()));
        boolean chatsShown = false;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            chatsShown |= fragment instanceof ChatsFragment && fragment.isVisible();
        }
        assertTrue(chatsShown);

        selectTab(1);
        assertEquals(main.getString(R.string.Contacts), String.valueOf(main.getTitle()));
    }

    @Test
    public void thePlusOfTheConversationsOffersInvitesAndNewConversationWhichOpensCreateChat() {
        main.findViewById(R.id.menu_timeline_plus).performClick();
        HomeSession.idle();
        ListView list = HomeSession.popupList();
        assertTrue(HomeSession.titles(list).contains(main.getString(R.string.Menu_Invite_Internal_User)));

        HomeSession.pick(list, main.getString(R.string.new_conversation));
        assertEquals(CreateChatActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theInboxEntryOpensTheInbox() {
        View inbox = main.findViewById(R.id.btn_entry_inbox_indicator);
        assertNotNull(inbox);
        ((View) inbox.getParent()).performClick();
        HomeSession.idle();
        Intent started = nextStarted();
        assertEquals(MXStackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(InboxEntryFragment.class.getName(), started.getStringExtra("primary_fragment_clazz"));
    }

    @Test
    public void thePlusOfTheMeetingsSchedulesAMeetOnTheSelectedDay() {
        selectTab(2);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        RecyclerView days = (RecyclerView) main.findViewById(R.id.calendar_days);
        for (int i = 0; i < days.getChildCount(); i++) {
            View day = days.getChildAt(i);
            if (String.format("%td", tomorrow).equals(((TextView) day.findViewById(R.id.tv_day_number)).getText().toString())
                    && String.format("%ta", tomorrow).equals(((TextView) day.findViewById(R.id.tv_week_name)).getText().toString())) {
                day.performClick();
            }
        }
        HomeSession.idle();
        main.findViewById(R.id.menu_calendar_plus).performClick();
        HomeSession.idle();
        HomeSession.pick(HomeSession.popupList(), main.getString(R.string.schedule_meet));
        Intent started = nextStarted();
        assertEquals(ScheduleMeetFragment.class.getName(), started.getStringExtra("primary_fragment_clazz"));
        String day = DateKeyUtils.toKey(tomorrow.getTimeInMillis());
        assertEquals(day, DateKeyUtils.toKey(started.getBundleExtra("primary_fragment_args").getLong("schedule_time")));

        MXStackActivity schedule = MeetScreens.openStack(started).get();
        ((EditText) schedule.findViewById(R.id.et_meet_title)).setText("Planning");
        schedule.findViewById(R.id.btn_right_text).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(schedule.isFinishing());
        MeetScreens.Done<Collection<UserBinder>> meets = new MeetScreens.Done<>();
        new MeetInteractorImpl().subscribeMeets2(0, 0, meets);
        HomeSession.idle();
        UserBinder planned = meets.value.iterator().next();
        assertEquals("Planning", planned.getName());
        assertEquals(day, DateKeyUtils.toKey(planned.getScheduledStartTime()));
    }

    @Test
    public void theMeetingsPlusStartsAVoiceMeetAndOpensIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        selectTab(2);
        main.findViewById(R.id.menu_calendar_plus).performClick();
        HomeSession.idle();
        HomeSession.pick(HomeSession.popupList(), main.getString(R.string.Voice_Meet));

        assertTrue(LiveMeetManager.isMeetInProgress());
        Intent meet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(meet);
        assertEquals(LiveMeetActivity.class.getName(), meet.getComponent().getClassName());
    }

    @Test
    public void searchOpensTheGlobalSearchAndTheAccountTabSwitchesAccounts() {
        main.findViewById(R.id.menu_timeline_search).performClick();
        HomeSession.idle();
        assertEquals(OpenGlobalSearch.GlobalSearchActivity.class.getName(), nextStarted().getComponent().getClassName());

        selectTab(3);
        assertEquals(main.getString(R.string.Account), String.valueOf(main.getTitle()));
        View switchAccount = main.findViewById(R.id.iv_action_item_switch_account_icon);
        assertNotNull(switchAccount);
        ((View) switchAccount.getParent()).performClick();
        assertEquals(AccountActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void contactsSearchOnTheInternalTabFindsInternalMembers() {
        selectTab(1);
        main.findViewById(R.id.menu_contacts_search).performClick();
        HomeSession.idle();
        searchView(main.getWindow().getDecorView()).setQuery("bo", false);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        List<String> shown = new ArrayList<>();
        for (ContactItem item : ((ContactsAdapter) ((RecyclerView) main.findViewById(R.id.contact_recycleview)).getAdapter()).getItems()) {
            shown.add(item.getItem().getUserId());
        }
        assertEquals(Collections.singletonList("user-2"), shown);
    }
}
