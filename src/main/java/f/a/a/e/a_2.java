package f.a.a.e;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;

/**
 * The name the code uses for pinyin4j's HanyuPinyinCaseType: the constant it reads (the first
 * declared).
 */
public final class a_2 {
    /** UPPERCASE */
    public static final HanyuPinyinCaseType a = HanyuPinyinCaseType.UPPERCASE;

    private a_2() {
    }
}
