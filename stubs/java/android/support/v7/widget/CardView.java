// Stand-in for the support library's CardView, with the shrunken member names the app calls:
// d_3 = content padding, f = the card's delegate, static a_4.f(delegate) applies d_3 as padding.
// A FrameLayout drawing a rounded background of the card colour.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Arrays;

public class CardView extends FrameLayout {

    /** Applies a card's content padding (d_3) as its padding. */
    public static final Impl a_4 = new Impl();

    public final Rect d_3 = new Rect();
    public final Delegate f = new Delegate();

    private final GradientDrawable shape = new GradientDrawable();
    private boolean useCompatPadding;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        int color = Color.WHITE;
        float radius = 2 * density;
        float elevation = 2 * density;
        boolean hasPadding = false;
        // The app's own card attributes, read from the layout or the theme when the app declares them.
        String[] names = {"cardBackgroundColor", "cardCornerRadius", "cardElevation",
                "cardUseCompatPadding", "contentPadding"};
        int[][] found = new int[names.length][];
        int n = 0;
        for (int i = 0; i < names.length; i++) {
            int id = getResources().getIdentifier(names[i], "attr", context.getPackageName());
            if (id != 0) found[n++] = new int[]{id, i};
        }
        if (n > 0) {
            int[][] sorted = Arrays.copyOf(found, n);
            Arrays.sort(sorted, (x, y) -> Integer.compare(x[0], y[0]));
            int[] ids = new int[n];
            for (int i = 0; i < n; i++) ids[i] = sorted[i][0];
            TypedArray a = context.obtainStyledAttributes(attrs, ids, defStyleAttr, 0);
            for (int i = 0; i < n; i++) {
                if (!a.hasValue(i)) continue;
                switch (sorted[i][1]) {
                    case 0: color = a.getColor(i, color); break;
                    case 1: radius = a.getDimension(i, radius); break;
                    case 2: elevation = a.getDimension(i, elevation); break;
                    case 3: useCompatPadding = a.getBoolean(i, false); hasPadding = true; break;
                    case 4:
                        int p = a.getDimensionPixelSize(i, 0);
                        d_3.set(p, p, p, p);
                        hasPadding = true;
                        break;
                }
            }
            a.recycle();
        }
        shape.setColor(color);
        shape.setCornerRadius(radius);
        updateBackground();
        if (getElevation() == 0) setElevation(elevation);
        if (hasPadding) applyPadding();
    }

    public void setCardBackgroundColor(int color) {
        shape.setColor(color);
        invalidate();
    }

    public void setRadius(float radius) {
        shape.setCornerRadius(radius);
        invalidate();
    }

    public void setPreventCornerOverlap(boolean preventCornerOverlap) {
    }

    /** With compat padding the card keeps an inset for its shadow on every side. */
    public void setUseCompatPadding(boolean use) {
        if (use == useCompatPadding) return;
        useCompatPadding = use;
        updateBackground();
        applyPadding();
    }

    private int inset() {
        return useCompatPadding ? Math.round(2 * getResources().getDisplayMetrics().density) : 0;
    }

    private void updateBackground() {
        int i = inset();
        setBackground(i == 0 ? shape : new InsetDrawable(shape, i));
    }

    void applyPadding() {
        int i = inset();
        setPadding(d_3.left + i, d_3.top + i, d_3.right + i, d_3.bottom + i);
    }

    /** The card's delegate, as handed to a_4. */
    public final class Delegate {
        CardView card() {
            return CardView.this;
        }
    }

    public static final class Impl {
        public void f(Delegate delegate) {
            delegate.card().applyPadding();
        }
    }
}
