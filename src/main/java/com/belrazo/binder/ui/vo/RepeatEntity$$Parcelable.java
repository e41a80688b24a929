/*
 * Carries a RepeatEntity through an Android Parcel by writing and reading five fields in one fixed
 * order: end date, end type, selected days, frequency type and interval. The static write and read
 * methods do the work. writeToParcel and CREATOR start them with a fresh IdentityCollection, which
 * remembers instances already handled so that a repeated instance travels as a key instead of
 * being written again.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class RepeatEntity$$Parcelable
    implements Parcelable, ParcelWrapper<RepeatEntity> {

  /**
   * Android finds this static field to rebuild the wrapper. Each top-level read gets a new
   * IdentityCollection, so keys from one parcel never resolve against objects from another.
   */
  public static final RepeatEntity$$Parcelable.Creator<RepeatEntity$$Parcelable> CREATOR = new RepeatEntity$$Parcelable.Creator<RepeatEntity$$Parcelable>() {

    @Override public RepeatEntity$$Parcelable createFromParcel(Parcel parcel) {
      return new RepeatEntity$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override public RepeatEntity$$Parcelable[] newArray(int size) {
      return new RepeatEntity$$Parcelable[size];
    }
  };
  private RepeatEntity repeatEntity;

  public RepeatEntity$$Parcelable(
      RepeatEntity entity) {
    repeatEntity = entity;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    write(repeatEntity, parcel, flags, new IdentityCollection());
  }

  public static void write(RepeatEntity repeatEntity, Parcel parcel, int flags, IdentityCollection identityCollection) {
    // getKey returns -1 for an instance not yet written through this collection. A known instance
    // gets only its key, and its fields are skipped, so two references to one object come back as
    // one object.
    int identity = identityCollection.getKey(repeatEntity);
    if (identity != -1) {
        parcel.writeInt(identity);
    } else {
        // put registers the instance and returns its new key, which leads the field data so read
        // can match it.
        parcel.writeInt(identityCollection.put(repeatEntity));
    parcel.writeSerializable((java.util.Date)repeatEntity.getEndDate());

    // The Integer getters are unboxed here and for freqType and interval below, so those three
    // values must be non-null when writing.
    parcel.writeInt((java.lang.Integer) repeatEntity.getEndType());

    // The length goes first, and -1 marks a null list. For example, ["MO","WE"] writes 2, "MO",
    // "WE", and an empty list writes only 0, so read can tell null from empty.
    if (repeatEntity.getSelectDays() == null) {
    parcel.writeInt(-1);
    } else {
    parcel.writeInt(repeatEntity.getSelectDays().size());

    
                for (java.lang.String selectDay : repeatEntity.getSelectDays())
                {
            parcel.writeString(
                (java.lang.String) selectDay);
                
                }
                
    }

    parcel.writeInt((java.lang.Integer) repeatEntity.getFreqType());

    parcel.writeInt((java.lang.Integer) repeatEntity.getInterval());

    }
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public RepeatEntity getParcel() {
    return repeatEntity;
  }

  public static RepeatEntity read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    // A key that is already present means the parcel holds only a back-reference, so the stored
    // instance is returned without reading any fields.
    if (identityCollection.containsKey(identity)) {
        // A key that is still reserved belongs to an instance whose fields are not yet read, so
        // the reference cannot be resolved.
        if (identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        return (RepeatEntity) identityCollection.get(identity);
    }
    // The empty object is stored under a reserved key before any field is read. The reads below
    // must follow the same order as write, or every later field would be misread.
    int reservedId = identityCollection.reserve();
    RepeatEntity repeatEntity = new RepeatEntity();
    identityCollection.put(reservedId, repeatEntity);
    repeatEntity.setEndDate((java.util.Date)parcel.readSerializable());

    repeatEntity.setEndType((java.lang.Integer) parcel.readInt());

        java.util.ArrayList<java.lang.String> selectDays;
        int size = parcel.readInt();
        // A negative size restores null, and 0 yields an empty ArrayList.
        if (size < 0) {
        selectDays = null;
        } else {
        selectDays = new java.util.ArrayList<java.lang.String>(size);
    for (int i = 0; i < size; ++i)
    {
    selectDays.add((java.lang.String)
    parcel.readString());
    }

        }
        repeatEntity.setSelectDays((java.util.List<java.lang.String>)(java.util.List<?>)selectDays);

    repeatEntity.setFreqType((java.lang.Integer) parcel.readInt());

    repeatEntity.setInterval((java.lang.Integer) parcel.readInt());

    // The entity is also stored under the key read from the parcel, so later back-references
    // carrying that key return this same instance.
    identityCollection.put(identity, repeatEntity);
    return repeatEntity;
  }
}
