package com.eldavan.wallpapers;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.b;
import android.support.v7.widget.Toolbar;
import android.view.View;

final class NavigationDrawerFragment$3 extends b {

	final NavigationDrawerFragment fragment;


	NavigationDrawerFragment$3(NavigationDrawerFragment fragment,
			Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
		super(activity, drawerLayout, toolbar);
		this.fragment = fragment;
	}

    // Drawer closed.
    @Override
	public final void a(View view) {
		super.a(view);
		// Drawer callbacks can arrive after the fragment is removed, when getActivity() may be
		// null, so they return early.
		if (!fragment.isAdded())
			return;
		fragment.getActivity().invalidateOptionsMenu();
	}

    // Drawer opened; remembers that the user has seen the drawer.
    @Override
	public final void b(View view) {
		super.b(view);
		if (!fragment.isAdded())
			return;
		// The preference is written only on the first open for each instance, so it is not
		// rewritten on every open.
		if (!fragment.drawerLearned) {
			fragment.drawerLearned = true;
			PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
					.putBoolean("navigation_drawer_learned", true).apply();
		}
		fragment.getActivity().invalidateOptionsMenu();
	}
}
