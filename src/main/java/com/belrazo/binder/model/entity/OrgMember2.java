/*
 * Extends the user entity with organization membership data, reading the owner flag, organization
 * id, brand name and team id from stored properties by key.
 */
package com.belrazo.binder.model.entity;

public class OrgMember2 extends User2 {

    public static final String FIELD_ORG_BRAND_NAME = "org_name";
    public static final String FIELD_ORG_ID = "org_id";
    public static final String FIELD_IS_OWNER = "is_owner";
    public static final String FIELD_TEAM_ID = "team_id";

    public boolean isOwner2() {
        return super.getBooleanProperty(FIELD_IS_OWNER);
    }

    @Override
    public String getOrgId() {
        return super.getStringProperty(FIELD_ORG_ID);
    }

    /**
     * The brand name is read from the "org_name" key; there is no separate brand key.
     */
    @Override
    public String getOrgBrandName() {
        return super.getStringProperty(FIELD_ORG_BRAND_NAME);
    }

    public String getTeamId() {
        return super.getStringProperty(FIELD_TEAM_ID);
    }
}
