// Stand-in for the support library's LinearLayoutManager, with the shrunken member names the app
// calls. The RecyclerView lays out every item; this class says how (one column) and answers
// questions about the visible children.
package android.support.v7.widget;

import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    int orientation = VERTICAL;

    public LinearLayoutManager() {
    }

    /** Sets the orientation; items are always stacked vertically here. */
    public void a(int orientation) {
        this.orientation = orientation;
    }

    /** Extra layout space in pixels; every item is laid out anyway, so 0. */
    public int b(RecyclerView.t state) {
        return 0;
    }

    /** The adapter position of a RecyclerView child, or -1. */
    public static int b(View child) {
        if (child != null && child.getParent() instanceof RecyclerView) {
            RecyclerView.ViewHolder h = ((RecyclerView) child.getParent()).holderFor(child);
            if (h != null) return h.e();
        }
        return -1;
    }

    /**
     * Walks child indexes from fromIndex towards toIndex (exclusive) and returns the first child
     * inside the RecyclerView's visible area (padding and scroll taken into account): completely
     * inside if completelyVisible, else overlapping it. When nothing is completely visible and
     * acceptPartiallyVisible is set, the first partly visible child is returned.
     */
    public View findOneVisibleChild(int fromIndex, int toIndex, boolean completelyVisible,
                                    boolean acceptPartiallyVisible) {
        if (rv == null) return null;
        int top = rv.getScrollY() + rv.getPaddingTop();
        int bottom = rv.getScrollY() + rv.getHeight() - rv.getPaddingBottom();
        int step = toIndex > fromIndex ? 1 : -1;
        View partial = null;
        for (int i = fromIndex; i != toIndex; i += step) {
            View child = rv.getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) continue;
            int ct = child.getTop(), cb = child.getBottom();
            if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                ct -= lp.topMargin;
                cb += lp.bottomMargin;
            }
            boolean inside = ct >= top && cb <= bottom;
            boolean overlaps = ct < bottom && cb > top;
            if (completelyVisible ? inside : overlaps) return child;
            if (acceptPartiallyVisible && overlaps && partial == null) partial = child;
        }
        return partial;
    }
}
