/*
 * Every helper goes through channel(), which registers the app's channel on API 26 and later and
 * returns its fixed id. createBuilder starts a compat builder on that channel. onChannel moves a
 * notification that was built without a channel onto it.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jaldavel.android.R;

/**
 * Starts the notification builders of the push services, with the app's small notification icon,
 * on the app's notification channel (from Android O a notification shows only on a channel).
 */
public class NotificationHelper {

    public static NotificationCompat.Builder createBuilder(Context context) {
        // The small icon is set here, so every builder from this helper has one before build is
        // called.
        return new NotificationCompat.Builder(context, channel(context)).setSmallIcon(R.drawable.widget_icon_48x48);
    }

    /** The notification as built by a builder that has no channel, put on the app's channel. */
    public static Notification onChannel(Context context, Notification notification) {
        // Below API 26 there are no channels, so the notification is returned unchanged. From 26
        // on, recoverBuilder rebuilds it with the channel id added, which yields a new
        // Notification object.
        if (Build.VERSION.SDK_INT < 26) return notification;
        return Notification.Builder.recoverBuilder(context, notification).setChannelId(channel(context)).build();
    }

    /** The app's notification channel, created when missing; its id. */
    public static String channel(Context context) {
        // The channel is registered on every call, not only the first. Its user-visible name is
        // the app name and its importance is the default.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("notices", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The same id is returned on every API level; the compat builder ignores it where channels
        // do not exist.
        return "notices";
    }
}
