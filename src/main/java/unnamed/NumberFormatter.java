/*
 * Turns numeric strings into display text with java.text.DecimalFormat. Each method builds its own
 * formatter per call and falls back to returning the input unchanged when parsing or formatting
 * throws. formatByDecimalSetting picks a place count from the stored DECIMAL_PLACES preference or
 * the default locale, then hands off to formatWithPlaces.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {

    /**
     * The fraction digits are optional, so trailing zeros are dropped, and US symbols keep '.' as
     * the separator. For example, "3.14159" with decimal 2 gives "3.14", and "2.50" gives "2.5".
     */
    public static String formatWithDecimals(String source, int decimal) {

        String formatted = source;
        try {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            symbols.setDecimalSeparator('.');
            String zeroPoint = "#########";
            DecimalFormat decim = new DecimalFormat("##0."+zeroPoint, symbols);
            decim.setMaximumFractionDigits(decimal);
            // A non-numeric or null source makes BigDecimal throw; the catch then leaves the
            // original source as the result.
            formatted = decim.format(new BigDecimal(source));
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return formatted;
    }

    /**
     * Accepts US-style grouped input and caps the output at five fraction digits without grouping.
     * For example, "1,234.567891" becomes "1234.56789".
     */
    public static String normalizeNumber(String source) {

        String formatted = source;
        try {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            symbols.setDecimalSeparator('.');
            String zeroPoint = "#####";
            DecimalFormat decim = new DecimalFormat("##0."+zeroPoint, symbols);
            decim.setMaximumFractionDigits(5);

            // NumberFormat.parse reads from the start and may stop early, so "12abc" yields "12";
            // text with no leading number throws ParseException, which is caught.
            formatted = decim.format(NumberFormat.getInstance(Locale.US).parse(source));
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return formatted;
    }

    /**
     * No locale is passed, so the grouping and decimal symbols follow the device default. In a US
     * locale, "1234567.5" becomes "1,234,567.5".
     */
    public static String formatWithGrouping(String source) {

        String formatted = source;
        try {
            DecimalFormat decim = new DecimalFormat("###,##0.#####");
            decim.setMaximumFractionDigits(5);
            formatted = decim.format(new BigDecimal(source));
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return formatted;
    }

    public static String formatByDecimalSetting(SQLiteDatabase db, String source) {
        int DECIMAL;
        // The place count is stored as text in the triple's name field; with no stored row, the
        // locale decides.
        DatabaseManager.TextTriple prefTriple = RecordSyncDb.getPref("DECIMAL_PLACES", db);
        if (prefTriple == null) {
            Locale currentLocale = Locale.getDefault();
            // Locale.equals compares language, country and variant, so only these four exact
            // locales get DEFAULT; every other locale gets TWO.
            if (currentLocale.equals(Locale.CHINESE) || currentLocale.equals(Locale.JAPAN) ||
                    currentLocale.equals(Locale.TRADITIONAL_CHINESE) || currentLocale.equals(Locale.JAPANESE)) {
                DECIMAL = DecimalPlaces.DEFAULT.value();
            } else {
                DECIMAL = DecimalPlaces.TWO.value();
            }
        } else {
            DECIMAL = Integer.parseInt(prefTriple.name);
        }

        String formatted = source;
        try {
            formatted = formatWithPlaces(source, DECIMAL);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return formatted;
    }

    /**
     * The pattern comes from DecimalPlaces and uses default-locale symbols; any failure returns
     * the source as given.
     */
    public static String formatWithPlaces(String source, int places) {
        String formatted = source;
        try {
            String zeroPoint = DecimalPlaces.pattern(places);
            DecimalFormat decim = new DecimalFormat(zeroPoint);
            formatted = decim.format(new BigDecimal(source));
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return formatted;
    }
}
