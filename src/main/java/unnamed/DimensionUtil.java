/*
 * Static helpers built on platform services and AppUtils.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard and size helpers of the androidx screens.
 */
public class DimensionUtil {

    /** Focuses the view and shows the soft keyboard for it. */
    public static void showKeyboard(Context context, View view) {
        // Focus comes first because showSoftInput acts on the view that has focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** dp to pixels at the screen's density. */
    public static float dpToPx(Context context, float dp) {
        return AppUtils.dpToPx(dp, context);
    }

    /** The theme's accent colour (colorAccent). */
    public static int getAccentColor(Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        // With resolveRefs true, references are followed so data holds the colour itself; if the
        // theme lacks colorAccent, data stays 0.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true);
        return value.data;
    }
}
