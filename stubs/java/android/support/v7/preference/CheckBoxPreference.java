// Stand-in for the support library's CheckBoxPreference.
package android.support.v7.preference;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/** A two-state preference: shows and stores a boolean under its key. */
public class CheckBoxPreference extends Preference {
    boolean checked;

    public CheckBoxPreference(Context context) {
        super(context);
    }

    /** Sets the value and stores it. */
    public void g(boolean checked) {
        this.checked = checked;
        if (key != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, checked).commit();
        }
        bind();
    }

    @Override
    CompoundButton widget(Context context) {
        return new CheckBox(context);
    }

    @Override
    void click() {
        g(!checked);
        super.click();
    }

    @Override
    void bind() {
        super.bind();
        if (widget != null) {
            widget.setChecked(checked);
            widget.setEnabled(enabled);
        }
    }
}
