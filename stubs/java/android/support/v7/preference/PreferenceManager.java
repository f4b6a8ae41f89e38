// Stand-in for the support library's PreferenceManager.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class PreferenceManager {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** The screen shown. */
    public PreferenceScreen c;

    /** The default SharedPreferences (the same file as android.preference's). */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the app's xml/preferences into a new screen. */
    public PreferenceScreen a(Context context, PreferenceScreen current) {
        PreferenceScreen screen = new PreferenceScreen();
        int id = context.getResources().getIdentifier("preferences", "xml", context.getPackageName());
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || parser.getName().endsWith("PreferenceScreen")) {
                    continue;
                }
                String name = parser.getName();
                Preference p = name.endsWith("SwitchPreferenceCompat") ? new SwitchPreferenceCompat(context)
                        : name.endsWith("CheckBoxPreference") ? new CheckBoxPreference(context)
                        : new Preference(context);
                p.key = parser.getAttributeValue(ANDROID, "key");
                p.title = text(context, parser, "title");
                p.summary = text(context, parser, "summary");
                if (p instanceof CheckBoxPreference) {
                    int res = parser.getAttributeResourceValue(ANDROID, "defaultValue", 0);
                    boolean def = res != 0 ? context.getResources().getBoolean(res)
                            : Boolean.parseBoolean(parser.getAttributeValue(ANDROID, "defaultValue"));
                    if (p.key != null && !prefs.contains(p.key)) {
                        prefs.edit().putBoolean(p.key, def).commit(); // the default is stored, as a first bind does
                    }
                    ((CheckBoxPreference) p).checked = p.key == null ? def : prefs.getBoolean(p.key, def);
                }
                screen.preferences.add(p);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot inflate xml/preferences", e);
        }
        return screen;
    }

    private static CharSequence text(Context context, XmlResourceParser parser, String attr) {
        int res = parser.getAttributeResourceValue(ANDROID, attr, 0);
        return res != 0 ? context.getText(res) : parser.getAttributeValue(ANDROID, attr);
    }
}
