package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.mepsdk.util.PoweredByLogo;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXProfileItemView;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

import app.host.module.ModuleInstaller;

import java.util.Collection;
import java.util.List;

/**
 * <p>The fragment class to show the current user's profile.
 */
public class ProfileFragment extends BaseFragment implements ProfileView {

    private static final String TAG = ProfileFragment.class.getSimpleName();

    private MXCoverView avatarView;
    private TextView nameView;
    private TextView emailView;

    private View policiesView;
    private View logoutView;
    private View helpCenterView;
    private View contactSupportView;
    private ImageView poweredByView;
    private TextView brandNameView;
    private ProfileActions listener;
    private MXProfileItemView helpSupportItem;

    private ProfilePresenter presenter;
    private ExtBadgeView badgeView;

    /**
     * The receiver is registered in onStart and unregistered in onStop, and only when
     * multi-account is enabled. The action and feature are checked again on receipt, so other
     * broadcasts never touch the badge.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED".equals(intent.getAction()) && AppUtils.isSiteNameEnabled(context)) {
                // update total badge count
                refreshBadgeCount();
            }
        }
    };

    /**
     * The presenter is created here so it exists before any lifecycle callback, and attach, detach
     * and cleanup never see null.
     */
    public ProfileFragment() {
        presenter = new ProfilePresenterImpl();
    }

    /**
     * Queries the unread total across accounts. The callback can arrive before the options menu
     * exists or after it is gone, so badgeView is null-checked. An error leaves the current badge
     * as it is.
     */
    private void refreshBadgeCount() {
        // update total badge count
        AccountManager.getInstance().queryTotalBadgeNumber(new ResultCallback<Integer>() {
            @Override
            public void onCompleted(Integer totalCount) {
                Log.v(TAG, "Update badge number {}", totalCount);
                if (badgeView != null) {
                    badgeView.setBadgeCount(totalCount);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * Logout runs only after confirmation. Log Out is shown in red and Cancel in the brand color.
     */
    private void showLogoutDialog() {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(getContext());
        builder.setMessage(R.string.Are_you_sure_you_want_to_log_out)
                .setPositiveButton(R.string.Log_Out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presenter != null) {
                            presenter.logout();
                        }
                    }
                }).setNegativeButton(R.string.Cancel, null);
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(BinderAppManager.getColor(R.color.mxRed));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeManager.getInstance().getBrandColor());
        // On API 29 and above, force dark is disabled on Cancel so the brand color is not
        // recolored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setForceDarkAllowed(false);
        }
    }

    /**
     * Runs in two passes. If an installer exists but the scanner module is missing, it installs
     * "QRScanner" and calls itself again on INSTALLED, so the second pass finds the module. Any
     * other install state shows the failure message. It does nothing once the fragment is
     * detached.
     */
    private void scanQrCode() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final QRScannerModule qrScannerModule = (QRScannerModule) ModuleInstaller.getModule(QRScannerProvider.class);
        if (ModuleInstaller.getInstaller() != null && qrScannerModule == null) {
            // install the scanner module on demand, then retry
            ModuleInstaller.getInstaller().installModule("QRScanner", new ModuleInstaller.InstallCallback() {
                @Override
                public void onResult(ModuleInstaller.InstallStatus installState) {
                    Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", installState);
                    if (installState == ModuleInstaller.InstallStatus.INSTALLED) {
                        scanQrCode();
                    } else {
                        CommonUiUtils.showFeatureUnavailable(getActivity());
                    }
                }
            });
            return;
        }
        // Request code 1001 serves both the camera permission request and the scan, and
        // onActivityResult matches 1001 to read the scan. The scan starts whatever result code the
        // permission callback reports.
        mPermissionHelper.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 1001, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int resultCode) {
                if (qrScannerModule != null) {
                    qrScannerModule.scan(ProfileFragment.this, 1001);
                }
            }
        });
    }

    public void setListener(ProfileActions listener) {
        this.listener = listener;
    }

    @Override
    public void showHelp() {
        MepClientInternal.showWindow(getActivity());
    }

    /**
     * Non-OK results are only logged. Results that arrive while detached go to super. For 1001,
     * the "result" extra is parsed as a URI and forwarded to GroupJoinHandler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1001:
                String url = data.getStringExtra("result");
                Log.d(TAG, "scan result: {}", url);
                GroupJoinHandler.forwardUri(activity, Uri.parse(url));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The account-switch action exists only with multi-account enabled. Its badge view is captured
     * here and refreshed at once, so the count shows without waiting for a broadcast. Alpha 0x99
     * is 153 of 255, about 60% opacity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (AppUtils.isSiteNameEnabled(getContext())) {
            inflater.inflate(R.menu.menu_account_tab, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_account_switch);
            View actionView = menuItem.getActionView();
            final ImageView switchAccountIconIv = actionView.findViewById(R.id.iv_action_item_switch_account_icon);
            switchAccountIconIv.setImageAlpha(0x99);
            badgeView = actionView.findViewById(R.id.tv_action_item_switch_account_badge);

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountActivity.start(getActivity());
                }
            });

            refreshBadgeCount();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_my_client_profile, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        // The view is detached on every view teardown and attached again at the end of
        // onViewCreated, so a recreated view reuses the same presenter. Cleanup happens only once,
        // in onDestroy.
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.navigateUp();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Paired with onStop, so the receiver is live only while started. The refresh on start picks
     * up counts that changed while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (AppUtils.isSiteNameEnabled(getContext())) {
            IntentFilter intentFilter = new IntentFilter("com.belrazo.ACTION_UNREAD_COUNT_UPDATED");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(unreadReceiver, intentFilter);
            refreshBadgeCount();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppUtils.isSiteNameEnabled(getContext())) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(unreadReceiver);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The options menu is requested only once an action bar is in place, because
        // onCreateOptionsMenu relies on its action view.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar((Toolbar) view.findViewById(R.id.ext_profile_toolbar));
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        view.findViewById(R.id.profile_upper_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.openProfileDetails();
                }
            }
        });
        TextView versionView = view.findViewById(R.id.tv_version);
        // Formatted as "name (code)", for example "6.1.0 (210120)".
        versionView.setText(String.format("%s (%s)", AppUtils.getVersionName(getContext(), "6.1.0"), AppUtils.getVersionCode(getContext(), 210120)));
        versionView.setVisibility(View.VISIBLE);

        brandNameView = view.findViewById(R.id.tv_brand_name);
        if (AppUtils.isSiteNameEnabled(getActivity())) {
            final OrgEntity org = CoreSdk.getInstance().getGroupManager().getGroup();
            String brandName = org.getDisplayName();
            brandNameView.setText(brandName);
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }

        avatarView = view.findViewById(R.id.ext_profile_avatar);
        nameView = view.findViewById(R.id.ext_profile_name);
        emailView = view.findViewById(R.id.ext_profile_email);
        // The help center and contact support rows both require a non-null org with support
        // enabled.
        final OrgEntity org = CoreSdk.getInstance().getGroupManager().getGroup();
        final View helpCardView = view.findViewById(R.id.card_view_help);
        helpSupportItem = (MXProfileItemView)view.findViewById(R.id.item_help_support);
        helpSupportItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
        // Toggles the help card. The arrow follows it, pointing up while the card is visible and
        // down while it is gone.
        helpSupportItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpCardView.getVisibility() == View.GONE ){
                    helpCardView.setVisibility(View.VISIBLE);
                    helpSupportItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_up);
                } else {
                    helpCardView.setVisibility(View.GONE);
                    helpSupportItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
                }
            }
        });


        helpCenterView = view.findViewById(R.id.ext_profile_help_center);
        helpCenterView.setVisibility(org != null && org.isShowHelpSupport() ? View.VISIBLE : View.GONE);
        helpCenterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUiUtils.openSupportLink();
            }
        });

        contactSupportView = view.findViewById(R.id.ext_profile_contact_support);
        contactSupportView.setVisibility(org != null && org.isShowHelpSupport() ? View.VISIBLE : View.GONE);
        contactSupportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportActivity.start(getActivity());
            }
        });

        policiesView = view.findViewById(R.id.ext_profile_policies);
        policiesView.setVisibility(View.VISIBLE);
        policiesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUiUtils.openWebsiteLink();
            }
        });
        View scanView = view.findViewById(R.id.ext_profile_scan);
        if (org.isQrCodeEnabled()) {
            scanView.setVisibility(View.VISIBLE);
            scanView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanQrCode();
                }
            });
        } else {
            scanView.setVisibility(View.GONE);
        }
        logoutView = view.findViewById(R.id.profile_logout);
        logoutView.setVisibility(View.VISIBLE);
        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
        poweredByView = view.findViewById(R.id.powered_by_belrazo);
        PoweredByLogo.showPoweredByLogo(poweredByView, getContext());
        poweredByView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoweredByLogo.openLogoLink(getActivity(), true);
            }
        });
        // Only visibility depends on the setting, so the logo keeps its click listener even when
        // hidden.
        poweredByView.setVisibility(AppSettings.getInstance().isPoweredByHidden() ? View.GONE : View.VISIBLE);
        // Attaching last means presenter callbacks such as showProfile find the avatar, name and
        // email views already bound.
        presenter.attachView(this);
    }

    /**
     * Stores false under "tag_sso_login" in shared preferences.
     */
    @Override
    public void resetSsoLogin() {
        SharedPrefsUtils.put(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    /**
     * The email field shows the member's fallback display name from UserDisplayUtils.
     */
    @Override
    public void showProfile(OrgMember member) {
        AvatarBinder.bindAvatar(avatarView, member, false);
        String fullName = ContactNameUtils.getNameOrDefault(member);
        nameView.setText(fullName);
        String email = UserDisplayUtils.getFallbackDisplayName(member);
        emailView.setText(email);
    }

    /**
     * This screen renders none of these lists or presence data, so such calls are accepted and
     * ignored.
     */
    @Override
    public void showMembers(@Nullable Collection<UserBinder> members) {}

    /**
     * Host callbacks. Both are null-checked at the call sites, so the events are dropped while no
     * listener is set.
     */
    public interface ProfileActions {
        void navigateUp();

        void openProfileDetails();
    }

    @Override
    public void showOrganizations(List<Feed> orgs) {

    }

    @Override
    public void showQuickLinks(List<QuickLinkData> links) {

    }

    @Override
    public void showFavoriteLinks(List<QuickLinkData> links) {

    }

    @Override
    public void showPresenceInfo2(PresenceInteractor.PresenceData presenceData) {

    }

    @Override
    public void showRecentLinks(List<QuickLinkData> links) {
    }
}
