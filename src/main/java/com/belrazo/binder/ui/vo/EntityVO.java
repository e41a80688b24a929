/*
 * Holds an object id and an item id, and equality and hashing both depend on these two values.
 */
package com.belrazo.binder.ui.vo;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class EntityVO {

    private String mObjectId;
    private String mItemId;

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String id) {
        this.mObjectId = id;
    }

    public String getItemId() {
        return mItemId;
    }

    public void setItemId(String id) {
        this.mItemId = id;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares getClass rather than using instanceof, so a subclass such as MeetBinderObjectVO
        // never equals a plain EntityVO with the same ids. This keeps equals symmetric.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        // object must be EntityVO at this point
        EntityVO vo = (EntityVO) obj;
        return new EqualsBuilder()
                .append(mObjectId, vo.mObjectId)
                .append(mItemId, vo.mItemId)
                .isEquals();
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects share a hash. Both
     * builders accept null ids.
     */
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(mObjectId)
            .append(mItemId)
            .toHashCode();
    }
}
