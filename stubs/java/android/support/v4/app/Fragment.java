// Stand-in for the support library's Fragment under its real name (the same class as g).
package android.support.v4.app;

public class Fragment extends g {
}
