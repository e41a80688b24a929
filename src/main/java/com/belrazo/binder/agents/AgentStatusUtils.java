/*
 * Null-safe checks that sort an AgentDevice by its OS type code; a null agent counts as neither.
 */
package com.belrazo.binder.agents;

import com.belrazo.binder.model.entity.AgentDevice;

public class AgentStatusUtils {

    public static boolean isActive(AgentDevice agent) {
        if (agent == null) {
            return false;
        }
        return agent.getOsType() == 100;
    }

    public static boolean isPending(AgentDevice agent) {
        if (agent == null) {
            return false;
        }
        int type = agent.getOsType();
        // Four codes count as pending; any code that is neither pending nor active gives false
        // from both checks.
        return type == 20 || type == 30 || type == 10 || type == 0;
    }
}
