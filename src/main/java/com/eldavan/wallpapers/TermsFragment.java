/*
 * Shows the terms layout and turns one stretch of the terms8 text into a link that opens
 * PrivacyPolicyFragment. menuPos and gridScroll arrive as arguments through newInstance and are
 * passed on unchanged to the privacy fragment. On resume they re-highlight the drawer item and
 * restore the drawer list's scroll. The instance is retained, so scrollY, recorded when the link
 * is clicked or when state is saved, survives and is reapplied after layout.
 */
package com.eldavan.wallpapers;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.r;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldavan.wallpapers.app.ServerConfig;

public final class TermsFragment extends Fragment {

    private Integer menuPos;
    private Parcelable gridScroll;

    private int scrollY;
    private ScrollView scrollView;


    public static TermsFragment newInstance(int menuPos, Parcelable gridScroll) {
        TermsFragment termsFragment = new TermsFragment();

        Bundle args = new Bundle();
        args.putInt("menuPos", menuPos);
        args.putParcelable("menuGridScroll", gridScroll);

        termsFragment.setArguments(args);
        return termsFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the argument is missing, getInt yields 0.
        menuPos = getArguments().getInt("menuPos");
        gridScroll = getArguments().getParcelable("menuGridScroll");
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.termsandconditions, container, false);
        scrollView = view.findViewById(R.id.terms_scrool_view);
        TextView textView = view.findViewById(R.id.terms8);

        SpannableString ss = new SpannableString(textView.getText());
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                r transaction = getActivity().b().a();
                // The privacy fragment receives the same menuPos and gridScroll that this screen
                // holds.
                transaction.a(PrivacyPolicyFragment.newInstance(menuPos, gridScroll)).a().c();

                // The offset is kept so that onResume can scroll back to it when this screen
                // returns.
                scrollY = scrollView.getScrollY();
            }
        };
        // Each pair is a start-inclusive, end-exclusive character range into the language's terms8
        // text. If that text changes, the range must change too, and a range past the text's end
        // makes setSpan throw IndexOutOfBoundsException.
        if (ServerConfig.language.equals("tr")) {
            ss.setSpan(clickableSpan, 7, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (ServerConfig.language.equals("ru")) {
            ss.setSpan(clickableSpan, 33, 61, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ss.setSpan(clickableSpan, 15, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(ss);
        // Without LinkMovementMethod, a ClickableSpan gets no taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(ContextCompat.getColor(getContext(), R.color.myPrimaryColor));

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // A negative menuPos skips the drawer highlight and the scroll restore.
        if (menuPos >= 0) {
            ((MainActivity) getActivity()).navigationDrawer.highlightItem(menuPos);
            RecyclerView rvDrawerList = getActivity().findViewById(R.id.drawerList);
            rvDrawerList.getLayoutManager().onRestoreInstanceState(gridScroll);
        }

        // The scroll is posted so that it runs after layout, when the ScrollView has a height to
        // scroll within.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value is stored in the retained field, not in outState.
        scrollY = scrollView.getScrollY();
    }

}
