/*
 * Static helpers that show short or long toasts from either a string or a string resource id. The
 * short resource variant looks up the text itself and then calls the string overload.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

    public static void showToast(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT)
                .show();
    }

    public static void showToast(int resId, Context context) {
        try {
            Toaster.showToast(context.getResources().getText(resId).toString(), context);
        } catch (Exception e) {
            // a missing resource shows no toast
        }
    }

    public static void showToastLong(int resId, Context context) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

}
