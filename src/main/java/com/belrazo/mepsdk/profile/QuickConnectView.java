/*
 * Callbacks QuickConnectFragment implements for loading, errors and the QR bitmap.
 */
package com.belrazo.mepsdk.profile;

import android.graphics.Bitmap;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * QuickConnect view
 */
interface QuickConnectView extends BaseView {
    void showLoading();
    void showErrorDialog();
    void showQrCode(Bitmap qrCode);
}
