package f.a.a.e;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * The name the code uses for pinyin4j's HanyuPinyinOutputFormat; each member sets the library's
 * format that it holds.
 */
public final class b_2 {
    public final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    /** setCaseType */
    public void e(HanyuPinyinCaseType caseType) {
        format.setCaseType(caseType);
    }

    /** setToneType */
    public void f(HanyuPinyinToneType toneType) {
        format.setToneType(toneType);
    }

    /** setVCharType */
    public void g(HanyuPinyinVCharType vCharType) {
        format.setVCharType(vCharType);
    }
}
