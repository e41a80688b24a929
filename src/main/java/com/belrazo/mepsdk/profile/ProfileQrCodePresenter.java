/*
 * Builds a QR code for the signed-in user and passes the bitmap to an attached view. attachView
 * takes the user's QR token, or fetches one first when it is empty, and passes it to
 * generateQrCode. generateQrCode installs the QR scanner module if it is missing and retries once
 * installation succeeds. It then fetches the web app config to get the EU flag for the invite
 * link. Each failure ends in the view's error dialog, and detachView and cleanup clear the view so
 * that late callbacks skip it.
 */
package com.belrazo.mepsdk.profile;

import android.graphics.Bitmap;
import app.host.module.ModuleInstaller;
import com.belrazo.binder.model.interactor.AppConfigInteractor;
import com.belrazo.binder.model.interactor.AppConfigInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.mepsdk.R;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

final class ProfileQrCodePresenter implements QuickConnectPresenter {
    private static final String TAG = "ProfileQrCodePresenter";

    /**
     * Null before attachView and again after detachView or cleanup; callbacks check it before they
     * use it.
     */
    private QuickConnectView view;
    private final BinderSessionInteractor tokenInteractor;
    private AppConfigInteractor webAppConfigInteractor;

    ProfileQrCodePresenter() {
        this.tokenInteractor = SessionManager.getInstance();
        this.webAppConfigInteractor = new AppConfigInteractorImpl();
    }

    /**
     * Called again from the install callback after INSTALLED, so the module lookup runs afresh and
     * then finds the installed module.
     */
    private void generateQrCode(String token) {
        QRScannerModule module = ModuleInstaller.getModule(QRScannerProvider.class);
        // The QR scanner module may have to be installed on demand before it can be used
        if (ModuleInstaller.getInstaller() != null && module == null) {
            // Installation is asynchronous; the callback hears once whether it worked.
            ModuleInstaller.getInstaller().installModule("QRScanner", new ModuleInstaller.InstallCallback() {
                @Override
                public void onResult(ModuleInstaller.InstallStatus state) {
                    Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                    if (state == ModuleInstaller.InstallStatus.INSTALLED) {
                        generateQrCode(token);
                    } else {
                        // A failed install leaves no scanner: the view says the feature is
                        // unavailable.
                        if (view != null) {
                            view.showErrorDialog();
                        }
                    }
                }
            });
        } else {
            // The Boolean the config fetch delivers becomes the EU flag in the invite link, so the
            // bitmap is built only after this call completes.
            webAppConfigInteractor.fetchWebAppConfig(webAppConfigInteractor.getWebAppId2(), new ResultCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean isEU) {
                    // Checked when the config arrives, so a user who logged out during the fetch
                    // gets no code.
                    if (ProfileQrCodePresenter.this.shouldShowQrCode()) {
                        try {
                            // The link combines the token with the EU flag. With no installer, the
                            // module can still be null here; the call then throws inside the try,
                            // and the catch shows the error dialog.
                            Bitmap qrCode = module.generate(GroupJoinHandler.getQrInviteLink(token, isEU), 600);
                            view.showQrCode(qrCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (view != null) {
                                view.showErrorDialog();
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.w(TAG, "fetchWebAppConfig failed: code={}, msg={}", errorCode, msg);
                    if (view != null) {
                        view.showErrorDialog();
                    }
                }
            });
        }
    }

    @Override
    public void attachView(QuickConnectView view) {
        this.view = view;

        // StringUtils.isEmpty is true for both null and "", so in either case fetchThumbnail runs
        // and its result is used as the token; a non-empty token goes straight to generation.
        String token = tokenInteractor.getCurrentUser().getQrToken();
        if (StringUtils.isEmpty(token)) {
            tokenInteractor.fetchThumbnail(new ResultCallback<String>() {
                @Override
                public void onCompleted(String token) {
                    generateQrCode(token);
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.d(TAG, "retrieve token failed: code={}, msg={}", errorCode, msg);
                    if (ProfileQrCodePresenter.this.view != null) {
                        ProfileQrCodePresenter.this.view.showErrorDialog();
                    }
                }
            });
        } else {
            generateQrCode(token);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Like detachView, this only drops the view; pending callbacks still run but find no view to
     * update.
     */
    @Override
    public void cleanup() {
        this.view = null;
    }

    @Override
    public void initialize(Void aVoid) {
    }

    @Override
    public String getAppName() {
        // The name of the app the scanned link opens (the scan instructions name it).
        return BinderAppManager.getString(R.string.app_name);
    }

    @Override
    public boolean shouldShowQrCode() {
        return SessionManager.getInstance().isLoggedIn();
    }

    /**
     * Returns the current user's name, not image data.
     */
    @Override
    public String loadQrCode() {
        return SessionManager.getInstance().getCurrentUser().getName();
    }
}
