/*
 * Forwards presence changes from a PresenceInteractorImpl to registered listeners, and manages
 * presence templates kept as a JSON array in the session tag "MXPRESENCE_TEMPLATES". Connectivity
 * is tracked in the online flag: it is set from the client's connection state in the constructor
 * and updated by onNetworkStateChanged. While offline, any request for the local user's own status
 * is answered from the fixed selfStatus placeholder instead of the interactor. Template reads
 * parse the tag on each call, and tag add, update and remove events are turned into template-list
 * notifications. release detaches both observers and drops every listener.
 */
package com.belrazo.core;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.BinderSessionInteractor.TagListener;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor.PresenceData;
import com.belrazo.binder.model.interactor.PresenceInteractor.PresenceListener;
import com.belrazo.binder.model.interactor.PresenceInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.TagEntry;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.ApiClient.ConnectionState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code PresenceManager} class may be used to manage the presence status and templates.
 */
public final class PresenceManager {

    private final String selfId;
    private final PresenceInteractor presenceService;
    private final BinderSessionInteractor tagService;

    /**
     * Fixed placeholder built once in the constructor. It is returned or applied for the local
     * user whenever online is false.
     */
    private final PresenceData selfStatus;
    private boolean online;

    private final android.support.v4.util.ArraySet<PresenceStatusListener> statusListeners =
            new android.support.v4.util.ArraySet<PresenceStatusListener>();
    private final android.support.v4.util.ArraySet<BatchPresenceListener> batchListeners =
            new android.support.v4.util.ArraySet<BatchPresenceListener>();
    private final android.support.v4.util.ArraySet<TemplatesListener> templateListeners =
            new android.support.v4.util.ArraySet<TemplatesListener>();

    /**
     * Status listeners receive only the first entry in the batch that matches the local user.
     * Batch listeners always receive the whole batch, including that entry.
     */
    private final PresenceListener presenceObserver = new PresenceListener() {
        @Override
        public void onPresenceChanged(List<PresenceData> batch) {
            for (PresenceData presence : batch) {
                if (presence.userId.equals(selfId)) {
                    Log.d(TAG, "Self presence status updated: " + presence);
                    for (PresenceStatusListener listener : statusListeners) {
                        listener.onStatusChanged(presence);
                    }

                    break;
                }
            }

            for (BatchPresenceListener listener : batchListeners) {
                listener.onBatchPresenceChanged(batch);
            }
        }
    };

    private final TagListener tagObserver = new TagListener() {
        @Override
        public void onTagAdded(TagEntry tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }

            notifyTemplatesListeners(PresenceTemplate.parseTemplates(tag.getValue()));
        }

        @Override
        public void onTagRemoved(TagEntry tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }

            notifyTemplatesListeners(Collections.<PresenceTemplate>emptyList());
        }

        @Override
        public void onTagUpdated(TagEntry tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }

            notifyTemplatesListeners(PresenceTemplate.parseTemplates(tag.getValue()));
        }

        private void notifyTemplatesListeners(List<PresenceTemplate> templates) {
            for (TemplatesListener listener : templateListeners) {
                listener.onTemplatesChanged(templates);
            }
        }
    };

    /**
     * selfId and online are read from orgClient once here. Both observers are registered before
     * the constructor returns.
     */
    PresenceManager(ApiClient orgClient, BinderSessionInteractor tagService) {
        selfId = orgClient.getUserId();
        online = orgClient.getConnectionState() == ConnectionState.CONNECTED;
        selfStatus = new PresenceData(selfId, 300, 0L, 0L, "", false);

        presenceService = new PresenceInteractorImpl(orgClient);
        presenceService.addListener(presenceObserver);

        this.tagService = tagService;
        tagService.addTagListener(tagObserver);
    }

    void release() {
        presenceService.removeListener(presenceObserver);
        presenceService.cleanup();

        tagService.removeTagListener(tagObserver);

        statusListeners.clear();
        batchListeners.clear();
        templateListeners.clear();
    }

    /**
     * Linear scan of the current tags. Returns the first one with the template key, or null when
     * none exists.
     */
    private TagEntry findTemplateTag() {
        for (TagEntry _tag : tagService.getTags()) {
            if ("MXPRESENCE_TEMPLATES".equals(_tag.getKey())) {
                return _tag;
            }
        }

        return null;
    }

    /**
     * Returns a fresh list each call. It is empty when no template tag exists or its value holds
     * no valid entries.
     */
    public List<PresenceTemplate> getTemplates() {
        TagEntry tag = findTemplateTag();
        if (tag != null) {
            return PresenceTemplate.parseTemplates(tag.getValue());
        }

        return new ArrayList<>();
    }

    /**
     * online is updated even when no status listener is registered, so later queryStatus and
     * queryStatuses calls use the new state.
     */
    void onNetworkStateChanged(boolean loggedOn) {
        Log.d(TAG, "onNetworkStateUpdated: " + loggedOn);

        online = loggedOn;
        if (statusListeners.isEmpty()) {
            return;
        }

        // At this point online is already true, so queryStatus goes to the interactor rather than
        // returning the placeholder. Errors are dropped, and listeners then keep whatever status
        // they last received.
        if (loggedOn) {
            queryStatus(
                    new User2(selfId, null),
                    new ResultCallback<PresenceData>() {
                        @Override
                        public void onCompleted(PresenceData result) {
                            for (PresenceStatusListener listener : statusListeners) {
                                listener.onStatusChanged(result);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            // ignore
                        }
                    });
        } else {
            for (PresenceStatusListener listener : statusListeners) {
                listener.onStatusChanged(selfStatus);
            }
        }
    }

    /**
     * user must be non-null, since its id is read unconditionally. With a null callback the
     * request is still sent and its result is simply not delivered.
     */
    public void queryStatus(
            final User2 user, final ResultCallback<PresenceData> callback) {
        final ResultCallback<List<PresenceData>> statusCallback;
        if (callback != null) {
            // The offline shortcut for the local user applies only when there is a callback to
            // answer.
            if (!online && TextUtils.equals(selfId, user.getUserId())) {
                callback.onCompleted(selfStatus);
                return;
            }
            statusCallback = new ResultCallback<List<PresenceData>>() {
                @Override
                public void onCompleted(List<PresenceData> list) {
                    // An empty result list is turned into error code 404. Otherwise only the first
                    // entry is delivered.
                    if (list.isEmpty()) {
                        Log.w(TAG, "User({}) presence status query result empty!", user.getUserId());
                        callback.onError(404, "presence status query result empty");
                    } else {
                        PresenceData result = list.get(0);
                        Log.d(
                                TAG,
                                "User({}) presence status query result: {}",
                                user.getUserId(),
                                result);
                        callback.onCompleted(list.get(0));
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    callback.onError(errCode, errMsg);
                }
            };
        } else {
            statusCallback = null;
        }

        presenceService.getPresences(Collections.singletonList(user.getUserId()), statusCallback);
    }

    /**
     * users must be non-null, because it is iterated even though the log line tolerates null. Null
     * users and users with empty ids are skipped. Users sharing an id collapse to the last one, so
     * only that object has its status set.
     */
    public <T extends User2> void queryStatuses(
            List<T> users, final ResultCallback<Void> callback) {
        Log.d(TAG, "query, users size = {}", users != null ? users.size() : 0);

        final Map<String, T> usersById = new HashMap<String, T>();
        for (T user : users) {
            if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                usersById.put(user.getUserId(), user);
            }
        }

        presenceService.getPresences(
                usersById.keySet(),
                new ResultCallback<List<PresenceData>>() {
                    @Override
                    public void onCompleted(List<PresenceData> list) {
                        // Results for ids that were not requested are ignored. Requested users
                        // with no result keep their previous status.
                        for (PresenceData presence : list) {
                            User2 user = usersById.get(presence.userId);
                            if (user != null) {
                                // Offline, the local user gets the placeholder status even when
                                // the interactor returned a different one.
                                if (!online
                                        && TextUtils.equals(selfId, user.getUserId())) {
                                    user.setPresenceStatus(selfStatus.status);
                                } else {
                                    user.setPresenceStatus(presence.status);
                                }
                            }
                        }

                        usersById.clear();

                        if (callback != null) {
                            // Success carries no value; the statuses are written into the passed
                            // user objects.
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (callback != null) {
                            callback.onError(errCode, errMsg);
                        }
                    }
                });
    }

    public void addTemplatesListener(TemplatesListener listener) {
        templateListeners.add(listener);
    }

    public void addBatchListener(BatchPresenceListener listener) {
        batchListeners.add(listener);
    }

    public void addStatusListener(PresenceStatusListener listener) {
        statusListeners.add(listener);
    }

    public void refreshStatuses(ResultCallback<Void> callback) {
        // Uses the same scheduling call as fetchPage, but with fixed arguments.
        presenceService.scheduleStatus(0L, 0L, -1, "", callback);
    }

    public void fetchPage(
            long minTs, long maxTs, int limit, String pagingKey, ResultCallback<Void> callback) {
        presenceService.scheduleStatus(minTs, maxTs, limit, pagingKey, callback);
    }

    public void removeTemplatesListener(TemplatesListener listener) {
        templateListeners.remove(listener);
    }

    public void removeBatchListener(BatchPresenceListener listener) {
        batchListeners.remove(listener);
    }

    public void removeStatusListener(PresenceStatusListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * Templates are serialized before the tag lookup result is used. An existing tag is updated in
     * place with the new JSON.
     */
    public void saveTemplates(List<PresenceTemplate> templates, ResultCallback<Void> callback) {
        TagEntry tag = findTemplateTag();
        String data = PresenceTemplate.serializeTemplates(templates);
        if (tag != null) {
            tagService.updateTag(tag, data, callback);
        } else {
            tagService.deleteNote("MXPRESENCE_TEMPLATES", data, callback);
        }
    }

    public void setPresence(int status, String title, String description, ResultCallback<Void> callback) {
        presenceService.setPresence(status, title, description, callback);
    }

    public interface PresenceStatusListener {
        void onStatusChanged(PresenceData presence);
    }

    public interface BatchPresenceListener {
        void onBatchPresenceChanged(Collection<PresenceData> presences);
    }

    public interface TemplatesListener {
        void onTemplatesChanged(List<PresenceTemplate> templates);
    }

    public static final class PresenceTemplate {
        public final int status;
        public final String title;
        public final String description;

        public PresenceTemplate(int status, String title, String description) {
            this.status = status;
            this.title = title;
            this.description = description;
        }

        /**
         * Entries lacking "status" or "title" are skipped, and a missing description becomes ""
         * via optString. A JSONException, from malformed text or a non-numeric status, stops
         * parsing and returns the templates read before it.
         */
        private static List<PresenceTemplate> parseTemplates(String data) {
            List<PresenceTemplate> templates = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(data);
                for (int i=0; i < array.length(); ++i) {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj.has("status") && obj.has("title")) {
                        templates.add(new PresenceTemplate(
                                obj.getInt("status"), obj.getString("title"), obj.optString("description")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return templates;
        }

        /**
         * Null or empty descriptions are left out of the JSON. For example, (1, "Away", "")
         * becomes {"status":1,"title":"Away"}, and parseTemplates reads it back with description
         * "".
         */
        private static String serializeTemplates(List<PresenceTemplate> templates) {
            JSONArray array = new JSONArray();
            try {
                for (PresenceTemplate template : templates) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", template.status);
                    obj.put("title", template.title);
                    if (!TextUtils.isEmpty(template.description)) {
                        obj.put("description", template.description);
                    }
                    array.put(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return array.toString();
        }

        /**
         * @return True if the template has status 400.
         */
        public boolean isInvalid() {
            return status == 400;
        }
    }

    private static final String TAG = "PresenceManager";
}
