/*
 * Reads an agent device's agent id, OS type, online and passcode flags, and name from the
 * inherited property store, each looked up by a fixed key.
 */
package com.belrazo.binder.model.entity;

/**
 * Agent device entity.
 */
public class AgentDevice extends FileEntry {

    public AgentDevice() {
        super();
    }

    public String getAgentId() {
        return super.getStringProperty("agent_id");
    }

    public int getOsType() {
        return super.getIntProperty("os_type");
    }

    public boolean isOnline() {
        return super.getBooleanProperty("is_online");
    }

    public boolean hasPasscode() {
        return super.getBooleanProperty("has_passcode");
    }

    /**
     * Replaces the inherited getName with a lookup of the "name" property.
     */
    @Override
    public String getName() {
        return super.getStringProperty("name");
    }

}
