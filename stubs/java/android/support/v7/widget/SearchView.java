// Stand-in for the support library's SearchView, with the shrunken member names the app calls:
// c = query listener (a(query) on submit), setQuery$609c24db sets the text, b() clears focus.
// A horizontal LinearLayout holding the magnifier icon (app id search_mag_icon) and the text
// field (SearchAutoComplete, app id search_src_text).
package android.support.v7.widget;

import android.app.SearchableInfo;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchView extends LinearLayout {

    private final ImageView magIcon;
    private final SearchAutoComplete text;
    private c listener;
    private OnFocusChangeListener focusListener;
    private int maxWidth;
    private boolean iconified = true;
    private boolean iconifiedByDefault = true;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        magIcon = new ImageView(context);
        magIcon.setId(appId(context, "search_mag_icon"));
        magIcon.setImageResource(android.R.drawable.ic_menu_search);
        // Tapping search_mag_icon expands the view here; in the support library the collapsed
        // widget shows a separate search button, and the magnifier inside the text frame does not
        // expand it.
        magIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setIconified(false);
            }
        });
        addView(magIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        text = new SearchAutoComplete(context);
        text.setId(appId(context, "search_src_text"));
        text.setSingleLine(true);
        text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true; // submitted on the key's release
                }
                submit();
                return true;
            }
        });
        text.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusListener != null) focusListener.onFocusChange(SearchView.this, hasFocus);
            }
        });
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        text.setVisibility(GONE);
    }

    private static int appId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : View.generateViewId();
    }

    /** As the real widget, a query with no non-blank character is not submitted. */
    private void submit() {
        // The listener's boolean result is ignored. In the support library, when the listener
        // returns false or is absent, it launches a search (if searchable info is set) and hides
        // the keyboard.
        if (listener != null && TextUtils.getTrimmedLength(text.getText()) > 0) listener.a(text.getText().toString());
    }

    /**
     * Only the hint is taken from the searchable info; the support library also applies its input
     * type, IME options, voice button and suggestions.
     */
    public void setSearchableInfo(SearchableInfo info) {
        if (info != null && info.getHintId() != 0) {
            try {
                text.setHint(getContext().getString(info.getHintId()));
            } catch (RuntimeException ignored) {
                // the hint belongs to another package
            }
        }
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    /** Iconified shows only the magnifier; expanded shows the text field and focuses it. */
    public void setIconified(boolean iconify) {
        iconified = iconify;
        text.setVisibility(iconify && iconifiedByDefault ? GONE : VISIBLE);
        if (!iconify) text.requestFocus();
    }

    public void setIconifiedByDefault(boolean iconifiedByDefault) {
        this.iconifiedByDefault = iconifiedByDefault;
        text.setVisibility(iconified && iconifiedByDefault ? GONE : VISIBLE);
    }

    public void setOnQueryTextListener(c listener) {
        this.listener = listener;
    }

    /** Called with this SearchView when the query text gains or loses focus. */
    public void setOnQueryTextFocusChangeListener(OnFocusChangeListener listener) {
        focusListener = listener;
    }

    public void setQuery$609c24db(CharSequence query) {
        text.setText(query);
        if (query != null) text.setSelection(text.length());
    }

    /** Clears the focus from the query text and hides the keyboard. */
    public void b() {
        text.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (maxWidth > 0 && MeasureSpec.getSize(widthSpec) > maxWidth) {
            int mode = MeasureSpec.getMode(widthSpec);
            widthSpec = MeasureSpec.makeMeasureSpec(maxWidth,
                    mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : mode);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    /** Query listener: a(query) is called when the query is submitted. */
    public interface c {
        boolean a(String query);
    }

    public static class SearchAutoComplete extends AutoCompleteTextView {
        public SearchAutoComplete(Context context) {
            super(context);
        }

        public SearchAutoComplete(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
