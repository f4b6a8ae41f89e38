// Stand-in for the support library's PreferenceScreen.
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

/** The preferences of a screen, in order. */
public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<>();

    /** Detaches the screen (nothing to do here). */
    public void n() {}
}
