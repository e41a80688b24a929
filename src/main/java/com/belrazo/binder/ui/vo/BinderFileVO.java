/*
 * Holds a BinderFile's object id and id plus a sign-file flag. It can rebuild either a BinderFile
 * or a SignatureFile from the same two ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.SignatureFile;

/**
 * Wrapper class for {@link BinderFile} to make it parcelable.
 *
 */

public class BinderFileVO extends EntityVO {
    public static final String NAME = "BinderFileVO";
    /**
     * Defaults to false. copyFrom leaves it untouched, so only setSignFile or reading from a
     * parcel changes it.
     */
    private boolean mIsSignFile = false;

    public BinderFileVO() {
    }

    public void copyFrom(BinderFile file) {
        setObjectId(file.getObjectId());
        setItemId(file.getId());
    }

    public boolean isSignFile() {
        return mIsSignFile;
    }

    public void setSignFile(boolean isSignFile) {
        mIsSignFile = isSignFile;
    }

    /**
     * Neither conversion reads mIsSignFile; the caller picks toBinderFile or toSignatureFile. Both
     * copy only the object id and the item id.
     */
    public BinderFile toBinderFile() {
        BinderFile binderFile = new BinderFile();
        binderFile.setObjectId(getObjectId());
        binderFile.setId(this.getItemId());
        return binderFile;
    }

    public SignatureFile toSignatureFile() {
        SignatureFile signFile = new SignatureFile();
        signFile.setObjectId(getObjectId());
        signFile.setId(this.getItemId());
        return signFile;
    }
}
