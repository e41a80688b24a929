/*
 * Reads a board member's stored properties: access level (100 viewer, 200 editor, 300 admin),
 * member type, membership status, times and flags, with many alias methods forwarding to one
 * another. The sequence is cached after the first read, the deleted flag once it reads true, and
 * the team wrapper is rebuilt only when its id changes. Equality matches members by user id before
 * falling back to User2's rule. performAction broadcasts a copy of the member with the user
 * profile action inside the app.
 */
package com.belrazo.binder.model.entity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.IntentActions;
import com.belrazo.binder.ui.vo.BinderMemberVO;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

import java.util.Objects;

public class Member extends User2 {

    /**
     * Cached wrapper for the "group" property; see getGroup.
     */
    private Team team;

    /**
     * null means the sequence has not been read yet; once set it is never refreshed.
     */
    private Long cachedSequence;

    /**
     * Latches true: once the flag reads true, getBooleanProperty is not called again.
     */
    private boolean boardUserDeleted;

    private int getAccessTypeValue() {
        int type = super.getIntProperty("access_type");
        return type;
    }

    public boolean isAccessType200() {
        // Access type 200 backs isEditor, 100 backs isViewer and 300 backs isAdmin.
        return getAccessTypeValue() == 200;
    }

    public boolean isEditor() {
        return isAccessType200();
    }

    public boolean isMemberType2() {
        return super.getMemberType() == 2;
    }

    public boolean isAccessType300() {
        return getAccessTypeValue() == 300;
    }

    public boolean isAdmin() {
        return isAccessType300();
    }

    public boolean isMemberType1() {
        return super.getMemberType() == 1;
    }

    public boolean isAccessType100() {
        return getAccessTypeValue() == 100;
    }

    public boolean isViewer() {
        return isAccessType100();
    }

    // cache member's sequence
    @Override
    public long getSequence() {
        if (cachedSequence == null) {
            cachedSequence = super.getSequence();
        }
        return cachedSequence;
    }

    @Override
    public boolean isSupported() {
        // True only when the board user is deleted and the member is also disabled.
        return isBoardUserDeleted() && isDisabled();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        else if (o == null) return false;
        else if (Member.class == o.getClass()) {
            User2 other = (User2) o;
            // Objects.equals makes two null user ids match as well.
            if (Objects.equals(getUserId(), other.getUserId())) return true;
            if (super.equals(o)) return true;
        }
        return false;
    }

    @Override
    public String getOrgId() {
        // Member type 4 reads org_id; every other type reads board_user_group_id.
        if (super.getMemberType() == 4) {
            return super.getStringProperty("org_id");
        }
        return super.getStringProperty("board_user_group_id");
    }

    public String getTeamName() {
        String teamName = super.getStringProperty("team_name");
        return teamName;
    }

    public long getAccessedTime() {
        long time = super.getLongProperty("accessed_time");
        return time;
    }

    public long getCreatedTime() {
        long time = super.getLongProperty("created_time");
        return time;
    }

    public long getInvitedTime() {
        return getLongProperty("invited_time");
    }

    public long getInviteTime() {
        return getInvitedTime();
    }

    public int getStatus() {
        int status = super.getIntProperty("status");
        return status;
    }

    public Team getGroup() {
        String obj = super.getStringProperty("group");
        if (!StringUtils.isEmpty(obj)) {
            if (team == null || !StringUtils.equals(team.getId(), obj)) {
                team = new Team();
                team.setId(obj);
                // The team lives under the user's object id from the client, not under this
                // member's board objectId.
                team.setObjectId(client.getUserObjectId());
            }
        } else {
            team = null;
        }
        return team;
    }

    public Team getTeam() {
        return getGroup();
    }

    public boolean isAccepted() {
        // A membership status of 100 means accepted.
        return super.getMembershipStatus() == 100;
    }

    public boolean isJoined() {
        return isAccepted();
    }

    public boolean isOwnerDelegate() {
        boolean deleted = super.getBooleanProperty("is_owner_delegate");
        return deleted;
    }

    public boolean isDelegated() {
        return isOwnerDelegate();
    }

    public boolean isDelegate() {
        return isDelegated();
    }

    // Once reported as deleted, the flag is not read again.
    public boolean isBoardUserDeleted() {
        if (!boardUserDeleted) {
            boardUserDeleted = getBooleanProperty("is_board_user_deleted");
        }
        return boardUserDeleted;
    }

    public boolean isDeleted() {
        return isBoardUserDeleted();
    }

    public boolean isRemoved() {
        return isDeleted();
    }

    public Member(String objectId, String id) {
        super(objectId, id);
    }

    public Member() {

    }

    /**
     * A member row that stands for a team carries the team in "group".
     */
    public boolean isTeam() {
        return getTeam() != null;
    }

    public boolean isTeamGroup() {
        return getBooleanProperty("is_team_group");
    }

    public boolean isGroup() {
        return isTeamGroup();
    }

    public long getJoinedTime() {
        return getLongProperty("joined_time");
    }

    public int getRole() {
        return getIntProperty("role");
    }

    public long getSortOrder() {
        return getLongProperty("sort_order");
    }

    public boolean isActive() {
        return getBooleanProperty("is_active");
    }

    public boolean isBlocked() {
        return getBooleanProperty("is_blocked");
    }

    public boolean isPrimary() {
        return getBooleanProperty("is_primary");
    }

    public boolean isOrgPublicBoard() {
        return getBooleanProperty("is_org_public_board");
    }

    public boolean isRelation() {
        return getBooleanProperty("is_relation");
    }

    public boolean isRelationAvailable() {
        return getBooleanProperty("is_relation_available");
    }

    public boolean isOwnerEligible() {
        return getBooleanProperty("is_owner_eligible");
    }

    public boolean isRestricted() {
        return getBooleanProperty("is_restricted");
    }

    /**
     * A tap on a restricted member, whose profile page the app does not show: the member goes to
     * the host's profile action, as a tap on a member in the chat does.
     */
    public void performAction() {
        Intent intent = new Intent(IntentActions.USER_PROFILE_ACTION);
        BinderMemberVO binderMemberVO = new BinderMemberVO();
        // The member is copied into a value object and wrapped with Parcels so it can travel as an
        // Intent extra.
        binderMemberVO.copyFrom(this);
        intent.putExtra("BinderMemberVO", Parcels.wrap(binderMemberVO));
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(BinderAppManager.getAppContext()).sendBroadcast(intent);
    }

    /**
     * A deleted member whose removal can still be undone.
     */
    public boolean isRestorable() {
        return getBooleanProperty("is_restorable");
    }

    /**
     * A deleted member that may be removed for good.
     */
    public boolean isRemovable() {
        return getBooleanProperty("is_removable");
    }

    /**
     * When the member last read the board's feeds.
     */
    public long getLastReadTime() {
        return getLongProperty("last_read_time");
    }
}
