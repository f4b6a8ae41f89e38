// Stand-in for the support library's FragmentActivity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    /** The support fragment manager (shrunken: l), over this activity's framework manager. */
    public l b() {
        // New wrapper each call; the library's returns one manager.
        return new l(this);
    }

    /** Pops the fragment back stack first, as the support activity does. */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().isStateSaved() && getFragmentManager().popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }
}
