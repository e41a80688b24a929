/*
 * Sends a UserCategoryVO through an Android Parcel as itemId and then objectId, both strings.
 * writeToParcel and CREATOR call the static write and read methods with a new IdentityCollection.
 * On write, an instance the collection already holds is replaced by its key. On read, that key
 * brings back the same object instead of a copy.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserCategoryVO$$Parcelable
    implements Parcelable, ParcelWrapper<UserCategoryVO> {

  /**
   * This static field is the factory Android requires, and each top-level read creates fresh
   * identity tracking.
   */
  public static final UserCategoryVO$$Parcelable.Creator<UserCategoryVO$$Parcelable> CREATOR = new UserCategoryVO$$Parcelable.Creator<UserCategoryVO$$Parcelable>() {

    @Override public UserCategoryVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserCategoryVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override public UserCategoryVO$$Parcelable[] newArray(int size) {
      return new UserCategoryVO$$Parcelable[size];
    }
  };
  private UserCategoryVO userCategoryVO;

  public UserCategoryVO$$Parcelable(
      UserCategoryVO vo) {
    userCategoryVO = vo;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    write(userCategoryVO, parcel, flags, new IdentityCollection());
  }

  public static void write(UserCategoryVO userCategoryVO, Parcel parcel, int flags, IdentityCollection identityCollection) {
    // -1 marks an instance this collection has not met. Any other value is its earlier key, so
    // only that key is written.
    int identity = identityCollection.getKey(userCategoryVO);
    if (identity != -1) {
        parcel.writeInt(identity);
    } else {
        parcel.writeInt(identityCollection.put(userCategoryVO));
    // The write order, itemId then objectId, must stay in step with the reads in read.
    parcel.writeString(
        (java.lang.String)userCategoryVO.getItemId());

    parcel.writeString(
        (java.lang.String)userCategoryVO.getObjectId());

    }
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public UserCategoryVO getParcel() {
    return userCategoryVO;
  }

  public static UserCategoryVO read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    // A repeated key returns the object already built. It throws only when that key is still
    // reserved, because the object is not complete yet.
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (UserCategoryVO) identityCollection.get(identity);
    }
    // The object is reserved and registered first, and its two strings are read afterwards.
    int reservedId = identityCollection.reserve();
    UserCategoryVO userCategoryVO = new UserCategoryVO();
    identityCollection.put(reservedId, userCategoryVO);
    userCategoryVO.setItemId(
        (java.lang.String)parcel.readString());

    userCategoryVO.setObjectId(
        (java.lang.String)parcel.readString());

    // The object is recorded under the key read from the parcel so that later references to it
    // resolve.
    identityCollection.put(identity, userCategoryVO);
    return userCategoryVO;
  }
}
