// Stand-in for androidx.fragment (not served): the activity base class the app's activities extend.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Unlike androidx, adds no fragment support.
 */
public class FragmentActivity extends Activity {
}
