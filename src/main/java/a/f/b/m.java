package a.f.b;

import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

/**
 * The name the code uses for Gson's JsonParseException; carries the library's exception as cause.
 */
public class m extends RuntimeException {
    public m(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /** The library's exception as the one the callers catch: u for syntax errors, m otherwise. */
    static m of(JsonParseException e) {
        return e instanceof JsonSyntaxException ? new u(e) : new m(e);
    }
}
