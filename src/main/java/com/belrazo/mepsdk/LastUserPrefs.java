/*
 * Keeps the last signed-in user's login details and server domains in the private
 * SharedPreferences file "last_user". Saving an email or phone login writes that identifier with
 * its login type and removes the other identifier and unique_id, so at most one of email and
 * phone_number is set after a save. Every write uses commit(), which stores synchronously on the
 * calling thread. Short-named methods such as clear and getEmail are aliases of the longer ones.
 */
package com.belrazo.mepsdk;

import android.content.Context;
import android.content.SharedPreferences;

class LastUserPrefs {
    /**
     * clear the last user information in preference
     */
    public static void clearLastUser(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        // clear() removes every key in the file, the domains from saveDomains included, not just
        // the login keys.
        preferences.edit().clear().commit();
    }

    public static void clear(Context context) {
        clearLastUser(context);
    }

    /**
     * @return the last used email address
     */
    public static String getLastEmail(Context context) {
        String val = null;
        SharedPreferences preferences = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        if (preferences != null) {
            // Returns null when no email was saved or when a later phone login removed it.
            val = preferences.getString("email", null);
        }
        return val;
    }

    public static String getEmail(Context context) {
        return getLastEmail(context);
    }

    /**
     * @return the last used phone number
     */
    public static String getLastPhoneNumber(Context context) {
        String val = null;
        SharedPreferences preferences = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        if (preferences != null) {
            // Likewise null after an email login, which removes phone_number.
            val = preferences.getString("phone_number", null);
        }
        return val;
    }

    public static String getPhoneNumber(Context context) {
        return getLastPhoneNumber(context);
    }

    /**
     * save the last domain infos
     */
    public static void saveDomains(Context context,String baseDomain,String httpsDomain,String wssDomain) {
        SharedPreferences preferences = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        // All three domains go through one editor, so a single commit stores them together; a null
        // argument removes that key.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("base_domain",baseDomain);
        editor.putString("https_domain",httpsDomain);
        editor.putString("wss_domain",wssDomain);
        // Domains are saved apart from the login keys, so saveEmail and savePhoneNumber leave
        // them in place.
        editor.commit();
    }

    /**
     * save the email login info
     */
    public static void saveEmailLogin(Context context,String email) {
        SharedPreferences preferences = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("email", email);
        // login type 10: email address
        editor.putInt("login_type", 10);
        // putString with null removes the key, so the unique_id and phone number of an earlier
        // login are dropped.
        editor.putString("unique_id", null);
        editor.putString("phone_number",null);
        editor.commit();
    }

    public static void saveEmail(Context context,String email) {
        saveEmailLogin(context, email);
    }

    /**
     * save the phone login info
     */
    public static void savePhoneLogin(Context context,String phoneNumber) {
        SharedPreferences preferences = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("phone_number",phoneNumber);
        // login type 30: mobile number
        editor.putInt("login_type", 30);
        // Drops the email of an earlier email login, so getLastEmail returns null afterwards.
        editor.putString("email", null);
        editor.putString("unique_id", null);
        editor.commit();
    }

    public static void savePhoneNumber(Context context,String phoneNumber) {
        savePhoneLogin(context, phoneNumber);
    }
}
