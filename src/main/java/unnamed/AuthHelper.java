/*
 * Decides whether a sign-in token is accepted, checking a local cache first and then
 * verifyGoogleAccount. Tokens are cached as SHA-256 digests used as boolean keys in the default
 * SharedPreferences. markAuthorized stores a key and isAuthorized looks it up, so a token marked
 * once is later accepted without the external check.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONObject;

public class AuthHelper {

    /**
     * Validate user sign-in.
     * @param context
     * @param token the token given by Google OAuth.
     * @param email the email client want to sign in as.
     * @return true if the token is valid and which is signed in as the email passed by client.
     */
    public static boolean verifyGoogleAccount(Context context, String token, String email) {
        // The stand-in sign-in that issued the token checks it, in place of Google's tokeninfo.
        return GoogleSignInStandIn.isTokenOf(token, email);
    }

    /**
     * Hashes the string's bytes in the platform default charset and turns the raw 32-byte digest
     * into a String with that same charset. In this class that text serves only as a preferences
     * key. Returns null if the algorithm is unavailable.
     */
    public static String sha256(final String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data.getBytes());
            return new String(md.digest());
        }
        catch(Exception e ) {}
        return null;
    }

    /**
     * Returns true for a token whose digest was stored by markAuthorized, or else for a token
     * verifyGoogleAccount accepts for email. A null token is always refused.
     */
    public static boolean isAuthorized(Context context, String token, String email) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (token != null) {
            String hashedToken = new String(sha256(token));

            if (hashedToken != null && prefs.getBoolean(hashedToken, false)) {
                return true;
            } else if (verifyGoogleAccount(context, token, email)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Records the token's digest as an authorized key; commit writes it synchronously.
     */
    public static void markAuthorized (Context context, String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String hashedToken = new String(sha256(token));

        if (hashedToken != null) {
            prefs.edit()
                    .putBoolean(hashedToken, true)
                    .commit();
        }
    }
}
