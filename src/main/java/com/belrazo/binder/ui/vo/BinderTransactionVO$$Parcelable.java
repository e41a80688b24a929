/*
 * Stores a BinderTransactionVO in an Android Parcel as an int identity key, then its item id and
 * object id strings, and restores it in that same order. writeToParcel and the CREATOR each start
 * a fresh IdentityCollection and pass it to the static write and read. That collection maps keys
 * to instances, so within one parcel a transaction written twice is stored once and comes back as
 * a single object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// CHECKSTYLE:OFF
public class BinderTransactionVO$$Parcelable implements Parcelable, ParcelWrapper<BinderTransactionVO> {
    /**
     * Kept as given, including null; getParcel returns this same reference.
     */
    private BinderTransactionVO binderTransactionVO;

    public static final Parcelable.Creator<BinderTransactionVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderTransactionVO$$Parcelable>() {
        @Override
        public BinderTransactionVO$$Parcelable createFromParcel(Parcel parcel$android$os$Parcel) {
            return new BinderTransactionVO$$Parcelable(BinderTransactionVO$$Parcelable.read(parcel$android$os$Parcel, new IdentityCollection()));
        }

        @Override
        public BinderTransactionVO$$Parcelable[] newArray(int size) {
            return new BinderTransactionVO$$Parcelable[size];
        }
    };

    public BinderTransactionVO$$Parcelable(BinderTransactionVO binderTransactionVO$$Parcelable) {
        this.binderTransactionVO = binderTransactionVO$$Parcelable;
    }

    @Override
    public BinderTransactionVO getParcel() {
        return this.binderTransactionVO;
    }

    @Override
    public void writeToParcel(Parcel parcel$android$os$Parcel, int flags) {
        write(this.binderTransactionVO, parcel$android$os$Parcel, flags, new IdentityCollection());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static BinderTransactionVO read(Parcel parcel$android$os$Parcel, IdentityCollection identityMap) {
        int identity = parcel$android$os$Parcel.readInt();
        // A key already in this collection points at an object that is either finished or still
        // being rebuilt; only the finished case can be returned.
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderTransactionVO) identityMap.get(identity);
        } else {
            int reservedIdentity = identityMap.reserve();
            BinderTransactionVO binderTransactionVO = new BinderTransactionVO();
            identityMap.put(reservedIdentity, binderTransactionVO);
            // Strings are consumed in the order write emits them, item id first and object id
            // second; changing either side alone swaps the two values.
            binderTransactionVO.setItemId(parcel$android$os$Parcel.readString());
            binderTransactionVO.setObjectId(parcel$android$os$Parcel.readString());
            identityMap.put(identity, binderTransactionVO);
            return binderTransactionVO;
        }
    }

    public static void write(BinderTransactionVO binderTransactionVO, Parcel parcel$android$os$Parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(binderTransactionVO);
        // A transaction already registered costs only its key in the parcel; read then hands back
        // the instance it restored for that key.
        if (identity != -1) {
            parcel$android$os$Parcel.writeInt(identity);
            return;
        }
        parcel$android$os$Parcel.writeInt(identityMap.put(binderTransactionVO));
        parcel$android$os$Parcel.writeString(binderTransactionVO.getItemId());
        parcel$android$os$Parcel.writeString(binderTransactionVO.getObjectId());
    }
}
