package app.link.base;

import android.net.Uri;

import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.CoreSdk;
import com.belrazo.util.Log;

/**
 * Base of the app's link handlers (meet, group and org join, app links, transactions): the link,
 * whether it is well formed (isValid) and what it does (handle); outcomes go to a Callback.
 */
public abstract class ChatProvider {
    private static final String TAG = "ChatProvider";

    protected final Uri uri;

    /**
     * What a link handler reports to its screen.
     */
    public interface Callback {
        void showProgress();

        void hideProgress();

        void onInvalidLink();

        void onError();

        void onNoNetwork();

        void onFinish();
    }

    public ChatProvider(Uri uri) {
        this.uri = uri;
    }

    public abstract boolean isValid();

    public abstract void handle();

    /**
     * Loads the org of the link's server ("https://" + the link's host and port).
     */
    public static void resolve(Uri uri, ResultCallback<OrgEntity> callback) {
        String domain = "https://" + uri.getAuthority();
        Log.d(TAG, "resolve: {}", domain);
        CoreSdk.getInstance().getGroupManager().getGroupByDomain(domain, callback);
    }
}
