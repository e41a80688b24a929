/*
 * Lets a BinderObjectVO travel in an Android Parcel. It writes a reference key followed by three
 * strings: the inner object id, the item id and the object id. read restores them in that same
 * order into a new BinderObjectVO. An IdentityCollection created per pass keeps one key per
 * instance, so repeats are sent and resolved by key only.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderObjectVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderObjectVO> {

	/**
	 * Unparcels with an empty IdentityCollection for each call.
	 */
	public static final Parcelable.Creator<BinderObjectVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderObjectVO$$Parcelable>() {
    @Override
    public BinderObjectVO$$Parcelable createFromParcel( Parcel parcel ) {
        return new BinderObjectVO$$Parcelable( read( parcel, new IdentityCollection() ) );
    }

    @Override
    public BinderObjectVO$$Parcelable[] newArray( int size ) {
        return new BinderObjectVO$$Parcelable[size];
    }
	};

	private BinderObjectVO binderobjectvo$$0;

	public BinderObjectVO$$Parcelable( BinderObjectVO binderObjectVO$$2 ) {
		binderobjectvo$$0 = binderObjectVO$$2;
	}

	@Override
	public void writeToParcel( Parcel parcel, int flags ) {
		write( binderobjectvo$$0, parcel, flags, new IdentityCollection() );
	}

	/**
	 * Three strings follow the key here, so read must consume the inner object id before the item
	 * id and the object id.
	 */
	public static void write( BinderObjectVO binderobjectvo, Parcel parcel, int flags, IdentityCollection repo ) {
		int object_id = repo.getKey( binderobjectvo );
		// A repeated instance writes just its key, for example 6, and no strings.
		if ( object_id != -1 ) {
			parcel.writeInt( object_id );
			return;
		}
		parcel.writeInt( repo.put( binderobjectvo ) );
		parcel.writeString( binderobjectvo.getInnerObjectId() );
		parcel.writeString( binderobjectvo.getItemId() );
		parcel.writeString( binderobjectvo.getObjectId() );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public BinderObjectVO getParcel() {
		return binderobjectvo$$0;
	}

	public static BinderObjectVO read( Parcel parcel, IdentityCollection repo ) {
		int id = parcel.readInt();
		// A finished object under this key is returned as-is. A reserved key means an instance
		// loop, and reading throws.
		if ( repo.containsKey( id ) ) {
			if ( repo.isReserved( id ) == false ) {
				return repo.get( id );
			}
			throw new ParcelerRuntimeException( "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory." );
		}
		// The slot is reserved before the three strings are read so that a loop to this key is
		// detected.
		int binderobjectvo_id = repo.reserve();
		BinderObjectVO binderobjectvo = new BinderObjectVO();
		repo.put( binderobjectvo_id, binderobjectvo );
		binderobjectvo.setInnerObjectId( parcel.readString() );
		binderobjectvo.setItemId( parcel.readString() );
		binderobjectvo.setObjectId( parcel.readString() );
		// Registers the object under the key read from the parcel for later back-references.
		repo.put( id, binderobjectvo );
		return binderobjectvo;
	}

}
