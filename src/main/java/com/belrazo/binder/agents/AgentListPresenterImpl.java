/*
 * Presenter that connects an AgentListView to a BinderInteractor. initInteractor creates an
 * AgentInteractorImpl and asks it for the session's current member's binders, with this presenter
 * as the listener. attachView shows progress and requests the full agent list, which replaces the
 * view's items. The listener callbacks pass added, updated and removed agents and message changes
 * to the view. initInteractor must run before attachView, because attachView skips loading while
 * there is no interactor; cleanup releases the interactor.
 */
package com.belrazo.binder.agents;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.AgentInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.util.Log;

import java.util.List;

public class AgentListPresenterImpl extends BasePresenter<AgentListView, User2>
        implements AgentListPresenter, BinderInteractor.BinderListListener {

    private static final String TAG = "AgentListPresenterImpl";
    /**
     * Null until initInteractor and null again after cleanup, so every use checks it first.
     */
    private BinderInteractor interactor;

    @Override
    public void onBindersAdded(List<AgentDevice> agents) {
        if (view != null) {
            view.addAgents(agents);
        }
    }

    @Override
    public void cleanup() {
        // Base cleanup runs first; nulling the interactor afterwards stops a second cleanup and
        // turns later onMessageChanged calls into no-ops.
        super.cleanup();
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onBindersUpdated(List<AgentDevice> agents) {
        if (view != null) {
            view.updateAgents(agents);
        }
    }

    @Override
    public void onMessageChanged() {
        if (interactor != null) {
            // The binder id is read from the interactor at notification time and handed to the
            // view unchanged.
            final String binderId = interactor.getBinderId();
            if (view != null) {
                view.showMessage(binderId);
            }
        }
    }

    @Override
    public void initInteractor(User2 init) {
        OrgMember currentMember = SessionManager.getInstance().getCurrentUser();
        interactor = new AgentInteractorImpl();
        interactor.retrieveMemberBinders(currentMember, this);
    }

    @Override
    public void attachView(AgentListView view) {
        super.attachView(view);

        showProgress();

        if (interactor != null) {
            // The result goes through a callback rather than a return value, so the list arrives
            // after attachView has returned.
            interactor.retrieveBinders(new ResultCallback<List<AgentDevice>>() {
                @Override
                public void onCompleted(List<AgentDevice> result) {
                    hideProgress();
                    // The outer view field is read again when the result arrives, because it may
                    // differ from the view that was passed to attachView.
                    if (AgentListPresenterImpl.this.view != null) {
                        AgentListPresenterImpl.this.view.setListItems(result);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    if (AgentListPresenterImpl.this.view != null) {
                        // On failure the view gets null rather than keeping its old list, so
                        // setListItems must accept null.
                        AgentListPresenterImpl.this.view.setListItems(null);
                    }
                    Log.e(TAG, "Error when subscribeAgents: errorCode = {}, message = {}",
                            errorCode, message);
                }
            });
        }
    }

    @Override
    public void onBindersRemoved(List<AgentDevice> agents) {
        if (view != null) {
            view.removeAgents(agents);
        }
    }
}
