/*
 * Keeps the chosen Google account in shared preferences: the mail in plain text plus AES copies of
 * the mail and the token. A fresh key is made on each save and stored beside them. Readers decrypt
 * with that key.
 */
package unnamed;

import android.content.SharedPreferences;

public class GoogleAccountPrefs {
    /**
     * Removes all four keys with a separate commit each, so later reads return null.
     */
    public static void clearGoogleAccount(SharedPreferences pref) {
        pref.edit().remove("GOOGLE_RANDOM_KEY").commit();
        pref.edit().remove("GOOGLE_ACCCOUNT_KEY").commit();
        pref.edit().remove("GOOGLE_TOKEN_KEY").commit();
        pref.edit().remove("GOOGLE_MAIL_KEY").commit();
    }

    /**
     * A null pref stores nothing. The new key makes any earlier ciphertext unreadable, which is
     * why a null token removes the old token instead of keeping it.
     */
    public static void saveGoogleAccount(SharedPreferences pref, String mail, String token) {
        if (pref == null) {
            return;
        }
        String k = MoneyUtils.generateId();
        pref.edit().putString("GOOGLE_RANDOM_KEY", k).commit();
        pref.edit().putString("GOOGLE_ACCCOUNT_KEY", AesCipher.encrypt(mail, k)).commit();
        if (token != null) {
            pref.edit().putString("GOOGLE_TOKEN_KEY", AesCipher.encrypt(token, k)).commit();
        } else {
            pref.edit().remove("GOOGLE_TOKEN_KEY").commit();
        }
        pref.edit().putString("GOOGLE_MAIL_KEY", mail).commit();
    }

    /**
     * Needs all three values. Example: decrypted "a@x" equal to stored mail "a@x" returns "a@x";
     * any mismatch gives null.
     */
    public static String getGoogleMail(SharedPreferences pref) {
        if (pref == null) {
            return null;
        }
        String ga = pref.getString("GOOGLE_ACCCOUNT_KEY", null);
        String mail = pref.getString("GOOGLE_MAIL_KEY", null);
        String k = pref.getString("GOOGLE_RANDOM_KEY", null);
        String name = null;
        if (ga != null && mail != null && k != null) {
            name = AesCipher.decrypt(ga, k);
            if (!name.equals(mail)) {
                name = null;
            }
        }
        return name;
    }

    /**
     * The account ciphertext must also be present, though only the token is decrypted.
     */
    public static String getGoogleToken(SharedPreferences pref) {
        if (pref == null) {
            return null;
        }
        String ga = pref.getString("GOOGLE_ACCCOUNT_KEY", null);
        String tk = pref.getString("GOOGLE_TOKEN_KEY", null);
        String k = pref.getString("GOOGLE_RANDOM_KEY", null);
        String token = null;
        if (ga != null && tk != null && k != null) {
            token = AesCipher.decrypt(tk, k);
        }
        return token;
    }
}
