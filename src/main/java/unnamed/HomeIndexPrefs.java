/*
 * Reads and writes one int under PREF_HOME_INDEX in the default shared preferences; reads return 0
 * until a value is saved, and saves are applied asynchronously.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public class HomeIndexPrefs {

    public static int getHomeIndex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("PREF_HOME_INDEX", 0);
    }

    public static void setHomeIndex(Context context, int index) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("PREF_HOME_INDEX", index).apply();
    }
}
