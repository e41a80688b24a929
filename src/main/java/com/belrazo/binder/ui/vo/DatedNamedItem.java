/*
 * Pairs a display name and a date with a binder so they can be shown or sorted together; the name
 * and date can be replaced later, but the binder cannot.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.Date;

public class DatedNamedItem {
    private String name;
    private Date date;
    private UserBinder binder;

    /**
     * The arguments come in the order date, name, binder, not in field order.
     */
    public DatedNamedItem(Date date, String name, UserBinder item) {
        this.date = date;
        this.name = name;
        this.binder = item;
    }

    public Date getDate() { return date; }

    public String getName() { return name; }

    public UserBinder getBinder() { return binder; }

    public void setDate(Date date) { this.date = date; }

    public void setName(String name) { this.name = name; }

}
