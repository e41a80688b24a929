/*
 * Moves a TeamMemberVO through an Android Parcel as two strings, itemId then objectId. The static
 * write and read methods do the work. writeToParcel and CREATOR each start them with a new
 * IdentityCollection, which records every instance it has seen, so an instance met twice is
 * written and restored as a single shared object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class TeamMemberVO$$Parcelable
    implements Parcelable, ParcelWrapper<TeamMemberVO> {

  /**
   * Android uses this static factory to rebuild the wrapper, and each top-level read starts its
   * own identity tracking.
   */
  public static final TeamMemberVO$$Parcelable.Creator<TeamMemberVO$$Parcelable> CREATOR = new TeamMemberVO$$Parcelable.Creator<TeamMemberVO$$Parcelable>() {

    @Override public TeamMemberVO$$Parcelable createFromParcel(Parcel parcel) {
      return new TeamMemberVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override public TeamMemberVO$$Parcelable[] newArray(int size) {
      return new TeamMemberVO$$Parcelable[size];
    }
  };
  private TeamMemberVO teamMemberVO;

  public TeamMemberVO$$Parcelable(
      TeamMemberVO vo) {
    teamMemberVO = vo;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    write(teamMemberVO, parcel, flags, new IdentityCollection());
  }

  public static void write(TeamMemberVO teamMemberVO, Parcel parcel, int flags, IdentityCollection identityCollection) {
    // -1 means this collection has not seen the instance. Otherwise only the earlier key is
    // written, and read returns the stored instance for it.
    int identity = identityCollection.getKey(teamMemberVO);
    if (identity != -1) {
        parcel.writeInt(identity);
    } else {
        parcel.writeInt(identityCollection.put(teamMemberVO));
    // writeString accepts null, so either id may be null. The order itemId, objectId must match
    // read exactly.
    parcel.writeString(
        (java.lang.String)teamMemberVO.getItemId());

    parcel.writeString(
        (java.lang.String)teamMemberVO.getObjectId());

    }
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public TeamMemberVO getParcel() {
    return teamMemberVO;
  }

  public static TeamMemberVO read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    // A key that is already known is a back-reference. If it is still only reserved, the instance
    // is unfinished and reading stops with an exception.
    if (identityCollection.containsKey(identity)) {
        if (identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (TeamMemberVO) identityCollection.get(identity);
    }
    // The new object is reserved and stored before its strings are read.
    int reservedId = identityCollection.reserve();
    TeamMemberVO teamMemberVO = new TeamMemberVO();
    identityCollection.put(reservedId, teamMemberVO);
    teamMemberVO.setItemId(
        (java.lang.String)parcel.readString());

    teamMemberVO.setObjectId(
        (java.lang.String)parcel.readString());

    // Storing under the parcel's key lets later occurrences of that key resolve to this instance.
    identityCollection.put(identity, teamMemberVO);
    return teamMemberVO;
  }
}
