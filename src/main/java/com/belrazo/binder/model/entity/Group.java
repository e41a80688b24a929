/*
 * Builds an organization view from a group JSON object passed at construction. The constructor
 * keeps the JSON and its integrations array, flattens the tag list into a name-to-value object,
 * and loads tags, caps and settings into the inherited stores. Integration flags start as null and
 * are all worked out together on the first call to any has...Integration method; later calls
 * return the cached values. Listener and binder id methods do nothing.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.common.util.JsonUtils;
import com.belrazo.isdk.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Group extends OrgEntity {

    private final JSONObject json;

    private final JSONArray integrations;

    private final JSONObject tagsJson;

    /**
     * null means the integrations have not been parsed yet.
     */
    private Boolean hasWechat = null, hasWhatsapp = null, hasLine = null;

    public Group(ApiClient client, String personId,
                         JSONObject json) {
        super(client, "");
        this.json = json;
        this.integrations = JsonUtils.getJSONArray(json, "integrations");
        // buildTags reads the json field, so it must run after that field is set.
        this.tagsJson = buildTags();
        tags.update(tagsJson);
        caps.update(JsonUtils.getJSONObject(json, "group_caps"));
        settings.update(JsonUtils.getJSONObject(json, "group_settings"));
    }

    // Flattens the tag list into a name -> string_value object.
    private JSONObject buildTags() {
        JSONObject tagsJson = new JSONObject();
        JSONArray tagsArray = JsonUtils.getJSONArray(json, "tags");
        int tagsLen = tagsArray.length();
        try {
            for (int i = 0; i < tagsLen; i++) {
                JSONObject tag = tagsArray.optJSONObject(i);
                // A later tag with the same name replaces an earlier one. For example, tags
                // [{name:"a",string_value:"1"},{name:"b",string_value:"2"}] become
                // {"a":"1","b":"2"}.
                if (tag != null) tagsJson.putOpt(tag.optString("name"), tag.optString("string_value"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tagsJson;
    }

    private void parseIntegrations() {
        // All three flags start false, so one pass sets every flag, whichever getter triggered it.
        hasWhatsapp = hasWechat = hasLine = Boolean.FALSE;
        int integLen = integrations.length();
        for (int i = 0; i < integLen; i++) {
            JSONObject inte = integrations.optJSONObject(i);
            if (inte != null) {
                String type = inte.optString("type");
                // Type names match regardless of case.
                if ("GROUP_INTEGRATION_WECHAT".equalsIgnoreCase(type)) {
                    hasWechat = Boolean.TRUE;
                } else if ("GROUP_INTEGRATION_WHATSAPP".equalsIgnoreCase(type)) {
                    hasWhatsapp = Boolean.TRUE;
                } else if ("GROUP_INTEGRATION_LINE".equalsIgnoreCase(type)) {
                    hasLine = Boolean.TRUE;
                }
            }
        }
    }

    @Override
    public String getGroupCaps() {
        return json == null ? "" : JsonUtils.getJSONObject(json, "group_caps").toString();
    }

    @Override
    public String getOrgKey() {
        return json.optString("id");
    }

    @Override
    public final int getSubscriptionStatus() {
        // Example: "GROUP_EXPIRED_SUBSCRIPTION" maps to 300; an unknown or missing status maps to
        // 0.
        String status = json.optString("status");
        if ("GROUP_NORMAL_SUBSCRIPTION".equals(status))
            return 100;
        else if ("GROUP_CANCELED_SUBSCRIPTION".equals(status))
            return 200;
        if ("GROUP_EXPIRED_SUBSCRIPTION".equals(status))
            return 300;
        return 0;
    }

    @Override
    public String getSupportEmailAddress() {
        // Reads support.user.email from the group JSON.
        JSONObject supportJson = JsonUtils.getJSONObject(json, "support");
        JSONObject userJson = JsonUtils.getJSONObject(supportJson, "user");
        return userJson.optString("email");
    }

    @Override
    public String getName() {
        return json.optString("name");
    }

    @Override
    public String getGroupSettings() {
        return json == null ? "" : JsonUtils.getJSONObject(json, "group_settings").toString();
    }

    @Override
    public String getGroupTags() {
        return tagsJson == null ? "" : tagsJson.toString();
    }

    @Override
    public boolean hasLineIntegration() {
        if (hasLine == null) parseIntegrations();
        return hasLine;
    }

    @Override
    public boolean hasWechatIntegration() {
        if (hasWechat == null) parseIntegrations();
        return hasWechat;
    }

    @Override
    public boolean hasWhatsappIntegration() {
        if (hasWhatsapp == null) parseIntegrations();
        return hasWhatsapp;
    }

    @Override
    public void setBinderId(String binderId) {
    }

    @Override
    public void addListener(OrgListener listener) {
    }

    @Override
    public void removeListener(OrgListener listener) {

    }
}
