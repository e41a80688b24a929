package com.radaee.pdf;

import android.content.Context;

/**
 * Stand-in for the Radaee PDF engine's Global (a licensed native engine, not served by any
 * registry). Its licence check stays in force: no licence can be had here, so Init always fails.
 */
public class Global {
    public static boolean Init(Context context) {
        return false;
    }
}
