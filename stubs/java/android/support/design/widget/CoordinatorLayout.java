// Stand-in for the design library's CoordinatorLayout. Lays children out as a FrameLayout does,
// except: an AppBarLayout child sits at the top (its translationY is its offset) and a
// NestedScrollView child sits right below the app bar's visible bottom (bottom + translationY)
// and fills the rest. onNestedScroll(target, dy) hands a scroll to each child's Behavior; each
// layout ends with appBar.dispatchOffsetUpdates(translationY).
package android.support.design.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike the library's, no Behavior takes part in measure or layout and no dependencies are
 * tracked; only the first non-GONE AppBarLayout and NestedScrollView are placed specially.
 */
public class CoordinatorLayout extends FrameLayout {

    public CoordinatorLayout(Context context) {
        super(context);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** A scroll of dy pixels in target: each child's behavior hears of it. */
    public void onNestedScroll(View target, int dy) {
        AppBarLayout bar = child(AppBarLayout.class);
        float before = bar == null ? 0 : bar.getTranslationY();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams) {
                Behavior behavior = ((LayoutParams) child.getLayoutParams()).getBehavior();
                if (behavior != null) behavior.onNestedScroll(this, child, target, dy);
            }
        }
        if (bar != null && bar.getTranslationY() != before) requestLayout();
    }

    private <T extends View> T child(Class<T> type) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (type.isInstance(v) && v.getVisibility() != GONE) return type.cast(v);
        }
        return null;
    }

    private int barBottom(AppBarLayout bar) {
        MarginLayoutParams lp = (MarginLayoutParams) bar.getLayoutParams();
        return getPaddingTop() + lp.topMargin + bar.getMeasuredHeight() + lp.bottomMargin
                + (int) bar.getTranslationY();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        AppBarLayout bar = child(AppBarLayout.class);
        NestedScrollView scroll = child(NestedScrollView.class);
        if (bar != null && scroll != null) {
            MarginLayoutParams lp = (MarginLayoutParams) scroll.getLayoutParams();
            int h = getMeasuredHeight() - getPaddingBottom() - barBottom(bar) - lp.topMargin - lp.bottomMargin;
            scroll.measure(MeasureSpec.makeMeasureSpec(scroll.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        AppBarLayout bar = child(AppBarLayout.class);
        if (bar == null) return;
        MarginLayoutParams blp = (MarginLayoutParams) bar.getLayoutParams();
        int top = getPaddingTop() + blp.topMargin;
        bar.layout(bar.getLeft(), top, bar.getLeft() + bar.getMeasuredWidth(), top + bar.getMeasuredHeight());
        NestedScrollView scroll = child(NestedScrollView.class);
        if (scroll != null) {
            int st = barBottom(bar) + ((MarginLayoutParams) scroll.getLayoutParams()).topMargin;
            scroll.layout(scroll.getLeft(), st, scroll.getLeft() + scroll.getMeasuredWidth(),
                    st + scroll.getMeasuredHeight());
        }
        bar.dispatchOffsetUpdates((int) bar.getTranslationY());
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        private Behavior behavior;

        /**
         * No behavior is read from layout_behavior in XML, unlike the library's; one comes only
         * from setBehavior or from copying another CoordinatorLayout.LayoutParams.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
            if (p instanceof MarginLayoutParams) {
                MarginLayoutParams m = (MarginLayoutParams) p;
                setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
            }
            if (p instanceof FrameLayout.LayoutParams) gravity = ((FrameLayout.LayoutParams) p).gravity;
            if (p instanceof LayoutParams) behavior = ((LayoutParams) p).behavior;
        }

        public void setBehavior(Behavior behavior) {
            this.behavior = behavior;
        }

        public Behavior getBehavior() {
            return behavior;
        }
    }

    /** Attached to a child through its LayoutParams; hears of nested scrolls. */
    public abstract static class Behavior {
        public void onNestedScroll(CoordinatorLayout parent, View child, View target, int dy) {
        }
    }
}
