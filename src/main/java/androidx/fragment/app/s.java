// Letter-name bridge to the served androidx.fragment FragmentPagerAdapter (the pager adapter HomeActivity extends).
package androidx.fragment.app;

public abstract class s extends FragmentPagerAdapter {
    @SuppressWarnings("deprecation")
    public s(FragmentManager fm) {
        super(fm);
    }
}
