/*
 * Keeps the signed-in user's contacts in step with the server through the shared EntitySync base,
 * which is built with the client's user id and the "contacts" name. A full retrieve is turned into
 * SimpleUser objects by parseBoards. Incremental changes are applied to the inherited entities
 * collection by applyBoardChanges, which also sorts each affected contact into the created,
 * updated and deleted collections the caller passes in.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.SimpleUser;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;

final class ContactSync extends EntitySync<SimpleUser> {
    private static final String TAG = "ContactSync";

    ContactSync(ApiClient client) {
        super(client, client.getUserId(), "contacts");
    }

    @Override
    protected void addContactParams(@NonNull Request req) {
        super.addContactParams(req);
        // The base class's parameters go in first, then one extra boolean field is added to the
        // same request.
        req.put("is_initall_contact", Boolean.TRUE);
    }

    @Override
    protected Collection<SimpleUser> parseBoards(@NonNull Collection<ResponseData> array) {
        // Builds a new list and leaves entities untouched; entries with a null or empty id are
        // skipped, so the result can be shorter than the input, and repeated ids yield repeated
        // contacts.
        Collection<SimpleUser> result = new ArrayList<>(array.size());

        for (ResponseData current : array) {
            String contactId = current.getString("id");
            if (TextUtils.isEmpty(contactId)) {
                Log.w(TAG, "parse retrieve response error: empty id.");
                continue;
            }

            SimpleUser contact = new SimpleUser(userId, contactId);
            result.add(contact);
        }

        return result;
    }

    @Override
    protected void applyBoardChanges(@NonNull Collection<ResponseData> array, @NonNull Collection<SimpleUser> created, @NonNull Collection<SimpleUser> updated, @NonNull Collection<SimpleUser> deleted) {
        for (ResponseData current : array) {
            String contactId = current.getString("id");
            if (TextUtils.isEmpty(contactId)) {
                Log.w(TAG, "parse subscribe response error: empty id.");
                continue;
            }

            SimpleUser contact = null;
            // Finds an existing contact by a linear scan of entities, so each change costs time in
            // proportion to the cached count.
            for (SimpleUser c : entities) {
                if (contactId.equals(c.getId())) {
                    contact = c;
                    break;
                }
            }

            String operation = current.getString("operation");
            // ADD and UPDATE are handled alike: for a known id the contact goes to updated, while
            // an UPDATE for an unknown id creates it, adds it to entities and reports it in
            // created.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (contact != null) {
                    updated.add(contact);
                } else {
                    contact = new SimpleUser(userId, contactId);
                    entities.add(contact);
                    created.add(contact);
                }
            } else if ("DELETE".equals(operation) && contact != null) {
                entities.remove(contact);
                deleted.add(contact);
            }
        }

    }
}
