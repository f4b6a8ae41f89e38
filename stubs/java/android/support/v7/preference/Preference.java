// Stand-in for the support library's Preference.
package android.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One row of the settings list: title and summary; its row follows every change. */
public class Preference {
    /** Click listener. */
    public interface d {
        boolean a();
    }

    /** The click listener. */
    public d l;

    final Context context;
    String key;
    CharSequence title, summary;
    boolean enabled = true, visible = true;
    private LinearLayout row;
    private TextView titleView, summaryView;
    CompoundButton widget;

    public Preference(Context context) {
        this.context = context;
    }

    /** Enabled. */
    public void a(boolean enabled) {
        this.enabled = enabled;
        bind();
    }

    /** Summary. */
    public void a(CharSequence summary) {
        this.summary = summary;
        bind();
    }

    /** Visible. */
    public void b(boolean visible) {
        this.visible = visible;
        bind();
    }

    /** The two-state widget of the row, or null. */
    CompoundButton widget(Context context) {
        return null;
    }

    void click() {
        if (l != null) {
            l.a();
        }
    }

    /** A new row for this preference in parent. */
    View row(ViewGroup parent) {
        Context c = parent.getContext();
        float dp = c.getResources().getDisplayMetrics().density;
        row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight((int) (64 * dp));
        row.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
        android.content.res.TypedArray a = c.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        row.setBackground(a.getDrawable(0));
        a.recycle();
        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(c);
        titleView.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
        summaryView = new TextView(c);
        summaryView.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
        summaryView.setTextColor(summaryView.getTextColors().withAlpha(0x8A));
        texts.addView(titleView);
        texts.addView(summaryView);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        widget = widget(c);
        if (widget != null) {
            widget.setClickable(false);
            widget.setFocusable(false);
            row.addView(widget);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enabled) {
                    click();
                }
            }
        });
        bind();
        return row;
    }

    void bind() {
        if (row == null) {
            return;
        }
        titleView.setText(title);
        summaryView.setText(summary);
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1f : 0.4f);
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
