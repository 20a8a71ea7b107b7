/*
 * Keeps a link id and its expiry string while the expiry is edited. Picking a date replaces only
 * the date part and keeps the time. getCalendar turns the current value into a start point for a
 * date picker.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The expiry of one share link while it is edited: "yyyy-MM-dd HH:mm:ss", or "N/A" when the link
 * never expires.
 */
public class ShareLinkInfo {

    private final String linkId;
    private String expired;

    public ShareLinkInfo(String linkId, String expired) {
        this.linkId = linkId;
        this.expired = expired;
    }

    public String getLinkId() {
        return linkId;
    }

    /**
     * The time part, kept when a new date is picked; midnight when there is none.
     */
    public String getTime() {
        int space = expired.indexOf(' ');
        // "N/A" has no space, so it falls back to "00:00:00".
        return space < 0 ? "00:00:00" : expired.substring(space + 1);
    }

    /**
     * The expiry date, or today when the link never expires.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        try {
            // Parsing reads only the leading date and ignores the time that follows. "N/A" fails
            // to parse, so the calendar keeps the current time.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expired));
        } catch (ParseException e) {
            // "N/A" keeps today
        }
        return calendar;
    }

    public void setExpiredDate(Date date) {
        // getTime is read before the field is replaced. A link at 08:30:00 given a new date keeps
        // 08:30:00, and a "N/A" link gets "00:00:00".
        expired = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + " " + getTime();
    }

    public void setExpiredDate(String expired) {
        this.expired = expired;
    }

    public String getDisplayText() {
        return expired;
    }
}
