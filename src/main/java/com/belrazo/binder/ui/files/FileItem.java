package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;

/**
 * A row of a file list: a folder, a file (or page), a header over the folders or the files, or
 * one of the two special folders of the binder files tab (the signature files and the top-level
 * files folder, which stand for no entity).
 */
public class FileItem {
    private static final int ENTITY = 0;
    private static final int FOLDER_HEADER = 1;
    private static final int FILE_HEADER = 2;
    private static final int SIGNATURE_FOLDER = 3;
    private static final int FILES_FOLDER = 4;

    private final int kind;
    private final EntityBase entity;
    private final String title;
    private boolean signTurn;
    private long latestUpdatedTime;

    private FileItem(int kind, EntityBase entity, String title) {
        this.kind = kind;
        this.entity = entity;
        this.title = title;
    }

    public FileItem(EntityBase entity) {
        this(ENTITY, entity, null);
    }

    public static FileItem ofFile(BinderFile file) {
        return new FileItem(file);
    }

    public static FileItem ofFolder(BinderFolder folder) {
        return new FileItem(folder);
    }

    public static FileItem ofSignatureFolder(String title) {
        return new FileItem(SIGNATURE_FOLDER, null, title);
    }

    public static FileItem ofFilesFolder(String title) {
        return new FileItem(FILES_FOLDER, null, title);
    }

    public static FileItem createFolderHeader(String title) {
        return new FileItem(FOLDER_HEADER, null, title);
    }

    public static FileItem createFileHeader(String title) {
        return new FileItem(FILE_HEADER, null, title);
    }

    /**
     * The folder, file or page of the row; null for headers and the special folders.
     */
    public EntityBase getEntity() {
        return entity;
    }

    /**
     * @deprecated callers move to {@link #getEntity()} (one name); kept until they are mended.
     */
    @Deprecated
    public EntityBase getFile() {
        return entity;
    }

    public String getName() {
        if (entity instanceof BinderFolder) {
            return ((BinderFolder) entity).getName();
        } else if (entity instanceof BinderFile) {
            return ((BinderFile) entity).getName();
        } else if (entity instanceof Page) {
            return ((Page) entity).getName();
        }
        return title;
    }

    /**
     * The file's type (its extension), for sorting by type; null for anything but a file.
     */
    public String getTypeName() {
        return entity instanceof BinderFile ? ((BinderFile) entity).getFileName() : null;
    }

    /**
     * When the row last changed: the entity's updated time (its created time before any update);
     * for the signature folder the latest update of its files.
     */
    public long getSortTime() {
        long time = 0;
        if (entity instanceof BinderFolder) {
            time = ((BinderFolder) entity).getUpdatedTime();
            if (time == 0) {
                time = ((BinderFolder) entity).getCreatedTime();
            }
        } else if (entity instanceof BinderFile) {
            time = ((BinderFile) entity).getUpdatedTime();
            if (time == 0) {
                time = ((BinderFile) entity).getCreatedTime();
            }
        } else if (entity instanceof Page) {
            time = ((Page) entity).getUpdatedTime();
            if (time == 0) {
                time = ((Page) entity).getCreatedTime();
            }
        } else if (kind == SIGNATURE_FOLDER) {
            time = latestUpdatedTime;
        }
        return time;
    }

    private Page getPage() {
        if (entity instanceof BinderFile) {
            return ((BinderFile) entity).getFirstPage();
        }
        return entity instanceof Page ? (Page) entity : null;
    }

    /**
     * The URL of the file's first page (or the page's); null for other rows.
     */
    public String getUrl() {
        Page page = getPage();
        return page != null ? page.getUrl() : null;
    }

    /**
     * The thumbnail of the file's first page (or the page's), the cover of a picked page.
     */
    public String getCoverImage() {
        Page page = getPage();
        return page != null ? page.getThumbnailPath() : null;
    }

    public boolean isFolder() {
        return entity instanceof BinderFolder || kind == SIGNATURE_FOLDER || kind == FILES_FOLDER;
    }

    public boolean isFolderHeader() {
        return kind == FOLDER_HEADER;
    }

    public boolean isFileHeader() {
        return kind == FILE_HEADER;
    }

    public boolean isHeader() {
        return kind == FOLDER_HEADER || kind == FILE_HEADER;
    }

    /**
     * No list builds section rows or a new-folder row: these kinds are never true.
     */
    public boolean isSection() {
        return false;
    }

    public boolean isNewFolder() {
        return false;
    }

    public boolean isEmptyPlaceholder() {
        return false;
    }

    /**
     * Entities have no pinned or favorite mark: these are never true.
     */
    public boolean isPinned() {
        return false;
    }

    public boolean isFavorite() {
        return false;
    }

    public boolean isSignatureFolder() {
        return kind == SIGNATURE_FOLDER;
    }

    public boolean isSignatureFile() {
        return entity instanceof SignatureFile;
    }

    /**
     * The files folder: the binder's top level shown as a folder row.
     */
    public boolean isTopLevelFolder() {
        return kind == FILES_FOLDER;
    }

    /**
     * Only files and pages can be picked; folders, headers and the special folders cannot.
     */
    public boolean isSelectable() {
        return kind == ENTITY && !(entity instanceof BinderFolder);
    }

    public boolean matches(EntityBase other) {
        return entity != null && entity.equals(other);
    }

    public boolean isSignTurn() {
        return signTurn;
    }

    public void setSignTurn(boolean signTurn) {
        this.signTurn = signTurn;
    }

    public void setLatestUpdatedTime(long latestUpdatedTime) {
        this.latestUpdatedTime = latestUpdatedTime;
    }
}
