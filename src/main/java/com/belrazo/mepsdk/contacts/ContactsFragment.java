/*
 * Displays the user's contacts in a RecyclerView through a ContactsAdapter, with a
 * ContactListPresenter fetching data and calling back through the ContactsView methods to fill the
 * list, suggestions and empty view. The contactType bit flags from the arguments choose the scope
 * for full reloads and keyword searches; owners also get tabs that narrow the search. In search
 * mode, keystrokes are debounced through a Handler message, a tab change re-runs the search, and
 * scrolling to the last row loads the next page. The presenter is created and starts fetching in
 * onCreate and is attached to the views in onCreateViewLazy. Observers added there are removed in
 * onDestroyView, and the presenter is cleaned up and cleared in onDestroy.
 */
package com.belrazo.mepsdk.contacts;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.databinding.Observable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.invitation.email.EmailInvitationFragment;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.mepsdk.util.SsoHelper;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class ContactsFragment extends BaseFragment implements ContactsAdapter.ContactsListener, ContactsView, TabLayout.OnTabSelectedListener, View.OnClickListener, ContactsPresenter.ItemClickListener, ContactsAdapter.ContactItemCallback {

    public static final String TAG = ContactsFragment.class.getSimpleName();
    /**
     * Set by setSearchMode. While true, onSearchKeyword schedules searches, tab changes re-run the
     * search, and reaching the end of the list pages search results instead of the full list.
     */
    private boolean searchMode;
    public ContactsAdapter adapter;
    protected RecyclerView recyclerView;
    protected MXNoDataView noDataView;

    private View progressBar;
    protected ContactsPresenter presenter;
    /**
     * Wall-clock time of the last reload that went through. A value of 0 lets the next reload skip
     * the five-second limit, and setSearchMode(false) resets it to force a reload.
     */
    private long lastReloadTime = 0;
    private TabLayout tabLayout;
    // bit flags: 1 all, 2 internal, 4 clients
    private int contactType = 1;
    /**
     * Latest keyword queued by onSearchKeyword. The debounced search and the next-page search both
     * read it.
     */
    private String keyword = "";
    /**
     * True while the list is not idle. showQueriedUsers skips redrawing rows during a scroll.
     */
    private boolean mIsScrolling = false;
    /**
     * Read from the arguments. The value "open_from_social" picks the social wording for the empty
     * view.
     */
    private String openFrom;
    protected TextView emailText;
    protected TextView subtitleView;
    private View searchEmailLayout;
    private TextView inviteText;
    /**
     * Passed to every fetch, search and page request. Nothing in this class sets it to true.
     */
    protected boolean includeInactive = false;

    /**
     * Redraws every row when either the client's online state or its status state changes. It is
     * added in onCreateViewLazy and removed in onDestroyView.
     */
    private Observable.OnPropertyChangedCallback propertyChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            if (observable == MepClientInternal.getOnlineState() || observable == MepClientInternal.getStatusState()) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Message 200 is the delayed search. onSearchKeyword removes any pending one before posting
     * again, so only the last keystroke in an 800 ms window runs a search.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // delayed search request
            if (msg.what == 200) {

                searchByKeyword();
            }
        }
    };

    /**
     * Check if the keyword is a phone number.
     *
     * @param phoneNumber The String to be validated
     * @return {@code true} if validated, otherwise {@code false}
     */
    public static boolean isPhoneNumber(String phoneNumber) {
        // Empty or null input is never a phone number.
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        } else {
            // The whole string must be a '+' followed only by digits: "+123" matches and "123"
            // does not. Because the digits are optional, a lone "+" also matches.
            return Pattern.compile("^[+][0-9]*").matcher(phoneNumber).matches();
        }
    }

    private boolean isPrivateMeetingEnabled() {
        boolean enablePrivateMeeting = false;
        // Without arguments, private meetings count as disabled.
        if (getArguments() != null) {
            enablePrivateMeeting = getArguments().getBoolean("invite_enable_private_meeting", false);
        }
        return enablePrivateMeeting;
    }

    private boolean isEmailInviteEnabled() {
        if (getArguments() == null) return false;
        // Email invites need both the global feature flag and the "invite_support_email" argument.
        boolean isFeatureFlagEnable = FeatureFlags.getInstance().isEnabled(R.bool.enable_invite_email);
        boolean isEmailSupportEnabled = getArguments().getBoolean("invite_support_email", false);
        return isEmailSupportEnabled && isFeatureFlagEnable;
    }


    private void searchByKeyword() {
        Log.i(TAG, "searchByKeyword keyword = " + keyword);
        if (presenter != null && !TextUtils.isEmpty(keyword)) {

            // With bit 1 set, the tabs are All, Internal and Clients at positions 0 to 2, so the
            // selected position picks the scope; position -1 (no tab selected) also means ALL.
            // Otherwise the bits decide: 2 alone gives INTERNAL, 4 alone gives EXTERNAL, and 6 or
            // 0 gives ALL.
            ContactScope contactScope = ContactScope.ALL;
            if ((contactType & 1) != 0) {
                if (tabLayout.getSelectedTabPosition() <= 0) {
                    contactScope = ContactScope.ALL;
                } else if (tabLayout.getSelectedTabPosition() == 1) {
                    contactScope = ContactScope.INTERNAL;
                } else {
                    contactScope = ContactScope.EXTERNAL;
                }
            } else if ((contactType & 2) != 0 && (contactType & 4) == 0) {
                contactScope = ContactScope.INTERNAL;
            } else if ((contactType & 2) == 0 && (contactType & 4) != 0) {
                contactScope = ContactScope.EXTERNAL;
            } else {
                contactScope = ContactScope.ALL;
            }
                presenter.search(keyword, includeInactive, contactScope);
        }
    }

    /**
     * A null user opens nothing.
     */
    private void openProfile(User2 user) {
        if (user == null) {
            return;
        }
        startActivity(ProfileDetailsActivity.createIntent(getActivity(), user));
    }

    @Override
    public void updateContacts(List<User2> users) {
        if (adapter != null)
            adapter.update();
    }

    public void onUsersLoaded(List<? extends User2> data) {
        // Replaces the adapter's items. Unlike the other list callbacks, it neither calls
        // markSelectedItems nor updates the empty view.
        List<ContactItem> contactItemList = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (User2 user : data) {
                contactItemList.add(ContactItem.of(user));
            }
        }
        if (adapter != null)
            adapter.setItems(contactItemList);
    }

    public void onUserAdded(User2 user) {
        if (adapter != null) {
            adapter.addItem(ContactItem.of(user));
        }
    }

    @Override
    public void setListAndSuggested(List<? extends User2> allContacts, List<? extends User2> suggestedContacts) {
        Log.i(TAG, "setListAndSuggested data = " + allContacts + " - suggested =" + suggestedContacts);
        List<ContactItem> contactItemList = new ArrayList<>();
        if (allContacts != null && !allContacts.isEmpty()) {
            for (User2 user : allContacts) {
                contactItemList.add(ContactItem.of(user));
            }
        }
        markSelectedItems(contactItemList);
        if (adapter != null)
            adapter.setContacts(contactItemList);

        contactItemList = new ArrayList<>();
        if (suggestedContacts != null && !suggestedContacts.isEmpty()) {
            for (User2 user : suggestedContacts) {
                contactItemList.add(ContactItem.of(user));
            }
        }
        markSelectedItems(contactItemList);
        if (adapter != null) {
            adapter.setSuggestions(contactItemList);
            adapter.update();
        }

        updateEmptyView();
    }

    /**
     * The no-data view is shown only when an adapter exists and reports zero items; with no
     * adapter the list stays visible.
     */
    protected void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showSuggestedUsers(List<? extends User2> data) {

        List<ContactItem> contactItemList = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            Log.i(TAG, "suggested data size==" + data.size());
            for (User2 user : data) {
                contactItemList.add(ContactItem.of(user));
            }
        }
        markSelectedItems(contactItemList);
        if (adapter != null) {
            adapter.setSuggestions(contactItemList);
            adapter.update();
        }

        updateEmptyView();
    }


    /**
     * Does nothing here. Every list path except onUsersLoaded, onUsersReplaced and removal passes
     * its items through it before the adapter sees them, so an override can preset the selected
     * flags.
     */
    public void markSelectedItems(List<ContactItem> contactItemList) {

    }

    /**
     * Refetches the full list for the current contactType, at most once per five seconds.
     */
    public void reload() {
        if (presenter == null) {
            Log.w(TAG, "reload: presenter not initialized!");
            return;
        }
        long current = System.currentTimeMillis();

        // at most one reload every 5 seconds
        if (lastReloadTime != 0 && (current - lastReloadTime < 5000)) {
            return;
        }

        lastReloadTime = current;

        // Bit 1 gives ALL, 2 alone gives INTERNAL, and 4 alone uses the relation-contacts fetch
        // instead of a scoped one. Any other combination, such as 6 or 0, falls back to ALL.
        if ((contactType & 1) != 0) {
            presenter.fetchAllContacts(ContactScope.ALL, includeInactive);
        } else if ((contactType & 2) != 0 && (contactType & 4) == 0) {
            presenter.fetchAllContacts(ContactScope.INTERNAL, includeInactive);
        } else if ((contactType & 2) == 0 && (contactType & 4) != 0) {
            presenter.fetchRelationContacts2(includeInactive);
        } else {
            presenter.fetchAllContacts(ContactScope.ALL, includeInactive);
        }

    }

    @Override
    public void onClick(View view) {
        // +INVITE: the typed address goes to the email invitation, an internal user's unless the
        // Clients tab (position 2, as in searchByKeyword) is selected.
        if (view.getId() == R.id.invite_text) {
            Bundle args = new Bundle();
            args.putBoolean("arg_invite_is_internal", tabLayout.getSelectedTabPosition() != 2);
            args.putString("arg_invite_email", emailText.getText().toString());
            UiUtils.startFragment(getContext(), ActivityNavigator.getActivityClass(8),
                    EmailInvitationFragment.class.getName(), args, EmailInvitationFragment.class.getSimpleName());
        }
    }

    /**
     * The invite row is updated even outside search mode; the list is cleared and a search queued
     * only in search mode.
     */
    public void onSearchKeyword(String keyword) {
        Log.i(TAG, "search keyword = " + keyword);
        if (this.emailText != null) {
            this.emailText.setText(keyword);
            // Phone invites need a '+digits' keyword and a group that allows phone sign-up; the
            // invite button then depends on the saved-session check. Otherwise the keyword must be
            // a valid email address.
            boolean isPhoneInviteSupported = CoreSdk.getInstance().getGroupManager().getGroup().isPhoneNumberSignUpEnabled();
            if (isPhoneNumber(keyword) && isPhoneInviteSupported) {
                this.subtitleView.setText(R.string.Type_phone_number_to_invite);
                this.inviteText.setEnabled(CommonUiUtils.checkSavedSession(keyword));
            } else {
                this.inviteText.setEnabled(IdUtils.isValidEmail(keyword));
                this.subtitleView.setText(R.string.Type_email_to_invite);
            }
        }

        if (searchEmailLayout != null) {
            // The invite row needs a non-empty keyword, search mode, email invites enabled and
            // private meetings disabled; any other case hides it.
            if (!TextUtils.isEmpty(keyword) && this.searchMode && isEmailInviteEnabled() && !isPrivateMeetingEnabled())
                searchEmailLayout.setVisibility(View.VISIBLE);
            else
                searchEmailLayout.setVisibility(View.GONE);
        }
        if (!searchMode)
            return;
        if (adapter != null) {
            // Both the list and the empty view are hidden until the debounced search delivers
            // results.
            adapter.clear();
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        // Stored before the message is posted so the delayed search reads this keyword.
        this.keyword = keyword;
        // debounce: search 800 ms after the last keystroke
        handler.removeMessages(200);
        handler.sendEmptyMessageDelayed(200, 800);
    }

    /**
     * Picks the empty-view texts for three cases: an empty search, a list opened from social, or
     * the default invite prompt.
     */
    public void updateNoDataView(boolean emptyForSearch) {
        if (emptyForSearch) {
            noDataView.setTitle(BinderAppManager.getLocalizedString(R.string.No_Matches_Found));
            noDataView.setInfo(BinderAppManager.getLocalizedString(R.string.There_are_no_users_with_the_name_email_or_phone_number_you_ve_entered));
        } else if (TextUtils.equals(openFrom, "open_from_social")) {
            noDataView.setTitle(BinderAppManager.getLocalizedString(R.string.No_Clients_Added_Yet));
            noDataView.setInfo(BinderAppManager.getLocalizedString(R.string.You_can_optionally_connect_via_social_when_inviting_a_new_client));
        } else {
            noDataView.setTitle(BinderAppManager.getLocalizedString(R.string.Add_Contacts));
            // Counts as org admin only with SSO off, the current user an org admin and no phone
            // number on the account.
            boolean isOrgAdmin = !SsoHelper.isSsoEnabled() && SessionManager.getInstance().getCurrentUser().isOrgAdmin() && TextUtils.isEmpty(SessionManager.getInstance().getCurrentUser().getPhoneNumber());
            boolean canInvite = !SsoHelper.isSsoEnabled() && CoreSdk.getInstance().getGroupManager().getGroup().isEmailInviteEnabled() && !SsoHelper.hasLocalSsoConfig() && !CoreSdk.getInstance().getGroupManager().getGroup().isInvitationDisabled();
            // With neither invite right nor org-admin status, both texts are blanked so the view
            // shows nothing.
            if (canInvite || isOrgAdmin) {
                noDataView.setInfo(BinderAppManager.getLocalizedString(R.string.Click_to_invite_people_to_join));
            } else {
                noDataView.setTitle("");
                noDataView.setInfo("");
            }
        }
    }

    /**
     * Entering or leaving search mode updates the empty-view texts, the adapter, the presenter and
     * the tab bar. Leaving it restores the filter, clears the keyword and forces a reload.
     */
    public void setSearchMode(boolean isEditable, boolean isShowFlterTab) {
        Log.i(TAG, "showSearchView show={}, showFilterTab={}", isEditable, isShowFlterTab);

        // Without an activity nothing changes, including searchMode.
        if (getActivity() == null) {
            return;
        }

        updateNoDataView(isEditable);

        this.searchMode = isEditable;

        if (adapter != null)
            adapter.setSearchMode(searchMode);
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (presenter != null) {
            presenter.setSearchMode(searchMode);
        }

        if (!isEditable && adapter != null) {
            adapter.setFilterType(this.contactType);
        }


        // The tab bar counts only with more than one tab, since onCreateViewLazy removes a lone
        // tab. When it is shown, the action bar's elevation drops to 0; otherwise it goes back to
        // 4 dp converted to pixels, for example 8 px at density 2.0.
        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            if (isEditable && isShowFlterTab) {
                tabLayout.setVisibility(View.VISIBLE);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(0);
                if (getActivity() instanceof MainActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    getActivity().findViewById(R.id.elevationHelper).setElevation(0);
            } else {
                tabLayout.setVisibility(View.GONE);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(4 * getContext().getResources().getDisplayMetrics().density);
                if (getActivity() instanceof MainActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    getActivity().findViewById(R.id.elevationHelper).setElevation(4 * getContext().getResources().getDisplayMetrics().density);
            }
            // Returns the search scope to the first tab each time the mode changes.
            tabLayout.getTabAt(0).select();
        }

        // lastReloadTime is zeroed first so the throttle in reload cannot skip this refresh.
        if (!isEditable) {
            lastReloadTime = 0;
            keyword = "";
            reload();
        }
    }

    @Override
    public void updatePendingCount(int total) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.belrazo.ACTION_UPDATE_INVITATION_COUNT");
        broadCastIntent.putExtra("total", total);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadCastIntent);
    }

    @Override
    public void showQueriedUsers(List<? extends User2> users) {
        Log.i(TAG, "notifyPresenceUpdated mIsScrolling = " + mIsScrolling);
        if (adapter != null && !mIsScrolling) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Converted, marked and handed to the adapter's refresh rather than replacing the contacts.
     */
    public void onUsersRefreshed(List<? extends User2> data) {
        List<ContactItem> contactItemList = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (User2 user : data) {
                contactItemList.add(ContactItem.of(user));
            }
        }
        markSelectedItems(contactItemList);
        if (adapter != null)
            adapter.refreshItems(contactItemList);
    }

    /**
     * Swaps the adapter's items without calling markSelectedItems.
     */
    public void onUsersReplaced(List<User2> users) {
        List<ContactItem> contactItemList = new ArrayList<>();
        if (users != null && !users.isEmpty()) {
            for (User2 user : users) {
                contactItemList.add(ContactItem.of(user));
            }
        }
        if (adapter != null) {
            adapter.replaceItems(contactItemList);
        }
    }

    @Override
    public void addContacts(List<? extends User2> users) {
        List<ContactItem> contactItemList = new ArrayList<>();
        if (users != null && !users.isEmpty()) {
            for (User2 user : users) {
                contactItemList.add(ContactItem.of(user));
            }
        }
        markSelectedItems(contactItemList);
        if (adapter != null)
            adapter.appendItems(contactItemList);
    }

    @Override
    public void hideProgress() {
        // Assumes onCreateViewLazy has already found the progress bar and the list.
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Passed to adapter.setContactType when the adapter is built.
     */
    public int  getDefaultContactType() {
        return -1;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (tabLayout != null && tabLayout.getTabCount() > 1) {
                tabLayout.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.setFilterType(contactType);
            }
            if (presenter != null) {
                presenter.setSearchMode(false);
            }
        } else {
            if (presenter != null)
                reload();

        }

    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    public void setSearchVisible(boolean isVisible) {
        // Always allows the filter tabs when entering search.
        setSearchMode(isVisible, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        Log.i(TAG, "onCreate mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
        presenter = new ContactListPresenter(this);
        presenter.initialize(null);
        presenter.fetchRelationContacts2(includeInactive);

    }

    @Override
    public void onItemChecked(ContactItem contactItem, boolean isChecked) {

    }

    @Override
    public void onItemAction(ContactsAdapter.ContactViewHolder contactViewHolder, ContactItem contactItem) {

    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }

        if (null != tabLayout) {
            tabLayout.removeOnTabSelectedListener(this);
        }

        MepClientInternal.getOnlineState().removeOnPropertyChangedCallback(propertyChangedCallback);
        MepClientInternal.getStatusState().removeOnPropertyChangedCallback(propertyChangedCallback);

        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
        // Refreshes the invitation count and cached users on every resume while the presenter
        // exists.
        if (presenter != null) {
            presenter.refreshPendingCount();
            presenter.queryCachedUsers();
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);

        super.setContentView(R.layout.mep_fragment_contacts);

        Log.i(TAG, "onCreateViewLazy mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
        if (getArguments() != null) {
            // A missing "contact_type" reads as 0, which matches no bit: reload and search use
            // ALL, and no tabs are added.
            this.contactType = getArguments().getInt("contact_type");
            this.openFrom = getArguments().getString("arg_open_from", "");
        }

        final User2 userObj = SessionManager.getInstance().getCurrentUser();

        tabLayout = (TabLayout) super.findViewById(R.id.tabs);

        // Tabs are built only for a current user who is the owner, with tags 1, 2 and 4 matching
        // the contactType bits. For example, 1 gives three tabs, 6 gives Internal and Clients, and
        // 2 gives one tab, which is then removed.
        if (userObj != null) {
            final boolean isAdminUser = userObj.isOwner();

            tabLayout.setVisibility(View.GONE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(4 * getContext().getResources().getDisplayMetrics().density);
            if (isAdminUser) {
                if ((this.contactType & 1) != 0) {
                    tabLayout.addTab(tabLayout.newTab().setText(com.belrazo.mepsdk.R.string.All).setTag(1));
                    tabLayout.addTab(tabLayout.newTab().setText(com.belrazo.mepsdk.R.string.internal).setTag(2));
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.Clients).setTag(4));
                } else {
                    if ((this.contactType & 2) != 0) {
                        tabLayout.addTab(tabLayout.newTab().setText(com.belrazo.mepsdk.R.string.internal).setTag(2));
                    }
                    if ((this.contactType & 4) != 0) {
                        tabLayout.addTab(tabLayout.newTab().setText(R.string.Clients).setTag(4));
                    }
                }
                if (tabLayout.getTabCount() == 1) {
                    tabLayout.removeAllTabs();
                }
                // Only owners get tab-change callbacks; for everyone else onTabSelected never
                // runs.
                tabLayout.addOnTabSelectedListener(this);
            }
        }

        int primaryTextColor = ThemeManager.getInstance().getPrimaryColor();
        int secondaryTextColor = getResources().getColor(R.color.mep_contact_type_text_color);
        // The first matching state wins: a selected tab uses the theme's primary color and every
        // other state uses the secondary color.
        ColorStateList tabTextColor = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected}, // selected
                        new int[]{} // any other state
                },
                new int[]{
                        primaryTextColor,
                        secondaryTextColor
                }
        );
        tabLayout.setTabTextColors(tabTextColor);
        tabLayout.setSelectedTabIndicatorColor(ThemeManager.getInstance().getPrimaryColor());
        recyclerView = (RecyclerView) super.findViewById(R.id.contact_recycleview);
        recyclerView.setItemAnimator(null);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new ContactsAdapter(getActivity(), this);
        // An override of getDefaultContactType changes what the adapter receives here.
        adapter.setContactType(this.getDefaultContactType());
        if (!TextUtils.isEmpty(openFrom))
            adapter.setOpenFrom(openFrom);
        adapter.setContactsListener(this);
        recyclerView.setAdapter(adapter);

        // Any change in scroll state hides the keyboard. When scrolling stops with the last row
        // visible, the next page is requested: the search page for the current keyword in search
        // mode, otherwise the full list. For example, with 20 rows and position 19 visible, a page
        // is requested.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                UiUtils.hideKeyboard(getActivity());
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mIsScrolling = false;
                    int lastVisibleItem = -1;
                    RecyclerView.LayoutManager mLayoutManager = recyclerView.getLayoutManager();
                    if (mLayoutManager instanceof LinearLayoutManager) {
                        final LinearLayoutManager linearManager = (LinearLayoutManager) mLayoutManager;
                        lastVisibleItem = linearManager.findLastVisibleItemPosition();
                    }

                    if (lastVisibleItem == recyclerView.getLayoutManager().getItemCount() - 1) {
                        if (presenter != null) {
                            if (searchMode)
                                presenter.loadSearchNextPage(ContactsFragment.this.keyword, includeInactive);
                            else
                                presenter.loadNextPage(includeInactive);
                        }
                    }
                } else {
                    mIsScrolling = true;
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        adapter.update();

        noDataView = (MXNoDataView) super.findViewById(R.id.no_data_contacts);
        progressBar = this.findViewById(R.id.progressbar_contacts);

        // Starts with the non-search empty texts.
        updateNoDataView(false);

        inviteText = (TextView) super.findViewById(R.id.invite_text);
        inviteText.setText("+" + getString(R.string.INVITE));
        inviteText.setOnClickListener(this);
        emailText = (TextView) super.findViewById(R.id.tv_email);
        searchEmailLayout = super.findViewById(R.id.layout_search_email);
        subtitleView = (TextView) super.findViewById(R.id.tv_subtitle);

        // lastReloadTime is still 0 on this first pass, so this reload is not throttled even
        // though onCreate already fetched.
        presenter.attachView(this);
        presenter.loadRelationContacts(includeInactive, null);
        reload();

        // Paired with the removals in onDestroyView.
        MepClientInternal.getOnlineState().addOnPropertyChangedCallback(propertyChangedCallback);
        MepClientInternal.getStatusState().addOnPropertyChangedCallback(propertyChangedCallback);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.d(TAG, "onTabSelected()");
        if (adapter != null) {
            adapter.clear();
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (searchMode) {
            searchByKeyword();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    protected boolean isNeedToRegisterKeyboardListener() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Icepick writes its state before the base class saves, and onCreate restores from the
        // same bundle.
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResumeLazy() {
        super.onResumeLazy();
        Log.i(TAG, "onResumeLazy mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
    }

    @Override
    public void onItemClicked(ContactItem contactItem) {
        // The row's wrapped user is opened in the profile screen.
        openProfile(contactItem.getItem());
    }

    @Override
    public void checkEmailInvite(List<ContactItem> contacts) {
        if (this.searchEmailLayout == null || this.emailText == null) {
            return;
        }
        String email = this.emailText.getText().toString();
        if (!TextUtils.isEmpty(email) && this.searchMode && isEmailInviteEnabled() && !isPrivateMeetingEnabled()) {
            boolean find = false;
            for (ContactItem i : contacts) {
                if (i.getItem().getEmail().equals(email)) {
                    find = true;
                    break;
                }
            }
            if (find) {
                this.searchEmailLayout.setVisibility(View.GONE);
            } else {
                this.searchEmailLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setListItems(List<? extends User2> data) {
        Log.i(TAG, "setListItems data = " + data);
        List<ContactItem> contactItemList = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (User2 user : data) {
                contactItemList.add(ContactItem.of(user));
            }
        }
        markSelectedItems(contactItemList);
        if (adapter != null)
            adapter.setContacts(contactItemList);

        if (adapter != null) {
            adapter.update();
        }
        updateEmptyView();
    }

    @Override
    public void removeContacts(List<? extends User2> users) {
        if (adapter != null && users != null) {
            // Removal works through ContactItem equality, which compares user IDs.
            adapter.removeItems(toItems(users));
        }
        updateEmptyView();
    }

    @Override
    public void addSuggestedUsers(List<User2> users) {
        List<ContactItem> items = toItems(users);
        markSelectedItems(items);
        if (adapter != null) {
            adapter.addSuggestions(items);
        }
        updateEmptyView();
    }

    @Override
    public void removeSuggestedUsers(List<User2> users) {
        if (adapter != null && users != null) {
            adapter.removeItems(toItems(users));
        }
        updateEmptyView();
    }

    /**
     * The org member found for the typed e-mail or phone number is the search's result.
     */
    @Override
    public void showContactInfo(OrgUser user) {
        if (user != null) {
            // The whole contact list becomes this one user.
            setListItems(Collections.singletonList(user));
        }
    }

    /**
     * Converts each user, in order, to one ContactItem.
     */
    private static List<ContactItem> toItems(List<? extends User2> users) {
        List<ContactItem> items = new ArrayList<>();
        for (User2 user : users) {
            items.add(ContactItem.of(user));
        }
        return items;
    }
}
