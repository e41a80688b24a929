/*
 * Writes a UserObjectVO to an Android Parcel and reads it back as two strings, itemId then
 * objectId. The static write and read methods do the work, and writeToParcel and CREATOR each
 * supply a new IdentityCollection. Through that collection, an instance seen earlier in the same
 * parcel is written as a key alone and resolved back to the same object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserObjectVO$$Parcelable
    implements Parcelable, ParcelWrapper<UserObjectVO> {

  /**
   * This is the Parcelable factory Android expects, and each top-level restore uses fresh identity
   * state.
   */
  public static final UserObjectVO$$Parcelable.Creator<UserObjectVO$$Parcelable> CREATOR = new UserObjectVO$$Parcelable.Creator<UserObjectVO$$Parcelable>() {

    @Override public UserObjectVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserObjectVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override public UserObjectVO$$Parcelable[] newArray(int size) {
      return new UserObjectVO$$Parcelable[size];
    }
  };
  private UserObjectVO userObjectVO;

  public UserObjectVO$$Parcelable(
      UserObjectVO vo) {
    userObjectVO = vo;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    write(userObjectVO, parcel, flags, new IdentityCollection());
  }

  public static void write(UserObjectVO userObjectVO, Parcel parcel, int flags, IdentityCollection identityCollection) {
    // -1 means the instance is new to this collection. A known instance is reduced to its key with
    // no fields.
    int identity = identityCollection.getKey(userObjectVO);
    if (identity != -1) {
        parcel.writeInt(identity);
    } else {
        parcel.writeInt(identityCollection.put(userObjectVO));
    // itemId goes before objectId, and read consumes them in that same order.
    parcel.writeString(
        (java.lang.String)userObjectVO.getItemId());

    parcel.writeString(
        (java.lang.String)userObjectVO.getObjectId());

    }
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public UserObjectVO getParcel() {
    return userObjectVO;
  }

  public static UserObjectVO read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    // A key seen before returns the cached object. A key that is still reserved has no completed
    // object yet, so reading cannot go on.
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (UserObjectVO) identityCollection.get(identity);
    }
    // Reserving and storing the object first keeps its key taken while the fields load.
    int reservedId = identityCollection.reserve();
    UserObjectVO userObjectVO = new UserObjectVO();
    identityCollection.put(reservedId, userObjectVO);
    userObjectVO.setItemId(
        (java.lang.String)parcel.readString());

    userObjectVO.setObjectId(
        (java.lang.String)parcel.readString());

    // The object is registered under the key from the parcel for any later reference.
    identityCollection.put(identity, userObjectVO);
    return userObjectVO;
  }
}
