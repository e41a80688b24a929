/*
 * Packs a UserRelationVO into an Android Parcel as two strings, itemId then objectId, and unpacks
 * it again. writeToParcel and CREATOR pass the work to the static write and read methods with a
 * new IdentityCollection each time. That collection gives every instance a key, so an object met
 * again in the same parcel is sent as the key only and restored as that same object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserRelationVO$$Parcelable
    implements Parcelable, ParcelWrapper<UserRelationVO> {

  /**
   * Android calls this static factory to rebuild the wrapper, and identity tracking starts empty
   * for each read.
   */
  public static final UserRelationVO$$Parcelable.Creator<UserRelationVO$$Parcelable> CREATOR = new UserRelationVO$$Parcelable.Creator<UserRelationVO$$Parcelable>() {

    @Override public UserRelationVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserRelationVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override public UserRelationVO$$Parcelable[] newArray(int size) {
      return new UserRelationVO$$Parcelable[size];
    }
  };
  private UserRelationVO userRelationVO;

  public UserRelationVO$$Parcelable(
      UserRelationVO vo) {
    userRelationVO = vo;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    write(userRelationVO, parcel, flags, new IdentityCollection());
  }

  public static void write(UserRelationVO userRelationVO, Parcel parcel, int flags, IdentityCollection identityCollection) {
    // Anything but -1 is the key of an instance already written, and only that key is emitted.
    int identity = identityCollection.getKey(userRelationVO);
    if (identity != -1) {
        parcel.writeInt(identity);
    } else {
        parcel.writeInt(identityCollection.put(userRelationVO));
    // The two strings must stay in this order to match read.
    parcel.writeString(
        (java.lang.String)userRelationVO.getItemId());

    parcel.writeString(
        (java.lang.String)userRelationVO.getObjectId());

    }
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public UserRelationVO getParcel() {
    return userRelationVO;
  }

  public static UserRelationVO read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    // A key already present is a back-reference. If that key is still reserved, its object is not
    // yet built, so an exception ends the read.
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (UserRelationVO) identityCollection.get(identity);
    }
    // The object is reserved and stored before any field is read.
    int reservedId = identityCollection.reserve();
    UserRelationVO userRelationVO = new UserRelationVO();
    identityCollection.put(reservedId, userRelationVO);
    userRelationVO.setItemId(
        (java.lang.String)parcel.readString());

    userRelationVO.setObjectId(
        (java.lang.String)parcel.readString());

    // The object is also registered under the parcel's key so that later references resolve to it.
    identityCollection.put(identity, userRelationVO);
    return userRelationVO;
  }
}
