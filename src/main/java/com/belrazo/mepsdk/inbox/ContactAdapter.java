/*
 * Shows a filterable list of contacts in a RecyclerView, each row saying the contact was added and
 * when, with a button that passes the contact to the click listener. setContacts stores the full
 * list and reruns the current query. setQuery stores the query and the empty-query mode, then runs
 * the lazily created ContactFilter. The filter's published result replaces the displayed list and
 * its count goes to the listener. Rows, the item count and getContacts all read the displayed
 * list, not the full one, so rows appear only after a filter pass has published.
 */
package com.belrazo.mepsdk.inbox;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingMaterialButton;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
    private List<UserRelation> contacts = new ArrayList<>();
    private String query;
    private InboxEntryFragment.ContactActionListener listener;
    private List<UserRelation> filteredContacts = new ArrayList<>();
    protected Filter filter;
    protected final Object lock = new Object();
    /**
     * When true, an empty query publishes an empty list instead of every contact.
     */
    private boolean clearOnEmpty;

    /**
     * Created on the first call and reused after that, so every query goes through the same filter
     * instance.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter();
        }

        return filter;
    }

    /**
     * Case-insensitive substring match, with both the name and the query lowercased in the English
     * locale. An empty query matches every contact, and an empty name matches only an empty query.
     * Example: query "An" matches "Joanna".
     */
    protected boolean matchesQuery(UserRelation contact) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }

        String name = contact.getName();
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        name = name.toLowerCase(Locale.ENGLISH);
        String query = this.query.toLowerCase(Locale.ENGLISH);

        return name.contains(query);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_item_inbox_entry, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // position indexes the filtered list, which is the list getItemCount counts.
        final UserRelation contact = filteredContacts.get(position);
        AvatarBinder.bindAvatar(holder.cover, contact, false);

        holder.title.setText(BinderAppManager.getFormattedString(R.string.x_has_been_added_to_your_contacts, contact.getName()));
        holder.subtitle.setText(BinderAppManager.getFormattedString(R.string.Added_on_x, RelativeDateFormatter.formatDayOrTime(contact.getCreatedTime())));

        // The final contact is captured, so a click reports the contact bound here; rebinding a
        // recycled holder replaces this click listener.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action listener is read at click time, so a listener set after binding is
                // still used.
                if (listener != null) {
                    listener.onContactClicked(contact);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredContacts != null ? filteredContacts.size() : 0;
    }

    /**
     * The second argument is stored as clearOnEmpty before filtering, so it decides what an empty
     * query shows in this pass. Filtering is asynchronous, and the displayed list changes only
     * when publishResults runs.
     */
    public void setQuery(String query, boolean listener) {
        this.query = query;
        this.clearOnEmpty = listener;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }
    }

    public void setOnContactClickListener(InboxEntryFragment.ContactActionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the displayed, filtered list, not the full list passed to setContacts.
     */
    public List<UserRelation> getContacts() {
        return filteredContacts;
    }

    /**
     * Reapplies the stored query with clearOnEmpty false, so an empty query shows every new
     * contact.
     */
    public void setContacts(List<UserRelation> contacts) {
        this.contacts = contacts;
        setQuery(query, false);
    }

    class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // A fresh list is built on each pass, so the list published earlier is never edited by
            // a later pass.
            FilterResults results = new FilterResults();
            List<UserRelation> filtered = new ArrayList<>();

            // An empty or null prefix gives either nothing or a copy of all contacts, depending on
            // clearOnEmpty.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    if (clearOnEmpty) {
                        filtered.clear();
                    } else {
                        filtered.clear();
                        filtered.addAll(contacts);
                    }
                }

                // results.values becomes the list the adapter reads once published.
                results.values = filtered;
                results.count = filtered.size();
            } else {
                // With a non-empty prefix, contacts are kept in input order when matchesQuery
                // accepts them; matchesQuery tests the stored query field, and the prefix is only
                // checked for emptiness.
                for (int index = 0; index < contacts.size(); index++) {
                    UserRelation contact = contacts.get(index);
                    if (matchesQuery(contact)) {
                        filtered.add(contact);
                    }
                }

                results.values = filtered;
                results.count = filtered.size();
            }

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredContacts = (List<UserRelation>) results.values;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onCountChanged(results.count, results.count == 0 && !TextUtils.isEmpty(ContactAdapter.this.query));
            }
        }
    }

    /**
     * Looks up the four row views once for each inflated row.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private TextView title;
        private TextView subtitle;
        private BrandingMaterialButton button;

        public ContactViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.new_client_cover);
            title = itemView.findViewById(R.id.new_client_title);
            subtitle = itemView.findViewById(R.id.new_client_subtitle);
            button = itemView.findViewById(R.id.new_client_button);
        }
    }
}
