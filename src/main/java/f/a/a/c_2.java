package f.a.a;

import f.a.a.e.b_2;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * The name the code uses for pinyin4j's PinyinHelper; each member hands on to the library.
 */
public final class c_2 {
    private c_2() {
    }

    /** toHanyuPinyinStringArray(char, HanyuPinyinOutputFormat) */
    public static String[] c(char ch, b_2 outputFormat) throws f.a.a.e.e.a_2 {
        try {
            return PinyinHelper.toHanyuPinyinStringArray(ch, outputFormat.format);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new f.a.a.e.e.a_2(e);
        }
    }
}
