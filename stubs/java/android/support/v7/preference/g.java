// Stand-in for the support library's PreferenceFragmentCompat (shrunken: g).
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Shows the preference screen that w() builds as a scrollable list of rows. */
public abstract class g extends android.support.v4.app.Fragment {
    /** The preference manager; its c is the screen. */
    public PreferenceManager a_5;
    /** The context preferences are made with. */
    public Context e_3;
    /** Whether there is a screen to show. */
    public boolean c_3;
    /** Whether the view is ready. */
    public boolean d_3;
    /** Message 1 shows the screen. */
    public final Handler f_2 = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                show();
            }
            return true;
        }
    });
    private LinearLayout list;

    /** Builds the screen. */
    public abstract void w();

    /** The current screen. */
    public PreferenceScreen x() {
        return a_5.c;
    }

    /** The preference with this key, or null. */
    public Preference a(CharSequence key) {
        if (a_5 != null && a_5.c != null) {
            for (Preference p : a_5.c.preferences) {
                if (key.toString().equals(p.key)) {
                    return p;
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_5 = new PreferenceManager();
        e_3 = getActivity();
        w();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (c_3) {
            show();
        }
        d_3 = true;
    }

    private void show() {
        if (list != null && a_5.c != null) {
            list.removeAllViews();
            for (Preference p : a_5.c.preferences) {
                list.addView(p.row(list));
            }
        }
    }
}
