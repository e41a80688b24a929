/*
 * Stores a UserTeamVO in an Android Parcel as itemId followed by objectId and rebuilds it from
 * there. writeToParcel and CREATOR run the static write and read methods with a new
 * IdentityCollection. That collection remembers each instance by key, so a second occurrence
 * within one parcel is written as its key and read back as the first object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserTeamVO$$Parcelable
    implements Parcelable, ParcelWrapper<UserTeamVO> {

  /**
   * This is the static Parcelable factory, and each restore begins with empty identity tracking.
   */
  public static final UserTeamVO$$Parcelable.Creator<UserTeamVO$$Parcelable> CREATOR = new UserTeamVO$$Parcelable.Creator<UserTeamVO$$Parcelable>() {

    @Override public UserTeamVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserTeamVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override public UserTeamVO$$Parcelable[] newArray(int size) {
      return new UserTeamVO$$Parcelable[size];
    }
  };
  private UserTeamVO userTeamVO;

  public UserTeamVO$$Parcelable(
      UserTeamVO vo) {
    userTeamVO = vo;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    write(userTeamVO, parcel, flags, new IdentityCollection());
  }

  public static void write(UserTeamVO userTeamVO, Parcel parcel, int flags, IdentityCollection identityCollection) {
    // A key other than -1 means the instance was written before, so the fields are skipped.
    int identity = identityCollection.getKey(userTeamVO);
    if (identity != -1) {
        parcel.writeInt(identity);
    } else {
        parcel.writeInt(identityCollection.put(userTeamVO));
    // itemId is written first and objectId second, the exact order read expects.
    parcel.writeString(
        (java.lang.String)userTeamVO.getItemId());

    parcel.writeString(
        (java.lang.String)userTeamVO.getObjectId());

    }
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public UserTeamVO getParcel() {
    return userTeamVO;
  }

  public static UserTeamVO read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    // A known key returns the existing instance. A key that is only reserved means an unfinished
    // object, and that is an error.
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (UserTeamVO) identityCollection.get(identity);
    }
    // The new object is reserved and stored first, then filled in write order.
    int reservedId = identityCollection.reserve();
    UserTeamVO userTeamVO = new UserTeamVO();
    identityCollection.put(reservedId, userTeamVO);
    userTeamVO.setItemId(
        (java.lang.String)parcel.readString());

    userTeamVO.setObjectId(
        (java.lang.String)parcel.readString());

    // The final registration under the parcel's key serves later back-references.
    identityCollection.put(identity, userTeamVO);
    return userTeamVO;
  }
}
