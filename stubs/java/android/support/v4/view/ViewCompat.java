// Stand-in for the support library's ViewCompat under its real name (the same class as r).
package android.support.v4.view;

public class ViewCompat extends r {
}
