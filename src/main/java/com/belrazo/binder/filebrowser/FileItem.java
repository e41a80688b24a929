package com.belrazo.binder.filebrowser;

/**
 * One entry of a cloud drive listing as the provider's FileDownloader reports it: a folder, a file
 * or a drive, with the provider's own path and data to list or download it again.
 */
public class FileItem {

    public enum EntryType {
        ENTRY_FOLDER,
        ENTRY_FILE,
        ENTRY_DRIVE
    }

    public EntryType type = EntryType.ENTRY_FILE;
    public String name;
    /**
     * The provider's path of the entry, listed again when a folder or drive is opened.
     */
    public String path;
    /**
     * Provider data handed back with path when the entry is listed.
     */
    public Object data;
    public long size;
    /**
     * The modified time as the provider formats it.
     */
    public String modified;
    public String mimeType;
    public String url;
    public boolean hasThumbnail;
    public boolean downloadable;

    /**
     * Folders and drives are opened rather than selected.
     */
    public boolean isFolder() {
        return type == EntryType.ENTRY_FOLDER || type == EntryType.ENTRY_DRIVE;
    }
}
