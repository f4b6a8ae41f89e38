// Stand-in for the support library's NestedScrollView: a framework ScrollView that reports every
// scroll change to its CoordinatorLayout ancestor as onNestedScroll(this, dy).
package android.support.v4.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.ScrollView;

public class NestedScrollView extends ScrollView {

    public NestedScrollView(Context context) {
        super(context);
    }

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Reports only after the scroll has happened, and only to the nearest CoordinatorLayout,
        // skipping the nested pre-scroll step.
        if (t == oldt) return;
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof CoordinatorLayout) {
                ((CoordinatorLayout) p).onNestedScroll(this, t - oldt);
                break;
            }
        }
    }
}
