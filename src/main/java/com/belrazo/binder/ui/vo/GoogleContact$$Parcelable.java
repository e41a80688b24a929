/*
 * Moves a GoogleContact through an Android Parcel using Parceler's identity scheme, giving the
 * shape that ContactInfo reads back through Parcels.unwrap. Each record is an identity int, then
 * the name, the invited flag and the email, and read must consume them in exactly this order. A
 * fresh IdentityCollection per top-level write or read limits sharing to a single pass.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class GoogleContact$$Parcelable
    implements Parcelable, ParcelWrapper<GoogleContact>
{

    @SuppressWarnings("UnusedDeclaration")
    public final static Parcelable.Creator<GoogleContact$$Parcelable> CREATOR = new Creator<GoogleContact$$Parcelable>() {


        @Override
        public GoogleContact$$Parcelable createFromParcel(Parcel parcel) {
            return new GoogleContact$$Parcelable(GoogleContact$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public GoogleContact$$Parcelable[] newArray(int size) {
            return new GoogleContact$$Parcelable[size] ;
        }

    }
    ;
    private GoogleContact googleContact;

    public GoogleContact$$Parcelable(GoogleContact googleContact) {
        this.googleContact = googleContact;
    }

    @Override
    public GoogleContact getParcel() {
        return googleContact;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(googleContact, parcel, flags, new IdentityCollection());
    }

    @SuppressWarnings("unchecked")
    public static void write(GoogleContact googleContact, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 means this instance has not yet been written in this pass. A repeat is sent as its
        // identity alone and is read back as the same instance.
        int identity = identityMap .getKey(googleContact);
        if (identity != -1) {
            parcel .writeInt(identity);
        } else {
            int newIdentity = identityMap .put(googleContact);
            parcel .writeInt(newIdentity);
            parcel .writeString(googleContact .getName());
            // The boolean is written as 1 or 0, and read treats only 1 as true.
            parcel .writeInt(((googleContact .isInvited())?1 :0));
            parcel .writeString(googleContact .getEmail());
        }
    }

    public static GoogleContact read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity)) {
            if (identityMap .isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return ((GoogleContact) identityMap .get(identity));
            }
        } else {
            // Registers the empty object under a reservation before its fields are read, so a
            // reserved identity met during the read signals a loop and throws. The finished object
            // is then stored under the identity read from the parcel.
            int reservation = identityMap .reserve();
            GoogleContact googleContact = new GoogleContact();
            identityMap .put(reservation, googleContact);
            googleContact .setName(parcel .readString());
            googleContact .setInvited((parcel .readInt() == 1));
            googleContact .setEmail(parcel .readString());
            identityMap .put(identity, googleContact);
            return googleContact;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


}
