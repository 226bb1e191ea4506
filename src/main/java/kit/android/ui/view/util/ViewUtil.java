/*
 * Static view helpers. Hiding uses GONE, not INVISIBLE, so a hidden view takes no layout space.
 */
package kit.android.ui.view.util;

import android.view.View;

public final class ViewUtil {
    private ViewUtil() {
    }

    /** Shows the view, or removes it from the layout. */
    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
