/*
 * Lets the user choose channels from the loaded binders. The presenter delivers all binders to
 * ChannelListAdapter, which filters them by search text and a type filter, sorts them newest
 * first, and toggles membership in selectedChannels when a row is tapped. The starting selection
 * is read from the fragment arguments. The same selection is mirrored as items in
 * MXSelectChannelLayout, whose remove buttons report back through a listener. The action button is
 * enabled only while the selection differs from the arguments; tapping it returns the chosen ids
 * in the activity result and finishes.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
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

import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectChannelFragment extends BasePresenterFragment<SelectChannelPresenter> implements SelectChannelView, TabLayout.OnTabSelectedListener, View.OnClickListener {
    public static final String TAG = SelectChannelFragment.class.getSimpleName();
    private ChannelListAdapter channelAdapter;
    private RecyclerView channelList;
    private MXSelectChannelLayout addedBindersLayout;
    private MenuItem searchMenuItem;
    private ImageView actionIcon;
    private TabLayout tabLayout;
    private Toolbar toolbar;

    /**
     * Current selection. It is matched against rows and against the arguments with contains and
     * remove, so UserBinder equality decides what counts as the same channel.
     */
    private List<UserBinder> selectedChannels = new ArrayList<>();

    // 1 = all, 2 = internal, 4 = clients
    private int channelFilter = 1;
    protected MXNoDataView noDataView;

    /**
     * searchQuery and searching are read only by filterChannels. While searching with an empty
     * query, both the list and the empty view are hidden.
     */
    private String searchQuery = "";
    private boolean searching = false;

    /**
     * Orders newest first. Each side uses its last feed timestamp when positive, else its updated
     * time. Example: lhs has feed 0 and updated 500, rhs has feed 300, so 500 > 300 and lhs sorts
     * first (-1). Equal times fall back to case-insensitive title order. If either title is null,
     * the two compare equal.
     */
    private Comparator<UserBinder> channelComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder lhs, UserBinder rhs) {
            long lhsTime = 0;
            long rhsTime = 0;

            if (lhs.getLastFeedTimestamp() > 0) {
                lhsTime = lhs.getLastFeedTimestamp();
            } else {
                lhsTime = lhs.getUpdatedTime();
            }

            if (rhs.getLastFeedTimestamp() > 0) {
                rhsTime = rhs.getLastFeedTimestamp();
            } else {
                rhsTime = rhs.getUpdatedTime();
            }

            if (lhsTime > rhsTime) return -1;
            if (lhsTime < rhsTime) return 1;

            String lhsTitle = ConversationUtils.getChatTitle(lhs);
            String rhsTitle = ConversationUtils.getChatTitle(rhs);

            if (lhsTitle != null && rhsTitle != null) {
                return lhsTitle.compareToIgnoreCase(rhsTitle);
            }

            return 0;
        }
    };

    /**
     * Seeds the selection from the arguments before any view exists. It also creates and
     * initialises the presenter here, so its interactor is ready when onViewCreated attaches the
     * view and loading starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedChannels.clear();
        List<UserBinder> binders = getChannelsFromArguments();
        selectedChannels.addAll(binders);

        presenter = new SelectChannelPresenterImpl();
        presenter.init(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_channel_2, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toolbar
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        // tab layout
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The tabs stay hidden until search expands. Only owners get the three tabs, tagged with
        // the same 1, 2 and 4 used by channelFilter; onTabSelected maps by position.
        tabLayout.setVisibility(View.GONE);
        // only owner has tabs
        User2 user = SessionManager.getInstance().getCurrentUser();
        if (user != null) {
            boolean isOwner = user.isOwner();
            tabLayout.setVisibility(View.GONE);
            if (isOwner) {
                tabLayout.addTab(tabLayout.newTab().setText(R.string.All).setTag(1));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.internal).setTag(2));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.Clients).setTag(4));
                tabLayout.addOnTabSelectedListener(this);
            }
        }

        // Selected tabs use the theme's primary colour and all other tabs a fixed colour. The
        // empty state set comes last because ColorStateList uses the first state set that matches.
        int primaryColor = ThemeManager.getInstance().getPrimaryColor();
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        int[] colors = new int[]{
                primaryColor,
                getResources().getColor(R.color.select_channels_type_text_color)
        };
        ColorStateList myList = new ColorStateList(states, colors);
        tabLayout.setTabTextColors(myList);
        tabLayout.setSelectedTabIndicatorColor(ThemeManager.getInstance().getPrimaryColor());

        addedBindersLayout = (MXSelectChannelLayout) view.findViewById(R.id.rv_added_binders);
        // Runs when an item's remove button is tapped. The binder is dropped from the selection
        // and the list is rebound so its checkbox clears. SelectChannelAdapter removes the item
        // itself after this callback returns.
        addedBindersLayout.setOnBinderItemListener(new SelectChannelAdapter.OnBinderRemovedListener() {
            @Override
            public void onBinderRemoved(UserBinder binder) {
                selectedChannels.remove(binder);
                channelAdapter.notifyDataSetChanged();
                updateActionButton();
            }
        });

        // Shows the starting selection as items. The strip's adapter appends these into its own
        // list, so it and selectedChannels are separate lists holding the same binders.
        if (!selectedChannels.isEmpty()) {
            addedBindersLayout.addBinders(selectedChannels);
        }

        channelList = (RecyclerView) view.findViewById(R.id.recyclerView);
        channelList.setLayoutManager(new LinearLayoutManager(getActivity()));
        channelAdapter = new ChannelListAdapter();
        channelList.setAdapter(channelAdapter);

        noDataView = (MXNoDataView) view.findViewById(R.id.no_data_view);

        // Attached last because the presenter starts loading at once, and its showChannels call
        // uses channelAdapter, channelList and noDataView, which must already be set.
        presenter.attachView(this);
    }

    /**
     * Unwraps the UserBinderVO list stored under extra_select_channel and converts each entry. A
     * missing key or an empty list gives an empty result. hasSelectionChanged calls this again, so
     * every check rebuilds the original selection from the arguments.
     */
    private List<UserBinder> getChannelsFromArguments() {
        List<UserBinder> binders = new ArrayList<>();
        if (getArguments().containsKey("extra_select_channel")) {
            List<UserBinderVO> binderVOList = Parcels.unwrap(getArguments().getParcelable("extra_select_channel"));
            if (binderVOList != null && !binderVOList.isEmpty()) {
                for (UserBinderVO vo : binderVOList) {
                    binders.add(vo.toUserBinder());
                }
            }
        }

        return binders;
    }

    /**
     * Removes the tab listener before the view is torn down, so the old tab layout no longer calls
     * back into this fragment.
     */
    @Override
    public void onDestroyView() {
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(this);
        }

        super.onDestroyView();
    }

    /**
     * Returns true when the sizes differ or any selected binder is missing from the arguments;
     * order is ignored. Example: arguments {A,B} with selection {B,A} gives false, while selection
     * {A,C} gives true at C.
     */
    private boolean hasSelectionChanged() {
        boolean changed = false;
        List<UserBinder> binders = getChannelsFromArguments();
        if (binders.size() != selectedChannels.size()) {
            return true;
        }

        for (UserBinder binder : selectedChannels) {
            if (!binders.contains(binder)) {
                changed = true;
                break;
            }
        }
        return changed;
    }

    /**
     * actionIcon exists only after onCreateOptionsMenu. Updates before the menu is built are
     * skipped, and the menu sets the initial enabled state itself.
     */
    private void updateActionButton() {
        if (actionIcon != null) {
            actionIcon.setEnabled(hasSelectionChanged());
        }
    }

    private void refreshList() {
        channelAdapter.filterChannels();
    }

    /**
     * Copies the delivered collection into a new list owned by the adapter, then filters and
     * displays it right away.
     */
    @Override
    public void showChannels(Collection<UserBinder> userBinders) {
        channelAdapter.setAllChannels(new ArrayList<UserBinder>(userBinders));
    }

    /**
     * An empty filtered list swaps the RecyclerView for the no-data view; otherwise the
     * RecyclerView is shown.
     */
    protected void updateEmptyView() {
        if (channelAdapter != null && channelAdapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            channelList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tabs are toggled only when more than one exists, which only owners get. Showing them
     * drops the toolbar elevation to 0; hiding them restores 4dp converted to pixels, for example
     * density 2.0 gives 8px. In both cases the first tab is selected, and the list is then
     * refiltered.
     */
    public void showSearchView(boolean visibility) {
        Log.i(TAG, "showSearchView show={}", visibility);
        if (getActivity() == null) {
            return;
        }

        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            if (visibility) {
                tabLayout.setVisibility(View.VISIBLE);

                if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    toolbar.setElevation(0);
                }
            } else {
                tabLayout.setVisibility(View.GONE);

                float elevationPixels = this.getActivity().getResources().getDisplayMetrics().density * 4;
                if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    toolbar.setElevation(elevationPixels);
                }
            }

            tabLayout.getTabAt(0).select();
        }

        refreshList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_channels, menu);
        searchMenuItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Keeps the search field open as a text box rather than collapsing it to an icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        //Hide magnifying glass and the search icon.
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);

        //Remove the search plate's background image
        View v = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        if (v != null) {
            v.setBackground(null);
        }

        searchView.setQueryHint(getString(R.string.Search));
        // Each keystroke stores the query and refilters the list. Submit is consumed without
        // further action.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                refreshList();

                return true;
            }
        });
        searchMenuItem.setChecked(true);
        // Collapsing clears the query and resets the filter to all before refreshing, so the full
        // list returns. Expanding with an empty query hides the list until text is typed.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                searchQuery = "";
                channelFilter = 1;
                showSearchView(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                showSearchView(true);
                return true;
            }
        });

        // The action's custom view sends clicks to onClick. Its icon starts enabled only if the
        // selection already differs from the arguments.
        MenuItem action = menu.findItem(R.id.menu_item_action);
        View customView = action.getActionView();
        if (customView != null) {
            customView.setOnClickListener(this);
            actionIcon = (ImageView) customView.findViewById(R.id.iv_action);
            if (actionIcon != null) {
                actionIcon.setEnabled(hasSelectionChanged());
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home: {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps tab positions 0, 1 and any other position to filters 1, 2 and 4. It hides both the list
     * and the empty view, then refreshList decides which one to show.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tabLayout.getSelectedTabPosition() == 0) {
            channelFilter = 1;
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            channelFilter = 2;
        } else {
            channelFilter = 4;
        }

        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }

        if (channelList != null) {
            channelList.setVisibility(View.GONE);
        }

        refreshList();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * allChannels holds everything loaded; filteredChannels is what is displayed. Only
     * filterChannels rebuilds filteredChannels.
     */
    class ChannelListAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
        private List<UserBinder> filteredChannels = new ArrayList<>();
        private List<UserBinder> allChannels = new ArrayList<>();

        /**
         * When not searching, every binder is shown. When searching with text, it keeps binders
         * whose title contains the query, ignoring case. Filter 1 keeps all of those. Filter 2
         * keeps binders that are not external, not relation and not meet. Filter 4 keeps external
         * or relation binders that are not meet. When searching with no text, the list and empty
         * view are hidden and filteredChannels is left as it was.
         */
        private void filterChannels() {
            if (searching) {
                if (!TextUtils.isEmpty(searchQuery)) {
                    filteredChannels.clear();
                    for (UserBinder binder : allChannels) {
                        if (ConversationUtils.getChatTitle(binder).toLowerCase().contains(searchQuery.toLowerCase())) {
                            if (channelFilter == 1) {
                                filteredChannels.add(binder);
                            } else if (channelFilter == 2) {
                                if (!binder.isExternal() && !binder.isRelation() && !binder.isMeetFlag() ) {
                                    filteredChannels.add(binder);
                                }
                            } else if (channelFilter == 4) {
                                if ((binder.isExternal() || binder.isRelation()) && !binder.isMeetFlag() ) {
                                    filteredChannels.add(binder);
                                }
                            }
                        }
                    }
                    updateEmptyView();
                } else {
                    channelList.setVisibility(View.GONE);
                    if (noDataView != null) {
                        noDataView.setVisibility(View.GONE);
                    }
                }
            } else {
                filteredChannels.clear();
                filteredChannels.addAll(allChannels);
                updateEmptyView();
            }

            // Every branch ends here: the displayed list is sorted newest first and fully rebound.
            Collections.sort(filteredChannels, channelComparator);
            notifyDataSetChanged();
        }

        public void setAllChannels(List<UserBinder> allChannels) {
            this.allChannels = allChannels;
            filterChannels();
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_select_channel_list, null);
            return new ChannelViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder channelViewHolder, int i) {
            UserBinder chat = filteredChannels.get(i);
            channelViewHolder.titleView.setText(ConversationUtils.getChatTitle(chat));
            AvatarBinder.bindCover(channelViewHolder.cover, chat);

            // Selected rows get a checked box and the primary colour at alpha 26 of 255, about 10%
            // opacity; other rows are white. Both branches set the background because holders are
            // reused for other items.
            channelViewHolder.checkBox.setChecked(selectedChannels.contains(chat));
            if (selectedChannels.contains(chat)) {
                channelViewHolder.itemView.setBackgroundColor(ThemeManager.getInstance().getPrimaryColor());
                channelViewHolder.itemView.getBackground().setAlpha(26);
            } else {
                channelViewHolder.itemView.setBackgroundColor(Color.WHITE);
            }
            channelViewHolder.itemView.setTag(chat);
            // Tapping a row toggles it in both selectedChannels and the strip. The binder is read
            // from the view tag set just above, so a reused holder always acts on its current
            // item. A full rebind then refreshes checkboxes, and the action button is
            // re-evaluated.
            channelViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserBinder binder = (UserBinder) v.getTag();
                    if (selectedChannels.contains(binder)) {
                        selectedChannels.remove(binder);
                        addedBindersLayout.removeBinder(binder);
                    } else {
                        selectedChannels.add(binder);
                        addedBindersLayout.addBinder(binder);
                    }

                    notifyDataSetChanged();

                    updateActionButton();
                }
            });
        }

        @Override
        public int getItemCount() {
            return filteredChannels.size();
        }
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private TextView titleView;
        private CheckBox checkBox;

        public ChannelViewHolder(View view) {
            super(view);
            cover = (MXCoverView) view.findViewById(R.id.binder_cover);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }

    /**
     * Only the add action with a changed selection ends the screen. Each UserBinderVO carries only
     * the item id and object id. An empty selection leaves the bundle without
     * extra_select_channel, so the caller receives an intent without that key.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.action_view_add && hasSelectionChanged()) {
            Bundle bundle = new Bundle();
            List<UserBinderVO> binders = new ArrayList<>();
            if (selectedChannels != null && !selectedChannels.isEmpty()) {
                for (UserBinder binder : selectedChannels) {
                    UserBinderVO vo = new UserBinderVO();
                    vo.setItemId(binder.getId());
                    vo.setObjectId(binder.getObjectId());
                    binders.add(vo);
                }

                bundle.putParcelable("extra_select_channel", Parcels.wrap(binders));
            }

            Intent intent = new Intent();
            intent.putExtras(bundle);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }
}
