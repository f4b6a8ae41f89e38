// Stand-in for the support library's ActionBarDrawerToggle (shrunken: b).
package android.support.v7.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

/** Ties a drawer to a toolbar: a "menu" navigation icon whose tap opens or closes the drawer. */
public class b implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    /** The home-as-up indicator. */
    public Drawable b;
    /** Whether b was set by the app rather than from the theme. */
    public boolean d;

    public b(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.b = b();
    }

    /** Drawer closed. */
    public void a(View drawerView) {}

    /** Drawer opened. */
    public void b(View drawerView) {}

    @Override
    public void onDrawerOpened(View drawerView) {
        b(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        a(drawerView);
    }

    /** Syncs the toolbar: the menu icon, whose tap opens or closes the drawer. */
    public void a() {
        // Draws a fixed three-bar icon; the support toggle's icon morphs into an arrow as the
        // drawer opens, which this stub never does.
        Path path = new Path();
        for (int k = 0; k < 3; k++) {
            path.addRect(3, 6 + 5 * k, 21, 8 + 5 * k, Path.Direction.CW);
        }
        ShapeDrawable icon = new ShapeDrawable(new PathShape(path, 24, 24));
        int size = Math.round(24 * toolbar.getResources().getDisplayMetrics().density);
        icon.setIntrinsicWidth(size);
        icon.setIntrinsicHeight(size);
        TypedArray colors = toolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
        icon.getPaint().setColor(colors.getColor(0, 0xFF757575));
        colors.recycle();
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View drawer = drawerLayout.findDrawer();
                if (DrawerLayout.g(drawer)) {
                    drawerLayout.f(drawer);
                } else if (drawer != null) {
                    drawerLayout.e(drawer);
                }
            }
        });
    }

    /** The theme's up indicator. */
    public Drawable b() {
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
        Drawable indicator = a.getDrawable(0);
        a.recycle();
        return indicator;
    }
}
