package com.belrazo.binder.ui.vo;

/**
 * A contact from the device's address book or a typed phone number to invite. Parceled by its
 * hand-kept LocalContact$$Parcelable.
 */
public class LocalContact {
    private String name;
    private String email;
    private String phoneNum;
    private boolean invited;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }
}
