package f.a.a.e.e;

/**
 * The name the code uses for pinyin4j's BadHanyuPinyinOutputFormatCombination; carries the
 * library's exception as cause.
 */
public class a_2 extends Exception {
    public a_2(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
