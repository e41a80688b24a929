package com.belrazo.mepsdk.profile;

import com.belrazo.binder.common.mvp.Presenter;

/**
 * Presenter for one user's presence. It takes no dataset (Void).
 */
public interface PresencePresenter extends Presenter<PresenceView, Void> {

}
