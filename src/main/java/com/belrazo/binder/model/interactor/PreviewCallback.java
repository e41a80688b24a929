package com.belrazo.binder.model.interactor;

/**
 * Result of a request for view URLs (a public view link, a preview, a join token): onSuccess with
 * up to three URLs, whose meaning the request gives, or onError with the error code and message.
 */
public interface PreviewCallback {
    void onSuccess(String viewUrl, String pictureUrl, String downloadUrl);

    void onError(int errorCode, String errorMessage);
}
