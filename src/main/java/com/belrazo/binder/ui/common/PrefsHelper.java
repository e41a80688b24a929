/*
 * Reads and writes single values in one shared preferences file through static helpers. Two routes
 * reach the file: the WithContext methods use the given context, and the rest ask BinderAppManager
 * for it.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.binder.ui.app.BinderAppManager;

/**
 * Static access to the "belrazo_cfg" preferences in mode 0 (Context.MODE_PRIVATE). Writes use
 * commit, which blocks until the file is written, and its result is ignored.
 */
public class PrefsHelper {
    public static void remove(String key) {
        // When the preferences object is null, this and every other write here is a no-op.
        SharedPreferences prefs = BinderAppManager.getAppSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * A null preferences object gives 0, not def.
     */
    public static int getInt(String key, int def) {
        SharedPreferences prefs = BinderAppManager.getAppSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        return prefs != null ? prefs.getInt(key, def) : 0;
    }

    /**
     * Works with any context; LocaleManager reads and writes the language keys through these
     * variants.
     */
    public static String getStringWithContext(Context context, String key, String def) {
        SharedPreferences prefs = context.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        // A null preferences object gives null regardless of def.
        return prefs != null ? prefs.getString(key, def) : null;
    }

    public static String getString(String key, String def) {
        SharedPreferences prefs = BinderAppManager.getAppSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        return prefs != null ? prefs.getString(key, def) : null;
    }

    public static boolean getBoolean(String key, boolean def) {
        SharedPreferences prefs = BinderAppManager.getAppSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        // A null preferences object gives false regardless of def.
        return prefs != null ? prefs.getBoolean(key, def) : false;
    }

    /**
     * A null value removes the key instead of storing null.
     */
    public static void putStringWithContext(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static void putInt(String key, int value) {
        SharedPreferences prefs = BinderAppManager.getAppSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    /**
     * A null value removes the key, as in putStringWithContext.
     */
    public static void putString(String key, String value) {
        SharedPreferences prefs = BinderAppManager.getAppSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences prefs = BinderAppManager.getAppSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }
}
