/*
 * Represents a post whose media path, media flag, created and updated times and media duration
 * behave in two modes. Online, each getter reads its property again and stores it in a local
 * field. In offline mode the getters return the local fields, which only the setters change; the
 * setters throw UnsupportedOperationException when the post is online. Page and actor are wrapped
 * in child entities that are reused while their id stays the same. uploadMedia runs at most one
 * media_path fetch at a time, guarded by an upload token.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.common.UploadCallback;

import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

public class PostEntity extends EntityBase {
    private Member actor;
    private long createdTime;
    private long updatedTime;
    private long mediaDuration;
    private String mediaPath;
    private boolean hasMedia;
    private Page page;
    /**
     * Chooses whether the getters read properties or return the local fields.
     */
    private boolean offlineMode;
    /**
     * Non-null while a media_path fetch is in flight; cleared when a response reports completion.
     */
    private String uploadToken;

    public PostEntity() {
        this(false);
    }

    public PostEntity(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public String getMediaPath() {
        if (!this.offlineMode) {
            this.mediaPath = super.getStringProperty("media_path");
        }
        return this.mediaPath;
    }

    public Page getPage() {
        // Keeps the cached Page while the page id is unchanged, and otherwise builds a new one
        // carrying the id and this post's object id. An empty id gives a fresh empty Page on every
        // call.
        String stringProperty = super.getStringProperty("page");
        if (StringUtils.isNotEmpty(stringProperty)) {
            Page current = this.page;
            if (current == null || !StringUtils.equals(current.getId(), stringProperty)) {
                this.page = new Page();
                this.page.setId(stringProperty);
                this.page.setObjectId(this.objectId);
            }
        } else {
            this.page = new Page();
        }
        return this.page;
    }

    public String getRichText() {
        return super.getStringProperty("rich_text");
    }

    public String getText() {
        return super.getStringProperty("text");
    }

    public boolean getHasMedia() {
        if (!this.offlineMode) {
            this.hasMedia = super.getBooleanProperty("has_media");
        }
        return this.hasMedia;
    }

    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    public boolean isModified() {
        return super.getBooleanProperty("is_modified");
    }

    /**
     * All four setters write only in offline mode, so offline values cannot be overwritten while
     * the post reads its properties.
     */
    public void setCreatedTime(long time) {
        if (this.offlineMode) {
            this.createdTime = time;
            return;
        }
        throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }

    public void setHasMedia(boolean hasMedia) {
        if (this.offlineMode) {
            this.hasMedia = hasMedia;
            return;
        }
        throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }

    /**
     * Switching to offline keeps the values last read online: after an online getCreatedTime
     * returns 5000, an offline getCreatedTime still returns 5000 until setCreatedTime changes it.
     */
    public void setOfflineMode(boolean offlineMode) {
        if (this.offlineMode != offlineMode) {
            this.offlineMode = offlineMode;
        }
    }

    public void setMediaPath(String str) {
        if (this.offlineMode) {
            this.mediaPath = str;
            return;
        }
        throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }

    public void setUpdatedTime(long time) {
        if (this.offlineMode) {
            this.updatedTime = time;
            return;
        }
        throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }

    public long getCreatedTime() {
        if (!this.offlineMode) {
            this.createdTime = super.getLongProperty("created_time");
        }
        return this.createdTime;
    }

    public long getUpdatedTime() {
        if (!this.offlineMode) {
            this.updatedTime = super.getLongProperty("updated_time");
        }
        return this.updatedTime;
    }

    public void uploadMedia(EntityListener handler) {
        // Calls made while a token exists do nothing, so repeated taps start only one fetch until
        // a response reports isCompleted.
        if (StringUtils.isEmpty(this.uploadToken)) {
            this.uploadToken = UUID.randomUUID().toString();
            super.fetchProperty("media_path", this.uploadToken, new UploadCallback("media_path", handler) {
                @Override
                public void onResponse(com.belrazo.isdk.protocol.Response response, String str) {
                    // The base callback handles the response and the handler first; only then is
                    // the token cleared on completion.
                    super.onResponse(response, str);
                    if (response.isCompleted()) {
                        PostEntity.this.uploadToken = null;
                    }
                }
            });
        }
    }

    public Member getActor() {
        // Same reuse rule as getPage, applied to the actor Member.
        String stringProperty = super.getStringProperty("actor");
        if (StringUtils.isNotEmpty(stringProperty)) {
            Member member = this.actor;
            if (member == null || !StringUtils.equals(member.getId(), stringProperty)) {
                this.actor = new Member();
                this.actor.setId(stringProperty);
                this.actor.setObjectId(this.objectId);
            }
        } else {
            this.actor = new Member();
        }
        return this.actor;
    }

    public long getMediaDuration() {
        if (!this.offlineMode) {
            this.mediaDuration = super.getLongProperty("media_duration");
        }
        // Rounds up to the next multiple of 1000, so 1500 becomes 2000 while 2000 and 0 stay as
        // they are. In offline mode the rounded value replaces the stored field.
        this.mediaDuration = (long) (Math.ceil(((double) this.mediaDuration) / 1000.0d) * 1000.0d);
        return this.mediaDuration;
    }

    public boolean isEncrypted() {
        // Read fresh on every call, in both modes.
        return getBooleanProperty("is_encrypted");
    }
}
