package b.a.a.a.a.g;

import org.apache.commons.lang3.time.DateUtils;

import java.util.Date;

/**
 * The name the code uses for commons-lang3 DateUtils; each member hands on to the library.
 */
public final class b_2 {
    private b_2() {
    }

    /** isSameInstant */
    public static boolean a(Date date1, Date date2) {
        return DateUtils.isSameInstant(date1, date2);
    }

    /** truncate */
    public static Date c(Date date, int field) {
        return DateUtils.truncate(date, field);
    }
}
