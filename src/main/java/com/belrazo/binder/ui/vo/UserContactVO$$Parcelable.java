/*
 * Serializes a UserContactVO into an Android Parcel and restores it, using two strings in a fixed
 * order: itemId, then objectId. writeToParcel and CREATOR both delegate to the static write and
 * read methods, each with a new IdentityCollection. That collection keys each instance, so one
 * object referenced twice is written once and read back as one object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserContactVO$$Parcelable
    implements Parcelable, ParcelWrapper<UserContactVO> {

  /**
   * Android reads this static factory to recreate the wrapper, and every restore starts with empty
   * identity tracking.
   */
  public static final UserContactVO$$Parcelable.Creator<UserContactVO$$Parcelable> CREATOR = new UserContactVO$$Parcelable.Creator<UserContactVO$$Parcelable>() {

    @Override public UserContactVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserContactVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override public UserContactVO$$Parcelable[] newArray(int size) {
      return new UserContactVO$$Parcelable[size];
    }
  };
  private UserContactVO userContactVO;

  public UserContactVO$$Parcelable(
      UserContactVO vo) {
    userContactVO = vo;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    write(userContactVO, parcel, flags, new IdentityCollection());
  }

  public static void write(UserContactVO userContactVO, Parcel parcel, int flags, IdentityCollection identityCollection) {
    // When getKey finds the instance (any value but -1), just the key is written. read then
    // returns the stored object without consuming any strings.
    int identity = identityCollection.getKey(userContactVO);
    if (identity != -1) {
        parcel.writeInt(identity);
    } else {
        // put assigns the key that precedes the strings in the parcel.
        parcel.writeInt(identityCollection.put(userContactVO));
    parcel.writeString(
        (java.lang.String)userContactVO.getItemId());

    parcel.writeString(
        (java.lang.String)userContactVO.getObjectId());

    }
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public UserContactVO getParcel() {
    return userContactVO;
  }

  public static UserContactVO read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    // A key that is already registered is a back-reference. A key that is still reserved means the
    // object is unfinished, so an exception is thrown.
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (UserContactVO) identityCollection.get(identity);
    }
    // The object is registered under a reserved key before its fields are set, and the read order
    // matches write.
    int reservedId = identityCollection.reserve();
    UserContactVO userContactVO = new UserContactVO();
    identityCollection.put(reservedId, userContactVO);
    userContactVO.setItemId(
        (java.lang.String)parcel.readString());

    userContactVO.setObjectId(
        (java.lang.String)parcel.readString());

    // The object is kept under the parcel's key for later back-references.
    identityCollection.put(identity, userContactVO);
    return userContactVO;
  }
}
