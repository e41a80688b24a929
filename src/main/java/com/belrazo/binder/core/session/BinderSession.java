package com.belrazo.binder.core.session;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.util.Log;

/**
 * A push session of the app (the host's provider, such as the FCM one): it registers for a
 * device token and hands each token on for the signed-in account. userId is the account the
 * token belongs to (null: the current user), sessionKey the token held.
 */
public abstract class BinderSession {
    private static final String TAG = "BinderSession";

    protected String userId;
    protected String sessionKey;

    /**
     * Asks the push service for a token; it arrives in onToken.
     */
    public abstract void register();

    /**
     * Gives the token up.
     */
    public abstract void unregister();

    public abstract void onToken(String token);

    /**
     * The user signed in: registers for a token, or hands on the one already held.
     */
    public void start() {
        Log.d(TAG, "start: hasToken={}", sessionKey != null);
        if (sessionKey == null) {
            register();
        } else {
            onToken(sessionKey);
        }
    }

    public void stop() {
        unregister();
    }

    /**
     * The user came online: the token is registered for this session again.
     */
    public void onConnected() {
        start();
    }

    /**
     * An account was added on this device: its token goes to that account.
     */
    public void onAccountAdded(String accountId) {
        Log.d(TAG, "onAccountAdded: accountId={}", accountId);
        userId = accountId;
        start();
    }

    /**
     * The user unlinked: the token is given up.
     */
    public void release() {
        stop();
        userId = null;
    }

    /**
     * A screen of the app started; providers that need one override this.
     */
    public void attachActivity(Activity activity) {
    }

    /**
     * A notification was opened with this intent; providers that track them override this.
     */
    public void handleIntent(Intent intent) {
    }
}
