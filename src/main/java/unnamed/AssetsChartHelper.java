/*
 * Builds chart entries by walking month by month from a start date and, at each point, summing
 * every account's balance in the main currency through DatabaseManager.sumPaymentTotals. Totals
 * are added as decimal strings and only turned into a float for the chart's y; each entry also
 * carries an EntryData with its date and the exact total. getRecentAssetEntries chooses the start
 * from the start-day setting and today.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.github.mikephil.charting.data.Entry;
import com.jaldavel.account.AssetsLineChartActivity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The asset chart's data: the total of all accounts' balances in the main currency, as of each
 * period start from a start date to an end date, and its date text.
 */
public class AssetsChartHelper {

    /** The text DateTextParser reads back: yyyy/MM/dd. */
    public static String formatDate(Context context, Calendar date) {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date.getTime());
    }

    /**
     * One entry a month from start (each on start's day) while before end, then one for end. x is
     * the entry's index, y the total assets on that day; null when start is after end.
     */
    public static List<Entry> getAssetEntries(Context context, Calendar start, Calendar end) {
        if (start.after(end)) {
            return null;
        }
        DatabaseManager manager = DatabaseManager.getInstance();
        String mainCode = MoneyUtils.getCurrencyCode(manager.getDatabase());
        InvoiceTable accounts = manager.getAllPayments();
        List<Entry> entries = new ArrayList<>();
        Calendar day = (Calendar) start.clone();
        while (true) {
            // Comparing the yyyyMMdd text as well ends the walk on end's date even when day's time
            // of day is earlier, so end's date is not charted twice.
            boolean last = !day.before(end) || MoneyUtils.formatYyyyMmdd(day).equals(MoneyUtils.formatYyyyMmdd(end));
            // The last point uses end itself, so a walk that steps past end still charts end
            // rather than the overshooting day.
            Calendar point = last ? (Calendar) end.clone() : (Calendar) day.clone();
            String total = "0";
            for (int i = 0; i < accounts.getSize(); i++) {
                total = MoneyUtils.addDecimal(total, manager.sumPaymentTotals(
                        MoneyUtils.formatYyyyMmdd(point), accounts.getSerial(i), mainCode, mainCode, false).balance);
            }
            entries.add(new Entry(entries.size(), Float.parseFloat(total),
                    new AssetsLineChartActivity.EntryData(point, new BigDecimal(total).stripTrailingZeros().toPlainString())));
            if (last) {
                return entries;
            }
            day.add(Calendar.MONTH, 1);
        }
    }

    /** The last three periods up to today, each starting on the START_DAY_OF_MONTH_KEY day. */
    public static List<Entry> getRecentAssetEntries(Context context) {
        // Defaults to day 1 when the setting is unset.
        int startDayOfMonth = PreferenceManager.getDefaultSharedPreferences(context).getInt("START_DAY_OF_MONTH_KEY", 1);
        Calendar end = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, startDayOfMonth);
        // Start day 5: on the 20th the current period began on the 5th of this month, on the 2nd
        // on the 5th of last month; either way start falls three months before that period's
        // start.
        start.add(Calendar.MONTH, end.get(Calendar.DAY_OF_MONTH) < startDayOfMonth ? -4 : -3);
        return getAssetEntries(context, start, end);
    }
}
