/*
 * Reads and writes single typed values in one app-private SharedPreferences file. Reads choose the
 * typed getter from the runtime class of the default value, and writes choose the typed putter
 * from the value's class. Every write or removal is saved through EditorCommitter. get and put
 * simply delegate to getPreference and putPreference.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * All helpers share one preferences file, "belrazo_share_data", opened with mode 0 (MODE_PRIVATE).
 */
public class SharedPrefsUtils {
    public static boolean hasPreference(Context context, String key) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("belrazo_share_data", Context.MODE_PRIVATE);
        return sharedPrefs.contains(key);
    }

    /**
     * Supports String, Integer, Boolean, Float and Long defaults; a null default or any other type
     * skips the lookup and returns null. The default must match the stored type, since the
     * SharedPreferences getters throw ClassCastException otherwise, for example when reading a
     * stored String with an Integer default.
     */
    public static Object getPreference(Context context, String key, Object defaultValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("belrazo_share_data", Context.MODE_PRIVATE);

        Object value = null;

        if (defaultValue instanceof String) {
            value = sharedPrefs.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            value = Integer.valueOf(sharedPrefs.getInt(key, ((Integer) defaultValue).intValue()));
        } else if (defaultValue instanceof Boolean) {
            value = Boolean
                    .valueOf(sharedPrefs.getBoolean(key, ((Boolean) defaultValue).booleanValue()));
        } else if (defaultValue instanceof Float) {
            value = Float
                    .valueOf(sharedPrefs.getFloat(key, ((Float) defaultValue).floatValue()));
        } else if (defaultValue instanceof Long) {
            value = Long.valueOf(sharedPrefs.getLong(key, ((Long) defaultValue).longValue()));
        }

        return value;
    }

    public static Object get(Context context, String key, Object defaultValue) {
        return getPreference(context, key, defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        putPreference(context, key, value);
    }

    /**
     * Other types are saved as their toString() text, so a Double 1.5 is stored as the String
     * "1.5" and must be read back with a String default. The value must not be null, because null
     * falls through to toString().
     */
    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("belrazo_share_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        if ((value instanceof String)) {
            ed.putString(key, (String) value);
        } else if ((value instanceof Integer)) {
            ed.putInt(key, ((Integer) value).intValue());
        } else if ((value instanceof Boolean)) {
            ed.putBoolean(key, ((Boolean) value).booleanValue());
        } else if ((value instanceof Float)) {
            ed.putFloat(key, ((Float) value).floatValue());
        } else if ((value instanceof Long)) {
            ed.putLong(key, ((Long) value).longValue());
        } else {
            ed.putString(key, value.toString());
        }
        EditorCommitter.applyOrCommit(ed);
    }

    public static void removePreference(Context context, String key) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("belrazo_share_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.remove(key);
        EditorCommitter.applyOrCommit(ed);
    }

    // Saves through apply() when it can be found, otherwise falls back to commit()
    private static class EditorCommitter {
        /**
         * Resolved once when the nested class is first loaded, so each save reuses it; null when
         * Editor has no apply().
         */
        private static final Method applyMethod = lookupApplyMethod();

        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    // apply() updates the in-memory values at once and writes to disk in the
                    // background, so the caller does not wait on storage.
                    applyMethod.invoke(editor, new Object[0]);
                    return;
                }
            } catch (IllegalArgumentException localIllegalArgumentException) {
            } catch (IllegalAccessException localIllegalAccessException) {
            } catch (InvocationTargetException localInvocationTargetException) {
            }

            // Reached when apply() is absent or its reflective call throws one of the caught
            // exceptions; commit() writes synchronously.
            editor.commit();
        }

        private static Method lookupApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply", new Class[0]);
            } catch (NoSuchMethodException localNoSuchMethodException) {
                return null;
            }
        }
    }
}
