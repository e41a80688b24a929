package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.DateKeyUtils;
import com.belrazo.binder.ui.vo.DateItem;
import com.belrazo.binder.ui.vo.DatedNamedItem;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * C4: the meetings tab's presenter: the user's meets of the window around today by day, from the
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @Rule
    public HomeSession session = new HomeSession();

    private final ShownCalendar view = new ShownCalendar();
    private final CalendarPresenterImpl presenter = new CalendarPresenterImpl();
    private long start;

    @Before
    public void scheduleAMeetTomorrow() {
        session.signIn("alice@example.com", "alice-pass");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        start = tomorrow.getTimeInMillis();
        List<Object> created = HomeSession.results();
        new MeetInteractorImpl().createItemWithId("Standup", start, start + 3600000L,
                TimeZone.getDefault().getID(), null, null, false, null, HomeSession.<UserBinder>into(created));
        HomeSession.idle();
        assertTrue(created.get(0) instanceof UserBinder);
        presenter.initialize(null);
    }

    @After
    public void stop() {
        presenter.detachView();
        presenter.cleanup();
    }

    @Test
    public void meetsAreListedByDayWithTheirDayMarkedInTheStrip() {
        presenter.attachView(view);
        HomeSession.idle();

        List<String> names = new ArrayList<>();
        for (DatedNamedItem item : view.meetItems) {
            if (item.getBinder() != null) {
                names.add(item.getBinder().getName());
            }
        }
        assertEquals(1, names.size());
        assertEquals("Standup", names.get(0));

        String day = DateKeyUtils.toKey(start);
        boolean marked = false;
        for (DateItem item : view.dateItems) {
            if (day.equals(DateKeyUtils.toKey(item.getDate().getTime()))) {
                marked = item.hasIndicator();
            }
        }
        assertTrue(marked);
        // the strip covers the next 30 days
        assertTrue(view.dateItems.size() >= 30);
    }

    /**
     * What the presenter shows.
     */
    private static class ShownCalendar implements CalendarView {
        List<DateItem> dateItems = new ArrayList<>();
        List<DatedNamedItem> meetItems = new ArrayList<>();

        @Override
        public void showDateItems(List<DateItem> items, int selected) {
            dateItems = items;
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
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void showError(String message) {
        }
    }
}
