/*
 * Presenter contract for the ring screen: accepting or dismissing a call, and the user-call and
 * privacy-push checks.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

public interface RingPresenter extends Presenter<RingView, UserBinder> {

    boolean isUserCallAllowed();

    void dismissRing(boolean finishUI);

    void acceptRing(String userId);

    boolean isPrivacyPushEnabled();
}
