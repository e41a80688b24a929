/*
 * Carries an EntityVO across an Android Parcel using Parceler's identity scheme. writeToParcel and
 * CREATOR each start a fresh IdentityCollection and call the static write or read. Both must
 * handle the fields in the same order: an identity int, then itemId, then objectId. An instance
 * that was already written in the same pass is sent as its identity alone, and read returns the
 * instance already built for it.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class EntityVO$$Parcelable
    implements Parcelable, ParcelWrapper<EntityVO>
{

    @SuppressWarnings("UnusedDeclaration")
    public final static Parcelable.Creator<EntityVO$$Parcelable> CREATOR = new Creator<EntityVO$$Parcelable>() {


        @Override
        public EntityVO$$Parcelable createFromParcel(Parcel parcel) {
            return new EntityVO$$Parcelable(EntityVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public EntityVO$$Parcelable[] newArray(int size) {
            return new EntityVO$$Parcelable[size] ;
        }

    }
    ;
    private EntityVO entityVO;

    public EntityVO$$Parcelable(EntityVO entityVO) {
        this.entityVO = entityVO;
    }

    @Override
    public EntityVO getParcel() {
        return entityVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(entityVO, parcel, flags, new IdentityCollection());
    }

    @SuppressWarnings("unchecked")
    public static void write(EntityVO entityVO, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 for an instance not yet registered. Otherwise only its number is
        // written, so shared references stay shared after reading.
        int identity = identityMap .getKey(entityVO);
        if (identity != -1) {
            parcel .writeInt(identity);
        } else {
            int newIdentity = identityMap .put(entityVO);
            parcel .writeInt(newIdentity);
            parcel .writeString(entityVO .getItemId());
            parcel .writeString(entityVO .getObjectId());
        }
    }

    /**
     * A reserved identity means that object is still being built higher up in the same read, which
     * is an instance loop, so reading stops with an exception.
     */
    public static EntityVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity)) {
            if (identityMap .isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return ((EntityVO) identityMap .get(identity));
            }
        } else {
            // The empty object is registered under a reservation before its fields are read, so
            // that a nested read of the same identity can detect the loop. The finished object is
            // then stored under the identity read from the parcel.
            int reservation = identityMap .reserve();
            EntityVO entityVO = new EntityVO();
            identityMap .put(reservation, entityVO);
            entityVO .setItemId(parcel .readString());
            entityVO .setObjectId(parcel .readString());
            identityMap .put(identity, entityVO);
            return entityVO;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


}
