// Stand-in for the support library's GridLayoutManager, with the shrunken member names the app
// calls: b = span count, g = span size lookup (c), g() = supports predictive item animations.
package android.support.v7.widget;

public class GridLayoutManager extends LinearLayoutManager {

    public int b;
    public c g = new c() {
        @Override
        public int a(int position) {
            return 1;
        }
    };

    public GridLayoutManager(int spanCount) {
        b = spanCount;
    }

    public boolean g() {
        return true;
    }

    @Override
    int spans() {
        return Math.max(1, b);
    }

    @Override
    int spanSize(int position) {
        return g == null ? 1 : g.a(position);
    }

    /** How many spans the item at a position takes. */
    public abstract static class c {
        public abstract int a(int position);
    }
}
