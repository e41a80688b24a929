/*
 * Builds filtered lists of QuickLinkData from two sources: board feeds fetched through the
 * subscription board cache, whose board comments carry a JSON card, and a JSON array held in the
 * session config. The two async loaders run every fetched feed through toQuickLinks, merge the
 * links, drop those not meant for Android with filterByPlatform, and pass the list to the caller's
 * callback. getQuickLinks does the same work synchronously for config data and also filters by
 * display-option bits. No loader sorts its result; getComparator supplies the ordering.
 */
package com.belrazo.mepsdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.SubscriptionBoardCache;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinksUtil {

    private static final String TAG = "QuickLinksUtil";

    /**
     * Orders by order number, ascending. Ties are broken by updated time, newest first, but only
     * when both links have a non-empty fallback; otherwise the links compare equal. Example: order
     * numbers 1 and 2 give -1. Two links with order 3, non-empty fallbacks and times 500 and 300
     * put the 500 one first.
     */
    private static final Comparator<QuickLinkData> quickLinkComparator = new Comparator<QuickLinkData>() {
        @Override
        public int compare(QuickLinkData o1, QuickLinkData o2) {
            // order_number asc
            if (o1.getOrderNumber() > o2.getOrderNumber()) {
                return 1;
            } else if (o1.getOrderNumber() < o2.getOrderNumber()) {
                return -1;
            }
            // updated_time desc
            if (!TextUtils.isEmpty(o1.getFallback()) && !TextUtils.isEmpty(o2.getFallback())) {
                if (o1.getUpdatedTime() > o2.getUpdatedTime()) {
                    return -1;
                } else if (o1.getUpdatedTime() < o2.getUpdatedTime()) {
                    return 1;
                }
            }
            return 0;
        }
    };

    /**
     * load the binder's quick links
     */
    public static void loadBinderQuickLinks(final UserBinder binder,
                                            final ResultCallback<List<QuickLinkData>> callback) {
        // When the cache is null, nothing is fetched and the callback is never called.
        SubscriptionBoardCache subscriptionBoardCache = CoreSdk.getInstance().getSubscriptionBoardCache();
        if (subscriptionBoardCache != null) {
            subscriptionBoardCache.fetchFeeds(binder, new ResultCallback<List<Feed>>() {
                @Override
                public void onCompleted(List<Feed> feeds) {
                    // The capacity of 3 is only an initial size. Feeds whose conversion yields
                    // null or no links add nothing, so a null or empty feed list gives an empty
                    // result.
                    List<QuickLinkData> result = new ArrayList<>(3);
                    if (feeds != null) {
                        for (Feed feed : feeds) {
                            List<QuickLinkData> list = toQuickLinks(feed);
                            if (list != null && !list.isEmpty()) {
                                result.addAll(list);
                            }
                        }
                    }
                    filterByPlatform(result);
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
            });
        }
    }

    /**
     * load all quick links
     */
    public static void loadQuickLinks(final ResultCallback<List<QuickLinkData>> callback) {
        // Same flow as loadBinderQuickLinks, but over every feed the cache returns rather than one
        // binder's. A null cache again means no callback.
        SubscriptionBoardCache subscriptionBoardCache = CoreSdk.getInstance().getSubscriptionBoardCache();
        if (subscriptionBoardCache != null) {
            subscriptionBoardCache.fetchAllFeeds(new ResultCallback<List<Feed>>() {
                @Override
                public void onCompleted(List<Feed> feeds) {
                    List<QuickLinkData> result = new ArrayList<>(3);
                    if (feeds != null) {
                        for (Feed feed : feeds) {
                            List<QuickLinkData> list = toQuickLinks(feed);
                            if (list != null && !list.isEmpty()) {
                                result.addAll(list);
                            }
                        }
                    }
                    filterByPlatform(result);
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
            });
        }
    }

    /**
     * Removes, in place, each non-null link whose display options share no bit with flag. For
     * example, flag 1 keeps options 3 and drops options 2. Flag 0 drops every non-null link, and
     * null entries stay.
     */
    private static void filterByFlags(List<QuickLinkData> quickLinks, int flag) {
        if (quickLinks != null) {
            Iterator<QuickLinkData> itr = quickLinks.iterator();
            while (itr.hasNext()) {
                QuickLinkData quickLinkData = itr.next();
                if (quickLinkData != null) {
                    if ((quickLinkData.getDisplayOptions() & flag) == 0) {
                        itr.remove();
                    }
                }
            }
        }

    }

    /**
     * Only show the supported quick links for this platform.
     */
    public static void filterByPlatform(List<QuickLinkData> quickLinks) {
        // Only entries with identity "app" are checked. Such an entry is removed when it lists
        // platforms and "android" is not among them. Non-app links, app links with a null
        // platforms list, and null entries stay. The list is changed in place through its
        // iterator, so it must support removal.
        if (quickLinks != null) {
            Iterator<QuickLinkData> iterator = quickLinks.iterator();
            while (iterator.hasNext()) {
                QuickLinkData quickLinkData = iterator.next();
                if (quickLinkData != null && "app".equals(quickLinkData.getIdentity())) {
                    List<String> platforms = quickLinkData.getPlatforms();
                    if (platforms != null && !platforms.contains("android")) {
                        // not supported, ignore
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Get the quick links comparator
     */
    public static Comparator<QuickLinkData> getComparator() {
        return quickLinkComparator;
    }

    public static List<QuickLinkData> getQuickLinks(int flag) {
        JSONObject config = SessionManager.getInstance().getConfig();
        // Internal and external users read different config keys. getCurrentUser() is dereferenced
        // here, so a current user must be present.
        String key = SessionManager.getInstance().getCurrentUser().isExternal()
                ? "Quick_Links_Client" : "Quick_Links_Internal";

        if (config != null) {
            String jsonData = config.optString(key, "");
            if (!TextUtils.isEmpty(jsonData)) {
                JsonParser parser = new JsonParser();
                JsonArray json;
                try {
                    json = parser.parse(jsonData).getAsJsonArray();
                    Gson gson = new Gson();
                    List<QuickLinkData> result = new ArrayList<>();
                    for (JsonElement element : json) {
                        QuickLinkData quickLinkData = gson.fromJson(element,
                                QuickLinkData.class);
                        result.add(quickLinkData);
                    }
                    filterByPlatform(result);
                    filterByFlags(result, flag);
                    return result;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returned when there is no config, no data under the key, or the data fails to parse.
        // This list is immutable, unlike the list returned on success.
        return Collections.emptyList();
    }

    /**
     * Predicate form of filterByPlatform's rule. It returns false only for an "app" link whose
     * non-null platforms list lacks "android"; null links and every other case return true.
     */
    public static boolean isSupportedPlatform(QuickLinkData quickLink) {
        if (quickLink != null && "app".equals(quickLink.getIdentity())) {
            List<String> platforms = quickLink.getPlatforms();
            if (platforms != null) {
                return platforms.contains("android");
            }
        }
        return true;
    }

    /**
     * Parses the feed's board comment rich text as a JSON object. When its "card" object has
     * "type" "quicklink", the string form of its "data" value is parsed as a JSON array of links.
     * Example: {"card":{"type":"quicklink","data":"[{…},{…}]"}} gives two links. A null feed,
     * comment or text, another card type, or a parse failure returns null rather than an empty
     * list, so callers must null-check.
     */
    public static List<QuickLinkData> toQuickLinks(Feed feed) {
        if (feed == null) {
            Log.w(TAG, "toQuickLink: invalid feed!");
            return null;
        }
        PostEntity comment = feed.getBoardComment();
        if (comment == null) {
            Log.w(TAG, "toQuickLink: invalid comment!");
            return null;
        }
        String text = comment.getRichText();
        Log.d(TAG, "toQuickLink: richText={}", text);
        if (TextUtils.isEmpty(text)) {
            Log.w(TAG, "toQuickLink: invalid rich text");
            return null;
        }

        try {
            JSONObject json = new JSONObject(text);
            JSONObject card = json.optJSONObject("card");
            Log.d(TAG, "toQuickLink: card={}", card);
            if (card != null) {
                String type = card.optString("type");
                if ("quicklink".equals(type)) {
                    JsonParser parser = new JsonParser();
                    JsonArray linksJson;
                    try {
                        linksJson = parser.parse(card.optString("data")).getAsJsonArray();
                        Gson gson = new Gson();
                        List<QuickLinkData> result = new ArrayList<>();
                        for (JsonElement element : linksJson) {
                            QuickLinkData quickLinkData = gson.fromJson(element, QuickLinkData.class);
                            // Each link is stamped with the feed's object id as target, the feed
                            // id as fallback, and the feed's created time as updated time; the
                            // comparator's tie-break uses the last two. It also gets display
                            // option 1, which filterByFlags keeps for any flag with the lowest bit
                            // set.
                            quickLinkData.setTarget(feed.getObjectId());
                            quickLinkData.setFallback(feed.getId());
                            quickLinkData.setUpdatedTime(feed.getCreatedTime());
                            quickLinkData.setDisplayOptions(1);

                            result.add(quickLinkData);
                        }
                        return result;
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
