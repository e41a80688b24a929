/*
 * Callbacks a RingPresenter uses to update the ring screen, close it, or move it on to the meet or
 * a waiting room.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Board;

public interface RingView extends BaseView {

    void onMeetJoined();

    void onMeetEnded();

    void onUserJoined();

    void openBinderMeet(Board meet, String sessionCode);

    void dismiss();

    void setBrandName(String brandName);

    void onMeetJoinRequest(Board meet);
}
