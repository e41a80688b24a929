/*
 * Loads a flow's details through a BinderInteractor4 in initialize, and in attachView asks it for
 * checklists that it passes to the view. A chosen checklist is sent as an ActionPayload with code
 * 196 on the default EventBus. initialize must run with a non-null model before attachView, which
 * uses the interactor it creates; cleanup releases that interactor.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.ChecklistInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class ExistChecklistPresenterImpl extends BasePresenter<ExistChecklistView, BinderFlow> implements ExistChecklistPresenter {

    private BinderInteractor4 interactor;

    BinderFlow flow;

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (interactor != null) {
            interactor.cleanup();
            // Setting it to null makes a second cleanup skip it.
            interactor = null;
        }
    }

    @Override
    public void initialize(BinderFlow model) {
        // A null model leaves flow and interactor unset.
        if (model == null) {
            return;
        }

        flow = model;

        interactor = createInteractor();
        interactor.loadBinderDetails(flow, null, null, null, null);
    }

    BinderInteractor4 createInteractor() {
        return new ChecklistInteractorImpl();
    }

    @Override
    public void attachView(ExistChecklistView view) {
        super.attachView(view);

        this.view = view;

        // The callback reads the view field when it completes and skips the update if the field is
        // null by then.
        interactor.fetchPendingRequests(new ResultCallback<List<Checklist>>() {
            @Override
            public void onCompleted(List<Checklist> list) {
                if (ExistChecklistPresenterImpl.this.view != null) {
                    ExistChecklistPresenterImpl.this.view.showChecklist(list);
                }
            }
            @Override
            public void onError(int errCode, String errMsg) {

            }
        });

    }

    @Override
    public void selectChecklist(Checklist checklist) {
        ActionPayload ap = new ActionPayload(checklist, 196);
        EventBus.getDefault().post(ap);
    }
}
