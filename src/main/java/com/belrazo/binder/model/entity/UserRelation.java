/*
 * User2 subclass for a relation entry that adds updated time, an integer order number, relation
 * status and a hidden flag, and prints its item id, user id and status.
 */
package com.belrazo.binder.model.entity;

public final class UserRelation extends User2 {

    public UserRelation(String userId, String objectId) {
        super(userId, objectId);
    }

    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    public int getOrderNumber() {
        try {
            // parseInt throws NumberFormatException for null or non-integer text. So "3" gives 3,
            // but null or "2.5" gives Integer.MAX_VALUE.
            return Integer.parseInt(super.getStringProperty("order_number"));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public int getRelationStatus() {
        return getIntProperty("relation_status");
    }

    @Override
    public String toString() {
        return "UserRelation{" +
                "mItemId='" + id + '\'' +
                ", mUserId='" + getUserId() + '\'' +
                ", mStatus='" + getRelationStatus() + '\'' +
                '}';
    }

    public boolean isHidden() {
        return getBooleanProperty("is_hidden");
    }
}
