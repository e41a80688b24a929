/*
 * Declares the calls SignatureFragment makes to store or delete a user's signature and initials.
 * The delete variants report back through a caller callback.
 */
package com.belrazo.binder.ui.pageview.signature.presenter;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.interactor.ResultCallback;

public interface SignaturePresenter extends Presenter<SignatureView, Boolean> {

    void updateUserSignature(String signPath);

    void updateUserInitials(String initialsPath);

    void deleteInitials2(ResultCallback<Void> callback);

    void deleteSignature2(ResultCallback<Void> callback);
}
