/*
 * A queued task that shows the logged-out snackbar for one account on whatever activity the task
 * runner passes to run. The SessionExpiredCallback argument is not stored.
 */
package com.belrazo.mepwl;

import android.app.Activity;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.mepsdk.account.AccountManager;

class UnlinkAction extends ActivityTask {

    final AccountEntity entity;

    UnlinkAction(final SessionExpiredCallback owner, final AccountEntity entity) {
        this.entity = entity;
    }

    @Override
    public void run(final Activity activity) {
        AccountManager.getInstance().showLoggedOutSnackbar(activity, entity);
    }
}
