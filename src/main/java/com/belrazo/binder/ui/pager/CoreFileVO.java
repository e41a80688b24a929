/*
 * A Parcelable value holding an id and a name. writeToParcel writes id then name, the Parcel
 * constructor reads them back in that same order, and CREATOR uses that constructor so instances
 * can be rebuilt from a Parcel.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

public class CoreFileVO implements Parcelable {
    private String id;
    private String name;

    public CoreFileVO() {
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay the same as the read order in CoreFileVO(Parcel).
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    /**
     * Reached through CREATOR; reads id then name, matching writeToParcel.
     */
    protected CoreFileVO(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();

    }

    public static final Creator<CoreFileVO> CREATOR = new Creator<CoreFileVO>() {
        @Override
        public CoreFileVO createFromParcel(Parcel source) {
            return new CoreFileVO(source);
        }

        @Override
        public CoreFileVO[] newArray(int size) {
            // Returns an array of null slots that the Parcel code fills in.
            return new CoreFileVO[size];
        }
    };
}
