/*
 * Carries the phone-login identifier, password, domain, SSO flag and result callback for a
 * LoginPresenter. Executing it loads the group through CoreSdk's group manager, and
 * CompanyLoginCallback reads these fields to link by phone number once the load completes, or to
 * report error 3000 to the presenter's view if it fails.
 */
package com.belrazo.mepwl.login;

import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.domain.BaseAction;
import com.belrazo.sdk.common.ApiCallback;

class CompanyLoginTask extends BaseAction<String, Void> {
    final LoginPresenter presenter;
    final String identifier;
    final String password;
    final String domain;
    final boolean ssoEnabled;
    final ApiCallback callback;

    CompanyLoginTask(LoginPresenter presenter, Void request, String identifier, String password, String domain,
                     boolean ssoEnabled,
                     ApiCallback callback) {
        super(request);
        this.presenter = presenter;
        this.identifier = identifier;
        this.password = password;
        this.domain = domain;
        this.ssoEnabled = ssoEnabled;
        this.callback = callback;
    }

    @Override
    public void execute(String s) {
        CoreSdk.getInstance().getGroupManager().loadGroup(new CompanyLoginCallback(this));
    }

    /**
     * Delegates to execute, so either entry point starts the same group load.
     */
    public void run(String s) {
        execute(s);
    }
}
