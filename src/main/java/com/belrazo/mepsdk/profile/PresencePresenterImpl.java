/*
 * Shows one user's presence on an attached PresenceView, using the SDK-wide PresenceManager.
 * Attaching a view starts a one-time status query. For the signed-in user it also subscribes to
 * live changes, and both paths end in showPresenceInfo2. Detaching or cleanup unsubscribes and
 * drops the view, so null checks discard late results.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.util.Log;

public class PresencePresenterImpl implements PresencePresenter {

    private static final String TAG = "PresencePresenterImpl";
    private PresenceView view;
    private final User2 user;
    private final PresenceManager presenceManager;
    /**
     * Answers the query started in attachView. A failure is only logged, so the view keeps
     * whatever presence it showed before.
     */
    private final ResultCallback<PresenceInteractor.PresenceData> presenceCallback = new ResultCallback<PresenceInteractor.PresenceData>() {
        @Override
        public void onCompleted(PresenceInteractor.PresenceData presence) {
            if (view != null) {
                view.showPresenceInfo2(presence);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Log.d(TAG, "query user(id={}) presence status failed, code={}, msg={}", user, errorCode, errorMessage);
        }
    };
    /**
     * Pushes live status changes while registered, which happens only for the user's own presence.
     */
    private final PresenceManager.PresenceStatusListener presenceListener = new PresenceManager.PresenceStatusListener() {

        @Override
        public void onStatusChanged(PresenceInteractor.PresenceData presence) {
            if (view != null) {
                view.showPresenceInfo2(presence);
            }
        }
    };

    public PresencePresenterImpl(User2 user) {
        this.user = user;
        presenceManager = CoreSdk.getInstance().getPresenceManager();
    }

    @Override
    public void init(Void dataset) {

    }

    public void initialize(Void dataset) {
        init(dataset);
    }

    @Override
    public void attachView(PresenceView view) {
        this.view = view;
        presenceManager.queryStatus(user, presenceCallback);
        // Other users get just the snapshot from the query above; only one's own status is
        // followed live.
        if (user.isMyself()) {
            presenceManager.addStatusListener(presenceListener);
        }
    }

    @Override
    public void detachView() {
        // The listener is removed whether or not attachView added it. The view is then dropped so
        // pending callbacks become no-ops.
        presenceManager.removeStatusListener(presenceListener);
        view = null;
    }

    @Override
    public void cleanup() {
        presenceManager.removeStatusListener(presenceListener);
        view = null;
    }
}
