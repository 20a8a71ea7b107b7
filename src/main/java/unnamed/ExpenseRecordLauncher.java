/*
 * Opens the add-record screen in expense mode after storing today's year, month and day in default
 * shared preferences under save_year, save_month and save_day.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaldavel.android.RecordFragment;
import com.jaldavel.android.addnewrecord.AddNewRecordActivity;

import java.util.Calendar;

public class ExpenseRecordLauncher {
	public static void startAddExpense(Context context) {
		saveCurrentDate(context);

		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an activity.
		intent.setClass(context, AddNewRecordActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("EXTRA_SERIALIZABLE_TYPE_DIM",
				AddNewRecordActivity.RecordType.EXPEND);

		// The static key is cleared before startActivity, so it is already null when the new
		// screen runs.
		RecordFragment.pendingRecordKey = null;

		context.startActivity(intent);
	}

	public static void saveCurrentDate(Context context) {
		Calendar today = Calendar.getInstance();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Each value is committed separately. Month is Calendar's zero-based value, for example 0
		// for January.
		preferences.edit().putInt("save_year", today.get(Calendar.YEAR)).commit();
		preferences.edit().putInt("save_month", today.get(Calendar.MONTH)).commit();
		preferences.edit().putInt("save_day", today.get(Calendar.DAY_OF_MONTH)).commit();
	}
}
