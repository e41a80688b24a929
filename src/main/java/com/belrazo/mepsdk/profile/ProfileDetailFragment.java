/*
 * Shows one user's profile: avatar, name, title and company, presence, contact rows, call and chat
 * buttons, and for other users a list of shared conversations. newInstance packs the user and
 * three hide flags into the argument bundle, and onCreate restores them and builds a
 * PresencePresenterImpl and a ContactPresenter for that user. onViewCreated binds every view and
 * listener first and only then attaches the fragment to both presenters, which answer through
 * refreshUser, showPresenceInfo2, showMeetList and the call callbacks. Edit, back and view-all
 * actions leave through the ProfileDetailListener set by the host, views are detached in
 * onDestroyView, and the presenters are cleaned up in onDestroy.
 */
package com.belrazo.mepsdk.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.FloatingMeetController;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.PhoneNumberFormatter;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.FeatureConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contacts.ContactPresenter;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.OooMessage;
import com.belrazo.mepsdk.profile.presence.ShareConversationAdapter;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.mepsdk.util.PresenceUtils;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.mepsdk.verified.EmailVerifiedActivity;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView2;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.List;

/**
 * Acts as the view for both presenters and also serves as the click listener for the view-all
 * button.
 */
public class ProfileDetailFragment extends BaseFragment implements PresenceView, UserProfileContract.UserProfileView,
        View.OnClickListener {
    private static final String TAG = ProfileDetailFragment.class.getSimpleName();

    /**
     * Navigation callbacks to the host; every call site checks for a null listener first, so
     * leaving it unset just turns these actions into no-ops.
     */
    public interface ProfileDetailListener {
        void onEdit();

        void onBack();

        void onViewAll();
    }

    private MXCoverView coverView;
    private TextView nameView;

    private TextView titleView;
    private TextView companyView;

    private MXPresenceTextView presenceStatusView;
    private View presenceGroup;

    private View presenceMsgGroup;
    private TextView presenceOooTime;
    private TextView presenceMsg;

    private View callGroup;
    private BrandingTextView callButton;
    private BrandingTextView chatButton;

    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView phoneExtItem;
    private MXProfileDetailItemView userIdItem;

    private FloatingActionButton editButton;
    private ProfileDetailListener listener;
    /**
     * Restored from the arguments in onCreate; onViewCreated and refreshUser dereference it
     * without a null check, so the arguments must carry a user.
     */
    private User2 user;

    private PresencePresenter presenter;
    /**
     * Drives calling, chatting, call-status checks and the shared meet list, and answers through
     * this fragment's view callbacks.
     */
    private ContactPresenter presenceInteractor;
    /**
     * When true, the call and chat group is hidden for a current user who is not internal, and
     * onRelationDeleted2 no longer navigates back.
     */
    private boolean hideChatMeet;
    private boolean hideEditButton;
    /**
     * Defaults to true in onCreate, so the account-security and general-settings sections appear
     * only when the caller passes false explicitly.
     */
    private boolean hideChangePassword;
    private RecyclerView shareConversationList;
    private ShareConversationAdapter sharedAdapter;
    private TextView viewAllButton;
    private TextView shareConversationTitle;
    private TextView emptyLayout;
    /**
     * Looked up only for one's own profile with change password allowed; otherwise it stays null.
     */
    private MXProfileDetailItemView2 changePasswordItem;
    private View externalBadge;
    private View externalText;
    private View generalSettingsView;
    /**
     * Stays null unless the own-profile settings block in onViewCreated runs, which
     * refreshMeetInfo checks before touching it.
     */
    private MXProfileDetailItemView2 editWelcomeItem;
    /**
     * Right-hand text view of the email row, which may be null; its click opens
     * EmailVerifiedActivity, but refreshUser hides it on every redraw.
     */
    private View emailBadge;
    private TextView contactInfoTitle;

    /**
     * Keeps the external badge and its label in step so one never shows without the other.
     */
    private void setExternalVisibility(int visibility) {
        externalBadge.setVisibility(visibility);
        externalText.setVisibility(visibility);
    }

    private void setTitleCompanyVisibility(int visibility) {
        titleView.setVisibility(visibility);
        companyView.setVisibility(visibility);
    }

    /**
     * A UserRelation is wrapped as a UserRelationVO and any other user as a UserObjectVO; onCreate
     * tells them apart by VO type, and the bundle keys here must match the ones read there.
     */
    static ProfileDetailFragment newInstance(User2 user, boolean hideChatMeet, boolean hideEditButton, boolean hideChangePassword) {
        ProfileDetailFragment fragment = new ProfileDetailFragment();
        Bundle bundle = new Bundle();
        if (user instanceof UserRelation) {
            bundle.putParcelable("user", Parcels.wrap(UserRelationVO.from((UserRelation) user)));
        } else {
            bundle.putParcelable("user", Parcels.wrap(UserObjectVO.from(user)));
        }
        bundle.putBoolean("hide_chat_meet", hideChatMeet);
        bundle.putBoolean("hide_edit_button", hideEditButton);
        bundle.putBoolean("hide_change_password", hideChangePassword);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Should be set by the host before the user interacts, since events that arrive while it is
     * null are dropped.
     */
    public void setListener(ProfileDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Parcels.unwrap returns the VO stored by newInstance; the instanceof check mirrors
            // the branch used when wrapping.
            Object obj = Parcels.unwrap(bundle.getParcelable("user"));
            if (obj != null) {
                if (obj instanceof UserRelationVO) {
                    user = ((UserRelationVO) obj).toUserRelation();
                } else {
                    user = ((UserObjectVO) obj).toUserObject();
                }
            }
            hideChatMeet = bundle.getBoolean("hide_chat_meet", false);
            hideEditButton = bundle.getBoolean("hide_edit_button", false);
            hideChangePassword = bundle.getBoolean("hide_change_password", true);
        }

        // The presenters are created before any view exists; attaching them waits until
        // onViewCreated has bound the views they write to.
        presenter = new PresencePresenterImpl(user);
        presenceInteractor = new ContactPresenter();
        presenceInteractor.init(user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_profile_detail, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Casting to AppCompatActivity assumes such a host; installing the toolbar as support
        // action bar lets the home arrow reach onOptionsItemSelected, and the options menu is
        // enabled only when an action bar exists.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.profile_detail_toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        shareConversationList = (RecyclerView) view.findViewById(R.id.share_conversation_list);
        shareConversationList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        // Tapping a shared conversation opens it through OpenChat for the tapped binder.
        sharedAdapter = new ShareConversationAdapter(new ShareConversationAdapter.ConversationClickListener() {
            @Override
            public void onConversationClick(View view, UserBinder binder) {
                new OpenChat(getActivity(), null).openChat(binder);
            }
        });
        shareConversationList.setAdapter(sharedAdapter);
        viewAllButton = (TextView) view.findViewById(R.id.view_all);
        viewAllButton.setOnClickListener(this);
        shareConversationTitle = (TextView) view.findViewById(R.id.share_conversation_title);
        emptyLayout = (TextView) view.findViewById(R.id.empty_layout);

        coverView = view.findViewById(R.id.profile_detail_avatar);
        nameView = view.findViewById(R.id.profile_detail_name);
        userIdItem = (MXProfileDetailItemView) view.findViewById(R.id.profile_detail_misc_user_id);
        titleView = view.findViewById(R.id.profile_detail_title);
        companyView = view.findViewById(R.id.profile_detail_company);
        callGroup = view.findViewById(R.id.profile_detail_misc_call_group);
        callButton = (BrandingTextView) view.findViewById(R.id.profile_detail_misc_call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a meet is running, the tap brings the floating meet window back instead of
                // starting a second call; if the presenter reports an active call, the tap is
                // ignored.
                if (LiveMeetManager.isMeetInProgress()) {
                    FloatingMeetController.getInstance().showMeetWindow();
                } else {
                    if (presenceInteractor != null && presenceInteractor.isCallActive()) {
                        return;
                    }
                    // Permissions are requested before dialing; when the helper reports back, the
                    // presenter starts the call and reports through onCallStarting, onCallStarted
                    // or onCallFailed.
                    mPermissionHelper.requestPermissions(getContext(), 20190,
                            new PermissionHelper.PermissionCallback() {
                                @Override
                                public void onPermissionResult(int resultCode) {
                                    presenceInteractor.startCall();
                                }
                            });
                }
            }
        });
        externalBadge = view.findViewById(R.id.profile_detail_external_badge);
        externalText = view.findViewById(R.id.profile_detail_external_text);
        chatButton = (BrandingTextView) view.findViewById(R.id.profile_detail_misc_chat);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenceInteractor.startChat();
            }
        });
        presenceStatusView = view.findViewById(R.id.profile_detail_presence_status);
        presenceGroup = view.findViewById(R.id.profile_detail_presence_group);
        boolean presenceEnabled = FeatureConfig.isPresenceEnabled();
        // Initial visibility follows only the feature flag; showPresenceInfo2 refines it once
        // presence data arrives, and the message group stays hidden until then.
        presenceGroup.setVisibility(presenceEnabled ? View.VISIBLE : View.GONE);
        presenceMsgGroup = view.findViewById(R.id.profile_detail_presence_msg_group);
        presenceMsgGroup.setVisibility(View.GONE);
        presenceOooTime = view.findViewById(R.id.profile_detail_presence_ooo_time);
        presenceMsg = view.findViewById(R.id.profile_detail_presence_msg);
        contactInfoTitle = view.findViewById(R.id.contact_info_title);
        emailItem = (MXProfileDetailItemView) view.findViewById(R.id.profile_detail_misc_email);
        // Email and phone subtitles take the theme accent color to mark them as tappable.
        emailItem.setSubtitleTextColor(ThemeManager.getInstance().getAccentColor());
        emailItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // Builds a mailto intent for the user's email and starts it only when some app can
                // handle it, so a device without a mail app does not raise
                // ActivityNotFoundException.
                intent.setData(Uri.parse("mailto:" + UserDisplayUtils.getEmail(user)));
                if (UiUtils.isIntentResolvable(getActivity(), intent)) {
                    startActivity(intent);
                }
            }
        });

        emailBadge = emailItem.getRightTextView();
        if (emailBadge != null) {
            emailBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmailVerifiedActivity.start(getActivity(), user);
                }
            });
        }

        phoneItem = (MXProfileDetailItemView) view.findViewById(R.id.profile_detail_misc_phone);
        phoneItem.setSubtitleTextColor(ThemeManager.getInstance().getAccentColor());
        phoneItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only prefills the dialer with the number and lets the person place
                // the call, and it is started only when resolvable.
                intent.setData(Uri.parse("tel:" + UserDisplayUtils.getPhoneNumber(user)));
                if (UiUtils.isIntentResolvable(getActivity(), intent)) {
                    startActivity(intent);
                }
            }
        });
        phoneExtItem = (MXProfileDetailItemView) view.findViewById(R.id.profile_detail_misc_phone_ext);
        editButton = (FloatingActionButton) view.findViewById(R.id.profile_detail_edit);

        // 20 dp is converted to pixels so the button padding scales with screen density.
        int padding = UiUtils.dpToPx(getContext(), 20f);
        editButton.setPadding(padding, padding, padding, padding);

        // The edit button shows only on one's own profile when the caller has not hidden it, and
        // its click is forwarded to listener.onEdit.
        if (user.isMyself() && !hideEditButton) {
            editButton.show();
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEdit();
                    }
                }
            });
        } else {
            editButton.hide();
        }

        // Own-profile settings block; when the stored "tag_sso_login" preference is true, the
        // security title and change-password row are hidden, and a missing preference counts as
        // false.
        if (user.isMyself() && !hideChangePassword) {
            View title = view.findViewById(R.id.tv_account_security);
            changePasswordItem = (MXProfileDetailItemView2) view.findViewById(R.id.item_change_password);
            boolean ssoLogin = (Boolean) SharedPrefsUtils.get(getContext(), "tag_sso_login", Boolean.FALSE);
            title.setVisibility(ssoLogin ? View.GONE : View.VISIBLE);
            changePasswordItem.setVisibility(ssoLogin ? View.GONE : View.VISIBLE);
            changePasswordItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
                    startActivity(intent);
                }
            });

            generalSettingsView = view.findViewById(R.id.tv_general_settings);
            editWelcomeItem = (MXProfileDetailItemView2) view.findViewById(R.id.item_edit_welcome_msg);
            // Runs once here, after both settings views are assigned; being an override, the
            // presenter can also call it later.
            refreshMeetInfo();
            editWelcomeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.navigateToFullscreenFragment(getActivity(),
                            EditInvitationMessageFragment.class, null);
                }
            });
        }

        // Attached last because presenter callbacks write into the views bound above.
        presenter.attachView(this);
        presenceInteractor.attachView(this);
        // Call status and shared meets are loaded only for other users, and showMeetList also
        // returns early on one's own profile.
        if (!user.isMyself()) {
            presenceInteractor.checkCallStatus();
            presenceInteractor.loadMeetList();
        }
    }

    @Override
    public void refreshMeetInfo() {
        // Does nothing unless the own-profile settings views were bound; both the heading and the
        // edit-welcome row show exactly when the group's welcome message is enabled.
        if (editWelcomeItem != null && generalSettingsView != null && user != null && user.isMyself()) {
            generalSettingsView.setVisibility(CoreSdk.getInstance().getGroupManager()
                    .getGroup().isWelcomeMessageEnabled() ? View.VISIBLE : View.GONE);
            editWelcomeItem.setVisibility(!CoreSdk.getInstance().getGroupManager().getGroup().isWelcomeMessageEnabled() ?
                    View.GONE : View.VISIBLE);
        }
    }

    /**
     * Redraws the header and contact rows from the user field; the presenter calls it after
     * attachView.
     */
    @Override
    public void refreshUser(User2 u) {
        AvatarBinder.bindAvatar(coverView, this.user, false);
        nameView.setText(ContactNameUtils.getNameOrDefault(this.user));
        setExternalVisibility(UserDisplayUtils.isExternal(user) ? View.VISIBLE : View.GONE);

        // Client users never show title or company; for others the shared VISIBLE call only resets
        // both rows, and each is then hidden again when its own text is empty.
        if (user.isClientUser()) {
            setTitleCompanyVisibility(View.GONE);
        } else {
            setTitleCompanyVisibility(View.VISIBLE);

            String title = user.getTitle();
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

            String company = user.getCompany();
            companyView.setText(company);
            companyView.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);
        }

        // The call group is hidden for one's own profile, for a disabled user, or when
        // hideChatMeet is set and the current user is not internal; otherwise each button follows
        // canChat and canCall, so canChat true and canCall false shows the group with only the
        // chat button.
        if (user.isMyself() || (hideChatMeet && !SessionManager.getInstance().getCurrentUser().isInternalUser()) || user.isDisabled()) {
            callGroup.setVisibility(View.GONE);
        } else {
            boolean canChat = presenceInteractor.canChat();
            boolean canCall = presenceInteractor.canCall();
            if (!canChat && !canCall) {
                callGroup.setVisibility(View.GONE);
            } else {
                callGroup.setVisibility(View.VISIBLE);
                chatButton.setVisibility(canChat ? View.VISIBLE : View.GONE);
                callButton.setVisibility(canCall ? View.VISIBLE : View.GONE);
                callButton.setEnabled(true);
                chatButton.setEnabled(true);
            }
        }

        String email = UserDisplayUtils.getEmail(user);
        emailItem.setSubtitle(email);
        emailItem.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);

        // The verification badge is hidden on every refresh.
        if (emailBadge != null) {
            emailBadge.setVisibility(View.GONE);
        }

        // Formatting happens before the emptiness check, so the row's visibility follows the
        // formatted string.
        String phone = PhoneNumberFormatter.formatPhoneNumber(UserDisplayUtils.getPhoneNumber(user));
        phoneItem.setSubtitle(phone);
        phoneItem.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);

        String ext = user.getPhoneExtension();
        phoneExtItem.setSubtitle(ext);
        phoneExtItem.setVisibility(TextUtils.isEmpty(ext) ? View.GONE : View.VISIBLE);

        // The unique-id row needs both the global display setting and a non-empty id.
        boolean showId = UserDisplayUtils.shouldShowUniqueId() && !TextUtils.isEmpty(user.getUniqueId());
        userIdItem.setVisibility(showId ? View.VISIBLE : View.GONE);
        userIdItem.setSubtitle(user.getUniqueId());

        // Corner styling runs only after all four rows have their final visibility.
        CommonUiUtils.updateItemLayoutCorners(emailItem, phoneItem, phoneExtItem, userIdItem);

        // The contact-info heading is hidden only when email, phone and extension are all empty
        // and the unique id is not shown.
        boolean none = TextUtils.isEmpty(email) && TextUtils.isEmpty(phone) &&
                TextUtils.isEmpty(ext) && !showId;
        contactInfoTitle.setVisibility(none ? View.GONE : View.VISIBLE);
    }

    /**
     * Cleanup happens here rather than in onDestroyView, so the presenters built in onCreate
     * survive a view being recreated and are only detached there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
        presenceInteractor.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
        presenceInteractor.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (listener != null) {
                listener.onBack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showPresenceInfo2(PresenceInteractor.PresenceData presenceInfo) {
        Log.d(TAG, "showPresenceInfo(), {}", presenceInfo == null ? "" : presenceInfo.toString());
        if (presenceInfo == null) {
            return;
        }

        // Show presence if it's enabled and it not only OOO.
        // or it's enabled and OOO only and it's in OOO.
        boolean enabled = FeatureConfig.isPresenceEnabled();
        boolean oooOnly = FeatureConfig.isOooOnly();
        // With presence off the group is gone; on and not OOO-only it shows for every status; on
        // and OOO-only it shows only for status 400, so status 100 under OOO-only hides it.
        presenceGroup.setVisibility(
                (enabled && !oooOnly) || (enabled && oooOnly && presenceInfo.status == 400) ?
                        View.VISIBLE : View.GONE);
        // The custom title is passed only when the presence is customized; otherwise null lets the
        // view use its default label.
        presenceStatusView.setStatus(presenceInfo.status, presenceInfo.customized ? presenceInfo.title : null);

        // 400 is the out-of-office status
        if (presenceInfo.status == 400) {
            presenceMsgGroup.setVisibility(View.VISIBLE);

            String txt = PresenceUtils.formatDateTime(presenceInfo.startTime);
            String txt2 = PresenceUtils.formatDateTime(presenceInfo.endTime);
            // An endTime of 0 gives "From <start>"; a positive end whose formatted text differs
            // gives "start - end"; a positive end formatting to the same text as start, or a
            // negative end, shows the start alone.
            if (presenceInfo.endTime == 0) {
                txt = BinderAppManager.getFormattedString(R.string.From_date, txt);
            } else if (presenceInfo.endTime > 0 && !txt.equals(txt2)) {
                txt = txt + " - " + txt2;
            }
            presenceOooTime.setVisibility(View.VISIBLE);
            presenceOooTime.setText(txt);

            // A non-negative index selects a predefined OOO message and hides the row when that
            // message is empty; a negative index falls back to the free-text message.
            if (presenceInfo.index >= 0) {
                txt = OooMessage.getMessage(presenceInfo.index);
                if (TextUtils.isEmpty(txt)) {
                    presenceMsg.setVisibility(View.GONE);
                } else {
                    presenceMsg.setText(txt);
                    presenceMsg.setVisibility(View.VISIBLE);
                }
            } else {
                if (!TextUtils.isEmpty(presenceInfo.message)) {
                    presenceMsg.setText(presenceInfo.message);
                    presenceMsg.setVisibility(View.VISIBLE);
                } else {
                    presenceMsg.setVisibility(View.GONE);
                }
            }
        } else if (presenceInfo.customized && !TextUtils.isEmpty(presenceInfo.message)) {
            presenceMsgGroup.setVisibility(View.VISIBLE);

            presenceOooTime.setVisibility(View.GONE);
            presenceMsg.setVisibility(View.VISIBLE);
            presenceMsg.setText(presenceInfo.message);
        } else {
            presenceMsgGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCallStarting() {
        // Shows a connecting indicator while the presenter sets up the call.
        ProgressHud.showMessage(getActivity(), getString(R.string.Connecting));
    }

    @Override
    public void onCallStarted(User2 user) {
        // The peer is wrapped in UserImpl under "call_peer_user" for the meet screen.
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserImpl(user));
        ActivityNavigator.navigateToMeet(getContext(), null, bundle);
    }

    @Override
    public void onCallFailed() {
        UiUtils.showGeneralError(getContext());
    }

    /**
     * Shows at most five shared conversations with a view-all button carrying the full count; a
     * null or empty list shows the title with the empty label instead.
     */
    @Override
    public void showMeetList(List<UserBinder> dataItems) {
        if (user.isMyself()) {
            return;
        }

        if (dataItems != null && !dataItems.isEmpty()) {
            if (shareConversationTitle != null) {
                shareConversationTitle.setVisibility(View.VISIBLE);
            }
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.GONE);
            }
            // With eight items, the adapter gets the first five and the button text is formatted
            // with 8; with five or fewer, all items show and the button hides.
            if (dataItems.size() > 5) {
                sharedAdapter.setItems(dataItems.subList(0, 5));
                if (viewAllButton != null) {
                    viewAllButton.setText(BinderAppManager.getFormattedString(R.string.View_All_x, dataItems.size()));
                    viewAllButton.setVisibility(View.VISIBLE);
                }
            } else {
                sharedAdapter.setItems(dataItems);
                if (viewAllButton != null) {
                    viewAllButton.setVisibility(View.GONE);
                }
            }
            // The adapter is notified only after new items were set; the empty branch leaves the
            // adapter contents untouched.
            sharedAdapter.notifyDataSetChanged();
        } else {
            if (shareConversationTitle != null) {
                shareConversationTitle.setVisibility(View.VISIBLE);
            }
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            if (viewAllButton != null) {
                viewAllButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the relation with this user is removed the screen closes, unless chat and meet were
     * hidden by the caller.
     */
    @Override
    public void onRelationDeleted2() {
        if (listener != null && !hideChatMeet) {
            listener.onBack();
        }
    }

    /**
     * Only the view-all button registers this fragment as its listener, and the id check keeps
     * other views from triggering onViewAll.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_all) {
            if (listener != null) {
                listener.onViewAll();
            }
        }
    }
}
