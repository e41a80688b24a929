/*
 * Holds one quick link, read from JSON through Gson annotations and carried between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel handle fifteen fields in
 * one fixed order that both must keep. label, target, fallback and updatedTime have no JSON key
 * names, and in the shown code they are set through setters. target and fallback together decide
 * whether two links are the same. copyFrom refreshes only the descriptive fields of an existing
 * instance and leaves ordering, display, platform and target data as they were.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick Link Data.
 */
public class QuickLinkData implements Parcelable {

    /**
     * Stays 255 when the no-argument constructor builds the instance and the JSON has no
     * display_options; the Parcel constructor overwrites it with the parcelled value, and nothing
     * here interprets its bits.
     */
    @SerializedName("display_options")
    private int displayOptions = 255;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("url")
    private String url;
    @SerializedName("icon")
    private String icon;
    @SerializedName("identity")
    private String identity;
    @SerializedName("client_uuid")
    private String clientUuid;
    @SerializedName("order_number")
    private int orderNumber;
    @SerializedName("show_screenshot")
    private int showScreenshot;
    @SerializedName("tiled_icon")
    private String tiledIcon;
    @SerializedName("platform")
    private List<String> platforms;

    private String label;
    private String target;
    private String fallback;
    private long updatedTime = 0L;

    /**
     * No-argument constructor used by Gson, so the field initializers for displayOptions and
     * updatedTime apply to parsed instances.
     */
    public QuickLinkData() {

    }

    /**
     * Field order and types must match writeToParcel one for one; the int and long fields sit at
     * fixed positions among the strings, so a mismatch corrupts every read after it.
     */
    public QuickLinkData(Parcel in) {
        name = in.readString();
        description = in.readString();
        url = in.readString();
        icon = in.readString();
        identity = in.readString();
        clientUuid = in.readString();
        orderNumber = in.readInt();
        showScreenshot = in.readInt();
        tiledIcon = in.readString();
        // platforms is a new list, created here before readStringList fills it, with an initial
        // capacity of three.
        platforms = new ArrayList<>(3);
        in.readStringList(platforms);
        displayOptions = in.readInt();
        label = in.readString();
        target = in.readString();
        fallback = in.readString();
        updatedTime = in.readLong();
    }

    public static final Creator<QuickLinkData> CREATOR = new Creator<QuickLinkData>() {
        @Override
        public QuickLinkData createFromParcel(Parcel in) {
            return new QuickLinkData(in);
        }

        @Override
        public QuickLinkData[] newArray(int size) {
            return new QuickLinkData[size];
        }
    };

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setShowScreenshot(int showScreenshot) {
        this.showScreenshot = showScreenshot;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Copies only name, description, url, icon, identity, tiledIcon, label and updatedTime;
     * clientUuid, orderNumber, showScreenshot, platforms, displayOptions, target and fallback keep
     * this instance's values, and a null argument throws NullPointerException.
     */
    public void copyFrom(QuickLinkData data) {
        this.name = data.name;
        this.description = data.description;
        this.url = data.url;
        this.icon = data.icon;
        this.identity = data.identity;
        this.tiledIcon = data.tiledIcon;
        this.label = data.label;
        this.updatedTime = data.updatedTime;
    }

    public String getTarget() {
        return target;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public String getDescription() {
        return description;
    }

    public int getDisplayOptions() {
        return displayOptions;
    }

    public String getFallback() {
        return fallback;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getIdentity() {
        return identity;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getPlatforms() {
        return platforms;
    }

    public String getTiledIcon() {
        return tiledIcon;
    }

    public String getUrl() {
        return url;
    }

    /**
     * check if the two links have the same target and fallback.
     */
    public boolean isSameLink(QuickLinkData link) {
        // True only when the argument has a non-empty target and fallback that equal this link's,
        // such as target "a" and fallback "b" on both; empty values on the argument never match,
        // and a null argument throws NullPointerException.
        return (!TextUtils.isEmpty(link.getTarget())
                && !TextUtils.isEmpty(link.getFallback())
                && TextUtils.equals(getTarget(), link.getTarget()))
                && TextUtils.equals(getFallback(), link.getFallback());
    }

    public int getShowScreenshot() {
        return showScreenshot;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror the read order in the Parcel constructor; changing the type or position of any
     * field here needs the same change there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(icon);
        dest.writeString(identity);
        dest.writeString(clientUuid);
        dest.writeInt(orderNumber);
        dest.writeInt(showScreenshot);
        dest.writeString(tiledIcon);
        dest.writeStringList(platforms);
        dest.writeInt(displayOptions);
        dest.writeString(label);
        dest.writeString(target);
        dest.writeString(fallback);
        dest.writeLong(updatedTime);
    }

    public void setFallback(String fallback) {
        this.fallback = fallback;
    }
}
