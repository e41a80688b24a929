/*
 * Shows one user's profile card (avatar, name, title, email, phone and user ID) and routes the
 * toolbar, edit, change-password and email-verify taps. The views are looked up in onViewCreated,
 * and then the fragment attaches itself to the presenter, which feeds data through the ProfileView
 * callbacks. Only showProfile renders anything; the other callbacks are ignored. Back and edit
 * taps are not handled here: they go to a ProfileActionListener that the hosting activity sets,
 * and with no listener set they do nothing. The presenter is detached when the view is destroyed
 * and cleaned up when the fragment is destroyed.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.PhoneNumberFormatter;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.mepsdk.verified.EmailVerifiedActivity;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

/**
 * Display detail info of the client.
 */
public class ClientProfileFragment extends BaseFragment implements ProfileView {
    private static final String logTag = ClientProfileFragment.class.getSimpleName();

    /**
     * Holds the last user passed to showProfile. It stays null until the first render, and the
     * email-verify tap does nothing while it is null.
     */
    private User2 currentUser = null;

    private TextView nameView;
    private TextView titleView;
    private TextView emailVerifyView;
    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView userIdItem;
    private MXCoverView avatarView;

    /**
     * Created with the fragment and used for its whole life: attached at the end of onViewCreated,
     * detached in onDestroyView and cleaned up in onDestroy. Between a detach and the next attach
     * it must not touch the view fields.
     */
    private ProfilePresenter presenter = new ProfilePresenterImpl();
    private FloatingActionButton editButton;
    private View changePasswordItem;

    /**
     * Set by the host through setProfileActionListener and not kept in saved state. After a
     * recreation the host must set it again, which ProfileDetailsActivity.onCreate does for
     * restored fragments.
     */
    private ProfileActionListener profileActionListener;

    @Override
    public void showHelp() {
        MepClientInternal.showWindow(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK, including a cancelled scan, is logged and dropped
        // before the request code is checked, so the base class never sees it.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(logTag, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }

        final FragmentActivity activity = getActivity();
        // With no activity attached there is nothing to open the scanned link in, so the result is
        // passed to the base class unchanged.
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        switch (requestCode) {

            // QR code scan result
            case 1001:
                // Request 1001 returns the scanned text in the "result" extra. The text is parsed
                // as a Uri and handed, with the activity, to GroupJoinHandler.
                final String s = intent.getStringExtra("result");
                Log.d(logTag, "scan result: {}", s);
                final Uri uri = Uri.parse(s);
                GroupJoinHandler.forwardUri(activity, uri);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.mep_fragment_my_client_profile_detail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is detached here, not in onDestroy, so it stops writing to views that no
        // longer exist while the fragment instance may still live on.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The Up item is consumed (returns true) even when no listener is set, so the base class
        // never handles it.
        if (id == android.R.id.home) {//trigger the same action as clicking on the back button.
            if (profileActionListener != null) {
                profileActionListener.onBackClicked();
            }
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The toolbar is wired only when an activity is attached. Its navigation click calls
            // the activity's onBackPressed directly, not the listener, and checks getActivity
            // again because the fragment may be detached by the time of the click.
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.ext_profile_toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }

        avatarView = (MXCoverView) view.findViewById(R.id.ext_profile_avatar);
        nameView = (TextView) view.findViewById(R.id.ext_profile_name);
        titleView = (TextView) view.findViewById(R.id.ext_profile_title);
        emailItem = (MXProfileDetailItemView) view.findViewById(R.id.ext_profile_email);
        phoneItem = (MXProfileDetailItemView) view.findViewById(R.id.ext_profile_phone);
        userIdItem = (MXProfileDetailItemView) view.findViewById(R.id.ext_profile_user_id);
        View accountSecurityView = view.findViewById(R.id.tv_account_security);
        changePasswordItem = view.findViewById(R.id.item_change_password);

        // The SSO flag comes from shared preferences under "tag_sso_login" and defaults to false.
        // When it is true, the account-security header and the change-password row are hidden.
        // Visibility is decided only here, so a later resetSsoLogin takes effect only the next
        // time the view is created.
        boolean isSSOLogin = (Boolean) SharedPrefsUtils.getPreference(getContext(),
                "tag_sso_login", Boolean.FALSE);
        accountSecurityView.setVisibility(isSSOLogin ? View.GONE : View.VISIBLE);
        changePasswordItem.setVisibility(isSSOLogin ? View.GONE : View.VISIBLE);
        changePasswordItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
                startActivity(intent);

            }
        });
        // The verify link is the right-hand text of the email row. If that row has no such view,
        // no click listener is attached.
        emailVerifyView = emailItem.getRightTextView();
        if (emailVerifyView != null) {
            emailVerifyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentUser != null) {
                        EmailVerifiedActivity.start(ClientProfileFragment.this.getActivity(), currentUser);
                    }
                }
            });
        }

        SessionManager.getInstance().getCurrentUser();

        // The floating edit button only forwards to the host listener. The edit screen itself is
        // pushed by the activity.
        editButton = (FloatingActionButton) view.findViewById(R.id.ext_profile_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (profileActionListener != null) {
                    profileActionListener.onEditClicked();
                }
            }
        });

        // Attached last so every view field is assigned before the presenter can call showProfile,
        // which writes to those fields.
        presenter.attachView(this);
    }

    @Override
    public void resetSsoLogin() {
        // Clears only the stored flag. The rows already hidden stay hidden until onViewCreated
        // runs again.
        SharedPrefsUtils.putPreference(getContext(), "tag_sso_login", Boolean.FALSE);
    }


    @Override
    public void showProfile(OrgMember user) {
        // Kept so the email-verify tap can pass this user to EmailVerifiedActivity.
        currentUser = user;

        AvatarBinder.bindAvatar(avatarView, user, false);

        String title = user.getTitle();
        String phone = PhoneNumberFormatter.formatPhoneNumber(UserDisplayUtils.getFullNameOrLastName(user));
        String email = UserDisplayUtils.getNameOrEmail(user);
        String userId = user.getUserId();
        boolean isNobody = user.isNobody();

        // Each render hides the verify link, and no code in this class shows it again.
        emailVerifyView.setVisibility(View.GONE);

        nameView.setText(ContactNameUtils.getNameOrDefault(user));
        // The title is hidden for a "nobody" user or for an empty title. TextUtils.isEmpty treats
        // null and "" the same, so a null title also hides the row.
        if (isNobody || TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
        }

        // The email, phone and user-ID rows follow one pattern: hidden when the value is null or
        // empty, otherwise the subtitle is set and the row is shown. Because each row is set every
        // time, a second showProfile with less data hides rows shown earlier.
        if (TextUtils.isEmpty(email)) {
            emailItem.setVisibility(View.GONE);
        } else {
            emailItem.setVisibility(View.VISIBLE);
            emailItem.setSubtitle(email);
        }

        if (TextUtils.isEmpty(phone)) {
            phoneItem.setVisibility(View.GONE);
        } else {
            phoneItem.setSubtitle(phone);
            phoneItem.setVisibility(View.VISIBLE);
        }

        // The user ID needs both an active session and a non-empty ID. For example, a user with an
        // ID while no session is active still gets the row hidden.
        if (UserDisplayUtils.isSessionActive() && !TextUtils.isEmpty(userId)) {
            userIdItem.setSubtitle(userId);
            userIdItem.setVisibility(View.VISIBLE);
        } else {
            userIdItem.setVisibility(View.GONE);
        }

        // Called last, after all three rows have their final visibility for this render.
        CommonUiUtils.updateItemLayoutCorners(emailItem, phoneItem, userIdItem);
    }

    /**
     * This screen renders only the profile. Organizations, quick, favorite and recent links,
     * presence and member data from the presenter are dropped on purpose.
     */
    @Override
    public void showOrganizations(List<Feed> organizations) {
        // do nothing here
    }

    @Override
    public void showQuickLinks(List<QuickLinkData> linkData) {
        // do nothing here
    }
    @Override
    public void showFavoriteLinks(List<QuickLinkData> linkData) {
        // do nothing here
    }
    @Override
    public void showPresenceInfo2(PresenceInteractor.PresenceData dataPresence) {
        // do nothing here
    }

    @Override
    public void showRecentLinks(List<QuickLinkData> linkData) {
        // do nothing here
    }

    /**
     * May be set to null, which makes the back and edit callbacks no-ops. It should be set before
     * the fragment is shown so the first taps are routed.
     */
    public void setProfileActionListener(ProfileActionListener profileActionListener) {
        this.profileActionListener = profileActionListener;
    }

    /**
     * A simple callback interface to be implemented by the activity holding this fragment.
     * The activity will navigate accordingly when the callbacks happen.
     */
    public interface ProfileActionListener {
        void onBackClicked();
        void onEditClicked();
    }

    @Override
    public void showMembers(Collection<UserBinder> users) {

    }
}
