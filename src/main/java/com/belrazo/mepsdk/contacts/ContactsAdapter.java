/*
 * Holds two source lists, contacts and suggestions, and derives the shown rows from them in
 * update(), which the RecyclerView methods read exclusively. update() filters by type, appends
 * suggestions not already shown, notifies the adapter and passes a copy of the result to the
 * ContactsListener. setContacts, setSuggestions, setContactType and setOpenFrom do not rebuild, so
 * a caller using them must rebuild later. Bound rows either toggle their item's selection in
 * choice mode or report a click, and the pending icon reports an action with its holder.
 */
package com.belrazo.mepsdk.contacts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the contacts list: the contacts, then the suggested users. Outside search the
 * contacts are filtered by type (bits: 1 all, 2 internal users, 4 clients). With a choice mode
 * (contact type 0 single, 1 multiple) each row has a check box.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

    /**
     * Told which rows are shown after each update.
     */
    public interface ContactsListener {
        void checkEmailInvite(List<ContactItem> contacts);
    }

    /**
     * Row actions.
     */
    public interface ContactItemCallback {
        void onItemClicked(ContactItem item);

        void onItemChecked(ContactItem item, boolean checked);

        void onItemAction(ContactViewHolder holder, ContactItem item);
    }

    private final Context context;
    private final ContactItemCallback callback;
    /**
     * Source list for contacts; ContactItem equality, via contains and indexOf, is what keeps it
     * free of duplicates.
     */
    private final List<ContactItem> contacts = new ArrayList<>();
    /**
     * Suggestions are kept apart from contacts; the adding methods skip users already in contacts.
     */
    private final List<ContactItem> suggestions = new ArrayList<>();
    /**
     * The rows the RecyclerView sees; rebuilt from scratch on every update() and never edited
     * directly.
     */
    private final List<ContactItem> shown = new ArrayList<>();
    private ContactsListener contactsListener;
    private boolean searchMode;
    /**
     * Defaults to bit 1, so every user matches until another filter is set.
     */
    private int filterType = 1;
    /**
     * -1 hides the check boxes; any value of 0 or more turns on choice mode in onBindViewHolder.
     */
    private int contactType = -1;
    private String openFrom;

    public ContactsAdapter(Context context, ContactItemCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setContactsListener(ContactsListener listener) {
        this.contactsListener = listener;
    }

    /**
     * The choice mode: -1 none, 0 single, 1 multiple.
     */
    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public void setOpenFrom(String openFrom) {
        this.openFrom = openFrom;
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
        update();
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
        update();
    }

    /**
     * No rebuild here: setItems calls update() after it, and setSuggestions should come after it
     * so its duplicate check sees the new contacts.
     */
    public void setContacts(List<ContactItem> items) {
        contacts.clear();
        contacts.addAll(items);
    }

    /**
     * Replaces the suggestions, dropping users already in contacts, but does not rebuild the shown
     * rows.
     */
    public void setSuggestions(List<ContactItem> items) {
        suggestions.clear();
        for (ContactItem item : items) {
            if (!contacts.contains(item)) {
                suggestions.add(item);
            }
        }
    }

    public void addSuggestions(List<ContactItem> items) {
        for (ContactItem item : items) {
            // Skips users already in either list, so repeated pages of suggestions add nothing
            // twice.
            if (!contacts.contains(item) && !suggestions.contains(item)) {
                suggestions.add(item);
            }
        }
        update();
    }

    public void setItems(List<ContactItem> items) {
        setContacts(items);
        update();
    }

    public void addItem(ContactItem item) {
        // A null item or one already listed changes nothing and triggers no rebuild.
        if (item != null && !contacts.contains(item)) {
            contacts.add(item);
            update();
        }
    }

    public void appendItems(List<ContactItem> items) {
        for (ContactItem item : items) {
            if (!contacts.contains(item)) {
                contacts.add(item);
            }
        }
        update();
    }

    /**
     * The given items take the places of the rows of the same users.
     */
    public void refreshItems(List<ContactItem> items) {
        for (ContactItem item : items) {
            // Items whose user is not in contacts are ignored, not added; equality decides which
            // row is replaced.
            int index = contacts.indexOf(item);
            if (index >= 0) {
                contacts.set(index, item);
            }
        }
        update();
    }

    public void replaceItems(List<ContactItem> items) {
        setItems(items);
    }

    /**
     * Drops the rows of these users from the contacts and the suggestions.
     */
    public void removeItems(List<ContactItem> items) {
        // Removes from both lists, so a user dropped here cannot resurface as a suggestion.
        contacts.removeAll(items);
        suggestions.removeAll(items);
        update();
    }

    public void clear() {
        contacts.clear();
        suggestions.clear();
        update();
    }

    /**
     * The rows shown now.
     */
    public List<ContactItem> getItems() {
        // A copy, so callers cannot change the shown rows behind the adapter.
        return new ArrayList<>(shown);
    }

    public boolean isEmpty() {
        return shown.isEmpty();
    }

    private boolean matchesType(User2 user) {
        // Search shows every user regardless of filter; bit 1 or a filter of 0 also shows all. For
        // example, filterType 6 has bits 2 and 4, so internal users and clients both pass, while
        // filterType 2 rejects an external user.
        if (searchMode || (filterType & 1) != 0 || filterType == 0) {
            return true;
        }
        return ((filterType & 2) != 0 && !user.isExternal()) || ((filterType & 4) != 0 && user.isExternal());
    }

    /**
     * Rebuilds the shown rows from the contacts and suggestions.
     */
    public void update() {
        shown.clear();
        for (ContactItem item : contacts) {
            if (item != null && matchesType(item.getItem())) {
                shown.add(item);
            }
        }
        for (ContactItem item : suggestions) {
            // A suggestion equal to a contact already shown is skipped, so each user shows at most
            // once, contacts first.
            if (item != null && matchesType(item.getItem()) && !shown.contains(item)) {
                shown.add(item);
            }
        }
        notifyDataSetChanged();
        if (contactsListener != null) {
            // The listener gets its own copy of the rows, taken after the adapter was notified.
            contactsListener.checkEmailInvite(new ArrayList<>(shown));
        }
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.mep_people_list_item, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        final ContactItem item = shown.get(position);
        User2 user = item.getItem();
        holder.title.setText(ContactNameUtils.getDisplayName(user));
        holder.subtitle.setText(user.getEmail());
        holder.subtitle.setVisibility(TextUtils.isEmpty(user.getEmail()) ? View.GONE : View.VISIBLE);
        AvatarBinder.bindAvatar(holder.avatar, user, false);
        holder.externalIndicator.setVisibility(user.isExternal() ? View.VISIBLE : View.GONE);
        // A relation with status 0 shows the pending icon; other users never do.
        boolean pending = user instanceof UserRelation && ((UserRelation) user).getRelationStatus() == 0;
        holder.pendingIcon.setVisibility(pending ? View.VISIBLE : View.GONE);
        final boolean choice = contactType >= 0;
        holder.checkBox.setVisibility(choice ? View.VISIBLE : View.GONE);
        // The listener is cleared before setChecked, so restoring a recycled box's state fires no
        // old listener.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.isSelected());
        holder.checkBox.setEnabled(item.isSelectable());
        // The box itself takes no taps; the row's click handler toggles it and keeps item and box
        // in step.
        holder.checkBox.setClickable(false);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback == null) {
                    return;
                }
                // In choice mode a non-selectable item falls through to onItemClicked instead of
                // toggling.
                if (choice && item.isSelectable()) {
                    item.setSelected(!item.isSelected());
                    holder.checkBox.setChecked(item.isSelected());
                    callback.onItemChecked(item, item.isSelected());
                } else {
                    callback.onItemClicked(item);
                }
            }
        });
        // Set on every bind even when the icon is hidden; a hidden view receives no taps.
        holder.pendingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onItemAction(holder, item);
                }
            }
        });
    }

    /**
     * One row: avatar, name, e-mail, client and pending marks, check box.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;
        public final MXCoverView avatar;
        public final ImageView externalIndicator;
        public final TextView title;
        public final TextView subtitle;
        public final ImageView pendingIcon;

        ContactViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            avatar = (MXCoverView) itemView.findViewById(R.id.user_avatar);
            externalIndicator = (ImageView) itemView.findViewById(R.id.external_indicator);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            subtitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
            pendingIcon = (ImageView) itemView.findViewById(R.id.iv_status_pending);
        }
    }
}
