/*
 * Moves a BinderPageVO through an Android Parcel as an int identity key followed by its item id
 * and object id strings. writeToParcel and the CREATOR each open a fresh IdentityCollection and
 * hand it to the static write and read, which other callers can also use with a shared collection.
 * An instance met again within that collection is written as its key alone, and read returns the
 * object already rebuilt for that key instead of a copy.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// CHECKSTYLE:OFF
public class BinderPageVO$$Parcelable implements Parcelable, ParcelWrapper<BinderPageVO> {
    private BinderPageVO binderPageVO;

    /**
     * Android looks up this public static field to unparcel; because each read starts a new
     * IdentityCollection, shared references are only kept within a single parcel read.
     */
    public static final Parcelable.Creator<BinderPageVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderPageVO$$Parcelable>() {
        @Override
        public BinderPageVO$$Parcelable createFromParcel(Parcel parcel$android$os$Parcel) {
            return new BinderPageVO$$Parcelable(BinderPageVO$$Parcelable.read(parcel$android$os$Parcel, new IdentityCollection()));
        }

        @Override
        public BinderPageVO$$Parcelable[] newArray(int size) {
            return new BinderPageVO$$Parcelable[size];
        }
    };

    public BinderPageVO$$Parcelable(BinderPageVO binderPageVO$$Parcelable) {
        this.binderPageVO = binderPageVO$$Parcelable;
    }

    @Override
    public BinderPageVO getParcel() {
        return this.binderPageVO;
    }

    @Override
    public void writeToParcel(Parcel parcel$android$os$Parcel, int flags) {
        write(this.binderPageVO, parcel$android$os$Parcel, flags, new IdentityCollection());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static BinderPageVO read(Parcel parcel$android$os$Parcel, IdentityCollection identityMap) {
        int identity = parcel$android$os$Parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A key that is reserved but not yet filled means this object is still being built
            // higher up the same read, so the loop cannot be resolved and reading stops.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderPageVO) identityMap.get(identity);
        } else {
            int reservedIdentity = identityMap.reserve();
            BinderPageVO binderPageVO = new BinderPageVO();
            identityMap.put(reservedIdentity, binderPageVO);
            // Read order must mirror write: item id, then object id; swapping one side would put
            // each string into the other field.
            binderPageVO.setItemId(parcel$android$os$Parcel.readString());
            binderPageVO.setObjectId(parcel$android$os$Parcel.readString());
            identityMap.put(identity, binderPageVO);
            return binderPageVO;
        }
    }

    public static void write(BinderPageVO binderPageVO, Parcel parcel$android$os$Parcel, int flags, IdentityCollection identityMap) {
        // A result of -1 means this instance has not yet been written into this collection.
        int identity = identityMap.getKey(binderPageVO);
        if (identity != -1) {
            parcel$android$os$Parcel.writeInt(identity);
            return;
        }
        parcel$android$os$Parcel.writeInt(identityMap.put(binderPageVO));
        parcel$android$os$Parcel.writeString(binderPageVO.getItemId());
        parcel$android$os$Parcel.writeString(binderPageVO.getObjectId());
    }
}
