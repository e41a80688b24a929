/*
 * Exposes a board file's stored properties as typed values, and turns the ids it references (first
 * page, original resource, parent folder, creator) into entity wrappers that share this file's
 * objectId. Each wrapper is kept in a field and rebuilt only when the stored id changes, so
 * repeated calls return the same instance; the wrapper is dropped when the id is empty. The page
 * list instead comes from a RETRIEVE_LIST request on the "pages" property and is rebuilt on every
 * call. Conversion progress comes from the status and progress fields that callers set, which are
 * separate from the convert status property that isReady reads.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import org.apache.commons.io.FilenameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

public class BinderFile extends EntityBase {

    /**
     * Conversion state pushed in by setStatus or setConvertStatus. Only getProgress reads it, and
     * it starts at 0, so progress reports 0 until a caller sets it.
     */
    private int status = 0;

    /**
     * Fraction of the conversion that is done; getProgress scales it to a percentage only while
     * status is 10.
     */
    private float progress;

    private Page firstPage;

    private PageResource originalResource;

    private BinderFolder parent;

    private Member creator;

    public Page getFirstPage() {
        String obj = super.getStringProperty("first_page");
        if (!StringUtils.isEmpty(obj)) {
            // A new Page is made only when none is held or the stored id differs, so callers keep
            // one instance while the id is unchanged.
            if (firstPage == null || !StringUtils.equals(obj, firstPage.getId())) {
                firstPage = new Page();
                firstPage.setId(obj);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public Page getPage() {
        return getFirstPage();
    }

    public long getOriginalCreatedTime() {
        long time = super.getLongProperty("original_created_time");
        return time;
    }

    public PageResource getOriginalResource() {
        String obj = super.getStringProperty("original_resource");
        if (!StringUtils.isEmpty(obj)) {
            if (originalResource == null || !StringUtils.equals(originalResource.getId(), obj)) {
                originalResource = new PageResource();
                originalResource.setId(obj);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource = null;
        }
        return originalResource;
    }

    public int getPageCount() {
        // The stored long is narrowed to int.
        int count = (int) super.getLongProperty("page_count");
        return count;
    }

    public List<Page> getPages() {
        final List<Page> pages = new ArrayList<Page>();
        // Each call gets a fresh random request id.
        String requestId = UUID.randomUUID().toString();
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(id);
        req.setObjectId(objectId);
        req.addParam("property", "pages");
        // Pages are added only inside this callback, and a non-success status adds nothing to the
        // list.
        client.sendSyncRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String o) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    for (ResponseData json : response.getData().getDataList("pages")) {
                        // Null entries in the response list are skipped instead of becoming pages.
                        if (json == null) {
                            continue;
                        }
                        String id = json.getString("id");
                        Page page = new Page();
                        page.setId(id);
                        page.setObjectId(objectId);
                        pages.add(page);
                    }
                }
            }
        });
        return pages;
    }

    public BinderFolder getParent() {
        String obj = super.getStringProperty("parent");
        if (!StringUtils.isEmpty(obj)) {
            if (parent == null || !StringUtils.equals(parent.getId(), obj)) {
                parent = new BinderFolder();
                parent.setId(obj);
                parent.setObjectId(objectId);
            }
        } else {
            parent = null;
        }
        return parent;
    }

    public BinderFolder getFolder() {
        return getParent();
    }

    public long getSequence() {
        long seq = super.getLongProperty("sequence");
        return seq;
    }

    public int getFileConvertStatus() {
        int status = super.getIntProperty("file_covert_status");
        return status;
    }

    // 30 means completed, 10 means in progress; any other status reports 0.
    public float getProgress() {
        switch (status) {
        case 30:
            return 100.0f;

        case 10:
            // Example: progress 0.25 while status is 10 gives 25.0.
            return progress * 100;
        }
        return 0.0f;
    }

    public boolean isDeleted() {
        boolean deleted = super.getBooleanProperty("is_deleted");
        return deleted;
    }

    public boolean isInFolder(BinderFolder folder) {
        EntityBase pt = getParent();
        // Identity is checked first, so a file with no parent counts as inside a null folder.
        // Otherwise the parent's equals decides, and a missing parent never matches a non-null
        // folder.
        return pt == folder || pt != null && pt.equals(folder);
    }

    public boolean isReady() {
        // Reads the convert status property, not the status field used by getProgress; 20 and 10
        // both count as ready.
        int status = getFileConvertStatus();
        return status == 20 || status == 10;
    }

    public boolean isServerFile() {
        boolean isServerFile = super.getBooleanProperty("is_server_file");
        return isServerFile;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setConvertStatus(int status) {
        setStatus(status);
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public SignatureFile toSignatureFile() {
       SignatureFile signatureFile = new SignatureFile();
       signatureFile.setId(this.getId());
       signatureFile.setObjectId(this.getObjectId());
       return signatureFile;
    }

    public long getCreatedTime() {
        // original_created_time wins when it is non-zero; 0 means unset and falls back to
        // created_time.
        long time = getOriginalCreatedTime();
        if (time != 0) {
            return time;
        } else {
            return super.getLongProperty("created_time");
        }
    }

    public String getName() {
        String name = super.getStringProperty("name");
        // With an empty name property the first page's name is used; with no first page, the empty
        // or null value comes back as read.
        if (StringUtils.isEmpty(name)) {
            Page page = getFirstPage();
            if (page != null) {
                name = page.getName();
            }
        }
        return name;
    }

    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    public String getBoardId() {
        return super.getStringProperty("board_id");
    }

    public int getStatus() {
        return status;
    }

    public Member getCreator() {
        String obj = super.getStringProperty("creator");
        if (!StringUtils.isEmpty(obj)) {
            if (creator == null || !StringUtils.equals(creator.getId(), obj)) {
                // Unlike the other wrappers, the creator is built through Member's constructor
                // from this file's objectId and the stored id.
                creator = new Member(objectId, obj);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    public String getFileName() {
        String extension = null;
        PageResource originalResource = getOriginalResource();
        if (originalResource != null) {
            // getExtension takes the text after the last dot, so "plan.v2.pdf" gives "pdf".
            extension = FilenameUtils.getExtension(originalResource.getName());
        }
        // Falls back to the file's own name when the resource is missing or its name has no
        // extension.
        if (StringUtils.isEmpty(extension)) {
            extension = FilenameUtils.getExtension(getName());
        }
        return extension;
    }

    /**
     * Only signature files can be signed.
     */
    public boolean isSignable() {
        return false;
    }

    /**
     * The board the file belongs to (the file's object).
     */
    public Board getBoard() {
        // A new Board with only the objectId set is built on every call.
        Board board = new Board();
        board.setObjectId(objectId);
        return board;
    }

    public int getType() {
        return getIntProperty("type");
    }
}
