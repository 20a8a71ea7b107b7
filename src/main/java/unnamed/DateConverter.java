/*
 * Converts dates between Gregorian "yyyy/MM/dd" strings and the same strings with a ROC year,
 * which is the Gregorian year minus 1911. The conversions only rewrite the text before the first
 * slash and keep the rest as it is. The helpers that start from the clock format a Calendar with a
 * fresh SimpleDateFormat and then convert the year.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DateConverter {

    public static String getTodayRocDate() {
        return getRocDateDaysAgo(0);
    }

    public static String getRocDateDaysAgo(int days) {
        // A negative offset to DAY_OF_MONTH rolls back across month and year boundaries; days = 0
        // gives today.
        Calendar mycal = Calendar.getInstance();
        mycal.add(Calendar.DAY_OF_MONTH, -days);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        String date = sdf.format(mycal.getTime());
        return adToRocDate(date);
    }

    public static String getRocDateFourMonthsAgo() {
        Calendar mycal = Calendar.getInstance();
        // Calendar.add moves back four months, clamping the day when the target month is shorter.
        mycal.add(Calendar.MONTH, -4);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        String date = sdf.format(mycal.getTime());
        return adToRocDate(date);
    }

    public static String rocToAdDate(String rocDate) {
        // Everything before the first slash is the year. Example: "1/03/05" becomes 1 + 1911 =
        // "1912/03/05". Text with no slash makes substring throw.
        String yearText = rocDate.substring(0, rocDate.indexOf("/"));
        int adYear = Integer.parseInt(yearText) + 1911;
        return adYear + rocDate.substring(rocDate.indexOf("/"));
    }

    static Date parseRocDate(String rocDate) throws ParseException {
        String adDate = rocToAdDate(rocDate);
        return parseAdDate(adDate);
    }

    static Date parseAdDate(String adDate) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        // Expects a Gregorian date; parseRocDate converts first.
        return sdf.parse(adDate);
    }

    static String formatRocDate(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        String adDate = sdf.format(calendar.getTime());

        return adToRocDate(adDate);
    }

    static String adToRocDate(String adDate) {
        String yearText = adDate.substring(0, adDate.indexOf("/"));
        // Example: year text "2000" gives 2000 - 1911 = 89, so "2000/01/02" becomes "89/01/02".
        int rocYear = Integer.parseInt(yearText) - 1911;
        return rocYear + adDate.substring(adDate.indexOf("/"));
    }

    public static String formatRocParts(InvoiceResponse.InvoiceDate invoiceDate) {
        // The result has a Gregorian year, despite the method name. Example: year "1", month "3",
        // date "5" gives "1912/03/05".
        int year = Integer.parseInt(invoiceDate.getYear()) + 1911;
        String month = StringUtils.leftPad(invoiceDate.getMonth(), 2, "0");
        String day = StringUtils.leftPad(invoiceDate.getDate(), 2, "0");
        return year + "/" + month + "/" + day;
    }
}
