/*
 * Shows a conversation's members in a RecyclerView with its own toolbar. From the list the user
 * can open a member's profile, remove members, transfer ownership and request adding members.
 * newInstance stores the UserBinder and any invited members in the arguments, onCreate builds a
 * MembersPresenterImpl from them, and onViewCreated shows the invited members before attaching
 * itself as the presenter's view. The presenter pushes sorted lists back through setMembers, and
 * lifecycle and visibility changes are forwarded so it can re-query presence. Removal and adding
 * can be handed to listeners set on the MEPClient delegate instead of the built-in dialog and
 * callback.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.sdk.chat.impl.ChatMemberImpl;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The view that shows members of a conversation.
 */

public class MembersFragment extends BaseFragment implements MembersView {
    /**
     * Set in onViewCreated; setMembers writes the title here, so it must not run before the view
     * exists.
     */
    private Toolbar toolbar;
    private MembersController presenter;
    /**
     * Rebuilt from the arguments in onCreate; stays null if the fragment has no arguments.
     */
    private UserBinder userBinder;
    private MemberListAdapter adapter;
    /**
     * Latest list passed to setMembers, handed to the add-members listener when the add button is
     * tapped.
     */
    private List<Member> members;

    /**
     * A listener that gets notified when adding members is requested
     * (i.e., the add action button tapped).
     */
    public interface OnAddMembersListener {
        /**
         * Trigger with the members list when adding members is requested.
         *
         * @param members the member list
         */
        void onAddMembersRequested(List<Member> members);

    }

    /**
     * Optional; when neither it nor a delegate add listener is set, tapping the add button does
     * nothing.
     */
    private OnAddMembersListener addMembersListener;

    private void makeOwner(Member m) {
        presenter.makeOwner(m);
    }

    /**
     * Null members are ignored. A remove listener registered on the client delegate takes over
     * completely: it receives the member and no confirmation dialog appears.
     */
    private void confirmRemoveMember(final Member m) {
        if (m == null) {
            return;
        }

        // Notify third-party
        ActionListener<ChatMember> listener =
                ((MEPClientDelegate) MEPClient.getClientDelegate()).getRemoveChatMemberListener();
        if (listener != null) {
            Log.i("ConversationSettings", "callback to third-party for removing chat member");
            listener.onAction(null, new ChatMemberImpl(m));
            return;
        }

        // The fragment listens to both buttons, but only the positive one is acted on, in
        // onClickPositive, which matches the "remove_member_dlg" tag.
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setMessage(BinderAppManager.getFormattedString(R.string.Msg_remove_member, ContactNameUtils.getContactDisplayName(m)));
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.NO, this);

        // Only the item id and object id travel in the dialog arguments, so onClickPositive can
        // rebuild a Member from the parcel even after the dialog is recreated.
        BinderMemberVO vo = new BinderMemberVO();
        vo.setItemId(m.getId());
        vo.setObjectId(m.getObjectId());

        Bundle args = new Bundle();
        args.putParcelable("entity", Parcels.wrap(vo));
        builder.setArguments(args);

        super.showDialog(builder.create(), "remove_member_dlg");
    }

    /**
     * Creates a new instance of MembersFragment.
     * @param userBinder the UserBinder to show members
     * @param invitedMembers invited members
     *
     * @return a new instance of MembersFragment
     */
    public static MembersFragment newInstance(
            UserBinder userBinder,
            List<Member> invitedMembers) {
        Bundle args = new Bundle();

        // The invited key is written only for a non-empty list; onViewCreated checks for the key
        // before reading it.
        if (invitedMembers != null && !invitedMembers.isEmpty()) {
            List<BinderMemberVO> vos = new ArrayList<>();
            for (Member m : invitedMembers) {
                BinderMemberVO vo = new BinderMemberVO();
                vo.setItemId(m.getId());
                vo.setObjectId(m.getObjectId());
                vos.add(vo);
            }
            args.putParcelable("extra_invited_members", Parcels.wrap(vos));
        }

        // The binder is copied into a parcelable value object so onCreate can rebuild it with
        // toUserBinder.
        UserBinderVO ubVO = new UserBinderVO();
        ubVO.copyFrom(userBinder);
        args.putParcelable("UserBinderVO", Parcels.wrap(ubVO));

        MembersFragment fragment = new MembersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the AddMembersListener to this fragment.
     * @param l the listener
     */
    public void setAddMembersListener(OnAddMembersListener l) {
        this.addMembersListener = l;
    }

    @Override
    public void showErrorDialog(int errorCode, DialogInterface.OnClickListener retryListener) {
        // Skipped when the fragment is detached, since the builder needs an activity.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        final AlertDialog.Builder builder = new TintedAlertDialogBuilder(activity);
        // 3000: no network connection
        if (errorCode == 3000) {
            builder.setTitle(com.belrazo.common.framework.R.string.No_Internet_Connection)
                    .setMessage(com.belrazo.common.framework.R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(com.belrazo.common.framework.R.string.Something_went_wrong)
                    .setMessage(com.belrazo.common.framework.R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        // Dismiss just closes the dialog; Retry calls the listener the presenter passed, which
        // repeats the failed request.
        builder.setNegativeButton(com.belrazo.common.framework.R.string.Dismiss, null)
                .setPositiveButton(com.belrazo.common.framework.R.string.Retry, retryListener)
                .show();

    }

    /**
     * The title counts from presenter.getMemberCount(), not from membersList. For example, before
     * any fetch it shows the binder's stored total even though only invited members are listed.
     */
    @Override
    public void setMembers(List<Member> membersList) {
        this.members = membersList;
        adapter.setData(membersList);
        toolbar.setTitle(BinderAppManager.getFormattedString(R.string.Members_x, presenter.getMemberCount()));
    }


    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);

        // Other dialogs shown by the base fragment fall through here without action.
        if ("remove_member_dlg".equals(dialog.getTag())) {
            //remove member from binder
            Bundle args = dialog.getArguments();
            if (args != null) {
                // The unwrapped object is type-checked, so a missing or different parcel under
                // "entity" is ignored.
                Object obj = Parcels.unwrap(args.getParcelable("entity"));
                if (obj instanceof BinderMemberVO) {
                    Member m = ((BinderMemberVO) obj).toBinderMember();
                    if (presenter != null) {
                        presenter.removeMember(m);
                    }
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Parse the UserBinderVO
            UserBinderVO ubVO = Parcels.unwrap(args.getParcelable("UserBinderVO"));
            userBinder = ubVO.toUserBinder();
        }

        // One presenter per fragment instance; init starts loading binder details, while the view
        // is attached only later in onViewCreated.
        presenter = new MembersPresenterImpl();
        presenter.init(userBinder);

        adapter = new MemberListAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_conversation_setting_members, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after onDestroyView in the normal lifecycle, so the view is already detached when
        // the interactor is cleaned up.
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching lets late presenter callbacks see a null view and skip UI work on a destroyed
        // layout.
        presenter.detachView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment makes the presenter re-query presence; hiding it has no effect in
        // the presenter.
        presenter.setVisible(!hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button enabled in onViewCreated behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.setVisible(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.conversation_members_toolbar);
        // The title starts empty and is filled by setMembers at the end of onViewCreated.
        toolbar.setTitle("");
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity act = (AppCompatActivity) getActivity();
            act.setSupportActionBar(toolbar);
            ActionBar actionBar = act.getSupportActionBar();
            // Options menu handling is turned on only when an action bar exists, since the up
            // button is its only use here.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        RecyclerView membersRecylerView = (RecyclerView) view.findViewById(R.id.conversation_members);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        membersRecylerView.setLayoutManager(layoutManager);
        membersRecylerView.setAdapter(adapter);

        adapter.setItemListener(new MemberListAdapter.OnMemberActionListener() {
            @Override
            public void onItemMenu(View view, final Member member) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                PopupMenu popupMenu = new PopupMenu(activity, view);
                // Menu items are decided on each tap from the binder snapshot and the current
                // admin status.
                MemberPopupMenus.addMemberActions(popupMenu, member, userBinder,
                        presenter.isMyselfAdmin());

                // An empty menu is not shown at all, as happens when tapping the current user's
                // own row.
                if (popupMenu.getMenu().size() == 0) {
                    return;
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == 1) {
                            makeOwner(member);
                        }
                        if (menuItem.getItemId() == 2) {
                            confirmRemoveMember(member);
                        }
                        // Returning false leaves the click unconsumed by this listener.
                        return false;
                    }
                });
                popupMenu.show();
            }

            @Override
            public void onItemClick(Member member) {
                // Deleted and deactivated members open nothing; the profile page also depends on a
                // feature flag.
                if (member.isDeleted() || member.isDeactivated()) {
                    return;
                }
                if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
                    return;
                }
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                Intent intent = ProfileDetailsActivity.createIntentHidingChatAndEdit(activity, member, true, true);
                startActivity(intent);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.conversation_members_add);
        // Permission to add is checked once when the view is created; the button's visibility is
        // not updated afterwards.
        if (presenter.canAddMembers()) {
            fab.show();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Notify third-party
                    ActionListener<String> listener =
                            ((MEPClientDelegate) MEPClient.getClientDelegate()).getAddChatMemberListener();
                    // A delegate add listener receives the board id and replaces the local
                    // listener, but only when a UserBinder is loaded.
                    if (listener != null && userBinder != null) {
                        Log.i("ConversationSettings", "callback to third-party for adding chat member");
                        listener.onAction(null, userBinder.getBoardId());
                        return;
                    }

                    if (addMembersListener != null) {
                        // The listener gets the list last passed to setMembers, which may still be
                        // the invited members from the arguments.
                        addMembersListener.onAddMembersRequested(members);
                    }
                }
            });
        } else {
            fab.hide();
        }


        //get invited member list from argument
        List<Member> invitedMembers = new ArrayList<>();
        // getArguments is not null-checked here, so this relies on the fragment having been
        // created via newInstance.
        if (getArguments().containsKey("extra_invited_members")) {
            Parcelable obj = super.getArguments().getParcelable("extra_invited_members");
            List<BinderMemberVO> invitedMemberVos = (List<BinderMemberVO>) Parcels.unwrap(obj);
            for (BinderMemberVO vo : invitedMemberVos) {
                Member m = vo.toBinderMember();
                invitedMembers.add(m);
            }
        }
        // Invited members show first until the presenter's sorted list replaces them. Attaching
        // afterwards means earlier presenter callbacks found a null view and skipped updating it.
        setMembers(invitedMembers);
        presenter.attachView(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreate, when no presenter exists yet.
        if (presenter != null) {
            presenter.setVisible(isVisibleToUser);
        }
    }

    @Override
    public void showInviteSentTip() {
        // Called by the presenter after a removal when the fetched settings report an owner
        // delegate.
        UiUtils.showToast(getContext(), R.string.FR_Tip_invite_sent);
    }
}
