/*
 * Fetches feed entries from the SDK's subscription feeds and turns each general card they carry
 * into GeneralFeedData items. Both fetch methods hand their results to FeedsCallback, which runs
 * every feed through toGeneralFeeds and flattens the items into one list in feed order. Errors
 * pass through unchanged. toGeneralFeeds parses the comment's rich text as JSON, reads the card's
 * data as a JSON array and maps each element with Gson.
 */
package com.belrazo.mepsdk.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.SubscriptionFeeds;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;
import com.belrazo.util.Log;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The general feeds of the user's subscribed channels: a channel posts them as comments whose rich
 * text is {"card": {"type": "general", "data": "[feed, ...]"}}.
 */
public class GeneralFeedUtils {
    private static final String TAG = "GeneralFeedUtils";

    /**
     * The general feeds of all the user's channels.
     */
    public static void fetchGeneralFeeds(final ResultCallback<List<GeneralFeedData>> callback) {
        SubscriptionFeeds subscriptionFeeds = CoreSdk.getInstance().getSubscriptionFeeds();
        subscriptionFeeds.fetchAllFeeds(new FeedsCallback(callback));
    }

    /**
     * The general feeds of one channel.
     */
    public static void loadBinderGeneralFeeds(UserBinder binder, final ResultCallback<List<GeneralFeedData>> callback) {
        SubscriptionFeeds subscriptionFeeds = CoreSdk.getInstance().getSubscriptionFeeds();
        subscriptionFeeds.fetchBoardFeeds(binder, new FeedsCallback(callback));
    }

    /**
     * The feeds a general card carries; null for a feed that is not one. Each keeps the feed it came
     * from (key), its channel (owner) and time.
     */
    public static List<GeneralFeedData> toGeneralFeeds(Feed feed) {
        PostEntity comment = feed == null ? null : feed.getBoardComment();
        String text = comment == null ? null : comment.getRichText();
        // A missing feed, comment or text all end here with null, the same answer as for a feed
        // that is not a card.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject card = new JSONObject(text).optJSONObject("card");
            if (card == null || !"general".equals(card.optString("type"))) {
                return null;
            }
            // data holds the array as a string that is parsed a second time. Without data, the
            // default "[]" gives an empty list, which differs from the null returned for
            // non-general feeds.
            JSONArray items = new JSONArray(card.optString("data", "[]"));
            Gson gson = new Gson();
            List<GeneralFeedData> result = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                GeneralFeedData data = gson.fromJson(items.get(i).toString(), GeneralFeedData.class);
                // These three fields come from the enclosing feed and overwrite any value the
                // item's own JSON set, so all items of one card share key, owner and time.
                data.setKey(feed.getId());
                data.setOwnerId(feed.getObjectId());
                data.setCreatedTime(feed.getCreatedTime());
                result.add(data);
            }
            return result;
        } catch (JSONException e) {
            Log.w(TAG, "toGeneralFeeds: invalid card {}", text);
            return null;
        }
    }

    private static final class FeedsCallback implements ResultCallback<List<Feed>> {
        private final ResultCallback<List<GeneralFeedData>> callback;

        FeedsCallback(ResultCallback<List<GeneralFeedData>> callback) {
            this.callback = callback;
        }

        @Override
        public void onCompleted(List<Feed> feeds) {
            List<GeneralFeedData> result = new ArrayList<>();
            for (Feed feed : feeds) {
                List<GeneralFeedData> list = toGeneralFeeds(feed);
                // Feeds that are not general cards return null and are skipped, so the result can
                // be empty but is never null.
                if (list != null) {
                    result.addAll(list);
                }
            }
            // A null caller callback is allowed; the conversion still runs and the result is
            // dropped.
            if (callback != null) {
                callback.onCompleted(result);
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            if (callback != null) {
                callback.onError(errorCode, message);
            }
        }
    }
}
