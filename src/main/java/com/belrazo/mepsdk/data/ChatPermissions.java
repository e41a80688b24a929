package com.belrazo.mepsdk.data;

import java.util.List;

/**
 * Every flag starts true, so an instance nothing has filled in permits everything. userIds is null
 * and timestamp 0 until assigned; showHeader and webAllowed are the flags with a setter here. The
 * add-file sources (scan, gallery, camera, files, whiteboard, web, contacts, location) of a meet
 * read it too: a max file size of 0 is no limit, and null allowed types allow every type.
 */
public class ChatPermissions {
    private List<String> userIds;

    private long timestamp;

    private boolean allowNotifications = true;
    private boolean showHeader = true;
    private boolean canInvite = true;
    private boolean canEdit = true;
    private boolean canDelete = true;
    private boolean canShare = true;
    private boolean canReply = true;
    private boolean canPin = true;
    private boolean scanAllowed = true;
    private boolean galleryAllowed = true;
    private boolean cameraAllowed = true;
    private boolean filesAllowed = true;
    private boolean whiteboardAllowed = true;
    private boolean webAllowed = true;
    private boolean contactsAllowed = true;
    private boolean locationAllowed = true;
    private long maxFileSize;
    private List<String> allowedTypes;

    public List<String> getUserIds() {
        return userIds;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCanReply() {
        return canReply;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public boolean isCanPin() {
        return canPin;
    }

    public boolean isCanShare() {
        return canShare;
    }

    public boolean isAllowNotifications() {
        return allowNotifications;
    }

    public boolean isCanInvite() {
        return canInvite;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public boolean isScanAllowed() {
        return scanAllowed;
    }

    public boolean isGalleryAllowed() {
        return galleryAllowed;
    }

    public boolean isCameraAllowed() {
        return cameraAllowed;
    }

    public boolean isFilesAllowed() {
        return filesAllowed;
    }

    public boolean isWhiteboardAllowed() {
        return whiteboardAllowed;
    }

    public boolean isWebAllowed() {
        return webAllowed;
    }

    public void setWebAllowed(boolean webAllowed) {
        this.webAllowed = webAllowed;
    }

    public boolean isContactsAllowed() {
        return contactsAllowed;
    }

    public boolean isLocationAllowed() {
        return locationAllowed;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public List<String> getAllowedTypes() {
        return allowedTypes;
    }
}
