/*
 * Presenter for a FeedView that also reports error messages.
 */
package com.belrazo.mepsdk.attach;

import com.belrazo.binder.core.mvp.Presenter;

public interface FeedListener extends Presenter<FeedView, Void> {
    void showError(String message);
}
