/*
 * Subscribes to the "mentionmes" list of a bound entity, leaving the parsing of replies to
 * subclasses through two abstract hooks. uploadFile only stores the entity and listener that later
 * calls use. fetchBinderFiles starts the subscription with initAll set to true. Each new
 * subscription cancels the previous one through the shared requestId. cleanup empties both feed
 * maps and ends the subscription.
 */
package com.belrazo.binder.model.interactor;

import org.apache.commons.lang3.StringUtils;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class MentionFeedInteractor implements FileInteractor {
    private static final String TAG = MentionFeedInteractor.class.getSimpleName();
    protected ApiClient client = SessionManager.getClient();

    protected EntityBase entity;
    protected BinderFileListener listener;

    /**
     * Both maps are filled by subclasses; cleanup clears them, which leaves them empty but still
     * usable.
     */
    protected Map<String, Feed> feeds = new HashMap<>();
    protected Map<String, String> feedIds = new HashMap<>();

    private String requestId;

    /**
     * Detaches the current subscription's handler and clears requestId; with no active
     * subscription it has no effect.
     */
    private void cancelRequest() {
        if (!StringUtils.isEmpty(requestId)) {
            client.removeSubscribeListener(requestId);
            requestId = null;
        }
    }

    @Override
    public void fetchBinderFiles(ResultCallback<List<Feed>> callback) {
        retrieveMentionFeeds2(callback, true);
    }

    @Override
    public <T extends EntityBase> void uploadFile(T entity, BinderFileListener listener) {
        this.entity = entity;
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        if (feeds != null) {
            feeds.clear();
        }
        if (feedIds != null) {
            feedIds.clear();
        }
        cancelRequest();
    }

    /**
     * With no bound entity it only logs, and the callback is never called. Otherwise any previous
     * subscription is cancelled first, the first reply goes to handleFeedsResponse with the
     * callback, and every later update or plain response goes to handleFeedsUpdate.
     */
    public void retrieveMentionFeeds2(final ResultCallback<List<Feed>> callback, boolean initAll) {
        if (entity == null) {
            Log.w(TAG, "subscribe(), no entity!");
            return;
        }

        cancelRequest();
        Request request = new Request("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        client.setSubscribeListener(requestId, new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response resp, String correlation) {
                handleFeedsResponse(resp, callback);
            }

            @Override
            public void onUpdate(Response resp, String correlation) {
                handleFeedsUpdate(resp);
            }

            public void onResponse(Response resp, String correlation) {
                onUpdate(resp, correlation);
            }
        });

        request.setRequestId(requestId);
        request.setObjectId(entity.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "mentionmes");
        // initAll is sent as the is_initall_mentiones parameter; fetchBinderFiles always passes
        // true.
        request.addParam("is_initall_mentiones",  initAll);

        Log.i(TAG, "retrieveMentionFeeds(), req={}", request);
        client.subscribe(request);
    }

    /**
     * Called with the first reply of the subscription; the implementation must report to the
     * callback itself, since nothing else here does.
     */
    protected abstract void handleFeedsResponse(Response resp, ResultCallback<List<Feed>> callback);
    protected abstract void handleFeedsUpdate(Response resp);

}
