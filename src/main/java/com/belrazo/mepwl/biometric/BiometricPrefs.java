package com.belrazo.mepwl.biometric;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The private preference file that holds what fingerprint login keeps: the saved user id, secret,
 * domain and type, and the per-user switch "key_biometric_switch_enable<user id>".
 */
public class BiometricPrefs {
    private final SharedPreferences prefs;

    public BiometricPrefs(Context context, String fileName) {
        prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
