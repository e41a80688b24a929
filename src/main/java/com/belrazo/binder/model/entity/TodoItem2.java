package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TodoItem2 extends TodoItem {

    @Override
    public String getBinderId() {
        return super.getStringProperty("binder_id");
    }

    @Override
    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    @Override
    public long getDueTime() {
        return super.getLongProperty("due_date");
    }

    @Override
    public List<ReferencingFile> getAttachments() {
        List<ReferencingFile> attachments = new ArrayList<>();
        // Each reference id becomes a ReferencingFile under this object. It is kept only when its
        // original file is not deleted and it resolves to at least one reference, so an absent
        // list gives an empty list, never null.
        ArrayList<String> referenceList = super.getStringListProperty("todo_references");
        if (referenceList != null) {
            for (String ref : referenceList) {
                ReferencingFile attachment = new ReferencingFile();
                attachment.setId(ref);
                attachment.setObjectId(objectId);
                List<EntityBase> refs = attachment.retrieveReferences();
                if (!attachment.isOriginalFileDeleted() && refs != null && !refs.isEmpty()) {
                    attachments.add(attachment);
                }
            }
        }
        return attachments;
    }

    public Feed getBaseObjectFeed() {
        String baseObjectFeedId = super.getStringProperty("base_object_feed");
        // The cached owner is cleared when the property is empty and replaced when its id differs.
        // Otherwise it is returned as is, so repeated calls keep one Feed instance.
        if (StringUtils.isEmpty(baseObjectFeedId)) {
            owner = null;
        } else if (owner == null || !StringUtils.equals(baseObjectFeedId, owner.getId())) {
            owner = new Feed();
            owner.setId(baseObjectFeedId);
            owner.setObjectId(objectId);
        }
        return owner;
    }

    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    @Override
    public int getStatus() {
        return (int) super.getLongProperty("comment_count");
    }

    @Override
    public boolean equals(Object value) {
        if (super.equals(value)) {
            return true;
        }
        if (value instanceof TodoItem2) {
            TodoItem2 q = (TodoItem2) value;
            return getSequence() == q.getSequence() && Objects.equals(getBinderId(), q.getBinderId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSequence(), getBinderId());
    }
}
