/*
 * Keeps a cached set of theme colours read from the app's colour resources. load fills every field
 * and raises the loaded flag. Each getter calls ensureLoaded, which reads again through the
 * application while the flag is down. clear and reset only lower the flag; refresh lowers it and
 * reads at once, and applyLanguage refreshes after changing the resources' locale. Many getters
 * are other names for the same few colours.
 */
package com.belrazo.binder.core.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.Locale;

/**
 * The app's theme colours, read from the app's colour resources (a white-label app brands itself
 * through them). Branding counts as enabled when the primary colour differs from the default one.
 */
public class ThemeManager {
    private static final String TAG = "ThemeManager";
    /**
     * volatile, so a thread that sees the instance without taking the lock sees it fully built.
     */
    private static volatile ThemeManager instance;

    /**
     * Down until load has run, and again after clear; the fields keep their last values while it
     * is down.
     */
    private boolean loaded;
    private int primaryColor;
    /**
     * Compared with primaryColor to tell whether the app is branded.
     */
    private int defaultPrimaryColor;
    private int accentColor;
    private int statusBarColor;
    private int textColor;
    private int iconColor;
    private int disabledColor;
    private int onPrimaryColor;
    private int avatarColor;
    private int actionBarColor;
    private int actionBarTextColor;

    public static ThemeManager getInstance() {
        // The first check skips the lock once the instance exists; the second, under the lock,
        // keeps two threads from both creating one.
        if (instance == null) {
            synchronized (ThemeManager.class) {
                if (instance == null) {
                    instance = new ThemeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the colours; called when the app starts, before the SDK.
     */
    public void initialize() {
        // Reads straight from the app context, unlike ensureLoaded, which needs the application to
        // be set.
        load(BinderAppManager.getAppContext());
    }

    /**
     * Reads the colours again once the SDK is up (the activity's resources may differ now).
     */
    public void onSdkInitialized() {
        refresh();
    }

    public void refresh() {
        // Lowering the flag makes ensureLoaded read again. With no application yet, nothing is
        // read and the getters keep the last values, or 0 before any load.
        loaded = false;
        ensureLoaded();
    }

    /**
     * Forgets the colours of the signed-out user; they are read again on the next use.
     */
    public void clear() {
        loaded = false;
    }

    public void reset() {
        clear();
    }

    /**
     * The resources' strings carry no brand placeholders, so the text stays as it is.
     */
    public String applyBranding(String text) {
        return text;
    }

    /**
     * Switches the app's resources to the language and reads the colours again.
     */
    @SuppressWarnings("deprecation")
    public void applyLanguage(String language, Context context) {
        Locale locale = new Locale(language);
        // setDefault changes the process-wide default locale, not only these resources.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // A copy of the current configuration, so only the locale changes when it is applied in
        // place to the context's resources.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        Log.d(TAG, "applyLanguage: {}", language);
        // The colours are read again through the application's resources, not through the context
        // passed in.
        refresh();
    }

    public boolean isBrandingEnabled() {
        ensureLoaded();
        return primaryColor != defaultPrimaryColor;
    }

    public boolean isActionBarColorCustomized() {
        ensureLoaded();
        // load reads both colours from R.color.white, so as loaded here they are equal and this
        // returns false.
        return actionBarColor != onPrimaryColor;
    }

    public int getPrimaryColor() {
        ensureLoaded();
        return primaryColor;
    }

    /**
     * This and the next three give the primary colour under other names.
     */
    public int getBrandingColor() {
        return getPrimaryColor();
    }

    public int getBrandColor() {
        return getPrimaryColor();
    }

    public int getThemeColor() {
        return getPrimaryColor();
    }

    public int getDefaultBubbleColor() {
        return getPrimaryColor();
    }

    public int getAccentColor() {
        ensureLoaded();
        return accentColor;
    }

    /**
     * Checked and highlight both take the accent colour.
     */
    public int getCheckedColor() {
        return getAccentColor();
    }

    public int getHighlightColor() {
        return getAccentColor();
    }

    public int getStatusBarColor() {
        ensureLoaded();
        return statusBarColor;
    }

    public int getTextColor() {
        ensureLoaded();
        return textColor;
    }

    public int getDefaultTextColor() {
        return getTextColor();
    }

    public int getTitleTextColor() {
        return getTextColor();
    }

    public int getHeaderTextColor() {
        return getTextColor();
    }

    public int getIconColor() {
        ensureLoaded();
        return iconColor;
    }

    public int getDefaultColor() {
        return getIconColor();
    }

    public int getDefaultIconColor() {
        return getIconColor();
    }

    public int getDisabledColor() {
        ensureLoaded();
        return disabledColor;
    }

    public int getUncheckedColor() {
        return getDisabledColor();
    }

    public int getOnPrimaryColor() {
        ensureLoaded();
        return onPrimaryColor;
    }

    public int getAvatarColor() {
        ensureLoaded();
        return avatarColor;
    }

    public int getActionBarColor() {
        ensureLoaded();
        return actionBarColor;
    }

    public int getHeaderColor() {
        return getActionBarColor();
    }

    public int getHeaderBackgroundColor() {
        return getActionBarColor();
    }

    public int getActionBarTextColor() {
        ensureLoaded();
        return actionBarTextColor;
    }

    /**
     * Action bar icons take the primary colour, not actionBarTextColor.
     */
    public int getActionBarIconColor() {
        return getPrimaryColor();
    }

    public ColorFilter getColorFilter() {
        // Builds a new filter on each call; SRC_IN keeps a drawable's alpha and paints its opaque
        // parts in the colour.
        return new PorterDuffColorFilter(getPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }

    public ColorFilter getThemeColorFilter() {
        return getColorFilter();
    }

    public ColorFilter getEnabledColorFilter() {
        return getColorFilter();
    }

    public ColorFilter getAccentColorFilter() {
        return new PorterDuffColorFilter(getAccentColor(), PorterDuff.Mode.SRC_IN);
    }

    public ColorFilter getIconColorFilter() {
        return new PorterDuffColorFilter(getIconColor(), PorterDuff.Mode.SRC_IN);
    }

    public ColorFilter getDisabledColorFilter() {
        return new PorterDuffColorFilter(getDisabledColor(), PorterDuff.Mode.SRC_IN);
    }

    private void ensureLoaded() {
        // With no application set yet, nothing is read and the next getter tries again.
        if (!loaded && BinderAppManager.getInstance().getApplication() != null) {
            load(BinderAppManager.getInstance().getApplication());
        }
    }

    @SuppressWarnings("deprecation")
    private void load(Context context) {
        Resources res = context.getResources();
        // getColor without a theme resolves the value from the resources alone. The status bar
        // takes the dark primary; text, icons, disabled and avatar take greys.
        primaryColor = res.getColor(R.color.mxColorPrimary);
        defaultPrimaryColor = res.getColor(R.color.def_primary_color);
        accentColor = res.getColor(R.color.mxColorAccent);
        statusBarColor = res.getColor(R.color.mxColorPrimaryDark);
        textColor = res.getColor(R.color.mxGrey90);
        iconColor = res.getColor(R.color.mxGrey60);
        disabledColor = res.getColor(R.color.mxGrey20);
        onPrimaryColor = res.getColor(R.color.white);
        avatarColor = res.getColor(R.color.mxGrey40);
        actionBarColor = res.getColor(R.color.white);
        actionBarTextColor = res.getColor(R.color.mxGrey90);
        // Set only after every colour is read, so a missing resource that throws leaves the flag
        // down.
        loaded = true;
    }
}
