/*
 * Callbacks that the presenter and the invite callbacks make on the call screen: contacts loaded,
 * presence queried, progress shown, meet or peer call started, and close.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface CallNowView extends BaseView {

    void onMeetCreated();

    void onContactsLoaded(List<ContactInfo> contacts);

    void showStartingProgress();

    void onCallPeerStarted(User2 peer);

    void onClose();

    void onPresenceQueried(List<ContactInfo> selectedContacts);

    void showConnectingProgress();
}
