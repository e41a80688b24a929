/*
 * Continues a CompanyLoginTask once its group load returns: on success it links the client by
 * phone number with the task's identifier, password, domain, SSO flag and callback; on error, if
 * the presenter still has a view, it hides progress and shows error 3000.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.mepsdk.MepClientInternal;

class CompanyLoginCallback implements ResultCallback<OrgEntity> {
    final CompanyLoginTask task;

    CompanyLoginCallback(CompanyLoginTask task) {
        this.task = task;
    }

    @Override
    public void onCompleted(OrgEntity orgEntity) {
        MepClientInternal.linkWithPhoneNumber2(task.identifier, task.password, task.domain,
                task.ssoEnabled, task.callback);
    }

    @Override
    public void onError(int code, String msg) {
        if (task.presenter.view != null) {
            task.presenter.view.hideProgress();
            task.presenter.view.showLoginError2(3000, false);
        }
    }
}
