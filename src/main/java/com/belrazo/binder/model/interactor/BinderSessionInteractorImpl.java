package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in user's session: the user object in the store (item ""), its tags, its signature and
 * initials, and the load state. Loading subscribes to the user's tag list; the first answer completes
 * the load and later pushes reach the tag listeners. The client is read on each call, since
 * SessionManager, which extends this class, exists before the client does.
 */
public class BinderSessionInteractorImpl implements BinderSessionInteractor {
    private static final String TAG = "BinderSessionInteractorImpl";

    private final List<BinderEventListener> binderListeners = new CopyOnWriteArrayList<>();
    private final List<TagListener> tagListeners = new CopyOnWriteArrayList<>();
    /** The user's tags by item id, in list order. */
    private final Map<String, TagEntry> tags = Collections.synchronizedMap(new LinkedHashMap<String, TagEntry>());
    private LoadState loadState = LoadState.LOADING;
    private UpgradeState upgradeState = UpgradeState.NONE;
    private String tagsRequestId;
    private OrgMember currentUser;

    private static ApiClient client() {
        return SessionManager.getApiClient();
    }

    /**
     * The signed-in user's id; "" before the client exists or while no one is signed in.
     */
    private static String userId() {
        ApiClient client = client();
        String userId = client == null ? null : client.getUserId();
        return userId == null ? "" : userId;
    }

    private static Request newRequest(String type) {
        Request request = new Request(type);
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userId());
        return request;
    }

    private static ApiClient.ResponseCallback completion(final ResultCallback<Void> callback) {
        return new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        };
    }

    /**
     * True when the user has stored initials.
     */
    @Override
    public boolean isLoaded() {
        return getCurrentUser().hasInitials();
    }

    @Override
    public LoadState getUserLoadState() {
        return loadState;
    }

    @Override
    public UpgradeState getUpgradeState() {
        return upgradeState;
    }

    /**
     * The core is upgrading the user's data, or is done with it: the upgrade state follows, and the
     * listeners hear onUpgradeStarted / onUpgradeFinished.
     */
    public void setUpgrading(boolean upgrading) {
        if (upgrading == (upgradeState == UpgradeState.UPGRADING)) {
            return;
        }
        Log.d(TAG, "setUpgrading: {}", upgrading);
        upgradeState = upgrading ? UpgradeState.UPGRADING : UpgradeState.UPGRADE_COMPLETED;
        for (BinderEventListener l : binderListeners) {
            if (upgrading) {
                l.onUpgradeStarted();
            } else {
                l.onUpgradeFinished();
            }
        }
    }

    /**
     * The org of the signed-in user, null when no one is signed in.
     */
    @Override
    public String getOrgId() {
        String userId = userId();
        return TextUtils.isEmpty(userId) ? null : client().getStringValue(userId, "", "org_id");
    }

    /**
     * The org's branding settings (a JSON text in the store), empty when it has none.
     */
    @Override
    public JSONObject toJson() {
        String orgId = getOrgId();
        String settings = TextUtils.isEmpty(orgId) ? null : client().getStringValue(orgId, "", "branding_settings");
        if (!TextUtils.isEmpty(settings)) {
            try {
                return new JSONObject(settings);
            } catch (JSONException e) {
                Log.w(TAG, "toJson: bad branding settings {}", settings);
            }
        }
        return new JSONObject();
    }

    /**
     * Drops the user's data when the user signs out; listeners stay registered.
     */
    @Override
    public void release() {
        if (tagsRequestId != null && client() != null) {
            client().unregisterLongRequest(tagsRequestId);
        }
        tagsRequestId = null;
        tags.clear();
        currentUser = null;
        loadState = LoadState.LOADING;
    }

    @Override
    public boolean hasSignature() {
        return getCurrentUser().hasSignature();
    }

    /**
     * The path of the user's signature image.
     */
    @Override
    public String getUrl() {
        return getCurrentUser().getSignature();
    }

    /**
     * Loads the user who just came online: subscribes to the user's tags; the first answer
     * completes the load.
     */
    @Override
    public void notifyOnline(final ResultCallback<Void> callback) {
        if (tagsRequestId != null) {
            client().unregisterLongRequest(tagsRequestId);
        }
        loadState = LoadState.LOADING;
        for (BinderEventListener l : binderListeners) {
            l.onLoadStarted();
        }
        Request request = newRequest("RETRIEVE_LIST");
        tagsRequestId = request.getRequestId();
        request.addDataItem("property", "tags");
        client().registerSubscribeListener(tagsRequestId, new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                onTagsLoaded(response, callback);
            }

            @Override
            public void onResponse(Response response, String requestId) {
                onTagsChanged(response);
            }
        });
        Log.d(TAG, "notifyOnline: user={}", request);
        client().sendLongRequest(request);
    }

    private void onTagsLoaded(Response response, ResultCallback<Void> callback) {
        if (!response.isSuccess()) {
            for (BinderEventListener l : binderListeners) {
                l.onErrorReported();
            }
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
            return;
        }
        tags.clear();
        ResponseData data = response.getData();
        if (data != null && data.getDataList("tags") != null) {
            for (ResponseData row : data.getDataList("tags")) {
                tags.put(row.getString("id"), newTag(row.getString("id")));
            }
        }
        loadState = LoadState.LOAD_COMPLETE;
        for (BinderEventListener l : binderListeners) {
            l.onLoadFinished();
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    private TagEntry newTag(String id) {
        TagEntry tag = new TagEntry();
        tag.setObjectId(userId());
        tag.setId(id);
        return tag;
    }

    /**
     * Applies pushed ADD/UPDATE/DELETE rows of the tag list, between onSyncStarted and onSyncFinished.
     */
    private void onTagsChanged(Response response) {
        ResponseData data = response.getData();
        if (!response.isSuccess() || data == null || data.getDataList("tags") == null) {
            return;
        }
        for (BinderEventListener l : binderListeners) {
            l.onSyncStarted();
        }
        for (ResponseData row : data.getDataList("tags")) {
            String id = row.getString("id");
            String operation = row.getString("operation");
            if ("DELETE".equals(operation)) {
                TagEntry tag = tags.remove(id);
                for (TagListener l : tag == null ? new ArrayList<TagListener>() : tagListeners) {
                    l.onTagRemoved(tag);
                }
            } else if ("ADD".equals(operation) || !tags.containsKey(id)) {
                TagEntry tag = newTag(id);
                tags.put(id, tag);
                for (TagListener l : tagListeners) {
                    l.onTagAdded(tag);
                }
            } else {
                for (TagListener l : tagListeners) {
                    l.onTagUpdated(tags.get(id));
                }
            }
        }
        for (BinderEventListener l : binderListeners) {
            l.onUpdated();
            l.onSyncFinished();
        }
    }

    /**
     * The user's own data changed (a save of the user object): the listeners hear the same
     * onSyncStarted / onSyncFinished pair as for a change of the tags.
     */
    public void notifyUserChanged() {
        for (BinderEventListener l : binderListeners) {
            l.onSyncStarted();
        }
        for (BinderEventListener l : binderListeners) {
            l.onUpdated();
            l.onSyncFinished();
        }
    }

    @Override
    public void addBinderListener(BinderEventListener listener) {
        if (listener != null && !binderListeners.contains(listener)) {
            binderListeners.add(listener);
        }
    }

    @Override
    public void removeBinderListener(BinderEventListener listener) {
        binderListeners.remove(listener);
    }

    /**
     * Downloads the user's initials; the listener gets the local path, or onIntChanged on failure.
     */
    @Override
    public void setStatus(EntityBase.EntityListener listener) {
        downloadProperty("initials", listener);
    }

    /**
     * Downloads the user's signature, as setStatus does the initials.
     */
    @Override
    public void removeStatus(EntityBase.EntityListener listener) {
        downloadProperty("signature", listener);
    }

    private void downloadProperty(final String name, final EntityBase.EntityListener listener) {
        Request request = newRequest("RETRIEVE_PROPERTY");
        List<String> properties = new ArrayList<>();
        properties.add(name);
        request.addDataItem("properties", properties);
        client().sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (listener == null) {
                    return;
                }
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    listener.onStringChanged(requestId, data == null ? null : data.getString(name));
                } else {
                    listener.onIntChanged(requestId, response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Deletes the user's initials.
     */
    @Override
    public void save(ResultCallback<Void> callback) {
        Request request = newRequest("DELETE_USER_SIGNATURE");
        request.addDataItem("type", "initials");
        client().sendRequest(request, completion(callback));
    }

    /**
     * The signed-in user (the user object, item ""); its ids are empty when no one is signed in.
     */
    @Override
    public OrgMember getSettings() {
        String userId = userId();
        OrgMember user = currentUser;
        if (user == null || !TextUtils.equals(user.getObjectId(), userId)) {
            user = new OrgMember();
            user.setObjectId(userId);
            user.setId("");
            currentUser = user;
        }
        return user;
    }

    @Override
    public OrgMember getCurrentUser() {
        return getSettings();
    }

    /**
     * Gets the user's QR token (for the profile QR code), creating it when the user has none.
     */
    @Override
    public void fetchThumbnail(final ResultCallback<String> callback) {
        client().sendRequest(newRequest("CREATE_QR_TOKEN"), new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccess() && response.getData() != null) {
                    callback.onCompleted(response.getData().getString("qr_token"));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public List<TagEntry> getTags() {
        synchronized (tags) {
            return new ArrayList<>(tags.values());
        }
    }

    /**
     * Resolves a resource name of the user object into a local path.
     */
    @Override
    public void requestToken(String resourceName, final ResultCallback<String> callback) {
        Request request = newRequest("GET_RESOURCE_PATH");
        request.addDataItem("resource_name", resourceName);
        client().sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (callback == null) {
                    return;
                }
                ResponseData data = response.getData();
                ResponseData properties = data == null ? null : data.getObject("properties");
                if (response.isSuccess()) {
                    callback.onCompleted(properties == null ? null : properties.getString("resource_path"));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Adds a tag (key, value) to the user.
     */
    @Override
    public void deleteNote(String key, String value, ResultCallback<Void> callback) {
        Request request = newRequest("CREATE_USER_TAG");
        request.addDataItem("key", key);
        request.addDataItem("value", value);
        client().sendRequest(request, completion(callback));
    }

    /**
     * Stores the initials image at path as the user's initials.
     */
    @Override
    public void updateNote(String path, String text, ResultCallback<Void> callback) {
        uploadSignature("initials", path, callback);
    }

    private void uploadSignature(String type, String path, ResultCallback<Void> callback) {
        Request request = newRequest("UPLOAD_USER_SIGNATURE");
        request.addDataItem("type", type);
        request.addDataItem("path", path);
        client().sendRequest(request, completion(callback));
    }

    /**
     * Stores the image at path as the user's signature.
     */
    @Override
    public void deleteTag(String path, ResultCallback<Void> callback) {
        uploadSignature("signature", path, callback);
    }

    /**
     * Deletes the user's signature.
     */
    @Override
    public void deleteSelf(ResultCallback<Void> callback) {
        Request request = newRequest("DELETE_USER_SIGNATURE");
        request.addDataItem("type", "signature");
        client().sendRequest(request, completion(callback));
    }

    @Override
    public void updateTag(TagEntry tag, String value, ResultCallback<Void> callback) {
        Request request = newRequest("UPDATE_USER_TAG");
        request.setItemId(tag.getId());
        request.addDataItem("value", value);
        client().sendRequest(request, completion(callback));
    }

    @Override
    public void addTagListener(TagListener listener) {
        if (listener != null && !tagListeners.contains(listener)) {
            tagListeners.add(listener);
        }
    }

    @Override
    public void removeTagListener(TagListener listener) {
        tagListeners.remove(listener);
    }
}
