package a.f.d.d;

import com.google.ical.values.DateTimeValueImpl;

/**
 * The name the code uses for the RFC 2445 library's DateTimeValueImpl.
 */
public class c_2 extends DateTimeValueImpl {
    public c_2(int year, int month, int day, int hour, int minute, int second) {
        super(year, month, day, hour, minute, second);
    }
}
