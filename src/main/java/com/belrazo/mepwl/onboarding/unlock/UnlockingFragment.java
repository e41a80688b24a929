/*
 * The fragment is the welcome screen shown before login. It decides which login buttons appear (an
 * email group, one shared SSO button, or a client and employee SSO pair) from the SSO options,
 * colours them from a style string resource, and starts email, SSO, QR-scan, contact-us or
 * biometric login. Options are read first from shared preferences in onViewCreated, then fetched
 * through SSOViewModel in onStart or once the network returns. ssoOptionCallback redraws the
 * buttons after each fetch. Login results come back through the UnlockView methods; the presenter
 * is attached in onCreateView and detached in onDestroyView. ssoOption and orgId are static, so
 * every instance shares them.
 */
package com.belrazo.mepwl.onboarding.unlock;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.host.module.ModuleInstaller;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.branding.widget.BrandingMaterialButton;
import com.belrazo.binder.ui.branding.widget.BrandingOutlinedButton;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.upgrade.DebugMenu;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.mepsdk.util.MeetLinkHandler;
import com.belrazo.mepsdk.util.SSOViewModel;
import com.belrazo.mepsdk.util.SsoHelper;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.biometric.BiometricManager;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.login.LoginFragment;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.navigation.ContactUsConfig;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.onboarding.OnBoardingUtils;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

public class UnlockingFragment extends Fragment
    implements UnlockView, View.OnClickListener, BiometricManager.BiometricListener {
    private static final String TAG = "UnlockingFragment";
    /**
     * Request code given to saveCredentials and matched in loginWithType, where it routes the
     * login to loginToBaseDomain.
     */
    private static final int REQ_FINGERPRINT = 200;

    private TextView titleView;
    private TextView subtitleView;
    private BrandingMaterialButton signUpButton;
    private BrandingOutlinedButton loginButton;
    private Group emailLoginGroup;
    private Group oneSsoLoginGroup;
    private BrandingMaterialButton sharedSsoButton;
    private Group twoSsoLoginGroup;
    private BrandingMaterialButton clientSsoButton;
    private BrandingOutlinedButton employeeSsoButton;
    private View scanGroup;
    private BrandingImageButton fingerprintButton;
    private View contactUsGroup;
    private BrandingOutlinedButton contactUsButton;
    private PermissionHelper permissionRequester;
    
    private BrandingTextView scanTextView;
    private BrandingImageView scanIconView;

    private BiometricManager biometricManager;
    private SSOViewModel ssoViewModel;
    private UnlockPresenter presenter;
    private CoreSdk coreSdk;
    /**
     * Static, so the last options read or fetched outlive this instance. It starts as an empty
     * SsoOption so that updateSignUpViews can read clientIdpId before any fetch has finished.
     */
    private static SsoOption ssoOption = new SsoOption();
    /**
     * Set only when ssoOptionCallback succeeds; the network listener reads it so it does not fetch
     * options a second time.
     */
    private boolean ssoLoaded = false;
    /**
     * Mode computed by OnBoardingUtils.getSiteNameMode. It stays 0 until options are read, and 0
     * falls to the default email layout in updateGroupVisibility.
     */
    private int ssoType = 0;
    /**
     * Set by loginWithType and cleared when an SSO login starts or finishes. While it is true,
     * onSsoUserFound does not save credentials and onBiometricResult cancels the prompt.
     */
    private boolean ssoLoginPending = false;
    /**
     * Static org id set by showOrgId and read by buildSsoUri, which falls back to the loaded
     * group's org key when it is empty.
     */
    private static String orgId;

    /**
     * Registered in onStart only when there is no connection. On the first available event it runs
     * the fetches that onStart skipped, then unregisters itself, so it acts at most once per
     * registration. onDestroy also removes it in case the network never came back.
     */
    private final CoreSdk.NetworkStateListener networkListener = new CoreSdk.NetworkStateListener() {
        @Override
        public void onNetworkStateChanged(boolean available) {
            Log.d(TAG, "onNetworkStateChanged connected={}", available);
            if (available) {
                //Fetch sso options if SSO feature is enabled.
                if (isSsoEnabled() && !ssoLoaded) {
                    ssoViewModel.fetchSsoOptions(ssoOptionCallback);
                }
                //Fetch Org information
                presenter.fetchMockOrgId2();
                coreSdk.removeNetworkStateListener(this);
            }
        }
    };

    /**
     * Shared by onStart, the network listener and checkSsoOptions2. On success it replaces the
     * static options, recomputes ssoType, and refreshes the fingerprint button, the button groups
     * and the sign-up views without recolouring. Errors are only logged, so the screen keeps its
     * previous layout.
     */
    private final ResultCallback<SsoOption> ssoOptionCallback = new ResultCallback<SsoOption>() {
        @Override
        public void onCompleted(SsoOption option) {
            ssoOption = option;
            // The fetched options are treated as valid (true). readLocalSsoOptions2 instead passes
            // the cached idps_valid flag.
            ssoType = OnBoardingUtils.getSiteNameMode(option, true);
            Log.d(TAG, "updated {}", ssoOption);
            updateFingerprintVisibility();
            updateGroupVisibility(ssoType);
            updateSignUpViews(false);
            ssoLoaded = true;
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.w(TAG, "updateSSOOptions, errorCode={}, message={}", errorCode, message);
        }
    };

    /**
     * Takes the app's domain URL and adds the path segments sp and startSSO, then the query
     * parameters type, target, idpid and orgid. Uri.Builder encodes each parameter value.
     */
    private Uri buildSsoUri(String idpId) {
        Uri.Builder ret = Uri.parse(BinderAppManager.getInstance().getDomainUrl()).buildUpon();
        String org = orgId;
        // An org id delivered through showOrgId takes precedence over the group manager's org key.
        if (TextUtils.isEmpty(org)) {
            org = CoreSdk.getInstance().getGroupManager().getGroup().getOrgKey();
        }
        ret.appendPath("sp").appendPath("startSSO").appendQueryParameter("type", "android")
            .appendQueryParameter("target", "moxo://?action=login").appendQueryParameter("idpid", idpId)
            .appendQueryParameter("orgid", org);

        return ret.build();
    }

    /**
     * Checks whether the biometric prompt should pop up: it must be requested through the arguments,
     * either {@link #isSsoRequired()} holds or site name is disabled and the fragment was not opened
     * from splash, and biometrics must be able to authenticate for the saved domain.
     */
    private boolean canHandleFingerprint() {
        boolean handleFpArg =
            getArguments() != null ? getArguments().getBoolean("key_handle_fingerprint", false) : false;
        // Missing arguments count as not requested and not from splash, so without arguments the
        // method returns false.
        boolean fromSplash = (getArguments() != null)
            && TextUtils.equals(getArguments().getString("from_tag", ""), "splash");
        // Example: ssoType 0, site name disabled, not opened from splash, flag set and credentials
        // saved for the domain gives true. The same case opened from splash gives false unless
        // isSsoRequired holds. The saved domain defaults to an empty string when it was never
        // stored.
        return (isSsoRequired()
            || (!FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name) && !fromSplash)) && handleFpArg
            && (biometricManager != null && biometricManager.canAuthenticate((String) SharedPrefsUtils.getPreference(
                getContext(), "key_pref_app_base_domain", "")));
    }

    /**
     * True only for types 3 and 4 with enrolled biometric credentials. It drives the fingerprint
     * button's visibility and whether onSsoUserFound saves credentials after an SSO login.
     */
    private boolean isSsoRequired() {
        return (ssoType == 3 || ssoType == 4) && (biometricManager != null && biometricManager.hasEnrolledCredentials());
    }

    /**
     * Loads the group and hands the result or error straight to the caller's callback.
     */
    private void fetchOrgInfo(ResultCallback<OrgEntity> callback) {
        CoreSdk.getInstance().getGroupManager().loadGroup(callback);
    }

    /**
     * Makes sure both the SSO options and the group are loaded before an SSO button goes on,
     * fetching only what is missing and showing the progress HUD meanwhile. The callback's value
     * is always null; only success versus error matters. When SSO is disabled it completes at
     * once. Example: options present but no group runs loadGroup only; neither present fetches the
     * options first and then the group, one after the other.
     */
    private void checkSsoOptions2(final ResultCallback<Void> callback) {
        boolean enableSSO = isSsoEnabled();
        boolean hasValidOrgId = CoreSdk.getInstance().getGroupManager().hasGroup();
        boolean hasRetrievedSsoOption = ssoViewModel.hasSsoOption();

        Log.d(TAG, "checkSsoOptions() enableSSO={}, hasValidOrgId={}, hasRetrievedSsoOption={}", enableSSO, hasValidOrgId,
            hasRetrievedSsoOption);

        if (!enableSSO) {
            callback.onCompleted(null);
            return;
        }

        if (hasRetrievedSsoOption && hasValidOrgId) {
            callback.onCompleted(null);
        } else if (hasRetrievedSsoOption && !hasValidOrgId) {
            showProgress();
            fetchOrgInfo(new ResultCallback<OrgEntity>() {
                @Override
                public void onCompleted(OrgEntity orgEntity) {
                    hideProgress();
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    callback.onError(errorCode, message);
                }
            });
        } else if (!hasRetrievedSsoOption && hasValidOrgId) {
            showProgress();
            ssoViewModel.fetchSsoOptions(new ResultCallback<SsoOption>() {
                @Override
                public void onCompleted(SsoOption option) {
                    // Forwarding to the shared callback first updates the static ssoOption, so the
                    // caller's onCompleted reads fresh idp ids.
                    ssoOptionCallback.onCompleted(option);
                    hideProgress();
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    ssoOptionCallback.onError(errorCode, message);
                    hideProgress();
                    callback.onError(errorCode, message);
                }
            });
        } else {
            showProgress();
            ssoViewModel.fetchSsoOptions(new ResultCallback<SsoOption>() {
                @Override
                public void onCompleted(SsoOption option) {
                    ssoOptionCallback.onCompleted(option);
                    // The options are already applied at this point, so a group load error still
                    // leaves the refreshed buttons in place while the caller receives onError.
                    fetchOrgInfo(new ResultCallback<OrgEntity>() {
                        @Override
                        public void onCompleted(OrgEntity orgEntity) {
                            hideProgress();
                            callback.onCompleted(null);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            hideProgress();
                            callback.onError(errorCode, message);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    ssoOptionCallback.onError(errorCode, message);
                    hideProgress();
                    callback.onError(errorCode, message);
                }
            });
        }
    }

    /**
     * Upper-cases the resource string and matches it to an enum constant name. For example,
     * "fit_center" becomes FIT_CENTER. An empty string, or a name with no matching constant (the
     * exception is caught), keeps CENTER_CROP.
     */
    private ImageView.ScaleType getBackgroundScaleType2() {
        String scaleTypeString = getResources().getString(R.string.pre_login_background_scale_type);
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        if (!TextUtils.isEmpty(scaleTypeString)) {
            try {
                scaleType = ImageView.ScaleType.valueOf(scaleTypeString.toUpperCase());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "getBackgroundScaleType(), return {}", scaleType.name());
        return scaleType;
    }

    /**
     * A label of "true" opens ContactUsActivity with request code 100, whose OK result shows a
     * snackbar in onActivityResult. Any other non-empty label is used as a URL and opened through
     * the quick-link listener with identity "default" and a screenshot flag of 1. Nothing happens
     * when the label is empty or no listener is registered.
     */
    private void openContactUs() {
        String contactUs = ContactUsConfig.getContactUsLabel(getActivity());
        if (!TextUtils.isEmpty(contactUs)) {
            if ("true".equals(contactUs)) {
                startActivityForResult(ContactUsActivity.newIntent(getActivity()), 100);
            } else {
                QuickLinkData qd = new QuickLinkData();
                qd.setIdentity("default");
                qd.setShowScreenshot(1);
                qd.setUrl(contactUs);

                MepClientInternal.QuickLinkListener ql = MepClientInternal.getQuickLinkCallback();
                if (ql != null) {
                    ql.onQuickLinkSelected(null, null, qd, null);
                }
            }
        }
    }

    /**
     * True only when the fragment currently in fragment_container is an UnlockingFragment. The
     * deferred biometric prompt uses it so the prompt is not shown after the user has navigated
     * away. The host must be an AppCompatActivity for the cast.
     */
    private boolean isUnlockingFragmentShown() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            Log.e(TAG, "appCompatActivity is null");
            return false;
        } else if (activity.getSupportFragmentManager() != null) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return fragment instanceof UnlockingFragment;
        }

        Log.w(TAG, "getActivity().getSupportFragmentManager() is null");
        return false;
    }

    private static boolean isSsoEnabled() {
        return FeatureFlags.getInstance().isEnabled(R.bool.enable_sso);
    }

    /**
     * Clears the pending flag first. A stored URL is used as it is only when no client id is given
     * and the URL is non-empty; otherwise the URI is built from the id. The URI is opened only
     * when the host is OnBoardingActivity; any other host ignores it.
     */
    private void startSsoLogin(String clientId, String ssoUrl) {
        ssoLoginPending = false;
        Uri uri;
        if (TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(ssoUrl)) {
            uri = Uri.parse(ssoUrl);
        } else {
            uri = buildSsoUri(clientId);
        }
        Log.d(TAG, "sso uri = " + uri.toString());
        Activity activity = getActivity();
        if (activity instanceof OnBoardingActivity) {
            ((OnBoardingActivity) activity).openSsoLoginUrl(uri);
        }
    }

    /**
     * Logs in against the base domain from resources. It does nothing when there is no presenter.
     */
    private void loginToBaseDomain(String userId, String accessToken) {
        if (presenter != null) {
            String baseDomain = getString(R.string.moxo_base_domain);
            presenter.loginWithAccessToken(baseDomain, userId, accessToken, true);
        }
    }

    private void popupBiometricPrompt() {
        Handler handler = new Handler();
        // Posted twice to defer the prompt until pending UI work has run.
        handler.post(() -> handler.post(() -> {
            Log.d(TAG, "popupBiometricPrompt: ");
            // These checks run inside the posted runnable, so they see the state when it runs, not
            // when onStart posted it.
            if (isUnlockingFragmentShown() && canHandleFingerprint() && biometricManager != null) {
                biometricManager.authenticate(getActivity(), getString(R.string.moxo_base_domain), this);
                if (getArguments() != null) {
                    // Clearing the argument flag after showing the prompt stops later onStart
                    // calls on this instance from prompting again.
                    getArguments().putBoolean("key_handle_fingerprint", false);
                }
            }
        }));
    }

    /**
     * Lets onViewCreated lay out the buttons from the cached options before any network fetch. The
     * defaults are false and an empty string when nothing was cached. It does not set ssoLoaded,
     * so the network fetch still runs.
     */
    private void readLocalSsoOptions2() {
        Context context = BinderAppManager.getAppContext();
        boolean idpsValid = (Boolean) SharedPrefsUtils.getPreference(context, "idps_valid", Boolean.FALSE);
        String ssoOptionsJson = (String) SharedPrefsUtils.getPreference(context, "moxo_idps", "");
        ssoOption = SsoHelper.parseSsoOptions(ssoOptionsJson);
        ssoType = OnBoardingUtils.getSiteNameMode(ssoOption, idpsValid);
        Log.d(TAG, "readLocalSsoOptions(), option={}, type={}, idpsValid={}", ssoOption, ssoType, idpsValid);
    }

    private void applyCustomBackground(View container) {
        // The drawable is looked up by name at runtime. A result of 0 means none is bundled, and
        // the layout is left unchanged.
        int imgResId =
            getResources().getIdentifier("pre_login_bg_image", "drawable", getContext().getPackageName());

        if (imgResId != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so the size can be checked without loading the bitmap.
            // An image of 1 pixel or less in either dimension is rejected.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), imgResId, options);
            if (options.outWidth <= 1 || options.outHeight <= 1) {
                Log.w(TAG, "invalid background image");
                return;
            }

            if (AppUtils.isTablet(getContext()) && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                //For tablet, only support SCREEN_ORIENTATION_PORTRAIT while customized background is provided.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            Log.i(TAG, "use customer image for background");
            ImageView bg = container.findViewById(R.id.pro_login_bg);
            bg.setScaleType(getBackgroundScaleType2());
            bg.setImageResource(imgResId);
            bg.setVisibility(View.VISIBLE);

            //Hide logo and texts under it.
            container.findViewById(R.id.img_logo).setVisibility(View.GONE);
            if (titleView != null) {
                // INVISIBLE rather than GONE keeps the space these texts take in the layout.
                titleView.setVisibility(View.INVISIBLE);
            }
            if (subtitleView != null) {
                subtitleView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Colours filled buttons. "white" gives a white fill with primary-colour text; "black" gives a
     * black fill with white text; any other style leaves the button as it is. The login button is
     * passed here too, which compiles only because BrandingOutlinedButton is assignable to
     * BrandingMaterialButton.
     */
    private void styleSignUpButton(BrandingMaterialButton signup) {
        final String style = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(style) && signup != null) {
            if (TextUtils.equals("white", style)) {
                signup.setEnabledColor(Color.WHITE);
                signup.setEnabledTextColor(ThemeManager.getInstance().getPrimaryColor());
            } else if (TextUtils.equals("black", style)) {
                signup.setEnabledColor(Color.BLACK);
                signup.setEnabledTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Applies the same white or black style to the fingerprint button; other styles leave it
     * unchanged.
     */
    private void styleFingerprintButton() {
        final String style = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(style) && fingerprintButton != null) {
            if (TextUtils.equals("white", style)) {
                fingerprintButton.setCustomEnableColor(Color.WHITE);
            } else if (TextUtils.equals("black", style)) {
                fingerprintButton.setCustomEnableColor(Color.BLACK);
            }
        }
    }

    /**
     * Colours outlined buttons: a transparent fill with text and stroke in one colour. "default"
     * uses the primary colour without resetStyle; "white" and "black" call resetStyle first.
     */
    private void styleOutlinedButton(BrandingOutlinedButton customButton) {
        final String style = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(style) && customButton != null) {
            if (TextUtils.equals("default", style)) {
                customButton.setEnabledColor(Color.TRANSPARENT);
                customButton.setEnabledTextColor(ThemeManager.getInstance().getPrimaryColor());
                customButton.setCustomStrokeColor(ThemeManager.getInstance().getPrimaryColor());
            } else if (TextUtils.equals("white", style)) {
                customButton.resetStyle();
                customButton.setEnabledColor(Color.TRANSPARENT);
                customButton.setEnabledTextColor(Color.WHITE);
                customButton.setCustomStrokeColor(Color.WHITE);
            } else if (TextUtils.equals("black", style)) {
                customButton.resetStyle();
                customButton.setEnabledColor(Color.TRANSPARENT);
                customButton.setEnabledTextColor(Color.BLACK);
                customButton.setCustomStrokeColor(Color.BLACK);
            }
        }
    }

    /**
     * Only scanIconView is null-checked, so scanTextView must also have been found by then. Both
     * are looked up together in onViewCreated just before this call.
     */
    private void styleScanViews() {
        final String style = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(style) && scanIconView != null) {
            if (TextUtils.equals("white", style)) {
                scanIconView.setCustomEnableColor(Color.WHITE);
                scanTextView.setTextColor(Color.WHITE);
            } else if (TextUtils.equals("black", style)) {
                scanIconView.setCustomEnableColor(Color.BLACK);
                scanTextView.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Opens the login flow of OnBoardingActivity in a new activity; this activity stays open.
     */
    private void startOnboarding() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(OnBoardingActivity.createLoginIntent(activity, null, null, null, null, true));
        }
    }

    private void showSomethingWrongDialog() {
        AlertDialog.Builder builder = new TintedAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Something_went_wrong)
            .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        builder.setPositiveButton(R.string.OK, null).show();
    }

    /**
     * Exactly one of the three groups is visible after each call. Types 2 and 4 share the
     * two-button layout, 3 shows the single shared button, and every other value shows the email
     * group.
     */
    private void updateGroupVisibility(int ssoType) {
        switch (ssoType) {
        case 2:
            twoSsoLoginGroup.setVisibility(View.VISIBLE);
            emailLoginGroup.setVisibility(View.GONE);
            oneSsoLoginGroup.setVisibility(View.GONE);
            break;
        case 3:
            oneSsoLoginGroup.setVisibility(View.VISIBLE);
            emailLoginGroup.setVisibility(View.GONE);
            twoSsoLoginGroup.setVisibility(View.GONE);
            break;
        case 4:
            twoSsoLoginGroup.setVisibility(View.VISIBLE);
            emailLoginGroup.setVisibility(View.GONE);
            oneSsoLoginGroup.setVisibility(View.GONE);
            break;
        default:
            emailLoginGroup.setVisibility(View.VISIBLE);
            oneSsoLoginGroup.setVisibility(View.GONE);
            twoSsoLoginGroup.setVisibility(View.GONE);
            break;
        }
    }

    private void showConnectionError() {
        AlertDialog.Builder builder = new TintedAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Unable_to_connect)
            .setMessage(R.string.This_was_likely_caused_by_a_temporary_network_issue);
        builder.setPositiveButton(R.string.OK, null).show();
    }

    /**
     * Works in three stages. If the QR scanner module is missing and an installer exists, it asks
     * for the install and calls itself again on INSTALLED, when the module is found. Any other
     * reported state, or the lack of an installer, shows the feature-unavailable message. With the
     * module present it requests the camera permission and then starts a scan with request code
     * 1001, which onActivityResult handles.
     */
    private void scanQrCode() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        QRScannerModule qrScannerModule = (QRScannerModule) ModuleInstaller.getModule(QRScannerProvider.class);
        if (ModuleInstaller.getInstaller() != null && qrScannerModule == null) {
            ModuleInstaller.getInstaller().installModule("QRScanner", state -> {
                Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                if (state == ModuleInstaller.InstallStatus.INSTALLED) {
                    scanQrCode();
                } else {
                    CommonUiUtils.showFeatureUnavailable(getActivity());
                }
            });
            return;
        }
        if (qrScannerModule == null) {
            CommonUiUtils.showFeatureUnavailable(activity);
            return;
        }

        String[] permissions = {Manifest.permission.CAMERA};
        permissionRequester.requestPermissions(activity, permissions, 1001,
                result -> qrScannerModule.scan(UnlockingFragment.this, 1001));
    }

    /**
     * Skipped entirely for the white and black styles, so branding colours do not overwrite those
     * colours. It runs only from updateSignUpViews(true), that is, after showOrgId.
     */
    private void applyButtonColors() {
        String style = getString(R.string.pre_login_button_style);
        if (style.equals("white") || style.equals("black"))
            return;
        if (clientSsoButton != null)
            clientSsoButton.applyBrandingColors();
        if (employeeSsoButton != null)
            employeeSsoButton.applyBrandingColors();
        if (signUpButton != null)
            signUpButton.applyBrandingColors();
        if (loginButton != null)
            loginButton.applyBrandingColors();
        if (sharedSsoButton != null)
            sharedSsoButton.applyBrandingColors();
        if (contactUsButton != null)
            contactUsButton.applyBrandingColors();
        if (scanTextView != null) {
            scanTextView.setTextColor(ThemeManager.getInstance().getPrimaryColor());
        }
        if (scanIconView != null) {
            scanIconView.applyBranding();
        }
    }

    private void updateFingerprintVisibility() {
        fingerprintButton.setVisibility(isSsoRequired() ? View.VISIBLE : View.GONE);
        styleFingerprintButton();
    }

    /**
     * Sign-up and scan are shown only when their feature is enabled and the options have no client
     * idp id. When sign-up is hidden, the login button becomes filled instead of outlined, and the
     * contact-us group may appear if a label is configured. The sign-up click listener is set
     * again on each call; if no default RM is configured, it shows the error dialog instead of
     * opening sign-up.
     */
    private void updateSignUpViews(boolean updateButtonColor) {
        Log.d(TAG, "updateSignUpViews: ssoOption -> {}", ssoOption);
        boolean enableSignUp = OnBoardingUtils.isSelfSignUpEnabled(getContext()) && TextUtils.isEmpty(ssoOption.clientIdpId);
        if (enableSignUp) {
            signUpButton.setVisibility(View.VISIBLE);
            signUpButton.setOnClickListener(v -> {
                String rmToJoin = OnBoardingUtils.getDefaultRm(getContext());
                if (TextUtils.isEmpty(rmToJoin)) {
                    showSomethingWrongDialog();
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.startActivity(OnBoardingActivity.createSignUpIntent(activity, rmToJoin, false));
                    }
                }
            });
        } else {
            signUpButton.setVisibility(View.GONE);
        }

        if (!enableSignUp) {
            loginButton.setOutlineEnabled(false);
            styleSignUpButton(loginButton);
        } else {
            loginButton.setOutlineEnabled(true);
            styleOutlinedButton(loginButton);
        }

        boolean enableScanRm = OnBoardingUtils.isScanRmEnabled(getContext()) && TextUtils.isEmpty(ssoOption.clientIdpId);
        if (enableScanRm) {
            scanGroup.setVisibility(View.VISIBLE);
            scanGroup.setOnClickListener(v -> scanQrCode());
        } else {
            scanGroup.setVisibility(View.GONE);
        }

        boolean enableContactUs = !enableSignUp && !TextUtils.isEmpty(ContactUsConfig.getContactUsLabel(getActivity()));
        contactUsGroup.setVisibility(enableContactUs ? View.VISIBLE : View.GONE);

        if (updateButtonColor) {
            applyButtonColors();
        }
    }

    //region =====interface UnlockView
    @Override
    public void showProgress() {
        ProgressHud.showMessageCancelable(getActivity(), null, false);
    }

    @Override
    public void hideProgress() {
        ProgressHud.dismiss2();
    }

    /**
     * The unlock state, message and generic error callbacks do nothing on this screen; login
     * failures reach the user through showLoginError2.
     */
    @Override
    public void onUnlockReset() {
    }

    @Override
    public void onUnlockStateChanged(boolean busy, boolean cancelable) {
    }

    @Override
    public void onUnlockMessage(String message) {
    }

    @Override
    public void onLoginError(int errorCode, String errorMsg) {
    }

    @Override
    public void showError(String message) {
    }

    @Override
    public void openSsoLoginUrl() {
        // With a null client id, startSsoLogin uses this stored URL whenever it is non-empty.
        String ssoUrl = (String) SharedPrefsUtils.getPreference(getContext(), "key_sso_login_url", "");
        startSsoLogin(null, ssoUrl);
    }

    @Override
    public void finishLogin() {
        // Forwards any notification intent, shows the main window and closes the host activity. It
        // expects the fragment to still be attached.
        LoginFragment.handleNotificationIntent(getActivity().getIntent());
        MEPClient.showMEPWindow(getContext());
        getActivity().finish();
    }

    @Override
    public void onLoginAction(boolean isClientUser) {
        // Only non-client logins set the SSO login preference here. onSsoUserFound sets it for
        // every SSO user.
        if (!isClientUser) {
            SharedPrefsUtils.putPreference(getContext(), "tag_sso_login", true);
        }
        ssoLoginPending = false;
        LoginFragment.handleNotificationIntent(getActivity().getIntent());
        MEPClient.showMEPWindow(getContext());
        // A pending meeting link is opened with its stored URI, host and session code before the
        // activity finishes.
        if (MeetLinkHandler.getInstance().isDialogShowing()) {
            Uri uri = MeetLinkHandler.getInstance().getPendingUri();
            String sessionHost = MeetLinkHandler.getInstance().getPendingHost();
            String sessionCode = MeetLinkHandler.getInstance().getPendingSessionCode();
            HandleJoinMeetActivity.launchWithDetection(getActivity(), uri, sessionHost, sessionCode, true);
        }
        getActivity().finish();
    }

    @Override
    public void onSsoUserFound(String idpId, String refreshToken) {
        SharedPrefsUtils.putPreference(getContext(), "tag_sso_login", true);
        // Credentials are saved for later biometric login only when no credential login is
        // pending, the idp id is non-empty and SSO is required. Saving ends in onComplete, which
        // finishes the login. In every other case the login finishes at once.
        if (!ssoLoginPending && !TextUtils.isEmpty(idpId) && isSsoRequired()) {
            String baseDomain = getString(R.string.moxo_base_domain);
            biometricManager.saveCredentials(baseDomain, idpId, refreshToken, REQ_FINGERPRINT, this);
        } else {
            ssoLoginPending = false;
            finishLogin();
        }
    }

    /**
     * Cancels the prompt, refreshes the fingerprint button, then logs in with the returned idp id
     * as user id and the refresh token as access token.
     */
    @Override
    public void onAuthSuccess(String idpId, String refreshToken) {
        if (biometricManager != null) {
            biometricManager.cancel();
        }
        updateFingerprintVisibility();
        loginToBaseDomain(idpId, refreshToken);
    }

    /**
     * Acts only while a login is pending, and then only cancels the prompt. The request code and
     * success flag are not read.
     */
    @Override
    public void onBiometricResult(int requestCode, boolean success) {
        if (ssoLoginPending) {
            if (biometricManager != null) {
                biometricManager.cancel();
            }
        }
    }

    @Override
    public void loginWithType(String principal, String access, int requestCode) {
        // The pending flag is set before dispatch and stays set even when there is no presenter.
        ssoLoginPending = true;
        if (presenter != null) {
            switch (requestCode) {
                case REQ_FINGERPRINT:
                    loginToBaseDomain(principal, access);
                    break;
                // Codes 100 and 300 log in against the saved app domain with the client id from
                // resources: 100 with a plain login, 300 with a phone-number login.
                case 100:
                    presenter.login((String) SharedPrefsUtils.getPreference(getContext(), "key_pref_app_base_domain", ""), principal, access, getString(R.string.moxo_client_id), true, true);
                    break;
                case 300:
                    String domain = (String) SharedPrefsUtils.getPreference(getContext(), "key_pref_app_base_domain", "");
                    String clientId = getString(R.string.moxo_client_id);
                    presenter.loginWithPhoneNumber(domain, principal, access, clientId, true);
                    break;
                default:
                    // The two fixed principal strings route to the base-domain login; any other
                    // principal uses a plain login against the saved domain.
                    if ("pure_sso_login_user_id".equals(principal) || "hybrid_sso_login_user_id".equals(principal)) {
                        loginToBaseDomain(principal, access);
                    } else {
                        String subDomain = (String) SharedPrefsUtils.getPreference(getContext(), "key_pref_app_base_domain", "");
                        presenter.login(subDomain, principal, access, getString(R.string.moxo_client_id), true, true);
                    }
                    break;
            }
        }
    }

    /**
     * Fingerprint saving is over, whatever its result: the login goes on.
     */
    @Override
    public void onComplete() {
        ssoLoginPending = false;
        finishLogin();
    }

    @Override
    public void showLoginError2(int errorCode, boolean byPhoneNumber) {
        if (getActivity() == null) {
            return;
        }
        // Error code 3000 shows the connection dialog; every other code shows the generic dialog.
        // byPhoneNumber is not read.
        if (errorCode == 3000) {
            showConnectionError();
        } else {
            showSomethingWrongDialog();
        }
    }

    // The welcome page has no logo, phone switch or site page of its own.
    @Override
    public void loadLogo(String logoUrl) {
    }

    @Override
    public void updateSsoVisibility(boolean showSso, boolean phonePrimary) {
    }

    @Override
    public void checkDomainSuccess() {
    }

    @Override
    public void showOrgId(String orgId) {
        // Stores the id statically for buildSsoUri, caches the sign-up and scan flags, then
        // redraws with branding colours. This is the only call that passes true to
        // updateSignUpViews.
        this.orgId = orgId;
        OnBoardingUtils.cacheSelfSignUpEnabled(getContext());
        OnBoardingUtils.cacheScanRmEnabled(getContext());
        updateSignUpViews(true);
    }
    //endregion

    //region ====== override methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are only logged.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Code 100 comes from ContactUsActivity and shows a message-sent snackbar.
        if (requestCode == 100) {
            View view = UnlockingFragment.super.getView();
            SnackbarUtils.makeSnackbarFromRes(view, R.string.Message_sent, -1);
        } else if (requestCode == 1001) {
            // The scan result is expected in the "result" extra. Its string is parsed as a URI and
            // passed to GroupJoinHandler.
            String ret = data.getStringExtra("result");
            Log.d(TAG, "scan result: {}", ret);
            Uri uri = Uri.parse(ret);
            GroupJoinHandler.forwardUri(activity, uri);
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId == R.id.btn_login) {
            startOnboarding();
        } else if (resId == R.id.btn_shared_sso_login) {
            // The shared and client buttons behave alike: once checkSsoOptions2 succeeds, SSO
            // starts with the client idp id, and any failure shows the connection dialog.
            checkSsoOptions2(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    startSsoLogin(ssoOption.clientIdpId, null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    showConnectionError();
                }
            });
        } else if (resId == R.id.btn_client_sso_login) {
            checkSsoOptions2(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    startSsoLogin(ssoOption.clientIdpId, null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    showConnectionError();
                }
            });
        } else if (resId == R.id.btn_employee_sso_login) {
            // For type 2, the employee button opens the regular login flow instead of SSO with the
            // internal idp id.
            if (ssoType == 2) {
                startOnboarding();
            } else {
                checkSsoOptions2(new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        startSsoLogin(ssoOption.internalIdpId, null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        showConnectionError();
                    }
                });
            }
        } else if (resId == R.id.btn_login_fingerprint) {
            // A tap authenticates directly, without the argument and screen checks that the
            // automatic prompt applies.
            if (biometricManager != null) {
                biometricManager.authenticate(getActivity(), getString(R.string.moxo_base_domain), this);
            }
        } else if (resId == R.id.btn_contact_us) {
            openContactUs();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here but attached only in onCreateView, so its view callbacks
        // start once the layout exists.
        presenter = new UnlockPresenterImpl();
        presenter.setBaseDomain(getString(R.string.moxo_base_domain));
        coreSdk = CoreSdk.getInstance();
        biometricManager = new BiometricManager(getActivity());
        permissionRequester = PermissionHelper.forFragment(this);
        // Scoped to the activity, so fetched options are shared with other fragments of the same
        // activity.
        ssoViewModel = ViewModelProviders.of(getActivity()).get(SSOViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_unlocking, container, false);
        presenter.attachView(this);
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener may still be registered if the connection never returned while the fragment
        // was alive.
        coreSdk.removeNetworkStateListener(networkListener);
        ProgressHud.dismissFor(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the helper run the callback that starts the QR scan.
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // When online, the SSO options and the org are fetched at once; otherwise the network
        // listener defers both until a connection is available.
        if (AppUtils.isNetworkConnected(getContext())) {
            if (isSsoEnabled()) {
                Log.d(TAG, "onStart, network connected, retrieve sso options...");
                ssoViewModel.fetchSsoOptions(ssoOptionCallback);
            }
            presenter.fetchMockOrgId2();
        } else {
            coreSdk.addNetworkStateListener(networkListener);
        }
        updateFingerprintVisibility();
        // Runs on each start, but the prompt appears only while the argument flag is still set.
        popupBiometricPrompt();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (biometricManager != null) {
            // Cancels any open biometric prompt so it does not outlive the visible screen.
            biometricManager.cancel();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.textView3);
        subtitleView = view.findViewById(R.id.textView4);
        // The subtitle text depends on whether site name is enabled.
        if (AppUtils.isSiteNameEnabled(getContext())) {
            subtitleView.setText(R.string.One_stop_Client_Portal);
        } else {
            subtitleView.setText(R.string.Secure_Communication);
        }

        // Must run after titleView and subtitleView are found, because a custom background hides
        // them.
        applyCustomBackground(view);

        signUpButton = view.findViewById(R.id.unlocking_signup);
        styleSignUpButton(signUpButton);

        loginButton = view.findViewById(R.id.btn_login);
        styleOutlinedButton(loginButton);
        loginButton.setOnClickListener(this);
        loginButton.setTextColor(ThemeManager.getInstance().getPrimaryColor());

        emailLoginGroup = view.findViewById(R.id.email_login_group);

        oneSsoLoginGroup = view.findViewById(R.id.one_sso_login_group);

        twoSsoLoginGroup = view.findViewById(R.id.two_sso_login_group);

        //Open the debug menu after a long press on the logo
        View logo = view.findViewById(R.id.img_logo);
        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DebugMenu.show(getActivity());
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        sharedSsoButton = view.findViewById(R.id.btn_shared_sso_login);
        styleSignUpButton(sharedSsoButton);
        sharedSsoButton.setOnClickListener(this);

        clientSsoButton = view.findViewById(R.id.btn_client_sso_login);
        styleSignUpButton(clientSsoButton);
        clientSsoButton.setOnClickListener(this);

        employeeSsoButton = view.findViewById(R.id.btn_employee_sso_login);
        styleOutlinedButton(employeeSsoButton);
        employeeSsoButton.setOnClickListener(this);

        scanGroup = view.findViewById(R.id.unlocking_scan_group);

        fingerprintButton = view.findViewById(R.id.btn_login_fingerprint);
        fingerprintButton.setOnClickListener(this);

        contactUsButton = view.findViewById(R.id.btn_contact_us);
        contactUsButton.setOnClickListener(this);
        styleOutlinedButton(contactUsButton);
        contactUsGroup = view.findViewById(R.id.layout_contact_us);

        scanTextView = view.findViewById(R.id.unlocking_scan_text);
        scanIconView = view.findViewById(R.id.unlocking_scan_icon);
        styleScanViews();
        // To refresh the sso views.
        if (isSsoEnabled()) {
            // The cached options set ssoType before the first updateGroupVisibility call below, so
            // the first layout already reflects them.
            readLocalSsoOptions2();
        }

        // Initial layout from the cached or default state; ssoOptionCallback redraws it after a
        // fetch, and showOrgId adds the branding colours.
        updateFingerprintVisibility();
        updateGroupVisibility(ssoType);
        updateSignUpViews(false);
    }
    //endregion
}
