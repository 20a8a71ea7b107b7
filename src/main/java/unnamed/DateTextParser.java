/*
 * Both methods split the text on "/" and parse one part as an int.
 */
package unnamed;

import android.content.Context;

/** Reads the year and the month (1-12) back from a text AssetsChartHelper.formatDate made. */
public class DateTextParser {

    public static int parseYear(Context context, String text) {
        return Integer.parseInt(text.split("/")[0]);
    }

    public static int parseMonth(Context context, String text) {
        // Text without "/" throws ArrayIndexOutOfBoundsException here, and a part that is not a
        // number throws NumberFormatException.
        return Integer.parseInt(text.split("/")[1]);
    }
}
