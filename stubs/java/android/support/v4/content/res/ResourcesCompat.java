// Stand-in for the old support library's ResourcesCompat (com.android.support is not served here);
// ShowcaseView 5.4.3 calls getDrawable(Resources, int, Theme).
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        // Has no fallback to getDrawable(id) before API 21, unlike the real class.
        return res.getDrawable(id, theme);
    }
}
