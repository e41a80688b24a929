package b.a.a.a.a.f;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * The name the code uses for commons-lang3 EqualsBuilder; each member hands on to the library.
 */
public final class a_2 {
    private final EqualsBuilder builder = new EqualsBuilder();

    /** append(int, int) */
    public a_2 e(int lhs, int rhs) {
        builder.append(lhs, rhs);
        return this;
    }

    /** append(Object, Object) */
    public a_2 g(Object lhs, Object rhs) {
        builder.append(lhs, rhs);
        return this;
    }

    /** isEquals */
    public boolean s() {
        return builder.isEquals();
    }
}
