package unnamed;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.jaldavel.account.AssetsLineChartActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Data and date labels of the asset charts. The assets on a day are all income up to that day,
 * opening balances included, less all expenses, in the main currency; transfers move money
 * between accounts and leave the total unchanged.
 */
public class AssetsChartHelper {

	/** "yyyy/MM/dd"; DateTextParser reads the year and month back. */
	public static String formatDate(Context context, Calendar date) {
		return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date.getTime());
	}

	/**
	 * One point a month from start, then one on end. Null when start lies after end. Each entry's
	 * x is its index and its data an AssetsLineChartActivity.EntryData.
	 */
	public static List<Entry> getAssetEntries(Context context, Calendar start, Calendar end) {
		if (start.after(end)) {
			return null;
		}
		DatabaseManager db = DatabaseManager.getInstance();
		List<Entry> entries = new ArrayList<Entry>();
		Calendar day = (Calendar) start.clone();
		while (true) {
			boolean last = !day.before(end);
			Calendar point = (Calendar) (last ? end : day).clone();
			String date = MoneyUtils.formatYyyyMmdd(point);
			String total = MoneyUtils.subtractDecimal(db.sumAmount("00000000", date, 10, false, false),
					db.sumAmount("00000000", date, 20, false, false));
			entries.add(new Entry(entries.size(), (float) MoneyUtils.parseDoubleSafe(total),
					new AssetsLineChartActivity.EntryData(point, total)));
			if (last) {
				return entries;
			}
			day.add(Calendar.MONTH, 1);
		}
	}

	/** The last six months up to today. */
	public static List<Entry> getRecentAssetEntries(Context context) {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MONTH, -6);
		return getAssetEntries(context, start, Calendar.getInstance());
	}
}
