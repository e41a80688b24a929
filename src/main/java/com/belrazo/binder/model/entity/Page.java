package com.belrazo.binder.model.entity;

import com.belrazo.binder.common.UploadCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class Page extends EntityBase {

    private String backgroundPath;
    private String originalImagePath;
    private String thumbnailPath;
    private String vectorPath;
    private Integer pageType = null;

    private Member creator;

    public void uploadBackground(EntityListener listener) {
        // backgroundPath holds the pending request id, not a path; getBackgroundPath reads the
        // property, not this field. While StringUtils.isEmpty(backgroundPath) is false the call returns at once.
        // The field is cleared only on a completed response, so until then repeated calls are
        // ignored.
        if (!StringUtils.isEmpty(backgroundPath)) {
            return;
        }
        backgroundPath = UUID.randomUUID().toString();

        super.fetchProperty("background_path", backgroundPath, new UploadCallback("background_path", listener) {
            @Override
            public void onResponse(com.belrazo.isdk.protocol.Response resp, String id) {
                super.onResponse(resp, id);
                if (resp.isCompleted()) {
                    backgroundPath = null;
                }
            }
        });
    }

    /**
     * The page is about to be shown (a pager made its screen): its background is fetched, as
     * uploadBackground does, so that the page's view finds it.
     */
    public void select() {
        uploadBackground(null);
    }

    /**
     * Same pending-request guard as uploadBackground, kept in originalImagePath.
     */
    public void uploadOriginalImage(EntityListener listener) {
        if (!StringUtils.isEmpty(originalImagePath)) {
            return;
        }
        originalImagePath = UUID.randomUUID().toString();

        super.fetchProperty("original_image_path", originalImagePath, new UploadCallback("original_image_path", listener) {
            @Override
            public void onResponse(com.belrazo.isdk.protocol.Response resp, String id) {
                super.onResponse(resp, id);
                if (resp.isCompleted()) {
                    originalImagePath = null;
                }
            }
        });
    }

    /**
     * Same pending-request guard as uploadBackground, kept in thumbnailPath.
     */
    public void uploadThumbnail(EntityListener listener) {
        if (!StringUtils.isEmpty(thumbnailPath)) {
            return;
        }
        thumbnailPath = UUID.randomUUID().toString();

        super.fetchProperty("thumbnail_path", thumbnailPath, new UploadCallback("thumbnail_path", listener) {
            @Override
            public void onResponse(com.belrazo.isdk.protocol.Response resp, String id) {
                super.onResponse(resp, id);
                if (resp.isCompleted()) {
                    thumbnailPath = null;
                }
            }
        });
    }

    /**
     * Same pending-request guard as uploadBackground, kept in vectorPath.
     */
    public void uploadVector(EntityListener listener) {
        if (!StringUtils.isEmpty(vectorPath)) {
            return;
        }
        vectorPath = UUID.randomUUID().toString();

        super.fetchProperty("vector_path", vectorPath, new UploadCallback("vector_path", listener) {
            @Override
            public void onResponse(com.belrazo.isdk.protocol.Response resp, String id) {
                super.onResponse(resp, id);
                if (resp.isCompleted()) {
                    vectorPath = null;
                }
            }
        });
    }

    /**
     * Check if original image exists.
     *
     * @return true if exist, otherwise false.
     */
    public boolean isOriginalImageExist() {
        return super.getBooleanProperty("original_image_exist");
    }

    /**
     * Gets the background path.
     *
     * @return The background path
     */
    public String getBackgroundPath() {
        return super.getStringProperty("background_path");
    }

    /**
     * @return the background value.
     */
    public long getBackground() {
        return super.getLongProperty("background");
    }

    /**
     * Gets the id of the binder to which this page belongs.
     *
     * @return The id of the binder to which this page belongs.
     */
    public String getBinderId() {
        return super.getStringProperty("binder_id");
    }

    /**
     * @return Gets the number of comments to this page.
     */
    public int getCommentsCount() {
        // The long property is narrowed to int, so values outside the int range wrap.
        return (int) super.getLongProperty("comments_count");
    }

    /**
     * Gets the creator of this page.
     *
     * @return The creator of this page, or <code>null</code> if this page does not have creator information.
     */
    public Member getCreator() {
        String id = super.getStringProperty("creator");
        if (!StringUtils.isEmpty(id)) {
            if (creator == null || !StringUtils.equals(creator.getId(), id)) {
                // The cached creator is replaced when its id fails StringUtils.equals against the stored id. It
                // is cleared to null when StringUtils.isEmpty(id) holds.
                creator = new Member(objectId, id);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    /**
     * Gets the page description.
     *
     * @return The page description, or <code>null</code> if not available
     */
    public String getDescription() {
        return super.getStringProperty("description");
    }

    /**
     * Gets the number of elements on this page.
     *
     * @return The number of elements.
     */
    public int getElementsCount() {
        return (int) super.getLongProperty("elements_count");
    }

    /**
     * Gets the {@link BinderFile} instance if this page is from file.
     *
     * @return the {@link BinderFile} instance of this page, or <code>null</code> if this page is not from file.
     */
    public BinderFile getFile() {
        String fileId = super.getStringProperty("file");
        // Builds a new BinderFile on each call, only when StringUtils.isNotEmpty(fileId) holds; otherwise returns
        // null.
        if (StringUtils.isNotEmpty(fileId)) {
            BinderFile file = new BinderFile();
            file.setId(fileId);
            file.setObjectId(objectId);
            return file;
        }
        return null;
    }


    /**
     * Gets the height of this page.
     *
     * @return the height
     */
    public long getHeight() {
        return super.getLongProperty("height");
    }

    /**
     * Gets the original resource name.
     *
     * @return The original resource name
     */
    public String getOriginalResourceName() {
        return super.getStringProperty("original_resource_name");
    }

    /**
     * Gets the {@link PageResource} instance of the original image.
     *
     * @return The {@link PageResource} instance or <code>null</code> if no such resource.
     */
    public PageResource getOriginalResource() {
        String resourceId = super.getStringProperty("original_resource");
        if (StringUtils.isNotEmpty(resourceId)) {
            PageResource resource = new PageResource();
            resource.setId(resourceId);
            resource.setObjectId(objectId);
            return resource;
        }
        return null;
    }

    /**
     * Get page tags
     *
     * @return return {@code Map<String, String>}
     */
    public Map<String, String> getPageTags() {
        JSONObject jsonObject;
        Map<String, String> pageTags = new HashMap<>();
        String pageTagsStr = super.getStringProperty("page_tags");
        if (!StringUtils.isEmpty(pageTagsStr)) {
            // On a JSON failure the stack trace is printed and the entries collected so far are
            // returned. The map is empty if the constructor throws, and partial if getString
            // throws mid-loop. Keys come back in HashMap order, not stored order.
            try {
                jsonObject = new JSONObject(pageTagsStr);
                Iterator<String> iterator = jsonObject.keys();
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        pageTags.put(key, jsonObject.getString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return pageTags;
    }

    /**
     * The page type in String
     *
     * @return the page type string
     */
    public String getPageTypeString() {
        return super.getStringProperty("page_type_string");
    }

    /**
     * @return Gets the number of comments with specific position metadata to this page.
     */
    public int getPositionCommentsCount() {
        return (int) super.getLongProperty("position_comments_count");
    }


    /**
     * Gets the rotation of the page.
     *
     * @return The rotation
     */
    public long getRotate() {
        return super.getLongProperty("rotate");
    }

    /**
     * Gets the sequence of this page in the binder to which this page belongs.
     *
     * @return The sequence of this page in the binder to which this page belongs.
     */
    public long getSequence() {
        return super.getLongProperty("sequence");
    }

    /**
     * Gets the {@link SignatureFile} instance if this page is signature file, else null.
     *
     * @return the {@link SignatureFile} instance of this page, or <code>null</code> if this page is not signature file.
     */
    public SignatureFile getSignatureFile() {
        // Reads the same file property as getFile, so both wrap the same id. Which type applies is
        // left to the caller.
        String fileId = super.getStringProperty("file");
        if (StringUtils.isNotEmpty(fileId)) {
            SignatureFile file = new SignatureFile();
            file.setId(fileId);
            file.setObjectId(objectId);
            return file;
        }
        return null;
    }

    /**
     * Gets the thumbnail path.
     *
     * @return The thumbnail path
     */
    public String getThumbnailPath() {
        return super.getStringProperty("thumbnail_path");
    }

    public String getThumbnailUrl() {
        return getThumbnailPath();
    }

    /**
     * To get the ID of thumbnail of this page.
     *
     * @return The ID of thumbnail.
     */
    public long getThumbnail() {
        return super.getLongProperty("thumbnail");
    }

    /**
     * The page type, read once and cached.
     *
     * @return the page type
     */
    public int getPageType() {
        // page_type is read once per instance and cached, with null meaning not yet read. Later
        // changes to the property are not seen by getPageType, isEditablePage, isSpecialPage or
        // toString.
        if (pageType == null) {
            pageType = super.getIntProperty("page_type");
        }
        return pageType;
    }

    /**
     * @return this page online path Url.
     */
    public String getUrl() {
        return super.getStringProperty("url");
    }

    /**
     * Gets the vector resource name.
     *
     * @return The vector resource name
     */
    public String getVectorResourceName() {
        return super.getStringProperty("vector_resource_name");
    }

    /**
     * Gets the vector path.
     *
     * @return The vector path
     */
    public String getVectorPath() {
        return super.getStringProperty("vector_path");
    }

    /**
     * To get the ID of vector of this page.
     *
     * @return The ID of vector.
     */
    public long getVector() {
        return super.getLongProperty("vector");
    }

    /**
     * @return the vector url
     */
    public String getVectorUrl() {
        return super.getStringProperty("vector_url");
    }

    /**
     * Gets the width of this page.
     *
     * @return the width
     */
    public long getWidth() {
        return super.getLongProperty("width");
    }

    /**
     * Determines if this page has elements.
     *
     * @return <code>true</code> if this page has elements; <code>false</code> otherwise.
     */
    public boolean hasElements() {
        return getElementsCount() > 0;
    }

    /**
     * Gets the time when this page is created.
     *
     * @return The creation time.
     */
    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    /**
     * Gets the page name.
     *
     * @return The page name.
     */
    public String getName() {
        return super.getStringProperty("name");
    }

    /**
     * Gets the time when this page is updated.
     *
     * @return The updated time.
     */
    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    /**
     * Determines if this page has original image.
     *
     * @return <code>true</code> if there is original image, and <code>false</code> otherwise.
     */
    public boolean hasOriginalImage() {
        return super.getBooleanProperty("has_original_image");
    }

    /**
     * Determines if this page has thumbnail.
     *
     * @return <code>true</code> if there is thumbnail, and <code>false</code> otherwise.
     */
    public boolean hasThumbnail() {
        return super.getBooleanProperty("has_thumbnail");
    }

    /**
     * Determines if this page is deleted or not.
     *
     * @return <code>true</code> if this page is deleted.
     */
    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    /**
     * Determine if this page is gif image page
     */
    public boolean isGif() {
        // A null original resource yields false before any content type is compared.
        PageResource resource = getOriginalResource();
        return resource != null && StringUtils.equals("image/gif", resource.getContentType());

    }

    /**
     * Determine if this page is editable page
     */
    public boolean isEditablePage() {
        // Uses the cached page type, so a page_type change after the first read has no effect
        // here.
        int pageType = getPageType();
        return pageType == 30 || pageType == 40 || pageType == 70;
    }

    /**
     * Determine if this page is SAW(special page)
     */
    public boolean isSpecialPage() {
        int pageType = getPageType();
        return 80 == pageType;
    }

    /**
     * Check this object is server page or not.
     *
     * @return {@code true} this object is server page. otherwise return {@code false}
     */
    public boolean isServerPage() {
        return super.getBooleanProperty("is_server_page");
    }

    @Override
    public String toString() {
        // Calls getPageType, so printing a page also fixes its cached page type.
        return super.toString() + " pageType="
                + getPageType() + " size=(" + getWidth() + ":" + getHeight() + ")";
    }

    public boolean isDesktopSharePage() {
        return getBooleanProperty("is_desktop_share_page");
    }

    public boolean isSharedAsFile() {
        return getBooleanProperty("is_shared_as_file");
    }
}
