/*
 * Tracks two server-side lists that belong to one WorkflowTask through ApiClient subscriptions:
 * its steps and its transaction references. loadInvitees only stores the task and the listener, so
 * it has to come before refresh or loadNotifications, because both of those read binder when they
 * build the request. Each subscription is keyed by a random request id kept in a field, and the id
 * is unsubscribed before it is replaced and again in cleanup. Pushed ADD, UPDATE and DELETE
 * entries are sorted into three lists and reported to the listener. Reference objects are cached
 * by id so that the initial retrieval and later updates share the same instances.
 */
package com.belrazo.binder.model.interactor;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.entity.WorkflowTask.TaskStep;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.ApiClient.SubscribeListener;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.Response.ResponseStatus;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ReferenceInteractor implements BoardInteractor4 {
    private static final String TAG = "ReferenceInteractor";
    /**
     * Taken from SessionManager once, when the object is constructed.
     */
    private final ApiClient client;

    private WorkflowTask binder;
    private BoardInteractor4.Listener listener;

    /**
     * Serves both as the request id sent to the server and as the key the subscription is
     * registered and unsubscribed under; null or empty means nothing is subscribed.
     */
    private String stepsRequestId;
    private String referencesRequestId;

    /**
     * Shared by onReferencesRetrieved and onReferencesUpdated, so an id seen in the initial list
     * keeps the same ReferencingFile when it is later updated or deleted; only a DELETE entry
     * removes it.
     */
    private Map<String, ReferencingFile> referencesById = new HashMap();

    public ReferenceInteractor() {
        this.client = SessionManager.getApiClient();
    }

    /**
     * Ignores any response that is not SUCCESS. Each entry becomes a fresh TaskStep keyed by the
     * task's object id and the entry id, with nothing cached, and an entry whose operation is not
     * ADD, UPDATE or DELETE is dropped. Updated steps go to onInviteesLoaded.
     */
    private void onFoldersUpdated(Response resp) {
        if (resp == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }
        ResponseStatus status = resp.getStatus();
        if (status == ResponseStatus.SUCCESS) {
            List<TaskStep> items2Updated = new ArrayList();
            List<TaskStep> items2Added = new ArrayList();
            List<TaskStep> items2Deleted = new ArrayList();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> folders = data.getDataList("steps");
                if (folders != null) {
                    for (ResponseData folderData : folders) {
                        String folderId = folderData.getString("id");
                        TaskStep folder = new TaskStep(this.binder.getObjectId(), folderId);
                        String operation = folderData.getString("operation");
                        if ("ADD".equals(operation)) {
                            items2Added.add(folder);
                        } else if ("UPDATE".equals(operation)) {
                            items2Updated.add(folder);
                        } else if ("DELETE".equals(operation)) {
                            items2Deleted.add(folder);
                        }
                    }
                }
            }
            // The three calls happen in this order, added then updated then removed, and only for
            // non-empty lists.
            if (this.listener != null) {
                if (!items2Added.isEmpty()) {
                    this.listener.onInviteesAdded(items2Added);
                }
                if (!items2Updated.isEmpty()) {
                    this.listener.onInviteesLoaded(items2Updated);
                }
                if (!items2Deleted.isEmpty()) {
                    this.listener.onInviteesRemoved(items2Deleted);
                }
            }
        }
    }

    /**
     * Called with the first result of loadNotifications. A null response returns without calling
     * the callback at all, while any other non-SUCCESS status goes to onError.
     */
    private void onReferencesRetrieved(Response resp, final ResultCallback<List<ReferencingFile>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }
        ResponseStatus status = resp.getStatus();
        if (status == ResponseStatus.SUCCESS) {
            List<ReferencingFile> references = new ArrayList();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> transactionReferences = data.getDataList("transaction_references");
                if (transactionReferences != null) {
                    for (ResponseData referenceData : transactionReferences) {
                        String id = referenceData.getString("id");
                        // Every id is cached, including ids that are then filtered out below, so a
                        // later UPDATE for that id still finds its object.
                        ReferencingFile referencingFile = this.referencesById.get(id);
                        if (referencingFile == null) {
                            referencingFile = new ReferencingFile();
                            referencingFile.setId(id);
                            referencingFile.setObjectId(this.binder.getObjectId());
                            this.referencesById.put(id, referencingFile);
                        }
                        List<EntityBase> retrievedReferences = referencingFile.retrieveReferences();
                        // A file is returned only if retrieveReferences yields at least one
                        // entity.
                        if (!(retrievedReferences == null || retrievedReferences.isEmpty())) {
                            references.add(referencingFile);
                        }
                    }
                }
            }
            // Orders by ascending sequence, so sequences 5, 2 and 9 come back as 2, 5, 9.
            Collections.sort(references, new Comparator<ReferencingFile>() {
                public int compare(ReferencingFile lhs, ReferencingFile rhs) {
                    return Long.compare(lhs.getSequence(), rhs.getSequence());
                }
            });
            if (callback != null) {
                callback.onCompleted(references);
                return;
            }
            return;
        }
        if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Handles pushes on the references subscription. ADD reuses a cached object or creates and
     * caches one. UPDATE reports an id only if it is already cached. DELETE removes the id from
     * the cache, so a second DELETE for the same id is not reported.
     */
    private void onReferencesUpdated(Response resp) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }
        ResponseStatus status = resp.getStatus();
        if (status == ResponseStatus.SUCCESS) {
            List<ReferencingFile> items2Added = new ArrayList();
            List<ReferencingFile> items2Updated = new ArrayList();
            List<ReferencingFile> items2Deleted = new ArrayList();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> transactionReferences = data.getDataList("transaction_references");
                if (transactionReferences != null) {
                    for (ResponseData referenceData : transactionReferences) {
                        ReferencingFile referencingFile;
                        String id = referenceData.getString("id");
                        String operation = referenceData.getString("operation");
                        if ("ADD".equals(operation)) {
                            referencingFile = this.referencesById.get(id);
                            if (referencingFile == null) {
                                referencingFile = new ReferencingFile();
                                referencingFile.setId(id);
                                referencingFile.setObjectId(this.binder.getObjectId());
                                this.referencesById.put(id, referencingFile);
                            }
                            items2Added.add(referencingFile);
                        } else if ("UPDATE".equals(operation)) {
                            referencingFile = this.referencesById.get(id);
                            if (referencingFile != null) {
                                items2Updated.add(referencingFile);
                            }
                        } else if ("DELETE".equals(operation)) {
                            referencingFile = this.referencesById.remove(id);
                            if (referencingFile != null) {
                                items2Deleted.add(referencingFile);
                            }
                        }
                    }
                }
            }
            if (this.listener != null) {
                if (!items2Added.isEmpty()) {
                    this.listener.onItemsAdded2(items2Added);
                }
                if (!items2Updated.isEmpty()) {
                    this.listener.onItemsLoaded2(items2Updated);
                }
                if (!items2Deleted.isEmpty()) {
                    this.listener.onItemsDeleted(items2Deleted);
                }
            }
        }
    }

    /**
     * Clears the id after unsubscribing, so a later cleanup does not unsubscribe it again.
     */
    private void unsubscribeReferences() {
        if (!StringUtils.isEmpty(this.referencesRequestId)) {
            this.client.unsubscribe(this.referencesRequestId);
            this.referencesRequestId = null;
        }
    }

    /**
     * Sends nothing; it only supplies the task and the listener that later calls use.
     */
    @Override
    public void loadInvitees(WorkflowTask binder, BoardInteractor4.Listener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public void refresh() {
        // Drops the previous steps subscription before its id is overwritten, so repeated
        // refreshes leave a single live subscription.
        if (!StringUtils.isEmpty(this.stepsRequestId)) {
            this.client.unsubscribe(this.stepsRequestId);
        }
        // Every call makes a new request id. onExecute is empty, so the initial list is never
        // delivered; only pushed updates reach the listener.
        this.stepsRequestId = UUID.randomUUID().toString();
        this.client.subscribe(this.stepsRequestId, new SubscribeListener() {
            @Override
            public void onExecute(Response resp, String id) {
            }

            @Override
            public void onUpdate(Response resp, String sub_id) {
                ReferenceInteractor.this.onFoldersUpdated(resp);
            }

            // Routes plain responses to the same handler as pushed updates.
            public void onResponse(Response resp, String sub_id) {
                onUpdate(resp, sub_id);
            }
        });
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(this.stepsRequestId);
        // Requires loadInvitees to have run first, since binder is dereferenced here.
        req.setItemId(this.binder.getId());
        req.setObjectId(this.binder.getObjectId());
        req.put("property", "steps");
        this.client.sendLongRequest(req);
    }

    /**
     * Replaces any previous references subscription. The initial list goes to callback, and later
     * pushes go to the listener through onReferencesUpdated.
     */
    @Override
    public void loadNotifications(final ResultCallback<List<ReferencingFile>> callback) {
        unsubscribeReferences();
        Request req = new Request("RETRIEVE_LIST");
        this.referencesRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request carrying that id is sent.
        this.client.subscribe(this.referencesRequestId, new SubscribeListener() {
            @Override
            public void onExecute(Response resp, String id) {
                ReferenceInteractor.this.onReferencesRetrieved(resp, callback);
            }

            @Override
            public void onUpdate(Response resp, String sub_id) {
                ReferenceInteractor.this.onReferencesUpdated(resp);
            }

            public void onResponse(Response resp, String sub_id) {
                onUpdate(resp, sub_id);
            }
        });
        req.setRequestId(this.referencesRequestId);
        req.setObjectId(this.binder.getObjectId());
        req.setItemId(this.binder.getId());
        // Marks the request as a subscription, so changes after the initial list arrive through
        // onUpdate.
        req.setSubscribe(true);
        req.put("property", "transaction_references");
        Log.d(TAG, "subscribeReferences(), req={}", req);
        this.client.sendLongRequest(req);
    }

    /**
     * Unsubscribes both lists and nulls their ids, so a second call does nothing. referencesById
     * and listener are left as they are.
     */
    @Override
    public void cleanup() {
        if (!StringUtils.isEmpty(this.stepsRequestId)) {
            this.client.unsubscribe(this.stepsRequestId);
            this.stepsRequestId = null;
        }
        if (!StringUtils.isEmpty(this.referencesRequestId)) {
            this.client.unsubscribe(this.referencesRequestId);
            this.referencesRequestId = null;
        }
    }
}
