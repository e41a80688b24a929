/*
 * Backs the signature screen. initialize picks the session interactor and chooses between initials
 * mode and signature mode. attachView decides which stored path the view shows, and the update and
 * delete methods forward to the interactor. The delete methods wrap the caller's callback: they
 * show progress for the duration and pass completion or error through after hiding it. The update
 * methods take no caller callback; on success they run a refresh step whose listener only logs.
 * initialize must run before attachView or any other call, since all of them read userInteractor.
 */
package com.belrazo.binder.ui.pageview.signature.presenter;

import android.text.TextUtils;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.util.Log;

public class SignaturePresenterImpl extends BasePresenter<SignatureView, Boolean> implements SignaturePresenter {

    private static final String TAG = "SignaturePresenterImpl";

    /**
     * Copied from initialize's argument; it selects initials over the signature in attachView.
     */
    private boolean initialEdit;
    /**
     * Obtained through getUserInteractor during initialize; null before that.
     */
    BinderSessionInteractor userInteractor;

    /**
     * Shows progress, then calls the interactor's save. Either outcome hides progress first and
     * then reaches the caller's callback; errors are also shown on the view.
     */
    @Override
    public void deleteInitials2(final ResultCallback<Void> callback) {
        Log.i(TAG, "deleteInitials() called with: callback = {}", callback);
        showProgress();
        userInteractor.save(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteInitials - onCompleted() called with: response = {}", response);
                hideProgress();
                callback.onCompleted(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteInitials - onError() called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                showError(message);
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Passes the exported file path to the interactor's deleteTag. Success triggers
     * refreshUserSignature and failure shows the message. No progress is shown, and the fragment
     * is never told of the outcome.
     */
    @Override
    public void updateUserSignature(String signPath) {
        userInteractor.deleteTag(signPath, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "updateUserSignature - onCompleted() called with: response = {}", response);
                refreshUserSignature();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateUserSignature - onError() called with: errorCode = {}, message = {}", errorCode, message);
                showError(message);
            }
        });
    }

    /**
     * Same shape as updateUserSignature, but the path goes to updateNote with an empty second
     * argument, and success runs refreshUserInitials.
     */
    @Override
    public void updateUserInitials(String initialsPath) {
        userInteractor.updateNote(initialsPath, "", new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "updateUserInitials - onCompleted() called with: response = {}", response);
                refreshUserInitials();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateUserInitials - onError() called with: errorCode = {}, message = {}", errorCode, message);
                showError(message);
            }
        });
    }

    /**
     * Same shape as deleteInitials2, but calls the interactor's deleteSelf.
     */
    @Override
    public void deleteSignature2(final ResultCallback<Void> callback) {
        Log.i(TAG, "deleteSignature() called with: callback = {}", callback);
        showProgress();
        userInteractor.deleteSelf(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteSignature - onCompleted() called with: response = {}", response);
                hideProgress();
                callback.onCompleted(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteSignature - onError() called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                showError(message);
                callback.onError(errorCode, message);
            }

        });
    }

    /**
     * Calls SessionManager's setStatus with a listener that only logs. The int callback is logged
     * as an error, the string callback as completion, and the long callback is ignored.
     */
    public void refreshUserInitials() {
        SessionManager.getInstance().setStatus(new EntityBase.EntityListener() {
            @Override
            public void onIntChanged(String requestId, int result, String message) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, result, message);
            }

            @Override
            public void onStringChanged(String requestId, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onLongChanged(String s, long value0, long value1) {

            }
        });
    }

    /**
     * Uses the same logging-only listener as refreshUserInitials, passed to removeStatus instead.
     */
    public void refreshUserSignature() {
        SessionManager.getInstance().removeStatus(new EntityBase.EntityListener() {
            @Override
            public void onIntChanged(String requestId, int result, String message) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, result,
                        message);
            }

            @Override
            public void onStringChanged(String requestId, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onLongChanged(String s, long value0, long value1) {

            }
        });
    }

    /**
     * The Boolean is unboxed, so a null argument throws a NullPointerException.
     */
    @Override
    public void initialize(Boolean args) {
        userInteractor = getUserInteractor();
        initialEdit = args.booleanValue();
    }

    /**
     * Package-visible; overriding it changes which interactor initialize stores.
     */
    BinderSessionInteractor getUserInteractor() {
        return SessionManager.getInstance();
    }

    /**
     * For initials, AnnotationManager's initials are shown once the interactor reports it is
     * loaded or local-only mode is on; otherwise null is shown, which the fragment treats as no
     * stored image.
     */
    @Override
    public void attachView(SignatureView newView) {
        super.attachView(newView);
        // Show the stored initials or signature, preferring the locally kept copy
        if (initialEdit) {
            if (userInteractor.isLoaded() || AnnotationManager.getInstance().isLocalOnly()) {
                if (view != null) {
                    view.showSignature(AnnotationManager.getInstance().getInitials());
                }
            } else {
                if (view != null) {
                    view.showSignature(null);
                }
            }
        } else if (userInteractor.hasSignature() || AnnotationManager.getInstance().isLocalOnly()) {
            if (TextUtils.isEmpty(AnnotationManager.getInstance().getSignature())) {
                if (view != null) {
                    view.showSignature(userInteractor.getUrl());
                }
            } else {
                if (view != null) {
                    view.showSignature(AnnotationManager.getInstance().getSignature());
                }
            }

        } else {
            if (view != null) {
                view.showSignature(null);
            }
        }
    }
}
