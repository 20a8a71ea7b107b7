/*
 * Keeps one time string per account in the default shared preferences. get reads it back and save
 * overwrites it with the moment of the call.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * When the comments of one shared account (or, with no account, of the user's own records) were
 * last fetched, in UTC "yyyy-MM-dd HH:mm:ss"; the next fetch asks only for what changed since.
 */
public class PaymentPrefs {

    private static String key(String paymentUserEmail, String paymentHashKey) {
        // The e-mail and hash key are joined with underscores after a fixed prefix, so each pair
        // has its own entry. A null part becomes the text "null".
        return "COMMENT_TIME_" + paymentUserEmail + "_" + paymentHashKey;
    }

    /**
     * "" before the first fetch.
     */
    public static String get(Context context, String paymentUserEmail, String paymentHashKey) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key(paymentUserEmail, paymentHashKey), "");
    }

    public static void save(Context context, String paymentUserEmail, String paymentHashKey) {
        // Locale.US keeps the digits ASCII, and the UTC zone makes the stored time independent of
        // the device's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key(paymentUserEmail, paymentHashKey), format.format(new Date())).apply();
    }
}
