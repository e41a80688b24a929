/*
 * Call log record read from stored properties: timing, state, type, client types and peer details.
 * The session key and call id are copied into fields on their first non-empty read and kept from
 * then on, and equality is decided by the call id alone.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

public class UserCallLog extends EntityBase {

    /**
     * Lazily filled copies of the stored values; while the property is empty they stay empty and
     * the lookup repeats on each call.
     */
    private String sessionKey;
    private String callId;

    public long getStartTime() {
        return super.getLongProperty("start_time");
    }

    public int getCallState() {
        return super.getIntProperty("status");
    }

    public int getCallType() {
        return super.getIntProperty("type");
    }

    public int getClientType() {
        return super.getIntProperty("client_type");
    }

    /**
     * The field is loaded from the property only while it is empty. After that, later
     * property changes are not seen.
     */
    public String getSessionKey() {
        if(StringUtils.isEmpty(sessionKey)){
            sessionKey=super.getStringProperty("session_key");
        }
        return sessionKey;
    }

    public int getPeerClientType() {
        return super.getIntProperty("peer_client_type");
    }

    public String getPeerFirstName() {
        return super.getStringProperty("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getStringProperty("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getStringProperty("peer_sip_address");
    }

    public String getPeerUserId() {
        return super.getStringProperty("peer_user_id");
    }

    public long getSequence() {
        return super.getLongProperty("sequence");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || UserCallLog.class != o.getClass()) {
            return false;
        }

        UserCallLog that = (UserCallLog) o;
        // Two logs whose call ids are both null compare equal, since StringUtils.equals treats two
        // nulls as equal; reading the id may also fill the cached field.
        return StringUtils.equals(this.getCallId(), that.getCallId());
    }

    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    public long getEndTime() {
        return super.getLongProperty("end_time");
    }

    public String getBoardId() {
        return super.getStringProperty("board_id");
    }

    public String getCallId() {
        // The first non-empty call id is kept, so equality stays fixed even if the stored property
        // changes later.
        if(StringUtils.isEmpty(callId)) {
            callId = super.getStringProperty("call_id");
        }
        return callId;
    }


    @Override
    public String toString() {
        // The session key is printed under the label meetId, and printing fills the session key
        // field if it was empty.
        return "UserCallLog{" +
                "sequence='" + this.getSequence() + '\'' +
                ", meetId='" + this.getSessionKey() + '\'' +
                ", callState='" + this.getCallState() + '\'' +
                ", callType='" + this.getCallType() + '\'' +
                ", clientType='" + this.getClientType() + '\'' +
                ", peerClientType='" + this.getPeerClientType() + '\'' +
                ", peerUserId='" + this.getPeerUserId() + '\'' +
                '}';
    }
}
