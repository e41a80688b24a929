/*
 * Wraps a BinderFolderVO so it can be written to and read from an Android Parcel. Each parcel pass
 * starts its own IdentityCollection. write sends an integer reference key followed by the item id
 * and the object id. read reverses this, returning an existing object when the key was already
 * resolved in the same pass.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderFolderVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderFolderVO> {

	/**
	 * Rebuilds the wrapper from a parcel, using a new IdentityCollection for each call.
	 */
	public static final Parcelable.Creator<BinderFolderVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFolderVO$$Parcelable>() {
    @Override
    public BinderFolderVO$$Parcelable createFromParcel( Parcel parcel ) {
        return new BinderFolderVO$$Parcelable( read( parcel, new IdentityCollection() ) );
    }

    @Override
    public BinderFolderVO$$Parcelable[] newArray( int size ) {
        return new BinderFolderVO$$Parcelable[size];
    }
	};

	private BinderFolderVO binderfoldervo$$0;

	public BinderFolderVO$$Parcelable( BinderFolderVO binderFolderVO$$2 ) {
		binderfoldervo$$0 = binderFolderVO$$2;
	}

	@Override
	public void writeToParcel( Parcel parcel, int flags ) {
		write( binderfoldervo$$0, parcel, flags, new IdentityCollection() );
	}

	/**
	 * The parcel layout is key, item id, object id; read must match this order.
	 */
	public static void write( BinderFolderVO binderfoldervo, Parcel parcel, int flags, IdentityCollection repo ) {
		int object_id = repo.getKey( binderfoldervo );
		// This instance was seen earlier in the same pass, so its key, for example 1, stands in
		// for the whole object.
		if ( object_id != -1 ) {
			parcel.writeInt( object_id );
			return;
		}
		// Registers the instance and writes the key that put assigns, before any field data.
		parcel.writeInt( repo.put( binderfoldervo ) );
		parcel.writeString( binderfoldervo.getItemId() );
		parcel.writeString( binderfoldervo.getObjectId() );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public BinderFolderVO getParcel() {
		return binderfoldervo$$0;
	}

	public static BinderFolderVO read( Parcel parcel, IdentityCollection repo ) {
		int id = parcel.readInt();
		// A repeated key returns the finished instance. A reserved one means the object is still
		// being built, and reading stops with an exception.
		if ( repo.containsKey( id ) ) {
			if ( repo.isReserved( id ) == false ) {
				return repo.get( id );
			}
			throw new ParcelerRuntimeException( "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory." );
		}
        // The slot is reserved first so that a loop back to this key is caught while the fields
        // are still being read.
        int binderfoldervo_id = repo.reserve();
        BinderFolderVO binderfoldervo = new BinderFolderVO();
        repo.put( binderfoldervo_id, binderfoldervo );
        binderfoldervo.setItemId( parcel.readString() );
        binderfoldervo.setObjectId( parcel.readString() );
        // Records the object under the parcel's own key for any later back-reference in this read.
        repo.put( id, binderfoldervo );
        return binderfoldervo;
	}
}
