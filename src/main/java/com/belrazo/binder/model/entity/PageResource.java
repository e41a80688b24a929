/*
 * Describes a page's attached resource: a user reference, a binder file reference, content
 * metadata and upload paths, all read from entity properties. The user and file accessors build
 * lightweight entities from stored ids and cache them until the stored id changes. Name lookup
 * prefers the linked file's name over the stored one, and the file name helper borrows the stored
 * name's extension when needed. The two request methods start property fetches tied to a random
 * path and share one pending marker, so only one such fetch runs at a time.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.common.UploadCallback;
import com.belrazo.isdk.protocol.Response;

import org.apache.commons.io.FilenameUtils;

import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

public class PageResource extends EntityBase {

    public static final String FIELD_RESOURCE = "resource";
    public static final String FIELD_RESOURCE_FILE = "resource_file";
    public static final String FIELD_CONTENT_TYPE = "content_type";
    public static final String FIELD_CONTENT_PATH = "content_path";
    public static final String FIELD_RESOURCE_WITH_ANNOTATION_PATH = "resource_with_annotation_path";
    public static final String FIELD_SEQUENCE = "sequence";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_URL = "url";
    public static final String FIELD_CONTENT_LENGTH = "content_length";

    private User2 resource;
    private BinderFile resourceFile;

    public String getContentType() {
        return super.getStringProperty(FIELD_CONTENT_TYPE);
    }

    public User2 getResource() {
        String userId = super.getStringProperty(FIELD_RESOURCE);
        if (!StringUtils.isEmpty(userId)) {
            // Reuses the cached user while its id matches the stored one; a changed id replaces
            // it, and an empty id clears it below.
            if (resource == null || !StringUtils.equals(resource.getId(), userId)) {
                resource = new User2(objectId, userId);
            }
        } else {
            resource = null;
        }
        return resource;
    }

    public BinderFile getResourceFile() {
        String fileId = super.getStringProperty(FIELD_RESOURCE_FILE);
        if (!StringUtils.isEmpty(fileId)) {
            if (resourceFile == null || !StringUtils.equals(resourceFile.getId(), fileId)) {
                resourceFile = new BinderFile();
                resourceFile.setId(fileId);
                resourceFile.setObjectId(objectId);
            }
        } else {
            resourceFile = null;
        }
        return resourceFile;
    }

    /**
     * Example: getName returns "report" from the linked file and the stored name is "scan.pdf", so
     * the result is "report.pdf"; a name that already has an extension is returned as is.
     */
    public String getFileNameWithExtension() {
        String name = getName();
        if (StringUtils.isEmpty(FilenameUtils.getExtension(name))) {
            String ext = FilenameUtils.getExtension(getStoredName());
            if (StringUtils.isNotEmpty(ext)) {
                name = String.format("%s.%s", name, ext);
            }
        }
        return name;
    }

    public String getStoredName() {
        return super.getStringProperty(FIELD_NAME);
    }

    public String getContentPath() {
        return super.getStringProperty(FIELD_CONTENT_PATH);
    }

    public long getContentLength() {
        return super.getLongProperty(FIELD_CONTENT_LENGTH);
    }

    public long getSequence() {
        return super.getLongProperty(FIELD_SEQUENCE);
    }

    public int getStatus() {
        return super.getIntProperty(FIELD_STATUS);
    }

    public String getUrl() {
        return super.getStringProperty(FIELD_URL);
    }

    /**
     * Shared by both request methods; while it holds a value, further requests of either kind do
     * nothing, and it is cleared only when a response reports completion.
     */
    private String pendingUploadPath;

    public void requestContentPath(final EntityListener listener) {
        if (StringUtils.isEmpty(pendingUploadPath)) {
            // A fresh random UUID is set before the fetch, so a second call made before completion
            // sees the marker and returns.
            pendingUploadPath = UUID.randomUUID().toString();
            super.fetchProperty(FIELD_CONTENT_PATH, pendingUploadPath,
                    new UploadCallback(FIELD_CONTENT_PATH, listener) {

                        @Override
                        public void onResponse(Response response, String status) {
                            super.onResponse(response, status);

                            if (response.isCompleted()) {
                                pendingUploadPath = null;
                            }
                        }
                    });
        }
    }

    public void requestResourceWithAnnotationPath(final EntityListener listener) {
        if (StringUtils.isEmpty(pendingUploadPath)) {
            pendingUploadPath = UUID.randomUUID().toString();
            super.fetchProperty(FIELD_RESOURCE_WITH_ANNOTATION_PATH, pendingUploadPath,
                    new UploadCallback(FIELD_RESOURCE_WITH_ANNOTATION_PATH, listener) {

                        @Override
                        public void onResponse(Response response, String status) {
                            super.onResponse(response, status);

                            if (response.isCompleted()) {
                                pendingUploadPath = null;
                            }
                        }
                    });
        }
    }

    /**
     * Falls back to the stored name only when no resource file id is stored.
     */
    public String getName() {
        if (getResourceFile() != null) {
            return getResourceFile().getName();
        }
        return super.getStringProperty(FIELD_NAME);
    }
}
