/*
 * Callbacks the contact-us presenter uses to show progress, success and failure.
 */
package com.belrazo.mepwl.contactus;

import com.belrazo.binder.core.mvp.BaseView;

public interface ContactUsView extends BaseView {

    void showProgress();

    void onMessageSent();

    void showError();

    void hideProgress();
}
