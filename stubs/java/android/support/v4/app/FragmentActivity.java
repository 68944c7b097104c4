// Stand-in for the old support library's FragmentActivity (com.android.support is not served here);
// Ion needs the class to load.
package android.support.v4.app;

import android.app.Activity;

/**
 * Empty, unlike the real class, which adds fragment support.
 */
public class FragmentActivity extends Activity {
}
