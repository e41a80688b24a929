package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Icepick (frankiesardo:icepick, not served by the registry). As the library does, it
 * finds the injector generated for a class (ClassName$$Icepick, walking up the superclasses) by
 * reflection and lets it save or restore the fields into the Bundle.
 */
public final class Icepick {
    private static final Injector.Object<Object> NONE = new Injector.Object<>();
    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS = new HashMap<>();

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        if (state != null) {
            injector(target.getClass()).save(target, state);
        }
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        if (state != null) {
            injector(target.getClass()).restore(target, state);
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<Object> injector(Class<?> cls) {
        Injector.Object<Object> injector = INJECTORS.get(cls);
        if (injector != null) {
            return injector;
        }
        String name = cls.getName();
        if (name.startsWith("android.") || name.startsWith("java.")) {
            injector = NONE;
        } else {
            try {
                Class<?> generated = Class.forName(name + "$$Icepick", true, cls.getClassLoader());
                injector = (Injector.Object<Object>) generated.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                injector = cls.getSuperclass() == null ? NONE : injector(cls.getSuperclass());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create the injector for " + name, e);
            }
        }
        INJECTORS.put(cls, injector);
        return injector;
    }
}
