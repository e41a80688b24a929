/*
 * Carries the identifiers of people to invite, namely phone numbers, emails, user, team and unique
 * ids, Facebook ids and a map of id lists by key, so they can be passed between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same
 * order: the six string lists, then the map. Changing one without the other misaligns every field
 * after the change.
 */
package com.belrazo.binder.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteesVO implements Parcelable {
    public static String TAG = InviteesVO.class.getSimpleName();
    /** The intent extra an invitee picker returns its InviteesVO under. */
    public static final String EXTRA_KEY = "invitees";
    /**
     * Used by Android to rebuild instances from a Parcel, through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public InviteesVO createFromParcel(Parcel source) {
            return new InviteesVO(source);
        }

        public InviteesVO[] newArray(int size) {
            return new InviteesVO[size];
        }
    };
    private List<String> emails;
    /**
     * Has no getter or setter, so it is only carried through parcelling and shown by toString.
     */
    private List<String> facebookIds;
    private Map<String,List<String>> keyedIds;
    private List<String> phoneNumbers;
    private List<String> teamIds;
    private List<String> uniqueIds;
    private List<String> userIds;

    public int describeContents() {
        return 0;
    }

    /**
     * Each list is created empty first because readStringList fills an existing list rather than
     * returning a new one. The empty map is then replaced by readHashMap's result.
     */
    public InviteesVO(Parcel src) {
        this.phoneNumbers = new ArrayList();
        this.emails = new ArrayList();
        this.userIds = new ArrayList();
        this.teamIds = new ArrayList();
        this.uniqueIds = new ArrayList();
        this.facebookIds = new ArrayList();
        this.keyedIds = new HashMap();
        src.readStringList(this.phoneNumbers);
        src.readStringList(this.emails);
        src.readStringList(this.userIds);
        src.readStringList(this.teamIds);
        src.readStringList(this.uniqueIds);
        src.readStringList(this.facebookIds);
        this.keyedIds = src.readHashMap(HashMap.class.getClassLoader());
    }

    /**
     * Leaves every field null until a setter is called.
     */
    public InviteesVO() {
    }

    public List<String> getEmails() {
        return this.emails;
    }

    public Map<String,List<String>> getKeyedIds() {
        return this.keyedIds;
    }

    public List<String> getPhoneNumbers() {
        return this.phoneNumbers;
    }

    public List<String> getTeamIds() {
        return this.teamIds;
    }

    public List<String> getUniqueIds() {
        return this.uniqueIds;
    }

    public List<String> getUserIds() {
        return this.userIds;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public void setKeyedIds(Map<String,List<String>> ids) {
        this.keyedIds = ids;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public void setTeamIds(List<String> teamIds) {
        this.teamIds = teamIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    /**
     * Leaves out keyedIds.
     */
    public String toString() {
        return "InviteesVO{mPhoneNumbers=" + this.phoneNumbers + ", mEmails=" + this.emails + ", mUserIds=" + this.userIds + ", mTeamIds=" + this.teamIds + ", mUniqueIds=" + this.uniqueIds + ", mFacebookIds=" + this.facebookIds + '}';
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(this.phoneNumbers);
        parcel.writeStringList(this.emails);
        parcel.writeStringList(this.userIds);
        parcel.writeStringList(this.teamIds);
        parcel.writeStringList(this.uniqueIds);
        parcel.writeStringList(this.facebookIds);
        parcel.writeMap(this.keyedIds);
    }
}
