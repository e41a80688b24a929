/*
 * Presenter contract for the QR screen: code, app name, visibility.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.mvp.Presenter;

interface QuickConnectPresenter extends Presenter<QuickConnectView, Void> {
    String loadQrCode();

    String getAppName();

    boolean shouldShowQrCode();
}
