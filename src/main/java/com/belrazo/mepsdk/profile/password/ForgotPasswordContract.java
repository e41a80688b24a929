package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.OrgMember;

/**
 * The forgot-password presenter as its screen sees it: who is signed in, whether password sign-in
 * is allowed, and sending a verification code to an email address or a phone number.
 */
public interface ForgotPasswordContract extends Presenter<ForgotPasswordView, Void> {
    OrgMember getUser();

    boolean isUserAuthenticated();

    void fetchVerificationCode2(String email, String phone);

    boolean isPasswordEnabled();
}
