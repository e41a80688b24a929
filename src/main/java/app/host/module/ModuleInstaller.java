package app.host.module;

import android.content.Context;

import com.belrazo.spi.module.Module;
import com.belrazo.util.Log;

import support.core.module.ModuleRegistry;

/**
 * The app's feature modules: the ones loaded so far, and the installer that asks the host app
 * (the Application, when it is an InstallHandler) to load a missing one by its name.
 */
public class ModuleInstaller {
    private static final String TAG = "ModuleInstaller";
    private static ModuleInstaller installer;

    private final InstallHandler handler;

    public enum InstallStatus {
        INSTALLED,
        FAILED
    }

    public interface InstallCallback {
        void onResult(InstallStatus status);
    }

    /**
     * The host side: loads the named module and reports the result.
     */
    public interface InstallHandler {
        void requestModuleInstall(String moduleName, InstallCallback callback);
    }

    private ModuleInstaller(InstallHandler handler) {
        this.handler = handler;
    }

    /**
     * Registers the host; without one, getInstaller() gives null.
     */
    public static void init(Context context) {
        Log.d(TAG, "init: host={}", context);
        installer = context instanceof InstallHandler ? new ModuleInstaller((InstallHandler) context) : null;
    }

    public static ModuleInstaller getInstaller() {
        return installer;
    }

    /**
     * The module registered for the provider interface; null until it is installed.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Module> T getModule(Class<?> providerClass) {
        return (T) ModuleRegistry.getModule(providerClass);
    }

    public void installModule(String moduleName, InstallCallback callback) {
        Log.d(TAG, "installModule: {}", moduleName);
        handler.requestModuleInstall(moduleName, callback);
    }
}
