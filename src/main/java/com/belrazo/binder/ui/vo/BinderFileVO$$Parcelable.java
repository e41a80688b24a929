/*
 * Wraps a BinderFileVO for Android parceling. The layout is a reference key, the sign-file flag as
 * an int, then the item id and the object id. Static write and read share an IdentityCollection so
 * an instance repeated within one pass is sent as its key alone. On reading, that key resolves
 * back to the same object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderFileVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderFileVO> {

	/**
	 * Unparcels with a fresh IdentityCollection for each call.
	 */
	public static final Parcelable.Creator<BinderFileVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFileVO$$Parcelable>() {
    @Override
    public BinderFileVO$$Parcelable createFromParcel( Parcel parcel ) {
        return new BinderFileVO$$Parcelable( read( parcel, new IdentityCollection() ) );
    }

    @Override
    public BinderFileVO$$Parcelable[] newArray( int size ) {
        return new BinderFileVO$$Parcelable[size];
    }
	};

	private BinderFileVO binderfilevo$$0;

	public BinderFileVO$$Parcelable( BinderFileVO binderFileVO$$2 ) {
		binderfilevo$$0 = binderFileVO$$2;
	}

	@Override
	public void writeToParcel( Parcel parcel, int flags ) {
		write( binderfilevo$$0, parcel, flags, new IdentityCollection() );
	}

	/**
	 * The field order must match read exactly: key, flag int, item id, object id.
	 */
	public static void write( BinderFileVO binderfilevo, Parcel parcel, int flags, IdentityCollection repo ) {
		int object_id = repo.getKey( binderfilevo );
		// Already written in this pass: only the stored key, for example 2, goes out.
		if ( object_id != -1 ) {
			parcel.writeInt( object_id );
			return;
		}
		parcel.writeInt( repo.put( binderfilevo ) );
		// The boolean is encoded as 1 for true and 0 for false.
		parcel.writeInt( binderfilevo.isSignFile() ? 1 : 0 );
		parcel.writeString( binderfilevo.getItemId() );
		parcel.writeString( binderfilevo.getObjectId() );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public BinderFileVO getParcel() {
		return binderfilevo$$0;
	}

	public static BinderFileVO read( Parcel parcel, IdentityCollection repo ) {
		int id = parcel.readInt();
		// A known key returns the finished instance. A key that is only reserved means the object
		// refers to itself mid-build, and reading stops with an exception.
		if ( repo.containsKey( id ) ) {
			if ( repo.isReserved( id ) == false ) {
				return repo.get( id );
			}
			throw new ParcelerRuntimeException( "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory." );
		}
        // The slot is reserved first so that any loop back to this key is detected while the
        // fields are still being read.
        int binderfilevo_id = repo.reserve();
        BinderFileVO binderfilevo = new BinderFileVO();
        repo.put( binderfilevo_id, binderfilevo );
        // Only exactly 1 decodes as true; 0 or any other value reads as false.
        binderfilevo.setSignFile(parcel.readInt() == 1);
        binderfilevo.setItemId( parcel.readString() );
        binderfilevo.setObjectId( parcel.readString() );
        // Maps the parcel's key to this instance for later back-references in the same read.
        repo.put( id, binderfilevo );
        return binderfilevo;
	}

}
