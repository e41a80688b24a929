/*
 * Maps a Team entity to and from this view object. copyFrom takes objectId and id (as itemId), and
 * toUserTeam sets both on a new Team.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Team;

public class UserTeamVO extends EntityVO {

    public UserTeamVO() {
    }

    public static final String NAME = "UserTeamVO";

    public void copyFrom(Team userTeam) {
        setObjectId(userTeam.getObjectId());
        setItemId(userTeam.getId());
    }

    public Team toUserTeam() {
        Team team = new Team();
        team.setId(this.getItemId());
        team.setObjectId(this.getObjectId());
        return team;
    }
}
