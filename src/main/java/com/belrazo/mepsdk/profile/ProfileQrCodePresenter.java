package com.belrazo.mepsdk.profile;

import android.graphics.Bitmap;
import feature.module.loader.ModuleManager;
import com.belrazo.binder.model.interactor.AppConfigInteractor;
import com.belrazo.binder.model.interactor.AppConfigInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.core.CoreSdk;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

/**
 * Presenter for the profile QR code: gets a QR token, makes sure the QR scanner module is present,
 * then renders an invite link for the view.
 */
final class ProfileQrCodePresenter implements QuickConnectPresenter {
    private static final String TAG = "r";

    private QuickConnectView view;
    private final BinderSessionInteractor tokenInteractor;
    private AppConfigInteractor webAppConfigInteractor;

    ProfileQrCodePresenter() {
        this.tokenInteractor = SessionManager.getInstance();
        this.webAppConfigInteractor = new AppConfigInteractorImpl();
    }

    private void generateQrCode(String token) {
        QRScannerModule module = ModuleManager.getModule(QRScannerProvider.class);
        // The QR scanner module may have to be installed on demand before it can be used
        if (ModuleManager.getInstaller() != null && module == null) {
            // Installation is asynchronous; the listener may be called several times as the
            // install state changes.
            ModuleManager.getInstaller().requestInstall("QRScanner", new ModuleManager.ModuleListener() {
                @Override
                public void onStateUpdated(ModuleManager.InstallState state) {
                    Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                    if (state == ModuleManager.InstallState.INSTALLED) {
                        // Re-enters the whole method, so the module is looked up again now that it
                        // is installed.
                        generateQrCode(token);
                    } else {
                        // Every update other than INSTALLED shows the loading indicator again, so
                        // the view keeps showing progress until installation finishes.
                        view.showLoading();
                    }
                }
            });
        } else {
            // The Boolean result is passed on as isEU and decides which form of invite link is
            // encoded.
            webAppConfigInteractor.fetchWebAppConfig(webAppConfigInteractor.getWebAppId2(), new ResultCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean isEU) {
                    // A user who is not logged in gets neither a code nor an error.
                    if (ProfileQrCodePresenter.this.shouldShowQrCode()) {
                        try {
                            Bitmap qrCode = module.generate(GroupJoinHandler.getQrInviteLink(token, isEU), 600);
                            view.showQrCode(qrCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.w(TAG, "fetchWebAppConfig failed: code={}, msg={}", errorCode, msg);
                    // The view may have been detached before the fetch completes.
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

        // A cached QR token is used directly; an empty one triggers a fetch first.
        String token = tokenInteractor.getCurrentUser().getQrToken();
        if (StringUtils.isEmpty(token)) {
            tokenInteractor.fetchThumbnail(new ResultCallback<String>() {
                @Override
                public void onCompleted(String token) {
                    // The fetched token goes through the same generation path as a cached one.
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
        // Only drops the view; pending callbacks still run when they complete.
        this.view = null;
    }

    @Override
    public void cleanup() {
        this.view = null;
    }

    @Override
    public void initialize(Void aVoid) {
    }

    @Override
    public String getAppName() {
        return CoreSdk.getInstance().getSession().getUser().getUserId();
    }

    @Override
    public boolean shouldShowQrCode() {
        return CoreSdk.getInstance().getSession().getUser().isLoggedIn();
    }

    @Override
    public String loadQrCode() {
        return SessionManager.getInstance().getCurrentUser().getName();
    }
}
