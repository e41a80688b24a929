package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.User2;

import java.util.Collection;

/**
 * this class is responsible to get team list and to look up team members
 */
public interface TeamListInteractor {

    /**
     * Listener for incremental changes to the team list; TeamListInteractorImpl calls each method
     * only with a non-empty collection.
     */
    interface TeamListListener {
        void onTeamsAdded(Collection<Team> added);

        void onTeamsUpdated(Collection<Team> updated);

        void onTeamsDeleted(Collection<Team> deleted);
    }

    /**
     * Subscribes to the team list; the callback receives the initial list or an error, and later
     * changes go to the listener.
     */
    void subscribe3(ResultCallback<Collection<Team>> callback);

    User2 findMemberById(String userId);

    User2 findMemberByPhone(String phone);

    void cleanup();
}
