/*
 * Thin static wrappers over setVisibility with VISIBLE and GONE; the view must not be null.
 */
package unnamed;

import android.view.View;

/** Shows and hides a view (hidden views take no space). */
public class ViewVisibilityUtil {

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }
}
