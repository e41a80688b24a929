/*
 * Moves a MeetBinderObjectVO through an Android Parcel using Parceler's identity scheme. Each
 * record is an identity int, then itemId and objectId, both inherited from EntityVO. read builds a
 * MeetBinderObjectVO rather than a plain EntityVO, so the subclass type survives the trip.
 * MeetBinderObjectVO.copyFrom sets only objectId, so itemId usually travels as null.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MeetBinderObjectVO$$Parcelable
    implements Parcelable, ParcelWrapper<MeetBinderObjectVO>
{

    @SuppressWarnings("UnusedDeclaration")
    public final static Parcelable.Creator<MeetBinderObjectVO$$Parcelable> CREATOR = new Creator<MeetBinderObjectVO$$Parcelable>() {


        @Override
        public MeetBinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
            return new MeetBinderObjectVO$$Parcelable(MeetBinderObjectVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public MeetBinderObjectVO$$Parcelable[] newArray(int size) {
            return new MeetBinderObjectVO$$Parcelable[size] ;
        }

    }
    ;
    private MeetBinderObjectVO meetBinderObjectVO;

    public MeetBinderObjectVO$$Parcelable(MeetBinderObjectVO meetBinderObjectVO) {
        this.meetBinderObjectVO = meetBinderObjectVO;
    }

    @Override
    public MeetBinderObjectVO getParcel() {
        return meetBinderObjectVO;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(meetBinderObjectVO, parcel, flags, new IdentityCollection());
    }

    @SuppressWarnings("unchecked")
    public static void write(MeetBinderObjectVO meetBinderObjectVO, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 means this instance has not yet been written in this pass. A repeat is sent as its
        // identity alone and is read back as the same instance.
        int identity = identityMap .getKey(meetBinderObjectVO);
        if (identity != -1) {
            parcel .writeInt(identity);
        } else {
            int newIdentity = identityMap .put(meetBinderObjectVO);
            parcel .writeInt(newIdentity);
            parcel .writeString(meetBinderObjectVO .getItemId());
            parcel .writeString(meetBinderObjectVO .getObjectId());
        }
    }

    /**
     * Reads the fields in the same order that write wrote them: itemId first, then objectId.
     */
    public static MeetBinderObjectVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity)) {
            if (identityMap .isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return ((MeetBinderObjectVO) identityMap .get(identity));
            }
        } else {
            // The reservation is registered before the fields are filled, so a reserved identity
            // met again during this read is reported as a loop. The completed object then replaces
            // it under the identity from the parcel.
            int reservation = identityMap .reserve();
            MeetBinderObjectVO meetBinderObjectVO = new MeetBinderObjectVO();
            identityMap .put(reservation, meetBinderObjectVO);
            meetBinderObjectVO .setItemId(parcel .readString());
            meetBinderObjectVO .setObjectId(parcel .readString());
            identityMap .put(identity, meetBinderObjectVO);
            return meetBinderObjectVO;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


}
