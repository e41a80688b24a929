package support.core.module;

import com.belrazo.spi.module.Module;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The feature modules loaded so far, keyed by their provider interface. A module named "X" has
 * the provider interface com.belrazo.spi.provider.XProvider.
 */
public class ModuleRegistry {
    private static final String TAG = "ModuleRegistry";
    private static final Map<Class<?>, Module> modules = new HashMap<>();

    /**
     * The provider interface of a module name; null when there is none.
     */
    public static Class<?> getModuleClass(String moduleName) {
        try {
            return Class.forName("com.belrazo.spi.provider." + moduleName + "Provider");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "getModuleClass: no provider for {}", moduleName);
            return null;
        }
    }

    public static synchronized Module getModule(Class<?> providerClass) {
        return modules.get(providerClass);
    }

    public static synchronized void putModule(String moduleName, Module module) {
        modules.put(getModuleClass(moduleName), module);
    }
}
