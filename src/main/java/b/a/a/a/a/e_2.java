package b.a.a.a.a;

import org.apache.commons.lang3.StringUtils;

/**
 * The name the subscription check in OrgMember uses for commons-lang3 StringUtils.isEmpty; it hands on
 * to the library.
 */
public final class e_2 {
    private e_2() {
    }

    /** isEmpty */
    public static boolean d(CharSequence cs) {
        return StringUtils.isEmpty(cs);
    }
}
