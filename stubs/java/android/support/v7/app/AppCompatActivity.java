// Stand-in for the support library's AppCompatActivity.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    /** Sets the toolbar as this activity's action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The delegate; its a() is the action bar. */
    public Delegate d() {
        return new Delegate();
    }

    public class Delegate {
        public Bar a() {
            return new Bar(getActionBar());
        }
    }

    /** The action bar (a no-op when the activity has none). */
    public static class Bar {
        private final ActionBar bar;

        Bar(ActionBar bar) {
            this.bar = bar;
        }

        /** Display home as up. */
        public void a(boolean up) {
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(up);
            }
        }

        /** Title. */
        public void a(CharSequence title) {
            if (bar != null) {
                bar.setTitle(title);
            }
        }

        /** Shows the bar. */
        public void a() {
            if (bar != null) {
                bar.show();
            }
        }
    }
}
