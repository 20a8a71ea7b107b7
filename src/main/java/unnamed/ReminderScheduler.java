/*
 * Schedules one-shot alarms that broadcast to NotificationReceiver with a message extra. There are
 * three: a transaction reminder at the next midnight, a daily reminder at a stored HHMM time, and
 * an auto-sync one minute ahead. Each intent gets a category made of a letter and the current date
 * without zero padding. Every PendingIntent uses request code 1 with FLAG_UPDATE_CURRENT, so
 * alarms are told apart by these categories. Each alarm fires once and must be scheduled again to
 * repeat.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.jaldavel.android.NotificationReceiver;
import com.jaldavel.android.R;

import java.util.Calendar;

public class ReminderScheduler {

    /**
     * Keys into the default shared preferences. AutoSyncHelper reads and writes autoSyncKey too.
     */
    public static String dailyReminderTimeKey = "DAILY_REMINDER_TIME_KEY";
    public static String autoSyncKey = "AUTO_SYNC_KEY";
    public static String autoSyncFirstKey = "AUTO_SYNC_FIRST_KEY";

    public static void scheduleAll(Context context) {
        scheduleTransactionReminder(context);
        scheduleDailyReminder(context);
    }

    /**
     * Needs auto-sync switched on (default off) and "pref_show_sync_notification" not turned off
     * (default on).
     */
    public static void scheduleAutoSyncIfEnabled(Context context) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (pref.getBoolean(autoSyncKey, false)
                && pref.getBoolean("pref_show_sync_notification", true)) {
            scheduleAutoSync(context);
        }
    }

    /**
     * The alarm fires one minute after the current time.
     */
    public static void scheduleAutoSync(Context context) {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, 1);

        Intent intent = buildSyncIntent(context);
        setAlarm(context, intent, next.getTimeInMillis());
    }

    /**
     * Cancels only an alarm whose intent has the same category, which means one built on the same
     * calendar day.
     */
    public static void cancelAutoSync(Context context) {
        cancelAlarm(context, buildSyncIntent(context));
    }

    /**
     * The month is 0-based in Calendar, hence the +1. Neither month nor day is zero-padded, so
     * month 3 day 5 gives the year followed by "35".
     */
    private static Intent buildSyncIntent(Context context) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        Calendar c = Calendar.getInstance();
        String category = "S" + String.valueOf(c.get(Calendar.YEAR))
                + String.valueOf(c.get(Calendar.MONTH) + 1)
                + String.valueOf(c.get(Calendar.DATE));
        intent.addCategory(category);
        intent.putExtra("msg", context.getResources()
                .getString(R.string.alarm_auto_sync).toString());
        return intent;
    }

    public static void scheduleDailyReminder(Context context) {
        Calendar next = Calendar.getInstance();

        // The time is HHMM as DailyReminderPrefs saves it; without one, the default preference
        // (default "2000", 20:00). Text shorter than four characters schedules nothing.
        String txt = context.getSharedPreferences("PREF_DAILY_REMINDER", Context.MODE_PRIVATE)
                .getString("PREF_DAILY_REMINDER_TIME", PreferenceManager.getDefaultSharedPreferences(context)
                .getString(dailyReminderTimeKey, "2000"));
        // Example: "2000" → h 20, m 0. Text such as "20a0" still goes through parseIntSafe.
        if (txt.length() < 4) {
            return;
        }
        int h = MoneyUtils.parseIntSafe(txt.substring(0, 2));
        int m = MoneyUtils.parseIntSafe(txt.substring(2, 4));

        int now = next.get(Calendar.HOUR_OF_DAY) * 100
                + next.get(Calendar.MINUTE);
        int plan = h * 100 + m;
        // At 21:15, now 2115 ≥ plan 2000, so the alarm moves to tomorrow at 20:00. At 19:00 it
        // fires today. An exact match also moves to tomorrow.
        if (now >= plan) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        next.set(Calendar.HOUR_OF_DAY, h);
        next.set(Calendar.MINUTE, m);
        next.set(Calendar.SECOND, 0);

        Intent intent = new Intent(context, NotificationReceiver.class);
        Calendar c = Calendar.getInstance();
        // The "R" prefix keeps this intent apart from the "D" and "S" ones used for transaction
        // and sync alarms.
        String category = "R" + String.valueOf(c.get(Calendar.YEAR))
                + String.valueOf(c.get(Calendar.MONTH) + 1)
                + String.valueOf(c.get(Calendar.DATE));
        intent.addCategory(category);
        intent.putExtra("msg", context.getResources()
                .getString(R.string.alarm_daily_reminder).toString());
        setAlarm(context, intent, next.getTimeInMillis());

    }

    /**
     * Fires at 00:00:00 tomorrow, local time.
     */
    public static void scheduleTransactionReminder(Context context) {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);// tomorrow:
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);

        Intent intent = new Intent(context, NotificationReceiver.class);
        Calendar c = Calendar.getInstance();
        // The "D" prefix keeps this alarm apart from the "S" auto-sync alarm built on the same day.
        String category = "D" + String.valueOf(c.get(Calendar.YEAR))
                + String.valueOf(c.get(Calendar.MONTH) + 1)
                + String.valueOf(c.get(Calendar.DATE));
        intent.addCategory(category);
        intent.putExtra("msg", context.getResources()
                .getString(R.string.alarm_transaction_reminder).toString());
        setAlarm(context, intent, next.getTimeInMillis());
    }

    /**
     * A later call with an equal intent replaces the pending alarm instead of adding another,
     * because of request code 1 and FLAG_UPDATE_CURRENT.
     */
    private static void setAlarm(Context context, Intent intent, long timeMillis) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android M, setExactAndAllowWhileIdle fires at the set time even in Doze; older
        // versions use set, which the system may defer. Both are one-shot and must be scheduled
        // again. From Android S, exact alarms need a permission the user grants; without it the
        // alarm is set inexact, since the exact call would throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // more accurate
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    timeMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis,
                    pendingIntent);
        }
    }

    /**
     * Builds the PendingIntent the same way setAlarm does, because the alarm manager matches on
     * the request code and an equal intent.
     */
    private static void cancelAlarm(Context context, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
