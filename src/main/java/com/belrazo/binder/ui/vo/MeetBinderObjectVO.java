/*
 * Carries a MeetBinderObject as its object id alone. copyFrom sets only objectId and
 * toMeetBinderObject rebuilds from it, so itemId is used in neither direction.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.MeetBinderObject;

public class MeetBinderObjectVO extends EntityVO {

    public static final String KEY = "MeetBinderObjectVO";

    public MeetBinderObject toMeetBinderObject() {
        return new MeetBinderObject(getObjectId());
    }

    public static MeetBinderObjectVO copyFrom(MeetBinderObject meetBinder) {
        MeetBinderObjectVO vo = new MeetBinderObjectVO();
        vo.setObjectId(meetBinder.getObjectId());
        return vo;
    }

}
