/*
 * Presents a board flow item as typed reads of its stored properties, with several method names
 * forwarding to the same property. The stored base object id is mapped to an entity whose class is
 * picked by the numeric base object type, and getEntity, getPostObject and getStatus all go
 * through that mapping, building new wrappers each time. getAttachments turns each referenced id
 * into a FileReferences and keeps only those with an undeleted original file and at least one
 * reference file. The base object type and the base object feed wrapper are cached in fields, and
 * the feed is rebuilt only when its id changes.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class BinderFlow extends TodoItem {

    /**
     * 0 means not yet read; see getBaseObjectType.
     */
    private int baseObjectType = 0;
    private Feed baseObjectFeed;

    @Override
    public long getDueTime() {
        // The due time comes from the "due_date" property.
        return super.getLongProperty("due_date");
    }

    @Override
    public List<FileReferences> getAttachments() {
        List<FileReferences> list = new ArrayList<FileReferences>();
        ArrayList<String> value = super.getStringListProperty("references");
        // A missing references list yields an empty result, never null.
        if (value != null) {
            for (String id : value) {
                FileReferences obj = new FileReferences();
                obj.setId(id);
                obj.setObjectId(objectId);
                List<EntityBase> files = obj.getReferenceFiles();
                // Drops references whose original file was deleted or that resolve to no files.
                if (!obj.isOriginalFileDeleted() && files != null && !files.isEmpty()) {
                    list.add(obj);
                }
            }
        }
        return list;
    }

    /*
     * @return the entity matching the base object type, or null if none
     */
    public EntityBase getBaseObject() {
        String obj = super.getStringProperty("base_object");
        if (!StringUtils.isEmpty(obj)) {
            // Example: base_object "p1" with type 20 gives a Page with id "p1" and this flow's
            // objectId. Any code other than 10 to 80 in steps of 10, or an empty id, gives null.
            int type = getBaseObjectType();
            if (type == 10) {
                EntityBase post = new PostEntity();
                post.setId(obj);
                post.setObjectId(objectId);
                return post;
            } else if (type == 20) {
                EntityBase page = new Page();
                page.setId(obj);
                page.setObjectId(objectId);
                return page;
            }else if (type == 30) {
                EntityBase ano = new CommentPosition();
                ano.setId(obj);
                ano.setObjectId(objectId);
                return ano;
            } else if (type == 40) {
                EntityBase obj2 = new TodoItem2();
                obj2.setId(obj);
                obj2.setObjectId(objectId);
                return obj2;
            } else if (type == 50) {
                EntityBase signature = new SignatureFile();
                signature.setId(obj);
                signature.setObjectId(objectId);
                return signature;
            } else if (type == 60) {
                EntityBase binder = new UserBinder();
                binder.setId(obj);
                // The binder wrapper takes the user's object id from the client rather than this
                // flow's objectId.
                binder.setObjectId(client.getUserObjectId());
                return binder;
            } else if (type == 70) {
                EntityBase file = new BinderFile();
                file.setId(obj);
                file.setObjectId(objectId);
                return file;
            } else if (type == 80) {
                // Workflow tasks are built by WorkflowTask.create from the objectId and the id.
                return WorkflowTask.create(objectId, obj);
            }
        }
        return null;
    }

    public EntityBase getEntity() {
        return getBaseObject();
    }

    /**
     * The base object when it is a post (a message's thread), else null.
     */
    public PostEntity getPostObject() {
        EntityBase obj = getBaseObject();
        return obj instanceof PostEntity ? (PostEntity) obj : null;
    }

    // Reads the type from the property until a non-zero value is cached.
    public int getBaseObjectType() {
        if (baseObjectType == 0) {
            baseObjectType = super.getIntProperty("base_object_type");
        }
        return baseObjectType;
    }

    public int getChecklistCount() {
        int count = super.getIntProperty("checklist_count");
        return count;
    }

    public NamedEntity getLastChecklist() {
        String obj = super.getStringProperty("last_checklist");
        // Built fresh on each call and null when the property is empty; nothing is cached here.
        NamedEntity checklist = null;
        if (!StringUtils.isEmpty(obj)) {
            checklist = new NamedEntity();
            checklist.setId(obj);
            checklist.setObjectId(objectId);
        }
        return checklist;
    }

    public Feed getBaseObjectFeed() {
        String obj = super.getStringProperty("base_object_feed");
        if (!StringUtils.isEmpty(obj)) {
            // Reuses the held Feed while its id matches the property.
            if (baseObjectFeed == null || !StringUtils.equals(obj, baseObjectFeed.getId())) {
                baseObjectFeed = new Feed();
                baseObjectFeed.setId(obj);
                baseObjectFeed.setObjectId(objectId);
            }
        } else {
            baseObjectFeed = null;
        }
        return baseObjectFeed;
    }

    public int getTotalComments() {
        int totalComments = super.getIntProperty("total_comments");
        return totalComments;
    }

    public int getTotalCompletedActions() {
        int totalCompletedActions = super.getIntProperty("total_completed_actions");
        return totalCompletedActions;
    }

    public int getTotalActions() {
        int totalActions = super.getIntProperty("total_actions");
        return totalActions;
    }

    public boolean isFlowTodo() {
        boolean isTodo = super.getBooleanProperty("flow_is_todo");
        return isTodo;
    }

    public boolean isTodoFlow() {
        return isFlowTodo();
    }

    public boolean isBookmarked() {
        boolean isBookmarked = super.getBooleanProperty("is_bookmarked");
        return isBookmarked;
    }

    @Override
    public long getCreatedTime() {
        long time = super.getLongProperty("created_time");
        return time;
    }

    @Override
    public String getBinderId() {
        // The binder id is read from the "board_id" property.
        return super.getStringProperty("board_id");
    }

    @Override
    public int getStatus() {
        // getBaseObject builds a new wrapper on each call, so every status read creates one.
        EntityBase obj = getBaseObject();
        if (obj instanceof Page) {
            // for Page object, use the page's comment count
            return ((Page) obj).getCommentsCount();
        } else {
            // For any other base object, or none at all, the result is the flow's total_comments
            // property.
            return getTotalComments();
        }
    }

    public Feed getLastFeed() {
        String id = getStringProperty("last_feed");
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        // An empty or missing last_feed gives null before Feed.createFeed is reached.
        return Feed.createFeed(id, objectId);
    }

    /**
     * Whether the flow's base object feed is enabled in it (the chat's Bookmark, ChatPresenter.setTaskState).
     */
    public boolean isInFlow() {
        Feed feed = getBaseObjectFeed();
        // A missing feed counts as not in the flow.
        return feed != null && feed.getBooleanProperty("is_enabled");
    }

    /**
     * The position of the flow's base object in its list.
     */
    public int getIndex() {
        return getIntProperty("index");
    }
}
