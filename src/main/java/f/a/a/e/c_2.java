package f.a.a.e;

import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * The name the code uses for pinyin4j's HanyuPinyinToneType: the constant it reads (the second
 * declared).
 */
public final class c_2 {
    /** WITHOUT_TONE */
    public static final HanyuPinyinToneType b = HanyuPinyinToneType.WITHOUT_TONE;

    private c_2() {
    }
}
