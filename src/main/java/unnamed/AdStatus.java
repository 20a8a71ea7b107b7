/*
 * Two status constants and a check that returns at once when AppUtils.enabledByDefault is false.
 */
package unnamed;

import android.content.Context;

public class AdStatus {
    public static int STATUS_ON = 1;
    public static int STATUS_OFF = 2;

    public void checkStatus(Context context, int status, int message) {
        if (!(AppUtils.enabledByDefault)) return;

    }


}
