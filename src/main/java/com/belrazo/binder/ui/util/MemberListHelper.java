/*
 * Fills a MentionListAdapter with the members and bots that can be mentioned, and works out which
 * user ids a message mentions. Reloading binder members first indexes the adapter's current user
 * items by user id, then clears it and adds back, for each incoming member or team member, the
 * instance already listed under that id if there is one. Every reload turns off per-add
 * notifications, sorts by display name and notifies once. When any user was not listed before, the
 * adapter's users are passed to the presence manager for a status query.
 */
package com.belrazo.binder.ui.util;

import android.support.v4.util.ArrayMap;

import com.belrazo.binder.util.CollectionUtils;
import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgMember2;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.CoreSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemberListHelper {
    public static final String TAG = "MemberListHelper";

    /**
     * Sorts users by their display name and bots by their bot name, ignoring case; any other item
     * sorts as an empty name, which puts it before named items.
     */
    private static final Comparator<Object> MEMBER_NAME_COMPARATOR = new Comparator<Object>() {

        private String nameOf(Object member) {
            if (member instanceof User2) {
                return ContactNameUtils.getNameOrDefault((User2)member);
            }

            if (member instanceof Bot) {
                return ((Bot) member).getName();
            }

            return "";
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return nameOf(lhs).compareToIgnoreCase(nameOf(rhs));
        }
    };

    /**
     * Nothing changes when the list is null or empty, so the adapter keeps its old contents in
     * that case.
     */
    public static void reloadBinderMembers2(MentionListAdapter adapter, List<Member> members) {
        if (adapter == null) {
            Log.e(TAG, "reloadBinderMembers(), adapter is null");
            return;
        }

        if (CollectionUtils.isEmpty(members)) {
            return;
        }

        boolean membersChanged = false;

        // Must run before clear(), because it reads the items being replaced so their instances
        // can be reused.
        final Map<String, User2> members2 = buildMemberIdMap(adapter);
        // Notifications stay off while items are added one by one; the single
        // notifyDataSetChanged() after sorting refreshes the view.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (Member member : members) {
            if (member == null || member.isMyself() || member.isDeleted()) {
                // skip the current user
                continue;
            }

            if (member.isTeam()) {
                // The team entry is listed itself, and then each of its members is listed.
                if (refreshMember(adapter, members2, member)) {
                    membersChanged = true;
                }

                Team team = member.getTeam();
                if (team == null) {
                    continue;
                }

                List<OrgMember2> teamMembers = team.getMembers();
                if (CollectionUtils.isEmpty(teamMembers)) {
                    continue;
                }

                for (OrgMember2 teamMember : teamMembers) {
                    if (teamMember == null || teamMember.isMyself()) {
                        // skip the current user
                        continue;
                    }
                    if (refreshMember(adapter, members2, teamMember)) {
                        membersChanged = true;
                    }
                }
            } else {
                if (member.isMyself()) {
                    continue;
                }

                if (refreshMember(adapter, members2, member)) {
                    membersChanged = true;
                }
            }
        }

        adapter.sort(MEMBER_NAME_COMPARATOR);
        adapter.notifyDataSetChanged();

        // Presence is queried only when a user appears that was not in the adapter before, so a
        // reload of the same people sends no query.
        if (membersChanged) {
            syncMembersToServer(adapter);
        }
    }


    /**
     * Bots are appended to the adapter's current items without clearing it. Null entries are
     * removed from the caller's list through its iterator, so that list must allow removal.
     */
    public static void reloadBots2(MentionListAdapter adapter, List<Bot> bots) {
        if (adapter == null) {
            Log.e(TAG, "reloadBots(), adapter is null");
            return;
        }

        if (bots == null || bots.isEmpty()) {
            return;
        }

        adapter.setNotifyOnChange(false);
        Iterator<Bot> it = bots.iterator();
        while (it.hasNext()) {
            Bot bot = it.next();
            if (bot == null) {
                it.remove();
                continue;
            }
            adapter.add(bot);
        }
        adapter.sort(MEMBER_NAME_COMPARATOR);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the already listed instance of the user if there is one, else the user itself.
     * Returns true if the user was not listed before.
     */
    private static boolean refreshMember(MentionListAdapter adapter, Map<String, User2> members, User2 user) {
        // Lookup is by user id: if "u1" was listed before the clear, that instance is added again
        // and false is returned; an unseen id adds the new object and returns true.
        User2 m = members.get(user.getUserId());
        if (m == null) {
            adapter.add(user);
            return true;
        } else {
            adapter.add(m);
            return false;
        }
    }

    public static List<String> getMentionedMemberIds(String message,
                                                     List mentionedMembers) {

        List<String> memberIDsList = new ArrayList<String>();
        if (mentionedMembers != null && !mentionedMembers.isEmpty()) {
            for (int i=0; i < mentionedMembers.size() ; i++) {
                Object member = mentionedMembers.get(i);
                // An item that is a Member takes this branch even if it is also an OrgMember2,
                // because this test comes first.
                if (member instanceof Member) {
                    User2 user = (User2)member;
                    String nameOrEmail = ContactNameUtils.getNameOrEmail(user);
                    if (message.contains("@" + nameOrEmail)) {
                        Member member2 = (Member)member;
                        if (member2.isTeam()) {
                            Team team = member2.getTeam();
                            if (team != null) {
                                List<OrgMember2> teamMembers = team.getMembers();
                                if (teamMembers != null) {
                                    Iterator<OrgMember2> it = teamMembers.iterator();
                                    while (it.hasNext()) {
                                        User2 teamMember = it.next();
                                        if (teamMember != null && !teamMember.isMyself()) {
                                            memberIDsList.add(teamMember.getUserId());
                                        }
                                    }
                                }
                            }
                        } else {
                            memberIDsList.add(user.getUserId());
                        }
                    }

                } else if (member instanceof OrgMember2) {
                    User2 user = (User2) member;
                    String nameOrEmail = ContactNameUtils.getNameOrEmail(user);
                    if (message.contains("@"+nameOrEmail)) {
                        memberIDsList.add(user.getUserId());
                    }
                }
            }
        }
        return memberIDsList;
    }

    /**
     * Returns an immutable empty map when the adapter has no item list; otherwise non-user items
     * such as bots are skipped, and a later item with the same id replaces an earlier one.
     */
    private static Map<String, User2> buildMemberIdMap(MentionListAdapter adapter) {
        Map<String, User2> members2 = Collections.emptyMap();

        List objs = adapter.getItems();
        if (objs != null) {
            members2 = new ArrayMap<>(objs.size());
            for (Object obj : objs) {
                if (obj instanceof User2) {
                    User2 user2 = (User2) obj;
                    members2.put(user2.getUserId(), user2);
                }
            }
        }

        return members2;
    }

    public static void syncMembersToServer(final MentionListAdapter adapter) {
        // When the presence feature is off, no query is made and the adapter is left as is.
        if (!MeetFeatureFlags.isUserPresenceEnabled()) {
            return;
        }

        final Map<String, User2> membersMap = buildMemberIdMap(adapter);
        ArrayList members = new ArrayList<>(membersMap.values());
        CoreSdk.getInstance().getPresenceManager().queryStatuses(members, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // Redraws the rows once statuses arrive; errors are ignored, so rows keep whatever
                // status they had.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // do nothing
            }
        });
    }
}
