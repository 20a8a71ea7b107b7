// Stand-in for the Flurry-style analytics SDK the app reports sessions, pages and events to (its
// client is not in the tree and not served): only the members the app calls; it records and sends
// nothing.
package unnamed;

import android.content.Context;

public class AnalyticsHelper {

    public static void startSession(Context context, String apiKey) {
    }

    public static void logPage(String page) {
    }

    public static void logEvent(String event) {
    }

    public static void endSession(Context context) {
    }
}
