/*
 * Renders the signed-in user's profile screen: avatar, name, title, presence status and
 * out-of-office summary, a collapsible quick-links strip, a collapsible help card, and entries for
 * bookmarks, mentions, to-dos, quick connect and logout. A presenter created in onCreate outlives
 * view recreation and pushes data back through the ProfileView methods. onViewCreated binds every
 * widget before attaching the presenter at its very end, so those pushes find their targets.
 * onDestroyView detaches the presenter and onDestroy releases its listeners. All quick-link data
 * flows into one QuickLinkAdapter, and its item count decides whether the section header stays
 * visible.
 */
package com.belrazo.mepsdk.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.favorites.FavoriteListFragment;
import com.belrazo.binder.favorites.MentionsFragment;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.todo.MyTodoActivity;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.FeatureConfig;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.QuickLinkAdapter;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.mepsdk.util.PoweredByLogo;
import com.belrazo.mepsdk.util.PresenceUtils;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.MentionsControllerImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProfileFragment2 extends BasePresenterFragment implements ProfileView, QuickLinkAdapter.QuickLinkActionListener {

    private static final String TAG = ProfileFragment2.class.getSimpleName();

    private MXCoverView avatarView;

    private ProfilePresenter presenter;
    private TextView nameView;
    private TextView titleView;
    private TextView brandNameView;
    private MXPresenceTextView presenceStatusText;
    private View abstractGroup;
    private View logoutView;

    private ImageView poweredByView;
    private MXProfileItemView presenceItem;
    private MXProfileItemView quickLinksItem;
    private MXProfileItemView helpItem;
    private View policiesView;
    private View helpCenterView;
    private View contactSupportView;

    private RecyclerView quickLinksRecycler;
    private QuickLinkAdapter quickLinksAdapter;

    /**
     * Asks for confirmation before logging out. If the host app registered a logout button
     * listener on the client delegate, that listener gets the tap and the presenter's own logout
     * is skipped; otherwise the presenter runs the logout flow.
     */
    private void showLogoutDialog() {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(getContext());
        builder.setMessage(R.string.Are_you_sure_you_want_to_log_out)
                .setPositiveButton(R.string.Log_Out,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // check if API client want to have own log out callback
                                ActionListener<Void> listener = ((MEPClientDelegate) MEPClient.getClientDelegate()).getOnLogoutButtonListener();
                                if (listener != null) {
                                    Log.i(TAG, "on logout button clicked: callback to 3rd party");
                                    listener.onAction(logoutView, null);
                                } else {
                                    presenter.logout();
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.Cancel, null);
        // Button colours are applied after show(), since an AlertDialog only has its buttons once
        // it is shown. The positive button is painted red and the cancel button uses the theme's
        // text colour.
        AlertDialog dialog = builder.show();
        Button btnLogout = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnLogout.setTextColor(BinderAppManager.getColor(R.color.mxRed));

        Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnCancel.setTextColor(ThemeManager.getInstance().getTextColor());
        // On Android 10 and later, force-dark is turned off for the cancel button so the system
        // does not recolour its themed text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            btnCancel.setForceDarkAllowed(false);
        }
    }

    /**
     * Receives updated subscription binders. Each binder refreshes its unread count in the
     * adapter, then the whole list is redrawn once. If the adapter holds no items afterwards, the
     * quick-links header is hidden.
     */
    @Override
    public void showMembers(Collection<UserBinder> members) {
        if (members != null) {
            for (UserBinder binder : members) {
                quickLinksAdapter.updateUnreadCount(binder);
            }
            quickLinksAdapter.notifyDataSetChanged();
        }
        if (quickLinksAdapter != null && quickLinksAdapter.getItemCount() == 0 && quickLinksItem != null) {
            quickLinksItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void showHelp() {
        MepClientInternal.showWindow(BinderAppManager.getAppContext());
    }

    /**
     * Receives the feeds from the presenter's deletion callback and hands them to the adapter,
     * hiding the header if nothing is left to show.
     */
    @Override
    public void showOrganizations(List<Feed> feeds) {
        quickLinksAdapter.setFeeds(feeds);
        if (quickLinksAdapter != null && quickLinksAdapter.getItemCount() == 0 && quickLinksItem != null) {
            quickLinksItem.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the adapter's links with a full refreshed set. A non-empty list reveals the header.
     * A null or empty list hides it and still clears the adapter, with null turned into an empty
     * list so setLinks always receives a list. Revealing the header does not expand the strip,
     * which keeps the state the user last toggled.
     */
    @Override
    public void showQuickLinks(List<QuickLinkData> quickLinks) {
        if (quickLinks != null && !quickLinks.isEmpty()) {
            quickLinksItem.setVisibility(View.VISIBLE);
            if (quickLinksAdapter != null) {
                quickLinksAdapter.setLinks(quickLinks);
                quickLinksAdapter.notifyDataSetChanged();
            }
        } else {
            quickLinksItem.setVisibility(View.GONE);
            if (quickLinksAdapter != null) {
                if (quickLinks == null) {
                    quickLinks = new ArrayList<>();
                }
                quickLinksAdapter.setLinks(quickLinks);
                quickLinksAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces the links with those built from updated feeds; header visibility is left unchanged.
     */
    @Override
    public void showFavoriteLinks(List<QuickLinkData> links) {
        quickLinksAdapter.replaceLinks(links);
    }

    /**
     * The adapter is created here rather than in onViewCreated, so the same adapter object is
     * reused when the view is recreated. init registers the presenter's data listeners. The view
     * itself is attached only later, in onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        quickLinksAdapter = new QuickLinkAdapter(getActivity(), 1, this);
        presenter = new ProfilePresenterImpl();
        presenter.init(null);
    }

    /** The user's bookmarked or mentioning messages across conversations. */
    private void openFeedList(Class<?> list) {
        // The list fragment receives the current user under the "entity" key, wrapped as a parcel.
        Bundle args = new Bundle();
        args.putParcelable("entity", Parcels.wrap(UserObjectVO.from(presenter.getCurrentUser())));
        if (list == MentionsFragment.class) {
            // the host's hook (without it a tapped mention opens nothing): its chat at the message
            new MentionsControllerImpl().setOpenFeedActionListener((view, data) -> {
                // A mention with no chat, or whose chat yields no binder, opens nothing. Otherwise
                // a Feed is built from the binder's board id and the mention's feed id. Its
                // sequence, as a string, tells getFeedIntent which message to open in the chat.
                UserBinder binder = data.getChat() == null ? null : ((ChatImpl) data.getChat()).getUserBinder();
                if (binder != null) {
                    Feed feed = new Feed();
                    feed.setObjectId(binder.getBoardId());
                    feed.setId(data.getFeedID());
                    startActivity(OpenChat.ChatActivity.getFeedIntent(getActivity(), binder,
                            String.valueOf(feed.getFeedSequence())));
                }
            });
        }
        // Both lists open as fragments inside the activity class returned by the navigator,
        // identified by the fragment's class name.
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), list.getName(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_profile, container, false);
    }

    /**
     * Presenter listeners are released only when the fragment itself is destroyed, matching their
     * registration in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    /**
     * The view is detached at every view teardown, so presenter callbacks that arrive while no
     * layout exists are dropped; the next onViewCreated attaches again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView versionView = view.findViewById(R.id.tv_version);
        // The version label reads "name (code)", with both values obtained from AppUtils.
        versionView.setText(String.format("%s (%s)", AppUtils.getVersionName(getContext(), "6.1.0"), AppUtils.getVersionCode(getContext(), 210120)));
        versionView.setVisibility(View.VISIBLE);

        brandNameView = view.findViewById(R.id.tv_brand_name);
        // With site names enabled, the label shows the display name of the session's org;
        // otherwise it is hidden.
        if (AppUtils.isSiteNameEnabled(getActivity())) {
            OrgEntity lastAccount = CoreSdk.getInstance().getSession().getOrg();
            brandNameView.setText(lastAccount.getDisplayName());
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }
        avatarView = view.findViewById(R.id.profile_avatar);
        nameView = view.findViewById(R.id.profile_name);
        titleView = view.findViewById(R.id.profile_title);
        presenceItem = view.findViewById(R.id.profile_presence_ooo_group);
        abstractGroup = view.findViewById(R.id.profile_abstract_group);
        // Tapping the name and avatar block opens ProfileDetailsActivity for the presenter's
        // current user.
        abstractGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ProfileDetailsActivity.createIntentHidingPassword(getActivity(), presenter.getCurrentUser(), false);
                startActivity(intent);
            }
        });
        presenceStatusText = view.findViewById(R.id.profile_presence_status_text);

        View presenceStatusGroup = view.findViewById(R.id.profile_presence_status_group);
        User2 user = presenter.getCurrentUser();
        // Presence controls appear only when the presence feature is on and the current user
        // exists and is an owner. The status row and the out-of-office item share this one flag.
        boolean showPresence = FeatureConfig.isUserPresenceEnabled() && user != null && user.isOwner() ? true : false;
        presenceStatusGroup.setVisibility(showPresence ? View.VISIBLE : View.GONE);
        // The status row and the out-of-office item open the same EditPresenceActivity, each with
        // a different int argument.
        presenceStatusGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPresenceActivity.start(getActivity(), 0);
            }
        });

        presenceItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPresenceActivity.start(getActivity(), 1);
            }
        });
        presenceItem.setVisibility(showPresence ? View.VISIBLE : View.GONE);

        quickLinksItem = view.findViewById(R.id.item_quick_links);
        quickLinksItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
        quickLinksRecycler = view.findViewById(R.id.rv_quick_links);
        quickLinksRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        quickLinksRecycler.setAdapter(quickLinksAdapter);

        // The quick-links header and its strip both start hidden. The header appears once the
        // presenter delivers links, and the strip appears only when the user expands it.
        quickLinksRecycler.setVisibility(View.GONE);
        quickLinksItem.setVisibility(View.GONE);
        // Toggles the strip and flips the arrow: a collapsed strip shows the down arrow, an
        // expanded strip shows the up arrow.
        quickLinksItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quickLinksRecycler.getVisibility() == View.GONE) {
                    quickLinksRecycler.setVisibility(View.VISIBLE);
                    quickLinksItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_up);
                } else {
                    quickLinksRecycler.setVisibility(View.GONE);
                    quickLinksItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
                }
            }
        });

        View help = view.findViewById(R.id.card_view_help);
        helpItem = view.findViewById(R.id.item_help_support);
        helpItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
        // Same expand and collapse toggle for the help card. The card's starting visibility comes
        // from the layout, since the code never sets it before the first tap.
        helpItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (help.getVisibility() == View.GONE) {
                    help.setVisibility(View.VISIBLE);
                    helpItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_up);
                } else {
                    help.setVisibility(View.GONE);
                    helpItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
                }
            }
        });
        // Help center and contact support follow one rule: they are shown only when the session
        // has an org that enables help and support.
        OrgEntity orgEntity = CoreSdk.getInstance().getSession().getOrg();
        helpCenterView = view.findViewById(R.id.profile_help_center);
        helpCenterView.setVisibility(orgEntity != null && orgEntity.isShowHelpSupport() ? View.VISIBLE : View.GONE);
        helpCenterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUiUtils.openSupportLink();
            }
        });
        contactSupportView = view.findViewById(R.id.profile_contact_support);
        contactSupportView.setVisibility(orgEntity != null && orgEntity.isShowHelpSupport() ? View.VISIBLE : View.GONE);
        contactSupportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportActivity.start(getActivity());
            }
        });
        policiesView = view.findViewById(R.id.profile_policies);
        policiesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUiUtils.openWebsiteLink();
            }
        });

        view.findViewById(R.id.profile_bookmarks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedList(FavoriteListFragment.class);
            }
        });
        view.findViewById(R.id.profile_mentions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedList(MentionsFragment.class);
            }
        });
        view.findViewById(R.id.profile_my_todos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyTodoActivity.class));
            }
        });
        view.findViewById(R.id.profile_quick_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.navigateToFullscreenFragment(getActivity(), QuickConnectFragment.class, null);
            }
        });

        // Logout always needs confirmation through the dialog; the row itself never logs out
        // directly.
        logoutView = view.findViewById(R.id.profile_logout);
        logoutView.setVisibility(View.VISIBLE);
        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        // set click listener on the powered by logo
        poweredByView = view.findViewById(R.id.powered_by_belrazo);
        // The logo is bound first, then hidden when the app settings hide the powered-by branding.
        PoweredByLogo.showPoweredByLogo(poweredByView, BinderAppManager.getAppContext());
        poweredByView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoweredByLogo.openLogoLink(getActivity(), true);
            }
        });
        poweredByView.setVisibility(AppSettings.getInstance().isPoweredByHidden() ? View.GONE : View.VISIBLE);

        // start presenter
        presenter.attachView(this);

    }

    /**
     * Draws both presence widgets from one snapshot. The status text gets the presence title only
     * when the presence is customized. A status of 300 with an empty title gets the localized
     * invisible label instead; any other non-customized presence passes a null title.
     */
    @Override
    public void showPresenceInfo2(PresenceInteractor.PresenceData presence) {
        Log.d(TAG, "showPresenceInfo(), {}", presence.toString());
        String title = presence.customized ? presence.title : null;
        // 300 is the invisible status
        if (presence.status == 300 && TextUtils.isEmpty(presence.title)) {
            title = BinderAppManager.getLocalizedString(R.string.Presence_Invisible);
        }
        presenceStatusText.setPresence(presence.status, title);

        // A busy presence with a positive end time shows "On until" that time, and with no end
        // time shows plain "On". When not busy, a start time at or after now shows "Starts" that
        // time. For example, a start one hour ahead shows Starts plus that time, while a past or
        // zero start shows "Off".
        if (presence.isBusy()) {
            if (presence.endTime > 0) {
                String text = BinderAppManager.getFormattedString(R.string.On_Until_Date, PresenceUtils.formatDateTime(presence.endTime));
                presenceItem.setInfoText(text);
            } else {
                presenceItem.setInfoText(getString(R.string.mep_On));
            }
        } else {
            // The start time comes from the presenter's current user, not from the presence
            // snapshot.
            long startTime = presenter.getCurrentUser().getOutOfOfficeStartTime();
            if (startTime >= System.currentTimeMillis()) {
                String text = BinderAppManager.getFormattedString(R.string.Starts_Date, PresenceUtils.formatDateTime(startTime));
                presenceItem.setInfoText(text);
            } else {
                presenceItem.setInfoText(getString(R.string.mep_Off));
            }
        }
    }

    /**
     * Appends links from newly added binders or feeds and reveals the header if it was hidden; an
     * empty batch changes nothing.
     */
    @Override
    public void showRecentLinks(List<QuickLinkData> quickLinks) {
        if (!quickLinks.isEmpty()) {
            if (quickLinksItem != null && quickLinksItem.getVisibility() == View.GONE) {
                quickLinksItem.setVisibility(View.VISIBLE);
            }
            if (quickLinksAdapter != null) {
                quickLinksAdapter.appendLinks(quickLinks);
                quickLinksAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the stored SSO-login flag; the presenter calls this after a logout, an account switch
     * or an unlink succeeds.
     */
    @Override
    public void resetSsoLogin() {
        SharedPrefsUtils.putPreference(getContext(), "tag_sso_login", false);
    }

    /**
     * Forwarded to the host's quick-link callback with only the link argument set; when no
     * callback is registered, the tap does nothing.
     */
    @Override
    public void onQuickLinkClick(QuickLinkData link) {
        MepClientInternal.QuickLinkListener listener = MepClientInternal.getQuickLinkCallback();
        if (listener != null) {
            listener.onQuickLinkSelected(null, null, link, null);
        }
    }

    /**
     * Called on attach and after each sync or upgrade. The title line shows the member's fallback
     * display name.
     */
    @Override
    public void showProfile(OrgMember member) {
        AvatarBinder.bindAvatar(avatarView, member, false);
        nameView.setText(ContactNameUtils.getNameOrDefault(member));
        titleView.setText(UserDisplayUtils.getFallbackDisplayName(member));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
