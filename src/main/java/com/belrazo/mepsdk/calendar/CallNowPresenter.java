/*
 * Contract between the call screen and its presenter: look up presence for chosen contacts, report
 * whether calling is enabled, and start a call or meet; the lifecycle methods come from Presenter.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.call.AudioCallController;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.List;

public interface CallNowPresenter extends Presenter<CallNowView, List<EntityVO>> {
    void queryPresenceStatus(List<ContactInfo> selectedContacts);

    boolean isCallEnabled();

    void startCall(String title, UserBinder userBinder, AudioCallController.CallOptions options, List<ContactInfo> list);
}
