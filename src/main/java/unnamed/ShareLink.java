/*
 * Holds one link from the server's JSON. Only the expiry can change, either as a whole string or
 * as a picked date. The expiry is a single string, and the other getters cut it into the pieces
 * the UI and sorting need.
 */
package unnamed;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One share link as the link list shows it: id, title, the URL that opens it, its expiry
 * ("N/A" = never, else "yyyy-MM-dd HH:mm:ss") and whether others may change its records.
 */
public class ShareLink {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String id;
    private final String title;
    private final String url;
    private final boolean writable;
    private String expiry;

    ShareLink(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        url = json.optString("url");
        // A missing "expired_date" counts as never expiring. Missing text fields become "" through
        // optString.
        expiry = json.optString("expired_date", "N/A");
        writable = json.optBoolean("writable");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isWritable() {
        return writable;
    }

    public boolean neverExpires() {
        return "N/A".equals(expiry);
    }

    /** The expiry as a calendar; today when the link never expires. */
    public Calendar getExpiry() {
        Calendar calendar = Calendar.getInstance();
        if (!neverExpires()) {
            try {
                // If parsing fails, the calendar keeps the current time.
                calendar.setTime(new SimpleDateFormat(FORMAT, Locale.US).parse(expiry));
            } catch (ParseException e) {
                // An expiry the server wrote in another form starts the picker at today.
            }
        }
        return calendar;
    }

    /** Expires at the end of the given day. */
    public void setExpiry(Date date) {
        // The time part is always set to 23:59:59, whatever time the given Date holds.
        expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + " 23:59:59";
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    /** The time of day the link expires ("N/A" when never). */
    public String getExpiryText() {
        // When there is no space, indexOf gives -1, so substring(0) returns the whole string. For
        // "yyyy-MM-dd 08:30:00" it returns "08:30:00".
        return neverExpires() ? expiry : expiry.substring(expiry.indexOf(' ') + 1);
    }

    /** The expiry as the list shows it: the date, or "N/A". */
    public String getExpiryDate() {
        // It cuts at the first space, or keeps the whole string when there is none. For
        // "yyyy-MM-dd 08:30:00" it returns the date part.
        return neverExpires() ? expiry : expiry.substring(0, expiry.indexOf(' ') < 0 ? expiry.length() : expiry.indexOf(' '));
    }

    String getExpiryValue() {
        return expiry;
    }
}
