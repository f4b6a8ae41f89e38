// Stand-in for the support library's AppCompatActivity (shrunken: e; the same class).
package android.support.v7.app;

public class e extends AppCompatActivity {
}
