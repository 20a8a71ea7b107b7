/*
 * Reads and writes the option through the context's default SharedPreferences on every call, so
 * nothing is cached between calls.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaldavel.android.R;

/**
 * The "sync images" setting: option 0 Wi-Fi only, 1 always, 2 never (R.array.sync_image_option),
 * stored under SYNC_IMAGE_OPTION_KEY; never is the default.
 */
public class CredentialHelper {

	private static final String OPTION_KEY = "SYNC_IMAGE_OPTION_KEY";

	private final Context context;

	private CredentialHelper(Context context) {
		this.context = context;
	}

	/** imageCount is the number of stored images; the setting does not depend on it. */
	public static CredentialHelper create(Context context, int imageCount) {
		return new CredentialHelper(context);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int currentOption() {
		// With no stored value the option is 2, never.
		return prefs().getInt(OPTION_KEY, 2);
	}

	public void setOption(int option) {
		// commit writes synchronously before returning.
		prefs().edit().putInt(OPTION_KEY, option).commit();
	}

	/** Images sync unless the option is "never". */
	public boolean isEnabled() {
		return currentOption() != 2;
	}

	public String summaryText() {
		// The option indexes the string array directly, so a stored value outside the array's
		// range throws ArrayIndexOutOfBoundsException.
		return context.getResources().getStringArray(R.array.sync_image_option)[currentOption()];
	}

	public interface Callback {
		void onReady();
	}

	/** Nothing to sign in to here (S3Transfer gets its own credentials), so the caller goes on at once. */
	public void connect(Context context, Callback callback) {
		// The callback runs synchronously on the caller's thread, before connect returns.
		callback.onReady();
	}
}
