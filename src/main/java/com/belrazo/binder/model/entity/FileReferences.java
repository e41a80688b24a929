/*
 * Entity that lists the files and pages a reference points to. getReferenceFiles sends a
 * RETRIEVE_LIST request for reference_files. It builds a BinderFile or a Page for each returned
 * item according to its type. Each item gets this entity's objectId. The two deleted flags are
 * plain boolean property reads.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

public class FileReferences extends EntityBase {

    /**
     * Created on first use and reused, so every call returns the same list instance.
     */
    private List<EntityBase> referenceFiles;

    public boolean isDeleted(){
        return super.getBooleanProperty("is_deleted");
    }

    public boolean isOriginalFileDeleted(){
        return super.getBooleanProperty("is_original_file_deleted");
    }

    public List<EntityBase> getReferenceFiles() {
        if (referenceFiles == null) {
            referenceFiles = new ArrayList<EntityBase>();
        }

        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.setId(id);
        request.addParameter("property", "reference_files");
        // The callback fills referenceFiles, which is returned right after this call.
        client.sendSyncRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    // Cleared only on success, so a failed request leaves the previous call's
                    // items in place.
                    referenceFiles.clear();
                    ResponseData responseData = response.getData();
                    if (responseData != null) {
                        List<ResponseData> files = responseData.getDataList("reference_files");
                        if (files != null) {
                            for (ResponseData fileData : files) {
                                // This local id shadows the entity's own id field; only objectId
                                // is taken from this entity.
                                String id = fileData.getString("id");
                                String type = fileData.getString("type");

                                // The type picks the class; any other or missing type is dropped.
                                // For example, items typed FILE, PAGE and NOTE give two entries.
                                if ("FILE".equals(type)) {
                                    BinderFile binderFile = new BinderFile();
                                    binderFile.setId(id);
                                    binderFile.setObjectId(objectId);
                                    referenceFiles.add(binderFile);
                                } else if ("PAGE".equals(type)) {
                                    Page page = new Page();
                                    page.setId(id);
                                    page.setObjectId(objectId);
                                    referenceFiles.add(page);
                                }
                            }
                        }
                    }
                }
            }
        });
        return referenceFiles;
    }
}
