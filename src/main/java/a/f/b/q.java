package a.f.b;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * The name the code uses for Gson's JsonParser; each member hands on to the library.
 */
public final class q {
    private final JsonParser parser = new JsonParser();

    /** parse(String) */
    public l c(String json) {
        try {
            return new l(parser.parse(json));
        } catch (JsonParseException e) {
            throw m.of(e);
        }
    }
}
