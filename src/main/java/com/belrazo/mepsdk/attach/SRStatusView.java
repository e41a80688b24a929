/*
 * Screen states for filtered results: loading, error, content and empty.
 */
package com.belrazo.mepsdk.attach;

import com.belrazo.binder.core.mvp.BaseView;

public interface SRStatusView extends BaseView {
    void showLoading();

    void showError4(int errorCode, String errorMessage);

    void hideLoading();

    void showContent();

    void showEmptyState();
}
