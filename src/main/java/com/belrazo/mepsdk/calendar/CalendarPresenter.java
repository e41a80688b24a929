/*
 * Declares the calendar screen's presenter: choosing a date and its title, loading meets in a time
 * window and earlier windows, starting, joining, deleting or inviting to meets, and a periodic
 * refresh timer.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Date;

public interface CalendarPresenter extends Presenter<CalendarView, Void> {
    void startMeet(UserBinder meet);
    void updateInvitees(UserBinder binder, InviteesVO invitees);
    void setSelectedDate(Date date);
    Date getSelectedDate();
    void stopTimer();
    void loadPreviousMeets(boolean fillRange);
    void deleteMeet(UserBinder meet);
    void joinMeet(UserBinder meet);
    void getTitle();
    void joinAudioCall(UserBinder meet);
    void startTimer();
    long getRangeEndTime();
}
