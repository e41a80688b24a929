/*
 * Keeps a multi-contact pick in an insertion-ordered map keyed by user id, which outlives the list
 * rows it is drawn on. Checking a row adds its user and asks the listener to close the search.
 * Unchecking a row removes its user. When rows are rebuilt, markSelectedItems re-ticks every row
 * whose id is in the map. getSelectedContacts turns the map into selected ContactInfo objects, and
 * destroying the view reports onFinished.
 */
package com.belrazo.mepsdk.newchat;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.contacts.ContactItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks several contacts (the members of a group conversation); the picks survive searches and
 * reloads.
 */
public class GroupFragment extends ContactsListFragment {

    /**
     * Hears when picking ends and when an open search should close (a contact was picked in it).
     */
    public interface Listener {
        void onFinished();

        void collapseActionView();
    }

    private Listener groupListener;
    /**
     * LinkedHashMap keeps the order of first pick; picking the same id again replaces the user but
     * keeps its place.
     */
    private final Map<String, User2> selected = new LinkedHashMap<>();

    public void setListener(Listener listener) {
        this.groupListener = listener;
    }

    @Override
    protected int getChoiceMode() {
        return 1;
    }

    public List<ContactInfo> getSelectedContacts() {
        List<ContactInfo> contacts = new ArrayList<>();
        for (User2 user : selected.values()) {
            ContactInfo<User2> info = ContactInfo.fromUserObject(user);
            info.setSelected(true);
            contacts.add(info);
        }
        return contacts;
    }

    @Override
    protected void markSelectedItems(List<ContactItem> items) {
        for (ContactItem item : items) {
            // Null rows are skipped, and rows are only ever ticked here, never unticked.
            if (item != null && selected.containsKey(item.getItem().getUserId())) {
                item.setSelected(true);
            }
        }
    }

    @Override
    public void onItemClicked(ContactItem item) {
    }

    @Override
    public void onItemChecked(ContactItem item, boolean checked) {
        User2 user = item.getItem();
        if (checked) {
            selected.put(user.getUserId(), user);
            if (groupListener != null) {
                groupListener.collapseActionView();
            }
        } else {
            selected.remove(user.getUserId());
        }
    }

    @Override
    public void onDestroyView() {
        if (groupListener != null) {
            groupListener.onFinished();
        }
        super.onDestroyView();
    }
}
