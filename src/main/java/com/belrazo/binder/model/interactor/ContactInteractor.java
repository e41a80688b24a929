/*
 * Defines contact loading, lookup by user id or phone number, and adding contacts, with changes
 * pushed to a ContactListener given at setup.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.SimpleUser;
import com.belrazo.isdk.ApiClient;

import java.util.Collection;
import java.util.List;

public interface ContactInteractor {

    void loadContacts(ResultCallback<Collection<SimpleUser>> callback);

    User2 findContact(String userId);

    User2 findContactByPhone(String phoneNumber);

    void addContact(String userId, ResultCallback<SimpleUser> callback);

    void cleanup();

    void setup(ApiClient sdk, ContactListener listener);

    /**
     * Ignores the session argument, takes the client from the static SessionManager.getApiClient,
     * and delegates to the two-argument setup.
     */
    default void setup(SessionManager session, ContactListener listener) {
        setup(SessionManager.getApiClient(), listener);
    }

    interface ContactListener {
        void onContactsAdded(List<SimpleUser> contacts);

        void onContactsUpdated(List<SimpleUser> contacts);

        void onContactsDeleted(List<SimpleUser> contacts);
    }
}
