/*
 * Represents a board folder. It reads the folder's properties and lists its files and subfolders
 * through RETRIEVE_LIST requests on the "files" and "folders" properties of this folder's item id.
 * Each list lives in a field that every call clears and refills from the response's "data" id
 * array, so a list handed out earlier is the same object that a later call empties and refills.
 * Child wrappers take this folder's objectId.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

public class BinderFolder extends EntityBase {

    /**
     * Reused across getFiles calls; callers holding the list see it change on the next call.
     */
    private List<BinderFile> files;

    private List<BinderFolder> subFolders;

    public List<BinderFile> getFiles() {
        if (files == null) {
            files = new ArrayList<BinderFile>();
        }
        // Cleared before the request, so a failed or empty response leaves no stale entries.
        files.clear();
        String uuid = UUID.randomUUID().toString();
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(uuid);
        req.setObjectId(objectId);
        req.setItemId(getId());
        req.addParam("property", "files");
        client.sendSyncRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String o) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    // A missing id array adds nothing and leaves the list empty.
                    String[] ids = response.getStringArray("data");
                    if (ids != null) {
                        for (String id : ids) {

                            BinderFile file = new BinderFile();
                            file.setId(id);
                            file.setObjectId(objectId);
                            files.add(file);
                        }
                    }
                }
            }
        });
        return files;
    }

    public List<BinderFolder> getSubFolders() {
        if (subFolders == null) {
            subFolders = new ArrayList<BinderFolder>();
        }
        subFolders.clear();
        String uuid = UUID.randomUUID().toString();
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(uuid);
        req.setObjectId(objectId);
        req.setItemId(getId());
        req.addParam("property", "folders");
        client.sendSyncRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String o) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    String[] ids = response.getStringArray("data");
                    if (ids != null) {
                        for (String id : ids) {
                            BinderFolder folder = new BinderFolder();
                            folder.setId(id);
                            folder.setObjectId(objectId);
                            subFolders.add(folder);
                        }
                    }
                }
            }
        });
        return subFolders;
    }

    public int getFolderType() {
        int type = super.getIntProperty("folder_type");
        return type;
    }

    public boolean isSignFolder() {
        // Comparing from the literal means a null id gives false.
        return "sign_folder".equals(id);
    }

    public long getCreatedTime() {
        long time = super.getLongProperty("created_time");
        return time;
    }

    public String getName() {
        String name = super.getStringProperty("name");
        return name;
    }

    public long getUpdatedTime() {
        long time = super.getLongProperty("updated_time");
        return time;
    }

    public BinderFolder getParent() {
        String obj = super.getStringProperty("parent");
        BinderFolder folder = null;
        if (!StringUtils.isEmpty(obj)) {
            // Unlike getFiles, no parent wrapper is cached; each call builds a new one, or returns
            // null for an empty property.
            folder = new BinderFolder();
            folder.setId(obj);
            folder.setObjectId(objectId);
        }
        return folder;
    }

    public long getSequence() {
        long seq = super.getLongProperty("sequence");
        return seq;
    }
}
