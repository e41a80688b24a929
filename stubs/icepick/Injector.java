package icepick;

import android.os.Bundle;

/**
 * Stand-in for Icepick's Injector (not served by the registry): the base of the generated
 * ClassName$$Icepick injectors and the Bundle helper they use, keys prefixed with the injector's
 * name.
 */
public class Injector {
    /** Base of a generated injector; the generated save/restore call these last. */
    public static class Object<T> extends Injector {
        public void save(T target, Bundle state) {
        }

        public void restore(T target, Bundle state) {
        }
    }

    /** Reads and writes one injector's values, each under baseKey + field name. */
    public static class Helper {
        private final String baseKey;

        public Helper(String baseKey) {
            this.baseKey = baseKey;
        }

        public int getInt(Bundle state, String key) {
            return state.getInt(baseKey + key);
        }

        public void putInt(Bundle state, String key, int value) {
            state.putInt(baseKey + key, value);
        }

        public String getString(Bundle state, String key) {
            return state.getString(baseKey + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(baseKey + key, value);
        }
    }
}
