// Stand-in for the design library's FloatingActionButton, with the shrunken member names the app
// calls: b()/a(listener, fromUser) show, c()/b(listener, fromUser) hide. A round ImageButton on
// the theme's accent colour.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int accent = a.getColor(0, 0xFFFF4081);
        a.recycle();
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(accent);
        setBackground(oval);
        setScaleType(ScaleType.CENTER);
        if (getElevation() == 0) setElevation(6 * getResources().getDisplayMetrics().density);
    }

    /** Normal size (56dp) unless the layout says otherwise; always square. */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // No mini size: fabSize is not read here, unlike the library's.
        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        int side = Math.min(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
        setMeasuredDimension(side, side);
    }

    /** Shows the button. */
    public void b() {
        setVisibility(VISIBLE);
    }

    /** Hides the button. */
    public void c() {
        setVisibility(GONE);
    }

    /** Shows the button; the listener may be null. */
    public void a(a listener, boolean fromUser) {
        // Instant, and the listener is never called; the library's animates, then tells the
        // listener.
        setVisibility(VISIBLE);
    }

    /** Hides the button (GONE when fromUser, else INVISIBLE); the listener may be null. */
    public void b(a listener, boolean fromUser) {
        setVisibility(fromUser ? GONE : INVISIBLE);
    }

    /** Visibility listener type. */
    public abstract static class a {
    }
}
