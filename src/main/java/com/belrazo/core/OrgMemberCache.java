/*
 * Keeps an in-memory, insertion-ordered map of organization members and fills it through paged
 * SEARCH_ORG_MEMBER requests sent on the given ApiClient. The first load starts in the constructor
 * when the SDK is ready, otherwise from a network listener once the user is logged on. loadPage
 * either replaces the whole cache (start sequence zero or below) or appends one page after the
 * last sequence. getCachedMembers reads that map without a request. search2 and searchByIds issue
 * one-off searches whose results never touch the cache. Every result is delivered through
 * callbacks.
 */
package com.belrazo.core;

import android.text.TextUtils;

import com.belrazo.binder.util.CollectionUtils;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.core.CoreSdk.NetworkStateListener;
import com.belrazo.core.ContactService.Filter;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

final class OrgMemberCache {

    private final CoreSdk dataManager;
    private final ApiClient orgClient;
    private final CacheState cache = new CacheState();
    /**
     * Fires on each network change, not just the first, so any later logon with a still-empty
     * cache retries the initial full load.
     */
    private final NetworkStateListener cacheListener = new NetworkStateListener() {
        @Override
        public void onNetworkStateChanged(boolean loggedOn) {
            if (loggedOn && cache.members.isEmpty()) loadPage(null, 0L, null);
        }
    };

    /**
     * relationSync is accepted but not stored.
     */
    OrgMemberCache(ApiClient orgClient, RelationSync relationSync) {
        this.orgClient = orgClient;
        dataManager = CoreSdk.getInstance();

        // When the SDK is not ready, the load is deferred until cacheListener sees a logged-on
        // state.
        if (dataManager.isReady()) loadPage(null, 0L, null);
        else dataManager.addNetworkStateListener(cacheListener);
    }

    /**
     * Detaches the network listener before clearing so a late logon cannot refill a released
     * cache. A request already in flight can still write into the cleared state when it answers.
     */
    void release() {
        dataManager.removeNetworkStateListener(cacheListener);

        cache.clear();
    }

    /**
     * Picks the cache key in priority order: user id, then email, then unique id. For example, a
     * user with an empty id and email "a@b" is keyed "a@b". Two users whose non-empty fields
     * coincide share one slot.
     */
    private static String userKey(User2 user) {
        String key = user.getUserId();
        if (!TextUtils.isEmpty(key)) return key;

        key = user.getEmail();
        if (!TextUtils.isEmpty(key)) return key;

        return user.getUniqueId();
    }

    /**
     * Sends one SEARCH_ORG_MEMBER request and converts the "group_users" list into OrgUser
     * objects. A failed response goes to onFailure. A success with no data, or with an empty list,
     * reports an empty list, a null next sequence and raw size 0.
     */
    private void searchGroupMembers(
            String keyword, long startSequence, final int pageSize, final PageCallback callback) {
        final String orgId = SessionManager.getInstance().getOrgId();
        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(orgId);
        req.put("keyword", keyword);
        req.put("start", startSequence);
        req.put("limit", pageSize);
        req.put("filter_internal", Boolean.TRUE);
        req.put("include_relation_user", Boolean.TRUE);

        Log.d(TAG, "searchGroupMembers: req={}", req);
        final long startTime = System.currentTimeMillis();
        orgClient.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response res, String reqId) {
                Log.d(TAG, "request takes {}ms", System.currentTimeMillis() - startTime);
                if (!res.isSuccess()) {
                    Log.i(TAG, "searchGroupMembers failed: code={}, msg={}", res.getErrorCode(), res.getErrorMessage());
                    callback.onFailure(res.getErrorCode(), res.getErrorMessage());
                    return;
                }

                ResponseData data = res.getData();
                if (data == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", res);
                    callback.onSuccess(Collections.<User2>emptyList(), null, 0);
                    return;
                }

                List<ResponseData> list = data.getList("group_users");
                if (CollectionUtils.isEmpty(list)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", res);
                    callback.onSuccess(Collections.<User2>emptyList(), null, 0);
                    return;
                }

                // rawSize is the number of entries the server returned, before any caller-side
                // filtering.
                int rawSize = list.size();
                Long nextSequence = null;
                List<User2> members = new ArrayList<User2>(list.size());
                int i = 0;
                for (ResponseData item : list) {
                    String id = item.getString("id");
                    OrgUser user = new OrgUser(orgId, id);
                    members.add(user);

                    // A next sequence is set only when the page is exactly full. It comes from the
                    // member at index pageSize - 1. With pageSize 100, a 100-item reply sets it
                    // from the 100th member, while a 99-item reply leaves it null, which callers
                    // treat as no more pages.
                    if (++i == pageSize) nextSequence = user.getSequence();
                }

                callback.onSuccess(members, nextSequence, rawSize);
            }
        });
    }

    /**
     * A startSequence of 0 or below means a full replace; anything larger appends the page that
     * starts there. A null callback still updates the cache.
     */
    void loadPage(final Filter filter, final long startSequence, final ContactService.PageCallback callback) {
        final boolean replace = startSequence <= 0L;
        int pageSize = 100;

        // On an empty cache the first request asks for 1000 members. A refresh asks for
        // max(totalCount + 1, 1000), so it can return every member loaded so far. For example,
        // totalCount 1500 gives 1501, and a 1500-item reply then leaves no next page. totalCount
        // 300 gives 1000.
        if (replace) {
            if (cache.members.isEmpty()) {
                pageSize = 1000;
                Log.d(TAG, "retrieve pages for cache at first time...");
            } else {
                pageSize = Math.max(cache.totalCount + 1, 1000);
                Log.d(TAG, "refresh existing pages...");
            }
        } else {
            // Appended pages always use 100.
            pageSize = 100;
            Log.d(TAG, "retrieve next page...");
        }

        // Captured only so the callbacks can log the size that was requested.
        final int requestedSize = pageSize;

        searchGroupMembers("", startSequence, pageSize, new PageCallback() {
            @Override
            public void onSuccess(List<User2> members, Long nextSequence, int rawSize) {
                List<User2> data = new ArrayList<>(members.size());
                // On replace, members are collected into a fresh map. On append, they are merged
                // straight into the live cache map.
                LinkedHashMap<String, User2> merged = replace ? new LinkedHashMap<String, User2>(members.size()) : cache.members;
                for (User2 member : members) {
                    String key = userKey(member);
                    // Removing the key first keeps the existing User2 instance when one is cached,
                    // so references held elsewhere remain the ones stored. On append, re-inserting
                    // the key also moves it to the end of the insertion order.
                    User2 old = cache.members.remove(key);
                    User2 current = old != null ? old : member;

                    // On replace, a key that appears twice in one reply has already left the
                    // cache, so the later object overwrites the earlier one and the duplicate is
                    // logged.
                    User2 dup = merged.put(key, current);
                    if (dup != null) Log.d(TAG, "duplicated user(key={}, old={}, new={})", key, dup, current);
                    // The filter is tested on the freshly parsed member, but the list handed to
                    // the callback holds the cached instance.
                    if (filter == null || filter.accept(member)) data.add(current);
                }
                // Clearing after the merge drops every member the refresh no longer returned, and
                // it also resets totalCount to zero before rawSize is added below.
                if (replace) {
                    cache.clear();
                    cache.members.putAll(merged);
                }

                cache.hasMore = nextSequence != null;
                cache.nextSequence = nextSequence == null ? 0L : nextSequence;
                // On append, rawSize adds to the running total. After a replace, the total equals
                // this reply's size.
                cache.totalCount += rawSize;
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) success, nextSequence={}, count={}, rawCount={}, totalCount={}",
                        startSequence, requestedSize, nextSequence, data.size(), members.size(), rawSize);
                if (callback != null) callback.onPageLoaded(data, cache.hasMore, cache.nextSequence);
            }

            @Override
            public void onFailure(int code, String error) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}",
                        startSequence, requestedSize, code, error);
                if (callback != null) callback.onError(code, error);
            }
        });
    }

    /**
     * Answers synchronously from the cache in insertion order and reports the stored paging state.
     * A null filter returns every cached member.
     */
    void getCachedMembers(Filter filter, ContactService.PageCallback callback) {
        Collection<User2> members = this.cache.members.values();
        List<User2> result = new ArrayList<>(members.size());
        if (filter == null) result.addAll(members);
        else for (User2 member : members)
                if (filter.accept(member)) result.add(member);

        callback.onPageLoaded(result, cache.hasMore, cache.nextSequence);
    }

    /**
     * Keyword search with a fixed page size of 100. Results are filtered after arrival and never
     * merged into the cache, and the callback must be non-null.
     */
    void search2(final String keyword, final Filter filter, final long startSequence, final ContactService.PageCallback callback) {
        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})...", keyword, startSequence, 100);
        searchGroupMembers(keyword, startSequence, 100, new PageCallback() {
            @Override
            public void onSuccess(List<User2> data, Long nextSequence, int rawSize) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) success, count={}, nextSequence={}, totalCount={}",
                        keyword, startSequence, 100, data.size(), nextSequence, rawSize);
                if (filter != null) {
                    List<User2> filtered = new ArrayList<>(data.size());
                    for (User2 entry : data) if (filter.accept(entry)) filtered.add(entry);
                    data = filtered;
                }
                // When there is no next sequence, hasMore is false and 0 is passed as the
                // sequence, the same convention loadPage uses.
                callback.onPageLoaded(data, nextSequence != null, nextSequence == null ? 0L : nextSequence);
            }

            @Override
            public void onFailure(int code, String error) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) failure, code={}, msg={}",
                        keyword, startSequence, 100, code, error);
                callback.onError(code, error);
            }
        });
    }

    /**
     * Looks up the given user ids in one request, with no paging or caching.
     */
    void searchByIds(List<String> list, final ResultCallback<List<OrgUser>> callback) {
        // With no callback, no request is sent at all.
        if (callback == null) return;

        // A null or empty id list completes immediately with an empty list, without a request.
        if (CollectionUtils.isEmpty(list)) {
            callback.onCompleted(Collections.<OrgUser>emptyList());
            return;
        }

        final String orgId = SessionManager.getInstance().getOrgId();
        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(orgId);
        req.put("user_ids", list);

        Log.d(TAG, "search: req={}", req);
        orgClient.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response res, String reqId) {
                Log.i(TAG, "search: resp={}", res);
                if (!res.isSuccess()) {
                    callback.onError(res.getErrorCode(), res.getErrorMessage());
                    return;
                }

                ResponseData data = res.getData();
                if (data == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", res);
                    callback.onCompleted(Collections.<OrgUser>emptyList());
                    return;
                }

                List<ResponseData> list = data.getList("group_users");
                if (CollectionUtils.isEmpty(list)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", res);
                    callback.onCompleted(Collections.<OrgUser>emptyList());
                    return;
                }

                List<OrgUser> users = new ArrayList<OrgUser>(list.size());
                for (ResponseData item : list) {
                    String id = item.getString("id");
                    OrgUser user = new OrgUser(orgId, id);
                    users.add(user);
                }

                callback.onCompleted(users);
            }
        });
    }

    /**
     * Mutable paging state shared by loadPage, getCachedMembers and release.
     */
    private final class CacheState {
        final LinkedHashMap<String, User2> members = new LinkedHashMap<String, User2>();
        long nextSequence = 0L;
        /**
         * Starts true so that, before the first reply, callers assume more data may exist. clear
         * restores the same starting values.
         */
        boolean hasMore = true;
        int totalCount = 0;

        void clear() {
            members.clear();
            nextSequence = 0L;
            hasMore = true;
            totalCount = 0;
        }
    }

    /**
     * Internal bridge between searchGroupMembers and its two callers. rawSize carries the server's
     * item count.
     */
    private interface PageCallback {
        void onSuccess(List<User2> data, Long nextSequence, int rawSize);

        void onFailure(int code, String error);
    }

    private static final String TAG = "OrgMemberCache";
}
