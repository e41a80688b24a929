package com.belrazo.mepsdk.data;

import java.util.List;

/**
 * Every flag starts true, so an instance nothing has filled in permits everything. userIds is null
 * and timestamp 0 until assigned; showHeader is the only flag with a setter here.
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
}
