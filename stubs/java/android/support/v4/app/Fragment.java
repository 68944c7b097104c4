// Stand-in for the old support library's Fragment (com.android.support is not served here);
// Ion's Ion.with(Fragment) overload calls getActivity() and isDetached(). Nothing here attaches one.
package android.support.v4.app;

public class Fragment {
    FragmentActivity activity;

    public final FragmentActivity getActivity() {
        return activity;
    }

    public final boolean isDetached() {
        // Always false here; the real class reports when it is detached.
        return false;
    }
}
