// Stand-in for the support library's Fragment.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment whose work is done by an inner framework fragment ({@link Host}): the framework
 * FragmentManager adds, replaces, keeps the back stack, runs the lifecycle and retains instances;
 * the host forwards each lifecycle call here.
 */
public class Fragment {
    Host host = new Host();
    private Bundle args;

    public Fragment() {
        host.owner = this;
        Bundle hostArgs = new Bundle(); // the class to rebuild and the arguments, saved by the framework
        hostArgs.putString("class", getClass().getName());
        host.setArguments(hostArgs);
    }

    public void onCreate(Bundle savedInstanceState) {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onConfigurationChanged(Configuration newConfig) {}

    /**
     * No check against an already added fragment, unlike the library's, which then throws
     * IllegalStateException.
     */
    public void setArguments(Bundle arguments) {
        args = arguments;
        host.getArguments().putBundle("args", arguments);
    }

    public final Bundle getArguments() {
        return args;
    }

    public void setRetainInstance(boolean retain) {
        host.setRetainInstance(retain);
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) host.getActivity();
    }

    public Context getContext() {
        return host.getContext();
    }

    public final Resources getResources() {
        return host.getResources();
    }

    public final String getString(int resId) {
        return host.getString(resId);
    }

    public final boolean isAdded() {
        return host.isAdded();
    }

    public void startActivity(Intent intent) {
        host.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        host.startActivityForResult(intent, requestCode);
    }

    public void startPostponedEnterTransition() {
        host.startPostponedEnterTransition();
    }

    /** The framework fragment that the framework FragmentManager holds for a {@link Fragment}. */
    public static class Host extends android.app.Fragment {
        Fragment owner;

        public Host() {}

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (owner == null) { // recreated by the framework from saved state
                Bundle b = getArguments();
                try {
                    java.lang.reflect.Constructor<?> c =
                            Class.forName(b.getString("class")).getDeclaredConstructor();
                    c.setAccessible(true);
                    owner = (Fragment) c.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                owner.host = this;
                owner.args = b.getBundle("args");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            owner.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            owner.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            owner.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            owner.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            owner.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            owner.onSaveInstanceState(outState);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            owner.onConfigurationChanged(newConfig);
        }
    }
}
