/*
 * Landing screen that hosts the app's main pages in a ViewPager with bottom tabs, and rebuilds the
 * toolbar menu for whichever page is current. onCreate registers four local broadcast receivers
 * and two ConversationPermissions listeners, builds the pager adapter, then calls setupTabs;
 * onDestroy removes the same receivers and listeners. The receivers write to the badge and
 * indicator views that setupTabs and onCreateOptionsMenu look up, so each receiver null-checks
 * them. The toolbar's plus items open popup menus that lead to invite, new chat, call and schedule
 * screens. Where the MEPClientDelegate supplies a listener, the host app's listener handles the
 * action instead.
 */
package com.belrazo.mepsdk.internal.landing;

import app.annotation.element.AnnotationElement;
import app.annotation.element.ImageElement;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.HorizontalTabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.base.delegate.OpenInIntentHandler;
import com.belrazo.binder.core.share.ShareIntentHandler;
import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.pageview.widget.AnnotationWidget;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.AudioCallController;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.BadgeView;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.calendar.CallNowFragment;
import com.belrazo.mepsdk.calendar.MeetLauncher;
import com.belrazo.mepsdk.calendar.ScheduleMeetFragment;
import com.belrazo.mepsdk.common.DataUpgradingActivity;
import com.belrazo.mepsdk.contacts.ContactsFragment;
import com.belrazo.mepsdk.ClientDelegate.ChatUserListener;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.inbox.InboxEntryFragment;
import com.belrazo.mepsdk.invitation.email.EmailInvitationFragment;
import com.belrazo.mepsdk.profile.ProfileFragment2;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.upgrade.DebugMenu;
import com.belrazo.mepsdk.upgrade.UpgradeDialogHelper;
import com.belrazo.mepsdk.util.MeetLinkHandler;
import com.belrazo.mepsdk.util.SsoHelper;
import com.belrazo.mepsdk.chats.ChatsFragment;
import com.belrazo.mepsdk.calendar.CalendarFragment;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import qiu.niorgai.StatusBarCompat;

/**
 * Activity behind the landing tabs; its static builders are the ways to create the Intent that
 * starts it.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set in onCreate after the content view exists; inviteSuccessReceiver uses it as the snackbar
     * anchor and checks it for null first.
     */
    private View rootLayout;

    private Toolbar toolbar;
    private ViewPager mViewPager;
    /**
     * Looked up in onCreateOptionsMenu, not in onCreate, so the search expand listener can only
     * use it after a menu has been built.
     */
    private LinearLayout elevationHelper;
    /**
     * CoreSdk's ConversationPermissions; the two listeners below are added to it in onCreate and
     * removed in onDestroy, and the menus read its flags on every rebuild.
     */
    private ConversationPermissions groupSettings;

    /**
     * Protected, so subclasses can reach the adapter; its page helper is also the TabProvider that
     * setupTabs reads.
     */
    protected LandingPagerAdapter pagerAdapter;
    private HorizontalTabLayout bottomTabs;

    /**
     * Points into the custom view of tab 0 and is set again each time setupTabs runs;
     * unreadCountReceiver writes to it.
     */
    private BadgeView conversationBadge;
    /**
     * Points into the last tab's custom view; with a single tab it is the same view as
     * conversationBadge.
     */
    private BadgeView contactsBadge;
    /**
     * Points into tab 1 and exists only with two or more tabs; invitationCountReceiver stores the
     * invitation total in it, and onCreateOptionsMenu reads that count back.
     */
    private BadgeView calendarBadge;
    /**
     * Found only when the account page builds its menu with site names enabled, so it stays null
     * until then.
     */
    private ExtBadgeView accountBadge;

    /**
     * Set in onCreateOptionsMenu on the conversations page; invitationCountReceiver toggles it
     * when it is not null.
     */
    private ImageView inboxIndicator;

    /**
     * Last isEditable value seen, so meetingSettingListener can tell whether the value has
     * changed.
     */
    private boolean meetingEnabled;

    /**
     * Any permission change drops the current menu, and onCreateOptionsMenu rebuilds it with the
     * new flags.
     */
    private final ConversationPermissions.ChangeListener optionsMenuListener = new ConversationPermissions.ChangeListener() {
        @Override
        public void onChanged() {
            invalidateOptionsMenu();
        }
    };

    /**
     * Tabs are rebuilt only when isEditable flips; other changes just refresh the settings.
     * Example: if meetingEnabled is false and isEditable now returns true, the field becomes true
     * and the page helper updates its tabs.
     */
    private final ConversationPermissions.ChangeListener meetingSettingListener = new ConversationPermissions.ChangeListener() {
        @Override
        public void onChanged() {
            // The holder can be null, so it is refreshed only when present; AppSettings is
            // refreshed in every case, before the check.
            MepClientInternal.MeetingSettingsHolder holder = MepClientInternal.getMeetingSettingsHolder();
            if (holder != null) {
                holder.refresh();
            }
            AppSettings.refresh();
            boolean isMeetingEnable = groupSettings.isEditable();
            Log.i(TAG,
                    "mGroupSettingListener: onUpdated isMeetingEnable = " + isMeetingEnable + " - mIsMeetingEnable = " + meetingEnabled);
            if (isMeetingEnable != meetingEnabled) {
                Log.i(TAG, "initTabs");
                meetingEnabled = isMeetingEnable;
                // Read from the current Intent, which onNewIntent may have replaced since
                // onCreate.
                boolean isLiteMode = isLiteMode(getIntent());
                // The page list changes first, then the adapter is told, then setupTabs binds the
                // tabs to the new page count; setupTabs reads the adapter's pages, so it must come
                // last.
                pagerAdapter.getPageHelper().updateTabs(isLiteMode);
                pagerAdapter.notifyDataSetChanged();
                setupTabs();
            }
        }
    };

    /**
     * The host app's new-chat listener, if set, gets the toolbar as its view and this screen does
     * nothing else; without one, CreateChatActivity starts.
     */
    private void performCreateChat() {
        ActionListener<Void> actionListener = ((MEPClientDelegate) MEPClient.getDelegate())
                .getNewChatButtonListener();
        if (actionListener != null) {
            Log.i(TAG, "performCreateChat: callback to 3rd party");
            actionListener.onAction(toolbar, null);
        } else {
            Log.d(TAG, "performCreateChat: ");
            Intent intent = new Intent(this, CreateChatActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens InboxEntryFragment through the activity class that ActivityNavigator returns for the
     * given code, with no arguments.
     */
    private void openInbox() {
        UiUtils.startFragment(this, ActivityNavigator.getActivityClass(8),
                InboxEntryFragment.class.getName(), null, InboxEntryFragment.class.getSimpleName());
    }

    /**
     * Either email-invite flag on the group sends the user to EmailInvitationFragment; only when
     * both are off does it start SendInvitationActivity, choosing its Intent by fromTimeline.
     */
    private void performInviteClient(boolean fromTimeline) {
        Log.d(TAG, "performInviteClient: ");
        if (CoreSdk.getInstance().getGroupManager().getGroup().isClientEmailInviteEnabled()
                || CoreSdk.getInstance().getGroupManager().getGroup().isEmailInviteEnabled()) {
            Bundle args = new Bundle();
            args.putBoolean("arg_invite_client_from_timeline", fromTimeline);
            UiUtils.startFragment(this,
                    ActivityNavigator.getActivityClass(8),
                    EmailInvitationFragment.class.getName(), args,
                    EmailInvitationFragment.class.getSimpleName());
        } else {
            if (fromTimeline) {
                startActivity(SendInvitationActivity.createInviteClientFromTimelineIntent(this));
            } else {
                startActivity(SendInvitationActivity.createInviteClientIntent(this));
            }
        }
    }

    /**
     * Unlike performInviteClient, only isEmailInviteEnabled is checked here, and the fragment gets
     * an extra flag marking the invite as internal.
     */
    private void performInviteInternal(boolean fromTimeline) {
        Log.d(TAG, "performInviteInternal: ");
        if (CoreSdk.getInstance().getGroupManager().getGroup().isEmailInviteEnabled()) {
            Bundle args = new Bundle();
            args.putBoolean("arg_invite_client_from_timeline", fromTimeline);
            args.putBoolean("arg_invite_is_internal", true);
            UiUtils.startFragment(this,
                    ActivityNavigator.getActivityClass(8),
                    EmailInvitationFragment.class.getName(), args,
                    EmailInvitationFragment.class.getSimpleName());
        } else {
            Intent intent = SendInvitationActivity.createInviteInternalIntent(this);
            startActivity(intent);
        }
    }

    /**
     * Runs on every onResume against the current Intent. Nothing happens while MeetLinkHandler
     * reports its dialog is showing. Otherwise, if the Intent's data parses to any link type but
     * NONE, the delegate's meet-link listener, when set, receives this activity.
     */
    private void handleIntentEvent(Context context) {
        if (MeetLinkHandler.getInstance().isDialogShowing()) {
            return;
        }
        Intent intent = getIntent();
        if (MeetLinkHandler.parseLinkType(intent.getData()) != MeetLinkHandler.LinkType.NONE) {
            EventListener<Context> eventListener = ((MEPClientDelegate) MEPClient.getDelegate())
                    .getMeetLinkDetectedListener();
            if (eventListener != null) {
                eventListener.onEvent(this);
            }
        }
    }


    /**
     * Asks AccountManager for the total badge number and puts the same value on the contacts tab
     * badge and the account switch badge. Either badge may not exist yet, so each is checked. An
     * error leaves both unchanged.
     */
    private void updateBadgeCounts() {
        AccountManager.getInstance().queryTotalBadgeNumber(new ResultCallback<Integer>() {
            @Override
            public void onCompleted(Integer integer) {
                if (contactsBadge != null) {
                    contactsBadge.setBadgeCount(integer);
                }

                if (accountBadge != null) {
                    accountBadge.setBadgeCount(integer);
                }
            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }

    /**
     * Builds the meeting popup from code instead of XML, so the ids added here must match the
     * checks in the click listener below.
     */
    private void showMeetMenu(View v) {
        PopupMenu popup = new PopupMenu(MainActivity.this, v);
        popup.setGravity(Gravity.END);

        Menu menu = popup.getMenu();

        // Voice and call-now items need isFlagT; video also needs isFavorite. Schedule is added
        // only under isFlagM and uses Menu.NONE as its id.
        if (groupSettings.isFlagT()) {
            menu.add(Menu.FIRST, Menu.FIRST, 0, R.string.Voice_Meet);
            if (groupSettings.isFavorite()) {
                menu.add(Menu.FIRST, Menu.FIRST + 1, 0, R.string.Video_Meet);
            }
            menu.add(Menu.FIRST, Menu.FIRST + 2, 0, R.string.Call);
        }

        if (groupSettings.isFlagM()) {
            menu.add(Menu.FIRST, Menu.NONE, 0, R.string.schedule_meet);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // These ids must match the ones given in showMeetMenu: Menu.FIRST (1) is voice,
                // Menu.FIRST + 1 (2) is video, Menu.FIRST + 2 (3) is call now and Menu.NONE (0) is
                // schedule. Changing one side without the other sends clicks to the wrong action.
                if (item.getItemId() == Menu.FIRST) {
                    startCall(false);
                } else if (item.getItemId() == Menu.FIRST + 1) {
                    startCall(true);
                } else if (item.getItemId() == Menu.FIRST + 2) {
                    UiUtils.startFragment(MainActivity.this, ActivityNavigator.getActivityClass(8),
                            CallNowFragment.class.getName(), null);
                } else if (item.getItemId() == Menu.NONE) {
                    scheduleMeet();
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Starts an instant meet with the default topic and no attendees; MeetLauncher asks for
     * permissions first through mPermissionHelper, which BaseActivity supplies because this class
     * does not declare it.
     */
    private void startCall(boolean withVideo) {
        AudioCallController.CallOptions callInfo = new AudioCallController.CallOptions();
        callInfo.instantMeet = true;
        callInfo.videoEnabled = withVideo;
        callInfo.topic = CoreSdk.getInstance().getConversationPermissions().getDefaultTopic();
        callInfo.attendees = null;
        MeetLauncher.requestPermissionsAndStart(this, mPermissionHelper, callInfo, null);
    }

    /**
     * Passes the date selected on the calendar page as schedule_time, in milliseconds, when that
     * page's fragment can be found; otherwise the schedule screen gets an empty Bundle.
     */
    private void scheduleMeet() {
        Bundle args = new Bundle();
        Fragment fragment = pagerAdapter.findFragment(CalendarFragment.class);
        if (fragment != null && fragment instanceof CalendarFragment) {
            args.putLong("schedule_time", ((CalendarFragment) fragment).getSelectedDate().getTime());
        }

        UiUtils.startFragment(this, ActivityNavigator.getActivityClass(8),
                ScheduleMeetFragment.class.getName(), args, ScheduleMeetFragment.FRAGMENT_TAG);
    }

    /**
     * Works out which of three actions the user may take. If exactly one applies, it runs at once
     * with no popup. Example: internal invite allowed, client invite blocked by SSO, and
     * fromTimeline false: only showInviteInternal holds, so performInviteInternal runs directly.
     */
    private void showInviteMenu(View v, boolean fromTimeline) {
        // Internal invites need invitations enabled, an internal current user and an empty
        // external id.
        boolean showInviteInternal =
                !CoreSdk.getInstance().getGroupManager().getGroup().isInvitationDisabled()
                        && SessionManager.getInstance().getCurrentUser().isInternalUser()
                        && TextUtils.isEmpty(SessionManager.getInstance().getCurrentUser().getExternalId());
        // Client invites also need SSO off and permission to start chats.
        boolean showInviteClient = !CoreSdk.getInstance().getGroupManager().getGroup().isInvitationDisabled()
                && CoreSdk.getInstance().getConversationPermissions().isClientInviteEnabled() && (!SsoHelper.isSsoEnabled())
                && groupSettings.canStartChat();
        // New chat is offered only from the conversations tab, so the contacts plus never shows
        // it.
        boolean showNewChat = groupSettings.canStartChat() && fromTimeline;

        // The plus items are shown only when at least one of these flags held at menu build time,
        // so a user normally gets here with one or more actions available.
        if (showInviteInternal && !showInviteClient && !showNewChat) {
            performInviteInternal(fromTimeline);
            return;
        } else if (!showInviteInternal && showInviteClient && !showNewChat) {
            performInviteClient(fromTimeline);
            return;
        } else if (!showInviteInternal && !showInviteClient && showNewChat) {
            performCreateChat();
            return;
        }

        PopupMenu popup = new PopupMenu(this, v);
        popup.setGravity(Gravity.END);
        // Inflating the Popup using xml file
        popup.inflate(R.menu.menu_timeline_dropdown);
        Menu menu = popup.getMenu();
        if (!showInviteInternal) {
            menu.removeItem(R.id.menu_invite_internal);
        } else {
            menu.findItem(R.id.menu_invite_internal).setTitle(R.string.Menu_Invite_Internal_User);
        }

        if (!showInviteClient) {
            menu.removeItem(R.id.menu_invite_client);
        } else {
            menu.findItem(R.id.menu_invite_client).setTitle(R.string.Menu_Invite_Client);
        }

        if (!showNewChat) {
            menu.removeItem(R.id.menu_new_conversation);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_invite_client) {
                    performInviteClient(fromTimeline);
                } else if (item.getItemId() == R.id.menu_invite_internal) {
                    performInviteInternal(fromTimeline);
                } else if (item.getItemId() == R.id.menu_new_conversation) {
                    performCreateChat();
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * 构建一个启动Intent
     *
     * @param context Context
     * @return Intent
     */
    public static Intent newIntent(Context context) {
        return buildIntent(context, null, new Bundle());
    }

    /**
     * 通过前一个界面的Intent，构建一个MainActivity的Intent
     *
     * @param context Context
     * @return Intent
     */
    public static Intent newIntentFrom(Context context, Intent prevIntent) {
        return buildIntent(context, prevIntent, new Bundle());
    }

    /**
     * When prevIntent is given, its action, data and extras are kept and only the target class
     * changes. Extras passed in are added last, so they replace copied extras that use the same
     * key.
     */
    public static Intent buildIntent(Context context, Intent prevIntent, Bundle extras) {
        Intent intent;
        if (prevIntent == null) {
            intent = new Intent(context, MainActivity.class);
        } else {
            intent = new Intent(prevIntent);
            intent.setClass(context, MainActivity.class);
        }
        // Starting an activity from an Application context, which is not an Activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtras(extras);
        return intent;
    }

    /**
     * A null or empty tag adds no from_tag extra, which gives the same result as newIntent.
     */
    public static Intent newIntentWithTag(Context context, String tag) {
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(tag)) {
            args.putString("from_tag", tag);
        }
        return buildIntent(context, null, args);
    }

    /**
     * Wires the contacts search action view to ContactsFragment: each text change is forwarded as
     * a keyword, and expanding or collapsing the action shows or hides the fragment's search UI.
     */
    private void setupSearchView(final Menu a_Menu) {
        MenuItem searchItem = a_Menu.findItem(R.id.menu_contacts_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Clears the SearchView's default plate background when appcompat's search_plate view is
        // found.
        View searchPlate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Returning false keeps SearchView's default close behaviour.
                return false;
            }

        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is consumed, because filtering already happens as each character is
                // typed.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Fragment fragment = pagerAdapter.findFragment(ContactsFragment.class);
                if (fragment != null && fragment instanceof ContactsFragment) {
                    ((ContactsFragment) fragment).onSearchKeyword(newText);
                }
                return true;
            }

        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem arg0) {
                // Hides the plus and search items while search is open; the collapse listener's
                // invalidateOptionsMenu rebuilds the menu so they come back.
                a_Menu.findItem(R.id.menu_contacts_plus).setVisible(false);
                a_Menu.findItem(R.id.menu_contacts_search).setVisible(false);
                if (MainActivity.this.getSupportActionBar() != null) {
                    // The search bar sits flush under the toolbar, so elevation goes to zero on
                    // both the action bar and the helper view.
                    MainActivity.this.getSupportActionBar().setElevation(0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        elevationHelper.setElevation(0);
                    }
                }
                if (pagerAdapter != null) {
                    Fragment fragment = pagerAdapter
                            .findFragment(ContactsFragment.class);
                    if (fragment != null && fragment instanceof ContactsFragment) {
                        ((ContactsFragment) fragment).setSearchVisible(true);
                    }
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem arg0) {
                MainActivity.this.invalidateOptionsMenu();
                if (pagerAdapter != null) {
                    Fragment fragment = pagerAdapter
                            .findFragment(ContactsFragment.class);
                    if (fragment != null && fragment instanceof ContactsFragment) {
                        ((ContactsFragment) fragment).setSearchVisible(false);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Rebuilds the bottom tabs from the pager's current pages and takes each tab's custom view,
     * icon and description from the TabProvider. It must run after the adapter is set, and again
     * after the page list changes.
     */
    private void setupTabs() {
        Log.i(TAG, "initTabs");
        TabProvider provider = pagerAdapter.getPageHelper();
        // bottom tab
        bottomTabs.setupWithViewPager(mViewPager);
        // Tabs now match the adapter's pages, so this count equals the page count.
        int count = bottomTabs.getTabCount();
        for (int i = 0; i < count; i++) {
            bottomTabs.getTabAt(i).setCustomView(provider.getTabLayout(i));
            bottomTabs.getTabAt(i).setIcon(provider.getTabIcon(i));
            bottomTabs.getTabAt(i).setContentDescription(provider.getTabName(i));
        }
        if (count > 0) {
            conversationBadge = (BadgeView) bottomTabs.getTabAt(0).getCustomView()
                    .findViewById(R.id.tv_badge);
            int unreadCount = MEPClient.getUnreadMessageCount();
            // A zero unread count leaves the badge as the layout created it.
            if (unreadCount != 0) {
                conversationBadge.setBadgeCount(unreadCount);
            }

            contactsBadge = (BadgeView) bottomTabs.getTabAt(count - 1).getCustomView()
                    .findViewById(R.id.tv_badge);
        }
        // Tab 1 exists only with at least two pages; otherwise calendarBadge keeps its earlier
        // value.
        if (count > 1) {
            calendarBadge = (BadgeView) bottomTabs.getTabAt(1).getCustomView()
                    .findViewById(R.id.tv_badge);
        }

        bottomTabs.addOnTabSelectedListener(new HorizontalTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(HorizontalTabLayout.Tab tab) {
                Log.i(TAG, "onTabSelected tab = " + tab);
                Class<? extends Fragment> pageClass = pagerAdapter.getPageClass(tab.getPosition());
                Fragment fragment = pagerAdapter.findFragment(pageClass);

                // Selecting a tab rebuilds the menu so it matches the new page.
                onFragmentSelected(fragment);
                invalidateOptionsMenu();
            }

            @Override
            public void onTabUnselected(HorizontalTabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(HorizontalTabLayout.Tab tab) {
                Log.i(TAG, "onTabReselected tab = " + tab);
                Class<? extends Fragment> pageClass = pagerAdapter.getPageClass(tab.getPosition());
                Fragment fragment = pagerAdapter.findFragment(pageClass);
                // Reselecting the account tab changes nothing; reselecting contacts closes its
                // search, and the menu is then rebuilt.
                if (fragment instanceof ProfileFragment2) {
                    return;
                }
                if (fragment instanceof ContactsFragment) {
                    ((ContactsFragment) fragment).setSearchVisible(false);
                }
                invalidateOptionsMenu();
            }
        });

        // Tab 0 is selected each time the tabs are rebuilt.
        if (count > 0) {
            bottomTabs.getTabAt(0).select();
        }

        // Elevation of one density unit in pixels: on a density-2.0 screen this is 2 px.
        ViewCompat.setElevation(bottomTabs, getBaseContext().getResources().getDisplayMetrics().density);
    }

    /**
     * False for a null Intent or one without the lite extra.
     */
    private boolean isLiteMode(Intent intent) {
        return (intent != null && intent.getBooleanExtra("lite", false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // During a data upgrade, DataUpgradingActivity starts on top, but this screen still
        // finishes its own setup below.
        if (SessionManager.getInstance().getUpgradeState() == BinderSessionInteractor.UpgradeState.UPGRADING) {
            startActivity(DataUpgradingActivity.createIntent(this));
        }

        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // ensure won't show this activity after mainWindow closed
        IntentFilter intentFilter = new IntentFilter("com.belrazo.ACTION_HIDE_MAIN_WINDOW");
        LocalBroadcastManager.getInstance(this).registerReceiver(hideWindowReceiver, intentFilter);
        // listen invitation count changes
        intentFilter = new IntentFilter("com.belrazo.ACTION_UPDATE_INVITATION_COUNT");
        LocalBroadcastManager.getInstance(this).registerReceiver(invitationCountReceiver,
                intentFilter);

        // Unread counts feed the conversations badge and, with site names enabled, the account
        // totals.
        intentFilter = new IntentFilter("com.belrazo.ACTION_UNREAD_COUNT_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(unreadCountReceiver, intentFilter);

        // Shows the invite-sent snackbar.
        intentFilter = new IntentFilter("action_invite_internal_user_success");
        LocalBroadcastManager.getInstance(this).registerReceiver(inviteSuccessReceiver,
                intentFilter);

        // Done before the layout and permission listeners are set up.
        AppSettings.getInstance().applyDefaults(null);

        UpgradeDialogHelper.getInstance().register();

        super.setContentView(R.layout.wl_activity_main);

        groupSettings = CoreSdk.getInstance().getConversationPermissions();
        groupSettings.addListener(optionsMenuListener);
        groupSettings.addConversationListener(meetingSettingListener);
        // Initial value for meetingSettingListener to compare against.
        meetingEnabled = groupSettings.isEditable();
        StatusBarCompat.setStatusBarColor(this, ThemeManager.getInstance().getStatusBarColor());

        int color = ThemeManager.getInstance().getAccentColor();
        ColorFilter colorFilter = ThemeManager.getInstance().getAccentColorFilter();

        // update annotation view theme color
        AnnotationWidget.themeColor = color;
        AnnotationElement.themeColor = color;
        ImageElement.themeColor = color;
        ActionLayer.colorFilter = colorFilter;

        rootLayout = findViewById(R.id.main_activity_root_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mViewPager = (ViewPager) findViewById(R.id.tabContent);
        // Up to four pages on each side of the current one stay alive, so page fragments can still
        // be reached when they are off screen.
        mViewPager.setOffscreenPageLimit(4);
        boolean isLite = isLiteMode(getIntent());
        pagerAdapter = new LandingPagerAdapter(getSupportFragmentManager(), isLite);
        mViewPager.setAdapter(pagerAdapter);

        bottomTabs = (HorizontalTabLayout) findViewById(R.id.bottom_tabs);
        // Lite mode hides the tab bar but the pager still gets its tabs set up.
        bottomTabs.setVisibility(isLite ? View.GONE : View.VISIBLE);

        // init bottom tabs
        setupTabs();

        UpgradeDialogHelper.getInstance().checkUpgrade(this);
        // Both handlers get request code 9, the code that onActivityResult checks.
        ShareIntentHandler.handle(this, 9, getIntent());
        OpenInIntentHandler.handle(this, 9, getIntent());
    }

    /**
     * Undoes every registration made in onCreate, so no receiver or permission listener holds this
     * finished activity.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hideWindowReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(invitationCountReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadCountReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteSuccessReceiver);
        UpgradeDialogHelper.getInstance().unregister();
        groupSettings.removeListener(optionsMenuListener);
        groupSettings.removeConversationListener(meetingSettingListener);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls in handleIntentEvent and meetingSettingListener then see the
        // newest Intent.
        this.setIntent(intent);
    }

    private BroadcastReceiver hideWindowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each receiver checks the action again even though its filter lists only that one
            // action.
            if ("com.belrazo.ACTION_HIDE_MAIN_WINDOW".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_HIDE_MAIN_WINDOW");
                finish();
            }
        }
    };

    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED".equals(intent.getAction())) {
                if (conversationBadge != null) {
                    // A missing extra counts as zero and clears the badge.
                    int count = intent.getIntExtra("com.belrazo.EXTRA_UNREAD_COUNT", 0);
                    conversationBadge.setBadgeCount(count);
                }

                if (AppUtils.isSiteNameEnabled(context)) {
                    updateBadgeCounts();
                }
            }
        }
    };

    private BroadcastReceiver invitationCountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_UPDATE_INVITATION_COUNT".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_UPDATE_INVITATION_COUNT");
                // The total drives the inbox indicator, which is hidden when it is zero or when
                // the user cannot start chats.
                int count = intent.getIntExtra("total", 0);
                if (inboxIndicator != null) {
                    inboxIndicator
                            .setVisibility((count == 0 || !groupSettings.canStartChat()) ? View.GONE : View.VISIBLE);
                }

                if (calendarBadge != null) {
                    // The count is kept on the hidden badge because onCreateOptionsMenu reads
                    // getBadgeCount from it to decide whether the inbox indicator shows.
                    calendarBadge.setBadgeCount(count);
                    calendarBadge.setVisibility(View.GONE);
                }
            }
        }
    };

    private BroadcastReceiver inviteSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_invite_internal_user_success".equals(intent.getAction())) {
                if (rootLayout != null) {
                    SnackbarUtils.makeSnackbarFromText(rootLayout,
                            BinderAppManager.getLocalizedString(R.string.Invite_successfully_sent),
                            0);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Checks the current Intent for a meet link each time the screen comes back.
        handleIntentEvent(this);

        // Tasks queued for the window that comes up after an account switch (the join of a meet
        // accepted from the ring of another account) run on it now.
        while (TaskQueue.getInstance().hasPending() && TaskQueue.getInstance().getQueue().peek().isReady(this)) {
            // Runs tasks in queue order while the head task is ready for this activity, and stops
            // at the first one that is not.
            TaskQueue.getInstance().poll().run(this);
        }

        // Refreshes badge totals each time the screen comes back, but only with site names
        // enabled.
        if (AppUtils.isSiteNameEnabled(this)) {
            updateBadgeCounts();
        }
    }

    @Override
    public void onBackPressed() {
        // A close listener from the host app replaces the default back handling completely.
        ActionListener<Void> actionListener = ((MEPClientDelegate) MEPClient.getDelegate())
                .getCloseButtonListener();
        if (actionListener != null) {
            actionListener.onAction(toolbar, null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu a_Menu) {
        Log.i(TAG, "onCreateOptionsMenu");
        // Cleared first because invalidateOptionsMenu calls this again on each tab change, search
        // collapse and permission change.
        a_Menu.clear();
        float shadowDp = 4f;
        // Four density units in pixels: on a density-2.0 screen the shadow is 8 px. Contacts,
        // calendar and account use it; the conversations page uses zero.
        float shadow = getBaseContext().getResources().getDisplayMetrics().density * shadowDp;
        elevationHelper = (LinearLayout) findViewById(R.id.elevationHelper);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevationHelper.setVisibility(View.VISIBLE);
        }
        // The menu is built for whichever page the pager shows at the moment.
        int pos = mViewPager.getCurrentItem();
        Class<? extends Fragment> pageClass = pagerAdapter.getPageClass(pos);
        if (pageClass == ChatsFragment.class) {
            super.setTitle(R.string.Conversations);

            boolean showInviteInternal = !CoreSdk.getInstance().getGroupManager().getGroup().isInvitationDisabled()
                    && SessionManager.getInstance().getCurrentUser().isInternalUser()
                    && TextUtils.isEmpty(SessionManager.getInstance().getCurrentUser().getExternalId());
            boolean showInviteClient = !CoreSdk.getInstance().getGroupManager().getGroup().isInvitationDisabled()
                    && CoreSdk.getInstance().getConversationPermissions().isClientInviteEnabled() && (!SsoHelper.isSsoEnabled())
                    && groupSettings.canStartChat();

            boolean showNewChat = groupSettings.canStartChat();

            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_timeline_tab, a_Menu);
            // Plus is shown if any invite or new-chat action is allowed, matching what
            // showInviteMenu will offer.
            a_Menu.findItem(R.id.menu_timeline_plus)
                    .setVisible(showInviteInternal || showInviteClient || showNewChat);

            a_Menu.findItem(R.id.menu_inbox_entry)
                    .setVisible(!CoreSdk.getInstance().getGroupManager().getGroup().isInboxHidden());
            View inboxEntry = a_Menu.findItem(R.id.menu_inbox_entry).getActionView();
            if (inboxEntry != null) {
                inboxIndicator = (ImageView) inboxEntry.findViewById(R.id.btn_entry_inbox_indicator);
                if (inboxIndicator != null) {
                    // Uses the invitation count stored on calendarBadge, so without a second tab
                    // the indicator stays hidden.
                    boolean showIndicator = calendarBadge != null && calendarBadge.getBadgeCount() > 0 && groupSettings.canStartChat();
                    inboxIndicator
                            .setVisibility(showIndicator ? View.VISIBLE : View.GONE);
                }
                inboxEntry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInbox();
                    }
                });
            }

            // the menu item view only exists after the menu has been laid out
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    View view = findViewById(R.id.menu_timeline_plus);
                    if (view != null)
                        view.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                DebugMenu.show(MainActivity.this);
                                return true;
                            }
                        });
                }
            });

            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    elevationHelper.setElevation(0);
                }
            }

        } else if (pageClass == ContactsFragment.class) {
            super.setTitle(R.string.Contacts);

            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_contacts_tab, a_Menu);
            // On contacts, plus is only for invites, because showInviteMenu is called with
            // fromTimeline false and never offers new chat there.
            boolean showInviteInternal = !CoreSdk.getInstance().getGroupManager().getGroup().isInvitationDisabled()
                    && SessionManager.getInstance().getCurrentUser().isInternalUser()
                    && TextUtils.isEmpty(SessionManager.getInstance().getCurrentUser().getExternalId());
            boolean showInviteClient = !CoreSdk.getInstance().getGroupManager().getGroup().isInvitationDisabled()
                    && CoreSdk.getInstance().getConversationPermissions().isClientInviteEnabled() && (!SsoHelper.isSsoEnabled())
                    && groupSettings.canStartChat();
            a_Menu.findItem(R.id.menu_contacts_plus).setVisible(showInviteInternal
                    || showInviteClient);
            setupSearchView(a_Menu);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(shadow);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    elevationHelper.setElevation(shadow);
                }
            }
        } else if (pageClass == CalendarFragment.class) {
            // This branch sets no title and keeps whatever title was set before.
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_calendar_tab, a_Menu);
            // The meeting button shows only if showMeetMenu would add at least one item.
            boolean showMeetBtn = groupSettings.isFlagM()
                    || groupSettings.isFlagT();
            a_Menu.findItem(R.id.menu_calendar_plus).setVisible(showMeetBtn);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(shadow);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    elevationHelper.setElevation(shadow);
                }
            }

        } else if (pageClass == ProfileFragment2.class) {
            super.setTitle(R.string.Account);

            if (AppUtils.isSiteNameEnabled(this)) {
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.menu_account_tab, a_Menu);

                // The account switch is a custom action view, so its click listener is set
                // directly instead of going through onOptionsItemSelected.
                final View view = a_Menu.findItem(R.id.menu_account_switch).getActionView();
                final ImageView icon = (ImageView) view.findViewById(R.id.iv_action_item_switch_account_icon);
                accountBadge = (ExtBadgeView) view.findViewById(R.id.tv_action_item_switch_account_badge);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccountActivity.start(MainActivity.this);
                    }
                });

                // accountBadge has only just been found, so totals are fetched now to fill it.
                updateBadgeCounts();
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(shadow);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    elevationHelper.setElevation(shadow);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_timeline_search) {
            new OpenGlobalSearch(this, null).run(null);
        } else if (itemId == R.id.menu_timeline_plus) {
            UiUtils.hideSoftKeyboard(this);
            showInviteMenu(findViewById(R.id.menu_timeline_plus), true);
        } else if (itemId == R.id.menu_contacts_plus) {
            showInviteMenu(findViewById(R.id.menu_contacts_plus), false);
        } else if (itemId == R.id.menu_calendar_plus) {
            View v = findViewById(R.id.menu_calendar_plus);
            ChatUserListener chatUserListener = ((MEPClientDelegate) MEPClient.getDelegate())
                    .getCallButtonListener();
            // The host app's call listener, if set, replaces the meeting popup and the event is
            // consumed here.
            if (chatUserListener != null) {
                Log.i(TAG, "onOptionsItemSelected: click call button");
                chatUserListener.onChatUser(null, null);
                return true;
            }
            showMeetMenu(v);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 9 is the one passed to the share and open-in handlers in onCreate. For that code
        // the activity finishes whatever the result, and an OK result that holds a binder first
        // opens its chat.
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Parcelable p = data.getParcelableExtra("extra_open_in_binder");
                UserBinderVO userBinderVO = Parcels.unwrap(p);
                if (userBinderVO != null) {
                    Intent intent = OpenChat.ChatActivity.getBinderIntent(this, userBinderVO);
                    startActivity(intent);
                }
            }
            finish();
        }
    }

    private void onFragmentSelected(Fragment fragment) {
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        // Passes the closed context menu to the conversations page when its fragment can be found.
        Fragment fragment = pagerAdapter.findFragment(ChatsFragment.class);
        if (fragment instanceof ChatsFragment) {
            ((ChatsFragment) fragment).markSelectedItems(menu);
        }
    }
}
