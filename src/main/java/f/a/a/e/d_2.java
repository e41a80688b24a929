package f.a.a.e;

import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * The name the code uses for pinyin4j's HanyuPinyinVCharType: the constant it reads (the third
 * declared).
 */
public final class d_2 {
    /** WITH_U_UNICODE */
    public static final HanyuPinyinVCharType c = HanyuPinyinVCharType.WITH_U_UNICODE;

    private d_2() {
    }
}
