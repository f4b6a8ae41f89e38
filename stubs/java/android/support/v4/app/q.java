// Stand-in for the support library's FragmentStatePagerAdapter (shrunken: q).
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Pages are fragments; ViewPager asks this adapter to add each page to its own container. These
 * transactions run at once, so a page that is dropped again soon never waits for a container.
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
    public abstract g a(int position);

    /** Sets the primary (shown) page. */
    public void a(ViewGroup container, int position, Object object) {}

    /** Adds page position's fragment into page (a child of the pager with its own id); returns it. */
    public Object instantiateItem(ViewGroup page, int position) {
        g fragment = a(position);
        String prefix = "pager:" + ((View) page.getParent()).getId() + ":";
        FragmentTransaction t = manager.beginTransaction();
        for (android.app.Fragment stale : manager.getFragments()) {
            if (stale.getTag() != null && stale.getTag().startsWith(prefix) && !added.contains(stale)) {
                t.remove(stale); // a page restored from an earlier instance of the activity
            }
        }
        added.add(fragment.host);
        t.add(page.getId(), fragment.host, prefix + position).commitNowAllowingStateLoss();
        return fragment;
    }

    /** Removes a page's fragment. */
    public void destroyItem(ViewGroup page, int position, Object object) {
        android.app.Fragment host = ((g) object).host;
        added.remove(host);
        manager.beginTransaction().remove(host).commitNowAllowingStateLoss();
    }
}
