/*
 * Moves a ChecklistTemplateVO through an Android Parcel as an int identity key, then item id and
 * object id strings, and reads it back in the same order. writeToParcel and the CREATOR each
 * create a new IdentityCollection and call the static write and read, which keep a key per
 * instance. Within one collection, a template written twice is stored once and restored as one
 * object rather than two copies.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// CHECKSTYLE:OFF
public class ChecklistTemplateVO$$Parcelable implements Parcelable, ParcelWrapper<ChecklistTemplateVO> {
    private ChecklistTemplateVO checklistTemplateVO;

    /**
     * Android reads this public static field to unparcel; since each read gets a fresh
     * IdentityCollection, shared references hold only inside one parcel.
     */
    public static final Parcelable.Creator<ChecklistTemplateVO$$Parcelable> CREATOR = new Parcelable.Creator<ChecklistTemplateVO$$Parcelable>() {
        @Override
        public ChecklistTemplateVO$$Parcelable createFromParcel(Parcel parcel$android$os$Parcel) {
            return new ChecklistTemplateVO$$Parcelable(ChecklistTemplateVO$$Parcelable.read(parcel$android$os$Parcel, new IdentityCollection()));
        }

        @Override
        public ChecklistTemplateVO$$Parcelable[] newArray(int size) {
            return new ChecklistTemplateVO$$Parcelable[size];
        }
    };

    public ChecklistTemplateVO$$Parcelable(ChecklistTemplateVO binderTodoVO$$Parcelable) {
        this.checklistTemplateVO = binderTodoVO$$Parcelable;
    }

    @Override
    public ChecklistTemplateVO getParcel() {
        return this.checklistTemplateVO;
    }

    @Override
    public void writeToParcel(Parcel parcel$android$os$Parcel, int flags) {
        write(this.checklistTemplateVO, parcel$android$os$Parcel, flags, new IdentityCollection());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static ChecklistTemplateVO read(Parcel parcel$android$os$Parcel, IdentityCollection identityMap) {
        int identity = parcel$android$os$Parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A key reserved but not yet filled means this template is still under construction
            // higher up the same read, which this reader cannot resolve.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (ChecklistTemplateVO) identityMap.get(identity);
        } else {
            int reservedIdentity = identityMap.reserve();
            ChecklistTemplateVO checklistTemplateVO = new ChecklistTemplateVO();
            identityMap.put(reservedIdentity, checklistTemplateVO);
            checklistTemplateVO.setItemId(parcel$android$os$Parcel.readString());
            checklistTemplateVO.setObjectId(parcel$android$os$Parcel.readString());
            // Registered under the parcel's key; for example, a second occurrence of that key
            // later in the same read returns this instance through the branch above.
            identityMap.put(identity, checklistTemplateVO);
            return checklistTemplateVO;
        }
    }

    public static void write(ChecklistTemplateVO checklistTemplateVO, Parcel parcel$android$os$Parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(checklistTemplateVO);
        // -1 means this template has not been written into this collection yet.
        if (identity != -1) {
            parcel$android$os$Parcel.writeInt(identity);
            return;
        }
        parcel$android$os$Parcel.writeInt(identityMap.put(checklistTemplateVO));
        parcel$android$os$Parcel.writeString(checklistTemplateVO.getItemId());
        parcel$android$os$Parcel.writeString(checklistTemplateVO.getObjectId());
    }
}
