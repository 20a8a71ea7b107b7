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
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** dp to pixels at the screen's density. */
    public static float dpToPx(Context context, float dp) {
        return AppUtils.dpToPx(dp, context);
    }
}
