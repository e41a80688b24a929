/*
 * Entity for a file entry. Scalar properties come through EntityBase getters. loadThumbnail
 * fetches the thumbnail path asynchronously, using one token both as the request id and as an
 * in-flight marker. fetchEntries sends a RETRIEVE_LIST request for the child entries and builds a
 * FileEntry for each.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.belrazo.binder.common.UploadCallback;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import org.apache.commons.lang3.StringUtils;

public class FileEntry extends EntityBase {

    /**
     * Set while a thumbnail request is pending or after it succeeded; reset to null on failure so
     * that a later call retries.
     */
    private String thumbnailToken;
    /**
     * One list kept for this object's lifetime; fetchEntries returns this same list, so each new
     * fetch clears what earlier callers hold.
     */
    private List<FileEntry> entries;

    public FileEntry() {
        entries = new ArrayList<>();
    }

    public long getLength() {
        return super.getLongProperty("length");
    }

    public long getModifiedTime() {
        return super.getLongProperty("modified");
    }

    public String getThumbnailPath() {
        return super.getStringProperty("thumbnail_path");
    }

    public int getType() {
        return super.getIntProperty("type");
    }

    public String getName() {
        return super.getStringProperty("name");
    }

    public boolean isFolder() {
        return true;
    }

    public void loadThumbnail(final EntityBase.EntityListener listener) {
        // The first call sets the token and sends the request; later calls do nothing until a
        // failed response clears the token.
        if (StringUtils.isEmpty(thumbnailToken)) {
            thumbnailToken = UUID.randomUUID().toString();
            super.fetchProperty("thumbnail_path", thumbnailToken, new UploadCallback("thumbnail_path", listener) {
                @Override
                public void onResponse(Response response, String requestId) {
                    // The base UploadCallback handles the response before the token is cleared.
                    super.onResponse(response, requestId);
                    if (!response.isSuccess()) {
                        thumbnailToken = null;
                    }
                }
            });
        }
    }

    public List<FileEntry> fetchEntries() {
        // Cleared before sending, so a failed or empty response returns an empty list.
        entries.clear();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setId(id);
        request.setObjectId(objectId);
        request.addParameter("property", "entries");
        // The callback fills entries, which are returned right after this call, so the result
        // holds children only if the callback has run by then.
        client.sendSyncRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        List<ResponseData> files = responseData.getDataList("entries");
                        if (files != null) {
                            for (ResponseData fileData : files) {
                                String id = fileData.getString("id");
                                // Each child takes its id from the response and this entry's
                                // objectId, so its properties are read in the same object scope.
                                FileEntry fileEntry = new FileEntry();
                                fileEntry.setId(id);
                                fileEntry.setObjectId(objectId);
                                entries.add(fileEntry);
                            }
                        }
                    }
                }
            }
        });
        return entries;
    }
}
