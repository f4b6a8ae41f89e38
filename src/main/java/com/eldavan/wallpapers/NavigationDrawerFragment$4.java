package com.eldavan.wallpapers;

final class NavigationDrawerFragment$4 implements Runnable {

	final NavigationDrawerFragment fragment;


	NavigationDrawerFragment$4(NavigationDrawerFragment fragment) {
		this.fragment = fragment;

	}

	@Override
	public final void run() {
		// drawerToggle is dereferenced without a check, so it must be assigned before this runs.
		fragment.drawerToggle.a();
	}
}
