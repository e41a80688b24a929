/*
 * Shows and edits the settings of one conversation: a collapsing header with a cover or peer
 * avatar, the notification level, email, member and guest lists, and actions to add, remove,
 * leave, delete, duplicate or rename. onCreate reads the conversation from the "user_binder"
 * argument, builds the ChatInfoPresenter and an activity-scoped pending-client view model, and
 * onViewCreated binds every view before attaching the fragment to the presenter. The ChatInfoView
 * methods implemented here (updateMembers, refreshHeader, refreshNotificationSetting,
 * refreshLeaveAndDeleteOptions and others) repaint parts of the screen from presenter queries.
 * User actions go to the presenter, to the host's ConversationSettingsListener, or to third-party
 * listeners from MEPClientDelegate when those exist. Confirmation dialogs are shown through
 * BaseFragment.showDialog with a string tag, and onClickPositive chooses the action by that tag.
 */
package com.belrazo.mepsdk.chat;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatClientPendingHolder;
import com.belrazo.binder.ui.chat.ChatClientPendingViewModel;
import com.belrazo.binder.ui.chat.ChatClientPendingViewModelFactory;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.KeyboardHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.FeatureConfig;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.sdk.chat.impl.ChatMemberImpl;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;
import com.belrazo.binder.ui.util.AppUtils;

/**
 * Acts as the presenter's view, listens to the app bar offset to fade the header masks, handles
 * the toolbar back and edit clicks, and receives resend clicks from the pending-client holder.
 */
public class ConversationSettingsFragment extends BaseFragment implements
        ChatInfoView,
        AppBarLayout.OnOffsetChangedListener,
        View.OnClickListener,
        ChatClientPendingHolder.OnResendClickListener {

    private static final String TAG = ConversationSettingsFragment.class.getSimpleName();

    /**
     * Conversation permissions from CoreSdk. binderListener is registered on it in onCreate and
     * removed in onDestroy, and refreshLeaveAndDeleteOptions uses it as a second gate on deleting.
     */
    private ConversationPermissions sessionManager;

    private AppBarLayout appBarLayout;
    private MXCoverView coverView;
    private MXCoverView avatarView;
    private MXCoverView toolbarCoverView;
    private MXCoverView toolbarAvatarView;
    private AppCompatImageView backButton;
    private AppCompatImageView editButton;
    private View expandCoverMask;
    private View collapseCoverMask;
    private View collapseGroup;

    /**
     * Both adapters are created in onCreate and attached to their RecyclerViews in onViewCreated.
     * updateMembers fills them, and they share the same popup and profile click logic.
     */
    private MemberListAdapter membersAdapter;
    private MemberListAdapter guestsAdapter;

    /**
     * Conversation shown by this screen, set from the "user_binder" argument in onCreate and
     * copied again into a VO whenever another screen is opened for it.
     */
    private UserBinder userBinder;
    private IChatInfoPresenter presenter;
    private ConversationSettingsListener callback = null;
    /**
     * Members followed by guests, rebuilt by updateMembers and handed to the host for "show all"
     * and "add members". It stays null until the first updateMembers call with a non-null list.
     */
    private List<Member> members;
    /**
     * Only the RGB of this cached color is used: onOffsetChanged pairs it with a varying alpha for
     * both header masks.
     */
    private int whiteColor;

    private View pendingClientView;
    private ChatClientPendingViewModel pendingViewModel;
    private ChatClientPendingHolder pendingClientHelper;

    /**
     * Built in onViewCreated for the notification row. touchListener feeds it every touch on that
     * row.
     */
    private GestureDetector mGestureDetector;

    private NestedScrollView scrollView;
    /**
     * Scroll position saved when the soft keyboard appears and smoothly restored when it hides, so
     * the list returns to where the user was.
     */
    private int savedScrollY = 0;
    private KeyboardHelper keyboardHelper;

    private boolean mentionsMode = true;

    /**
     * Host-side actions. The fragment calls these only when a callback has been set through
     * setCallback.
     */
    public interface ConversationSettingsListener {
        void onAddMembers(List<Member> memberList);

        void onBackClick();

        void onConversationClosed();

        void onActionNotAllowed();

        void onEmailClick(String email);

        void onShowAllMembers(UserBinder binder, List<Member> memberList);
    }

    /**
     * Must be called by the host for back, email, show-all, add-member and close events to go
     * anywhere. Each call site checks for null and does nothing without it.
     */
    public void setCallback(ConversationSettingsListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener added here keeps the leave and delete options in step with permission
        // changes until onDestroy removes it.
        sessionManager = CoreSdk.getInstance().getConversationPermissions();
        sessionManager.addChangeListener(binderListener);
        if (getArguments() != null) {
            // Arguments hold a Parceler-wrapped UserBinderVO under "user_binder". Any other type
            // leaves userBinder unset.
            Object paRs = Parcels.unwrap(getArguments().getParcelable("user_binder"));
            if (paRs instanceof UserBinderVO) {
                userBinder = ((UserBinderVO) paRs).toUserBinder();
            }
        }
        // The presenter is initialized with the conversation now, but it gets its view only at the
        // end of onViewCreated, after all view fields exist.
        presenter = new ChatInfoPresenter();
        presenter.initialize(userBinder);

        membersAdapter = new MemberListAdapter(getContext());
        guestsAdapter = new MemberListAdapter(getContext());

        whiteColor = getResources().getColor(R.color.mxWhite);

        // A Board holding only the conversation's board id is enough to create the pending-client
        // data source.
        Board board = new Board();
        board.setObjectId(userBinder.getBoardId());

        ChatClientPendingViewModelFactory viewModelFactory =
                new ChatClientPendingViewModelFactory(ChatClientPendingViewModel.createDataSource(board));
        // ViewModelProviders.of(activity) scopes the view model to the hosting activity, so it
        // survives this fragment's view being recreated. The factory is used only when the
        // activity has no instance of this class yet.
        pendingViewModel = ViewModelProviders.of(getActivity(), viewModelFactory).get(ChatClientPendingViewModel.class);
        pendingViewModel.load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_conversation_settings, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar becomes the support action bar with its title and up arrow turned off. Back
        // and edit are custom image views instead, and options menu handling is turned on only
        // when an action bar was obtained.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.conversation_settings_toolbar);
            toolbar.setTitle(null);

            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        coverView = (MXCoverView) view.findViewById(R.id.conversation_settings_cover);
        avatarView = (MXCoverView) view.findViewById(R.id.conversation_settings_avatar);
        toolbarCoverView = (MXCoverView) view.findViewById(R.id.cover_conversation_settings_toolbar);
        toolbarAvatarView = (MXCoverView) view.findViewById(R.id.avatar_conversation_settings_toolbar);

        appBarLayout = (AppBarLayout) view.findViewById(R.id.abl_conversation_settings);
        // Each scroll of the collapsing header calls onOffsetChanged, which fades the expanded and
        // collapsed cover masks.
        appBarLayout.addOnOffsetChangedListener(this);

        backButton = (AppCompatImageView) view.findViewById(R.id.iv_conversation_settings_toolbar_back);
        editButton = (AppCompatImageView) view.findViewById(R.id.iv_conversation_settings_toolbar_edit);

        backButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        expandCoverMask = view.findViewById(R.id.v_conversation_settings_expand_cover_mask);
        collapseCoverMask = view.findViewById(R.id.v_conversation_settings_collapse_cover_mask);
        collapseGroup = view.findViewById(R.id.fl_conversation_settings_collapse_group);

        // These fields are declared near the end of the class and are null until this point.
        nameText = (TextView) view.findViewById(R.id.conversation_settings_name);

        memberBadge = view.findViewById(R.id.conversation_settings_member_badge);
        memberBadgeText = (TextView) view.findViewById(R.id.conversation_settings_member_badge_text);

        notificationGroup = view.findViewById(R.id.conversation_settings_notification_group);
        // The feature config sets the starting visibility here, and refreshNotificationSetting can
        // later hide the row again for limited views.
        notificationGroup.setVisibility(FeatureConfig.isChatNotificationsSettingHidden() ? View.GONE : View.VISIBLE);
        // The notification row is registered for a context menu, but touchListener consumes every
        // touch event, so the normal long-press path never runs. The menu opens only from
        // gestureListener.onSingleTapUp, and its items come from onCreateContextMenu.
        mGestureDetector = new GestureDetector(notificationGroup.getContext(), gestureListener);
        notificationGroup.setOnTouchListener(touchListener);
        registerForContextMenu(notificationGroup);

        notificationText = (TextView) view.findViewById(R.id.conversation_settings_notification_text);

        emailGroup = view.findViewById(R.id.conversation_settings_email_group);
        // The email row is shown only when the presenter allows it. For a restricted conversation
        // a tap reports onActionNotAllowed instead of passing the email to the host.
        if (presenter.canShowEmail()) {
            emailGroup.setVisibility(View.VISIBLE);
            emailGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        if (userBinder != null && userBinder.isRestricted()) {
                            callback.onActionNotAllowed();
                        } else {
                            callback.onEmailClick(presenter.getEmail());
                        }
                    }
                }
            });
        } else {
            emailGroup.setVisibility(View.GONE);
        }

        memberCountText = (TextView) view.findViewById(R.id.conversation_settings_member_count);
        membersRecycler = (RecyclerView) view.findViewById(R.id.conversation_settings_members);
        // Nested scrolling is turned off so the lists move with the outer NestedScrollView rather
        // than scrolling on their own.
        membersRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        membersRecycler.setNestedScrollingEnabled(false);
        membersRecycler.setAdapter(membersAdapter);

        // add a Guest list
        guestCountText = (TextView) view.findViewById(R.id.conversation_settings_guest_count);
        guestsRecycler = (RecyclerView)
                view.findViewById(R.id.conversation_settings_guest);
        guestsRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        guestsRecycler.setNestedScrollingEnabled(false);
        guestsRecycler.setAdapter(guestsAdapter);

        // The overflow menu's items come from MemberPopupMenus, given the member, the conversation
        // and whether the current user is an admin. When it adds none, no popup is shown. Item
        // Menu.FIRST updates the member and Menu.FIRST + 1 asks to remove them.
        membersAdapter.setItemListener(new MemberListAdapter.OnMemberActionListener() {
            @Override
            public void onItemMenu(View view, final Member member) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                PopupMenu popup = new PopupMenu(activity, view);
                MemberPopupMenus.addMemberActions(popup, member, userBinder, presenter.isSelfAdmin());
                // No actions are allowed for this member, so showing an empty popup is skipped.
                if (popup.getMenu().size() == 0) {
                    return;
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == Menu.FIRST){
                            updateMember(member);
                        }
                        if (item.getItemId() == Menu.FIRST + 1){
                            removeMember(member);
                        }
                        // The return value of false only says the click was not consumed, because
                        // both actions are already started above.
                        return false;
                    }
                });
                popup.show();
            }

            @Override
            public void onItemClick(Member member) {
                // Tapping opens a profile only for someone other than the current user who has
                // joined, and only when the profile page flag is enabled. The profile screen is
                // opened with its chat and edit actions hidden.
                if (!member.isMyself() && !member.isPending()) {
                    if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
                        return;
                    }
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Intent intent = ProfileDetailsActivity.createIntentHidingChatAndEdit(activity,
                            member, true, true);
                    startActivity(intent);
                }
            }
        });


        // The guest list uses the same popup and profile rules as the member list.
        guestsAdapter.setItemListener(new MemberListAdapter.OnMemberActionListener() {
            @Override
            public void onItemMenu(View view, final Member member) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                PopupMenu popup = new PopupMenu(activity, view);
                MemberPopupMenus.addMemberActions(popup, member, userBinder, presenter.isSelfAdmin());
                if (popup.getMenu().size() == 0) {
                    return;
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == Menu.FIRST){
                            updateMember(member);
                        }
                        if (item.getItemId() == Menu.FIRST + 1){
                            removeMember(member);
                        }
                        return false;
                    }
                });
                popup.show();
            }

            @Override
            public void onItemClick(Member member) {
                if (!member.isMyself() && !member.isPending()) {
                    if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
                        return;
                    }
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Intent intent = ProfileDetailsActivity.createIntentHidingChatAndEdit(activity,
                            member, true, true);
                    startActivity(intent);
                }
            }
        });

        // "More" appears only when updateMembers cut the member list to five. The host receives
        // the full combined list of members and guests.
        membersMoreView = view.findViewById(R.id.conversation_settings_members_more);
        membersMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onShowAllMembers(userBinder, members);
                }
            }
        });

        // This passes the same combined list as the members' "more" row. updateMembers always
        // hides the view at its end, however.
        guestMoreView = view.findViewById(R.id.conversation_settings_guest_more);
        guestMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onShowAllMembers(userBinder, members);
                }
            }
        });

        guestGroup = view.findViewById(R.id.conversation_settings_guest_group);

        addMembersView = view.findViewById(R.id.layout_add_members);
        addMembersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A third-party add-member listener from the client delegate takes precedence.
                // When one exists and the conversation is known, it gets the board id and the host
                // callback is skipped.
                ActionListener<String> addListener =
                        ((MEPClientDelegate) MEPClient.getClientDelegate()).getAddChatMemberListener();
                if (addListener != null && userBinder != null) {
                    Log.i(TAG, "callback to third-party for adding chat member");
                    addListener.onAction(null, userBinder.getBoardId());
                    return;
                }

                if (callback != null) {
                    callback.onAddMembers(members);
                }
            }
        });
        addMembersBg = view.findViewById(R.id.layout_add_members_bg);

        tvAddGuest = view.findViewById(R.id.tv_add_guest);
        tvCanAddGuestInfo = (TextView) view.findViewById(R.id.tv_can_add_guest_info);

        leaveView = view.findViewById(R.id.conversation_settings_leave);
        leaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeaveConversationDialog();
            }
        });
        deleteView = view.findViewById(R.id.conversation_settings_delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConversationDialog();
            }
        });
        leaveGroup = view.findViewById(R.id.conversation_settings_leave_group);

        scrollView = (NestedScrollView) view.findViewById(R.id.conversation_settings_scroll);
        // Saves the scroll position when the keyboard opens and scrolls back when it closes. The
        // helper is released in onDestroyView.
        keyboardHelper = KeyboardHelper.attach(getActivity(), new KeyboardHelper.KeyboardListener() {
            @Override
            public void onKeyboardHide(int height) {
                scrollView.smoothScrollTo(0, savedScrollY);
            }

            @Override
            public void onKeyboardShow(int height) {
                savedScrollY = scrollView.getScrollY();
            }
        });

        pendingClientView = view.findViewById(R.id.layout_pending_client);
        pendingClientHelper = new ChatClientPendingHolder();
        // The holder shows the pending-client state for the conversation's chat status and reports
        // resend taps back to onResendClick.
        pendingClientHelper.bind(getActivity(), pendingViewModel,
                pendingClientView, ConversationUtils.getChatStatus(userBinder), this);

        duplicateView = view.findViewById(R.id.conversation_settings_duplicate);
        duplicateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDuplicateConversation();
            }
        });

        // Attaching comes last, so any view method called after this finds every view field
        // assigned.
        presenter.attachView(this);
    }

    /**
     * open the duplicate conversation settings
     */
    private void openDuplicateConversation() {
        // Wraps a copy of the conversation under the same "user_binder" key that onCreate reads,
        // and opens DuplicateConversationActivity with it.
        Bundle args = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(userBinder);
        args.putParcelable("user_binder", Parcels.wrap(binderVO));
        Intent intent = new Intent(getActivity(), DuplicateConversationActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // Only view-bound resources are dropped here. The presenter itself stays until onDestroy
        // calls cleanup, so it can be attached again to a new view.
        super.onDestroyView();
        keyboardHelper.release();
        presenter.detachView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Undoes what onCreate set up: presenter cleanup and the permission listener registration.
        if (presenter != null) {
            presenter.cleanup();
        }
        if (sessionManager != null) {
            sessionManager.removeChangeListener(binderListener);
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Visibility is reported from three places: onStart, onHiddenChanged and
        // setUserVisibleHint.
        presenter.setVisible(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        presenter.setVisible(!hidden);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the notification menu only for the notification row. The ids 100, 200 and 300 map
        // to notification modes in toNotificationMode, and the mentions item also names assigned
        // to-dos when to-dos are enabled.
        if (v == notificationGroup) {
            menu.add(0, MUTED_MODE_MENU_ALL, 0, R.string.All_Activities);
            if (presenter.isTodoEnabled()) {
                menu.add(0, MUTED_MODE_MENU_MENTION, 0, R.string.Mentions_Assigned_ToDos);
            } else {
                menu.add(0, MUTED_MODE_MENU_MENTION, 0, R.string.Mentions);
            }
            menu.add(0, MUTED_MODE_MENU_NONE, 0, R.string.Nothing_Muted);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids from any other context menu map to -1 and leave the level unchanged. For example,
        // choosing the mentions item gives id 200, which maps to mode 10, so
        // setNotificationLevel(10) is called.
        int snoozeType = toNotificationMode(item.getItemId());
        if (snoozeType != -1) {
            item.setChecked(true);
            presenter.setNotificationLevel(snoozeType);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void updateMembers(List<Member> members, int userCount,
                              List<Member> guestList, int guestCount) {
        // A null member list leaves the whole screen and the combined list as they were.
        if (members == null) {
            return;
        }

        // The combined list is cleared and refilled with members, then guests, so the host always
        // receives the latest full set.
        if (this.members == null) {
            this.members = new ArrayList<>();
        }

        this.members.clear();

        if (members != null) {
            this.members.addAll(members);
        }

        if (guestList != null) {
            this.members.addAll(guestList);
        }

        // The count text uses userCount from the caller, not the number of rows, so it can be
        // larger than the rows shown.
        memberCountText.setText(BinderAppManager.getQuantityString2(R.plurals.x_Members, userCount, userCount));
        // Limited views list every member with no "more" row. Otherwise at most five rows are
        // shown: for example, with 8 members the first 5 appear and "more" is shown, while with
        // exactly 5 all are listed and "more" stays hidden.
        if (presenter.isLimitedView()) {
            membersAdapter.setData(members);
            membersMoreView.setVisibility(View.GONE);
        } else {
            if (members.size() > 5) {
                membersAdapter.setData(members.subList(0, 5));
                membersMoreView.setVisibility(View.VISIBLE);
            } else {
                membersAdapter.setData(members);
                membersMoreView.setVisibility(View.GONE);
            }
        }

        // check add members option
        if (presenter.canAddMembers()) {
            addMembersView.setVisibility(View.VISIBLE);
            boolean isMember = false;

            if (userBinder != null) {
            	isMember = (!userBinder.isRestricted());
            }
            addMembersView.setEnabled(isMember );
            if (isMember) {
                addMembersBg.getBackground().setColorFilter(
                        ThemeManager.getInstance().getEnabledColorFilter());
            } else {
                addMembersBg.getBackground().setColorFilter(
                        ThemeManager.getInstance().getDisabledColorFilter());
            }
            // The add-guest label is shown only when the current user hosts the conversation.
            if (userBinder != null &&userBinder.isHost()) {
                tvAddGuest.setVisibility(View.VISIBLE);
            } else {
                tvAddGuest.setVisibility(View.GONE);
            }
        } else {
            addMembersView.setVisibility(View.GONE);
        }

        // The guest section, with its count text, appears only when at least one guest is passed.
        // Otherwise the header, group and "more" row are all hidden.
        if (guestList != null && !guestList.isEmpty()) {
            guestCountText.setVisibility(View.VISIBLE);
            guestGroup.setVisibility(View.VISIBLE);
            tvCanAddGuestInfo.setVisibility(View.GONE);
            guestCountText.setText(BinderAppManager.getQuantityString2(
                    R.plurals.x_Guests, guestCount, guestCount));
            if (presenter.isLimitedView()) {
                // just display the guest
                guestsAdapter.setData(guestList);
                guestMoreView.setVisibility(View.GONE);
            } else {
                guestsAdapter.setData(guestList);
            }
        } else {
            guestCountText.setVisibility(View.GONE);
            guestGroup.setVisibility(View.GONE);
            guestMoreView.setVisibility(View.GONE);
        }

        // always hidden
        guestMoreView.setVisibility(View.GONE);
        tvCanAddGuestInfo.setVisibility(View.GONE);
    }

    // open the details Screen
    @Override
    public void onOpenDetails(View view) {
        // The conversation goes under the "UserBinderVO" key to ConversationDetailsFragment inside
        // MXStackActivity. Request code 141 ties the result back to onActivityResult.
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        args.putParcelable("UserBinderVO",
                Parcels.wrap(userBinderVO));
        UiUtils.startFragmentForResult(getActivity(), this, 141, MXStackActivity.class,
                ConversationDetailsFragment.class.getName(), args);
    }

    @Override
    public void refreshHeader() {
        // Renaming needs all five checks to pass: the conversation is not read-only or locked, the
        // user does not host it, the presenter allows renaming, and the rename feature is on.
        boolean canEdit = (!presenter.isReadOnly())
                && (!presenter.isLocked())
                && (!userBinder.isHost())
                && presenter.canRename()
                && FeatureConfig.isRenameEnabled();

        editButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);

        nameText.setText(presenter.getTitle());

        // Direct, self and private conversations show the peer's avatar in both the expanded
        // header and the toolbar. Every other conversation shows its cover, and the other pair of
        // views is hidden.
        if (userBinder.isDirect()|| userBinder.isSelf() || userBinder.isPrivateConversation()) {
            avatarView.setVisibility(View.VISIBLE);
            toolbarAvatarView.setVisibility(View.VISIBLE);
            Board board = new Board();
            board.setObjectId(userBinder.getBoardId());
            AvatarBinder.bindAvatar(avatarView, userBinder.getPeer(), false);
            AvatarBinder.bindAvatar(toolbarAvatarView, userBinder.getPeer(), false);
            coverView.setVisibility(View.GONE);
            toolbarCoverView.setVisibility(View.GONE);
        } else {
            coverView.setVisibility(View.VISIBLE);
            toolbarCoverView.setVisibility(View.VISIBLE);
            Board board = new Board();
            board.setObjectId(userBinder.getBoardId());
            AvatarBinder.bindCover(coverView, userBinder);
            AvatarBinder.bindCover(toolbarCoverView, userBinder);
            avatarView.setVisibility(View.GONE);
            toolbarAvatarView.setVisibility(View.GONE);
        }

        // The badge appears only when canManageSession is true for this conversation, and its text
        // then reads Client. In a limited view the text is hidden even when the badge is shown.
        memberBadge.setVisibility(UserDisplayUtils.canManageSession(userBinder) ? View.VISIBLE : View.GONE);
        memberBadgeText.setVisibility(presenter.isLimitedView() ? View.GONE : View.VISIBLE);
        memberBadgeText.setText(UserDisplayUtils.canManageSession(userBinder)
                ? R.string.Client : R.string.internal);
    }

    @Override
    public void refreshNotificationSetting() {
        // set visibility
        if (presenter.isLimitedView()) {
            notificationGroup.setVisibility(View.GONE);
        } else {
            notificationGroup.setVisibility(
                    FeatureConfig.isChatNotificationsSettingHidden() ? View.GONE : View.VISIBLE);

            notificationText.setText(getMentionLabelRes(
                    presenter.getNotificationLevel()));
        }
    }

    @Override
    public void refreshLeaveAndDeleteOptions() {
        // Deleting needs both the presenter and the global permissions to agree. When neither
        // leave nor delete is allowed, the whole group is hidden. binderListener also runs this
        // method whenever permissions change.
        boolean canLeave = presenter.canLeave();
        boolean canDelete = presenter.canDelete();
        if (sessionManager != null) {
            canDelete = canDelete && sessionManager.canDeleteConversation();
        }
        if (!canLeave && !canDelete) {
            leaveGroup.setVisibility(View.GONE);
            return;
        }

        leaveGroup.setVisibility(View.VISIBLE);
        leaveView.setVisibility(canLeave ? View.VISIBLE : View.GONE);
        deleteView.setVisibility(canDelete ? View.VISIBLE : View.GONE);
    }

    @Override
    public void refreshDuplicateVisibility() {
        // Only the owner sees the duplicate option.
        if (presenter.isOwner()) {
            duplicateView.setVisibility(View.VISIBLE);
        } else {
            duplicateView.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The presenter null check is needed because this hint can be set before onCreate has
        // created the presenter.
        if (presenter != null) {
            presenter.setVisible(isVisibleToUser);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar back and edit buttons are registered with this listener. Back goes to
        // the host, and edit opens the rename dialog.
        int viewId = v.getId();
        if (viewId == R.id.iv_conversation_settings_toolbar_back){
            if (callback != null) {
                callback.onBackClick();
            }
        } else if (viewId == R.id.iv_conversation_settings_toolbar_edit){
            showRenameDialog();
        }

    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        Log.d(TAG, "onOffsetChanged(), verticalOffset: {}", verticalOffset);
        // verticalOffset is 0 when the header is fully expanded and becomes more negative as it
        // collapses. The expanded mask's alpha is the offset capped at 255, so an offset of -100
        // gives a white mask at alpha 100.
        int maxOffset = Math.abs(verticalOffset);
        int expandColor = Color.argb(Math.min(maxOffset, 255), Color.red(whiteColor), Color.green(whiteColor), Color.blue(whiteColor));

        int scrollRange = appBarLayout.getTotalScrollRange();
        Log.d(TAG, "totalScrollRange: {}", scrollRange);

        // The collapsed mask's alpha is twice the distance still left to collapse, capped at 255.
        // With a range of 300 and an offset of 200 it is (300 - 200) * 2 = 200, and at full
        // collapse it reaches 0, so the collapsed header shows through clearly.
        int collapseColor = Color.argb(Math.min((scrollRange - maxOffset > 0 ? scrollRange - maxOffset : 0) * 2, 255),
                Color.red(whiteColor), Color.green(whiteColor), Color.blue(whiteColor));

        // The collapsed toolbar group appears only past half the scroll range. With a range of 300
        // it is hidden up to an offset of 150 and shown beyond that.
        if (maxOffset <= scrollRange / 2) {
            collapseGroup.setVisibility(View.INVISIBLE);
        } else {
            collapseGroup.setVisibility(View.VISIBLE);
            collapseCoverMask.setBackgroundColor(collapseColor);
        }

        expandCoverMask.setBackgroundColor(expandColor);
    }

    /**
     * This fragment supplies the dialog body through getView(CommonDialog) and handles both
     * buttons. The "rename_conversation_dialog" tag is how those callbacks recognize it.
     */
    private void showRenameDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder.setTitle(R.string.Rename_Conversation)
                .setViewProvider(this)
                .setPositiveButton(R.string.Save, this)
                .setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "rename_conversation_dialog");
    }

    @Override
    public View getView(CommonDialog dialog) {
        // The field is filled with the current title and fully selected, so typing replaces it. It
        // returns null when the fragment has no activity, and other tags fall back to the base
        // class.
        if ("rename_conversation_dialog".equals(dialog.getTag())) {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            View view = activity.getLayoutInflater()
                    .inflate(R.layout.layout_dialog_with_branding_edit, null);
            EditText editText = (EditText) view.findViewById(R.id.edit_dialog);
            TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.edit_layout_dialog);
            inputLayout.setHint(BinderAppManager.getString(R.string.Conversation_Name));
            editText.setText(presenter.getTitle());
            editText.selectAll();
            return view;
        }
        return super.getView(dialog);
    }

    @Override
    public void onClickNegative(CommonDialog dlg) {
        super.onClickNegative(dlg);
        String tag = dlg.getTag();
        if ("rename_conversation_dialog".equals(tag)) {
            // Only the rename dialog has a text field, so only its cancel path has to hide the
            // keyboard.
            EditText editText = (EditText) dlg.getDialog().findViewById(R.id.edit_dialog);
            AppUtils.hideKeyboard(getActivity(), editText);
        }
    }

    @Override
    public void onClickPositive(CommonDialog dlg) {
        super.onClickPositive(dlg);
        String tag = dlg.getTag();
        if ("rename_conversation_dialog".equals(tag)) {
            EditText editText = (EditText) dlg.getDialog().findViewById(R.id.edit_dialog);
            // Blank input is ignored both before and after trimming. For example, "  " trims to
            // empty and no rename happens, while "  Team  " renames to "Team".
            String name = editText.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                name = name.trim();
                if (!TextUtils.isEmpty(name)) {
                    presenter.rename(name);
                }
            }
            AppUtils.hideKeyboard(getActivity(), editText);
        } else if ("delete_conversation_dialog".equals(tag)) {
            presenter.deleteConversation();
        } else if ("leave_conversation_dialog".equals(tag)) {
            presenter.leaveConversation();
        } else if ("remove_member_dlg".equals(tag)) {
            // The member comes back from the VO that removeMember stored in the dialog arguments,
            // which holds only the member's item id and object id.
            Bundle args = dlg.getArguments();
            if (args != null) {
                Object obj = Parcels.unwrap(args.getParcelable("entity"));
                if (obj instanceof BinderMemberVO) {
                    Member mb = ((BinderMemberVO)obj).toBinderMember();
                    if (presenter != null) {
                        presenter.removeMember(mb);
                    }
                }
            }
        }
    }

    @Override
    public void onFinished() {
        // Tells the host that this conversation's settings should close.
        if (callback != null) {
            callback.onConversationClosed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the details screen opened by onOpenDetails counts here.
        // Its "isSuccess" extra sets status 200 on success and 0 otherwise, and the holder then
        // redraws.
        if (requestCode == 141 && resultCode == Activity.RESULT_OK) {
            if (pendingClientHelper != null) {
                boolean isSuccess = data.getBooleanExtra("isSuccess", false);
                pendingClientHelper.setStatus(isSuccess ? 200 : 0);
                pendingClientHelper.refreshStatus();
            }
        }
    }

    @Override
    public void onUserBinderUpdated(UserBinder binder, boolean success) {
        if (pendingClientHelper != null) {
            // The update result uses the same mapping: 200 on success and 0 on failure, followed
            // by a redraw of the pending-client area.
            pendingClientHelper.setStatus(success ? 200 : 0);
            pendingClientHelper.refreshStatus();
        }
    }

    // error code 3000 means no network connection
    @Override
    public void showErrorDialog(int errorCode, DialogInterface.OnClickListener listener) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new TintedAlertDialogBuilder(activity);
        if (errorCode == 3000) {
            builder.setTitle(com.belrazo.common.framework.R.string.No_Internet_Connection)
                    .setMessage(com.belrazo.common.framework.R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(com.belrazo.common.framework.R.string.Something_went_wrong)
                    .setMessage(com.belrazo.common.framework.R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        // Dismiss only closes the dialog, while Retry passes control to the caller's listener.
        builder.setNegativeButton(com.belrazo.common.framework.R.string.Dismiss, null)
                .setPositiveButton(com.belrazo.common.framework.R.string.Retry, listener).show();
    }

    @Override
    public void showInviteSentTip() {
        UiUtils.showToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    private void showDeleteConversationDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        // Deleting cannot be undone, so the confirm button uses the danger color. The tag routes
        // the confirmation to presenter.deleteConversation in onClickPositive.
        builder.setTitle(R.string.Delete_Conversation)
                .setMessage(R.string.You_wont_be_able_to_recover)
                .setPositiveButton(R.string.Delete, this, BinderAppManager.getColor2(R.color.mxColorDanger))
                .setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "delete_conversation_dialog");
    }

    private void showLeaveConversationDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        // Leaving is confirmed in the same way. The tag routes to presenter.leaveConversation.
        builder.setTitle(R.string.Leave_Conversation_x)
                .setMessage(R.string.You_will_need_to_be_invited)
                .setPositiveButton(R.string.Leave, this, BinderAppManager.getColor2(R.color.mxColorDanger))
                .setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "leave_conversation_dialog");
    }

    @Override
    public void onUserRelationPendingChanged(boolean pending) {
        if (pendingClientView != null) {
            // The pending-client area is shown only while the relation is pending and the
            // presenter allows it. Without a presenter, showing is allowed by default. The status
            // is refreshed only while pending.
            boolean isLocked = true;
            if (presenter != null) {
                isLocked = presenter.canShowPendingClient();
            }
            Log.i(TAG, "onUserRelationPending: canShow={}", isLocked);
            pendingClientView.setVisibility(pending && isLocked ? View.VISIBLE : View.GONE);
        }
        if (pending && pendingClientHelper != null) {
            pendingClientHelper.refreshStatus();
        }
    }

    @Override
    public void onResendClick(View view) {
        // When the presenter's resendRelationInvite returns true, the resend is treated as already
        // handled and no progress is shown. Otherwise the holder shows progress, and the presenter
        // performs the resend.
        if (presenter != null && presenter.resendRelationInvite()) {
            Log.i(TAG, "onSendInvitation: notify callback");
            return;
        }
        if (pendingClientHelper != null) {
            pendingClientHelper.showProgress();
        }
        if (presenter != null) {
            presenter.onResendClick(view);
        }
    }

    /**
     * View references assigned in onViewCreated. They are null before it runs.
     */
    private TextView nameText;
    private View memberBadge;
    private TextView memberBadgeText;
    private View notificationGroup;
    private TextView notificationText;
    private View emailGroup;
    private View addMembersView;
    private View addMembersBg;
    private View membersMoreView;
    private View guestGroup;
    private View guestMoreView;
    private View tvAddGuest;
    private TextView tvCanAddGuestInfo;
    private View leaveView;
    private View deleteView;
    private View leaveGroup;
    private RecyclerView membersRecycler;
    private RecyclerView guestsRecycler;
    private TextView memberCountText;
    private TextView guestCountText;
    private View duplicateView;

    /**
     * Item ids for the notification context menu. toNotificationMode turns them into levels 0, 10
     * and 20.
     */
    private static final int MUTED_MODE_MENU_ALL = 100;
    private static final int MUTED_MODE_MENU_MENTION = 200;
    private static final int MUTED_MODE_MENU_NONE = 300;

    /**
     * Turns a context-menu item id into the notification level the presenter expects, and returns
     * -1 for any id not in this menu. For example, 300 gives 20 and 100 gives 0.
     */
    private static int toNotificationMode(int menuId) {
        int mode = -1;
        switch (menuId) {
            case MUTED_MODE_MENU_ALL:
                mode = 0;
                break;
            case MUTED_MODE_MENU_MENTION:
                mode = 10;
                break;
            case MUTED_MODE_MENU_NONE:
                mode = 20;
                break;
        }
        return mode;
    }

    /**
     * This is the reverse of toNotificationMode for display. 10 and 20 get their own labels, and
     * every other value, including 0 and unknown modes, shows All_Activities. The mentions wording
     * here follows presenter.isTodoEnabled(), as the context menu does.
     */
    private int getMentionLabelRes(int snoozeType) {
        int resId = R.string.All_Activities;
        switch (snoozeType) {
            case 10:
                if (presenter.isTodoEnabled()) {
                    resId = R.string.Mentions_Assigned_ToDos;
                } else {
                    resId = R.string.Mentions;
                }
                break;
            case 20:
                resId = R.string.Nothing_Muted;
                break;
        }
        return resId;
    }


    /**
     * Recomputes the leave and delete options whenever conversation permissions change. It is
     * registered for the fragment's whole lifetime, from onCreate to onDestroy.
     */
    private final ConversationPermissions.ChangeListener binderListener =
            new ConversationPermissions.ChangeListener() {
        @Override
        public void onChanged() {
            refreshLeaveAndDeleteOptions();
        }
    };

    /**
     * Checks run in order. First a restricted conversation is refused, but only when a callback is
     * set. Next a null member is ignored. Then a third-party remove listener, if present, takes
     * the member instead. Only after that is the confirmation dialog shown, and the removal itself
     * happens in onClickPositive.
     */
    private void removeMember(Member mb) {
        if (callback != null && userBinder != null && userBinder.isRestricted()) {
            callback.onActionNotAllowed();
            return;
        }

        if (mb == null) {
            return;
        }
        ActionListener<ChatMember> removeListener =
                ((MEPClientDelegate) MEPClient.getClientDelegate()).getRemoveChatMemberListener();
        if (removeListener != null) {
            Log.i(TAG, "callback to third-party for removing chat member");
            removeListener.onAction(null, new ChatMemberImpl(mb));
            return;
        }

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setMessage(BinderAppManager.getFormattedString(R.string.Msg_remove_member, ContactNameUtils.getDisplayName(mb)))
                .setPositiveButton(R.string.YES, this)
                .setNegativeButton(R.string.NO, this);
        // bind the value of BinderMemberVO
        Bundle args = null ;
        // The member's ids travel in the dialog arguments under "entity" and are read back in
        // onClickPositive under the "remove_member_dlg" tag.
        EntityVO binderMemberVO = new BinderMemberVO() ;
        binderMemberVO.setItemId(mb.getId());
        binderMemberVO.setObjectId(mb.getObjectId());
        args = new Bundle();
        args.putParcelable("entity", Parcels.wrap(binderMemberVO));
        builder.setArguments(args);

        super.showDialog(builder.create(), "remove_member_dlg");
    }

    /**
     * Only a single tap acts. It opens the notification menu at the touch point on API 24 and
     * later, where showContextMenu(x, y) exists, and at the default position on older versions.
     */
    private final GestureDetector.OnGestureListener gestureListener =
            new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationGroup.showContextMenu(e.getX(), e.getY());
            } else {
                notificationGroup.showContextMenu();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float
                distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float
                velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Returning true consumes every touch on the notification row, so gestureListener is the only
     * way this row reacts to input.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Called for the first popup item, Menu.FIRST, and leaves the member update to the presenter.
     */
    private void updateMember(Member member) {
        presenter.updateMember(member);
    }
}
