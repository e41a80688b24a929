package com.belrazo.binder.ui.meet.waitingroom;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Board;

/**
 * The waiting room screen as its presenter drives it: the host was notified (the guest waits),
 * the meet can be joined now, or the join failed.
 */
public interface WaitingRoomView extends BaseView {

    void showHostNotified(Board binderObject, String sessionCode);

    void joinMeetNow();

    void showJoinError(int code, String message);

    void showJoinFailed();

    void finishActivity();

    void joinWithBinderObject(String sessionCode, Board binderObject);

    void joinWithDisplayName();

    void joinWithCode(String code);

    void onRetryRequested();
}
