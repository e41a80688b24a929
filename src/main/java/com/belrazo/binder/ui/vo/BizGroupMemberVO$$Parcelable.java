/*
 * Carries a BizGroupMemberVO across an Android Parcel as an int identity key followed by item id
 * and object id strings. The CREATOR and writeToParcel each build a new IdentityCollection and
 * delegate to the static read and write, which other callers may share a collection with. Keys let
 * an instance seen earlier in that collection be written as its key alone and restored as the same
 * object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// CHECKSTYLE:OFF
public class BizGroupMemberVO$$Parcelable implements Parcelable, ParcelWrapper<BizGroupMemberVO> {
    private BizGroupMemberVO bizGroupMemberVO;

    /**
     * Android requires this public static field to unparcel; every call uses its own
     * IdentityCollection, so no identity is shared between separate reads.
     */
    public static final Parcelable.Creator<BizGroupMemberVO$$Parcelable> CREATOR = new Parcelable.Creator<BizGroupMemberVO$$Parcelable>() {
        @Override
        public BizGroupMemberVO$$Parcelable createFromParcel(Parcel parcel$android$os$Parcel) {
            return new BizGroupMemberVO$$Parcelable(BizGroupMemberVO$$Parcelable.read(parcel$android$os$Parcel, new IdentityCollection()));
        }

        @Override
        public BizGroupMemberVO$$Parcelable[] newArray(int size) {
            return new BizGroupMemberVO$$Parcelable[size];
        }
    };

    public BizGroupMemberVO$$Parcelable(BizGroupMemberVO binderTransactionVO$$Parcelable) {
        this.bizGroupMemberVO = binderTransactionVO$$Parcelable;
    }

    @Override
    public BizGroupMemberVO getParcel() {
        return this.bizGroupMemberVO;
    }

    @Override
    public void writeToParcel(Parcel parcel$android$os$Parcel, int flags) {
        write(this.bizGroupMemberVO, parcel$android$os$Parcel, flags, new IdentityCollection());
    }

    /**
     * Zero reports that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static BizGroupMemberVO read(Parcel parcel$android$os$Parcel, IdentityCollection identityMap) {
        int identity = parcel$android$os$Parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BizGroupMemberVO) identityMap.get(identity);
        } else {
            // Reserving and registering the object before reading its fields lets a nested read of
            // the same key be detected as a loop rather than recursing.
            int reservedIdentity = identityMap.reserve();
            BizGroupMemberVO bizGroupMemberVO = new BizGroupMemberVO();
            identityMap.put(reservedIdentity, bizGroupMemberVO);
            bizGroupMemberVO.setItemId(parcel$android$os$Parcel.readString());
            bizGroupMemberVO.setObjectId(parcel$android$os$Parcel.readString());
            identityMap.put(identity, bizGroupMemberVO);
            return bizGroupMemberVO;
        }
    }

    public static void write(BizGroupMemberVO bizGroupMemberVO, Parcel parcel$android$os$Parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(bizGroupMemberVO);
        if (identity != -1) {
            parcel$android$os$Parcel.writeInt(identity);
            return;
        }
        parcel$android$os$Parcel.writeInt(identityMap.put(bizGroupMemberVO));
        // Parcel.writeString accepts null, so an unset id round-trips as null through readString;
        // item id must stay ahead of object id to match read.
        parcel$android$os$Parcel.writeString(bizGroupMemberVO.getItemId());
        parcel$android$os$Parcel.writeString(bizGroupMemberVO.getObjectId());
    }
}
