/*
 * Lists what the calendar presenter drives on screen: the date strip and per-day meet list, each
 * shown fresh or updated with a selected index, meet additions, removals and changes, title,
 * selected date, progress, and messages.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.DateItem;
import com.belrazo.binder.ui.vo.DatedNamedItem;

import java.util.Date;
import java.util.List;

public interface CalendarView extends BaseView {
    void showDateItems(List<DateItem> items, int selected);
    /**
     * The presenter calls this every five minutes from its refresh timer, posted to its handler's
     * thread.
     */
    void refreshDate();
    void updateMeetItems(List<DatedNamedItem> items, int selected);
    void updateMeets(List<UserBinder> items);
    void showInvitees(InviteesVO invitees);
    void showMeetItems(List<DatedNamedItem> meetItems, int selectedIndex);
    void showStartingMeet();
    void showNoMoreMeets();
    void showErrorMessage(String message);
    void removeMeets(List<UserBinder> items);
    void updateDateItems(List<DateItem> items, int selected);
    void addMeets(List<UserBinder> items);
    void setTitle(String title);
    void showAudioCall(UserBinder meet);
    void showSelectedDate(Date date);
}
