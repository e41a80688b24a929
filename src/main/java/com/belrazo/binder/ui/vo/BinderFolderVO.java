/*
 * Moves a BinderFolder's object id and id into this VO, and back into a new BinderFolder. Only
 * those two values are carried across the parcelable round trip.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFolder;

/**
 * Wrapper class for {@link BinderFolder} to make it parcelable.
 */

public class BinderFolderVO extends EntityVO {
    public static final String NAME = "BinderFolderVO";

    public BinderFolderVO() {
    }

    public void copyFrom(BinderFolder folder) {
        setObjectId(folder.getObjectId());
        setItemId(folder.getId());
    }

    public BinderFolder toBinderFolder() {
        BinderFolder binderFolder = new BinderFolder();
        binderFolder.setObjectId(getObjectId());
        binderFolder.setId(this.getItemId());
        return binderFolder;
    }
}
