package a.f.b;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * The name the code uses for Gson; each member hands on to the library, and parse failures come
 * out as the u / m exceptions that the callers catch.
 */
public final class f_2 {
    private final Gson gson = new Gson();

    /** fromJson(JsonElement, Class) */
    public <T> T g(l json, Class<T> classOfT) {
        try {
            return gson.fromJson(json.element, classOfT);
        } catch (JsonParseException e) {
            throw m.of(e);
        }
    }

    /** toJson(Object) */
    public String t(Object src) {
        return gson.toJson(src);
    }

    /** toJson(Object, Type) */
    public String u(Object src, Type typeOfSrc) {
        return gson.toJson(src, typeOfSrc);
    }
}
