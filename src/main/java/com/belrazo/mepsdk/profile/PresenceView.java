/*
 * View side of presence: receives each queried snapshot or live update to draw.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.interactor.PresenceInteractor;

public interface PresenceView extends BaseView {
    void showPresenceInfo2(PresenceInteractor.PresenceData presenceInfo);

}
