/*
 * Represents a file that references other binder items, with flags for its own deletion and its
 * original's deletion, plus a sequence number. Its reference list is loaded by a synchronous
 * RETRIEVE_LIST request for the reference_files property. The response is turned into file and
 * page entities that share this entity's object id. The sequence is read once and then kept.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.Response.ResponseStatus;
import com.belrazo.isdk.protocol.ResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ReferencingFile extends EntityBase {
    public static final String FIELD_SEQUENCE = "sequence";

    public static final String FIELD_REFERENCE_FILES = "reference_files";
    public static final String FIELD_IS_ORIGINAL_FILE_DELETED = "is_original_file_deleted";
    public static final String FIELD_IS_DELETED = "is_deleted";

    public boolean isOriginalFileDeleted() {
        return super.getBooleanProperty(FIELD_IS_ORIGINAL_FILE_DELETED);
    }

    public ReferencingFile() {
    }

    public ReferencingFile(String referencingFileId, String objectId) {
        super(referencingFileId, objectId);
    }

    /**
     * One list instance is reused across calls, so a list returned earlier is cleared and refilled
     * by the next call.
     */
    private List<EntityBase> references;

    public List<EntityBase> retrieveReferences() {

        if (references == null) {
            references = new ArrayList<EntityBase>();
        }
        references.clear();

        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        // Targets this entity's own item id within its object.
        request.setItemId(id);
        request.addParam("property", FIELD_REFERENCE_FILES);
        // the list is filled when the response arrives
        client.sendSyncRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String errorMsg) {
                // Only a successful response with data adds entries; otherwise the caller gets the
                // cleared, empty list.
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    if (data != null) {

                        List<ResponseData> subDatas = data.getDataList(FIELD_REFERENCE_FILES);
                        if (subDatas != null) {
                            for (ResponseData d : subDatas) {
                                String id = d.getString("id");
                                String type = d.getString("type");
                                // Entries whose type is neither FILE nor PAGE are skipped.
                                if ("FILE".equals(type)) {
                                    BinderFile binderFile = new BinderFile();
                                    binderFile.setId(id);
                                    binderFile.setObjectId(objectId);
                                    references.add(binderFile);
                                } else if ("PAGE".equals(type)) {
                                    Page page = new Page();
                                    page.setId(id);
                                    page.setObjectId(objectId);
                                    references.add(page);
                                }

                            }
                        }
                    }
                }
            }
        });
        return references;
    }

    /**
     * A value of -1 marks the sequence as unread; once a non-negative value is read it is kept,
     * and later property changes are not seen.
     */
    private long sequence = -1;

    public final long getSequence() {
        if (sequence < 0) {
            sequence = getLongProperty(FIELD_SEQUENCE);
        }
        return sequence;
    }

    public boolean isDeleted() {
        return super.getBooleanProperty(FIELD_IS_DELETED);
    }
}
