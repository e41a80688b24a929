package a.g.a.a;

import android.app.Application;

import com.jakewharton.threetenabp.AndroidThreeTen;

/**
 * The name the code uses for ThreeTenABP's AndroidThreeTen; each member hands on to the library.
 */
public final class e_2 {
    private e_2() {
    }

    /** init */
    public static void a(Application application) {
        AndroidThreeTen.init(application);
    }
}
