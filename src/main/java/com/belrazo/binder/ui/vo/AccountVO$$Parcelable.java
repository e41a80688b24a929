/*
 * Lets an AccountVO travel through an Android Parcel by wrapping it. writeToParcel and CREATOR
 * each start a fresh IdentityCollection and pass it to the static write and read. Those methods
 * exchange an integer reference key followed by the item id and the object id. The collection lets
 * an instance already handled in the same pass be written, or rebuilt, as just its key.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class AccountVO$$Parcelable
    implements Parcelable, ParcelWrapper<AccountVO> {

	/**
	 * Rebuilds the wrapper on the receiving side. Each call reads with its own empty
	 * IdentityCollection, so back-references only resolve within one parcel read.
	 */
	public static final Parcelable.Creator<AccountVO$$Parcelable> CREATOR = new Parcelable.Creator<AccountVO$$Parcelable>() {
    @Override
    public AccountVO$$Parcelable createFromParcel( Parcel parcel ) {
        return new AccountVO$$Parcelable( read( parcel, new IdentityCollection() ) );
    }

    @Override
    public AccountVO$$Parcelable[] newArray( int size ) {
        return new AccountVO$$Parcelable[size];
    }
	};

	private AccountVO accountvo$$0;

	public AccountVO$$Parcelable( AccountVO accountVO$$2 ) {
		accountvo$$0 = accountVO$$2;
	}

	@Override
	public void writeToParcel( Parcel parcel, int flags ) {
		write( accountvo$$0, parcel, flags, new IdentityCollection() );
	}

	/**
	 * Writes the key, then the item id, then the object id. read must consume them in exactly this
	 * order.
	 */
	public static void write( AccountVO accountvo, Parcel parcel, int flags, IdentityCollection repo ) {
		int object_id = repo.getKey( accountvo );
		// This instance was already written in this pass, so only its key goes out. For example,
		// key 3 is emitted with no strings after it.
		if ( object_id != -1 ) {
			parcel.writeInt( object_id );
			return;
		}
		parcel.writeInt( repo.put( accountvo ) );
		parcel.writeString( accountvo.getItemId() );
		parcel.writeString( accountvo.getObjectId() );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public AccountVO getParcel() {
		return accountvo$$0;
	}

	public static AccountVO read( Parcel parcel, IdentityCollection repo ) {
		int id = parcel.readInt();
		if ( repo.containsKey( id ) ) {
			if ( repo.isReserved( id ) == false ) {
				return repo.get( id );
			}
			throw new ParcelerRuntimeException( "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory." );
		}
		// A slot is reserved before the fields are read. A reference back to this key while it is
		// still being built then hits the reserved branch and throws instead of looping.
		int accountvo_id = repo.reserve();
		AccountVO accountvo = new AccountVO();
		repo.put( accountvo_id, accountvo );
		accountvo.setItemId( parcel.readString() );
		accountvo.setObjectId( parcel.readString() );
		// Maps the key read from the parcel to the finished object, so later references with that
		// key return this same instance.
		repo.put( id, accountvo );
		return accountvo;
	}

}
