package com.belrazo.binder.model.entity;

/**
 * This class defines a binder item.
 */
public class BinderItem extends EntityBase {

    /**
     * Set from outside, and null until setParent is called.
     */
    private UserBinder parent;

    public void setParent(UserBinder parent) {
        this.parent = parent;
    }

    public void setOrgId(String orgId) {
        setObjectId(orgId);
    }

    public long getSequence() {
        return super.getLongProperty("sequence");
    }

    public String getName() {
        return super.getStringProperty("name");
    }

    /**
     * Returns the parent user binder object.
     *
     * @return the parent <code>UserBinder</code> object of the binder item.
     */
    public UserBinder getParent() {
        return parent;
    }

    /**
     * Returns the embedded binder id.
     *
     * @return the embedded binder id, see
     *         {@link com.belrazo.binder.model.entity.UserBinder#getId UserBinder.getId()}.
     */
    public String getBinderId() {
        return super.getStringProperty("binder");
    }

    /**
     * Returns the order number of the binder item.
     *
     * @return The order number
     */
    public String getOrderNumber() {
        return super.getStringProperty("order_num");
    }

    public long getPictureSequence() {
        return super.getLongProperty("picture_sequence");
    }
}
