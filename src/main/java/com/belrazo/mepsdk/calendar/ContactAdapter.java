/*
 * Keeps the participant list as one ordered list of ContactInfo, in which the shared
 * ADD_BUTTON_ITEM sentinel marks the add row, and builds a fresh row view for each position on
 * request. ContactListView fills the list and sets the flags, then asks for every row. Each row
 * carries a ViewHolder tag whose info and checkBox the list's click handlers read back. A row's
 * check box shows only when both checkable and selectionEnabled are on, and highlighting activates
 * every row except footerPosition.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a meet's participant list (ContactListView draws them into a LinearLayout): one row
 * per contact, with a check box while selection is on, and the add button row (ADD_BUTTON_ITEM)
 * that opens the picker.
 */
public class ContactAdapter extends BaseAdapter {

    /**
     * The add button row's item.
     */
    public static final ContactInfo ADD_BUTTON_ITEM = new ContactInfo<Object>(null);

    /**
     * Row actions the list forwards.
     */
    public interface ContactSelectionListener {
        /**
         * Called with the add row's title view when that title is tapped.
         */
        void onItemAction(View view);

        void selectAll(boolean select);
    }

    /**
     * The views of a row; the row view carries it as its tag.
     */
    public static class ViewHolder {
        /**
         * Public because ContactListView reads the check box state and the row's ContactInfo from
         * the row's tag on click; for the add row, info is ADD_BUTTON_ITEM.
         */
        public CheckBox checkBox;
        public ContactInfo info;
        MXCoverView avatar;
        TextView title;
        TextView subtitle;
        ImageView externalIndicator;
    }

    private final Context context;
    private final List<ContactInfo> items = new ArrayList<>();
    private ContactSelectionListener selectionListener;
    private boolean checkable;
    /**
     * Check boxes show only when this and checkable are both true. setCheckable resets this to the
     * same value, so setSelectionEnabled must come after setCheckable to hide the boxes on a
     * checkable list.
     */
    private boolean selectionEnabled;
    private boolean showAddButton;
    private boolean highlighted;
    /**
     * While highlighting is on, this row alone stays unactivated; -1 matches no position, so by
     * default every row is activated.
     */
    private int footerPosition = -1;

    public ContactAdapter(Context context) {
        this.context = context;
    }

    public void setSelectionListener(ContactSelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        this.selectionEnabled = checkable;
    }

    public void setSelectionEnabled(boolean enabled) {
        this.selectionEnabled = enabled;
    }

    public void setShowAddButton(boolean show) {
        this.showAddButton = show;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setFooterPosition(int position) {
        this.footerPosition = position;
    }

    /**
     * Appends at the very end, after an add row if one is present; setContacts uses this to put
     * the add row last.
     */
    public void add2(ContactInfo info) {
        items.add(info);
    }

    /**
     * Example: items [A, B, ADD_BUTTON_ITEM] plus [C, D] give [A, B, C, D, ADD_BUTTON_ITEM];
     * without an add row the contacts simply go to the end. There is no duplicate check here, so
     * addContactsFiltered filters with containsContact first.
     */
    public void addAllContacts(List<ContactInfo> infos) {
        // contacts go before the add button row
        int index = items.indexOf(ADD_BUTTON_ITEM);
        if (index >= 0) {
            items.addAll(index, infos);
        } else {
            items.addAll(infos);
        }
    }

    public void remove(ContactInfo info) {
        items.remove(info);
    }

    public void clear() {
        items.clear();
    }

    /**
     * Same contact: the same user id, else the same e-mail or phone number.
     */
    public boolean containsContact(ContactInfo info) {
        for (ContactInfo item : items) {
            // The add row is never counted as a contact.
            if (item == ADD_BUTTON_ITEM) {
                continue;
            }
            if (item == info || sameKey(item.getUniqueId(), info.getUniqueId())
                    || sameKey(item.getEmail(), info.getEmail())
                    || sameKey(item.getPhoneNumber(), info.getPhoneNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty key never matches, so two contacts that both lack an e-mail are not the same
     * on that ground: ids "" and "" give false, ids "u1" and "u1" give true.
     */
    private static boolean sameKey(String a, String b) {
        return !TextUtils.isEmpty(a) && TextUtils.equals(a, b);
    }

    /**
     * The contacts, without the add button row.
     */
    public List<ContactInfo> getContacts() {
        // Works on a copy, so removing the sentinel, or any edit by the caller, leaves items
        // untouched.
        List<ContactInfo> contacts = new ArrayList<>(items);
        contacts.remove(ADD_BUTTON_ITEM);
        return contacts;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored; ContactListView clears
        // and rebuilds its container on each refresh, so there is nothing to recycle.
        View view = LayoutInflater.from(context).inflate(R.layout.mep_people_list_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        holder.avatar = (MXCoverView) view.findViewById(R.id.user_avatar);
        holder.title = (TextView) view.findViewById(R.id.tv_title);
        holder.subtitle = (TextView) view.findViewById(R.id.tv_subtitle);
        holder.externalIndicator = (ImageView) view.findViewById(R.id.external_indicator);
        // The pending status icon of the shared row layout never shows in this list.
        view.findViewById(R.id.iv_status_pending).setVisibility(View.GONE);
        holder.info = items.get(position);
        view.setTag(holder);
        // Example: with 3 rows and footerPosition 2, rows 0 and 1 are activated while highlighted
        // and row 2 is not.
        view.setActivated(highlighted && position != footerPosition);
        if (holder.info == ADD_BUTTON_ITEM) {
            holder.checkBox.setVisibility(View.GONE);
            holder.externalIndicator.setVisibility(View.GONE);
            // The add row gets a "+" avatar with no user behind it.
            holder.avatar.setAvatar(null, "+");
            holder.title.setText(R.string.Invite_Attendees);
            holder.subtitle.setVisibility(View.GONE);
            // On the title: the list sets its own listener on the row, which leaves this row alone.
            holder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionListener != null) {
                        selectionListener.onItemAction(v);
                    }
                }
            });
            return view;
        }
        holder.title.setText(holder.info.getDisplayName());
        String email = holder.info.getEmail();
        holder.subtitle.setText(email);
        // With no e-mail the subtitle is hidden, so it takes no space.
        holder.subtitle.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        User2 user = holder.info.getUserObject();
        AvatarBinder.bindAvatar(holder.avatar, user, false);
        // The indicator shows only for a user object flagged external; contacts without a user
        // object never get it.
        holder.externalIndicator.setVisibility(user != null && user.isExternal() ? View.VISIBLE : View.GONE);
        holder.checkBox.setVisibility(checkable && selectionEnabled ? View.VISIBLE : View.GONE);
        // The box state comes from the ContactInfo because every refresh rebuilds the row from
        // adapter data.
        holder.checkBox.setChecked(holder.info.isSelected());
        // Not clickable, so the tap goes to the row, whose listener does the toggling; the box
        // only displays the selection.
        holder.checkBox.setClickable(false);
        return view;
    }
}
