/*
 * Keeps the picked contacts in a list and a horizontal row of chip views side by side, so entry i
 * of contacts belongs to chip i of chips. updateContact adds or removes both together based on the
 * contact's selected flag. A chip tap clears that flag and tells the controller. It then reuses
 * updateContact to drop the chip before notifying the listener.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.invite.InviteContactView;

import java.util.ArrayList;
import java.util.List;

/**
 * The picked contacts of a picker as a row of chips; tapping a chip takes the contact out of the
 * pick (through the list controller) and tells the listener.
 */
public class MXAddMemberLayout extends HorizontalScrollView {

    public interface OnContactsListener {
        void onContactsChanged();
    }

    private final LinearLayout chips;
    /**
     * Parallel to the children of chips; a position found by indexOf serves both.
     */
    private final List<ContactInfo> contacts = new ArrayList<>();
    private OnContactsListener listener;
    private InviteContactView controller;

    public MXAddMemberLayout(Context context) {
        this(context, null);
    }

    public MXAddMemberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        chips = new LinearLayout(context);
        addView(chips);
    }

    public void setOnContactsListener(OnContactsListener listener) {
        this.listener = listener;
    }

    public void setContactListController(InviteContactView controller) {
        this.controller = controller;
    }

    public List<ContactInfo> getContacts() {
        // A copy, so callers cannot change the picked list out of step with the chips.
        return new ArrayList<>(contacts);
    }

    /**
     * A selected contact gets a chip (once), an unselected one loses its chip.
     */
    public void updateContact(ContactInfo contact) {
        int index = indexOf(contact);
        // Re-adding a contact already present, or removing one that is absent, does nothing.
        if (contact.isSelected() && index < 0) {
            contacts.add(contact);
            chips.addView(createChip(contact));
        } else if (!contact.isSelected() && index >= 0) {
            contacts.remove(index);
            chips.removeViewAt(index);
        }
    }

    private TextView createChip(final ContactInfo contact) {
        TextView chip = new TextView(getContext());
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        chip.setPadding(padding, padding / 2, padding, padding / 2);
        // a typed address or number has no name: its chip reads the address or the number
        String name = contact.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            name = TextUtils.isEmpty(contact.getEmail()) ? contact.getPhoneNumber() : contact.getEmail();
        }
        // The trailing × marks the chip as removable.
        chip.setText(name + " \u00d7");
        chip.setOnClickListener(v -> {
            // The flag must be cleared first: updateContact removes only unselected contacts, so
            // it would otherwise leave the chip in place.
            contact.setSelected(false);
            if (controller != null) {
                controller.removeContact(contact);
            }
            updateContact(contact);
            if (listener != null) {
                listener.onContactsChanged();
            }
        });
        return chip;
    }

    private int indexOf(ContactInfo contact) {
        String key = key(contact);
        for (int i = 0; i < contacts.size(); i++) {
            ContactInfo c = contacts.get(i);
            // Two entries match when getContact() returns the same reference for both, or when
            // both have the same non-null key.
            if (c.getContact() == contact.getContact() || (key != null && key.equals(key(c)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The key is the team id, else the email, else the phone number. It is null when all are
     * empty, so empty keys never match each other.
     */
    private static String key(ContactInfo contact) {
        String id = contact.getTeamId2();
        if (TextUtils.isEmpty(id)) {
            id = TextUtils.isEmpty(contact.getEmail()) ? contact.getPhoneNumber() : contact.getEmail();
        }
        return TextUtils.isEmpty(id) ? null : id;
    }
}
