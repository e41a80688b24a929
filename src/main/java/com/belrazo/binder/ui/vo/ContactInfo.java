/*
 * Wraps one contact object of type User2, Team, Member, SortableItem, OrgUser, GoogleContact or
 * LocalContact in a single list item that can be selected, named and sent through an Android
 * Parcel. The fromX factories build an item from each entity type, and getters such as
 * getDisplayName, getEmail, getPhoneNum and getTeamId use instanceof on the wrapped object to
 * choose a branch. writeToParcel copies the contact into a matching VO, or writes the contact
 * itself, wrapped by Parceler. CREATOR unwraps that object and sends it back through the matching
 * factory, so the two sides must handle the same set of types.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.SortableItem;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.ui.util.ContactNameUtils;

import org.parceler.Parcels;

public class ContactInfo<T> implements Cloneable, Parcelable {

    /**
     * Stays null until getDisplayName fills it. setContact does not reset it, so after the first
     * call the name still follows the contact that was set at that time.
     */
    private String displayName; // 显示名字, 这是缓存, 要拿的话用getDisplayName()接口
    private T contact; // 联系人对象, 可以是User, 可以是Team, 也可以是本地或google通讯录
    /**
     * This flag is not written to the parcel, so an item restored by CREATOR always starts with it
     * false.
     */
    private boolean selected; // 是否被选择

    /**
     * Reads the single Parcelable that writeToParcel wrote, using this class's loader, unwraps it,
     * and picks a factory by the runtime type of the result. Only the contact travels, so the
     * cached name is computed again on the copy. Any other unwrapped type gives null.
     */
    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            Object vo = Parcels.unwrap(in.readParcelable(ContactInfo.class.getClassLoader()));
            if (vo instanceof UserObjectVO) {
                UserObjectVO userObjectVO = (UserObjectVO) vo;
                // The VO is turned back into a User2 entity before the factory runs, so the
                // restored item wraps a new entity rather than the VO.
                User2 user2 = userObjectVO.toUserObject();
                return ContactInfo.fromUserObject(user2);
            } else if (vo instanceof BizGroupUnitVO) {
                BizGroupUnitVO bizGroupUnitVO = (BizGroupUnitVO) vo;
                SortableItem unit = bizGroupUnitVO.toBizGroupUnit();
                return ContactInfo.fromBizGroupUnit(unit);
            } else if (vo instanceof BizGroupMemberVO) {
                BizGroupMemberVO bizGroupMemberVO = (BizGroupMemberVO) vo;
                OrgUser member = bizGroupMemberVO.toBizGroupMember();
                return ContactInfo.fromBizGroupMember(member);
            } else if (vo instanceof GoogleContact) {
                GoogleContact contact = (GoogleContact) vo;
                return ContactInfo.fromGoogleContact(contact);
            } else if (vo instanceof LocalContact) {
                LocalContact contact = (LocalContact) vo;
                return ContactInfo.fromLocalContact(contact);
            }
            return null;
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    public ContactInfo(T c) {
        setContact(c);
    }

    /**
     * Uses the email in place of the name when the name is empty, before it picks a section
     * letter. A user with an empty name and an email starting with "b" gets "B".
     */
    public static ContactInfo<User2> fromUserObject(User2 userObject) {
        ContactInfo<User2> contactInfo = new ContactInfo<User2>(userObject);

        String name = userObject.getName();
        if (TextUtils.isEmpty(name)) {
            name = userObject.getEmail();
        }

        if (TextUtils.isEmpty(name)) {
            contactInfo.setSectionTitle("#");
        } else {
            // Only the first character counts. "alice" becomes "A". A first character in the
            // U+4E00–U+9FA5 ideograph range goes to ContactNameUtils.getIndexLetter. Digits,
            // symbols and letters that are still outside A–Z after toUpperCase (for example "é"
            // becoming "É") give "#".
            String firstCharacter = name.substring(0, 1);
            firstCharacter = firstCharacter.toUpperCase();
            if (firstCharacter.matches("[A-Z]")) {
                contactInfo.setSectionTitle(firstCharacter.toUpperCase());
            } else if (firstCharacter.matches("[\u4e00-\u9fa5]+")) {
                contactInfo.setSectionTitle(ContactNameUtils.getIndexLetter(firstCharacter));
            } else {
                contactInfo.setSectionTitle("#");
            }
        }
        // Each of the five factories passes a different number here, from 1 to 5.
        contactInfo.setSourceType(3);

        return contactInfo;
    }

    /**
     * Uses the same section-letter rule as fromUserObject but has no email fallback, so an empty
     * or null name gives "#".
     */
    public static ContactInfo<GoogleContact> fromGoogleContact(GoogleContact contact) {
        ContactInfo<GoogleContact> contactInfo = new ContactInfo<GoogleContact>(contact);

        String name = contact.getName();
        if (TextUtils.isEmpty(name)) {
            contactInfo.setSectionTitle("#");
        } else {
            String firstCharacter = name.substring(0, 1);
            firstCharacter = firstCharacter.toUpperCase();
            if (firstCharacter.matches("[A-Z]")) {
                contactInfo.setSectionTitle(firstCharacter.toUpperCase());
            } else if (firstCharacter.matches("[\u4e00-\u9fa5]+")) {
                contactInfo.setSectionTitle(ContactNameUtils.getIndexLetter(firstCharacter));
            } else {
                contactInfo.setSectionTitle("#");
            }
        }
        contactInfo.setSourceType(2);

        return contactInfo;
    }

    /**
     * Uses the same section-letter rule as fromGoogleContact, keyed on the local contact's name
     * alone.
     */
    public static ContactInfo<LocalContact> fromLocalContact(LocalContact contact) {
        ContactInfo<LocalContact> contactInfo = new ContactInfo<LocalContact>(contact);

        String name = contact.getName();
        if (TextUtils.isEmpty(name)) {
            contactInfo.setSectionTitle("#");
        } else {
            String firstCharacter = name.substring(0, 1);
            firstCharacter = firstCharacter.toUpperCase();
            if (firstCharacter.matches("[A-Z]")) {
                contactInfo.setSectionTitle(firstCharacter.toUpperCase());
            } else if (firstCharacter.matches("[\u4e00-\u9fa5]+")) {
                contactInfo.setSectionTitle(ContactNameUtils.getIndexLetter(firstCharacter));
            } else {
                contactInfo.setSectionTitle("#");
            }
        }
        contactInfo.setSourceType(1);

        return contactInfo;
    }


    /**
     * Prefers the first and last name. Only when both are empty does it fall back to the full
     * name, and then to the email, each passed alone as the first argument with a null second
     * argument. A null member gives null.
     */
    public static String formatMemberName(RosterParticipant member) {
        if (member == null) {
            return null;
        }

        String firstName = member.getFirstName();
        String lastName = member.getLastName();
        String fullName = member.getName();
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            if (TextUtils.isEmpty(fullName)) {
                return joinName(member.getEmail(), null);
            } else {
                return joinName(fullName, null);
            }
        }

        return joinName(firstName, lastName);
    }


    /**
     * Unlike formatMemberName there is no full-name step. When both name parts are empty it goes
     * straight to the email.
     */
    public static String formatUserName(User2 user) {
        if (user == null) {
            return null;
        }

        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            return joinName(user.getEmail(), null);
        } else {
            return joinName(firstName, lastName);
        }
    }

    /**
     * Returns whatever ContactNameUtils.buildInitials builds from the two parts. The single-string
     * fallbacks above pass null as lastName.
     */
    public static String joinName(String firstName, String lastName) {

        return ContactNameUtils.buildInitials(firstName, lastName);
    }

    /**
     * Uses the same section-letter rule as fromGoogleContact. It also passes the member's order
     * number on as the sort weight.
     */
    public static ContactInfo<OrgUser> fromBizGroupMember(OrgUser member) {
        ContactInfo<OrgUser> contactInfo = new ContactInfo<OrgUser>(member);

        String name = member.getName();
        if (TextUtils.isEmpty(name)) {
            contactInfo.setSectionTitle("#");
        } else {
            String firstCharacter = name.substring(0, 1);
            firstCharacter = firstCharacter.toUpperCase();
            if (firstCharacter.matches("[A-Z]")) {
                contactInfo.setSectionTitle(firstCharacter.toUpperCase());
            } else if (firstCharacter.matches("[\u4e00-\u9fa5]+")) {
                contactInfo.setSectionTitle(ContactNameUtils.getIndexLetter(firstCharacter));
            } else {
                contactInfo.setSectionTitle("#");
            }
        }
        contactInfo.setSourceType(4);

        contactInfo.setSortWeight(member.getOrderNumber());

        return contactInfo;
    }

    /**
     * Units get an empty section title instead of a letter, and their order number as the sort
     * weight.
     */
    public static ContactInfo<SortableItem> fromBizGroupUnit(SortableItem bizGrpUnit) {
        ContactInfo<SortableItem> contactInfo = new ContactInfo<SortableItem>(bizGrpUnit);
        contactInfo.setSectionTitle("");
        contactInfo.setSourceType(5);
        contactInfo.setSortWeight(bizGrpUnit.getOrderNumber());
        return contactInfo;
    }


    /**
     * Computed once and then cached, including "" for a null contact. The instanceof checks run in
     * the order written, so an object that matches several types takes the first branch. Any type
     * not listed falls back to toString.
     */
    public String getDisplayName() {
        if (this.displayName != null) {
            return this.displayName;
        }

        if (this.contact == null) {
            this.displayName = "";
            return this.displayName;
        }

        if (this.contact instanceof User2) {
            this.displayName = ContactNameUtils.getNameOrEmail(((User2) contact));
        } else if (this.contact instanceof Team) {
            this.displayName = ((Team) this.contact).getName();
        } else if (this.contact instanceof SortableItem) {
            this.displayName = ((SortableItem) this.contact).getName();
        } else if (this.contact instanceof LocalContact) {
            this.displayName = ((LocalContact) this.contact).getName();
        } else if (this.contact instanceof GoogleContact) {
            this.displayName = ((GoogleContact) this.contact).getName();
        } else {
            this.displayName = this.contact.toString();
        }
        return this.displayName;
    }

    /**
     * Makes a shallow copy through Object.clone. The clone shares the same contact object and
     * copies the cached name and the selected flag. Because the class implements Cloneable,
     * super.clone does not throw here, so the null return is not reached.
     */
    @Override
    public Object clone() {
        ContactInfo contactInfo = null;
        try {
            contactInfo = (ContactInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return contactInfo;
    }


    /**
     * Defaults to "" for contacts with no email branch, such as Team, SortableItem or a null
     * contact. The matching types return whatever their own getter gives, which may be null.
     */
    public String getEmail() {
        String email = "";
        if (this.contact instanceof User2) {
            email = ((User2) this.contact).getEmail();
        } else if (this.contact instanceof LocalContact) {
            email = ((LocalContact) this.contact).getEmail();
        } else if (this.contact instanceof GoogleContact) {
            email = ((GoogleContact) this.contact).getEmail();
        }
        return email;
    }

    /**
     * Only a User2 contact supplies a unique id. Every other contact, and null, gives null.
     */
    public String getUniqueId() {
        String uniqueID = null;
        if (this.contact instanceof User2) {
            uniqueID = ((User2) this.contact).getUniqueId();
        }
        return uniqueID;
    }

    /**
     * GoogleContact has no phone branch, so it gets "" like every other type without one.
     */
    public String getPhoneNum() {
        String phoneNum = "";
        if (this.contact instanceof User2) {
            phoneNum = ((User2) this.contact).getPhoneNumber();
        } else if (this.contact instanceof LocalContact) {
            phoneNum = ((LocalContact) this.contact).getPhoneNum();
        }
        return phoneNum;
    }

    public String getPhoneNumber() {
        return getPhoneNum();
    }

    /**
     * A Member counts only when isTeam is true, and it then yields its team's id. A User2 yields
     * its user id. A Member that is not a team falls through to the User2 and Team checks, and
     * null is returned if neither matches.
     */
    public String getTeamId() {
        if (this.contact == null) {
            return null;
        }

        if (this.contact instanceof Member && ((Member) this.contact).isTeam()) {
            return ((Member) this.contact).getTeam().getTeamId();
        } else if (this.contact instanceof User2) {
            return ((User2) this.contact).getUserId();
        } else if (this.contact instanceof Team) {
            return ((Team) this.contact).getTeamId();
        }
        return null;
    }

    public String getTeamId2() {
        return getTeamId();
    }

    /**
     * False for every contact that is not a User2, including a null contact.
     */
    public boolean isMyself() {
        if (contact instanceof User2 && ((User2) contact).isMyself()) {
            return true;
        } else {
            return false;
        }
    }

    public T getContact() {
        return contact;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setContact(T contact) {
        this.contact = contact;
    }

    public void setSectionTitle(String sectionTitle) {
        // 不保存
    }

    public void setSourceType(int typeInt) {
        // 不保存
    }

    public void setSortWeight(float weight) {
        // 不保存
    }

    public User2 getUserObject() {
        if (this.contact instanceof User2) {
            return ((User2) this.contact);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes exactly one Parcelable. Entity types are first copied into their VO, with
     * SortableItem checked before OrgUser, so an object that is both is sent as a unit. The two
     * address-book types are wrapped directly. A contact of any other type writes nothing. The
     * selected flag and the cached name are never written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        if (this.contact instanceof SortableItem) {
            BizGroupUnitVO bizGroupUnitVO = new BizGroupUnitVO();
            bizGroupUnitVO.copyFrom((SortableItem) this.contact);
            dest.writeParcelable(Parcels.wrap(bizGroupUnitVO), flags);
        } else if (this.contact instanceof OrgUser) {
            BizGroupMemberVO bizGroupMemberVO = new BizGroupMemberVO();
            bizGroupMemberVO.copyFrom((OrgUser) this.contact);
            dest.writeParcelable(Parcels.wrap(bizGroupMemberVO), flags);
        } else if (this.contact instanceof User2) {
            UserObjectVO userObjectVO = new UserObjectVO();
            userObjectVO.copyFrom((User2) this.contact);
            dest.writeParcelable(Parcels.wrap(userObjectVO), flags);
        } else if (this.contact instanceof GoogleContact) {
            dest.writeParcelable(Parcels.wrap(this.contact), flags);
        } else if (this.contact instanceof LocalContact) {
            dest.writeParcelable(Parcels.wrap(this.contact), flags);
        }
    }
}
