package b.a.a.a.a.f;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The name the code uses for commons-lang3 HashCodeBuilder; each member hands on to the library.
 */
public final class b_2 {
    private final HashCodeBuilder builder;

    public b_2(int initialOddNumber, int multiplierOddNumber) {
        builder = new HashCodeBuilder(initialOddNumber, multiplierOddNumber);
    }

    /** append(int) */
    public b_2 e(int value) {
        builder.append(value);
        return this;
    }

    /** append(Object) */
    public b_2 g(Object object) {
        builder.append(object);
        return this;
    }

    /** toHashCode */
    public int s() {
        return builder.toHashCode();
    }
}
