/*
 * Holds the details of one meeting (topic, agenda, join URL, access code, start and end times, and
 * the recurring and recorded flags) and moves them through an Android Parcel. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order: topic, agenda, access
 * code, start and end as epoch milliseconds, the two flags as ints, then the join URL.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MeetInfo implements Parcelable {

    public static final Creator<MeetInfo> CREATOR = new Creator<MeetInfo>() {
        @Override
        public MeetInfo createFromParcel(Parcel in) {
            return new MeetInfo(in);
        }

        @Override
        public MeetInfo[] newArray(int size) {
            return new MeetInfo[size];
        }
    };
    private String title; // raw title, not written to the parcel
    private String topic;
    private String agenda;
    private String joinUrl;
    private String accessCode; // the access code
    private boolean recurring; // recurring meet
    private boolean recorded;
    private Date startTime; // start time of meeting
    private Date endTime; // end time of meeting

    /**
     * The dates come back as new Date objects built from the millisecond values. The title is left
     * null, so getTitle and getRawTitle both return null on a restored object.
     */
    public MeetInfo(Parcel in) {
        topic = in.readString();
        agenda = in.readString();
        accessCode = in.readString();
        startTime = new Date(in.readLong());
        endTime = new Date(in.readLong());
        recurring = in.readInt() != 0;
        recorded = in.readInt() != 0;
        joinUrl = in.readString();
    }

    public MeetInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Turns every underscore into a space and every slash into " - ", so "Team_Sync/Q3" becomes
     * "Team Sync - Q3". A null title stays null. getRawTitle returns the stored value unchanged.
     */
    public String getTitle() {
        return this.title != null ? this.title.replace("_", " ").replace("/", " - ") : this.title;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    public String getJoinUrl() {
        return this.joinUrl;
    }

    public String getAccessCode() {
        return this.accessCode;
    }

    /**
     * Returns the stored Date itself, and setStartTime keeps the caller's instance, so changing
     * either Date changes this object too.
     */
    public Date getStartTime() {
        return this.startTime;
    }

    public String getRawTitle() {
        return this.title;
    }

    public boolean isRecurring() {
        return this.recurring;
    }

    public String getAgenda() {
        return this.agenda;
    }

    public String getTopic() {
        return topic;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public void setAgenda(String agenda) {
        this.agenda = agenda;
    }

    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setJoinUrl(String joinUrl) {
        this.joinUrl = joinUrl;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * startTime and endTime must both be set before writing, because getTime is called on each.
     * The flags are written as 1 or 0 and read back as true for any non-zero value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topic);
        dest.writeString(agenda);
        dest.writeString(accessCode);
        dest.writeLong(startTime.getTime());
        dest.writeLong(endTime.getTime());
        dest.writeInt(recurring ? 1 : 0);
        dest.writeInt(recorded ? 1 : 0);
        dest.writeString(joinUrl);
    }
}
