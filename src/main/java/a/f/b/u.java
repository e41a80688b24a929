package a.f.b;

/**
 * The name the code uses for Gson's JsonSyntaxException (a JsonParseException, so u extends m).
 */
public class u extends m {
    public u(Throwable cause) {
        super(cause);
    }
}
