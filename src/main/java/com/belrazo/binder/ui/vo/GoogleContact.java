package com.belrazo.binder.ui.vo;

/**
 * An e-mail contact to invite (the invite screens' "e-mail" entries). Parceled by its hand-kept
 * GoogleContact$$Parcelable.
 */
public class GoogleContact {
    private String name;
    private String email;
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

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }
}
