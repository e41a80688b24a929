package com.belrazo.mepsdk.internal.landing;

import com.belrazo.binder.core.mvp.Presenter;

/**
 * Landing Presenter
 */

public interface LandingPresenter extends Presenter<LandingView, Void> {

}
