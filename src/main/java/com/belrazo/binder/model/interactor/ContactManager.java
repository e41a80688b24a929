/*
 * Keeps an in-memory cache of the signed-in user's contacts. A subscribed RETRIEVE_LIST request
 * fills it, and later ADD, UPDATE and DELETE notifications keep it current and are forwarded to a
 * ContactListener in batches. setup must run first, because loadContacts and addContact use the
 * client stored there. loadContacts replaces any earlier subscription, whose id stays in
 * pendingRequestId until cleanup or the next load unregisters it.
 */
package com.belrazo.binder.model.interactor;

import android.telephony.PhoneNumberUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.SimpleUser;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ContactManager implements ContactInteractor {

    private static final String TAG = "ContactManager";

    // Changed on the client's thread and read by lookups under its own lock.
    private final Map<String, SimpleUser> contactsById = Collections.synchronizedMap(new HashMap<String, SimpleUser>());

    /**
     * Set only by setup; loadContacts throws IllegalStateException while it is null.
     */
    private ApiClient sdk;

    /**
     * Id of the live contacts subscription, used both as the request id and as the key its
     * listener is registered under; null when none is active.
     */
    private String pendingRequestId;

    /**
     * May be null, in which case pushes still change the cache but nobody is told.
     */
    private ContactListener listener;

    @Override
    public void loadContacts(final ResultCallback<Collection<SimpleUser>> callback) {
        if (sdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Drops any previous subscription first, so this class leaves at most one contacts
        // listener registered even if loadContacts is called twice.
        cancelPendingRequest();

        Request request = new Request("RETRIEVE_LIST");
        pendingRequestId = UUID.randomUUID().toString();
        // onExecute feeds the initial reply and the caller's callback to handleListResponse, while
        // onNotify treats later messages as incremental changes.
        sdk.registerSubscribeListener(pendingRequestId, new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String errorMessage) {
                handleListResponse(response, callback);
            }


            @Override
            public void onNotify(Response response, String errorMessage) {
                handleContactsUpdate(response);
            }

            // Not marked as an override; a call to it is handled exactly like a notification.
            public void onResponse(Response response, String errorMessage) {
                onNotify(response, errorMessage);
            }
        });

        request.setRequestId(pendingRequestId);
        request.setObjectId(sdk.getUserId());
        request.addParam("property", "contacts");
        request.addDataItem("is_initall_contact", Boolean.TRUE);
        request.setSubscribe(true);

        sdk.subscribe(request);
    }

    /**
     * Merges the full list into the cache: unseen ids get a new SimpleUser owned by the current
     * user, known ids keep their object, and ids missing from the reply are not removed. For
     * example, a cache holding A and B and a reply listing B and C ends with A, B and C. The
     * callback gets the map's live values view, not a copy, so a caller iterating it should hold
     * the map's lock.
     */
    private void handleListResponse(Response response, ResultCallback<Collection<SimpleUser>> callback) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getContent();
            // A user with no contacts gets no contacts list.
            List<ResponseData> contactsList = data == null ? null : data.getDataList("contacts");
            if (contactsList != null) {
                for(ResponseData json : contactsList) {
                    String id = json.getStringValue("id");
                    SimpleUser contact = contactsById.get(id);
                    if (contact == null) {
                        contact = new SimpleUser(sdk.getUserId(), id);
                        contactsById.put(id, contact);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(contactsById.values());
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Applies one pushed batch: ADD creates or reuses the entry, UPDATE reports only cached ids,
     * DELETE removes and reports only ids that were present, and other operations are ignored.
     * Each list is created lazily, so each listener method fires at most once per push, never with
     * an empty list, and in the order added, updated, deleted.
     */
    private void handleContactsUpdate(Response response) {
        if (response == null) {
            Log.w(TAG, "handleContactsUpdated(), no response content!!");
            return;
        }

        if (response.isSuccess()) {
            ResponseData data = response.getContent();
            List<ResponseData> contactsList = data.getDataList("contacts");
            if (contactsList != null) {
                List<SimpleUser> added = null;
                List<SimpleUser> updated = null;
                List<SimpleUser> deleted = null;
                for (ResponseData json : contactsList) {
                    String id = json.getStringValue("id");
                    String operation = json.getStringValue("operation");
                    if ("ADD".equals(operation)) {
                        SimpleUser contact = contactsById.get(id);
                        if (contact == null) {
                            contact = new SimpleUser();
                            contact.setId(id);
                            contact.setObjectId(sdk.getUserId());
                            contactsById.put(id, contact);
                        }

                        if (added == null) {
                            added = new ArrayList<>();
                        }
                        added.add(contact);
                    } else if ("UPDATE".equals(operation)) {
                        // Nothing from the pushed item is copied onto the cached contact; the
                        // existing object is reported as is.
                        SimpleUser contact = contactsById.get(id);
                        if (contact != null) {
                            if (updated == null) {
                                updated = new ArrayList<>();
                            }
                            updated.add(contact);
                        }
                    } else if ("DELETE".equals(operation)) {
                        // remove returns the old entry, so an unknown id yields null and stays out
                        // of the deleted list.
                        SimpleUser contact = contactsById.remove(id);
                        if (contact != null) {
                            if (deleted == null) {
                                deleted = new ArrayList<>();
                            }
                            deleted.add(contact);
                        }
                    }
                }

                if (listener != null) {
                    if (added != null && !added.isEmpty()) {
                        listener.onContactsAdded(added);
                    }

                    if (updated != null && !updated.isEmpty()) {
                        listener.onContactsUpdated(updated);
                    }

                    if (deleted != null && !deleted.isEmpty()) {
                        listener.onContactsDeleted(deleted);
                    }
                }
            }
        }
    }

    /**
     * Returns null for an empty id and the session's current user for the signed-in user's own id.
     * Otherwise it scans entries by getUserId rather than the map key, so the search is linear and
     * returns the first match in hash order.
     */
    @Override
    public User2 findContact(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return null;
        }

        if (StringUtils.equals(sdk.getUserId(), userId)) {
            return SessionManager.getInstance().getCurrentUser();
        }

        User2 contact = null;
        // Iterating a synchronized map's values view requires holding the map's lock, since its
        // per-call locking does not cover iteration.
        synchronized (contactsById) {
            for (SimpleUser u : contactsById.values()) {
                if (StringUtils.equals(u.getUserId(), userId)) {
                    contact = u;
                    break;
                }
            }
        }
        return contact;
    }

    /**
     * Checks the signed-in user's three numbers before the cache, so a number shared with a
     * contact resolves to the current user. PhoneNumberUtils.compare ignores formatting, so
     * differently written forms of one number can match. The method holds this object's lock and
     * then the map's, so phone lookups run one at a time.
     */
    @Override
    public synchronized User2 findContactByPhone(String phoneNumber) {
        if (StringUtils.isEmpty(phoneNumber)) {
            return null;
        }

        // check myself first
        User2 myContact = SessionManager.getInstance().getCurrentUser();
        if (myContact != null && (PhoneNumberUtils.compare(phoneNumber, myContact.getPhoneNumber())
                || PhoneNumberUtils.compare(phoneNumber, myContact.getWorkPhoneNumber())
                || PhoneNumberUtils.compare(phoneNumber, myContact.getExtensionPhoneNumber())
        )) {
            return myContact;
        }

        // find contact
        User2 contact = null;
        synchronized (contactsById) {
            if (contactsById != null) {
                // HashMap order is not defined, so when two contacts share a number either one may
                // be returned.
                for (SimpleUser u : contactsById.values()) {
                    if (PhoneNumberUtils.compare(phoneNumber, u.getPhoneNumber()) ||
                            PhoneNumberUtils.compare(phoneNumber, u.getWorkPhoneNumber()) ||
                            PhoneNumberUtils.compare(phoneNumber, u.getExtensionPhoneNumber())) {
                        contact = u;
                        break;
                    }
                }
            }
        }
        return contact;
    }

    /**
     * Add a contact with the user_id.
     *
     * @param userId the user id
     */
    @Override
    public void addContact(String userId, ResultCallback<SimpleUser> callback) {
        if (StringUtils.isEmpty(userId)) {
            Log.w(TAG, "addContactWithUserId(), <userId> cannot be empty!");
            return;
        }

        Request request = new Request("ADD_CONTACT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.addParam("contact_user_id", userId);

        Log.d(TAG, "addContactWithUserId(), request={}", request);

        sdk.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String errorMessage) {
            }
        });
    }

    /**
     * Only stores the client and listener; it neither cancels an active subscription nor loads
     * anything, so loadContacts must follow to fill the cache.
     */
    @Override
    public void setup(ApiClient sdk, ContactListener listener) {
        this.sdk = sdk;
        this.listener = listener;

    }

    /**
     * Ends the subscription but keeps the cache, client and listener, so a later loadContacts can
     * subscribe again.
     */
    @Override
    public void cleanup() {
        cancelPendingRequest();
    }

    /**
     * Clearing the id after unregistering makes repeat calls no-ops.
     */
    private void cancelPendingRequest() {
        if (!StringUtils.isEmpty(pendingRequestId)) {
            sdk.unregisterLongRequest(pendingRequestId);
            pendingRequestId = null;
        }
    }
}
