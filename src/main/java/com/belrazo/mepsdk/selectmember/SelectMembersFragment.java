/*
 * Shows a searchable, checkable member list and lets the user toggle which members are selected,
 * then posts the selection as an event and closes the activity. onCreate seeds selectedMembers
 * from the invited users in the arguments and builds the presenter with the binder. onViewCreated
 * sets up the chip strip, the RecyclerView and its adapter, then attaches the view so the
 * presenter can push the full list through setListItems. The adapter derives what it shows from
 * allMembers plus the shared searchExpanded and searchQuery fields. Each row tap updates
 * selectedMembers, the chip strip and the done button, which is enabled only while the selection
 * differs from the invited set.
 */
package com.belrazo.mepsdk.selectmember;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.FeatureConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.invite.InviteContactView;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lets the user pick members from the contact list and the binder's members.
 */
public class SelectMembersFragment extends BasePresenterFragment<SelectMembersPresenter> implements SelectMembersView, View.OnClickListener, InviteContactView {
    public static final String TAG = SelectMembersFragment.class.getSimpleName();
    /**
     * Current selection. The adapter's check state, the chip strip and the done-button comparison
     * all read it. onCreate seeds it from the invited members.
     */
    private List<Member> selectedMembers = new ArrayList<>();
    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu is built; updateDoneButton
     * checks for that.
     */
    private ImageView doneButton;
    private MemberAdapter adapter;
    private RecyclerView recyclerView;
    private MenuItem searchMenuItem;
    /**
     * searchExpanded and searchQuery together decide which branch applyFilter takes. Collapsing
     * the search view resets the query to empty.
     */
    private boolean searchExpanded = false;
    private String searchQuery = "";
    private Toolbar toolbar;
    protected MXNoDataView noDataView;
    private MXAddMemberLayout addMemberLayout;
    /**
     * Stays null when the arguments hold no BinderObjectVO, and the presenter's attachView then
     * starts no fetch.
     */
    private Board binderObject;

    public SelectMembersFragment() {
        // Required empty public constructor
    }

    /**
     * Caches the row views of mep_people_list_item so that binding a row needs no view lookups.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView externalIndicator;
        TextView titleView;
        TextView subtitleView;
        MXCoverView avatarView;
        CheckBox checkBox;
        ImageView pendingStatusView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            externalIndicator = (ImageView) itemView.findViewById(R.id.external_indicator);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            subtitleView = (TextView) itemView.findViewById(R.id.tv_subtitle);
            avatarView = (MXCoverView) itemView.findViewById(R.id.user_avatar);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            pendingStatusView = (ImageView) itemView.findViewById(R.id.iv_status_pending);
        }
    }

    /**
     * allMembers is the list last passed to setMembers, held by reference. filteredMembers is what
     * the RecyclerView actually displays.
     */
    class MemberAdapter extends RecyclerView.Adapter<MemberViewHolder> {
        private List<Member> filteredMembers = new ArrayList<>();
        private List<Member> allMembers = new ArrayList<>();

        /**
         * Three cases. With search expanded and a query, it keeps members whose display name,
         * display email, email or phone contains the query ignoring case, so "ann" matches
         * "Joanne". With search expanded and no query, it hides both views and leaves
         * filteredMembers as is. With search collapsed, it shows every member.
         */
        private void applyFilter() {
            if (searchExpanded) {
                if (!TextUtils.isEmpty(searchQuery)) {
                    //call the filter the items manually
                    filteredMembers.clear();
                    for (Member member : allMembers) {
                        if (ContactNameUtils.getContactDisplayName(member).toLowerCase().contains(searchQuery.toLowerCase()) ||
                                (!TextUtils.isEmpty(member.getDisplayEmail()) && member.getDisplayEmail().toLowerCase().contains(searchQuery.toLowerCase())) ||
                                (!TextUtils.isEmpty(member.getEmail()) && member.getEmail().toLowerCase().contains(searchQuery.toLowerCase())) ||
                                (!TextUtils.isEmpty(member.getPhoneNumber()) && member.getPhoneNumber().toLowerCase().contains(searchQuery.toLowerCase()))) {
                            filteredMembers.add(member);
                        }
                    }

                    updateEmptyView();
                } else {
                    // Expanded with an empty query: the list and the no-data view are both hidden,
                    // so the area stays blank until the user types.
                    recyclerView.setVisibility(View.GONE);
                    if (noDataView != null)
                        noDataView.setVisibility(View.GONE);
                }
            } else {
                filteredMembers.clear();
                filteredMembers.addAll(allMembers);

                updateEmptyView();
            }

            // Runs in all three cases, so rows are re-bound from whatever filteredMembers now
            // holds.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return filteredMembers.size();
        }

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            // Positions index filteredMembers, not allMembers, so rows follow the current search.
            final Member item = filteredMembers.get(position);
            boolean isExternal = item.isExternal();
            boolean isUserPresenceEnabled = FeatureConfig.isUserPresenceEnabled();
            boolean isOOO = FeatureConfig.isShowOOOOnly();
            // Presence is drawn on the avatar only when user presence is enabled and the OOO-only
            // mode is off.
            AvatarBinder.bindAvatar(holder.avatarView, item, isUserPresenceEnabled && !isOOO);
            holder.titleView.setText(ContactNameUtils.getContactDisplayName(item));
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(UserDisplayUtils.getFallbackDisplayName(item));

            holder.externalIndicator.setVisibility(isExternal ? View.VISIBLE : View.GONE);
            holder.pendingStatusView.setVisibility(View.GONE);
            // Checked state and highlight are derived from selectedMembers at bind time, so the
            // list must be re-bound after each toggle.
            holder.checkBox.setChecked(selectedMembers.contains(item));
            if (selectedMembers.contains(item)) {
                holder.itemView.setBackgroundColor(ThemeManager.getInstance().getPrimaryColor());
                // An alpha of 26 out of 255 turns the theme's primary color into a faint tint
                // behind selected rows.
                holder.itemView.getBackground().setAlpha(26);
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
            // The member goes into the tag, and the click listener reads it back from the clicked
            // view.
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Member user = (Member) v.getTag();
                    ContactInfo<User2> contact = ContactInfo.fromUserObject(user);
                    // Toggle: a selected member is removed, any other is added. The chip strip
                    // receives a ContactInfo whose selected flag matches the new state.
                    if (selectedMembers.contains(user)) {
                        selectedMembers.remove(user);
                        contact.setSelected(false);
                    } else {
                        selectedMembers.add(user);
                        contact.setSelected(true);
                    }
                    addMemberLayout.updateContact(contact);
                    // Re-binds every row so checkboxes and backgrounds refresh, then re-compares
                    // the selection with the invited set.
                    notifyDataSetChanged();
                    updateDoneButton();
                }
            });
        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.mep_people_list_item, parent, false);
            return new MemberViewHolder(itemView);
        }

        /**
         * Called through setListItems with the presenter's sorted list. Re-applying the filter
         * keeps the current search after a reload.
         */
        public void setMembers(List<Member> list) {
            allMembers = list;
            applyFilter();
        }
    }

    // Builds member objects from the invited users passed in the arguments.
    private List<Member> parseInvitedMembers() {
        // Re-read from the arguments on each call, so comparisons always run against the original
        // invited set. Each Member built here carries only objectId and id. Returns an empty list
        // when the key is absent or holds an empty list.
        List<Member> users = new ArrayList<>();
        List<UserObjectVO> invitedMembers = null;
        if (getArguments().containsKey("extra_invited_members")) {
            invitedMembers = Parcels.unwrap(getArguments().getParcelable("extra_invited_members"));
        }

        if (invitedMembers != null && !invitedMembers.isEmpty()) {
            // Iterates a copy and removes each element after reading it, which leaves the
            // unwrapped list itself untouched. Elements that are not UserObjectVO are skipped.
            Iterator<UserObjectVO> iterator = new ArrayList<>(invitedMembers).iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj instanceof UserObjectVO) {
                    User2 vo = ((UserObjectVO) obj).toUserObject();
                    Member user = new Member();
                    user.setObjectId(vo.getObjectId());
                    user.setId(vo.getId());
                    users.add(user);
                }
                iterator.remove();
            }
        }
        return users;
    }

    /**
     * True when the sizes differ, or when some selected member is not in the invited list by
     * Member.equals. With invited {A,B}, a selection of {B,A} gives false and a selection of {A}
     * gives true.
     */
    private boolean hasMembersChanged() {
        boolean hasChanged = false;
        List<Member> invitedMembers = parseInvitedMembers();
        if (invitedMembers.size() != selectedMembers.size()) {
            hasChanged = true;
        } else {
            for (Member selectedMember : selectedMembers) {
                if (!invitedMembers.contains(selectedMember)) {
                    hasChanged = true;
                    break;
                }
            }
        }
        return hasChanged;
    }

    /**
     * Done is enabled only while there is a change to submit.
     */
    private void updateDoneButton() {
        if(doneButton != null) {
            doneButton.setEnabled(hasMembersChanged());
        }
    }

    private void refreshAdapterFilter() {
        adapter.applyFilter();
    }

    /**
     * Shows the no-data view when the adapter has no rows, otherwise shows the list.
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
    public void removeContact(ContactInfo contact) {
        // Removal matches by equals on the object the ContactInfo wraps. Re-binding then clears
        // that row's checkbox.
        selectedMembers.remove(contact.getContact());
        adapter.notifyDataSetChanged();
        updateDoneButton();
    }

    /**
     * The show flag is only logged. Expand and collapse both just re-run the filter, which reads
     * the searchExpanded value set before this call.
     */
    public void showSearchView(boolean show) {
        Log.i(TAG, "showSearchView show={}", show);
        if (getActivity() == null) {
            return;
        }
        refreshAdapterFilter();
    }

    @Override
    public void onClick(View v) {
        // Only the done action with a real change acts; any other click is ignored.
        if (v.getId() == R.id.action_view_add && hasMembersChanged()) {
            List<ContactInfo> contacts = new ArrayList<>();
            if (selectedMembers != null && !selectedMembers.isEmpty()) {
                for (Member user : selectedMembers) {
                    contacts.add(ContactInfo.fromUserObject(user));
                }
            }
            // The selection travels as ContactInfo wrappers inside an ActionPayload on the default
            // EventBus, after which the hosting activity is finished.
            ActionPayload comingEvent = new ActionPayload(contacts, 208);
            EventBus.getDefault().post(comingEvent);
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binder arrives parceled under "BinderObjectVO". If it is absent or of another type,
        // binderObject stays null.
        Object obj = Parcels.unwrap(getArguments().getParcelable("BinderObjectVO"));
        if (null != obj && obj instanceof BinderObjectVO) {
            binderObject = ((BinderObjectVO) obj).toBinderObject();
        }
        // The selection starts out as the invited members.
        selectedMembers.clear();
        List<Member> users = parseInvitedMembers();
        selectedMembers.addAll(users);

        // initialize stores the binder and creates the interactor. Loading starts only later, when
        // onViewCreated attaches the view.
        presenter = new SelectMembersPresenterImpl();
        presenter.initialize(binderObject);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_channels, menu);
        searchMenuItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        // Remove search icon
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);
        // search_plate is AppCompat's underline background for the query field. It is cleared only
        // when present.
        View searchPlate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke updates searchQuery and re-filters; submitting adds nothing,
                // because filtering is already live.
                searchQuery = newText;
                refreshAdapterFilter();

                return true;
            }

        });
        searchMenuItem.setChecked(true);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // searchExpanded must be set before showSearchView, because applyFilter reads it.
                searchExpanded = true;
                showSearchView(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                searchExpanded = false;
                // Clearing the query makes the next expand start blank. The collapsed branch of
                // applyFilter then lists all members.
                searchQuery = "";
                showSearchView(false);
                return true;
            }
        });

        // The action view of menu_item_action sends its clicks to onClick and holds the done
        // image. That image's enabled state is set here, since this is the first point where it
        // exists.
        MenuItem cancelItem = menu.findItem(R.id.menu_item_action);
        View actionView = cancelItem.getActionView();
        if (actionView != null) {
            actionView.setOnClickListener(this);
            doneButton = (ImageView) actionView.findViewById(R.id.iv_action);
            if (doneButton != null) {
                doneButton.setEnabled(hasMembersChanged());
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_select_members, container, false);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity mepActivity = (AppCompatActivity) getActivity();
        if (mepActivity != null) {
            // The toolbar becomes the action bar. The options menu, which carries search and done,
            // is requested only when an action bar is available.
            mepActivity.setSupportActionBar(toolbar);
            ActionBar ab = mepActivity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        // MXAddMemberLayout
        addMemberLayout = (MXAddMemberLayout) view.findViewById(R.id.rv_added_members);
        addMemberLayout.setOnContactsListener(new MXAddMemberLayout.OnContactsListener() {
            @Override
            public void onContactsChanged() {

            }
        });
        addMemberLayout.setContactListController(this);
        // Pre-selected members show up as chips right away, before any list data has loaded.
        if (selectedMembers != null && !selectedMembers.isEmpty()) {
            for (Member user : selectedMembers) {
                ContactInfo<User2> contactInfo = ContactInfo.fromUserObject(user);
                contactInfo.setSelected(true);
                addMemberLayout.updateContact(contactInfo);
            }
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts empty; rows arrive when the presenter calls setListItems.
        adapter = new MemberAdapter();
        recyclerView.setAdapter(adapter);

        noDataView = (MXNoDataView) view.findViewById(com.belrazo.common.framework.R.id.no_data_view);

        // Attached last, so the adapter and views already exist when the presenter can deliver
        // data.
        presenter.attachView(this);
    }

    @Override
    public void setListItems(List<Member> contacts) {
        adapter.setMembers(contacts);
    }

    @Override
    public void notifyListChanged() {
        // Called after presence statuses arrive so the avatars re-bind; it is guarded in case the
        // adapter does not exist yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setListener(InviteListener listener) {
        // do nothing
    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        // Returns null; the selection leaves this screen only through the event posted in onClick.
        return null;
    }

    @Override
    public void addPhoneContact(String phoneNumber) {
    }

    @Override
    public void addGoogleContact(String email) {
    }
}
