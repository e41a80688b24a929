/*
 * Contact picker built on ContactsFragment that tracks invitees in three lists: user entities
 * picked from the adapter, typed email addresses and typed phone numbers. onCreate reads
 * already-invited members, emails and phone numbers plus filter flags from the arguments.
 * markSelectedItems then uses them to drop or lock rows, and addGoogleContact and addPhoneContact
 * use them to skip repeats. Each selection change is sent to the InviteListener through
 * onContactChanged. getSelectedContacts gathers all three lists, but only when the choiceMode
 * argument is 1. For invite type 21, onCreate can only notify a listener that setListener supplied
 * before onCreate ran.
 */
package com.belrazo.mepsdk.invite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contacts.ContactItem;
import com.belrazo.mepsdk.contacts.ContactsFragment;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InviteContactFragment extends ContactsFragment implements InviteContactView {
    public static final String TAG15 = InviteContactFragment.class.getSimpleName();

    /**
     * User entities chosen from the list, kept in sync with row flags by updateSelection and
     * pre-filled by onCreate when the invite type is 21.
     */
    private List<User2> selectedContacts = new ArrayList<>();
    private InviteListener listener;

    /**
     * Entries typed by hand and added by addGoogleContact and addPhoneContact; removeContact drops
     * them again and getSelectedContacts wraps them afresh on each call.
     */
    private List<GoogleContact> googleContacts = new ArrayList<>();
    private List<LocalContact> localContacts = new ArrayList<>();


    public InviteContactFragment() {
    }
    /**
     * Process click event
     */
    private void handleSelection(ContactItem item) {
        updateSelection(item);
    }

    /**
     * choiceMode is read back by getDefaultContactType: 0 makes updateSelection clear a new pick
     * while another user is held, and only 1 lets getSelectedContacts return anything.
     */
    public static Fragment newInstance(int choiceMode, int contactType) {
        Fragment fragment = new InviteContactFragment();
        Bundle args = new Bundle();
        args.putInt("choiceMode", choiceMode);
        args.putInt("contact_type", contactType);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Writes the two ints into the caller's Bundle, so extras placed there (invited lists, flags)
     * reach onCreate; a null bundle is replaced by an empty one.
     */
    public static Fragment newInstanceWithArgs(Bundle args, int choiceMode, int contactType) {
        if (args == null) {
            args = new Bundle();
        }
        Fragment fragment = new InviteContactFragment();
        args.putInt("choiceMode", choiceMode);
        args.putInt("contact_type", contactType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mirrors the item's selected flag into selectedContacts; a null adapter or item leaves
     * everything untouched.
     */
    private void updateSelection(ContactItem item) {
        if (adapter == null || item == null) {
            return;
        }
        if (item.isSelected()) { // add the item to selected items
            selectedContacts.add(item.getItem());
        } else { // remove the contact from the selected list.
            // remove() uses equals first; only when it finds nothing does the loop compare
            // objectId and id, and it removes every entry that matches both.
            if (!selectedContacts.remove(item.getItem())) {
                for (Iterator<User2> i = selectedContacts.iterator(); i.hasNext(); ) {
                    EntityBase ob = i.next();
                    if (TextUtils.equals(ob.getObjectId(), item.getItem().getObjectId())
                             && TextUtils.equals(ob.getId(), item.getItem().getId())) {
                        i.remove();
                    }
                }
            }
        }

        // With choiceMode 0, any held object other than this item's user (compared by reference)
        // clears the item's flag; selectedContacts itself is not changed in this block.
        if(getDefaultContactType() == 0) {
            for (User2 user : selectedContacts) {
                if (user != item.getItem()) { // deselect the item when another contact is already selected
                    item.setSelected(false);
                }
            }

        }
        // Redraws the rows so that checkboxes show flags that may have been cleared above.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void addGoogleContact(String email) {
        if(!IdUtils.isValidEmail(email)){
            return;
        }
        if(invitedEmails != null) {
            for(GoogleContact e : invitedEmails) {
                if(TextUtils.equals(e.getEmail(), email)) {
                    return;
                }
            }
        }
        for(GoogleContact contact : googleContacts) {
            if(TextUtils.equals(contact.getEmail(), email)) {
                return;
            }
        }
        GoogleContact contact = new GoogleContact();
        contact.setEmail(email);
        ContactInfo<GoogleContact> item = ContactInfo.fromGoogleContact(contact);
        item.setSelected(true);
        // Only the bare contact is stored; the selected ContactInfo goes to the listener and is
        // not kept.
        googleContacts.add(contact);

        if(listener != null) {
            listener.onContactChanged(item);
        }
    }

    @Override
    protected void updateEmptyView() {
        // The listener gets true only when an adapter exists and is empty, so a null adapter
        // reports false.
        super.updateEmptyView();
        if(adapter != null && adapter.isEmpty()) {
            if(listener != null) {
                listener.onEmptyStateChanged(true);
            }
        }else {
            if(listener != null) {
                listener.onEmptyStateChanged(false);
            }
        }
    }

    @Override
    public void markSelectedItems(List<ContactItem> itemsToSet) {
        List<Object> existMembers = (invitedMembers != null) ? new ArrayList<>(invitedMembers) : new ArrayList<>();
        List<User2> selecteds = new ArrayList<>(selectedContacts);
        for (Iterator<ContactItem> it = itemsToSet.iterator(); it.hasNext(); ) {
            ContactItem item = it.next();
            User2 u1 = item.getItem();

            if (excludeNoEmail && (u1.getEmail() == null
                    || TextUtils.isEmpty(u1.getEmail()))) {// if required email, then remove the contacts don't have
                it.remove();
                continue;
            }
            // includeInactive comes from "contact_exclude_pending" in onCreate; when it is set, an
            // OrgUser whose status is not 40 is dropped, and other user types are always kept.
            if (includeInactive) {
                boolean isInActive = u1 instanceof OrgUser ?
                        ((OrgUser) u1).getStatus() != 40 : false;
                if (isInActive) {
                    it.remove();
                    continue;
                }
            }

            // Invited matches become selected but locked. Entries that are not UserObjectVO are
            // discarded from the copy on first sight, and continue only skips to the next member,
            // so the scan still runs over all the rest.
            for (Iterator<Object> social = existMembers.iterator(); social.hasNext(); ) { // update registered status
                Object o = social.next();
                if (o instanceof UserObjectVO) {
                    User2 u2 = ((UserObjectVO) o).toUserObject();
                    if (u1 == u2 || (TextUtils.isEmpty(u1.getUserId()) == false &&
                            TextUtils.isEmpty(u2.getUserId()) == false &&
                            TextUtils.equals(u1.getUserId(), u2.getUserId())) ||
                            (TextUtils.isEmpty(u1.getEmail()) == false &&
                                    TextUtils.isEmpty(u2.getEmail()) == false &&
                                    TextUtils.equals(u1.getEmail(), u2.getEmail()))) {
                        item.setSelected(true);
                        item.setSelectable(false);
                        social.remove();
                        continue;
                    }
                } else {
                    social.remove();
                }
            }
            // Earlier picks are re-checked when the list is rebuilt but remain selectable.
            for (Iterator<User2> social = selecteds.iterator(); social.hasNext(); ) { // update registered status
                User2 s = social.next();
                if (u1 == s || (TextUtils.isEmpty(u1.getUserId()) == false &&
                        TextUtils.isEmpty(s.getUserId()) == false &&
                        TextUtils.equals(u1.getUserId(), s.getUserId())) ||
                        (TextUtils.isEmpty(u1.getEmail()) == false &&
                                TextUtils.isEmpty(s.getEmail()) == false &&
                                TextUtils.equals(u1.getEmail(), s.getEmail()))) {
                    item.setSelected(true);
                    social.remove();
                    continue;
                }
            }

            // Users with a social link are locked whatever their selected state.
            if (u1.hasSocial()) {
                item.setSelectable(false);
            }
        }
    }


    @Override
    public void onItemChecked(ContactItem item, boolean checked) {
        handleSelection(item);

        if(listener != null) {
            ContactInfo<User2> contactItem = ContactInfo.fromUserObject(item.getItem());
            contactItem.setSelected(item.isSelected());
            listener.onContactChanged(contactItem);
        }
    }

    @Override
    public void onClick(View v) {
        // The subtitle text decides the input kind: when it equals the phone-number prompt string
        // the text is added as a phone number, otherwise as an email.
        if (v.getId() == R.id.invite_text) {
            String value = emailText.getText().toString();
            if(TextUtils.equals(subtitleView.getText(), getResources().getString(R.string.Type_phone_number_to_invite))) {
                addPhoneContact(value);
            }else {
                addGoogleContact(value);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void addPhoneContact(String phoneNum) {
        if(invitedPhoneNums != null) {
            for(LocalContact phoneNumber : invitedPhoneNums) {
                if(TextUtils.equals(phoneNumber.getPhoneNum(), phoneNum)) {
                    return;
                }
            }
        }

        for(LocalContact localContact : localContacts) {
            if(TextUtils.equals(localContact.getPhoneNum(), phoneNum)) {
                return;
            }
        }

        LocalContact contact = new LocalContact();
        contact.setPhoneNum(phoneNum);
        ContactInfo<LocalContact> item = ContactInfo.fromLocalContact(contact);
        item.setSelected(true);
        localContacts.add(contact);

        if(listener != null) {
            listener.onContactChanged(item);
        }
    }

    @Override
    public void removeContact(ContactInfo contactInfo) {
        Object contact = contactInfo.getContact();
        if(contact instanceof User2) {
            if(selectedContacts != null) {
                User2 user = (User2)contactInfo.getContact();
                // When equals finds nothing, the fallback removes only the first entry that is the
                // same reference or whose userId equals the ContactInfo's getTeamId2(), provided
                // the user has a userId.
                if(!selectedContacts.remove(user)) {
                    for(Iterator i = selectedContacts.iterator(); i.hasNext();) {
                        User2 item = (User2) i.next();
                        if(item == user || (!TextUtils.isEmpty(user.getUserId())
                                && TextUtils.equals(contactInfo.getTeamId2(), item.getUserId()))) {
                            i.remove();
                            break;
                        }
                    }
                }

                if(adapter != null) {
                    // Unchecks every row holding the same reference or the same non-empty userId.
                    for (ContactItem item : adapter.getItems()) {
                        if (item.getItem() == user || (!TextUtils.isEmpty(user.getUserId())
                                && TextUtils.equals(item.getItem().getUserId(), user.getUserId()))) {
                            item.setSelected(false);
                        }
                    }
                }
            }
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if(contact instanceof GoogleContact) {
            googleContacts.remove(contact);
        } else if(contact instanceof LocalContact) {
            localContacts.remove(contact);
        }
    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        List<ContactInfo> list = new ArrayList<>();
        if(getDefaultContactType() == 1) {
            if(selectedContacts != null && !selectedContacts.isEmpty()) {
                for (User2 contact : selectedContacts) {
                    list.add(ContactInfo.fromUserObject(contact));
                }
            }
            if(googleContacts != null && !googleContacts.isEmpty()) {
                for (GoogleContact contactInfo : googleContacts) {
                    list.add(ContactInfo.fromGoogleContact(contactInfo));
                }
            }
            if(localContacts != null && !localContacts.isEmpty()) {
                for (LocalContact contactInfo : localContacts) {
                    list.add(ContactInfo.fromLocalContact(contactInfo));
                }
            }
        }
        return list;
    }

    @Override
    public int getDefaultContactType(){
        if (getArguments() == null){
            return -1;
        }
        return getArguments().getInt("choiceMode", -1);
    }

    @Override
    public void setListener(InviteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClicked(ContactItem contactItem) {
        // Rows locked by markSelectedItems are ignored; others report their current flag without
        // changing selectedContacts.
        if (!contactItem.isSelectable()) {
            return;
        }
        if(listener != null) {
            ContactInfo<User2> item = ContactInfo.fromUserObject(contactItem.getItem());
            item.setSelected(contactItem.isSelected());
            listener.onContactChanged(item);
        }
    }
    /**
     * Invited lists from the arguments; they stay null when a key is absent, and every loop over
     * them checks for that.
     */
    private List<Object> invitedMembers = null;
    private List<GoogleContact> invitedEmails = null;
    private List<LocalContact> invitedPhoneNums = null;
    private boolean excludeNoEmail = false;
    /**
     * Read from "invite_type"; 21 makes onCreate pre-select the invited members.
     */
    int inviteType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey("extra_invited_members")) {
                invitedMembers = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_members"));
            }
            if(args.containsKey("extra_invited_emails")) {
                invitedEmails  = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_emails"));
            }
            if(args.containsKey("extra_invited_phone_nums")) {
                invitedPhoneNums  = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_phone_nums"));
            }
            if(args.containsKey("contact_exclude_noemail")) {
                excludeNoEmail  = args.getBoolean("contact_exclude_noemail", false);
            }
            // Read on every create, unlike the flags above, and defaults to false.
            includeInactive  = args.getBoolean("contact_exclude_pending", false);
            if(args.containsKey("invite_type")) {
                inviteType = args.getInt("invite_type", 0);
            }

            if(args.containsKey("arg_contains_myself")) {
                boolean containsMyself = args.getBoolean("arg_contains_myself", false);
                // If presenter is still null here, the flag is not passed on.
                if (presenter != null) presenter.setIncludeMyself(containsMyself);
            }
        }

        // Moves each UserObjectVO member into selectedContacts and reports it. The iterator
        // removes every entry, including other types, so invitedMembers ends empty and
        // markSelectedItems no longer locks these users.
        if(inviteType == 21) {
            if(invitedMembers != null && !invitedMembers.isEmpty()) {
                for(Iterator<Object> i = invitedMembers.iterator(); i.hasNext(); ) {
                    Object member = i.next();
                    if(member instanceof UserObjectVO) {
                        User2 user = ((UserObjectVO) member).toUserObject();
                        selectedContacts.add(user);
                        if(listener != null) {
                            ContactInfo<User2> item = ContactInfo.fromUserObject(user);
                            item.setSelected(true);
                            listener.onContactChanged(item);
                        }
                    }
                    i.remove();
                }
            }
        }

    }
}
