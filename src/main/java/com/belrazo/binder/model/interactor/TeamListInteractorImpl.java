/*
 * Keeps a live view of the teams the current user belongs to and answers member lookups from it.
 * subscribe3 clears the cache and subscribes to the groups property of the user's object. The
 * first response fills the cache and completes the callback, and later pushes are split into
 * added, updated and deleted teams for the listener. Only groups whose Team type is 10 are kept.
 * findMemberById and findMemberByPhone scan every cached team's members under a lock on the map,
 * and cleanup closes the subscription while leaving the cache in place.
 */
package com.belrazo.binder.model.interactor;

import android.telephony.PhoneNumberUtils;

import com.belrazo.binder.model.entity.OrgMember2;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of TeamListInteractor
 */
public class TeamListInteractorImpl implements TeamListInteractor {
    private static final String logTag = "TeamListInteractorImpl";
    /**
     * Maps team id to Team and holds only teams of type 10; it is filled by the initial response
     * and ADD updates and shrunk by DELETE updates.
     */
    private final Map<String, Team> teamsById = new HashMap<String, Team>();
    private TeamListListener listener;
    private String requestId;
    private ApiClient sdk;

    public TeamListInteractorImpl() {
        sdk = SessionManager.getApiClient();
    }

    private void handleRetrieveTeamsResponse(Response response,
                                             ResultCallback<Collection<Team>> callback) {
        Log.i(logTag, "handelRetrieveTeamsResponse(), response={}", response);
        // For a null response the callback is not called.
        if (response == null) {
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getContent();
            if (data != null) {
                List<ResponseData> teamList = data.getList("groups");
                if (teamList != null) {
                    for (ResponseData tm : teamList) {
                        String teamId = tm.getString("id");
                        // A Team is built from the user object id and the group id, and its type
                        // decides whether it is cached; other groups are dropped silently.
                        Team team = new Team(sdk.getUserObjectId(), teamId);
                        if (10 == team.getType()) {
                            teamsById.put(teamId, team);
                        }
                    }
                }

            }
            if (callback != null) {
                // The callback receives the map's live values view, not a copy, so later updates
                // show through it. It is empty when the response lists no teams, since subscribe3
                // cleared the map.
                callback.onCompleted(teamsById.values());
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * get list added teams, updated teams, deleted teams, then notify listener
     *
     * @param response response which has teams update info.
     */
    private void handleTeamsUpdate2(Response response) {
        Log.i(logTag, "handleTeamsUpdate(), response={}", response);
        if (response == null) {
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getContent();
            if (data != null) {
                List<ResponseData> groupList = data.getList("groups");
                // Updates without a groups list are ignored entirely, with no listener call.
                if (groupList != null) {
                    List<Team> addedTeams = null;
                    List<Team> deletedTeams = null;
                    List<Team> updatedTeams = null;

                    for (ResponseData group : groupList) {
                        String groupId = group.getString("id");
                        String operation = group.getString("operation");
                        if ("ADD".equals(operation)) {
                            Team team = teamsById.get(groupId);
                            // A group already cached is reported again as added without being
                            // rebuilt. A new one is built and, if its type is not 10, skipped, so
                            // it appears in neither the cache nor the added batch.
                            if (team == null) {
                                team = new Team(sdk.getUserObjectId(), groupId);
                                if (10 != team.getType()) {
                                    continue;
                                }
                                teamsById.put(groupId, team);
                            }
                            if (addedTeams == null)
                                addedTeams = new ArrayList<Team>();

                            addedTeams.add(team);
                        } else if ("UPDATE".equals(operation)) {
                            Team team = teamsById.get(groupId);
                            // Updates for teams not in the cache are dropped.
                            if (team != null) {
                                if (updatedTeams == null)
                                    updatedTeams = new ArrayList<Team>();

                                updatedTeams.add(team);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Removal and report happen only for cached teams, so a DELETE for an
                            // unknown or filtered group has no effect; other operation values are
                            // ignored.
                            Team team = teamsById.remove(groupId);
                            if (team != null) {
                                if (deletedTeams == null)
                                    deletedTeams = new ArrayList<Team>();

                                deletedTeams.add(team);
                            }
                        }
                    }

                    // Example: ADD a (new, type 10), ADD b (new, another type) and DELETE c
                    // (cached) yield onTeamsAdded([a]) then onTeamsDeleted([c]); b is skipped, and
                    // no update call is made because that batch stays null.
                    if (listener != null) {
                        if (addedTeams != null && !addedTeams.isEmpty()) {
                            listener.onTeamsAdded(addedTeams);
                        }

                        if (updatedTeams != null && !updatedTeams.isEmpty()) {
                            listener.onTeamsUpdated(updatedTeams);
                        }

                        if (deletedTeams != null && !deletedTeams.isEmpty()) {
                            listener.onTeamsDeleted(deletedTeams);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancel current subscribe request
     */
    private void cancelSubscription() {
        if (!StringUtils.isEmpty(requestId)) {
            sdk.unsubscribe(requestId);
            requestId = null;
        }
    }

    /**
     * Subscribe team list.
     */
    @Override
    public void subscribe3(final ResultCallback<Collection<Team>> callback) {
        // Fails fast with IllegalStateException when there is no ApiClient, before any state is
        // touched.
        if (sdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        cancelSubscription();
        // Clearing before subscribing means the first response defines the whole cache, and teams
        // from an earlier subscription do not linger.
        teamsById.clear();
        requestId = UUID.randomUUID().toString();
        // The listener is registered under the new request id before the request goes out;
        // onExecute is routed to the initial handler and onResponse to the update handler.
        sdk.addSubscribeListener(requestId, new ApiClient.SubscribeListener() {
            @Override
            public void onSubscribeResponse(Response response, String reqId) {
                handleRetrieveTeamsResponse(response, callback);
            }

            public void onExecute(Response response, String reqId) {
                onSubscribeResponse(response, reqId);
            }

            @Override
            public void onSubscribeUpdate(Response response, String reqId) {
                handleTeamsUpdate2(response);
            }

            public void onResponse(Response response, String reqId) {
                onSubscribeUpdate(response, reqId);
            }
        });
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setSubscribe(true);
        req.setObjectId(sdk.getUserObjectId());
        req.addArg("property", "groups");
        Log.v(logTag, "subscribe(), request={}", req);
        sdk.subscribe(req);
    }

    @Override
    public User2 findMemberById(String id) {
        // Empty or null ids return null without scanning.
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        if (teamsById != null) {
            synchronized (teamsById) {
                Collection<Team> teams = teamsById.values();
                if (teams != null) {
                    // Returns the first member whose user id matches; a user in several teams may
                    // be found in any of them, since HashMap iteration order is not defined.
                    for (Team team : teams) {
                        List<OrgMember2> members = team.getMembers();
                        if (members != null) {
                            for (OrgMember2 member : members) {
                                if (StringUtils.equals(member.getUserId(), id)) {
                                    return member;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public User2 findMemberByPhone(String phone) {
        if (StringUtils.isEmpty(phone)) {
            return null;
        }

        if (teamsById != null) {
            synchronized (teamsById) {
                Collection<Team> teams = teamsById.values();
                if (teams != null) {
                    for (Team team : teams) {
                        List<OrgMember2> members = team.getMembers();
                        if (members != null) {
                            for (OrgMember2 member : members) {
                                // The phone is compared with PhoneNumberUtils.compare against the
                                // general, work and mobile numbers in turn, so differently
                                // formatted forms of a number can still match; the first matching
                                // member wins.
                                if (PhoneNumberUtils.compare(phone, member.getPhoneNumber()) ||
                                        PhoneNumberUtils.compare(phone, member.getWorkPhoneNumber()) ||
                                        PhoneNumberUtils.compare(phone, member.getMobilePhoneNumber())) {
                                    return member;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Cancels the current subscription
     */
    @Override
    public void cleanup() {
        // Only the subscription is closed; cached teams stay available to the find methods.
        cancelSubscription();
    }
}
