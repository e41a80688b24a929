package ext.mep.context;

import android.app.Activity;

import com.belrazo.binder.ui.common.LocaleManager;

/**
 * The host app's hook for a screen's context: a screen attaches itself when its base context is
 * set, and gets the language the user chose (LocaleManager's saved locale).
 */
public class ContextHook {
    private static final ContextHook instance = new ContextHook();

    public static ContextHook getInstance() {
        return instance;
    }

    public void attach(Activity activity) {
        LocaleManager.applySavedLocale(activity);
    }
}
