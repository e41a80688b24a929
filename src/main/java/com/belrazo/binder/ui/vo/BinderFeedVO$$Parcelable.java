/*
 * Wraps a BinderFeedVO so Android can put it in a Parcel. The instance is written as an integer
 * reference key, then its item id and object id as strings, and read back in that order. An
 * IdentityCollection created per writeToParcel or createFromParcel call tracks instances. A
 * repeated instance in one pass costs only its key, and on reading it resolves to the same object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderFeedVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderFeedVO> {

	/**
	 * Entry point Android uses to unparcel. It starts the read with an empty IdentityCollection.
	 */
	public static final Parcelable.Creator<BinderFeedVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFeedVO$$Parcelable>() {
    @Override
    public BinderFeedVO$$Parcelable createFromParcel( Parcel parcel ) {
        return new BinderFeedVO$$Parcelable( read( parcel, new IdentityCollection() ) );
    }

    @Override
    public BinderFeedVO$$Parcelable[] newArray( int size ) {
        return new BinderFeedVO$$Parcelable[size];
    }
	};

	private BinderFeedVO binderfeedvo$$0;

	public BinderFeedVO$$Parcelable( BinderFeedVO binderFeedVO$$2 ) {
		binderfeedvo$$0 = binderFeedVO$$2;
	}

	@Override
	public void writeToParcel( Parcel parcel, int flags ) {
		write( binderfeedvo$$0, parcel, flags, new IdentityCollection() );
	}

	/**
	 * The layout is key, item id, object id. Changing the order here without changing read would
	 * swap the two ids on the other side.
	 */
	public static void write( BinderFeedVO binderfeedvo, Parcel parcel, int flags, IdentityCollection repo ) {
		int object_id = repo.getKey( binderfeedvo );
		// If getKey finds the instance, for example as key 5, only 5 is written and the strings
		// are skipped.
		if ( object_id != -1 ) {
			parcel.writeInt( object_id );
			return;
		}
		// put registers the instance and returns its new key, which is written ahead of the
		// fields.
		parcel.writeInt( repo.put( binderfeedvo ) );
		parcel.writeString( binderfeedvo.getItemId() );
		parcel.writeString( binderfeedvo.getObjectId() );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public BinderFeedVO getParcel() {
		return binderfeedvo$$0;
	}

	public static BinderFeedVO read( Parcel parcel, IdentityCollection repo ) {
		int id = parcel.readInt();
		// A key seen earlier in this read either maps to a finished object, which is returned
		// as-is, or to one still being filled.
		if ( repo.containsKey( id ) ) {
			if ( repo.isReserved( id ) == false ) {
				return repo.get( id );
			}
			throw new ParcelerRuntimeException( "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory." );
		}
        // Reserving before reading the fields marks this object as under construction, so a
        // self-reference throws rather than recursing.
        int binderfeedvo_id = repo.reserve();
        BinderFeedVO binderfeedvo = new BinderFeedVO();
        repo.put( binderfeedvo_id, binderfeedvo );
        binderfeedvo.setItemId( parcel.readString() );
        binderfeedvo.setObjectId( parcel.readString() );
        // Records the object under the parcel's key so later back-references with that key find
        // it.
        repo.put( id, binderfeedvo );
        return binderfeedvo;
	}

}
