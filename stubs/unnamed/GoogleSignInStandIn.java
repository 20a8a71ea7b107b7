// Stand-in for Google sign-in's token service (GoogleAuthUtil.getToken and the tokeninfo check
// behind it), which needs Play services on the device: a plain sign-in whose access token is made
// from the chosen account name, and whose check accepts exactly that account's token.
package unnamed;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.common.ConnectionResult;

import java.io.IOException;

public class GoogleSignInStandIn {

    /** The token for accountName; scope is accepted as GoogleAuthUtil takes it. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("no account");
        }
        return "signin." + DigestUtils.sha256Hex(accountName);
    }

    /** Stands in for Play services' availability check: this sign-in needs no Play services. */
    public static int availability(Context context) {
        // Always SUCCESS, unlike Play services' check, which reports a missing or outdated
        // install.
        return ConnectionResult.SUCCESS;
    }

    /** True when token was given out for email (what tokeninfo's "email" answers). */
    public static boolean isTokenOf(String token, String email) {
        return email != null && token != null && token.equals("signin." + DigestUtils.sha256Hex(email));
    }
}
