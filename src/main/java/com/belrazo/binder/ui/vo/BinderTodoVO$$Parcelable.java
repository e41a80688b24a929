package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// CHECKSTYLE:OFF
public class BinderTodoVO$$Parcelable implements Parcelable, ParcelWrapper<BinderTodoVO> {
    private BinderTodoVO binderTodoVO;

    public static final Parcelable.Creator<BinderTodoVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderTodoVO$$Parcelable>() {
        @Override
        public BinderTodoVO$$Parcelable createFromParcel(Parcel parcel$android$os$Parcel) {
            return new BinderTodoVO$$Parcelable(BinderTodoVO$$Parcelable.read(parcel$android$os$Parcel, new IdentityCollection()));
        }

        @Override
        public BinderTodoVO$$Parcelable[] newArray(int size) {
            return new BinderTodoVO$$Parcelable[size];
        }
    };

    public BinderTodoVO$$Parcelable(BinderTodoVO binderTodoVO$$Parcelable) {
        this.binderTodoVO = binderTodoVO$$Parcelable;
    }

    @Override
    public BinderTodoVO getParcel() {
        return this.binderTodoVO;
    }

    @Override
    public void writeToParcel(Parcel parcel$android$os$Parcel, int flags) {
        // A new collection per call means identity sharing only covers what this one writeToParcel
        // puts into the parcel.
        write(this.binderTodoVO, parcel$android$os$Parcel, flags, new IdentityCollection());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static BinderTodoVO read(Parcel parcel$android$os$Parcel, IdentityCollection identityMap) {
        int identity = parcel$android$os$Parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderTodoVO) identityMap.get(identity);
        } else {
            // The slot is reserved and filled before the strings are read, so a nested read that
            // reaches this same key finds it reserved and throws instead of recursing.
            int reservedIdentity = identityMap.reserve();
            BinderTodoVO binderTodoVO = new BinderTodoVO();
            identityMap.put(reservedIdentity, binderTodoVO);
            binderTodoVO.setItemId(parcel$android$os$Parcel.readString());
            binderTodoVO.setObjectId(parcel$android$os$Parcel.readString());
            identityMap.put(identity, binderTodoVO);
            return binderTodoVO;
        }
    }

    public static void write(BinderTodoVO binderTodoVO, Parcel parcel$android$os$Parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(binderTodoVO);
        if (identity != -1) {
            parcel$android$os$Parcel.writeInt(identity);
            return;
        }
        // put assigns the new key, which goes ahead of the fields so read can pair them.
        parcel$android$os$Parcel.writeInt(identityMap.put(binderTodoVO));
        parcel$android$os$Parcel.writeString(binderTodoVO.getItemId());
        parcel$android$os$Parcel.writeString(binderTodoVO.getObjectId());
    }
}
