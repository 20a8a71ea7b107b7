/*
 * Sorts both link lists of a ShareData after the user picks a key in a dialog, and stores the raw
 * link data in the "share_data" preferences. The comparator sorts by title ignoring case, or by
 * expiry string with links that never expire last.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jaldavel.android.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorting of the link lists and the last fetched link data kept in the app's preferences.
 */
public class ShareDataUtils {
    private static final String PREFS = "share_data";

    public interface SortListener {
        void onSorted();
    }

    /** Asks by title or by expiry date, sorts both lists in place, then tells the listener. */
    public static void showSortDialog(Activity activity, final ShareData data, final SortListener listener) {
        // Without data, no dialog is shown and the listener is never called.
        if (data == null) {
            return;
        }
        String[] items = {activity.getString(R.string.share_sort_title), activity.getString(R.string.share_sort_expiry)};
        new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is title and item 1 is expiry. Both lists use the same key, and the
                // listener runs after both are sorted.
                sort(data.getOwnedLinks(), which == 0);
                sort(data.getSharedLinks(), which == 0);
                listener.onSorted();
            }
        }).show();
    }

    /** By title, or by expiry with links that never expire last. */
    static void sort(List<ShareLink> links, final boolean byTitle) {
        Collections.sort(links, new Comparator<ShareLink>() {
            @Override
            public int compare(ShareLink a, ShareLink b) {
                if (byTitle) {
                    return a.getTitle().compareToIgnoreCase(b.getTitle());
                }
                // Boolean.compare(false, true) is negative, so an expiring link sorts before a
                // "N/A" one. Two "N/A" links compare as equal.
                if (a.neverExpires() || b.neverExpires()) {
                    return Boolean.compare(a.neverExpires(), b.neverExpires());
                }
                // Plain string comparison works because the fixed "yyyy-MM-dd HH:mm:ss" form puts
                // larger units first.
                return a.getExpiryValue().compareTo(b.getExpiryValue());
            }
        });
    }

    public static void cache(Context context, ShareData data) {
        // Saves the body as received, so the stored text does not reflect sorting or expiry edits.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("data", data.toJson()).apply();
    }
}
