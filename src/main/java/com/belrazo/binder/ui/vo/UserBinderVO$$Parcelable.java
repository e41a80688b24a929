/*
 * Lets a UserBinderVO cross an Android Parcel as two strings, first itemId and then objectId.
 * writeToParcel and CREATOR hand the work to the static write and read methods, each with a new
 * IdentityCollection. That collection maps keys to instances, so an object already written is sent
 * again only as its key.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserBinderVO$$Parcelable
    implements Parcelable, ParcelWrapper<UserBinderVO> {

  /**
   * Android calls this factory to restore the wrapper, and every call begins with empty identity
   * tracking.
   */
  public static final UserBinderVO$$Parcelable.Creator<UserBinderVO$$Parcelable> CREATOR = new UserBinderVO$$Parcelable.Creator<UserBinderVO$$Parcelable>() {

    @Override public UserBinderVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserBinderVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override public UserBinderVO$$Parcelable[] newArray(int size) {
      return new UserBinderVO$$Parcelable[size];
    }
  };
  private UserBinderVO userBinderVO;

  public UserBinderVO$$Parcelable(
      UserBinderVO vo) {
    userBinderVO = vo;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    write(userBinderVO, parcel, flags, new IdentityCollection());
  }

  public static void write(UserBinderVO userBinderVO, Parcel parcel, int flags, IdentityCollection identityCollection) {
    // A result other than -1 means the instance was written before, so only its key goes out and
    // no strings follow.
    int identity = identityCollection.getKey(userBinderVO);
    if (identity != -1) {
        parcel.writeInt(identity);
    } else {
        parcel.writeInt(identityCollection.put(userBinderVO));
    // The strings are written in the order read expects: itemId, then objectId.
    parcel.writeString(
        (java.lang.String)userBinderVO.getItemId());

    parcel.writeString(
        (java.lang.String)userBinderVO.getObjectId());

    }
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public UserBinderVO getParcel() {
    return userBinderVO;
  }

  public static UserBinderVO read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    // A known key returns the stored instance. A key that is still reserved means that instance is
    // mid-construction, which is reported as an instance loop.
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (UserBinderVO) identityCollection.get(identity);
    }
    // The object is registered under a reserved key before its fields are filled.
    int reservedId = identityCollection.reserve();
    UserBinderVO userBinderVO = new UserBinderVO();
    identityCollection.put(reservedId, userBinderVO);
    userBinderVO.setItemId(
        (java.lang.String)parcel.readString());

    userBinderVO.setObjectId(
        (java.lang.String)parcel.readString());

    // The final put under the parcel's key makes later references with that key return this
    // object.
    identityCollection.put(identity, userBinderVO);
    return userBinderVO;
  }
}
