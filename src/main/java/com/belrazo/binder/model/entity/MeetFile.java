package com.belrazo.binder.model.entity;

/**
 * One dial-in number of a meet, as the meet's "telephone_conf" lists it: the number, the place
 * it serves (shown as its label) and whether it is the default one.
 */
public class MeetFile {
    private String number;
    private String location;
    private boolean isDefault;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLabel() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
