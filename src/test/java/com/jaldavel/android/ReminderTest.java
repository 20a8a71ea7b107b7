/*
 * Exercises the daily and midnight reminders from both ends. Settings dialogs or ReminderScheduler
 * calls schedule alarms in Robolectric's alarm manager, and the tests find an alarm by the message
 * string in its intent. Each test fires that alarm, then waits for the notices it posts or the
 * backup upload it starts. The cached DailyReminderPrefs instance is cleared before each test, and
 * settings screens come from SettingsTest's helpers.
 */
package com.jaldavel.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.jaldavel.google.GoogleDriveUploadService;
import com.jaldavel.home.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import unnamed.AppState;
import unnamed.DailyReminderPrefs;
import unnamed.DatabaseManager;
import unnamed.MoneyUtils;
import unnamed.Record;
import unnamed.ReminderScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily reminder set in settings, its choices, its alarm and the notices the receiver posts. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetCachedReminderSettings() throws Exception {
        // Clears the static field named instance by reflection, so an object built in an earlier
        // test is not reused; if the field is renamed, getDeclaredField throws
        // NoSuchFieldException.
        Field instance = DailyReminderPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The scheduled alarm whose message is this string resource. */
    private ShadowAlarmManager.ScheduledAlarm alarm(int message) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Matches on the msg extra of the alarm's PendingIntent, so alarms with the same
            // message can't be told apart and the first one listed wins.
            if (app.getString(message).equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("msg"))) return alarm;
        }
        // Throwing rather than returning null lets a bare call assert that the alarm exists.
        throw new AssertionError("no alarm " + app.getString(message));
    }

    /** Fires the alarm and waits for the receiver's worker thread to post what it posts. */
    private List<Notification> fire(ShadowAlarmManager.ScheduledAlarm alarm, int expected) throws Exception {
        alarms().fireAlarm(alarm);
        // When notices are expected, it polls up to 100 rounds of 50 ms, about five seconds, and
        // stops once enough are posted. When none are expected, it always waits the full 20
        // rounds, about a second, so a late notice would still be seen.
        for (int i = 0; i < (expected > 0 ? 100 : 20); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (notifications().size() >= expected && expected > 0) break;
            Thread.sleep(50);
        }
        return notifications().getAllNotifications();
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into the string "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void setReminder(SettingsActivity settings, int option) {
        SettingsTest.click(settings, "DAILY_REMINDER_KEY");
        // The option is an index into the reminder choices: 1 is Every day and 2 is Off, as the
        // fresh-install test shows.
        SettingsTest.pick((AlertDialog) ShadowDialog.getLatestDialog(), option);
    }

    @Test
    public void reminderTimeSetInSettingsSchedulesTheAlarmAndTheReceiverPostsTheNotice() throws Exception {
        SettingsActivity settings = SettingsTest.openSettings();
        setReminder(settings, 1);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Choosing Every day opens a time picker, and 7:45 is confirmed with its positive button.
        time.updateTime(7, 45);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();

        ShadowAlarmManager.ScheduledAlarm daily = alarm(R.string.alarm_daily_reminder);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        // The alarm must be the next 07:45 from now, so it lies more than zero and at most one day
        // ahead.
        long ahead = daily.triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 24 * 3600 * 1000L);

        List<Notification> posted = fire(daily, 1);
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.daily_reminder_msg), text(posted.get(0)));
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aFreshInstallRemindsIfNothingIsRecordedAndOffIsTheLastOfThreeChoices() throws Exception {
        // Settings are opened from a real records home, so they show what a fresh install stores.
        SettingsActivity settings = SettingsTest.openSettings(RecordHomeTest.openHome());
        assertEquals("20:00 If nothing is recorded today",
                settings.getPreferenceManager().findPreference("DAILY_REMINDER_KEY").getSummary().toString());
        SettingsTest.click(settings, "DAILY_REMINDER_KEY");
        android.widget.ListAdapter choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertEquals(3, choices.getCount());
        assertEquals("Every day", choices.getItem(1));
        assertEquals("Off", choices.getItem(2));
    }

    @Test
    public void aReminderTurnedOffPostsNothing() throws Exception {
        SettingsActivity settings = SettingsTest.openSettings();
        setReminder(settings, 2);
        assertFalse(((android.preference.CheckBoxPreference) settings.getPreferenceManager().findPreference("DAILY_REMINDER_KEY")).isChecked());
        // Scheduling still happens with the reminder off, and alarm() finds the alarm, so the off
        // setting shows as the receiver posting nothing rather than as a missing alarm.
        ReminderScheduler.scheduleDailyReminder(app);
        assertTrue(fire(alarm(R.string.alarm_daily_reminder), 0).isEmpty());
    }

    @Test
    public void midnightAlarmNoticesTodaysRecordsAndPayDaysAndBacksUp() throws Exception {
        String today = MoneyUtils.todayYyyyMmdd();
        DatabaseManager manager = DatabaseManager.getInstance();
        Record lunch = new Record();
        lunch.setAmount("120");
        lunch.setAmountToMain("120");
        lunch.setCurrencyCode("USD");
        lunch.setCategoryName("Food");
        lunch.setSubcategoryName("Lunch");
        // Payments are taken by position: the record uses the first one, and the pay day goes on
        // the second.
        lunch.setOutPaymentName(manager.getAllPayments().getName(0));
        lunch.setDate(today);
        lunch.setType(20);
        manager.saveRecord(lunch);
        String card = manager.getAllPayments().getName(1);
        // The last two digits of yyyymmdd are the day of the month, so a value ending in 07 gives
        // 7 and the card's pay day becomes today.
        manager.getDatabase().execSQL("UPDATE payment_table SET pay_date=? WHERE payment_name=?",
                new Object[]{Integer.parseInt(today) % 100, card});

        ReminderScheduler.scheduleTransactionReminder(app);
        List<Notification> posted = fire(alarm(R.string.alarm_transaction_reminder), 2);
        assertEquals(2, posted.size());
        // The record notice has id 1 and reads category - subcategory with a trailing space; the
        // pay-day notice has id 1001.
        assertEquals("Food - Lunch ", text(notifications().getNotification(1)));
        assertEquals(card + " " + app.getString(R.string.pay_date_reminder), text(notifications().getNotification(1001)));

        // The same alarm also starts the upload service with a backup file that must already exist
        // on disk.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(GoogleDriveUploadService.class.getName(), upload.getComponent().getClassName());
        File backup = (File) upload.getExtras().get("backup_file");
        assertNotNull(backup);
        assertTrue(backup.exists());
    }

    @Test
    public void turningAutoSyncOffLeavesTheMidnightAlarm() throws Exception {
        ReminderScheduler.scheduleTransactionReminder(app);
        ReminderScheduler.scheduleAutoSync(app);
        ReminderScheduler.cancelAutoSync(app);
        // Cancelling auto sync removes only its own alarm: one alarm remains, and it is the
        // midnight one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        alarm(R.string.alarm_transaction_reminder);
    }
}
