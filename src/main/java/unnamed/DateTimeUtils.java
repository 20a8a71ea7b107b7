/*
 * Parses two timestamps in the yyyy-MM-dd HH:mm:ss pattern, under the default locale, and reports
 * whether the first is strictly later than the second.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

	  public static boolean isAfter(String datetime, String compareTo)
	            throws ParseException {
	        boolean result = true;

	        // A null compareTo skips parsing and returns true; a parse failure is printed and
	        // rethrown.
	        if (compareTo != null) {
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	            try {
	                Date dt = sdf.parse(datetime);
	                Date dc = sdf.parse(compareTo);
	                result = dt.after(dc);
	            } catch (ParseException e) {
	                e.printStackTrace();
	                throw e;
	            }
	        }

	        return result;
	    }
}
