/*
 * Moves a LocalContact through an Android Parcel using Parceler's identity scheme, giving the
 * shape that ContactInfo reads back through Parcels.unwrap. Each record is an identity int, then
 * the name, the invited flag, the phone number and the email, and read must consume them in this
 * same order. Adding a field means changing both write and read at the same position.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class LocalContact$$Parcelable
    implements Parcelable, ParcelWrapper<LocalContact>
{

    @SuppressWarnings("UnusedDeclaration")
    public final static Parcelable.Creator<LocalContact$$Parcelable> CREATOR = new Creator<LocalContact$$Parcelable>() {


        @Override
        public LocalContact$$Parcelable createFromParcel(Parcel parcel) {
            return new LocalContact$$Parcelable(LocalContact$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public LocalContact$$Parcelable[] newArray(int size) {
            return new LocalContact$$Parcelable[size] ;
        }

    }
    ;
    private LocalContact localContact;

    public LocalContact$$Parcelable(LocalContact localContact) {
        this.localContact = localContact;
    }

    @Override
    public LocalContact getParcel() {
        return localContact;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(localContact, parcel, flags, new IdentityCollection());
    }

    @SuppressWarnings("unchecked")
    public static void write(LocalContact localContact, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 means this instance has not yet been written in this pass. A repeat is sent as its
        // identity alone and comes back as the same instance.
        int identity = identityMap .getKey(localContact);
        if (identity != -1) {
            parcel .writeInt(identity);
        } else {
            int newIdentity = identityMap .put(localContact);
            parcel .writeInt(newIdentity);
            parcel .writeString(localContact .getName());
            // The boolean is written as 1 or 0, and read treats only 1 as true.
            parcel .writeInt(((localContact .isInvited())?1 :0));
            parcel .writeString(localContact .getPhoneNum());
            parcel .writeString(localContact .getEmail());
        }
    }

    public static LocalContact read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity)) {
            if (identityMap .isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return ((LocalContact) identityMap .get(identity));
            }
        } else {
            // Registers the empty object under a reservation before its fields are read, so a
            // reserved identity met during the read is reported as a loop and throws. The finished
            // object is then stored under the identity read from the parcel.
            int reservation = identityMap .reserve();
            LocalContact localContact = new LocalContact();
            identityMap .put(reservation, localContact);
            localContact .setName(parcel .readString());
            localContact .setInvited((parcel .readInt() == 1));
            localContact .setPhoneNum(parcel .readString());
            localContact .setEmail(parcel .readString());
            identityMap .put(identity, localContact);
            return localContact;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


}
