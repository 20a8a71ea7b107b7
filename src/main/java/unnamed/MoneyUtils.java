/*
 * Static helpers for a money-tracking app. They do decimal arithmetic on amounts kept as strings,
 * handle yyyyMMdd dates and period ranges, decode bitmaps, read streams and files, and cover small
 * Android preference and UI tasks. Most amount methods first pass their inputs through
 * toPlainDecimal, which strips grouping marks and maps unparseable text to "0", and only then
 * build BigDecimal values. The date-range helpers are built on shiftDays and shiftDate. The static
 * fields currencyCode and dateOrder are shared state: formatDateString reads both, and
 * getCurrencyCode calls RecordSyncDb.initDefaultCurrency while currencyCode is still null.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MoneyUtils {
    /**
     * On API 24 and up it passes the legacy mode flag. Older versions only have the
     * single-argument fromHtml, so that one is called instead.
     */
    public static Spanned htmlToSpanned(String htmlText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlText);
        }
    }

    /**
     * Pair of date strings. The range helpers below fill both with yyyyMMdd text, and both ends
     * are inclusive.
     */
    public static class DateRange {
        public String startDate;
        public String endDate;

        public DateRange(String startDate, String endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

    }

    /**
     * These paths are built once, when the class loads, from the external storage directory. The
     * backup, temp and invoice folders and the database and CSV files all sit under this folder.
     */
    public static final String appDir = Environment
            .getExternalStorageDirectory().toString() + "/AndroMoney";
    public static final File appDirFile = new File(appDir);
    public static final File backupDbFile = new File(appDirFile,
            "AndroMoney_Google_Backup.db");
    public static final File csvFile = new File(appDirFile, "AndroMoney.csv");

    public static final String backupDir = Environment
            .getExternalStorageDirectory().toString() + "/AndroMoney/backup";
    public static final File backupDirFile = new File(backupDir);
    public static final String tempDir = Environment
            .getExternalStorageDirectory().toString() + "/AndroMoney/temp";
    public static final String invoiceDir = Environment
            .getExternalStorageDirectory().toString() + "/AndroMoney/invoice";
    public static final File tempDirFile = new File(tempDir);

    /**
     * Read by formatDateString to pick a date order. It stays null until getCurrencyCode triggers
     * initialization or other code assigns it.
     */
    public static String currencyCode = null;
    /**
     * Date order used by formatDateString: 0 is year-month-day, 1 is month/day/year and 2 is
     * day-month-year. Any other value, including the initial -1, falls back to the currency-based
     * choice.
     */
    public static int dateOrder = -1;
    public static String cachedValue = null;

    public static String longPressAction = "long_press";
    public static String pressAction = "press";
    public static String swipeAction = "swipe";
    public static String startAction = "start";
    public static boolean debugFlag = false;
    public static boolean enabledFlag = true;
    /**
     * Filled on the first call to getCategoryIconPaths and then returned as is.
     */
    private static String[] cachedIconPaths = null;
    public static boolean defaultFlag = true;
    public static String commentRecordHashKey = null;
    public static boolean commentsChanged = false;


    /**
     * Divides after normalizing both sides and rounds the quotient half-up to nine decimals before
     * formatting it for display. Any failure in the division, such as a zero divisor, returns the
     * normalized lhs instead.
     */
    public static String divideToString(String lhs, String rhs) {
        String lhsPlain = lhs;
        try {
            lhsPlain = toPlainDecimal(lhs);
        } catch (Exception e) {
            return lhs;
        }
        try {
            String rhsPlain = toPlainDecimal(rhs);
            BigDecimal lhsValue = new BigDecimal(lhsPlain);
            BigDecimal rhsValue = new BigDecimal(rhsPlain);
            BigDecimal result = lhsValue.divide(rhsValue, 9,
                    BigDecimal.ROUND_HALF_UP);
            // Only quotients strictly above one use "#.##", so 10/4 gives "2.5". Exactly one and
            // anything smaller, negatives included, use "0.0#": 1/1 gives "1.0" and 1/3
            // (0.333333333) gives "0.33".
            if (result.compareTo(BigDecimal.ONE) == 1) {
                return new DecimalFormat("#.##").format(result);
            } else if (result.compareTo(BigDecimal.ZERO) == 0) {
                return "0";
            }
            return new DecimalFormat("0.0#").format(result);
        } catch (Exception e) {
            return lhsPlain;
        }
    }

    /**
     * Takes the platform symbol for the code in the default locale. A bare "$" gets the code's
     * first two letters in front so dollar currencies stay distinct: "USD" with a "$" symbol
     * becomes "US$". Unknown or null codes make getInstance throw, and the code is then returned
     * as given.
     */
    public static String currencySymbol(String currencyCode) {
        try {
            Currency currencyType = Currency.getInstance(currencyCode);
            String s = currencyType.getSymbol();
            if (s.equals("$") && currencyCode.length() >= 2)
                s = currencyCode.substring(0, 2) + "$";
            return s;
        } catch (Exception e) {
            return currencyCode;
        }
    }

    public static String currencySymbolWithSpace(String currencyCode) {
        return currencySymbol(currencyCode) + " ";
    }

    /**
     * Returns 0 for null, empty or non-integer text, so callers cannot tell a failed parse from a
     * real 0.
     */
    public static int parseIntSafe(String s) {
        int res = 0;
        try {
            res = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Turns locale-style decimal text into dot-decimal text without grouping. Only commas: each
     * comma becomes a dot, so "12,5" gives "12.5", and "1,234" likewise gives "1.234". Both marks
     * with the dot last: commas are grouping and are removed, so "1,234.5" gives "1234.5". Both
     * with the comma last: dots are removed and the comma becomes the point, so "1.234,5" gives
     * "1234.5". Null gives "0", and text with only dots or with neither mark is returned
     * unchanged.
     */
    public static String normalizeDecimal(String s) {
        if (s == null)
            return "0";
        int idxDot = s.indexOf(".");
        int idxComma = s.indexOf(",");
        String res;
        if (idxComma >= 0 && idxDot < 0) {
            res = s.replace(",", ".");
        } else
            res = s;
        if (idxDot >= 0 && idxComma >= 0) {
            if (idxDot > idxComma) {
                res = res.replace(",", "");
            } else {
                res = res.replace(".", "").replace(",", ".");
            }
        }
        return res;
    }

    /**
     * Removes commas and apostrophes as grouping marks and returns BigDecimal's plain string, so
     * "1'234.50" gives "1234.50" and "1E+3" gives "1000". A comma is removed even when it is a
     * decimal mark ("12,5" becomes "125"), so such text needs normalizeDecimal first. Any failure,
     * null included, prints the stack trace and returns "0".
     */
    public static String toPlainDecimal(String s) {
        try {
            s = s.replace(",", "").replace("'", "");
            BigDecimal value = new BigDecimal(s);
            return value.toPlainString();
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Formats to at most two fraction digits with DecimalFormat's default half-even rounding and
     * drops trailing zeros. "1,234.567" gives "1234.57" and "2.50" gives "2.5"; unparseable input
     * gives "0".
     */
    public static String formatAmount(String s) {
        final String plain = toPlainDecimal(s);
        final DecimalFormat formatter = new DecimalFormat("#.##");
        return formatter.format(new BigDecimal(plain));
    }

    /**
     * Returns 32 lowercase hex characters: a random UUID with its four hyphens removed.
     */
    public static String generateId() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().replaceAll("-", "");
    }

    /**
     * @param date yyyyMMdd
     * @return the date in the order chosen by dateOrder or, if unset, by the currency
     */
    public static String formatDateString(String date) {
        // Null input, or input shorter than eight characters, is returned untouched. Characters
        // after the eighth are dropped, and the digits are not checked for being a real date.
        if (date != null && date.length() >= 8) {
            String year = date.substring(0, 4);
            String month = date.substring(4, 6);
            String day = date.substring(6, 8);
            switch (dateOrder) {
                case 0:
                    return year + "-" + month + "-" + day;
                case 1:
                    return month + "/" + day + "/" + year;
                case 2:
                    return day + "-" + month + "-" + year;
                default:
                    // With dateOrder unset, USD selects month/day/year and GBP selects
                    // day-month-year. Any other currency, or a null one, gets year-month-day.
                    if (currencyCode != null && currencyCode.equals("USD")) {
                        return month + "/" + day + "/" + year;
                    }
                    if (currencyCode != null && currencyCode.equals("GBP")) {
                        return day + "-" + month + "-" + year;
                    }
                    return year + "-" + month + "-" + day;
            }
        }

        return date;
    }

    /**
     * Builds the period count, the localized unit, a bar and the end date. The end date is
     * formatted through formatDateString, or is the localized never text when no end is set.
     */
    public static String describeRecurrence(Context ctx, PeriodInfo p) {
        // The order day, week, month, year must match the values of getPeriodType. An index outside
        // 0..3 throws ArrayIndexOutOfBoundsException.
        final String[] units = new String[]{
                ctx.getResources().getText(R.string.day).toString(),
                ctx.getResources().getText(R.string.week).toString(),
                ctx.getResources().getText(R.string.month).toString(),
                ctx.getResources().getText(R.string.year).toString()};
        final String neverText = ctx.getResources()
                .getText(R.string.never).toString();
        String unit = units[p.getPeriodType()];
        String endDate = p.getEndDate();
        // A null or empty end date means the recurrence has no end.
        if (endDate == null || endDate.equals(""))
            endDate = neverText;
        return p.getPeriodNum() + " " + unit + " | " + formatDateString(endDate);
    }

    /**
     * @param date yyyyMMdd, yyyy-MM-dd or yyyy-MM-dd hh:mm:ss
     */
    public static Calendar parseCalendar(String date) {
        // Chooses the format by length: 8 characters is yyyyMMdd, 10 is yyyy-MM-dd and 19 is
        // yyyy-MM-dd HH:mm:ss; any other length returns null. An 8-character value with non-digits
        // throws NumberFormatException to the caller, and a null date throws NullPointerException.
        Calendar cal = null;
        if (date.length() == 8) {
            // GregorianCalendar months are zero-based, so one is subtracted from the parsed month.
            cal = new GregorianCalendar(
                    Integer.parseInt(date.substring(0, 4)),
                    Integer.parseInt(date.substring(4, 6)) - 1,
                    Integer.parseInt(date.substring(6, 8)));
        } else if (date.length() == 10) {
            try {
                // The calendar is created before parsing. A parse failure here therefore returns a
                // calendar holding the current time, not null.
                cal = Calendar.getInstance();
                // yyyy-mm-dd
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
            } catch (Exception e) {
            }
        } else if (date.length() == 19) {
            try {
                cal = Calendar.getInstance();
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(date));
            } catch (Exception e) {
            }
        }
        return cal;
    }

    /**
     * Matches the calendar's weekday in Sunday-first order, so dayNames[0] must be Sunday's name.
     * Because SUNDAY..SATURDAY are 1..7, this picks dayNames[DAY_OF_WEEK - 1]. It returns "" when
     * dayNames is too short to reach that position.
     */
    public static String dayNameOf(Calendar cal, String[] dayNames) {
        int[] days = new int[]{Calendar.SUNDAY, Calendar.MONDAY,
                Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY};
        for (int i = 0, size = days.length; (i < size && i < dayNames.length); ++i) {
            if (cal.get(Calendar.DAY_OF_WEEK) == days[i]) {
                return dayNames[i];
            }
        }
        return "";
    }

    /**
     * The key is the invoice serial plus a fixed suffix, so records sharing a serial share a key.
     */
    public static String budgetDetailKey(InvoiceRecord r) {
        return r.getSerial() + "_budgetDetailKey";
    }

    /**
     * Like divideToString but keeps up to nine fraction digits and forces no zero: 10/4 gives
     * "2.5", 1/3 gives "0.333333333" and 1/1 gives "1". lhs is reassigned to its normalized form
     * first, so a failure such as a zero divisor prints the trace and returns that normalized
     * text.
     */
    public static String divideFormatted(String lhs, String rhs) {
        try {
            lhs = toPlainDecimal(lhs);
            String rhsPlain = toPlainDecimal(rhs);
            BigDecimal lhsValue = new BigDecimal(lhs);
            BigDecimal rhsValue = new BigDecimal(rhsPlain);
            BigDecimal result = lhsValue.divide(rhsValue, 9,
                    BigDecimal.ROUND_HALF_UP);
            if (result.compareTo(BigDecimal.ZERO) == 0) {
                return "0";
            }
            if (result.compareTo(BigDecimal.ONE) == 1) { // > 1
                return new DecimalFormat("#.#########").format(result);
            } else {
                return new DecimalFormat("0.#########").format(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return lhs;
        }
    }

    /**
     * Does no normalization, so the inputs must already be plain BigDecimal text. The result keeps
     * all fifteen rounded decimals: 1/4 gives "0.250000000000000". Any failure prints the trace
     * and returns lhs unchanged.
     */
    public static String divideToPlain(String lhs, String rhs) {
        try {
            BigDecimal lhsValue = new BigDecimal(lhs);
            BigDecimal rhsValue = new BigDecimal(rhs);
            BigDecimal result = lhsValue.divide(rhsValue, 15,
                    BigDecimal.ROUND_HALF_UP);
            return result.toPlainString();
        } catch (Exception e) {
            e.printStackTrace();
            return lhs;
        }
    }

    /**
     * Adds exactly after normalizing, so unparseable operands count as 0 ("abc" + "5" gives "5").
     * The result scale is the larger operand scale, so "1.50" + "1" gives "2.50".
     */
    public static String addDecimal(String lhs, String rhs) {
        lhs = toPlainDecimal(lhs);
        rhs = toPlainDecimal(rhs);
        BigDecimal lhsValue = new BigDecimal(lhs);
        BigDecimal rhsValue = new BigDecimal(rhs);
        BigDecimal result = lhsValue.add(rhsValue);
        return result.toPlainString();
    }

    /**
     * Normalizes both sides like addDecimal and subtracts exactly. It returns null if an exception
     * escapes the block.
     */
    public static String subtractDecimal(String lhs, String rhs) {
        try {
            lhs = toPlainDecimal(lhs);
            rhs = toPlainDecimal(rhs);
            BigDecimal lhsValue = new BigDecimal(lhs);
            BigDecimal rhsValue = new BigDecimal(rhs);
            BigDecimal result = lhsValue.subtract(rhsValue);
            return result.toPlainString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Takes raw BigDecimal text. Grouped input such as "1,000" throws NumberFormatException to the
     * caller.
     */
    public static String subtractPlain(String lhs, String rhs) {
        BigDecimal lhsValue = new BigDecimal(lhs);
        BigDecimal rhsValue = new BigDecimal(rhs);
        BigDecimal result = lhsValue.subtract(rhsValue);
        return result.toPlainString();
    }

    /**
     * Returns 0.0 for null or unparseable text, like parseIntSafe does for ints.
     */
    public static double parseDoubleSafe(String s) {
        double res = 0;
        try {
            res = Double.parseDouble(s);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Exact product of the normalized values, whose scale is the sum of the operand scales: "1.5"
     * times "2.00" gives "3.000".
     */
    public static String multiplyDecimal(String lhs, String rhs) {
        lhs = toPlainDecimal(lhs);
        rhs = toPlainDecimal(rhs);
        BigDecimal lhsValue = new BigDecimal(lhs);
        BigDecimal rhsValue = new BigDecimal(rhs);
        BigDecimal result = lhsValue.multiply(rhsValue);
        return result.toPlainString();
    }

    /**
     * Takes raw BigDecimal text. Failures print the trace and give "0".
     */
    public static String multiplyPlain(String lhs, String rhs) {
        try {
            BigDecimal lhsValue = new BigDecimal(lhs);
            BigDecimal rhsValue = new BigDecimal(rhs);
            BigDecimal result = lhsValue.multiply(rhsValue);
            return result.toPlainString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "0";
    }

    /**
     * Returns -1, 0 or 1. compareTo ignores scale, so "2.0" and "2" compare equal, and unparseable
     * sides compare as 0.
     */
    public static int compareDecimal(String lhs, String rhs) {
        lhs = toPlainDecimal(lhs);
        rhs = toPlainDecimal(rhs);
        BigDecimal lhsValue = new BigDecimal(lhs);
        BigDecimal rhsValue = new BigDecimal(rhs);
        return lhsValue.compareTo(rhsValue);
    }

    public static String formatYyyyMmdd(Calendar cal) {
        // Android's DateFormat.format returns a CharSequence, which is cast here to String.
        return (String) DateFormat.format("yyyyMMdd", cal);
    }

    /**
     * Parses both yyyyMMdd strings in the default time zone. It divides the millisecond gap by one
     * day and rounds, so a 23- or 25-hour daylight-saving day still counts as one. The absolute
     * value makes the argument order irrelevant. Unparseable text makes parse return null, which
     * throws NullPointerException.
     */
    public static int daysBetween(String d1, String d2) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return (int) Math
                .abs(Math.round((
                        dateFormat.parse(d1, new ParsePosition(0))
                                .getTime() - dateFormat.parse(d2,
                                new ParsePosition(0)).getTime()) / (1000.0 * 60 * 60 * 24)));
    }

    public static final int monthsBetween(String d1, String d2) {
        // Counts month boundaries and ignores days: the 31st of month 01 to the 1st of month 02 of
        // the same year gives 1. The result is negative when d2 is earlier than d1, and both
        // strings need at least six characters.
        return parseIntSafe(d2.substring(0, 4)) * 12
                + parseIntSafe(d2.substring(4, 6))
                - parseIntSafe(d1.substring(0, 4)) * 12
                - parseIntSafe(d1.substring(4, 6));
    }

    // int date
    public static int dayOfWeekOf(int date) {
        // Splits the int arithmetically: year is date/10000, month is the middle two digits and
        // day the last two. The lenient Calendar rolls out-of-range parts over. Only DAY_OF_WEEK
        // is read, and it runs from SUNDAY (1) to SATURDAY (7).
        int year = date / 10000;
        int month = (date % 10000) / 100;
        int day = (date % 100);
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    // int date
    public static String shiftDate(int date, int shiftCount) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        int year = date / 10000;
        int month = (date % 10000) / 100;
        int day = (date % 100);
        c.set(year, month - 1, day);
        // Calendar clamps the day to the target month's length, so the 31st shifted by +1 month
        // into a 30-day month lands on the 30th. A negative shiftCount moves back.
        c.add(Calendar.MONTH, shiftCount);
        return f.format(c.getTime());
    }

    public static String todayYyyyMmdd() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        return f.format(c.getTime());
    }

    public static Bitmap decodeBitmap(final byte[] data) {
        // An empty array returns null, while a null array throws NullPointerException.
        // decodeByteArray itself returns null when the bytes are not an image.
        if (data.length != 0) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            return BitmapFactory.decodeByteArray(data, 0,
                    data.length, options);
        }
        return null;
    }

    /**
     * @param reqWidth:        The requested width of the resulting bitmap
     * @param reqHeight:       The requested height of the resulting bitmap
     * @param resourceFileUri: path of the image file to decode
     */
    public static Bitmap decodeSampledBitmap(int reqWidth, int reqHeight, String resourceFileUri, Context ctx) {
        // Works in two passes. The first reads only the bounds; the second decodes with a sample
        // size equal to the larger rounded-up ratio. For a 4000x3000 image and a 1080x1920
        // request, the height ratio is ceil(3000/1920) = 2 and the width ratio is ceil(4000/1080)
        // = 4, so the sample size is 4. RGB_565 uses two bytes per pixel and has no alpha. A
        // missing file returns null.
        Bitmap result = null;
        InputStream uriStream = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            uriStream = new FileInputStream(resourceFileUri);
            BitmapFactory.decodeStream(uriStream, null, options);

            // Calculate inSampleSize
            int sampleSize = 1;
            if (options.outHeight > reqHeight || options.outWidth > reqWidth) {

                // Calculate ratios of height and width to requested height and
                // width
                final int heightRatio = (int) Math.ceil((double) options.outHeight
                        / (double) reqHeight);
                final int widthRatio = (int) Math.ceil((double) options.outWidth
                        / (double) reqWidth);

                // Choose the largest ratio so that both dimensions of the
                // final image fit within the requested width and height.
                sampleSize = Math.max(heightRatio, widthRatio);
            }
            // Decode bitmap with inSampleSize set
            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inPurgeable = true;
            decodeOptions.inInputShareable = true;
            result = BitmapFactory.decodeStream(new FileInputStream(resourceFileUri), null, decodeOptions);

        } catch (FileNotFoundException e) {
        }
        return result;
    }

    /**
     * Asks for the display size times the multiplier, so a 1080x1920 display with times 2 gives a
     * 2160x3840 bound. ctx must be an AppCompatActivity, or the cast throws ClassCastException.
     */
    public static Bitmap decodeScreenBitmap(String resourceFileUri, Context ctx, int times) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((AppCompatActivity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return decodeSampledBitmap(width * times, height * times, resourceFileUri, ctx);
    }

    /**
     * Same int splitting as shiftDate, but it adds days, so month and year boundaries roll over:
     * yyyy1231 plus one day gives the following year's 0101.
     */
    public static String shiftDays(int date, int shiftCount) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        int year = date / 10000;
        int month = (date % 10000) / 100;
        int day = (date % 100);
        c.set(year, month - 1, day);
        c.add(Calendar.DAY_OF_YEAR, shiftCount);
        return f.format(c.getTime());
    }

    public static String shiftDaysFromString(String date, int shiftCount) {
        // The text must be yyyyMMdd digits. Anything parseIntSafe rejects becomes date 0.
        return shiftDays(parseIntSafe(date), shiftCount);
    }

    /**
     * The height comes before the width in the parameters. Each axis is scaled independently, so
     * the aspect ratio can change: 200x100 to 100x100 scales the width by 0.5 and the height by
     * 1.0. filter false means no smoothing when resampling.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // Matrix object- create and pass in your new scaled dimensions
        Matrix matrix = new Matrix();
        // Resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);
        // Recreate the bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Reads to end-of-stream in 512-byte chunks and closes the input stream, so callers must not
     * reuse it afterwards.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        final int bufLen = 512;
        byte[] buf = new byte[bufLen];
        int readLen;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        while ((readLen = inputStream.read(buf, 0, bufLen)) != -1) {
            outputStream.write(buf, 0, readLen);
        }

        byte[] b = outputStream.toByteArray();
        inputStream.close();
        outputStream.close();
        return b;
    }

    /**
     * Returns null when the asset is missing or cannot be read, or when it is empty (through
     * decodeBitmap).
     */
    public static Bitmap loadAssetBitmap(Context ctx, String path) {
        byte[] data;
        try {
            InputStream inputStream = ctx.getAssets().open(path);
            data = readAllBytes(inputStream);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return decodeBitmap(data);
    }

    /**
     * Gives the week that contains dateInt. i is the Sunday-first index of its weekday (Sunday 0
     * .. Saturday 6), and FIRST_DAY_OF_WEEK_KEY is the start day's offset from Sunday (default 0).
     * The start is date - i + offset and the end is six days later. If the offset is larger than
     * i, the start lands after the date, so the range moves back a week. Example: a Monday (i = 1)
     * with offset 2 starts a day later, so the result runs from the previous Tuesday to this
     * Monday.
     */
    public static DateRange getWeekRange(int dateInt, Context ctx) {
        int[] dayIds = new int[]{Calendar.SUNDAY, Calendar.MONDAY,
                Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY};
        int dayOfWeek = dayOfWeekOf(dateInt);
        int i = 0;
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        int startDayOfWeek = sharedPrefs
                .getInt("FIRST_DAY_OF_WEEK_KEY", 0);
        while (i < dayIds.length && dayOfWeek != dayIds[i]) {
            ++i;
        }
        String startDate = shiftDays(dateInt, -i + startDayOfWeek);
        String endDate = shiftDays(dateInt, 6 - i + startDayOfWeek);
        int startDateInt = parseIntSafe(startDate);
        // yyyyMMdd ints compare in date order, so a plain int comparison is enough here.
        if (dateInt < startDateInt) {
            startDate = shiftDays(startDateInt, -7);
            endDate = shiftDays(startDateInt, -1);
        }

        return new DateRange(startDate, endDate);
    }

    public static DateRange getMonthRange(int dateInt, Context ctx,
                                          int startDayOfMonth) {
        String startDate;
        // Puts startDayOfMonth into dateInt's month. If the date comes before that day, the start
        // moves back one month. The end is the next start minus one day. Example: start day 25 and
        // date yyyy0310 give start yyyy0225, next start yyyy0325 and end yyyy0324.
        int startDateInt = (dateInt / 100) * 100 + startDayOfMonth;
        if (dateInt < startDateInt) {
            startDateInt = parseIntSafe(MoneyUtils.shiftDate(
                    startDateInt, -1));
        }
        int nextMonthInt = parseIntSafe(MoneyUtils.shiftDate(
                startDateInt, 1));
        String endDate = MoneyUtils.shiftDays(nextMonthInt, -1);
        startDate = startDateInt + "";

        return new DateRange(startDate, endDate);
    }

    public static DateRange getMonthRangeByStartDay(int dateInt, Context ctx) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        // A default start day of 1 yields plain calendar months.
        int startDayOfMonth = sharedPrefs
                .getInt("START_DAY_OF_MONTH_KEY", 1);
        return getMonthRange(dateInt, ctx, startDayOfMonth);
    }

    public static String getCurrencyCode(final SQLiteDatabase db) {
        // Calls RecordSyncDb.initDefaultCurrency only while the static code is still null, then
        // returns the static field.
        if (currencyCode == null) {
            RecordSyncDb.initDefaultCurrency(db);
        }
        return currencyCode;
    }

    public static String getCurrencySymbolFromDb(final SQLiteDatabase db) {
        return currencySymbol(getCurrencyCode(db));
    }

    public static String getCurrencySymbolSpaced(final SQLiteDatabase db) {
        return getCurrencySymbolFromDb(db) + " ";
    }

    /**
     * Calls loadServerUrl, builds a converter query on DatabaseManager.apiBaseUrl and runs it
     * synchronously on the calling thread, so it must not run on Android's main thread. The
     * response is scanned line by line. Lines containing "result" are split on angle brackets, and
     * the first space-separated token of the first piece containing toCurrency is returned: a
     * piece "0.92 EUR" gives "0.92". A non-200 status, no match or an I/O error gives "0".
     */
    public static String fetchExchangeRate(String fromCurrency, String toCurrency) {
        String res = "0";
        try {
            DatabaseManager.getInstance().loadServerUrl();
            String url = DatabaseManager.apiBaseUrl + "/finance/converter?a=1&from="
                    + fromCurrency + "&to=" + toCurrency;
            HttpGet httpGet = new HttpGet(url);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.d("getCurrencyConvertRate",
                    "network status code = " + String.valueOf(statusCode));
            String line;
            if (statusCode == 200) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                line = reader.readLine();
                while (line != null) {
                    if (line.contains("result")) { // class:result
                        String[] parists = line.split("<|>");
                        for (int i = 0; i < parists.length; i++) {
                            if (parists[i].contains(toCurrency)) {
                                return parists[i].split(" ")[0];
                            }
                        }
                    }
                    line = reader.readLine();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    // partition step of the quick sort by date
    public static int partition(List<Record> records, int start, int j) {
        Record specified = records.get(start);
        int i = start;
        while (i < j) {
            while (parseIntSafe(records.get(i).getDate()) <= parseIntSafe(specified
                    .getDate())
                    && i < j)
                i++;
            // This loop needs no bound: records[start] is the pivot and never exceeds itself, so j
            // stops at start at the latest.
            while (parseIntSafe(records.get(j).getDate()) > parseIntSafe(specified
                    .getDate()))
                j--;
            if (i < j) {
                Record temp = records.get(i);
                records.set(i, records.get(j));
                records.set(j, temp);
            }
        }
        // The pivot swaps into slot j, its final sorted position.
        records.set(start, records.get(j));
        records.set(j, specified);
        return j;
    }

    // iterative quick sort using an explicit stack of ranges
    public static void quickSort(List<Record> records, int start, int end) {
        Stack<Integer> stack2 = new Stack<Integer>();
        stack2.push(start);
        stack2.push(end);
        while (!stack2.empty()) {
            int j = stack2.pop();
            int i = stack2.pop();
            if (j > i) {
                int m = partition(records, i, j);
                if ((m - i) > (j - m)) {
                    stack2.push(i);
                    stack2.push(m - 1);
                }
                stack2.push(m + 1);
                stack2.push(j);
                if ((j - m) >= (m - i)) {
                    stack2.push(i);
                    stack2.push(m - 1);
                }
            }
        }
    }

    public static int countLines(String filepath) throws IOException {
        // The stream opened here is closed by countLinesInStream through its buffered wrapper.
        return countLinesInStream(new FileInputStream(filepath));
    }

    /**
     * Counts '\n' bytes in 1 KB reads and closes the stream in finally. Data with no newline at
     * all counts as one line: "abc" gives 1, "a\nb\n" gives 2 and an empty stream gives 0.
     */
    private static int countLinesInStream(InputStream inputStream) throws IOException {
        InputStream is = new BufferedInputStream(inputStream);
        try {
            byte[] c = new byte[1024];
            int count = 0;
            boolean empty = true;
            int readChars = 0;
            while ((readChars = is.read(c)) != -1) {
                for (int i = 0; i < readChars; ++i) {
                    empty = false;
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
            }
            if (count == 0 && !empty) {
                ++count;// last line might not contain '\n', e.g.,
                // "abc" counted as one
            }
            return count;
        } finally {
            is.close();
        }
    }

    /**
     * Overwrites the file with the stream's bytes in 1 KB chunks, then closes both streams. An
     * IOException is printed to standard output and the method returns normally.
     */
    public static void copyStreamToFile(File file, InputStream in) {
        try {
            OutputStream out = new FileOutputStream(file);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            System.out.println("New file created!");
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    public static boolean isDebuggable(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        boolean debuggable = false;
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(
                    ctx.getPackageName(), 0);
            // True when the app's ApplicationInfo has FLAG_DEBUGGABLE set. It stays false if the
            // package lookup fails.
            debuggable = (0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            /* debuggable variable will remain false */
        }
        return debuggable;
    }

    /** The server setting (SERVER_URL_KEY), or the service's own address when none is set. */
    public static String serverUrl(Context ctx, String fallback) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("SERVER_URL_KEY", fallback);
    }

    /**
     * Read-increment-write on the default preferences. apply updates memory at once and writes to
     * disk asynchronously.
     */
    public static void incrementLaunchCount(Context ctx) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int count = sharedPrefs.getInt("LAUNCH_COUNT_KEY", 0);
        sharedPrefs.edit().putInt("LAUNCH_COUNT_KEY", count + 1).apply();
    }

    /**
     * Takes the ACTION_BAR_COLOR preference, falling back to the actionbar_background resource
     * color. Any exception, such as the activity having no support action bar, is swallowed and
     * the bar is left unchanged.
     */
    public static void applyActionBarColor(AppCompatActivity ctx) {
        try {
            ActionBar actionBar = ctx.getSupportActionBar();
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(ctx);
            int defaultColor = ctx.getResources().getColor(
                    R.color.actionbar_background);
            int actionBarColor = prefs.getInt("ACTION_BAR_COLOR", defaultColor);
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
        } catch (Exception e) {
        }
    }

    // lists the category icons in the assets once and caches their paths
    public synchronized static String[] getCategoryIconPaths(Context ctx) {
        if (cachedIconPaths == null) {
            try {
                Calendar ca1 = Calendar.getInstance();
                ca1.getTimeInMillis();
                cachedIconPaths = ctx.getAssets().list("category_icon");
                ca1.getTimeInMillis();
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (int i = 0, size = cachedIconPaths.length; i < size; ++i) {
                cachedIconPaths[i] = "category_icon/" + cachedIconPaths[i];
            }
        }
        return cachedIconPaths;
    }

    /**
     * When there is no active connected network, it shows a long toast and returns false, so
     * calling it has a visible side effect.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean networkIsConnected = true;
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            networkIsConnected = networkInfo.isConnected();
        } else {
            Toaster.showToastLong(
                    R.string.mainView_toast_check_network_status, context);
            networkIsConnected = false;
        }
        return networkIsConnected;
    }

    /**
     * Locks the activity to the orientation it currently shows. In landscape, rotation 0 or 90
     * gives landscape and other rotations give reverse landscape. In portrait, rotation 0 or 270
     * gives portrait and others give reverse portrait. Any other configuration value keeps the
     * landscape default.
     */
    public static void lockScreenOrientation(Activity activity) {
        final WindowManager windowManager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int tempOrientation = activity.getResources().getConfiguration().orientation;
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        switch (tempOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0
                        || rotation == Surface.ROTATION_90)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0
                        || rotation == Surface.ROTATION_270)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
        }
        activity.setRequestedOrientation(orientation);
    }

    /**
     * Returns a token, not a name: the one saved in preferences, or, when none is saved, one
     * fetched for the email and then saved with it. context must be an Activity for the cast.
     */
    public static String getOrCreateDefaultName(Context context, String email) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Get saved values
        String oauthToken = GoogleAccountPrefs.getGoogleToken(prefs);
        if (oauthToken == null) {
            oauthToken = GoogleAuthTask.fetchToken((Activity) context, email);
            GoogleAccountPrefs.saveGoogleAccount(prefs, email, oauthToken);
        }
        return oauthToken;
    }

    /**
     * Reads the whole file as text in the platform default charset. Line endings become "\n", and
     * the last line gets one too, so "a\r\nb" gives "a\nb\n".
     */
    public static String readFileToString(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        InputStreamReader in = new InputStreamReader(fis);
        String str = readReaderToString(in);
        fis.close();
        return str;
    }

    /**
     * Closes the reader it is given once everything is read.
     */
    public static String readReaderToString(InputStreamReader in) throws IOException {
        BufferedReader br = new BufferedReader(in);
        StringBuilder sb = new StringBuilder();
        String line = br.readLine();
        while (line != null) {
            sb.append(line).append("\n");
            line = br.readLine();
        }
        br.close();
        return sb.toString();
    }

    /**
     * The message lists each given card's name on its own line between two fixed texts. The title
     * is the account_delete text, a hyphen and the account name. The positive button runs delete
     * and the negative button runs cancel.
     */
    public static void showDeleteAccountDialog(Context ctx, Card[] invalidAccounts, String accountName,
                                               DialogInterface.OnClickListener delete,
                                               DialogInterface.OnClickListener cancel) {
        StringBuilder invalidAccountList = new StringBuilder();
        invalidAccountList.append("刪除此帳戶會造成以下載具匯入失敗：\n");
        for (Card c : invalidAccounts) {
            invalidAccountList.append(c.cardName);
            invalidAccountList.append("\n");
        }
        invalidAccountList.append("建議修改載具帳戶後再刪除，是否確定刪除？");

        new AlertDialog.Builder(ctx).setTitle(ctx.getResources()
                .getText(R.string.account_delete) + "-" + accountName).
                setMessage(invalidAccountList.toString()).
                setPositiveButton("確定", delete).
                setNegativeButton("修改載具帳戶", cancel).show();
    }
}
