package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.HorizontalTabLayout;
import android.view.View;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.DateItem;
import com.belrazo.binder.ui.vo.DatedNamedItem;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * C4: the meetings tab's actions on a scheduled meet: Start on its row opens the live meet;
 * delete it, with the meet engine the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarMeetsTest {
    private BackendWebServer server;
    private final ShownMeets view = new ShownMeets();
    private final CalendarPresenterImpl presenter = new CalendarPresenterImpl();

    @Before
    public void signIn() throws Exception {
        server = BackendWebServer.start();
        HomeSession.appSignIn(server, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        presenter.detachView();
        presenter.cleanup();
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            HomeSession.idle();
        }
        server.stop();
    }

    private static void schedule(String topic, int daysAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        day.set(Calendar.HOUR_OF_DAY, 10);
        List<Object> created = HomeSession.results();
        new MeetInteractorImpl().createItemWithId(topic, day.getTimeInMillis(), day.getTimeInMillis() + 3600000L,
                TimeZone.getDefault().getID(), null, null, false, null, HomeSession.<UserBinder>into(created));
        HomeSession.idle();
        assertTrue(created.get(0) instanceof UserBinder);
    }

    private UserBinder shown(String topic) {
        for (DatedNamedItem item : view.meetItems) {
            if (item.getBinder() != null && topic.equals(item.getBinder().getName())) {
                return item.getBinder();
            }
        }
        return null;
    }

    @Test
    public void startOnItsRowOpensTheLiveMeet() {
        schedule("Standup", 1);
        MainActivity main = HomeSession.home();
        ((HorizontalTabLayout) main.findViewById(R.id.bottom_tabs)).getTabAt(2).select();
        HomeSession.idle();

        View row = HomeSession.row(main.getWindow().getDecorView(), R.id.calendar_meets, R.id.tv_meet_topic, "Standup");
        row.findViewById(R.id.btn_action).performClick();
        HomeSession.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        Intent meet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(meet);
        assertEquals(LiveMeetActivity.class.getName(), meet.getComponent().getClassName());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aDeletedMeetLeavesTheList() {
        schedule("Standup", 1);
        presenter.initialize(null);
        presenter.attachView(view);
        HomeSession.idle();
        UserBinder meet = shown("Standup");

        presenter.deleteMeet(meet);
        HomeSession.idle();
        assertEquals(1, view.removed.size());
        assertEquals(meet.getBoardId(), view.removed.get(0).getBoardId());
        assertFalse(view.progress);
    }

    /**
     * What the presenter shows.
     */
    private static class ShownMeets implements CalendarView {
        List<DatedNamedItem> meetItems = new ArrayList<>();
        List<UserBinder> removed = new ArrayList<>();
        boolean progress;

        @Override
        public void showDateItems(List<DateItem> items, int selected) {
        }

        @Override
        public void refreshDate() {
        }

        @Override
        public void updateMeetItems(List<DatedNamedItem> items, int selected) {
            meetItems.addAll(items);
        }

        @Override
        public void updateMeets(List<UserBinder> items) {
        }

        @Override
        public void showInvitees(InviteesVO invitees) {
        }

        @Override
        public void showMeetItems(List<DatedNamedItem> items, int selectedIndex) {
            meetItems = new ArrayList<>(items);
        }

        @Override
        public void showStartingMeet() {
        }

        @Override
        public void showNoMoreMeets() {
        }

        @Override
        public void showErrorMessage(String message) {
        }

        @Override
        public void removeMeets(List<UserBinder> items) {
            removed.addAll(items);
        }

        @Override
        public void updateDateItems(List<DateItem> items, int selected) {
        }

        @Override
        public void addMeets(List<UserBinder> items) {
        }

        @Override
        public void setTitle(String title) {
        }

        @Override
        public void showAudioCall(UserBinder meet) {
        }

        @Override
        public void showSelectedDate(Date date) {
        }

        @Override
        public void showProgress() {
            progress = true;
        }

        @Override
        public void hideProgress() {
            progress = false;
        }

        @Override
        public void showError(String message) {
        }
    }
}
