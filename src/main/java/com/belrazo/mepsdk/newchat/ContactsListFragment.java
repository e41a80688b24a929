/*
 * Shows the user's contacts through ContactListPresenter and a ContactsAdapter, acting as both the
 * presenter's ContactsView and the adapter's item callback. The presenter is made in onCreate,
 * attached and asked for all contacts once the view exists, detached with the view and cleaned up
 * in onDestroy. Each user list it sends passes through toItems, which drops the user and lets
 * subclasses mark chosen rows. showItems then redraws and toggles the empty view. Reaching the
 * bottom pulls the next page of either the full list or the current search, and taps go to the
 * Listener.
 */
package com.belrazo.mepsdk.newchat;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contacts.ContactItem;
import com.belrazo.mepsdk.contacts.ContactListPresenter;
import com.belrazo.mepsdk.contacts.ContactScope;
import com.belrazo.mepsdk.contacts.ContactsAdapter;
import com.belrazo.mepsdk.contacts.ContactsPresenter;
import com.belrazo.mepsdk.contacts.ContactsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The contacts a new conversation can be started with (all of the user's contacts, the user
 * excluded), searchable, loaded page by page while scrolling. A tap reports the contact.
 */
public class ContactsListFragment extends BaseFragment implements ContactsView, ContactsAdapter.ContactItemCallback {

    /**
     * What the new-conversation screen does with the list's rows and actions.
     */
    public interface Listener {
        void onContactClick(ContactInfo contact);

        void onInviteClientClick(View view);

        void onCreateProjectClick(View view);

        void onSocialClick(View view);
    }

    /**
     * Set by the hosting screen. Row taps and action clicks are dropped while it is null.
     */
    protected Listener listener;
    protected ContactsAdapter adapter;
    protected ContactsPresenter presenter;
    private View progressBar;
    private View emptyView;
    /**
     * Decides whether paging continues the search for keyword or the full list.
     */
    private boolean searchMode;
    private boolean pagingEnabled = true;
    private String keyword = "";

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The choice mode of the rows: -1 none (a tap reports the contact), 1 several.
     */
    protected int getChoiceMode() {
        // Passed to the adapter as its contact type; subclasses override it to change how rows
        // respond.
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ContactListPresenter(null);
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_new_chat_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.new_chat_progress);
        emptyView = view.findViewById(R.id.new_chat_empty);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.new_chat_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ContactsAdapter(getContext(), this);
        // Set before the adapter is attached, so rows are built with the right mode.
        adapter.setContactType(getChoiceMode());
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the last row is fully in view. The next
                // page therefore loads when scrolling settles at the bottom, not on every scroll
                // event.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                    loadNextPage();
                }
            }
        });
        // Attached before the first fetch, so the results have a view to land in.
        presenter.attachView(this);
        presenter.fetchAllContacts(ContactScope.ALL, false);
    }

    @Override
    public void onDestroyView() {
        // Detached before super, so presenter calls stop before the views go away.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    private void loadNextPage() {
        // While paging is off, reaching the bottom loads nothing.
        if (!pagingEnabled) {
            return;
        }
        if (searchMode) {
            presenter.loadSearchNextPage(keyword, false);
        } else {
            presenter.loadNextPage(false);
        }
    }

    /**
     * Shows the contacts matching the keyword (search mode); an empty keyword shows them all.
     */
    public void filter(String keyword) {
        // Trimmed, so a keyword made only of spaces shows all contacts.
        this.keyword = keyword == null ? "" : keyword.trim();
        if (TextUtils.isEmpty(this.keyword)) {
            presenter.fetchAllContacts(ContactScope.ALL, false);
        } else {
            presenter.search(this.keyword, false, ContactScope.ALL);
        }
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
        presenter.setSearchMode(searchMode);
        adapter.setSearchMode(searchMode);
        // Leaving search drops the keyword and reloads the full list. Entering search keeps the
        // current rows until filter runs.
        if (!searchMode) {
            keyword = "";
            presenter.fetchAllContacts(ContactScope.ALL, false);
        }
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    /**
     * Rows chosen by the user keep their check across reloads.
     */
    protected void markSelectedItems(List<ContactItem> items) {
    }

    protected List<ContactItem> toItems(List<? extends User2> users) {
        List<ContactItem> items = new ArrayList<>();
        if (users != null) {
            for (User2 user : users) {
                // The user is never listed, and a null input gives an empty list.
                if (!user.isMyself()) {
                    items.add(ContactItem.of(user));
                }
            }
        }
        // Called after every conversion, so an override can keep checks on reloaded or appended
        // rows.
        markSelectedItems(items);
        return items;
    }

    private void showItems() {
        adapter.update();
        // The empty view follows the adapter after every change.
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // ---- ContactsAdapter.ContactItemCallback

    @Override
    public void onItemClicked(ContactItem item) {
        if (listener != null) {
            // The tapped row's user is wrapped as a ContactInfo for the listener.
            listener.onContactClick(ContactInfo.fromUserObject(item.getItem()));
        }
    }

    @Override
    public void onItemChecked(ContactItem item, boolean checked) {
    }

    @Override
    public void onItemAction(ContactsAdapter.ContactViewHolder holder, ContactItem item) {
    }

    // ---- ContactsView

    @Override
    public void setListItems(List<? extends User2> users) {
        adapter.setContacts(toItems(users));
        // A plain list replaces the suggestions with none, so old suggestions do not linger.
        adapter.setSuggestions(new ArrayList<ContactItem>());
        showItems();
    }

    @Override
    public void setListAndSuggested(List<? extends User2> users, List<? extends User2> suggested) {
        adapter.setContacts(toItems(users));
        adapter.setSuggestions(toItems(suggested));
        showItems();
    }

    @Override
    public void addContacts(List<? extends User2> users) {
        adapter.appendItems(toItems(users));
        showItems();
    }

    @Override
    public void removeContacts(List<? extends User2> users) {
        // Removal goes through the same conversion, so the user is never among the rows to remove.
        adapter.removeItems(toItems(users));
        showItems();
    }

    @Override
    public void updateContacts(List<User2> users) {
        // Redraws the current rows; the passed users are not converted or stored.
        showItems();
    }

    @Override
    public void showSuggestedUsers(List<? extends User2> users) {
        adapter.setSuggestions(toItems(users));
        showItems();
    }

    @Override
    public void addSuggestedUsers(List<User2> users) {
        adapter.addSuggestions(toItems(users));
        showItems();
    }

    @Override
    public void removeSuggestedUsers(List<User2> users) {
        adapter.removeItems(toItems(users));
        showItems();
    }

    @Override
    public void showQueriedUsers(List<? extends User2> users) {
        // Only redraws; the queried users are not added to the rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showContactInfo(OrgUser user) {
        // A single looked-up user replaces the whole list and clears the suggestions.
        setListItems(Collections.singletonList(user));
    }

    @Override
    public void showProgress() {
        // The presenter may report progress before onViewCreated has found the bar.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
