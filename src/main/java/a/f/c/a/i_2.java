package a.f.c.a;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * The name the code uses for libphonenumber's PhoneNumberUtil; each member hands on to the library.
 */
public final class i_2 {
    private static final i_2 INSTANCE = new i_2();

    /** The name the code uses for PhoneNumberUtil.PhoneNumberFormat: the constants it reads. */
    public static final class b_2 {
        public static final PhoneNumberUtil.PhoneNumberFormat INTERNATIONAL = PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;

        private b_2() {
        }
    }

    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

    private i_2() {
    }

    /** getInstance */
    public static i_2 s() {
        return INSTANCE;
    }

    /** isValidNumber */
    public boolean E(n number) {
        return util.isValidNumber(number);
    }

    /** parse(CharSequence, String) */
    public n S(CharSequence numberToParse, String defaultRegion) throws NumberParseException {
        n number = new n();
        util.parse(numberToParse, defaultRegion, number);
        return number;
    }

    /** format */
    public String j(n number, PhoneNumberUtil.PhoneNumberFormat format) {
        return util.format(number, format);
    }
}
