package com.belrazo.mepwl.contactus;

import com.belrazo.binder.core.mvp.Presenter;

/**
 * Message-sending presenter; its view must be attached before submitMessage is called.
 */
public interface ContactUsPresenter extends Presenter<ContactUsView, Void> {

    /**
     * Sends the contact-us message.
     *
     * @param email The email address of the user
     * @param name The name of the User
     * @param message The contact-us message
     */
    void submitMessage(String email, String name, String message);
}
