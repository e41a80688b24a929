/*
 * Opens a settings screen for a chat: execute builds an intent that carries the user binder as a
 * parcelable value object and starts ChatSettingActivity from the given context. The activity
 * hosts stacked fragments in one container. The conversation settings fragment sits at the bottom;
 * member lists, contact pickers and email screens are added on top, each with a back stack entry.
 * A back stack listener keeps only the top known fragment shown. Picked contacts become
 * invitations, and after a successful send a settings lookup decides between showing a toast and
 * going back one screen.
 */
package com.belrazo.mepsdk.domain;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chat.ChatController;
import com.belrazo.mepsdk.chat.ConversationSettingsFragment;
import com.belrazo.mepsdk.chat.EmailFragment;
import com.belrazo.mepsdk.chat.ChatProvider;
import com.belrazo.mepsdk.chat.MembersFragment;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OpenChatSetting extends BaseAction<UserBinder, MeetCallback<Void>> {
    /**
     * Used both to build and to start the intent. When it is an Application rather than an
     * Activity, createIntent adds FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    public OpenChatSetting(final Context context, final MeetCallback<Void> callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public void execute(final UserBinder userBinder) {
        final Intent intent = ChatSettingActivity.createIntent(context, userBinder);
        context.startActivity(intent);
    }

    public void run(final UserBinder userBinder) {
        execute(userBinder);
    }

    /**
     * Implements ChatListener so that contact picker fragments report their selection back through
     * onContactsSelected.
     */
    public static class ChatSettingActivity extends BaseActivity implements ChatController.ChatListener {

        private final static String TAG = ChatSettingActivity.class.getSimpleName();
        /**
         * These four tags are the only ones isUnknownFragmentTag accepts. The picker is added
         * under ChatProvider's name and the email screen under EmailFragment's, and a fragment
         * added under any other tag is ignored by the back stack listener.
         */
        private static final String chatFragmentTag = ConversationSettingsFragment.class.getSimpleName();
        private static final String inviteFragmentTag = EmailFragment.class.getSimpleName();
        private static final String membersFragmentTag = MembersFragment.class.getSimpleName();
        private static final String addMemberFragmentTag = ChatProvider.class.getSimpleName();
        private ConversationSettingsFragment chatFragment;
        private ChatProvider inviteFragment;

        private UserBinder userBinder;

        /**
         * Built in onCreate from the binder's board id; after a successful invite, sendInvites
         * checks it with isNotBlocked to decide whether the settings lookup runs at all.
         */
        private Board ownerCapability;

        /**
         * Created on the first contact selection and reused afterwards; whether it is still null
         * decides if invites must wait for the online notice. onDestroy releases it.
         */
        private BoardInteractor3 inviteInteractor;

        /**
         * Goes back through onBackPressed, which pops the top fragment or finishes the activity
         * when one back stack entry or fewer remain.
         */
        private void onInviteSentSuccess() {
            Log.i(TAG, "onInviteSentSuccess");
            ChatSettingActivity.this.onBackPressed();
        }

        /**
         * The transaction is committed before arguments and the listener are set; commit only
         * schedules the work on the main thread, so values set later in the same call are in place
         * when the fragment is attached.
         */
        private void showInviteFragment(final List<Member> members) {
            ChatProvider invite = new ChatProvider();

            final FragmentManager fragmentManager = ChatSettingActivity.this.getSupportFragmentManager();
            final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();

            beginTransaction.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit);
            beginTransaction.add(R.id.layout_fragment, invite, addMemberFragmentTag);
            beginTransaction.addToBackStack((String) null);
            beginTransaction.commit();

            final Bundle arguments = new Bundle();

            // Each current member goes in as a UserObjectVO carrying only its item id and object
            // id, and the whole list is wrapped with Parcels. With no members the key is left out
            // entirely.
            if (members != null && !members.isEmpty()) {
                List invitees = new ArrayList();

                for (User2 member : members) {
                    EntityVO entityVO = new UserObjectVO();
                    entityVO.setItemId(member.getId());
                    entityVO.setObjectId(member.getObjectId());
                    invitees.add(entityVO);
                }

                arguments.putParcelable("extra_invited_members", Parcels.wrap(invitees));
            }

            arguments.putInt("choiceMode", 1);

            // Org membership takes precedence over the relation check: an org member gets 4 even
            // for a relation binder, a non-member with a relation binder gets 2, and anyone else
            // gets 1.
            int contactType = 1;
            if (SessionManager.getInstance().isOrgMember()) {
                contactType = 4;
            } else if (userBinder.isRelation()) {
                contactType = 2;
            }

            arguments.putInt("contact_type", contactType);

            invite.setArguments(arguments);
            this.inviteFragment = invite;
            invite.setChatListener(this);
        }

        /**
         * On the first call this creates the interactor, listens to it and starts loading the
         * binder. The invites for these contacts go out only when the listener first hears that it
         * is online. Later calls find the interactor in place and send at once.
         */
        private void inviteContacts(final List<ContactInfo> contacts) {
            if (inviteInteractor == null) {
                inviteInteractor = new FileInteractor2();
                inviteInteractor.registerStateListener(new BoardInteractor3.StateListener() {
                    private boolean invitesSent;

                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onPaused() {

                    }

                    @Override
                    public void onResumed() {

                    }

                    @Override
                    public void onFinished2() {

                    }

                    @Override
                    public void onOnlineChanged(final boolean online) {
                        // Offline notices are ignored, and so is every online notice after the
                        // first, so reconnecting does not send the invitation again.
                        if (!online || invitesSent) {
                            return;
                        }
                        invitesSent = true;
                        sendInvites(buildInvitees(contacts));
                    }

                    @Override
                    public void onItemsLoaded(final List<Member> list) {

                    }

                    @Override
                    public void onError2(final int errorCode, final String message) {

                    }

                    @Override
                    public void onWarning(final int warningCode, final String message) {

                    }

                    @Override
                    public void onProgress(final int progress, final String message) {

                    }

                    @Override
                    public void onItemsAdded(final List<Member> list) {

                    }

                    @Override
                    public void onItemsRemoved(final List<Member> list) {

                    }

                    @Override
                    public void onMemberChanged(final BoardInteractor3.MemberEntry memberEntry) {

                    }

                    @Override
                    public void onMemberUpdated(final Member member, final long updatedTime) {

                    }

                    @Override
                    public void onCleared() {

                    }
                });

                // Nothing is sent from here; the listener's first online notice triggers the one
                // send for the contacts captured by this call.
                inviteInteractor.fetchBinderDetails(userBinder, null);
            } else {
                sendInvites(buildInvitees(contacts));
            }
        }

        /**
         * Shown when the settings fragment reports an action as not allowed.
         */
        private void showFeatureUnavailableDialog() {
            final CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder((Context) this);
            builder.setMessage(R.string.feature_unavailable_detail_msg);
            builder.setTitle(R.string.feature_unavailable);
            builder.setPositiveButton(R.string.Dismiss, this);
            super.showDialog(builder.create(), "feature_unavailable_dlg");
        }

        /**
         * Sorts each contact into exactly one list or none. A User2 with a non-empty user id goes
         * to the user ids, and a Team with a non-empty team id goes to the team ids. Anything
         * else, including a User2 whose id is empty, falls through to its email, and is skipped if
         * that is empty too. The lists are attached before filling, so the additions land in the
         * returned object.
         */
        private InviteesVO buildInvitees(final List<ContactInfo> contacts) {
            final InviteesVO invitees = new InviteesVO();
            final List<String> emails = new ArrayList();
            final List<String> idUsers = new ArrayList();
            final List<String> idTeams = new ArrayList();
            final List<String> uniqueIds = new ArrayList();

            invitees.setEmails(emails);
            invitees.setUserIds(idUsers);
            invitees.setTeamIds(idTeams);
            invitees.setUniqueIds(uniqueIds);

            for (ContactInfo info : contacts) {
                final Object contact = info.getContact();
                if (contact instanceof User2) {
                    final String userId = ((User2) contact).getUserId();
                    if (!StringUtils.isEmpty(userId)) {
                        idUsers.add(userId);
                        continue;
                    }
                }

                if (contact instanceof Team) {
                    final String teamId = ((Team) contact).getTeamId();
                    if (!StringUtils.isEmpty(teamId)) {
                        idTeams.add(teamId);
                        continue;
                    }
                }

                if (!StringUtils.isEmpty(info.getEmail())) {
                    emails.add(info.getEmail());
                }
            }


            return invitees;
        }

        /**
         * Copies the binder into a UserBinderVO and wraps it with Parcels under the key "chat",
         * which onCreate reads back.
         */
        static Intent createIntent(final Context context, final UserBinder userBinder) {
            final Intent intent = new Intent(context, ChatSettingActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);
            intent.putExtra("chat", Parcels.wrap(userBinderVO));

            return intent;
        }

        private void onInviteSentFailed(final int errorCode, final String message) {
            Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", errorCode, message);
        }

        /**
         * Returns without sending if the interactor is gone, as it is after onDestroy.
         */
        private void sendInvites(final InviteesVO invitees) {
            if (inviteInteractor == null) {
                return;
            }

            // On success, a null interactor or a failed isNotBlocked check goes straight back.
            // Otherwise the settings are fetched, and only a true has_board_owner_delegate shows
            // the toast and keeps the screen open. A false value, a missing key or a failed fetch
            // goes back instead.
            inviteInteractor.inviteUsersWithOptions(invitees, 200, null, false, false, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void entry) {
                    Log.d(TAG, "inviteMembers onCompleted");
                    if (inviteInteractor == null || !ConversationUtils.isNotBlocked( ownerCapability) ) {
                        onInviteSentSuccess();
                        return;
                    }
                    inviteInteractor.fetchSettings(new ResultCallback<Map<String, Object>>() {
                        @Override
                        public void onCompleted(Map<String, Object> settings) {
                            if (settings.containsKey("has_board_owner_delegate")) {
                                // The stored value must be a Boolean, since the cast unboxes it.
                                boolean value = (boolean) settings.get("has_board_owner_delegate");
                                Log.i(TAG, "fetchOwnerCap: value={}", value);
                                if (value) {
                                    showInviteSentTip();
                                } else {
                                    onInviteSentSuccess();
                                }
                            } else {
                                onInviteSentSuccess();
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            onInviteSentSuccess();
                        }
                    });
                }

                // A failed send first lets the usage-limit handler react to the code, then logs.
                // The screen stays where it is.
                @Override
                public void onError(final int errorCode, final String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    UsageLimitUtils.handleErrorCode(errorCode);
                    onInviteSentFailed(errorCode, message);
                }
            });

        }

        private void showInviteSentTip() {
            UiUtils.showToast(this, R.string.FR_Tip_invite_sent);
        }

        /**
         * The members list's add request opens the picker preloaded with those members, the same
         * path the settings fragment's onAddMembers takes.
         */
        private final MembersFragment.OnAddMembersListener membersListener = new MembersFragment.OnAddMembersListener() {
            @Override
            public void onAddMembersRequested(List<Member> members) {
                showInviteFragment(members);
            }
        };

        private final ConversationSettingsFragment.ConversationSettingsListener chatListener = new ConversationSettingsFragment.ConversationSettingsListener() {
            @Override
            public void onBackClick() {
                ChatSettingActivity.this.onBackPressed();
            }

            @Override
            public void onAddMembers(final List<Member> members) {
                showInviteFragment(members);
            }

            @Override
            public void onConversationClosed() {
                // The conversation's own screen, when the settings were opened from it, closes too.
                List<Activity> activities = ActivityTracker.getInstance().getActivities();
                // If the tracker does not hold this activity, indexOf gives -1 and below becomes
                // -2, so only this activity finishes.
                int below = activities.indexOf(ChatSettingActivity.this) - 1;
                if (below >= 0 && activities.get(below) instanceof OpenChat.ChatActivity) {
                    activities.get(below).finish();
                }
                ChatSettingActivity.this.finish();
            }

            @Override
            public void onActionNotAllowed() {
                showFeatureUnavailableDialog();
            }

            // Opens the email screen on top, with its own back stack entry, under the tag the back
            // stack listener recognises.
            @Override
            public void onEmailClick(final String email) {
                final Fragment fragment = new EmailFragment();
                final Bundle arguments = new Bundle();
                arguments.putString("email", email);
                fragment.setArguments(arguments);
                final FragmentTransaction beginTransaction = ChatSettingActivity.this.getSupportFragmentManager().beginTransaction();
                beginTransaction.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit);
                beginTransaction.add(R.id.layout_fragment, fragment, inviteFragmentTag);
                beginTransaction.addToBackStack((String) null);
                beginTransaction.commit();
            }

            @Override
            public void onShowAllMembers(UserBinder binder, List<Member> members) {
                final MembersFragment fragment = MembersFragment.newInstance(binder, members);
                fragment.setAddMembersListener(membersListener);

                final FragmentTransaction transaction = ChatSettingActivity.this.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.layout_fragment, fragment, membersFragmentTag);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        };

        /**
         * A null tag matches none of the four, so untagged fragments count as unknown too.
         */
        private static boolean isUnknownFragmentTag(final String tag) {
            return !chatFragmentTag.equals(tag) && !addMemberFragmentTag.equals(tag) && !membersFragmentTag.equals(tag) && !inviteFragmentTag.equals(tag);
        }

        @Override
        public void onContactsSelected(final List<ContactInfo> contacts) {
            inviteContacts(contacts);
        }

        /**
         * The settings fragment itself is a back stack entry added in onCreate. When it is the
         * only entry left, popping would leave an empty container, so the activity finishes
         * instead.
         */
        @Override
        public void onBackPressed() {
            final FragmentManager fragmentManager = this.getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() <= 1) {
                this.finish();
            } else {
                fragmentManager.popBackStack();
            }
        }

        /**
         * Keeps only fragments with known tags, in getFragments order, and treats the last one as
         * the top. It shows the top and hides the one directly below, and it finishes the activity
         * when none remain. For example, settings plus members shows members and hides settings;
         * after a pop, only settings remains and is shown.
         */
        private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                final FragmentManager fm = getSupportFragmentManager();
                final List<Fragment> fragments = new ArrayList<>(fm.getFragments());
                final Iterator<Fragment> itr = fragments.iterator();

                while (itr.hasNext()) {
                    final Fragment fragment = itr.next();
                    if (isUnknownFragmentTag(fragment.getTag())) {
                        itr.remove();
                    }
                }

                final int count = fragments.size();
                if (count == 0) {
                    finish();
                } else {
                    final Fragment current = fragments.get(count - 1);
                    if (count > 1) {

                        final FragmentTransaction transaction = fm.beginTransaction();
                        transaction.show(current);

                        final Fragment last = fragments.get(count - 2);
                        transaction.hide(last);

                        transaction.commit();
                    } else {
                        final FragmentTransaction transaction = fm.beginTransaction();
                        transaction.show(current);
                        transaction.commit();
                    }
                }
            }
        };

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            super.setContentView(R.layout.activity_chat_setting);

            final FragmentManager fragmentManager = getSupportFragmentManager();

            // Removing before adding keeps the listener registered at most once on this manager.
            fragmentManager.removeOnBackStackChangedListener(backStackListener);
            fragmentManager.addOnBackStackChangedListener(backStackListener);
            Parcelable chatVO = null;
            if (getIntent() != null) {
                chatVO = getIntent().getParcelableExtra("chat");
            }
            // Repacks the wrapped value object under "user_binder" and hands it over as the
            // settings fragment's arguments. userBinder, and with it ownerCapability, stays null
            // unless the unwrapped object is a UserBinderVO.
            Bundle extras = new Bundle();
            if (chatVO != null) {
                extras.putParcelable("user_binder", chatVO);
            }
            Parcelable parcel = extras.getParcelable("user_binder");
            Object unwrapped = Parcels.unwrap(parcel);
            if (unwrapped instanceof UserBinderVO) {
                userBinder = ((UserBinderVO) unwrapped).toUserBinder();
            }

            if (userBinder != null) {
                // Board stand-in that carries only the binder's board id
                ownerCapability = new Board();
                ownerCapability.setObjectId(userBinder.getBoardId());
            }

            // After the activity is recreated, the container's fragment is restored by the
            // FragmentManager. A new settings fragment is added only when the container is empty;
            // otherwise the listeners are set again on the restored instance.
            Fragment fragment = fragmentManager.findFragmentById(R.id.layout_fragment);

            if (fragment == null) {
                chatFragment = new ConversationSettingsFragment();
                chatFragment.setArguments(extras);
                chatFragment.setCallback(chatListener);
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.layout_fragment, (Fragment) chatFragment, chatFragmentTag);
                transaction.addToBackStack((String) null);
                transaction.commit();
            } else {
                if (fragment instanceof ChatProvider) {
                    ((ChatProvider) fragment).setChatListener(this);
                } else if (fragment instanceof ConversationSettingsFragment) {
                    ((ConversationSettingsFragment) fragment).setCallback(chatListener);
                }
            }

            // Walks every attached fragment, not only the container's top one, so a restored
            // picker or settings fragment lower in the stack gets its listener back as well.
            final List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment f : fragments) {
                    if (f instanceof ChatProvider) {
                        ((ChatProvider) f).setChatListener((ChatController.ChatListener) this);
                    } else if (f instanceof ConversationSettingsFragment) {
                        ((ConversationSettingsFragment) f).setCallback(chatListener);
                    }
                }
            }
        }

        @Override
        protected void onDestroy() {
            // Removes the back stack listener and releases the interactor. The null left behind
            // makes any later sendInvites call return without sending.
            super.onDestroy();

            getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);

            if (inviteInteractor != null) {
                inviteInteractor.cleanup();
                inviteInteractor = null;
            }
        }
    }

}
