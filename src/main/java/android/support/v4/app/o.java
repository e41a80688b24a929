package android.support.v4.app;

/**
 * The name the code uses for the support library's FragmentStatePagerAdapter: the library's
 * getItem reaches the renamed d.
 */
public abstract class o extends FragmentStatePagerAdapter {
    public o(FragmentManager fm) {
        super(fm);
    }

    /** getItem */
    public abstract Fragment d(int position);

    @Override
    public Fragment getItem(int position) {
        return d(position);
    }
}
