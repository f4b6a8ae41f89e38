// Stand-in for the support library's FragmentStatePagerAdapter (shrunken: q).
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Pages are fragments, added to the pager itself under its id (as the support adapter does). These
 * transactions run at once, so a page that is dropped again soon never waits for its view.
 */
public abstract class q {
    private final FragmentManager manager;
    private final Set<android.app.Fragment> added = new HashSet<>();

    public q(l fm) {
        manager = fm.activity.getFragmentManager();
    }

    /** The page count. */
    public abstract int c();

    /** The fragment for a page. */
    public abstract Fragment a(int position);

    /** Sets the primary (shown) page. */
    public void a(ViewGroup container, int position, Object object) {}

    /** Adds page position's fragment into the pager (container); returns it. */
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = a(position);
        String prefix = "pager:" + container.getId() + ":";
        FragmentTransaction t = manager.beginTransaction();
        for (android.app.Fragment stale : manager.getFragments()) {
            if (stale.getTag() != null && stale.getTag().startsWith(prefix) && !added.contains(stale)) {
                t.remove(stale); // a page restored from an earlier instance of the activity
            }
        }
        added.add(fragment.host);
        t.add(container.getId(), fragment.host, prefix + position).commitNowAllowingStateLoss();
        return fragment;
    }

    /** Removes a page's fragment (and with it its view). */
    public void destroyItem(ViewGroup container, int position, Object object) {
        android.app.Fragment host = ((Fragment) object).host;
        added.remove(host);
        // No saved state is kept, unlike the library's adapter, so a page comes back fresh.
        manager.beginTransaction().remove(host).commitNowAllowingStateLoss();
    }

    /** True when view is the page view of the object instantiateItem returned. */
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).host.getView() == view;
    }
}
