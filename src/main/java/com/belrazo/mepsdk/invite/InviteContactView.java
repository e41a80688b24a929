/*
 * Contract between the invite picker and its host: the host reads, adds and removes chosen
 * contacts, and InviteListener receives each change and the empty-list state.
 */
package com.belrazo.mepsdk.invite;

import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface InviteContactView {

    List<ContactInfo> getSelectedContacts();

    void addGoogleContact(String email);

    void addPhoneContact(String phoneNum);

    void removeContact(ContactInfo contactInfo);

    interface InviteListener {
        void onContactChanged(ContactInfo contactInfo);

        void onEmptyStateChanged(boolean empty);
    }

    void setListener(InviteListener listener);
}
