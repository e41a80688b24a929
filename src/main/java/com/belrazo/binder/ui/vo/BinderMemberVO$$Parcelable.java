/*
 * Lets a BinderMemberVO be placed in an Android Parcel. write outputs a reference key, then the
 * item id and object id. read rebuilds a fresh BinderMemberVO in the same order. The
 * IdentityCollection passed through both methods makes a second occurrence of one instance in a
 * pass travel as its key. On reading, that key resolves to the same object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderMemberVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderMemberVO> {

	/**
	 * Android's unparcel hook. It reads with a fresh IdentityCollection for each call.
	 */
	public static final Parcelable.Creator<BinderMemberVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderMemberVO$$Parcelable>() {
    @Override
    public BinderMemberVO$$Parcelable createFromParcel( Parcel parcel ) {
        return new BinderMemberVO$$Parcelable( read( parcel, new IdentityCollection() ) );
    }

    @Override
    public BinderMemberVO$$Parcelable[] newArray( int size ) {
        return new BinderMemberVO$$Parcelable[size];
    }
	};

	private BinderMemberVO bindermembervo$$0;

	public BinderMemberVO$$Parcelable( BinderMemberVO binderMemberVO$$2 ) {
		bindermembervo$$0 = binderMemberVO$$2;
	}

	@Override
	public void writeToParcel( Parcel parcel, int flags ) {
		write( bindermembervo$$0, parcel, flags, new IdentityCollection() );
	}

	/**
	 * The order is key, item id, object id; read assumes the same sequence.
	 */
	public static void write( BinderMemberVO bindermembervo, Parcel parcel, int flags, IdentityCollection repo ) {
		int object_id = repo.getKey( bindermembervo );
		// A known instance writes only its key, for example 7; no id strings follow.
		if ( object_id != -1 ) {
			parcel.writeInt( object_id );
			return;
		}
		parcel.writeInt( repo.put( bindermembervo ) );
		parcel.writeString( bindermembervo.getItemId() );
		parcel.writeString( bindermembervo.getObjectId() );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public BinderMemberVO getParcel() {
		return bindermembervo$$0;
	}

	public static BinderMemberVO read( Parcel parcel, IdentityCollection repo ) {
		int id = parcel.readInt();
		// A key already in the collection returns the finished object. If it is still only
		// reserved, an instance loop is reported by throwing.
		if ( repo.containsKey( id ) ) {
			if ( repo.isReserved( id ) == false ) {
				return repo.get( id );
			}
			throw new ParcelerRuntimeException( "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory." );
		}
        // Reserving before reading the fields makes a self-reference detectable during
        // construction.
        int bindermembervo_id = repo.reserve();
        BinderMemberVO bindermembervo = new BinderMemberVO();
        repo.put( bindermembervo_id, bindermembervo );
        bindermembervo.setItemId( parcel.readString() );
        bindermembervo.setObjectId( parcel.readString() );
        // Maps the key from the parcel to this instance so later back-references in the same read
        // get the same object.
        repo.put( id, bindermembervo );
        return bindermembervo;
	}

}
