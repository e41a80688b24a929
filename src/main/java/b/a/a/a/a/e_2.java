package b.a.a.a.a;

import org.apache.commons.lang3.StringUtils;

/**
 * The name the code uses for commons-lang3 StringUtils; each member hands on to the library.
 */
public final class e_2 {
    private e_2() {
    }

    /** capitalize */
    public static String a(String str) {
        return StringUtils.capitalize(str);
    }

    /** contains */
    public static boolean b(CharSequence seq, CharSequence searchSeq) {
        return StringUtils.contains(seq, searchSeq);
    }

    /** equals */
    public static boolean c(CharSequence cs1, CharSequence cs2) {
        return StringUtils.equals(cs1, cs2);
    }

    /** isEmpty */
    public static boolean d(CharSequence cs) {
        return StringUtils.isEmpty(cs);
    }

    /** isNotEmpty */
    public static boolean e(CharSequence cs) {
        return StringUtils.isNotEmpty(cs);
    }

    /** join */
    public static String f(Iterable<?> iterable, String separator) {
        return StringUtils.join(iterable, separator);
    }

    /** lowerCase */
    public static String j(String str) {
        return StringUtils.lowerCase(str);
    }
}
