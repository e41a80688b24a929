/*
 * Applies a language and an optional country to a context and remembers them in preferences. When
 * the requested pair matches what is saved, only a localized context is built. Otherwise the pair
 * is saved, the context is rebuilt and ThemeManager is told of the new language.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.util.Log;

import java.util.Locale;

public class LocaleManager {
    private static final String TAG = "LocaleManager";

    /**
     * With nothing saved the language is null, so the context comes back unchanged.
     */
    public static Context applySavedLocale(Context context) {
        String languageToLoad = PrefsHelper.getStringWithContext(context, "key_mx_language", null);
        String countryToLoad = PrefsHelper.getStringWithContext(context, "key_mx_country", null);

        return applyLocale(context, languageToLoad, countryToLoad);
    }

    /**
     * An empty language returns the given context untouched and saves nothing. Countries count as
     * unchanged only if both are null or both are equal. Example: saved "en"/null with "en"/"US"
     * requested is a change and is saved.
     */
    public static Context applyLocale(Context context, String languageToLoad, String countryToLoad) {
        String lang = PrefsHelper.getStringWithContext(context, "key_mx_language", null);
        String country = PrefsHelper.getStringWithContext(context, "key_mx_country", null);
        if (!TextUtils.isEmpty(languageToLoad)) {
            // Unchanged locale: only build the localized context
            if (languageToLoad.equals(lang) && (countryToLoad != null || country == null)
                    && (countryToLoad == null || countryToLoad.equals(country))) {
                return createLocaleContext(context, languageToLoad, countryToLoad);
            }
            Log.i(TAG, "old language = {}, country = {}, new language = {}, country = {}", lang, country,
                    languageToLoad, countryToLoad);
            PrefsHelper.putStringWithContext(context, "key_mx_language", languageToLoad);
            // A null country removes the stored key, since SharedPreferences treats a null string
            // that way.
            PrefsHelper.putStringWithContext(context, "key_mx_country", countryToLoad);
            context = createLocaleContext(context, languageToLoad, countryToLoad);
            ThemeManager.getInstance().applyLanguage(languageToLoad, context);
        }
        return context;
    }

    /**
     * An empty country yields a language-only locale.
     */
    private static Context createLocaleContext(Context context, String languageToLoad, String countryToLoad) {
        Context context2;
        Locale locale;
        if (TextUtils.isEmpty(countryToLoad)) {
            locale = new Locale(languageToLoad);
        } else {
            locale = new Locale(languageToLoad, countryToLoad);
        }

        // Sets the JVM default locale for the whole process, not just for this context.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        // From API 17 a new configuration context is returned and the original resources keep
        // their configuration. Below that, the shared resources are updated in place and the same
        // context is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
            context2 = context.createConfigurationContext(conf);
        } else {
            conf.locale = locale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
            context2 = context;
        }
        return context2;
    }
}
