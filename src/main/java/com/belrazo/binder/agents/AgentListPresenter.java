package com.belrazo.binder.agents;

import com.belrazo.binder.model.entity.User2;

/**
 * Presenter of the desktop agent list: starts the agents subscription and keeps its view told.
 */
public interface AgentListPresenter {
    void initInteractor(User2 init);

    void attachView(AgentListView view);

    void cleanup();

    /**
     * Shows the message of the current binder.
     */
    void onMessageChanged();
}
