/*
 * Serializes a BizGroupUnitVO into an Android Parcel as an int identity key, an item id and an
 * object id, and rebuilds it from that layout. The Parcelable entry points open a fresh
 * IdentityCollection per call and defer to the static read and write. Through that collection, an
 * instance already written is stored as its key alone, and read returns the instance already built
 * for that key.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// CHECKSTYLE:OFF
public class BizGroupUnitVO$$Parcelable implements Parcelable, ParcelWrapper<BizGroupUnitVO> {
    /**
     * Held as passed to the constructor; getParcel hands back this same reference.
     */
    private BizGroupUnitVO bizGroupUnitVO;

    public static final Parcelable.Creator<BizGroupUnitVO$$Parcelable> CREATOR = new Parcelable.Creator<BizGroupUnitVO$$Parcelable>() {
        @Override
        public BizGroupUnitVO$$Parcelable createFromParcel(Parcel parcel$android$os$Parcel) {
            return new BizGroupUnitVO$$Parcelable(BizGroupUnitVO$$Parcelable.read(parcel$android$os$Parcel, new IdentityCollection()));
        }

        @Override
        public BizGroupUnitVO$$Parcelable[] newArray(int size) {
            return new BizGroupUnitVO$$Parcelable[size];
        }
    };

    public BizGroupUnitVO$$Parcelable(BizGroupUnitVO binderTransactionVO$$Parcelable) {
        this.bizGroupUnitVO = binderTransactionVO$$Parcelable;
    }

    @Override
    public BizGroupUnitVO getParcel() {
        return this.bizGroupUnitVO;
    }

    @Override
    public void writeToParcel(Parcel parcel$android$os$Parcel, int flags) {
        write(this.bizGroupUnitVO, parcel$android$os$Parcel, flags, new IdentityCollection());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static BizGroupUnitVO read(Parcel parcel$android$os$Parcel, IdentityCollection identityMap) {
        int identity = parcel$android$os$Parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A reserved, unfilled key means this object is still being built further up the same
            // read, so the cycle cannot be completed and reading stops.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BizGroupUnitVO) identityMap.get(identity);
        } else {
            int reservedIdentity = identityMap.reserve();
            BizGroupUnitVO bizGroupUnitVO = new BizGroupUnitVO();
            identityMap.put(reservedIdentity, bizGroupUnitVO);
            // The two strings are read in write's order, item id then object id; both sides must
            // change together.
            bizGroupUnitVO.setItemId(parcel$android$os$Parcel.readString());
            bizGroupUnitVO.setObjectId(parcel$android$os$Parcel.readString());
            identityMap.put(identity, bizGroupUnitVO);
            return bizGroupUnitVO;
        }
    }

    public static void write(BizGroupUnitVO bizGroupUnitVO, Parcel parcel$android$os$Parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(bizGroupUnitVO);
        if (identity != -1) {
            parcel$android$os$Parcel.writeInt(identity);
            return;
        }
        // put registers the instance and returns its key, written first so read can match later
        // occurrences to it.
        parcel$android$os$Parcel.writeInt(identityMap.put(bizGroupUnitVO));
        parcel$android$os$Parcel.writeString(bizGroupUnitVO.getItemId());
        parcel$android$os$Parcel.writeString(bizGroupUnitVO.getObjectId());
    }
}
