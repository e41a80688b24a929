package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.DateItem;
import com.belrazo.binder.ui.vo.DatedNamedItem;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * C4: the meetings tab's actions on a scheduled meet: start it (one live meet at a time) and
 * delete it, with the meet engine the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarMeetsTest {
    private BackendWebServer server;
    private final ShownMeets view = new ShownMeets();
    private final CalendarPresenterImpl presenter = new CalendarPresenterImpl();

    @Before
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = BackendWebServer.start();
        MEPClient.initialize(app);
        MEPClient.setupDomain(server.getDomainUrl(), null);
        HomeSession.idle();
        MepClientInternal.linkWithEmail2("alice@example.com", "alice-pass", null, false, null);
        HomeSession.idle();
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
    public void aStartedMeetIsLiveAndASecondStartIsRefusedWhileItRuns() {
        schedule("Standup", 1);
        schedule("Review", 2);
        presenter.initialize(null);
        presenter.attachView(view);
        HomeSession.idle();

        presenter.startMeet(shown("Standup"));
        HomeSession.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        String live = LiveMeetManager.getInstance().getMeetId();

        view.starting = 0;
        presenter.startMeet(shown("Review"));
        HomeSession.idle();
        assertEquals(0, view.starting);
        assertEquals(live, LiveMeetManager.getInstance().getMeetId());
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
        int starting;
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
            starting++;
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
