/*
 * Presence presenter contract: drives a PresenceView and takes no input dataset.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.mvp.Presenter;

public interface PresencePresenter extends Presenter<PresenceView, Void> {

}
