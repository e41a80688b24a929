/*
 * Carries an int type and an optional target, with data and a Bundle of extras attached later
 * through setters. The one-argument constructor leaves the target null. Data and extras stay null
 * until set.
 */
package com.belrazo.binder.activity;

import android.os.Bundle;

public class ActionPayload {
    private Object target;
    private Object data;
    private int type;
    private Bundle extras;

    public ActionPayload(Object target, int type) {
        this.target = target;
        this.type = type;
    }

    /**
     * Delegates with a null target, so getTarget returns null for payloads built this way.
     */
    public ActionPayload(int type) {
        this(null, type);

    }


    public Bundle getExtras() {
        return extras;
    }

    public int getType() {
        return type;
    }

    public Object getTarget() {
        return target;
    }

    public Object getData() {
        return data;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
