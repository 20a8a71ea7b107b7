package unnamed;

import android.content.Context;

/**
 * Reads the year and the month (1 to 12) back from a date shown by AssetsChartHelper.formatDate
 * ("yyyy/MM/dd"). Text that does not parse gives 0.
 */
public class DateTextParser {

	public static int parseYear(Context context, String text) {
		return MoneyUtils.parseIntSafe(text.split("/")[0].trim());
	}

	public static int parseMonth(Context context, String text) {
		String[] parts = text.split("/");
		return parts.length > 1 ? MoneyUtils.parseIntSafe(parts[1].trim()) : 0;
	}
}
