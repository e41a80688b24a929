/*
 * Lets a BinderFlowVO cross process or component boundaries as a Parcelable. write emits a
 * reference key, then the item id and object id. read consumes them in the same order to rebuild a
 * new BinderFlowVO. A per-call IdentityCollection maps instances to keys, so an object met twice
 * in one pass is sent, and later resolved, by key alone.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderFlowVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderFlowVO> {

	/**
	 * Android calls this to rebuild the wrapper. The read begins with an empty IdentityCollection.
	 */
	public static final Parcelable.Creator<BinderFlowVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFlowVO$$Parcelable>() {
    @Override
    public BinderFlowVO$$Parcelable createFromParcel( Parcel parcel ) {
        return new BinderFlowVO$$Parcelable( read( parcel, new IdentityCollection() ) );
    }

    @Override
    public BinderFlowVO$$Parcelable[] newArray( int size ) {
        return new BinderFlowVO$$Parcelable[size];
    }
	};

	private BinderFlowVO binderflowvo$$0;

	public BinderFlowVO$$Parcelable( BinderFlowVO binderFlowVO$$2 ) {
		binderflowvo$$0 = binderFlowVO$$2;
	}

	@Override
	public void writeToParcel( Parcel parcel, int flags ) {
		write( binderflowvo$$0, parcel, flags, new IdentityCollection() );
	}

	/**
	 * Writes key, item id, object id; read depends on this order.
	 */
	public static void write( BinderFlowVO binderflowvo, Parcel parcel, int flags, IdentityCollection repo ) {
		int object_id = repo.getKey( binderflowvo );
		// An instance already in the collection is written as its key only, for example 4, with no
		// strings.
		if ( object_id != -1 ) {
			parcel.writeInt( object_id );
			return;
		}
		parcel.writeInt( repo.put( binderflowvo ) );
		parcel.writeString( binderflowvo.getItemId() );
		parcel.writeString( binderflowvo.getObjectId() );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public BinderFlowVO getParcel() {
		return binderflowvo$$0;
	}

	public static BinderFlowVO read( Parcel parcel, IdentityCollection repo ) {
		int id = parcel.readInt();
		// A previously seen key returns the completed object. A key that is still reserved signals
		// an instance loop and throws.
		if ( repo.containsKey( id ) ) {
			if ( repo.isReserved( id ) == false ) {
				return repo.get( id );
			}
			throw new ParcelerRuntimeException( "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory." );
		}
        // Reserving before filling the fields is what makes a self-reference land in the reserved
        // branch above.
        int binderflowvo_id = repo.reserve();
        BinderFlowVO binderflowvo = new BinderFlowVO();
        repo.put( binderflowvo_id, binderflowvo );
        binderflowvo.setItemId( parcel.readString() );
        binderflowvo.setObjectId( parcel.readString() );
        // Stores the object under the key read from the parcel so later back-references return
        // this same instance.
        repo.put( id, binderflowvo );
        return binderflowvo;
	}

}
