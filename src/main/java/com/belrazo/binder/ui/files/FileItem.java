package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * A row of a file list: the file (or folder) it stands for.
 */
public class FileItem {
    private final EntityBase file;

    public FileItem(EntityBase file) {
        this.file = file;
    }

    public EntityBase getFile() {
        return file;
    }
}
