package com.google.android.gms.common;

import android.content.Context;

/**
 * The name the code uses for play-services GoogleApiAvailability; each member hands on to the
 * library.
 */
public final class c_2 {
    private static final c_2 INSTANCE = new c_2();

    private c_2() {
    }

    /** getInstance */
    public static c_2 r() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable */
    public int i(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
