// Stand-in for the support library's SwitchPreferenceCompat.
package android.support.v7.preference;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

/** A two-state preference shown with a switch. */
public class SwitchPreferenceCompat extends CheckBoxPreference {
    public SwitchPreferenceCompat(Context context) {
        super(context);
    }

    /** Summary. */
    public void b(CharSequence summary) {
        a(summary);
    }

    @Override
    CompoundButton widget(Context context) {
        return new Switch(context);
    }
}
