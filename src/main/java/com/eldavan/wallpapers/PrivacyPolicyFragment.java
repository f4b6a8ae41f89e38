/*
 * Shows the privacy policy in a scroll view with clickable links, and on resume brings the
 * navigation drawer back in line with this screen. The drawer's highlighted position and its list
 * scroll state arrive through newInstance arguments, which onCreate reads. The policy's own scroll
 * offset is kept only in a field, and it survives configuration changes because the instance is
 * retained.
 */
package com.eldavan.wallpapers;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public final class PrivacyPolicyFragment extends Fragment {

    private Integer menuPosition;
    private Parcelable gridScroll;
    private int scrollY;
    private ScrollView scrollView;

    public static PrivacyPolicyFragment newInstance(int position, Parcelable gridScrollState) {
        PrivacyPolicyFragment privacyPolicyFragment = new PrivacyPolicyFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("menuPos", position);
        arguments.putParcelable("menuGridScroll", gridScrollState);
        privacyPolicyFragment.setArguments(arguments);
        return privacyPolicyFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing menuPos key reads as 0; a negative position skips the drawer updates in
        // onResume.
        menuPosition = getArguments().getInt("menuPos");
        gridScroll = getArguments().getParcelable("menuGridScroll");
        // Keeps this object, and with it scrollY, alive across configuration changes, since
        // onSaveInstanceState saves the offset only in a field.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedState) {

        View view = inflater.inflate(R.layout.privacypolicy, container, false);
        scrollView = view.findViewById(R.id.privacy_scrool_view);
        TextView textView = view.findViewById(R.id.privacy23);
        // Without this, links inside the policy text would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (menuPosition >= 0) {
            ((MainActivity) getActivity()).navigationDrawer.highlightItem(menuPosition);
            RecyclerView recyclerView = getActivity()
                    .findViewById(R.id.drawerList);
            // Restores the drawer list's scroll from the Parcelable captured when this fragment
            // was created.
            recyclerView.getLayoutManager().onRestoreInstanceState(gridScroll);
        }
        // Posted so the scroll runs after layout; scrollY is 0 the first time the screen is shown.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        scrollY = scrollView.getScrollY();

    }

}
