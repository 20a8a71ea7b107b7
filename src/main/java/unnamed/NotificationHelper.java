package unnamed;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.jaldavel.android.R;

/**
 * Starts the notification builders of the push services, with the app's small notification icon.
 */
public class NotificationHelper {

    public static NotificationCompat.Builder createBuilder(Context context) {
        return new NotificationCompat.Builder(context).setSmallIcon(R.drawable.widget_icon_48x48);
    }
}
