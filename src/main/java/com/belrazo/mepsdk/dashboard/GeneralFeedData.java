/*
 * Holds one general feed entry, read from JSON through Gson annotations and passed between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel must handle the twelve
 * fields in exactly the same order, because Parcel data carries no field names. Pair and MetaData
 * travel inside that stream through writeList and writeParcelable. Feeds are classified by the
 * prefix of their image path, and two instances count as the same feed when their owner id and key
 * match. copyFrom overwrites every field of an existing instance, so every holder of that
 * reference sees the new content.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * General Feeds data.
 */
public class GeneralFeedData implements Parcelable {

    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("image")
    private String image;
    @SerializedName("id")
    private String feedId;
    @SerializedName("items")
    private List<Pair> items;
    @SerializedName("meta-data")
    private MetaData metaData;
    private String ownerId;
    private String key;
    private long createdTime = 0;

    private String link;
    private String path;
    @SerializedName("subtitle")
    private String subtitle;

    /**
     * No-argument constructor used by Gson and by callers that fill fields through setters; every
     * field starts null except createdTime, which starts at 0.
     */
    public GeneralFeedData() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them; adding, removing or reordering a
     * field in one place without the other shifts every later read.
     */
    public GeneralFeedData(Parcel in) {
        name = in.readString();
        description = in.readString();
        image = in.readString();
        feedId = in.readString();
        // Pair's class loader is passed so the list elements can be rebuilt as Pair instances; a
        // null list written by writeList comes back as null.
        items = in.readArrayList(Pair.class.getClassLoader());
        metaData = in.readParcelable(MetaData.class.getClassLoader());
        ownerId = in.readString();
        key = in.readString();
        createdTime = in.readLong();
        link = in.readString();
        path = in.readString();
        subtitle = in.readString();
    }

    /**
     * The Android framework uses this to rebuild instances from a Parcel and to allocate typed
     * arrays.
     */
    public static final Creator<GeneralFeedData> CREATOR = new Creator<GeneralFeedData>() {
        @Override
        public GeneralFeedData createFromParcel(Parcel in) {
            return new GeneralFeedData(in);
        }

        @Override
        public GeneralFeedData[] newArray(int size) {
            return new GeneralFeedData[size];
        }
    };

    /**
     * check if it is board feed.
     */
    public static boolean isBoardFeed(GeneralFeedData feed) {
        // The test rests only on the image path prefix: an image of "/board/abc" yields true,
        // while a null feed, a null or empty image, or any other prefix yields false.
        if (feed == null) {
            return false;
        }

        String feedIcon = feed.getImage();
        if (!TextUtils.isEmpty(feedIcon)) {
            return feedIcon.startsWith("/board");
        }

        return false;
    }

    /**
     * check if it is group feed.
     */
    public static boolean isGroupFeed(GeneralFeedData feed) {
        // Same test as isBoardFeed with the "/group" prefix; an image starting with "/board"
        // returns false here, so at most one of the two checks is true for a given feed.
        if (feed == null) {
            return false;
        }

        String feedIcon = feed.getImage();
        if (!TextUtils.isEmpty(feedIcon)) {
            return feedIcon.startsWith("/group");
        }

        return false;
    }

    /**
     * Copies references, not contents, so items and metaData end up shared with the source and
     * later changes to that list are seen by both; a null argument throws NullPointerException on
     * the first field access.
     */
    public void copyFrom(GeneralFeedData feedData) {
        this.name = feedData.name;
        this.description = feedData.description;
        this.image = feedData.image;
        this.feedId = feedData.feedId;
        this.items = feedData.items;
        this.metaData = feedData.metaData;
        this.ownerId = feedData.ownerId;
        this.key = feedData.key;
        this.createdTime = feedData.createdTime;
        this.link = feedData.link;
        this.path = feedData.path;
        this.subtitle = feedData.subtitle;
    }

    public String getLink() {
        return link;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getPath() {
        return path;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public String getImage() {
        return image;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getName() {
        return name;
    }

    public List<Pair> getItems() {
        return items;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * check if the two feed data are the same feed.
     */
    public boolean isSameFeed(GeneralFeedData feed) {
        // Matches only when the argument has a non-empty owner id and key that both equal this
        // instance's values, so owners "u1"/"u1" with keys "k"/"k" match, but two feeds whose keys
        // are both null do not; a null argument throws NullPointerException.
        return (!TextUtils.isEmpty(feed.getOwnerId())
                && !TextUtils.isEmpty(feed.getKey())
                && TextUtils.equals(getOwnerId(), feed.getOwnerId()))
                && TextUtils.equals(getKey(), feed.getKey());
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the contract the Parcel constructor reads back; writeParcelable also
     * records metaData's class so it can be recreated on the other side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(feedId);
        dest.writeList(items);
        dest.writeParcelable(metaData, flags);
        dest.writeString(ownerId);
        dest.writeString(key);
        dest.writeLong(createdTime);
        dest.writeString(link);
        dest.writeString(path);
        dest.writeString(subtitle);
    }

    /**
     * One name/value entry of the items list, filled from the key_name and key_value JSON fields
     * or from a Parcel.
     */
    public static class Pair implements Parcelable {
        @SerializedName("key_name")
        private String keyName;
        @SerializedName("key_value")
        private String keyValue;

        protected Pair(Parcel in) {
            keyName = in.readString();
            keyValue = in.readString();
        }

        public static final Creator<Pair> CREATOR = new Creator<Pair>() {
            @Override
            public Pair createFromParcel(Parcel in) {
                return new Pair(in);
            }

            @Override
            public Pair[] newArray(int size) {
                return new Pair[size];
            }
        };

        public String getValue() {
            return keyValue;
        }

        public String getName() {
            return keyName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(keyName);
            dest.writeString(keyValue);
        }
    }

    /**
     * Event id and start time attached to a feed under the "meta-data" JSON key; startTime is kept
     * as the raw JSON string, and with no getters here it only travels with the feed through Gson
     * and the Parcel.
     */
    public static class MetaData implements Parcelable {
        @SerializedName("event_id")
        private String eventId;
        @SerializedName("starttime")
        private String startTime;

        /**
         * Reads the two strings in the order writeToParcel writes them.
         */
        protected MetaData(Parcel in) {
            eventId = in.readString();
            startTime = in.readString();
        }

        public static final Creator<MetaData> CREATOR = new Creator<MetaData>() {
            @Override
            public MetaData createFromParcel(Parcel in) {
                return new MetaData(in);
            }

            @Override
            public MetaData[] newArray(int size) {
                return new MetaData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(eventId);
            dest.writeString(startTime);
        }
    }

}
