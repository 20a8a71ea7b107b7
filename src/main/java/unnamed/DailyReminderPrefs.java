/*
 * Keeps one shared instance that reads and writes the daily reminder settings in a private
 * preferences file, falling back to an enabled flag and a default time read once from the default
 * preferences. The reminder option is an int that both selects behaviour (2 means off, 1 means at
 * a set time) and indexes the option label array used for display text. The time is stored as a
 * four-digit hour-minute string that getHour and getMinute slice at fixed positions.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaldavel.android.R;

import java.text.DecimalFormat;

public class DailyReminderPrefs {
	private final SharedPreferences prefs;
	private final String[] reminderOptions;
	private String reminderMessage;
	/**
	 * Read only in the constructor, so later changes to these default preferences are not seen by
	 * the shared instance.
	 */
	private final boolean reminderEnabled;
	private final String defaultTime;

	private static DailyReminderPrefs instance;

	private DailyReminderPrefs(Context context) {
		prefs = context.getSharedPreferences("PREF_DAILY_REMINDER",
				Context.MODE_PRIVATE);
		reminderOptions = context.getResources().getStringArray(
				R.array.daily_reminder_option);
		reminderMessage = context.getString(R.string.daily_reminder_msg);

		final SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		reminderEnabled = defaultPrefs.getBoolean("DAILY_REMINDER_KEY", true);
		defaultTime = defaultPrefs.getString("DAILY_REMINDER_TIME_KEY", "2000");
	}

	public static DailyReminderPrefs getInstance(Context context) {
		// The first caller's context supplies every resource and preference file; contexts passed
		// on later calls are ignored.
		if (instance == null) {
			instance = new DailyReminderPrefs(context);
		}

		return instance;
	}

	public int getReminderOption() {
		// Used only while no option has been saved: 0 when the default flag is on, otherwise 2,
		// which isReminderEnabled treats as off.
		int defaultValue = reminderEnabled ? 0 : 2;

		return prefs.getInt("PREF_DAILY_REMINDER_OPTION", defaultValue);
	}

	@SuppressLint("CommitPrefEdits")
	public void setReminderOption(int option) {
		prefs.edit().putInt("PREF_DAILY_REMINDER_OPTION", option).commit();
	}

	public String getReminderText() {
		return formatReminder(getReminderOption(), getHour(), getMinute());
	}

	private String formatReminder(int option, int hour, int minute) {
		String text;

		if (option == 2) {
			text = reminderMessage;
		} else {
			// For example hour 8, minute 5 and option 0 give "08:05 " followed by the label at
			// index 0; option must be a valid index into the label array.
			DecimalFormat formatter = new DecimalFormat("00");
			text = formatter.format(hour) + ":" + formatter.format(minute)
					+ " " + reminderOptions[option];
		}

		return text;
	}

	@SuppressLint("CommitPrefEdits")
	public void saveReminderTime(int hour, int minute) {
		DecimalFormat formatter = new DecimalFormat("00");
		String _hour = formatter.format(hour);
		String _minute = formatter.format(minute);

		// Hour 7 and minute 30 become "0730"; getHourText and getMinuteText rely on exactly two
		// digits each, and a saved string shorter than four characters makes their substring calls
		// throw.
		String value = _hour + _minute;

		prefs.edit().putString("PREF_DAILY_REMINDER_TIME", value).commit();
	}

	private String getSavedTime() {
		return prefs.getString("PREF_DAILY_REMINDER_TIME", defaultTime);
	}

	public int getHour() {
		return MoneyUtils.parseIntSafe(getHourText());
	}

	public int getMinute() {
		return MoneyUtils.parseIntSafe(getMinuteText());
	}

	public String[] getReminderOptions() {
		return reminderOptions;
	}

	private String getHourText() {
		final String time = getSavedTime();
		return time.substring(0, 2);
	}

	private String getMinuteText() {
		final String time = getSavedTime();
		return time.substring(2, 4);
	}

	public boolean isReminderEnabled() {
		return getReminderOption() != 2;
	}

	public boolean isReminderAtTime() {
		return getReminderOption() == 1;
	}
}
