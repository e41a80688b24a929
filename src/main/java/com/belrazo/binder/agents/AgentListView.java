/*
 * Calls the agent list presenter makes on its screen: setListItems replaces the whole list, and
 * gets null after a load error.
 */
package com.belrazo.binder.agents;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.AgentDevice;

import java.util.List;

public interface AgentListView extends BaseView {

    void showMessage(String binderId);

    void updateAgents(List<AgentDevice> agents);

    void addAgents(List<AgentDevice> agents);

    void removeAgents(List<AgentDevice> agents);

    void setListItems(List<AgentDevice> result);
}
